package app.login

import logging.AppLogger

/**
 * Selects one of several one-argument actions by [kind]; each branch casts the value to the type it
 * expects, so a mismatched argument throws ClassCastException.
 */
class ValueAction(val kind: Int) : Function1<Any?, Any?> {
    /**
     * Branches without their own return (9, 14 and else) yield Unit.
     */
    override operator fun invoke(value: Any?): Any? = Unit.apply {
        when (kind) {
            // A sequence gives its iterator, as TargetAction does for arrays and lists.
            6 -> return (value as Sequence<*>).iterator()
            7 -> return value
            // Returns a Boolean: true only for null.
            8 -> return value == null
            // Throws ClassCastException for a non-Boolean; otherwise the value is discarded.
            9 -> value as Boolean
            // Single quotes are doubled so the value stays inside the SQL string literal
            10 -> return "attributes_data LIKE '%" + (value as String).replace("'", "''") + "%'"
            // Same quote doubling as branch 10, so a value containing an apostrophe cannot end the
            // literal early.
            11 -> return "categories LIKE '%" + (value as String).replace("'", "''") + "%'"
            // Example: "O'Neil" gives "tags LIKE '%O''Neil%'".
            12 -> return "tags LIKE '%" + (value as String).replace("'", "''") + "%'"
            // Null input throws here, as in the other string casts.
            13 -> return value as String
            14 -> {
                // Stored app-wide on AppLogger, replacing any earlier selection.
                AppLogger.selectedValue = value as String
            }
            else -> value as Boolean
        }
    }
}
