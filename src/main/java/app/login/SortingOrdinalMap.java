/*
 * Static table from APIData.SORTING ordinals to the case numbers 1, 2 and 3 for ASC, DESC and
 * FEATURE, so a switch on the enum can index an int array. Each store sits in its own try, so a
 * constant missing at run time leaves only its slot at 0 instead of failing class setup.
 */
package app.login;

import app.zaltedor.android.network.APIData;

public abstract class SortingOrdinalMap {
    public static final int[] $SwitchMap$app$zaltedor$android$network$APIData$SORTING;

    static {
        // Sized by the enum's constant count, so any constant not listed below keeps the default
        // value 0.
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
