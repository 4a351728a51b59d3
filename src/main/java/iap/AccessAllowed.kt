/*
 * An AccessResult that grants a feature, carrying the feature id and what decided it.
 */
package iap

data class AccessAllowed(
    val featureId: String,
    val source: String
) : AccessResult()
