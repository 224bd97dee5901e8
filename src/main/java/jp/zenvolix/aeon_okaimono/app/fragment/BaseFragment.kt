/*
 * Base class for the app's screens: it supplies coroutine scopes whose uncaught failures all go to
 * one handler, logs an analytics event on each resume, and offers helpers for the progress dialog,
 * a loading layer, window brightness and the secure-window flag. Subclasses call
 * createCoroutineScope and launch work in it. A failure in that work is logged and the progress
 * dialog is dismissed. Only while the fragment is resumed does the user then see an error dialog
 * or a toast, or, for a login from another device, have the stored first-launch preferences zeroed
 * and the app sent back to the splash screen. onCreate must run before onResume, because that is
 * where the analytics instance is set.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.content.Intent
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonSyntaxException
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.dialog.NetworkErrorDialog
import jp.zenvolix.aeon_okaimono.app.dialog.ProgressDialog
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.error.LoginFromOtherDeviceException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import retrofit2.HttpException
import java.io.IOException

abstract class BaseFragment : Fragment() {
    /**
     * A subclass reports one of these through getTransitionStyle, which returns FADE unless
     * overridden.
     */
    enum class TransitionStyle {
        FADE,
        SLIDE,
        SLIDE_UP
    }

    /**
     * Holds the job of the scope most recently built by createCoroutineScope, and onDestroy
     * cancels that job's children.
     */
    private var job: Job? = null
    private var scope: CoroutineScope? = null
    /**
     * Combines the given dispatcher, a new SupervisorJob and the shared handler. Under the
     * supervisor, one failing child does not cancel its siblings, and its exception goes to
     * coroutineExceptionHandler.
     */
    protected fun createCoroutineScope(dispatcher: CoroutineDispatcher): CoroutineScope {
        job = SupervisorJob()
        return CoroutineScope(dispatcher + job!! + coroutineExceptionHandler).also { scope = it }
    }

    open fun getTransitionStyle(): TransitionStyle
        = TransitionStyle.FADE

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    protected val FIRST_LAUNCH_FLG = "firstLaunchFlg"
    protected val FIRST_LAUNCH_CHANGE_USER_FLG = "firstLaunchChangeUserFlg"
    protected val FIRST_LAUNCH_PUSH_COUPON_FLG = "firstLaunchPushCouponFlg"
    protected val FIRST_LAUNCH_PUSH_FLYER_FLG = "firstLaunchPushFlyerFlg"
    protected val FIRST_LAUNCH_PUSH_CAMPAIGN_FLG = "firstLaunchPushCampaignFlg"
    protected val FIRST_LAUNCH_PUSH_NEWS_FLG = "firstLaunchPushNewsFlg"
    protected val FIRST_LAUNCH_GENDER = "firstLaunchGender"
    protected val FIRST_LAUNCH_MAIL = "firstLaunchMail"
    protected val FIRST_LAUNCH_MAIL_MAGAZINE = "firstLaunchMailMagazine"
    protected val FIRST_LAUCH_SUBSCRIBE_TYPE = "firstLaunchSubscribeType"
    protected val FIRST_LAUNCH_BIRTH_DAY = "firstLaunchBirthDay"
    protected val FIRST_LAUNCH_PREFECTURE = "firstLaunchPrefecture"
    protected val FIRST_LAUNCH_FAVORITE_STORES = "firstLaunchFavoriteStores"
    protected val FIRST_LAUNCH_STORE_NAME = "firstLaunchStoreName"
    protected val FIRST_LAUNCH_DIVISION_CODE = "firstLaunchDivisionCode"
    protected val FIRST_LAUNCH_COMPANY_CODE = "firstLaunchCompanyCode"
    protected val FIRST_LAUNCH_CORPORATION_CODE = "firstLaunchCorporationCode"
    protected val FIRST_LAUNCH_CARD = "firstLaunchCard"
    protected val FIRST_LAUNCH_COUPON_ID = "firstLaunchCouponId"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lateinit field must be set here before onResume reads it, or that read throws.
        firebaseAnalytics = Firebase.analytics
    }

    override fun onResume() {
        super.onResume()

        // Logs an event with no parameters on every resume, and only when a subclass returns a
        // name; the default null logs nothing.
        getAnalyticsEventName()?.apply {
            firebaseAnalytics.logEvent(this, null)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutines this screen started; the job stays usable.
        job?.cancelChildren()
    }

    open fun getActiveNavigation(): MainActivity.NavigationItem?
        = null

    open fun isShowNavigation(): Boolean
        = true

    open fun getAnalyticsEventName(): String?
        = null

    open fun showProgressDialog() {
        // Removes any dialog already under the shared tag before showing a new one. When the
        // fragment is detached and has no fragment manager, it returns without showing anything.
        dismissProgressDialog()
        val fm = fragmentManager ?: return
        ProgressDialog().show(fm, BaseActivity.TAG_DIALOG_PROGRESS)
    }

    open fun dismissProgressDialog() {
        val fm = fragmentManager ?: return
        val fragment = fm.findFragmentByTag(BaseActivity.TAG_DIALOG_PROGRESS)
        if (fragment is ProgressDialog) {
            // Allowing state loss keeps a dismissal after onSaveInstanceState from throwing, for
            // example when the exception handler runs late.
            fragment.dismissAllowingStateLoss()
        }
    }

    open fun showLoadingLayer() {
        // Does nothing when there is no view yet or the view has been destroyed. A layout without
        // R.id.layout_loading is also skipped through the safe call.
        val root = view ?: return
        val layoutLoading = root.findViewById<View>(R.id.layout_loading)
        layoutLoading?.visibility = View.VISIBLE
    }

    open fun hideLoadingLayer() {
        val root = view ?: return
        val layoutLoading = root.findViewById<View>(R.id.layout_loading)
        layoutLoading?.visibility = View.GONE
    }

    /**
     * 画面の輝度を設定する
     *
     * @param isFull
     */
    protected fun setScreenBrightness(isFull: Boolean) {
        // Returns quietly when the fragment has no activity or window. The change takes effect
        // when the attributes are assigned back below.
        val layoutParams = activity?.window?.attributes ?: return

        // FULL forces maximum brightness; NONE removes the override so the system brightness
        // applies again.
        layoutParams.screenBrightness = when (isFull) {
            true -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            false -> WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }

        activity?.window?.attributes = layoutParams
    }

    /**
     * 画面の輝度を切り替える
     */
    protected fun toggleScreenBrightness() {
        val layoutParams = activity?.window?.attributes ?: return

        // Any value other than FULL, including NONE or a partial level, switches to FULL. So a
        // custom level toggles to full, not to none.
        if (layoutParams.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        }

        activity?.window?.attributes = layoutParams
    }

    /**
     * スクリーンショットや録画の有効・無効を設定する。
     *
     * @param isEnabled
     */
    protected fun setScreenshotEnabled(isEnabled: Boolean) {
        val window = activity?.window ?: return
        // Disabling adds FLAG_SECURE, which blocks screenshots and screen recording of this
        // window; enabling clears it.
        if (!isEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // On API 22 and below, the decor view is removed and added again so that the window
        // manager picks up the changed flag on a window already on screen.
        if (Build.VERSION.SDK_INT <= 22) {
            val windowManager = activity?.windowManager ?: return
            windowManager.removeViewImmediate(window.decorView)
            windowManager.addView(window.decorView, window.attributes)
        }
    }

    /**
     * Because this is a getter, each createCoroutineScope call gets a new handler object, and
     * every one of them acts on this fragment.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler
        get() = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, cause: Throwable) {
                Log.e("CoroutineExceptionHdlr", "${cause.javaClass.name} ${cause.message}", cause)
                dismissProgressDialog()

                // When the fragment is not resumed, the error is only logged and the dialog
                // dismissed, with no further UI shown.
                if (isResumed) {
                    // LoginFromOtherDeviceException is tested before APIException, so it reaches
                    // its own branch even if it is a subtype. IOException, HttpException,
                    // APIException and JsonSyntaxException all lead to the same network dialog.
                    when (cause) {
                        is IOException, is HttpException ->
                            NetworkErrorDialog().show(parentFragmentManager, "NetworkErrorDialog")

                        is LoginFromOtherDeviceException -> {
                            // Resets every first-launch key to 0 and HomeFragment.SAVE_DATE to 0L.
                            // The edit block applies the changes asynchronously, because commit
                            // defaults to false.
                            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
                            prefs.edit {
                                putInt(FIRST_LAUNCH_FLG, 0)
                                putInt(FIRST_LAUNCH_CHANGE_USER_FLG, 0)
                                putInt(FIRST_LAUNCH_PUSH_COUPON_FLG, 0)
                                putInt(FIRST_LAUNCH_PUSH_FLYER_FLG, 0)
                                putInt(FIRST_LAUNCH_PUSH_CAMPAIGN_FLG, 0)
                                putInt(FIRST_LAUNCH_PUSH_NEWS_FLG, 0)
                                putInt(FIRST_LAUNCH_GENDER, 0)
                                putInt(FIRST_LAUNCH_MAIL, 0)
                                putInt(FIRST_LAUNCH_MAIL_MAGAZINE, 0)
                                putInt(FIRST_LAUCH_SUBSCRIBE_TYPE, 0)
                                putInt(FIRST_LAUNCH_BIRTH_DAY, 0)
                                putInt(FIRST_LAUNCH_PREFECTURE, 0)
                                putInt(FIRST_LAUNCH_FAVORITE_STORES, 0)
                                putInt(FIRST_LAUNCH_STORE_NAME, 0)
                                putInt(FIRST_LAUNCH_DIVISION_CODE, 0)
                                putInt(FIRST_LAUNCH_COMPANY_CODE, 0)
                                putInt(FIRST_LAUNCH_CORPORATION_CODE, 0)
                                putInt(FIRST_LAUNCH_CARD, 0)
                                putInt(FIRST_LAUNCH_COUPON_ID, 0)
                                putLong(HomeFragment.SAVE_DATE, 0L)
                            }

                            // NEW_TASK combined with CLEAR_TASK ends the current task, so the
                            // splash screen starts on an empty back stack and Back cannot return
                            // here.
                            val splash = Intent(this@BaseFragment.context, SplashActivity::class.java).apply {
                                flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            }
                            startActivity(splash)
                        }

                        is APIException ->
                            NetworkErrorDialog().show(parentFragmentManager, "NetworkErrorDialog")

                        is JsonSyntaxException ->
                            NetworkErrorDialog().show(parentFragmentManager, "NetworkErrorDialog")

                        else ->
                            Toast.makeText(this@BaseFragment.context, cause.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
}
