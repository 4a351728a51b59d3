package app.zaltedor.android.base

import android.content.Context

/**
 * The app's local store handle. Screens and repositories only obtain and pass it along
 * (`AppDatabase.invoke(context)`), so it holds no tables.
 */
object AppDatabase {
    /**
     * Every call returns this same object, whatever the context.
     */
    operator fun invoke(context: Context): AppDatabase = this
}
