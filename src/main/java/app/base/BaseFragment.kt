/*
 * Base class for screens that inflate a view binding, get a view model from
 * RepositoryViewModelFactory using the subclass's repository, and hand navigation to the hosting
 * activity. onCreate registers a back-press callback and opens the database and network manager.
 * onCreateView inflates the binding, calls initialize(), then builds the view model. In a
 * HomeActivity host, onViewCreated posts setupObservers(). The back callback is attached while the
 * screen is resumed or shown, and detached when it is paused, hidden or destroyed. The navigation
 * helpers first check isAdded and the activity type, and only print any exception they catch.
 */
package app.base

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import app.zaltedor.android.MainActivity
import app.zaltedor.android.base.AppDatabase
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.NetworkManager
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.ui.activities.AuthActivity
import app.zaltedor.android.ui.activities.HomeActivity
import app.login.PostFragment
import com.appmysite.baselibrary.language.AMSLanguageValue
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.NetworkViewModel
import com.appmysite.baselibrary.viewFragment.OnSubFragmentVisibleListener
import io.sentry.android.core.SentryLogcatAdapter
import app.utils.AppColors
import logging.AppLogger
import prefs.PrefsHelper

abstract class      BaseFragment<VM : ViewModel, B : ViewBinding, R : PrefsHelper> : Fragment(),
    OnSubFragmentVisibleListener {
    abstract fun getViewModelClass(): Class<VM>
    /**
     * The returned object goes to RepositoryViewModelFactory, which casts it to the repository
     * type the requested view model needs, so a mismatch throws ClassCastException from
     * onCreateView.
     */
    abstract fun createRepository(): PrefsHelper
    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): B
    /**
     * The getter's JVM name is changed so it does not clash with the explicit getBinding() below,
     * which would otherwise have the same JVM signature.
     */
    @get:JvmName("bindingValue")
    lateinit var binding: B
    @get:JvmName("viewModelValue")
    lateinit var viewModel: VM
    /**
     * Both of these are assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: AppDatabase
    lateinit var networkManager: NetworkManager
    val remoteDataSource = RemoteDataSource()
    val featureFlag = AppColors.featureFlag
    private var isBackPressPending = false
    /**
     * Kept so it can be detached in onPause, onHiddenChanged and onDestroy and attached again in
     * onResume or when shown.
     */
    private var backCallback: BackPressCallback? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        backCallback = BackPressCallback(this)
        // Registering with this fragment as lifecycle owner makes the dispatcher ignore the
        // callback below STARTED and drop it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            backCallback!!
        )


        database = AppDatabase.invoke(requireContext())
        networkManager = NetworkManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = inflateBinding(inflater, container)
        // Screens are added over earlier ones: each is opaque, and taps must not reach those below.
        binding.root.setBackgroundColor(Color.WHITE)
        binding.root.isClickable = true
        initialize()
        // The view model is built after initialize(), so subclasses may prepare state there that
        // createRepository() depends on.
        val factory = RepositoryViewModelFactory(createRepository())
        // The provider is scoped to this fragment, so the factory runs only when no view model of
        // this class is stored for it yet.
        viewModel = ViewModelProvider(this, factory)[getViewModelClass()]

        // Copies the window's layout direction, so a right-to-left setting on the activity also
        // applies to screens added later.
        binding.root.layoutDirection = requireActivity().window.decorView.layoutDirection
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Each lifecycle step is logged at error level through the Sentry logcat adapter, tagged
        // with the concrete subclass name.
        SentryLogcatAdapter.e(this::class.java.name, "STARTED")
    }


    override fun onResume() {
        super.onResume()
        SentryLogcatAdapter.e(this::class.java.name, "RESUMED")

        backCallback?.let {
            // The dispatcher calls the most recently added enabled callback first, so adding it
            // again here puts this screen's handler ahead of those of screens below it.
            requireActivity().onBackPressedDispatcher.addCallback(this, it)
        }

    }

    override fun onPause() {
        super.onPause()
        SentryLogcatAdapter.e(this::class.java.name, "PAUSED")


        // Detached while paused so a screen that is not in front does not consume back presses.
        backCallback?.remove()
    }


    override fun onStop() {
        super.onStop()
        SentryLogcatAdapter.e(this::class.java.name, "STOPPED")
    }

    override fun onDestroy() {
        super.onDestroy()
        SentryLogcatAdapter.e(this::class.java.name, "DESTROYED")

        backCallback?.remove()
    }

    override fun onDetach() {
        super.onDetach()
        SentryLogcatAdapter.e(this::class.java.name, "DETACHED")
    }

    /** The binding and view model by call, as the screens and the Java actions read them. */
    fun getBinding(): B = binding
    fun getViewModel(): VM = viewModel

    /**
     * Runs after the binding is set but before the view model exists, so the view model must not
     * be read here.
     */
    open fun initialize() {}

    /**
     * Only invoked by this class when the host is HomeActivity; in other activities a subclass
     * must call it itself.
     */
    open fun setupObservers() {

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Screens toggled with show/hide do not pass through onPause/onResume, so the callback is
        // attached and detached here as well.
        if (!hidden) {
            backCallback?.let {
                requireActivity().onBackPressedDispatcher.addCallback(this, it)
            }
        } else {
            backCallback?.remove()
        }
    }

    /**
     * Acts only while visible. If the arguments hold API.FROM_BOTTOM set to true, it asks
     * HomeActivity to go back from the bottom bar, and falls back to finishAffinity on a
     * MainActivity if that cast fails. In every other case (no arguments, no key, or false), it
     * removes itself. An exception from either cast reaches the outer catch, which only prints it.
     */
    open fun handleBackPressed() {

        try {
            if (isVisible) {
                if (arguments != null) {
                    if (arguments?.containsKey(API.FROM_BOTTOM)!!) {
                        val fromBottom = arguments?.getBoolean(API.FROM_BOTTOM)
                        AppLogger.log("Inside acitvity back base")
                        if (isAdded) {
                            if (fromBottom == true) {
                                try {
                                    (requireActivity() as HomeActivity).navigateBackFromBottom()
                                } catch (e: Exception) {
                                    (requireActivity() as MainActivity).finishAffinity()
                                }
                            } else {
                                AppLogger.log("Inside acitvity back base 2")

                                removeSelf()
                            }
                        }

                    } else {
                        removeSelf()
                    }
                } else {
                    removeSelf()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().layoutDirection = requireActivity().window.decorView.layoutDirection
        AppLogger.log("layout in Fragment - " + requireView().layoutDirection)


        SentryLogcatAdapter.e("Class", this::class.java.name + " VIEW CREATED")
        if (isAdded) {
            if (requireActivity() is HomeActivity) {
                val networkViewModel = ViewModelProvider(requireActivity())[NetworkViewModel::class.java]


                networkViewModel.getNetworkConnection()
                    ?.observe(viewLifecycleOwner) {
                    }


                // Posting delays this until a subclass's onViewCreated, which runs after super
                // returns, has finished.
                view.post { setupObservers() }

            }

        }


    }

    /**
     * Only a HomeActivity host removes the fragment; under any other activity this does nothing.
     */
    fun removeSelf() {
        if (isAdded) {
            if (requireActivity() is HomeActivity) {
                (requireActivity() as HomeActivity).removeFragment(this)
            }

        }
    }

    fun addFragment(fragment: Fragment) {
        try {
            if (isAdded) {

                AppLogger.log("Inside add Fragment")

                if (requireActivity() is HomeActivity) {
                    (requireActivity() as HomeActivity).addFragment(fragment)
                } else if (requireActivity() is MainActivity) {
                    val fm = requireActivity().supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    // The new fragment is added on top rather than replacing the current one,
                    // which is why each root is given an opaque, clickable background.
                    ft.add(app.zaltedor.android.R.id.fragmentContainer, fragment)
                    ft.addToBackStack(null)
                    // Committing after the state is saved would throw IllegalStateException, so in
                    // that case the transaction is dropped and the fragment is not shown.
                    if (!fm.isStateSaved)
                        ft.commit()
                } else if (requireActivity() is AuthActivity) {

                    (requireActivity() as AuthActivity).addFragment(fragment)

                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun removeFragment(fragment: Fragment) {
        try {
            if (isAdded) {
                AppLogger.log("Inside Remove")
                if (requireActivity() is HomeActivity) {
                    (requireActivity() as HomeActivity).removeFragment(fragment)
                } else {
                    // Outside HomeActivity this pops the top back-stack entry, whichever fragment
                    // was passed in.
                    parentFragmentManager.popBackStack()
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun setTitleBarButton(leftButton: AMSTitleBar.LeftButtonType, fragment: Fragment) {
        try {
            if (isAdded) {
                if (requireActivity() is HomeActivity) {
                    (requireActivity() as HomeActivity).setLeftButton(
                        leftButton, fragment
                    )
                } else if (leftButton == AMSTitleBar.LeftButtonType.BACK){
                    // Outside HomeActivity no title-bar button is set; a BACK request pops the
                    // back stack at once, and any other type is ignored.
                    parentFragmentManager.popBackStack()
                }


            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    //this function returns default language which is saved in setting.
    fun saveDefaultLanguage(): String {
        // Empty until a match is found, so the method returns "" and writes nothing when settings
        // are missing or no language matches.
        var defaultLanguageName = ""
        try {
            var defaultLanguageTitle = ""
            val listLanguage =
                AMSLanguageValue().allLanguages
            val cmsSettingResponse =
                APIData.getInstance().getSettingsData(requireContext())


            if (cmsSettingResponse?.general1?.default_language != null) {
                val defLan: String? = cmsSettingResponse.general1?.default_language
                val defaultCode: String
                if (defLan != null) {

                    // Keeps the part before the first underscore; for example, a setting of
                    // "pt_BR" gives "pt".
                    defaultCode = defLan.split("_").get(0)

                    // The loop does not stop at the first hit, so the last matching entry in
                    // allLanguages wins.
                    for (lan in listLanguage) {
                        val codePrefix = lan.code.split("-").get(0)
                        val codeWithoutHyphen = lan.code.replace("-", "")
                        // A code longer than two letters must equal the entry's code with hyphens
                        // removed, ignoring case (e.g. "zhhant" matches "zh-Hant"). A two-letter
                        // code only needs to start the part before the hyphen (e.g. "pt" matches
                        // "pt-BR").
                        if (defaultCode.length > 2) {
                            if (codeWithoutHyphen.equals(defaultCode, true)) {
                                defaultLanguageName = lan.name
                                defaultLanguageTitle = lan.title

                            }

                        } else {
                            if (codePrefix.startsWith(defaultCode, true)) {
                                defaultLanguageName = lan.name
                                defaultLanguageTitle = lan.title
                            }
                        }

                    }
                }

            }
            if (defaultLanguageName.isNotEmpty()) {
                // Both keys go to the same preferences file through apply(), which writes
                // asynchronously.
                requireContext().getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                    .edit()
                    .putString("defLanguageName", defaultLanguageName).apply()
                requireContext().getSharedPreferences("CMS_SHARED_PREFERENCES", Context.MODE_PRIVATE)
                    .edit()
                    .putString("defLanguageTitle", defaultLanguageTitle).apply()
            }


        } catch (error: Exception) {
            error.printStackTrace()

        }
        return defaultLanguageName
    }


    override fun onVisibleAgain() {
        Log.d(javaClass.name, "Visible-------------------------------")
        // PostFragment hides the bottom bar and every other screen shows it. Both branches act
        // only under HomeActivity.
        if (this is PostFragment) {
            if (requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).setBottomBarVisibility(View.GONE)
        } else {
            if (requireActivity() is HomeActivity)
                (requireActivity() as HomeActivity).setBottomBarVisibility(View.VISIBLE)
        }

    }


}
