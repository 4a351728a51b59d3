package app

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.login.BlogListFragment
import app.login.Callback
import app.login.CmsPostFragment
import app.login.LoginFragment
import app.login.VideoPlayerFragment
import app.login.WebViewFragment
import app.zaltedor.android.MainActivity
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.ui.activities.GalleryActivity
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import com.appmysite.baselibrary.custompages.AMSCustomPagesValue
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The CMS page/post screen. */
@RunWith(RobolectricTestRunner::class)
class CmsPostJobTest {
    /**
     * The getter builds a new ApiInterface on every access, and the tests only use it after the
     * backend has been started.
     */
    private val api get() = RemoteDataSource().buildApi(ApiInterface::class.java)

    /**
     * Home.stop only ends activities created through Home.start, so the launcher activity below is
     * destroyed inline.
     */
    @After
    fun stop() = Home.stop()

    /**
     * The lambda runs with the new Bundle as receiver, e.g. putString(API.POST_ID, "102").
     */
    private fun post(home: HomeActivity, args: Bundle.() -> Unit): CmsPostFragment =
        Home.open(home, CmsPostFragment().apply { arguments = Bundle().apply(args) })

    private fun back(home: HomeActivity) {
        // The !! fails the test at once if nothing is shown; the idle that follows lets the
        // removal complete.
        home.removeFragment(Home.top(home)!!)
        AppTest.idle()
    }

    @Test
    fun postSectionsLinksGalleryVideoBookmarkAndRelated() {
        Home.settings()
        // Must come after Home.settings, because signing in needs the backend that Home.settings
        // starts.
        val auth = Home.signIn()
        // the launcher's splash loads the site's attributes
        APIData.getInstance().getAttributeListHash().clear()
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The attribute map was cleared just above, so this only passes once the launcher's splash
        // has filled it again.
        assertTrue(AppTest.waitFor { APIData.getInstance().getAttributeListHash().isNotEmpty() })
        start.pause().stop().destroy()
        val home = Home.start()
        val post = post(home) { putString(API.POST_ID, "102"); putBoolean(API.FROM_POST, true) }
        val view = post.requireView()
        assertTrue(AppTest.waitFor { Home.find(view, "Spring in the valley") != null })
        // heading with date and author, attributes, category, tag and the related posts of its category
        assertTrue(Home.texts(view).toString(), Home.find(view, "10 Mar 2024") != null && Home.find(view, "Mira Holt") != null)
        // This label relies on the attribute map that the splash filled above.
        assertTrue(Home.find(view, "Season: Spring") != null)
        assertTrue(AppTest.waitFor { Home.find(view, "Autumn trails") != null })

        Home.click(view, "Travel")
        val byCategory = Home.top(home) as BlogListFragment
        // Tapping the category pushes a BlogListFragment whose query carries the category id, here
        // "c2".
        assertEquals("c2", byCategory.getViewModel().queryParams["filter[category]"])
        assertTrue(AppTest.waitFor { Home.texts(byCategory.requireView()).containsAll(listOf("Travel", "Autumn trails", "Spring in the valley")) })
        back(home)
        Home.click(view, "#spring")
        // A tag link filters by "filter[post_tag]", here "t2" for #spring.
        assertEquals("t2", (Home.top(home) as BlogListFragment).getViewModel().queryParams["filter[post_tag]"])
        back(home)

        // gallery: the second image opens the gallery there
        val gallery = Home.views(view).filterIsInstance<android.widget.ImageView>().first { it.contentDescription?.endsWith("g2.jpg") == true }
        // The image whose contentDescription ends in g2.jpg is the second of three, so the gallery
        // must open at zero-based index 1.
        gallery.performClick()
        val intent = Home.nextStarted(home)!!
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("viewPosition", -1))
        assertEquals(3, intent.getStringArrayListExtra("imageList")!!.size)

        Home.click(view, "youtube.com/embed/dQw4w9WgXcQ")
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", (Home.top(home) as VideoPlayerFragment).requireArguments().getString("DataUrl"))
        back(home)

