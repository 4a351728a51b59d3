/*
 * Maps the settings JSON into nested public static classes whose fields carry no initializers, so
 * a key the reply lacks stays null. Most switches are Integer flags, while several web-view
 * switches are Strings named with a _bool suffix. The getters only return their fields and add no
 * conversion or defaults. ColorObject is shared by the appearance, web-view and page-content
 * models, so one colour shape runs through all of them.
 */
package app.zaltedor.android.network.response.settingsResponse;

import java.util.List;

/**
 * The app's settings as the backend sends them (GET settings). Written in Java because callers
 * read the same members both as properties and through getters; field names are the JSON keys.
 */
public class SettingsResponse {
    public General1 general1;
    public Appearance appearance;
    public Billing billing;
    public WebViewSettings web_view_settings;
    public AndroidPermissions androidPermissions;
    public AppMonetization app_monetization;
    /**
     * The elements are untyped Objects, so a reader has to check what each one is before using it.
     */
    public List<Object> appMonetizationData;
    public String implementationVersion;
    public PostSettings post_settings;
    public CmsSettings cms_settings;
    public List<BottomMenuItem> bottom_menu_items;
    public List<CustomProMenus> custom_menus;
    public String aws_url;
    public String user_id;
    public String app_id;
    public AwsDirectory aws_directory;

    /**
     * Only these four top-level members have getters; every other member is read as a field.
     */
    public WebViewSettings getWeb_view_settings() { return web_view_settings; }
    public AndroidPermissions getAndroidPermissions() { return androidPermissions; }
    public AppMonetization getApp_monetization() { return app_monetization; }
    public String getImplementationVersion() { return implementationVersion; }

    public static class General1 {
        public String default_language;
        public LoginSettings login_settings;
        public LinkObject privacy_policy_object;
        public LinkObject terms_and_conditions_object;
        /**
         * These are Integer flags. In Kotlin a comparison such as == 1 is false for null, so an
         * absent flag counts as off.
         */
        public Integer enable_offline_mode;
        public Integer enable_language_selection;
        public Integer enable_auto_translate;
        public String website_terms_conditions_page_url;
    }

    /**
     * HomeActivity.handleGuestRestriction compares disable_login_signup_module and
     * guest_browsing_allowed_bool with 1. When both are null or 0 and the user is signed out, it
     * shows the login screen.
     */
    public static class LoginSettings {
        public Integer disable_login_signup_module;
        public Integer social_login_google_allowed_bool;
        public Integer social_login_fb_allowed_bool;
        public Integer enable_login_with_email;
        public Integer guest_browsing_allowed_bool;
        public Integer login_with_otp;
    }

    /** A link target: type is cms_page, cms_post or web_view; value is the id or URL. */
    public static class LinkObject {
        public String type;
        public String value;
    }

    /** A configured colour; app_data is the colour data AppColors reads. */
    public static class ColorObject {
        public String app_data;

        public String getApp_data() { return app_data; }
    }

    public static class Appearance {
        public LoginModule login_module;
    }

    /**
     * The three look settings (layout, icon shape and background image) are strings, and the stack
     * status is an Integer flag. Each colour is a ColorObject.
     */
    public static class LoginModule {
        public String login_screen_bg_image;
        public String login_screen_layout;
        public String login_screen_social_icons_shape;
        public Integer login_screen_social_icons_stack_status;
        public ColorObject login_screen_button_color_object;
        public ColorObject login_screen_button_text_color_object;
        public ColorObject login_screen_primary_text_color_object;
        public ColorObject login_screen_secondary_text_color_object;
    }

    /**
     * Only the login screen's entry is modelled, and it carries only its background.
     */
    public static class AwsDirectory {
        public Directory login_screen;
    }

    public static class Directory {
        public String background;
    }

    /**
     * Add-on switches are reached through subscription_add_ons, for example
     * billing.subscription_add_ons.iap.data.android.status for the Android IAP switch.
     */
    public static class Billing {
        public SubscriptionAddOns subscription_add_ons;
    }

