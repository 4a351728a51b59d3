package app.zaltedor.android.network.models

import app.zaltedor.android.network.response.Values
import com.google.gson.Gson

/** One filter group (attribute, category or tag set) with all its values and the selected ones. */
class AttributeValues(
    var aId: String? = null,
    var aLabel: String? = null,
    var aIconName: String? = null,
    var attributeList: ArrayList<Values> = ArrayList(),
    var selectedAttributeList: ArrayList<Values> = ArrayList()
)

/** Filter state of a post list; isFormTags / isFormCategory mark a list opened from a tag or category. */
class ValueListFilter(
    var attributeList: ArrayList<AttributeValues>? = ArrayList(),
    var isFormTags: Boolean = false,
    var isFormCategory: Boolean = false
) {
    /**
     * A round trip through Gson JSON builds new lists, so editing the copy never changes this
     * filter.
     */
    fun deepCopy(): ValueListFilter = Gson().let { it.fromJson(it.toJson(this), ValueListFilter::class.java) }
}
