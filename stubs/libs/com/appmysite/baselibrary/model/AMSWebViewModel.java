// Stand-in for the maker's base library com.appmysite.baselibrary.model.AMSWebViewModel (not served):
// the web view options the app reads from its settings. The header/footer/sidebar/domain/arrow/option/
// zoom/cookie flags come from the settings as they are (1, "1", true, ...) and are read with isOn().
package com.appmysite.baselibrary.model;

import com.appmysite.baselibrary.utils.AMSViewUtils;

public class AMSWebViewModel {
    public enum CacheDurationFormat { HOURS, DAYS, WEEKS, MONTH }

    public Object homeHeader;
    public Object showWebsiteHeader;
    public Object showWebsiteFooter;
    public Object showWebsiteSideBar;
    public Object showDomain;
    public Object showBackandForth;
    public Object showOption;
    public Object enablePinchToZoom;
    public String elementByClass;
    public String elementById;
    public String customTitle = "";
    public boolean enableWebsiteCachePolicy;
    public boolean enableForcefulCacheWebpages;
    public int numberOfDaysCache;
    public CacheDurationFormat cacheDurationFormat = CacheDurationFormat.DAYS;
    public int isOverrideCSS;
    public boolean newChange;

    public Object rememberCookies;
    public boolean showProgress;
    public boolean showWebSiteTitle;
    public boolean showCustomTitle;
    public int progressBarDuration = 2;
    public AMSViewUtils.TitleTextAlign titleAlignment = AMSViewUtils.TitleTextAlign.START;
    public boolean swipeRefresh;
    public boolean cameraEnable, contactEnable, microphoneEnable, photoEnable, videoEnable;
    public AMSColorModel backgroundColor, borderColor, iconColor, textColor;
    public String appendCodeVersion;
    public String overrideStringCSS = "";

    public void setRememberCookies(Object value) { rememberCookies = value; }
    public void setShowProgress(boolean value) { showProgress = value; }
    public void setShowWebSiteTitle(boolean value) { showWebSiteTitle = value; }
    public void setShowCustomTitle(boolean value) { showCustomTitle = value; }
    public void setProgressBarDuration(int value) { progressBarDuration = value; }
    public void setTitleAlignment(AMSViewUtils.TitleTextAlign value) { titleAlignment = value; }
    public void setSwipeRefresh(boolean value) { swipeRefresh = value; }
    public void setCameraEnable(boolean value) { cameraEnable = value; }
    public void setContactEnable(boolean value) { contactEnable = value; }
    public void setMicrophoneEnable(boolean value) { microphoneEnable = value; }
    public void setPhotoEnable(boolean value) { photoEnable = value; }
    public void setVideoEnable(boolean value) { videoEnable = value; }
    public void setBackgroundColor(AMSColorModel value) { backgroundColor = value; }
    public void setBorderColor(AMSColorModel value) { borderColor = value; }
    public void setIconColor(AMSColorModel value) { iconColor = value; }
    public void setTextColor(AMSColorModel value) { textColor = value; }
    public void setAppendCodeVersion(String value) { appendCodeVersion = value; }
    public void setOverrideStringCSS(String value) { overrideStringCSS = value; }

    /** A settings flag is on when it is true or reads as 1. */
    public static boolean isOn(Object flag) {
        return flag != null && (Boolean.TRUE.equals(flag) || "1".equals(String.valueOf(flag).trim()));
    }
}
