package app.base.utils

/** Parses the backend's size settings such as "16" or "16px". */
object SizeParser {
    /** Whole size in the value, or null when it holds no number. */
    fun parse(value: String): Int? = value.trim().removeSuffix("px").trim().toFloatOrNull()?.toInt()
}