        // bookmark the related post 103: saved on the backend
        Home.click(view, "☆")
        // Home.click pressed the first ☆ in view order. The backend's bookmark list is polled
        // because the save request completes off the main thread.
        assertTrue(AppTest.waitFor {
            runBlocking { api.getPosts("bookmarks", auth, Backend.masterToken(), emptyMap()) }.map { it.id }.contains("103")
        })
    }

    /** A page's page button opens that page, loaded from the backend. */
    @Test
    fun pageButtonOpensPage() {
        Home.settings()
        val home = Home.start()
        // Opens a page rather than a post, by PAGE_ID "about".
        val page = post(home) { putString(API.PAGE_ID, "about") }
        assertTrue(AppTest.waitFor { Home.find(page.requireView(), "Stories from the Zaltedor valley.") != null })
        Home.click(page.requireView(), "Read the privacy policy")
        // The page button pushes another CmsPostFragment, whose content loads asynchronously.
        val privacy = Home.top(home) as CmsPostFragment
        assertTrue(AppTest.waitFor { Home.find(privacy.requireView(), "We keep only your email and bookmarks.") != null })
    }

    /** Button kinds (post, url in-app and external, email, phone) and the guest bookmark rule. */
    @Test
    fun buttonKindsAndGuestBookmark() {
        Home.settings()
        val home = Home.start()
        val page = post(home) { putString(API.PAGE_ID, "privacy") }
        // Calls onButtonClick directly with a hand-built button rather than tapping a view, then
        // idles so any navigation can settle.
        fun button(link: String, target: String, external: Boolean = false) = page.onButtonClick(AMSCustomPagesValue().apply {
            this.link = link; this.target = target; open_in_external_browser = external
        }).also { AppTest.idle() }

        // A "cms_post" link opens the post whose id is the target.
        button("cms_post", "101")
        val opened = Home.top(home) as CmsPostFragment
        assertEquals("101", opened.requireArguments().getString(API.POST_ID))
        back(home)
        button("url", "zaltedor.example/help")
        assertEquals("zaltedor.example/help", (Home.top(home) as WebViewFragment).requireArguments().getString("url"))
        back(home)
        button("url", " zaltedor.example/help ", external = true)
        assertEquals("https://zaltedor.example/help", Home.nextStarted(home)!!.data.toString())
        button("email", "desk@zaltedor.example")
        assertEquals(Intent.ACTION_SENDTO to "mailto:desk@zaltedor.example", Home.nextStarted(home)!!.let { it.action to it.data.toString() })
        button("phone", "+100200")
        assertEquals(Intent.ACTION_DIAL to "tel:+100200", Home.nextStarted(home)!!.let { it.action to it.data.toString() })
        // An empty URL starts nothing, so the intent queue stays empty.
        button("url", "")
        assertNull(Home.nextStarted(home))

        // a guest bookmarking is sent to sign in with the post and the action in the arguments
        page.onBookmarkClicked("103", true) {}
        AppTest.idle()
        val login = Home.top(home) as LoginFragment
        assertEquals("103", login.requireArguments().getString("bookmark_item_id"))
        // The guest's bookmark is not stored locally before signing in.
        assertTrue(APIData.getInstance().getBookmarkList(Home.context).isEmpty())
        // back from that login opens the post list
        home.onBackPressedDispatcher.onBackPressed()
        AppTest.idle()
        assertTrue(Home.top(home) is BlogListFragment)
        // so does a guest's ☆ on the plain post list (☰ → Posts)
        Home.click(home.bottomBar, "Settings")
        Home.click(Home.top(home)!!.requireView(), "☰")
        Home.click(Home.top(home)!!.requireView(), "Posts")
        val posts = Home.top(home) as Callback
        assertTrue(AppTest.waitFor { Home.find(posts.requireView(), "Autumn trails") != null })
        // The title's parent row holds that post's ☆, so the click targets the Autumn trails entry
        // rather than the first star on screen.
        Home.click(Home.find(posts.requireView(), "Autumn trails")!!.parent as View, "☆")
        assertTrue(AppTest.waitFor { Home.top(home) is LoginFragment })
    }
}
