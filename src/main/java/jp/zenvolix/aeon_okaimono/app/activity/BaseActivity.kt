/*
 * Base for the app's screens: it logs a Firebase Analytics event each time a screen resumes,
 * tracks whether the screen is in the foreground, and supplies a coroutine scope whose uncaught
 * failures all reach one handler. Subclasses call createCoroutineScope, launch work in it, and may
 * show the progress dialog. When a coroutine fails, the handler closes that dialog and logs the
 * error. For a LoginFromOtherDeviceException it then wipes the first-launch preferences and
 * restarts at the splash screen; otherwise, only while resumed, it shows an error dialog or a
 * toast. onDestroy cancels the coroutines of the latest scope.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonSyntaxException
import java.io.IOException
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

abstract class BaseActivity : AppCompatActivity() {

    private var scope: CoroutineScope? = null
    /**
     * Both fields are set by createCoroutineScope, and each call replaces the previous values, so
     * onDestroy only reaches coroutines of the most recent scope.
     */
    private var job: Job? = null

    /**
     * True only between onResume and onPause. The exception handler checks it so dialogs and
     * toasts appear only while this screen is in the foreground.
     * A field, so it does not clash with the framework's own final isResumed() on the JVM.
     */
    @JvmField
    var isResumed = false

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
    }

    override fun onResume() {
        super.onResume()

        // Subclasses that return a name get one event per resume, so coming back to the screen
        // logs it again; null logs nothing.
        val eventName = getAnalyticsEventName()
        if (eventName != null) {
            firebaseAnalytics.logEvent(eventName, null)
        }

        isResumed = true
    }

    fun logEvent(eventName: String) {
        firebaseAnalytics.logEvent(eventName, null)
    }

    override fun onPause() {
        super.onPause()

        isResumed = false
    }

    override fun onDestroy() {
        super.onDestroy()

        // cancelChildren stops the running coroutines but leaves the SupervisorJob itself active;
        // if createCoroutineScope was never called, job is null and nothing happens.
        job?.cancelChildren()
    }

    protected fun createCoroutineScope(dispatcher: CoroutineDispatcher): CoroutineScope {
        // A SupervisorJob keeps one failed coroutine from cancelling its siblings, and the
        // installed handler receives each uncaught failure from launch.
        val job = SupervisorJob().also {
            job = it
        }
        return CoroutineScope(dispatcher + job + getCoroutineExceptionHandler()).also {
            scope = it
        }
    }

    /**
     * Null by default, so onResume logs nothing unless a subclass returns a name.
     */
    open fun getAnalyticsEventName(): String? = null

    open fun showProgressDialog() {
        // The tag is what dismissProgressDialog later looks up to find this fragment.
        ProgressDialog().show(supportFragmentManager, TAG_DIALOG_PROGRESS)
    }

    open fun dismissProgressDialog() {
        // Does nothing when no fragment has the tag or it is not a ProgressDialog, so it can be
        // called when no dialog is open.
        val dialog = supportFragmentManager.findFragmentByTag(TAG_DIALOG_PROGRESS)
        if (dialog is ProgressDialog) {
            // Allowing state loss lets the error handler close it after onSaveInstanceState.
            dialog.dismissAllowingStateLoss()
        }
    }

    private fun getCoroutineExceptionHandler(): CoroutineExceptionHandler {
        return object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {

                // Runs for every failure, so a spinner shown before the request is closed
                // whichever branch follows.
                dismissProgressDialog()

                Log.e("CoroutineExceptionHdlr", "${exception.javaClass.name} ${exception.message}", exception)

                // This branch does not check isResumed, so it also runs while the screen is
                // paused.
                if (exception is LoginFromOtherDeviceException) {
                    // Reset the first-launch state and restart from the splash screen
                    val editor = PreferenceManager.getDefaultSharedPreferences(this@BaseActivity).edit()
                    // Each of the 19 FIRST_LAUNCH keys is set to 0; apply updates the in-memory
                    // preferences at once and writes to disk in the background, so the splash
                    // screen already reads the zeros.
                    editor.putInt(FIRST_LAUNCH_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_CHANGE_USER_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_PUSH_COUPON_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_PUSH_FLYER_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_PUSH_CAMPAIGN_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_PUSH_NEWS_FLG, 0)
                    editor.putInt(FIRST_LAUNCH_GENDER, 0)
                    editor.putInt(FIRST_LAUNCH_MAIL, 0)
                    editor.putInt(FIRST_LAUNCH_MAIL_MAGAZINE, 0)
                    editor.putInt(FIRST_LAUCH_SUBSCRIBE_TYPE, 0)
                    editor.putInt(FIRST_LAUNCH_BIRTH_DAY, 0)
                    editor.putInt(FIRST_LAUNCH_PREFECTURE, 0)
                    editor.putInt(FIRST_LAUNCH_FAVORITE_STORES, 0)
                    editor.putInt(FIRST_LAUNCH_STORE_NAME, 0)
                    editor.putInt(FIRST_LAUNCH_DIVISION_CODE, 0)
                    editor.putInt(FIRST_LAUNCH_COMPANY_CODE, 0)
                    editor.putInt(FIRST_LAUNCH_CORPORATION_CODE, 0)
                    editor.putInt(FIRST_LAUNCH_CARD, 0)
                    editor.putInt(FIRST_LAUNCH_COUPON_ID, 0)
                    editor.apply()
                    val intent = Intent(this@BaseActivity, SplashActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes every activity in the task, this
                    // one included, so Back cannot return to the old screen.
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)

                } else if (isResumed) {
                    // Network failures and API or parsing failures both show NetworkErrorDialog;
                    // any other exception shows its message in a long toast.
                    when (exception) {
                        is IOException, is HttpException -> {
                            NetworkErrorDialog().show(supportFragmentManager, "NetworkErrorDialog")
                        }
                        is APIException,
                        is JsonSyntaxException -> {
                            NetworkErrorDialog().show(supportFragmentManager, "NetworkErrorDialog")
                        }
                        else -> {
                            Toast.makeText(this@BaseActivity, exception.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }
    companion object {
        const val TAG_DIALOG_PROGRESS = "dialogProgress"
    }

    /**
     * Keys in the default SharedPreferences; they are instance properties rather than constants,
     * so they are read through an activity instance.
     */
    val FIRST_LAUNCH_FLG = "firstLaunchFlg"
    val FIRST_LAUNCH_CHANGE_USER_FLG = "firstLaunchChangeUserFlg"
    val FIRST_LAUNCH_PUSH_COUPON_FLG = "firstLaunchPushCouponFlg"
    val FIRST_LAUNCH_PUSH_FLYER_FLG = "firstLaunchPushFlyerFlg"
    val FIRST_LAUNCH_PUSH_CAMPAIGN_FLG = "firstLaunchPushCampaignFlg"
    val FIRST_LAUNCH_PUSH_NEWS_FLG = "firstLaunchPushNewsFlg"
    val FIRST_LAUNCH_GENDER = "firstLaunchGender"
    val FIRST_LAUNCH_MAIL = "firstLaunchMail"
    val FIRST_LAUNCH_MAIL_MAGAZINE = "firstLaunchMailMagazine"
    val FIRST_LAUCH_SUBSCRIBE_TYPE = "firstLaunchSubscribeType"
    val FIRST_LAUNCH_BIRTH_DAY = "firstLaunchBirthDay"
    val FIRST_LAUNCH_PREFECTURE = "firstLaunchPrefecture"
    val FIRST_LAUNCH_FAVORITE_STORES = "firstLaunchFavoriteStores"
    val FIRST_LAUNCH_STORE_NAME = "firstLaunchStoreName"
    val FIRST_LAUNCH_DIVISION_CODE = "firstLaunchDivisionCode"
    val FIRST_LAUNCH_COMPANY_CODE = "firstLaunchCompanyCode"
    val FIRST_LAUNCH_CORPORATION_CODE = "firstLaunchCorporationCode"
    val FIRST_LAUNCH_CARD = "firstLaunchCard"
    val FIRST_LAUNCH_COUPON_ID = "firstLaunchCouponId"

}
