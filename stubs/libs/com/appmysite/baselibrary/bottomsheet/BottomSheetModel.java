// Stand-in for the maker's base library com.appmysite.baselibrary.bottomsheet (not served): the
// texts and options of a BottomSheetCommonFragment.
package com.appmysite.baselibrary.bottomsheet;

public class BottomSheetModel {
    private String dialogTitle;
    private String dialogDescription;
    private String positiveButtonText;
    private String negativeButtonText;
    private boolean showCrossButton;
    private boolean cancellableOnTouchOutside = true;

    public String getDialogTitle() { return dialogTitle; }
    public void setDialogTitle(String value) { dialogTitle = value; }
    public String getDialogDescription() { return dialogDescription; }
    public void setDialogDescription(String value) { dialogDescription = value; }
    public String getPositiveButtonText() { return positiveButtonText; }
    public void setPositiveButtonText(String value) { positiveButtonText = value; }
    public String getNegativeButtonText() { return negativeButtonText; }
    public void setNegativeButtonText(String value) { negativeButtonText = value; }
    public boolean getShowCrossButton() { return showCrossButton; }
    public void setShowCrossButton(boolean value) { showCrossButton = value; }
    public boolean getCancellableOnTouchOutside() { return cancellableOnTouchOutside; }
    public void setCancellableOnTouchOutside(boolean value) { cancellableOnTouchOutside = value; }
}
