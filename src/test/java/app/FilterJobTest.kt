/*
 * Robolectric test of the filter flow on a category's post list. It reaches the list the way a
 * reader does, from post 102's "Travel" category, then picks a tag, applies it and clears it
 * again. Home.stop in @After ends the activity and the backend.
 */
package app

import android.os.Bundle
import android.view.View
import app.login.BlogListFragment
import app.login.CategoryFragment
import app.login.CmsPostFragment
import app.login.FilterFragment
import app.zaltedor.android.network.API
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The filter screen, opened from a category's post list. */
@RunWith(RobolectricTestRunner::class)
class FilterJobTest {
    @After
    fun stop() = Home.stop()

    @Test
    fun pickTagApplyAndClear() {
        Home.settings()
        val home = Home.start()
        // Post 102 is opened only to reach its category's list.
        val post = Home.open(home, CmsPostFragment().apply { arguments = Bundle().apply { putString(API.POST_ID, "102"); putBoolean(API.FROM_POST, true) } })
        assertTrue(AppTest.waitFor { Home.find(post.requireView(), "Travel") != null })
        Home.click(post.requireView(), "Travel")
        val list = Home.top(home) as BlogListFragment
        val shown = { Home.texts(list.requireView()) }
        assertTrue(AppTest.waitFor { shown().containsAll(listOf("Autumn trails", "Spring in the valley")) })

        Home.click(list.requireView(), "Filter")
        val filter = Home.top(home) as FilterFragment
        // The filter screen hides the bottom bar, and Apply shows it again.
        assertEquals(View.GONE, home.bottomBar.visibility)
        // opened from a category: its own group is left out
        assertTrue(Home.texts(filter.requireView()).containsAll(listOf("Tags", "Apply", "Clear")))
        assertNull(Home.find(filter.requireView(), "Categories"))

        Home.click(filter.requireView(), "Tags")
        val tags = Home.top(home) as CategoryFragment
        assertTrue(Home.texts(tags.requireView()).containsAll(listOf("spring", "autumn")))
        Home.click(tags.requireView(), "spring")
        // Removing the tag picker stands in for going back; the filter then shows the selection
        // count.
        home.removeFragment(tags)
        AppTest.idle()
        assertTrue(Home.find(filter.requireView(), "Tags (1)") != null)
        Home.click(filter.requireView(), "Apply")
        // Apply returns to the same list instance rather than a new one.
        assertTrue(Home.top(home) === list)
        assertEquals(View.VISIBLE, home.bottomBar.visibility)
        // After applying the tag, only the spring post may remain in the list.
        assertTrue(AppTest.waitFor { "Spring in the valley" in shown() && "Autumn trails" !in shown() })

        // Clear restores the list's original filter, which Apply brings back
        Home.click(list.requireView(), "Filter")
        val again = Home.top(home) as FilterFragment
        Home.click(again.requireView(), "Clear")
        // Clear drops the count from the tag group before anything is applied.
        assertFalse(Home.texts(again.requireView()).contains("Tags (1)"))
        Home.click(again.requireView(), "Apply")
        assertTrue(AppTest.waitFor { shown().containsAll(listOf("Autumn trails", "Spring in the valley")) })
    }
}
