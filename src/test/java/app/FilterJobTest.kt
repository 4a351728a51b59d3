package app

import android.view.View
import app.login.CategoryFragment
import app.login.FilterFragment
import app.login.PlainScreen
import app.zaltedor.android.network.API
import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.ValueListFilter
import app.zaltedor.android.network.response.Values
import app.zaltedor.android.ui.activities.HomeActivity
import app.zaltedor.android.ui.listener.FilterListener
import com.appmysite.baselibrary.posts.AMSFilterModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post list whose filter the filter screen edits. */
class FilteredList : PlainScreen("Posts"), FilterListener {
    var filter = ValueListFilter()
    var applied: ArrayList<AttributeValues>? = null
    override fun getTempFilter() = filter
    override fun getOriginalFilter() = filter
    override fun onAttributesChanged(items: ArrayList<AttributeValues>) { applied = items }
}

/** Job 8: the filter screen. */
@RunWith(RobolectricTestRunner::class)
class FilterJobTest {
    @After
    fun stop() = Home.stop()

    private fun group(id: String, label: String, values: List<String>, selected: List<String>) =
        AttributeValues(id, label, attributeList = ArrayList(values.map { Values(it, it.uppercase()) }),
            selectedAttributeList = ArrayList(selected.map { Values(it, it.uppercase()) }))

    private fun open(home: HomeActivity, fromTags: Boolean = false): Pair<FilteredList, FilterFragment> {
        val list = Home.open(home, FilteredList())
        list.filter = ValueListFilter(arrayListOf(
            group("pa_colour", "Colour", listOf("red", "blue"), listOf("red")),
            group("post_tag", "Tags", listOf("spring"), emptyList()),
        ), isFormTags = fromTags)
        return list to Home.open(home, FilterFragment().apply { listener = list })
    }

    @Test
    fun groupsApplyAndClear() {
        Home.settings()
        val home = Home.start()
        val (list, filter) = open(home)
        val view = filter.requireView()
        assertTrue(Home.texts(view).containsAll(listOf("Filter", "Colour (1)", "Tags", "Apply", "Clear")))
        assertEquals(View.GONE, home.bottomBar.visibility)

        Home.click(view, "Colour (1)")
        assertEquals("pa_colour", (Home.top(home) as CategoryFragment).requireArguments().getString(API.CATEGORY_ID))
        home.removeFragment(Home.top(home)!!)
        AppTest.idle()

        Home.click(view, "Apply")
        assertTrue(Home.top(home) === list)
        assertEquals(View.VISIBLE, home.bottomBar.visibility)
        val applied = list.applied!!
        assertEquals(listOf("pa_colour", "post_tag"), applied.map { it.aId })
        assertEquals(listOf("red"), applied[0].selectedAttributeList.map { it.id })
        assertEquals(listOf("red", "blue"), applied[0].attributeList.map { it.id })

        // opened from a tag, the tag group is left out
        val (_, fromTag) = open(home, fromTags = true)
        assertNull(Home.find(fromTag.requireView(), "Tags"))
    }

    /** Apply builds the filter from the models on screen; Clear drops unapplied edits. */
    @Test
    fun applyBuildsFromScreenAndClearDropsEdits() {
        Home.settings()
        val home = Home.start()
        val (list, filter) = open(home)
        val size = AMSFilterModel().apply {
            itemId = "pa_size"; itemName = "Size"
            itemList = arrayListOf("s", "m", "l").mapTo(ArrayList()) { v -> AMSFilterModel().apply { itemId = v; itemName = v; selected = v == "m" } }
        }
        val empty = AMSFilterModel().apply { itemId = "pa_empty"; itemName = "Empty"; itemList = null }
        filter.onApplyClick(listOf(size, empty))
        val applied = list.applied!!
        assertEquals(listOf("s", "m", "l") to listOf("m"), applied[0].attributeList.map { it.id } to applied[0].selectedAttributeList.map { it.id })
        assertTrue(applied[1].attributeList.isEmpty() && applied[1].selectedAttributeList.isEmpty())
        assertEquals(listOf("pa_size", "pa_empty"), filter.appliedFilter!!.attributeList!!.map { it.aId })

        // an edit in the working copy (as a group screen makes) is dropped by Clear; the original stays as it was
        val (list2, filter2) = open(home)
        filter2.findAttributeById("pa_colour").selectedAttributeList.add(Values("blue", "BLUE"))
        assertEquals(2, filter2.tempFilter!!.attributeList!![0].selectedAttributeList.size)
        assertEquals(1, list2.filter.attributeList!![0].selectedAttributeList.size)
        Home.click(filter2.requireView(), "Clear")
        assertEquals(listOf("red"), filter2.tempFilter!!.attributeList!![0].selectedAttributeList.map { it.id })
        assertTrue(Home.find(filter2.requireView(), "Colour (1)") != null)
    }
}
