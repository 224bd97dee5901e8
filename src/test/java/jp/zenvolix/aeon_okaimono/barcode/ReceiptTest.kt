/*
 * Tests receipt registration from the barcode tab of MainActivity: the camera button, the
 * permission request, the scanner started for a result, the purchase page built from the scanned
 * code, and the register call to StubServer with its complete or error dialog. No camera runs; the
 * test builds the scanner's result Intent with CaptureManager.resultIntent and hands it back
 * through Robolectric. The 22-character code is split into register_no, receipt_no, shop_code and
 * recorded_day. The tests check both the page and the receipt the server stored last, and the
 * helpers wait for a resumed barcode tab before each new scan.
 */
package jp.zenvolix.aeon_okaimono.barcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.BarcodeScannerActivity
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.barcode.BarcodeAPIErrorDialog
import jp.zenvolix.aeon_okaimono.app.dialog.barcode.BarcodeCompleteDialog
import jp.zenvolix.aeon_okaimono.app.fragment.barcode.BarcodeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.barcode.BarcodePurchaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.dialog
import jp.zenvolix.aeon_okaimono.launched
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiptTest {

    /** Barcode tab -> camera permission -> scan -> purchase page -> register -> complete; coupon button. */
    @Test
    fun scanAndRegisterReceipt() {
        freshApp()
        // The camera permission is not granted yet, so the first tap on the camera button asks for
        // it.
        val main = launchAsMember()
        main.findViewById<View>(R.id.button_navi_barcode).performClick()
        waitUntil("the barcode tab") { current(main) is BarcodeFragment && current(main)!!.isResumed }
        current(main)!!.requireView().findViewById<View>(R.id.button_barcode_camera).performClick()
        waitUntil("the camera permission request") {
            shadowOf(main).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
        }
        val request = shadowOf(main).lastRequestedPermission
        // Robolectric records the request without answering it, so the test grants the permission
        // and delivers the result to the activity itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Worked split, as asserted below: 0020045601050101250501 gives register_no 002,
        // receipt_no 00456, shop_code 01050101 and recorded_day 250501; the hook launches the
        // scanner to check its prompt text.
        val purchase = scanned(main, "0020045601050101250501") { scan ->
            val scanner: BarcodeScannerActivity = launch(scan)
            assertEquals("レシート下部のバーコードを読み取ってください",
                scanner.findViewById<TextView>(com.google.zxing.client.android.R.id.zxing_status_view).text.toString())
        }
        // recorded_day 250501 is shown as 2025年05月01日; the store name arrives later, hence the
        // wait.
        assertEquals("2025年05月01日", text(purchase, R.id.purchase_date))
        waitUntil("the store") { text(purchase, R.id.purchase_store) == "おかいものマート 品川店" }
        purchase.findViewById<View>(R.id.button_purchase).performClick()
        // Dismissing the complete dialog returns to the barcode tab.
        dialog<BarcodeCompleteDialog>(main).dismiss()
        waitUntil("the barcode tab again") { current(main) is BarcodeFragment }
        // Only the four parsed fields are copied out of the server's last receipt, so other stored
        // fields do not affect the comparison.
        assertEquals(
            """{"register_no":"002","receipt_no":"00456","shop_code":"01050101","recorded_day":"250501"}""",
            lastReceipt().let { r -> JSONObject().apply { for (k in listOf("register_no", "receipt_no", "shop_code", "recorded_day")) put(k, r.getString(k)) } }.toString()
        )

        // The coupon button on the barcode tab switches the main container to CouponFragment.
        current(main)!!.requireView().findViewById<View>(R.id.button_use_coupon).performClick()
        waitUntil("the coupons") { current(main) is CouponFragment }
    }

    /** The code's parts: date from the last six digits, an unknown store shown blank yet still sent. */
    @Test
    fun unknownStoreStillRegisters() {
        freshApp()
        val main = openBarcodeTab()
        // Split: 003, 00789, 09999999 and 241231; this shop code names no known store.
        val purchase = scanned(main, "0030078909999999241231")
        // 241231 is shown as 2024年12月31日.
        assertEquals("2024年12月31日", text(purchase, R.id.purchase_date))
        purchase.findViewById<View>(R.id.button_purchase).performClick()
        dialog<BarcodeCompleteDialog>(main)
        // After registering, the store field is still empty, yet the shop code was sent as
        // scanned.
        assertEquals("", text(purchase, R.id.purchase_store))
        assertEquals("09999999", lastReceipt().getString("shop_code"))
        assertEquals("241231", lastReceipt().getString("recorded_day"))
    }

    /** 6401 already registered, 6402 over today's limit, any other error: each its own message. */
    @Test
    fun registerErrorsShowTheirMessages() {
        freshApp()
        val main = openBarcodeTab()
        // Receipt 00123 with these other fields is already on the server, so the
        // already-registered message shows.
        assertEquals("このレシートはすでに登録されています。", register(main, "0010012301050101250401"))
        // Registers 001, 002 and 003 with receipt 00999 on 250401; each succeeds and shows no
        // error.
        for (n in 1..3) assertEquals(null, register(main, "00${n}0099901050101250401"))
        // The fourth new receipt of the day, register 004, hits the daily limit.
        assertEquals("本日登録できるレシートの上限に達しました。", register(main, "0040099901050101250401"))
        // A code that starts with a letter ends in the generic communication-error message.
        assertEquals("通信エラーが発生しました。時間をおいて再度お試しください。", register(main, "A010099901050101250401"))

        // 画面が作り直されても、エラーダイアログはそのまま戻る
        scanned(main, "0010012301050101250401").findViewById<View>(R.id.button_purchase).performClick()
        // The error dialog is left open while the activity is recreated.
        dialog<BarcodeAPIErrorDialog>(main)
        // The recreated activity must again be a MainActivity, and the restored
        // BarcodeAPIErrorDialog keeps its message.
        val again = launched.recreate().get() as MainActivity
        assertEquals("このレシートはすでに登録されています。", text(dialog<BarcodeAPIErrorDialog>(again).requireView(), R.id.text_api_error))
    }

    /**
     * Grants the camera permission before launching, so the camera button goes straight to the
     * scanner with no request.
     */
    private fun openBarcodeTab(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = launchAsMember()
        main.findViewById<View>(R.id.button_navi_barcode).performClick()
        return main
    }

    /** Scans the code on the barcode tab and registers it; gives the error message shown, or null on success. */
    private fun register(main: MainActivity, code: String): String? {
        scanned(main, code).findViewById<View>(R.id.button_purchase).performClick()
        var shown: DialogFragment? = null
        // Waits for whichever result dialog is resumed; only the error dialog has a message to
        // return.
        waitUntil("the result dialog") {
            shown = main.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .firstOrNull { (it is BarcodeCompleteDialog || it is BarcodeAPIErrorDialog) && it.isResumed }
            shown != null
        }
        val message = (shown as? BarcodeAPIErrorDialog)?.let { text(it.requireView(), R.id.text_api_error) }
        shown!!.dismiss()
        // The next scan needs the barcode tab resumed again, so this waits for it before
        // returning.
        waitUntil("the barcode tab again") { current(main) is BarcodeFragment && current(main)!!.isResumed }
        return message
    }

    /**
     * Starts the scan and hands the code back as the scanner does (its result intent, through the
     * activity to the fragment); gives the purchase page.
     */
    private fun scanned(main: MainActivity, code: String, onScanner: (Intent) -> Unit = {}): View {
        waitUntil("the barcode tab") { current(main) is BarcodeFragment && current(main)!!.isResumed }
        current(main)!!.requireView().findViewById<View>(R.id.button_barcode_camera).performClick()
        var scan: Intent? = null
        waitUntil("the scanner") {
            // The scanner is started for a result; its Intent is kept so the reply can be matched
            // to that request.
            scan = shadowOf(main).nextStartedActivityForResult?.intent
            scan?.component?.className == BarcodeScannerActivity::class.java.name
        }
        onScanner(scan!!)
        // Builds the Intent the scanner would return for this code as an ITF barcode, with no raw
        // bytes, points or image.
        val result = CaptureManager.resultIntent(BarcodeResult(Result(code, null, null, BarcodeFormat.ITF), null), null)
        // Delivers RESULT_OK with that Intent to MainActivity, which passes it on to the barcode
        // fragment.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result)
        var page: View? = null
        // Waits until the main container holds BarcodePurchaseFragment with a view, and returns
        // that view.
        waitUntil("the purchase page") { page = (current(main) as? BarcodePurchaseFragment)?.view; page != null }
        return page!!
    }

    /**
     * The fragment that currently fills the main container, or null.
     */
    private fun current(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.layout_main_container)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun lastReceipt(): JSONObject {
        // The last row of the server's receipts array is taken as the latest registration.
        val rows = JSONObject(StubServer.get("/_control/state")).getJSONArray("receipts")
        return rows.getJSONObject(rows.length() - 1)
    }
}
