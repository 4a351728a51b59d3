/*
 * Small screens for premium purchases, orders, tags and apps. LoginFragment2 and the
 * order-details, apps screens extend PlainScreen, so each override calls super.initialize first to
 * get the title row. MyOrdersFragment collects the view model's orders and loading flows into a
 * Compose list and starts the load. A click from that list reaches MyOrdersAction, which opens
 * IapOrderDetailsFragment with the chosen order. The details and tags screens hand their Compose
 * content to ComposeContent with kinds 0 and 1.
 */
package app.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.platform.ComposeView
import app.base.BaseFragment
import app.repository.WebViewPresenter
import app.zaltedor.android.databinding.FragmentPostTagsComposeBinding
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.response.OrderResponse
import com.appmysite.baselibrary.myapps.AMSMyAppsView
import com.appmysite.baselibrary.order.AMSIapOrderDetailsValue
import prefs.PrefsHelper
import repository.MyOrdersRepository
import viewmodel.MyOrdersViewModel
import viewmodel.PostListViewModel

/**
 * The purchase screen of a premium feature ("feature_id"): buying runs [onPurchase]; cancelling
 * runs [onDismiss] and closes it, or closes the app when "exit_app_on_cancel" is set.
 */
class LoginFragment2 : PlainScreen("Premium feature", "feature_id") {
    /**
     * Set by the opener before the user taps; left null, Buy does nothing.
     */
    var onPurchase: (() -> Any?)? = null
    var onDismiss: (() -> Any?)? = null

    override fun initialize() {
        super.initialize()
        binding.button("Buy") { onPurchase?.invoke() }
        binding.button("Cancel") {
            // getBoolean returns false when the key is absent, so only an explicit true exits.
            if (arguments?.getBoolean("exit_app_on_cancel") == true) {
                // This path neither runs onDismiss nor removes the fragment here.
                TargetAction(this, 15).invoke()
            } else {
                // The callback runs first, then the screen is removed.
                onDismiss?.invoke()
                removeFragment(this)
            }
        }
    }
}

/** The signed-in user's in-app purchase orders (Settings' My Orders row). */
class MyOrdersFragment : BaseFragment<MyOrdersViewModel, ScreenBinding, MyOrdersRepository>() {
    override fun getViewModelClass() = MyOrdersViewModel::class.java

    override fun createRepository(): PrefsHelper = MyOrdersRepository(remoteDataSource.buildApi(ApiInterface::class.java))

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) = ScreenBinding.inflate(inflater)

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Not a PlainScreen, so the title comes from the string resource, not from the arguments.
        binding.title.text = getString(app.zaltedor.android.R.string.menu_my_orders)
        binding.add(ComposeView(requireContext())).setContent {
            // collectAsState recomposes the list on each emission; the fragment is passed on so
            // the list can call back into it.
            val orders by viewModel.orders.collectAsState()
            val loading by viewModel.isLoading.collectAsState()
            MyOrdersListContent(orders, loading, this)
        }
        // The content is set before loading starts, so the list first shows whatever the flows
        // hold.
        viewModel.loadOrders(requireContext())
    }
}

/** Order click of the My Orders list: kind 1 opens the order's details. */
class MyOrdersAction(private val fragment: MyOrdersFragment, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(order: Any?) {
        // Other kinds do nothing; a value that is not an OrderResponse makes the cast throw, while
        // null opens empty details.
        if (kind == 1) fragment.addFragment(IapOrderDetailsFragment().also { it.order = order as OrderResponse? })
    }
}

/** Details of one order, drawn by ComposeContent kind 0. */
class IapOrderDetailsFragment : PlainScreen("Order details") {
    /**
     * Must be set before the view is created: initialize copies it once, and later assignments do
     * not reach the screen.
     */
    var order: OrderResponse? = null

    override fun initialize() {
        super.initialize()
        val value = AMSIapOrderDetailsValue().also { it.order = order }
        binding.add(ComposeView(requireContext())).setContent(
            composableLambdaInstance(1212762978, true, ComposeContent(value, 0)) as (@Composable () -> Unit)
        )
    }
}

/** All tags (or categories, by [tagType]) in the tags view, drawn by ComposeContent kind 1. */
class PostTagsFragment : BaseFragment<PostListViewModel, FragmentPostTagsComposeBinding, WebViewPresenter>() {
    /**
     * A public field for Java callers; it starts as "tags".
     */
    @JvmField
    var tagType = "tags"

    override fun getViewModelClass() = PostListViewModel::class.java

    override fun createRepository(): PrefsHelper =
        WebViewPresenter(remoteDataSource.buildApi(ApiInterface::class.java), null, null)

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentPostTagsComposeBinding.inflate(inflater, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.composeView.setContent(
            composableLambdaInstance(1741609455, true, ComposeContent(this, 1)) as (@Composable () -> Unit)
        )
    }
}

/** The apps list AuthActivity shows; `TargetAction` kind 9 refreshes [amsApp]. */
class MyAppsFragment : PlainScreen("My apps") {
    /**
     * Reading it before initialize has run throws UninitializedPropertyAccessException.
     */
    lateinit var amsApp: AMSMyAppsView

    override fun initialize() {
        super.initialize()
        amsApp = binding.add(AMSMyAppsView(requireContext()))
    }
}
