/*
 * Shows a filter screen whose rows are attribute groups with their picked values, seeded from the
 * screen set as listener. On view creation the listener's temp filter becomes originalFilter, and
 * its deepCopy becomes tempFilter, which this fragment offers to the CategoryFragment it opens for
 * a group. Apply turns the on-screen rows back into AttributeValues, hands them to the listener's
 * onAttributesChanged and then removes this fragment from HomeActivity. Clear and the right title
 * button redraw from the listener's original filter.
 */
package app.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import app.zaltedor.android.databinding.FragmentFilterBinding
import app.zaltedor.android.network.API
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.ValueListFilter
import app.zaltedor.android.network.response.Values
import app.zaltedor.android.ui.activities.HomeActivity
import app.zaltedor.android.ui.listener.FilterListener
import com.appmysite.baselibrary.posts.AMSFilterComposeListener
import com.appmysite.baselibrary.posts.AMSFilterMainListListener
import com.appmysite.baselibrary.posts.AMSFilterModel
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener
import app.repository.WebViewPresenter
import viewmodel.PostListViewModel
import java.util.ArrayList
import java.util.HashMap

class FilterFragment : BaseFragment<PostListViewModel, FragmentFilterBinding, WebViewPresenter>(),
    AMSTitleBarListener, AMSFilterMainListListener, FilterListener, AMSFilterComposeListener {
    /**
     * Must implement FilterListener, since it is cast to that type; set it before the view is
     * created or the ValueListFilter() defaults stay in place.
     */
    var listener: BaseFragment<*, *, *>? = null
    @JvmField var originalFilter: ValueListFilter? = ValueListFilter()
    /**
     * Working copy handed out through getTempFilter; reset rebuilds it, while apply reads the
     * on-screen rows and not this object.
     */
    @JvmField var tempFilter: ValueListFilter? = ValueListFilter()
    var appliedFilter: ValueListFilter? = ValueListFilter()

    override fun createRepository(): WebViewPresenter {
        return WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)
    }

    override fun getViewModelClass(): Class<PostListViewModel> {
        return PostListViewModel::class.java
    }

    override fun getTempFilter(): ValueListFilter {
        return tempFilter!!
    }

    override fun getOriginalFilter(): ValueListFilter {
        return originalFilter!!
    }

    /** A group screen's edit: the groups are shown again with their picks. */
    override fun onAttributesChanged(items: ArrayList<AttributeValues>) {
        showCategoryItems(items)
    }

    override fun inflateBinding(
        inflater: LayoutInflater, container: ViewGroup?,
    ): FragmentFilterBinding {
        return FragmentFilterBinding.inflate(inflater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleBarFilter.setTitleBarListener(this)
        binding.titleBarFilter.setTitleBarStaticHeading("Filter")
        binding.titleBarFilter.setRightButton(AMSTitleBar.RightButtonType.NONE)

        try {
            // A listener that is not a FilterListener throws here, the catch prints it, both
            // filters keep their defaults and no rows are loaded.
            if (listener != null) {

                originalFilter = (listener as FilterListener).getTempFilter()
                tempFilter = originalFilter!!.deepCopy()

            }
            if (originalFilter != null) {
                binding.categoryItems.setFilterListener(this)
                val attributes = originalFilter?.attributeList
                showCategoryItems(attributes!!)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * isSelected is ignored; every group click opens a CategoryFragment keyed by the group's id
     * under API.CATEGORY_ID, with this fragment set as its filterListener.
     */
    override fun onItemListClick(itemModel: AMSFilterModel, isSelected: Boolean) {
        val fragment = CategoryFragment()
        var bundle = Bundle()
        bundle.putString(API.CATEGORY_ID, itemModel.getItemId())
        fragment.filterListener = this
        fragment.arguments = bundle
        addFragment(fragment)
    }

    /**
     * Rebuilds each group from the on-screen rows. Example: a group with values A (picked) and B
     * gives selectedAttributeList [A] and attributeList [A, B], and A is the same Values object in
     * both lists.
     */
    override fun onApplyClick(modelList: List<AMSFilterModel>) {
        appliedFilter = ValueListFilter()
        val filterAttributeList = ArrayList<AttributeValues>();
        for (postFilterModel in modelList) {
            val attributeValues = AttributeValues()

            attributeValues.aId = postFilterModel.getItemId()
            attributeValues.aLabel = postFilterModel.getItemName()
            val selectedValuesList = ArrayList<Values>();
            val allValuesList = ArrayList<Values>();
            val valuesList = postFilterModel.getItemList() ?: ArrayList<AMSFilterModel>()
            for (value in valuesList) {
                val values = Values()
                if (value.getSelected()) {
                    values.id = value.getItemId()
                    values.name = value.getItemName()
                    selectedValuesList.add(values)
                }
                values.id = value.getItemId()
                values.name = value.getItemName()
                allValuesList.add(values)
            }
            attributeValues.selectedAttributeList = selectedValuesList
            attributeValues.attributeList = allValuesList
            filterAttributeList.add(attributeValues)

        }
        appliedFilter?.attributeList = filterAttributeList

        (listener as FilterListener?)?.onAttributesChanged(filterAttributeList)
        // The listener is told first, so it already has the new groups even if this cast fails and
        // the fragment is left in place.
        try {
            (requireActivity() as HomeActivity).removeFragment(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSearchFinished(searchValue: String?) {
        super.onSearchFinished(searchValue)
    }

    override fun onSearchBarClicked() {
        super.onSearchBarClicked()
    }

    override fun onSearchClearClicked() {
        super.onSearchClearClicked()
    }

    /**
     * Clear on the list and the right title button both end in resetFilters; the right button
     * first runs the base handler.
     */
    override fun onClearClick() {
        resetFilters()
    }


    override fun onRightButtonClick(rightButtonType: AMSTitleBar.RightButtonType) {
        super.onRightButtonClick(rightButtonType)
        resetFilters()
    }

    override fun onLeftButtonClick(leftButtonType: AMSTitleBar.LeftButtonType) {
        setTitleBarButton(leftButtonType, this)
    }


    /**
     * Paired with onStop: the bottom bar stays hidden while this screen is resumed.
     */
    override fun onResume() {
        super.onResume()
        (requireActivity() as HomeActivity).hideBottomBar()
    }


    override fun onStop() {
        super.onStop()
        (requireActivity() as HomeActivity).showBottomBar()
    }

    /**
     * Unlike onViewCreated, which seeds from the listener's temp filter, reset reads the
     * listener's original filter. Rows are drawn before tempFilter is rebuilt; drawing reads only
     * originalFilter, so the order does not change what is shown.
     */
    fun resetFilters() {
        if (listener != null) {

            originalFilter = (listener as FilterListener).getOriginalFilter()
        }
        val attributes = originalFilter?.attributeList
        showCategoryItems(attributes!!)
        tempFilter = originalFilter!!.deepCopy()
    }

    /**
     * Turns groups into AMSFilterModel rows, one child per value, marking a child picked when any
     * selected entry shares its id. Example: values 1, 2, 3 with selected [2, 9] give a size of 2,
     * since size counts selectedAttributeList, yet only child 2 is marked.
     */
    fun showCategoryItems(items: ArrayList<AttributeValues>) {
        try {
            val attr: HashMap<String, AttributeValues> = HashMap()
            val filterModelList = ArrayList<AMSFilterModel>()
            for (attribute in items) {
                if (attribute.aId != null) attr.put(attribute.aId!!, attribute)


                val filterModel = AMSFilterModel()
                filterModel.setItemId(attribute.aId)
                filterModel.setItemName(attribute.aLabel)
                filterModel.setSize(attribute.selectedAttributeList.size)
                val sub = ArrayList<AMSFilterModel>()
                val values = attribute.attributeList
                for (v in values) {
                    val valueModel = AMSFilterModel()
                    valueModel.setItemId(v.id)
                    valueModel.setItemName(v.name)
                    val selectedMatches =
                        attribute.selectedAttributeList.filter { f -> f.id == v.id }


                    valueModel.setSelected(selectedMatches.isNotEmpty())
                    sub.add(valueModel)
                }
                filterModel.setItemList(sub)
                // skip the tag or category group when the filter was opened from it
                if (originalFilter!=null){
                    if (originalFilter?.isFormTags == true && attribute.aId=="post_tag"){
                        continue
                    }
                    if (originalFilter?.isFormCategory == true && attribute.aId=="category"){
                        continue
                    }
                }
                filterModelList.add(filterModel)
            }

            // With no groups left, loadData is not called and the list keeps whatever it showed
            // before; any exception while building is printed instead.
            if (filterModelList.size > 0)
                binding.categoryItems.loadData(filterModelList, arrayListOf())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a fresh AttributeValues copying the fields of the tempFilter group whose aId equals
     * id; with several matches the last wins, and with none, or an empty or null list, the new
     * object is returned untouched.
     */
    fun findAttributeById(id: String): AttributeValues {

        val attributeValue = AttributeValues()

        if (tempFilter?.attributeList != null && tempFilter?.attributeList!!.isNotEmpty()) {
            val exists =
                tempFilter?.attributeList?.filter { attr -> attr.aId == id }

            exists?.forEach {
                attributeValue.aId = it.aId
                attributeValue.aLabel = it.aLabel
                attributeValue.attributeList = it.attributeList
                attributeValue.selectedAttributeList = it.selectedAttributeList
            }

        }
        return attributeValue
    }
}
