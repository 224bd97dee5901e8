/*
 * Member code screen that scans a receipt barcode and hands its contents to
 * BarcodePurchaseFragment. The camera button checks the camera permission and requests it if
 * needed, then launches the ZXing scanner with BarcodeScannerActivity; the result comes back
 * through onActivityResult. The screen change is posted right away only while the fragment is
 * resumed. A result that arrives earlier is kept in barcodeResult with replaceFlg set, and
 * onResume posts the change afterwards. Screen changes and opening the drawer go through BusHolder
 * events.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.barcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.braze.Braze
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import jp.zenvolix.aeon_okaimono.CustomListenerDiscard
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.BarcodeScannerActivity
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.PermissionSettingDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder

class BarcodeFragment : BaseFragment() {

    /**
     * Written by onActivityResult and read in onResume only when replaceFlg is set, which happens
     * after the write.
     */
    private lateinit var barcodeResult: IntentResult
    /**
     * True while a scan result waits for onResume to post the purchase screen.
     */
    private var replaceFlg = false
    /**
     * Set when the scanner is launched and cleared only by a cancelled or empty result; a
     * successful result leaves it set.
     */
    private var scanFlg = false // カメラ起動フラグ

    override fun getActiveNavigation(): MainActivity.NavigationItem {
        return MainActivity.NavigationItem.BARCODE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_barcode, container, false)

        view.findViewById<View>(R.id.button_menu)
            .setOnClickListener { BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN) }
        view.findViewById<Button>(R.id.button_use_coupon)
            .setOnClickListener { BusHolder.get().post(ReplaceFragmentAction(CouponFragment.newInstance())) }
        view.findViewById<Button>(R.id.button_barcode_camera)
            .setOnClickListener { checkCameraPermission() }

        // Each creation of the view logs one Braze custom event.
        Braze.getInstance(requireContext()).logCustomEvent("会員コード画面遷移")
        // イン・アプリメッセージを破棄するリスナーを設定
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
            CustomListenerDiscard()
        )

        return view
    }

    override fun onResume() {
        super.onResume()

        // 画面に戻って来た時にバーコード読み取りが完了している場合は、バーコード毎の画面に押し出す
        if (!replaceFlg && scanFlg) {
            // If scanFlg is still set with no pending result, for example after a successful
            // result was already used, the scanner is launched again on return.
            scanBarcode()
        } else if (replaceFlg) {
            BusHolder.get().post(
                ReplaceFragmentAction(
                    BarcodePurchaseFragment.newInstance(barcodeResult.contents)
                )
            )
            // Cleared after posting so that a later resume does not replace the screen again.
            replaceFlg = false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    private fun checkCameraPermission() {
        val activity = activity ?: return
        // If the permission is already granted, scanning starts at once; otherwise the request is
        // sent and scanning waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Uses the fragment's requestPermissions so the answer comes to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.CAMERA),
                PERMISSION_REQUEST_CAMERA
            )
            return
        }
        scanBarcode()
    }

    private fun scanBarcode() {
        // Marked before launching so that onResume knows a scan was started.
        scanFlg = true
        // forSupportFragment routes the scan result to this fragment's onActivityResult. The beep,
        // prompt and capture activity must be set before initiateScan starts the scan.
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.setBeepEnabled(false)
        //ここでラベルのテキストを設定する
        integrator.setPrompt("レシート下部のバーコードを読み取ってください")
        integrator.setCaptureActivity(BarcodeScannerActivity::class.java)
        integrator.initiateScan()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return
        // Only the first entry is checked, because only the camera permission is requested.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERMISSION_REQUEST_CAMERA -> scanBarcode()
            }
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.CAMERA
            )
        ) {
            //許可が得られなかった場合のダイアログ表示
            when (requestCode) {
                // Reached only when the grant failed and shouldShowRequestPermissionRationale
                // returned false, so the user is shown the settings dialog instead of being asked
                // again.
                PERMISSION_REQUEST_CAMERA -> PermissionSettingDialog.newInstance(
                    R.string.dialog_message_permission_error_camera
                ).show(activity.supportFragmentManager, "PermissionSettingDialog")

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result other than OK, or one with no data, counts as cancelled and clears scanFlg, so
        // onResume will not launch the scanner again.
        if (resultCode == Activity.RESULT_OK && data != null) {
            barcodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            // When the result arrives before the fragment is resumed, the replacement is left to
            // onResume through replaceFlg.
            if (isResumed) {
                BusHolder.get().post(
                    ReplaceFragmentAction(
                        BarcodePurchaseFragment.newInstance(barcodeResult.contents)
                    )
                )
            } else {
                replaceFlg = true
            }
        } else {
            scanFlg = false
        }
    }

    companion object {

        /**
         * Request code that onRequestPermissionsResult matches to start the scan or show the
         * settings dialog.
         */
        const val PERMISSION_REQUEST_CAMERA = 1
    }
}
