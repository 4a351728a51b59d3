// Stand-in for the maker's base library com.appmysite.baselibrary.bottomsheet (not served).
package com.appmysite.baselibrary.bottomsheet;

/**
 * Taps on a bottom sheet's buttons. A lambda given for it handles the positive button and, unless
 * onNegativeButtonClick is overridden, the negative one as well.
 */
public interface BottomSheetDualButtonListener {
    void onPositiveButtonClick();

    default void onNegativeButtonClick() {
        onPositiveButtonClick();
    }
}
