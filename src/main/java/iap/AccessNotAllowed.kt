/*
 * An AccessResult that denies a feature, with the feature id and the source that decided it.
 */
package iap

data class AccessNotAllowed(
    val featureId: String,
    val source: String
) : AccessResult()
