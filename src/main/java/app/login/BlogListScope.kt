package app.login

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Reloads the post feed after premium items were unlocked (their ids already left [iapIdMap]). */
class BlogListScope(
    private val iapIdMap: HashMap<String, Any?>,
    private val fragment: BlogListFragment,
    private val feedIAPIDs: ArrayList<*>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Skips the reload once the fragment is no longer added.
        if (fragment.isAdded) fragment.loadPosts()
    }
}