    public static class SubscriptionAddOns {
        public Feature language_support_feature;
        public CustomerSupportModules customer_support_modules;
        public MultisiteFeature multisite_support_feature;
        public Iap iap;
    }

    /**
     * A bare status switch, reused for language support and for the Android entry of IapData.
     */
    public static class Feature {
        public Integer status;
    }

    /**
     * Carries an overall status, the chat link shown in settings and a per-module list whose
     * entries carry only module_status.
     */
    public static class CustomerSupportModules {
        public Integer status;
        public ChatSetting chatSetting;
        public List<SupportModule> data;
    }

    public static class ChatSetting {
        public Integer showChatLinkInSettings;
        public String chatLinkTextInSettings;
    }

    public static class SupportModule {
        public Integer module_status;
    }

    /**
     * The connected stores are untyped Objects, so their shape is left to whoever reads them.
     */
    public static class MultisiteFeature {
        public Integer status;
        public MultisiteData data;
    }

    public static class MultisiteData {
        public List<Object> multisite_connected_stores;
    }

    /**
     * Holds the add-on status, a per-platform switch under data (only android is modelled) and the
     * list of product links.
     */
    public static class Iap {
        public Integer status;
        public IapData data;
        public List<IapLinking> iap_linkings;
    }

    public static class IapData {
        public Feature android;
    }

    /** Links a Play product (product_id) to the backend's iap_product_id and the module it unlocks. */
    public static class IapLinking {
        public String product_id;
        public String iap_product_id;
        public String module_type;
        public String module_key;
    }

    /**
     * Types are mixed here. The _bool switches and native_loader_duration are Strings, the other
     * switches are Integers, the cache length is a String with its unit in
     * number_of_days_to_cache_format, and the colours are ColorObjects.
     */
    public static class WebViewSettings {
        public String show_app_header_bool;
        public String show_web_view_header_bool;
        public String show_web_view_footer_bool;
        public String show_web_view_sidebar_bool;
        public String hide_html_element_by_class;
        public String hide_html_element_by_id;
        public Integer show_domain;
        public Integer show_back_and_forth_arrows;
        public Integer show_options_shortcut;
        public String enable_pinch_to_zoom_bool;
        public String remember_cookies_bool;
        public Integer show_loader;
        public Integer show_website_title;
        public Integer show_custom_title;
        public String custom_title;
        public String native_loader_duration;
        public String title_alignment;
        public Integer pull_to_refresh;
        public ColorObject background_color;
        public ColorObject border_color;
        public ColorObject icon_color;
        public ColorObject text_color;
        public Integer append_code_version;
        public Integer enable_website_cache_policy;
        public Integer enable_forceful_cache_webpages;
        public String number_of_days_to_cache;
        public String number_of_days_to_cache_format;
        public Integer enable_override_css;
        public String css_to_override;

        /**
         * Each getter returns its field unchanged, so the String switches reach callers as strings
         * and absent values as null.
         */
        public String getShow_app_header_bool() { return show_app_header_bool; }
        public String getShow_web_view_header_bool() { return show_web_view_header_bool; }
        public String getShow_web_view_footer_bool() { return show_web_view_footer_bool; }
        public String getShow_web_view_sidebar_bool() { return show_web_view_sidebar_bool; }
        public String getHide_html_element_by_class() { return hide_html_element_by_class; }
        public String getHide_html_element_by_id() { return hide_html_element_by_id; }
        public Integer getShow_domain() { return show_domain; }
        public Integer getShow_back_and_forth_arrows() { return show_back_and_forth_arrows; }
        public Integer getShow_options_shortcut() { return show_options_shortcut; }
        public String getEnable_pinch_to_zoom_bool() { return enable_pinch_to_zoom_bool; }
        public String getRemember_cookies_bool() { return remember_cookies_bool; }
        public Integer getShow_loader() { return show_loader; }
        public Integer getShow_website_title() { return show_website_title; }
        public Integer getShow_custom_title() { return show_custom_title; }
        public String getCustom_title() { return custom_title; }
        public String getNative_loader_duration() { return native_loader_duration; }
        public String getTitle_alignment() { return title_alignment; }
        public Integer getPull_to_refresh() { return pull_to_refresh; }
        public ColorObject getBackground_color() { return background_color; }
        public ColorObject getBorder_color() { return border_color; }
        public ColorObject getIcon_color() { return icon_color; }
        public ColorObject getText_color() { return text_color; }
        public Integer getAppend_code_version() { return append_code_version; }
        public Integer getEnable_website_cache_policy() { return enable_website_cache_policy; }
        public Integer getEnable_forceful_cache_webpages() { return enable_forceful_cache_webpages; }
        public String getNumber_of_days_to_cache() { return number_of_days_to_cache; }
        public String getNumber_of_days_to_cache_format() { return number_of_days_to_cache_format; }
        public Integer getEnable_override_css() { return enable_override_css; }
        public String getCss_to_override() { return css_to_override; }
    }

