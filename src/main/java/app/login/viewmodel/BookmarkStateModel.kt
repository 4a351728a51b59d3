package app.login.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Bookmark states shared by the screens of one activity: post id to bookmarked. */
class BookmarkStateModel : ViewModel() {
    private val states = HashMap<String, Boolean>()

    @JvmField
    val updateEvent = MutableLiveData<Unit>()
    val bookmarkUpdates = MutableLiveData<Map<String, Boolean>>()

    fun update(postId: String, isBookmarked: Boolean) {
        // Only the map changes; observers see it after refresh().
        states[postId] = isBookmarked
    }

    fun onBookmarkResult(postId: String, isBookmarked: Boolean) {
        update(postId, isBookmarked)
        refresh()
    }

    /** Publishes the current states to [bookmarkUpdates]. */
    fun refresh() {
        // A copy is published, so later updates never alter a map observers already hold.
        bookmarkUpdates.value = HashMap(states)
    }

    /**
     * Nothing is published; bookmarkUpdates keeps its last value.
     */
    fun reset() = states.clear()
}
