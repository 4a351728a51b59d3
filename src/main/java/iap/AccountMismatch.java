/*
 * Access result holding one feature id, compared by value: equal featureIds give equal objects and
 * equal hash codes.
 */
package iap;

public final class AccountMismatch extends AccessResult {
    public final String featureId;

    public AccountMismatch(String featureId) {
        this.featureId = featureId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccountMismatch)) return false;
        if (this.featureId.equals(((AccountMismatch) other).featureId)) return true;
        return false;
    }

    @Override
    public final int hashCode() {
        // Dereferences featureId, so a null id throws here and in equals; the constant only shifts
        // the hash.
        return this.featureId.hashCode() * 31 - 114880856;
    }

    @Override
    public final String toString() {
        StringBuilder method = new StringBuilder("PurchaseNotAllowed(featureId=");
        String str = this.featureId;
        return method.append(str).append(", source=Google Play found but not in backend)").toString();
    }
}
