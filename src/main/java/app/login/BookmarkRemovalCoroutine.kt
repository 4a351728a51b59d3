/*
 * Removes one post from the bookmark list view and stops quietly if that fails. Otherwise it shows
 * the empty state when bookmarkIds is empty and refreshes the displayed count.
 */
package app.login

class BookmarkRemovalCoroutine(
    val fragment: BookmarkFragment,
    val postId: String,
    val bookmarkIds: ArrayList<String>
) {
    suspend fun removePost() {
        try {
            fragment.binding.postView.removeItemById(postId)
        } catch (e: Exception) {
            return
        }

        try {
            if (bookmarkIds.isEmpty()) {
                fragment.binding.postView.showEmptyBookmark()
            }
            fragment.binding.postView.refreshCountFromAdapter()
        } catch (e: Exception) {
        }
    }
}
