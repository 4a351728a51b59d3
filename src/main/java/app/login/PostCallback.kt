package app.login

import app.zaltedor.android.MainApplication
import app.zaltedor.android.network.APIData

/**
 * Result of replaying queued bookmark changes at start (kind 0 adds, 1 removes): once the server
 * accepted them, [postIds] leave the queue [bookmarks] and the queue is saved.
 */
class PostCallback(
    val postIds: ArrayList<String>,
    val bookmarks: HashMap<String, Boolean>,
    val fragment: SplashFragment,
    val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(accepted: Any?) {
        // Anything but an explicit true (false, null or another value) leaves the queue as it was,
        // so the changes stay queued.
        if (accepted != true) return
        postIds.forEach { bookmarks.remove(it) }
        // Saved only after the accepted ids are removed, so the stored queue never holds them.
        APIData.getInstance().saveBookmarkList(bookmarks, MainApplication.appContext)
    }
}
