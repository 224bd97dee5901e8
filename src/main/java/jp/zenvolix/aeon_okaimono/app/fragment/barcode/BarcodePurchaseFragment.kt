/*
 * Shows a scanned receipt barcode's purchase date and store, and on a button press sends the
 * barcode's fields to the web API to register the receipt. onCreateView slices the barcode string
 * into fields held by the fragment. onResume looks up the store name in the local database, and
 * the purchase button posts the registration request. Both background jobs run in a coroutine
 * scope and switch to the main dispatcher for view or dialog work. Every registration outcome ends
 * by dismissing the progress dialog, showing a result dialog and posting a bus action that
 * replaces this screen with BarcodeFragment.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.barcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.barcode.BarcodeAPIErrorDialog
import jp.zenvolix.aeon_okaimono.app.dialog.barcode.BarcodeCompleteDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.RegistBarcodeRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BarcodePurchaseFragment : BaseFragment() {

    override fun getActiveNavigation(): MainActivity.NavigationItem?
        = MainActivity.NavigationItem.BARCODE

    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)

    /**
     * These barcode fields are all set together in onCreateView and read later by loadStore and
     * registBarcodeInfo, so neither of those may run before the view is created.
     */
    private var registerNo: String? = null

    private var receiptNo: String? = null

    private var shopCode: String? = null

    private var recordedYear: String? = null

    private var recordedMonth: String? = null

    private var recordedDay: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_barcode_purchase, container, false)
        view.findViewById<View>(R.id.button_close).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Throws if the argument is absent; newInstance is what puts it there.
        val info = requireArguments().getString(ARG_BARCODE_INFO)!!

        // Fixed-width layout: characters 0–3 hold the register number, 3–8 the receipt number and
        // 8–16 the shop code, then two characters each for year, month and day up to index 22. A
        // string shorter than 22 characters throws here.
        registerNo = info.substring(0, 3)
        receiptNo = info.substring(3, 8)
        shopCode = info.substring(8, 16)
        recordedYear = info.substring(16, 18)
        recordedMonth = info.substring(18, 20)
        recordedDay = info.substring(20, 22)

        val purchaseDate = view.findViewById<TextView>(R.id.purchase_date)
        purchaseDate.text = getString(R.string.format_purchase_date, recordedYear, recordedMonth, recordedDay)

        view.findViewById<Button>(R.id.button_purchase).setOnClickListener {
            registBarcodeInfo()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the store is looked up again each time the fragment returns to
        // the foreground.
        loadStore()
    }

    private fun loadStore() = scope.launch {
        val context = this@BarcodePurchaseFragment.requireContext()

        val storeDao = AppDatabase.getDatabase(context).storeDao()

        // Appends a zero, then strips one leading zero: shop code 01234567 becomes 012345670, then
        // 12345670. A code with no leading zero keeps the extra digit, so 12345678 gives
        // 123456780, and non-digits make toInt throw.
        val aeonStoreId = "${shopCode}0".removePrefix("0").toInt()
        val store = storeDao.findByAeonId(aeonStoreId)

        withContext(Dispatchers.Main) {
            updateStoreView(store)
        }
    }

    private fun updateStoreView(store: Store?) {
        // The coroutine may finish after the view is destroyed, in which case nothing is updated;
        // a store that is not found shows an empty name.
        val v = view ?: return

        val purchaseStore = v.findViewById<TextView>(R.id.purchase_store)
        purchaseStore.text = store?.name ?: ""
    }

    private fun registBarcodeInfo() = scope.launch {

        withContext(Dispatchers.Main) {
            showProgressDialog()
        }

        val request = RegistBarcodeRequest().apply {
            // These assertions hold because onCreateView set the fields before the button could be
            // clicked.
            this.register_no = registerNo!!
            this.receipt_no = receiptNo!!
            this.shop_code = shopCode!!
            // The date is sent as six characters: the two-digit year, month and day run together.
            this.recorded_day = "$recordedYear$recordedMonth$recordedDay"
        }

        try {
            val client = WebAPIClient.get(requireContext())

            client.registReceipt(request)

            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                BarcodeCompleteDialog().show(parentFragmentManager, "BarcodeCompleteDialog")
                BusHolder.get().post(ReplaceFragmentAction(BarcodeFragment()))
            }

        } catch (e: Exception) {

            // Only APIException carries a code. Codes 6401 and 6402 pick their own message
            // strings, while other codes and any other exception fall back to the general network
            // error message. Every branch runs the same dismiss, dialog and navigation steps.
            if (e is APIException) {
                when (e.code) {
                    6401 -> {
                        withContext(Dispatchers.Main) {
                            dismissProgressDialog()

                            BarcodeAPIErrorDialog.newInstance(R.string.dialog_message_barcode_error_existed)
                                    .show(parentFragmentManager, "BarcodeAPIErrorDialog")
                            BusHolder.get().post(ReplaceFragmentAction(BarcodeFragment()))
                        }
                    }
                    6402 -> {
                        withContext(Dispatchers.Main) {
                            dismissProgressDialog()

                            BarcodeAPIErrorDialog.newInstance(R.string.dialog_message_barcode_error_limit)
                                    .show(parentFragmentManager, "BarcodeAPIErrorDialog")
                            BusHolder.get().post(ReplaceFragmentAction(BarcodeFragment()))
                        }
                    }
                    else -> {
                        withContext(Dispatchers.Main) {
                            dismissProgressDialog()

                            BarcodeAPIErrorDialog.newInstance(R.string.dialog_message_network_error2)
                                    .show(parentFragmentManager, "BarcodeAPIErrorDialog")
                            BusHolder.get().post(ReplaceFragmentAction(BarcodeFragment()))
                        }
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    dismissProgressDialog()

                    BarcodeAPIErrorDialog.newInstance(R.string.dialog_message_network_error2)
                            .show(parentFragmentManager, "BarcodeAPIErrorDialog")
                    BusHolder.get().post(ReplaceFragmentAction(BarcodeFragment()))
                }
            }
        }
    }

    companion object {

        const val ARG_BARCODE_INFO = "info"

        /**
         * Stores the barcode string in the fragment arguments, which onCreateView reads back with
         * requireArguments.
         */
        fun newInstance(info: String): BarcodePurchaseFragment {
            val args = Bundle().apply {
                putString(ARG_BARCODE_INFO, info)
            }
            return BarcodePurchaseFragment().apply {
                arguments = args
            }
        }
    }
}
