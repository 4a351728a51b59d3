package app.zaltedor.android.ui.listener

import app.zaltedor.android.network.models.AttributeValues
import app.zaltedor.android.network.models.ValueListFilter

/** A screen whose post filter the filter screens edit. */
interface FilterListener {
    fun getTempFilter(): ValueListFilter
    fun getOriginalFilter(): ValueListFilter
    /**
     * Takes an ArrayList, so callers must pass that type rather than a read-only List.
     */
    fun onAttributesChanged(items: ArrayList<AttributeValues>)
}
