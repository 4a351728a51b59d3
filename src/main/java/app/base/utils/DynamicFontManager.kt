package app.base.utils

import android.content.Context
import android.graphics.Typeface
import java.io.File

/**
 * The app's downloaded heading and paragraph fonts ("fonts/heading.ttf" and
 * "fonts/paragraph.ttf" in the files dir) and the screens that want to hear of font changes.
 */
object DynamicFontManager {
    /**
     * A linked set keeps a listener added twice only once and keeps the order they were added in.
     */
    private val listeners = LinkedHashSet<() -> Unit>()
    private var fontDir: File? = null

    fun init(context: Context) {
        fontDir = File(context.filesDir, "fonts")
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun hasDynamicFonts(context: Context) =
        getDynamicTypeface(context, true) != null || getDynamicTypeface(context, false) != null

    /** The heading or paragraph font, or null when it was not downloaded. */
    fun getDynamicTypeface(context: Context, heading: Boolean): Typeface? {
        // Before init runs, the fonts folder is rebuilt from the context, so lookups still work.
        val file = File(fontDir ?: File(context.filesDir, "fonts"), if (heading) "heading.ttf" else "paragraph.ttf")
        // Each call reads the file again; a missing file gives null, not an error.
        return if (file.isFile) Typeface.createFromFile(file) else null
    }
}