    /** Runtime permissions the web view may ask for; 1 means enabled. */
    public static class AndroidPermissions {
        public Integer enable_camera_permission;
        public Integer enable_contacts_permission;
        public Integer enable_microphone_permission;
        public Integer enable_photo_permission;
        public Integer enable_video_permission;

        public Integer isEnableCameraPermission() { return enable_camera_permission; }
        public Integer isEnableContactsPermission() { return enable_contacts_permission; }
        public Integer isEnableMicrophonePermission() { return enable_microphone_permission; }
        public Integer isEnablePhotoPermission() { return enable_photo_permission; }
        public Integer isEnableVideoPermission() { return enable_video_permission; }
    }

    /**
     * Only the Android side of monetization is modelled.
     */
    public static class AppMonetization {
        public AndroidMonetization android;

        public AndroidMonetization getAndroid() { return android; }
    }

    /**
     * Describes two ad placements, the web view and the page or blog detail page, each with an
     * Integer toggle and a list of ads. Only the web-view pair has getters.
     */
    public static class AndroidMonetization {
        public Integer webViewToggle;
        public List<AdItem> web_view_ads;
        public Integer pageOrBlogDetailPageToggle;
        public List<AdItem> pageOrBlogDetailPageAds;

        public Integer getWebViewToggle() { return webViewToggle; }
        public List<AdItem> getWeb_view_ads() { return web_view_ads; }
    }

    /**
     * Both the unit id and the position are plain strings.
     */
    public static class AdItem {
        public String ad_unit_id;
        public String ad_position;

        public String getAd_unit_id() { return ad_unit_id; }
        public String getAd_position() { return ad_position; }
    }

    /**
     * The show flags and relatedTo have the same names as per-post fields of
     * GetAllPagesResponseList, which carries overridePostMaster beside them. Margins, image shapes
     * and ratios are strings, and the rest are Integer flags.
     */
    public static class PostSettings {
        public Integer showAttributesOnDetailPage;
        public Integer showAttributesTermsAsListOnDetailPage;
        public String imageShapeOnPostDetailPage;
        public String imageRatioOnPostDetailPage;
        public Integer showCenterCropImagesOnPostDetailPage;
        public String sectionLeftMarginOnPostDetailPage;
        public String sectionRightMarginOnPostDetailPage;
        public String sectionTopMarginOnPostDetailPage;
        public String sectionBottomMarginOnPostDetailPage;
        public Integer showMediaFullScreen;
        public Integer showMediaThumbScreen;
        public String imageRatioOnPostListingPage;
        public String imageShapeOnPostListingPage;
        public Integer showCategories;
        public Integer showTags;
        public Integer showAuthor;
        public Integer showRelatedPosts;
        public Integer showPublishDate;
        public String relatedTo;
    }

    /**
     * The page counterpart of PostSettings: shape, crop flag, margins and media flags, without
     * listing-page, attribute or related-post settings.
     */
    public static class CmsSettings {
        public String imageShapeOnPageDetail;
        public Integer showCenterCropImagesOnDetailPage;
        public String sectionLeftMarginOnDetailPage;
        public String sectionRightMarginOnDetailPage;
        public String sectionTopMarginOnDetailPage;
        public String sectionBottomMarginOnDetailPage;
        public Integer showMediaFullScreen;
        public Integer showMediaThumbScreen;
    }
}
