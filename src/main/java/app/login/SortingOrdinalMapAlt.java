/*
 * Static table from APIData.SORTING ordinals to the case numbers 1, 2 and 3 for ASC, DESC and
 * FEATURE, used to index a switch on the enum. A missing constant is caught by its own try, which
 * leaves just that slot at 0.
 */
package app.login;

import app.zaltedor.android.network.APIData;

public abstract class SortingOrdinalMapAlt {
    public static final int[] $SwitchMap$app$zaltedor$android$network$APIData$SORTING;

    static {
        // One slot per enum constant, all starting at 0; unlisted constants therefore map to 0,
        // which matches none of the cases 1 to 3.
        int[] iArr = new int[APIData.SORTING.values().length];
        try {
            iArr[APIData.SORTING.ASC.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[APIData.SORTING.DESC.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[APIData.SORTING.FEATURE.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$app$zaltedor$android$network$APIData$SORTING = iArr;
    }
}
