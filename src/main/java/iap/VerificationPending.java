/*
 * Access result for a purchase awaiting verification, equal to another exactly when the feature
 * ids match; toString uses the PurchasePending label.
 */
package iap;

public final class VerificationPending extends AccessResult {
    public final String featureId;

    public VerificationPending(String featureId) {
        this.featureId = featureId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VerificationPending)) return false;
        if (this.featureId.equals(((VerificationPending) other).featureId)) return true;
        return false;
    }

    @Override
    public final int hashCode() {
        // featureId is dereferenced here and in equals, so it must not be null; matching ids give
        // matching hashes.
        return this.featureId.hashCode() * 31 + 48181828;
    }

    @Override
    public final String toString() {
        StringBuilder method = new StringBuilder("PurchasePending(featureId=");
        String str = this.featureId;
        return method.append(str).append(", source=Pending Verification)").toString();
    }
}
