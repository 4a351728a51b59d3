/*
 * Access result for a feature that needs sign-in, compared by the held feature id; toString prints
 * it under the LoginNeeded label.
 */
package iap;

public final class LoginRequired extends AccessResult {
    public final String featureId;

    public LoginRequired(String featureId) {
        this.featureId = featureId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LoginRequired)) return false;
        if (this.featureId.equals(((LoginRequired) other).featureId)) return true;
        return false;
    }

    @Override
    public final int hashCode() {
        // Reads featureId, so a null id throws here as well as in equals.
        return this.featureId.hashCode() * 31 + 194784918;
    }

    @Override
    public final String toString() {
        StringBuilder method = new StringBuilder("LoginNeeded(featureId=");
        String str = this.featureId;
        return method.append(str).append(", source=Login required)").toString();
    }
}
