package utils

/** Reads the backend's loosely typed settings values. */
object ValueUtils {
    /** 1, "1", true and "true" count as true; anything else, null included, as false. */
    fun toBoolean(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        is String -> value == "1" || value.equals("true", true)
        else -> false
    }

    /**
     * True only for a non-null collection with at least one element.
     */
    fun isNotNullOrEmpty(list: Collection<*>?) = !list.isNullOrEmpty()
}
