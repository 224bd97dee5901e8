/*
 * Ends sign-up by showing the new member's App ID and PIN code, which are passed in as string
 * extras. From here the user can mail the details, save a screenshot of the screen, or start the
 * main screen with the task cleared. Saving a screenshot first checks a storage or media
 * permission that depends on the API level. If the permission is missing, saveScreenshot requests
 * it and returns, and onRequestPermissionsResult calls saveScreenshot again once the permission is
 * granted. If the user denies the request and the system will no longer show a rationale, a dialog
 * pointing to the permission settings is shown instead.
 */
package jp.zenvolix.aeon_okaimono.app.activity.signup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.PermissionSettingDialog
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.util.IntentUtils
import jp.zenvolix.aeon_okaimono.view.CustomToast

class CompleteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_complete)

        // App ID
        val appId = intent.getStringExtra(EXTRA_APP_ID)

        // PIN code
        val pinCode = intent.getStringExtra(EXTRA_PIN_CODE)

        // Without an App ID the text view keeps whatever the layout gave it, while the PIN code
        // below is set even when it is null.
        appId?.let {
            // App ID
            findViewById<TextView>(R.id.text_app_id).text = Member.formatAppId(it)
        }

        // PIN code
        findViewById<TextView>(R.id.text_pin_code).text = pinCode

        // Button Send mail
        findViewById<View>(R.id.button_send_mail).setOnClickListener {
            sendMail()
        }

        // Button Save screenshot
        findViewById<View>(R.id.button_save_screenshot).setOnClickListener {
            saveScreenshot()
        }

        // Button Start
        findViewById<View>(R.id.button_start).setOnClickListener {
            // 全画面のActivityを破棄してMainActivityを開く
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from
            // MainActivity cannot return to the sign-up screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Builds a mail intent from the extras and starts it only if some app can handle it; otherwise
     * the tap does nothing.
     */
    private fun sendMail() {
        // App ID
        val appId = intent.getStringExtra(EXTRA_APP_ID)

        // PIN code
        val pinCode = intent.getStringExtra(EXTRA_PIN_CODE)

        // The PIN code must be present, because !! throws on null; the App ID is passed to
        // formatAppId even when it is null.
        val intent = IntentUtils.createMemberInfoMailToIntent(
            this,
            Member.formatAppId(appId),
            pinCode!!
        )
        // A null result means no installed app handles the intent, so starting it would fail; the
        // call is skipped instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun saveScreenshot() {
        // Below API 33 the code checks WRITE_EXTERNAL_STORAGE, and from API 33 it checks
        // READ_MEDIA_IMAGES, each with its own request code so that the result handler knows which
        // permission to recheck.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            // Android13未満のベースとなる処理
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // 権限なし
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    // 許可のリクエストコード
                    PERMISSION_REQUEST_SCREENSHOT)
                // Returns without saving; if the user grants the permission,
                // onRequestPermissionsResult calls this method again, and this time the check
                // passes.
                return
            }

        } else {

            // Android13以降のベースとなる処理
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {
                // 権限なし
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    // 許可のリクエストコード
                    PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33)
                return

            }

        }
        // The first child of android.R.id.content is the root of the layout set in onCreate, so
        // the capture covers the activity's content but not the system bars.
        val rootView = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1920 view takes about 8.3 MB; a view not
        // yet laid out has width 0, and createBitmap rejects that.
        val screenshotBitmap = Bitmap.createBitmap(rootView.width, rootView.height,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screenshotBitmap)
        // Draws the current view hierarchy into the bitmap, including the displayed App ID and PIN
        // code.
        rootView.draw(canvas)
        // A failed insert returns null, and then no saved toast is shown.
        MediaStore.Images.Media.insertImage(contentResolver, screenshotBitmap, getString(R.string.app_name), "screenshot")
            ?: return

        // Reached only when insertImage returned a value, so the toast confirms a save that
        // actually happened.
        val toast = CustomToast.Builder(this)
                .layout(R.layout.toast_custom, R.id.text)
                .gravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, 0)
                .margin(0f, 0f)
                .makeText(R.string.toast_save_screenshot, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Handles the answers for both request codes; for each, the first result decides between
     * retrying the save and possibly showing the settings dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_SCREENSHOT -> {
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限あり
                    saveScreenshot()
                } else {
                    // 権限なし
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 二度と確認しないを選択
                        val dialog = PermissionSettingDialog
                                .newInstance(R.string.dialog_message_permission_error_storage, false)

                        // ダイアログを開く
                        dialog.show(supportFragmentManager, "PermissionErrorDialog")
                    }
                }
            }
            // Same flow as the branch above, but for the READ_MEDIA_IMAGES request made on API 33
            // and later.
            PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 権限あり
                    saveScreenshot()
                } else {
                    // 権限なし
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_MEDIA_IMAGES)) {
                        // 二度と確認しないを選択
                        val dialog = PermissionSettingDialog
                            .newInstance(R.string.dialog_message_permission_error_storage, false)

                        // ダイアログを開く
                        dialog.show(supportFragmentManager, "PermissionErrorDialog")
                    }
                }
            }
        }
    }

    /**
     * Gives this screen a fixed event name, which BaseActivity can use for analytics.
     */
    override fun getAnalyticsEventName(): String? {
        return "register-complete"
    }

    /**
     * 定数クラス
     */
    companion object {

        /** 引数名:App ID */
        const val EXTRA_APP_ID = "appId"

        /** 引数名:PINコード */
        const val EXTRA_PIN_CODE = "pinCode"

        /** スクリーンショット保存の権限リクエスト */
        const val PERMISSION_REQUEST_SCREENSHOT = 1
        /**
         * Request code for the API 33 and later READ_MEDIA_IMAGES request; it must differ from 1
         * so that the two branches in onRequestPermissionsResult stay apart.
         */
        const val PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33 = 2

    }

}
