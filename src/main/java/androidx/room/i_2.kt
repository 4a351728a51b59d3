package androidx.room

import logging.AppLogger

/**
 * Selects one of several one-argument actions by b; each branch casts p1 to the type it expects,
 * so a mismatched argument throws ClassCastException.
 */
class i_2(val b: Int) : Function1<Any?, Any?> {
    /**
     * Branches without their own return (9, 14 and else) yield Unit.
     */
    override operator fun invoke(p1: Any?): Any? = Unit.apply {
        when (b) {
            6 -> return (p1 as Sequence<*>).iterator()
            7 -> return p1
            8 -> return p1 == null
            9 -> p1 as Boolean
            // Single quotes are doubled so the value stays inside the SQL string literal
            10 -> return "attributes_data LIKE '%" + (p1 as String).replace("'", "''") + "%'"
            // Same quote doubling as branch 10, so a value containing an apostrophe cannot end the
            // literal early.
            11 -> return "categories LIKE '%" + (p1 as String).replace("'", "''") + "%'"
            12 -> return "tags LIKE '%" + (p1 as String).replace("'", "''") + "%'"
            // Null input throws here, as in the other string casts.
            13 -> return p1 as String
            14 -> {
                AppLogger.selectedValue = p1 as String
            }
            else -> p1 as Boolean
        }
    }
}
