/*
 * Two-button listener for a bottom-sheet dialog. The negative button only dismisses the sheet. The
 * positive button dismisses it and then runs the optional confirm action. Both kinds behave the
 * same.
 */
package app.login;

import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment;
import com.appmysite.baselibrary.bottomsheet.BottomSheetDualButtonListener;

import kotlin.jvm.functions.Function0;

public final class BottomSheetButtonListener implements BottomSheetDualButtonListener {
    public final int kind;
    public final BottomSheetCommonFragment dialog;
    /**
     * May be null; the positive button then only dismisses the sheet.
     */
    public final Function0 onConfirm;

    public BottomSheetButtonListener(BottomSheetCommonFragment bottomSheetCommonFragment, Function0 function0, int i) {
        this.kind = i;
        this.dialog = bottomSheetCommonFragment;
        this.onConfirm = function0;
    }

    @Override
    public final void onNegativeButtonClick() {
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                break;
            default:
                this.dialog.dismiss();
                break;
        }
    }

    @Override
    public final void onPositiveButtonClick() {
        Function0 function0;
        switch (this.kind) {
            case 0:
                // Dismissal comes before the confirm action, so the action runs after the sheet
                // has been asked to close.
                this.dialog.dismiss();
                function0 = this.onConfirm;
                if (function0 != null) {
                    function0.invoke();
                }
                break;
            default:
                this.dialog.dismiss();
                function0 = this.onConfirm;
                if (function0 != null) {
                    function0.invoke();
                }
                break;
        }
    }
}
