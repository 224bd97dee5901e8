/*
 * Handles moving a member account onto this device by app ID and PIN code, in two steps against
 * the same web API call. Confirming sends the request with preview flag 1 and, on success, shows
 * the member's favorite store names and the transfer button. Transferring sends it again with flag
 * 0, saves the returned member locally, and opens the completion screen in a fresh task. Both
 * steps read the two input fields and run on an IO coroutine scope, switching to the main thread
 * for every UI change. Any edit to either field returns the screen to input mode, so the transfer
 * step is only reachable right after a successful preview.
 */
package jp.zenvolix.aeon_okaimono.app.activity.transition

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.dialog.TransferMyPageLocationDialog
import jp.zenvolix.aeon_okaimono.app.dialog.TransitionErrorDialog
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.MemberAppIdFormatter
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException
import jp.zenvolix.aeon_okaimono.webapi.request.MemberPinTransitionRequest
import jp.zenvolix.aeon_okaimono.webapi.result.MemberPinTransitionResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransitionInputActivity : BaseActivity() {
    /**
     * Requests and database reads run on this IO scope, so each UI update below is wrapped in
     * withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    private lateinit var editTextAppId: EditText
    private lateinit var editTextPinCode: EditText
    private lateinit var buttonConfirmMemberInfo: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transition_input)

        editTextAppId = findViewById(R.id.edittext_app_id)
        editTextPinCode = findViewById(R.id.edittext_pin_code)
        buttonConfirmMemberInfo = findViewById(R.id.button_confirm_member_info)

        MemberAppIdFormatter(editTextAppId)

        val changeWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Reverting to input mode on every edit hides the transfer button, so values changed
            // after a preview must be confirmed again before transferring.
            override fun afterTextChanged(s: Editable?) {
                switchToInput()
                buttonConfirmMemberInfo.isEnabled =
                    editTextAppId.text.isNotEmpty() && editTextPinCode.text.isNotEmpty()
            }
        }

        editTextAppId.addTextChangedListener(changeWatcher)
        editTextPinCode.addTextChangedListener(changeWatcher)
        // The watcher fires only on changes, so the button is disabled here to match the two empty
        // fields at start.
        buttonConfirmMemberInfo.isEnabled = false

        findViewById<View>(R.id.button_mypage_location).setOnClickListener {
            TransferMyPageLocationDialog().show(
                supportFragmentManager,
                "TransferMyPageLocationDialog"
            )
        }

        // This is the same view as buttonConfirmMemberInfo, looked up again by its id.
        findViewById<View>(R.id.button_confirm_member_info).setOnClickListener {
            previewTransition()
        }

        findViewById<View>(R.id.button_do_transfer).setOnClickListener {
            transition()
        }
    }

    override fun getAnalyticsEventName(): String {
        return "pincode"
    }

    /**
     * Shows the confirm button and hides the store summary and transfer button; it is also called
     * from the text watcher and after a failed preview.
     */
    fun switchToInput() {
        buttonConfirmMemberInfo.visibility = View.VISIBLE
        findViewById<View>(R.id.layout_confirm_favorite_store).visibility = View.GONE
        findViewById<View>(R.id.button_do_transfer).visibility = View.GONE
    }

    /**
     * Reveals the store summary and transfer button in place of the confirm button; a null store2
     * hides the second name view entirely.
     */
    fun switchToConfirm(store1: Store?, store2: Store?) {
        buttonConfirmMemberInfo.visibility = View.GONE
        findViewById<View>(R.id.layout_confirm_favorite_store).visibility = View.VISIBLE
        findViewById<View>(R.id.button_do_transfer).visibility = View.VISIBLE

        val textStoreName1 = findViewById<TextView>(R.id.text_store_name1)
        val textStoreName2 = findViewById<TextView>(R.id.text_store_name2)
        // When store1 is null, the first name view is cleared, so no earlier store stays.
        if (null != store1) {
            textStoreName1.text = store1.name
        } else {
            textStoreName1.text = null
        }
        if (null != store2) {
            textStoreName2.text = store2.name
            textStoreName2.visibility = View.VISIBLE
        } else {
            textStoreName2.visibility = View.GONE
        }

        logEvent("pincode-confirm")
    }

    private fun previewTransition() {
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val dao = AppDatabase.getDatabase(applicationContext).storeDao()
            // Spaces are removed before sending, so "1234 5678" is sent as "12345678"; the
            // transfer step strips them the same way.
            val appId = editTextAppId.text.toString().replace(" ", "")
            val pinCode = editTextPinCode.text.toString()

            // エラーの場合はnullを入れて、後ろの処理でエラーダイアログを出す
            val result: MemberPinTransitionResult? = try {
                // Flag 1 requests a preview; only an APIException becomes null here, other
                // exceptions are not caught in this block.
                executePinTransition(appId, pinCode, 1)
            } catch (ex: APIException) {
                null
            }
            if (result != null) {
                // A response without a member throws InvalidResponseException rather than taking
                // the error-dialog path below.
                val member = result.member ?: throw InvalidResponseException("member is null")

                // The member's favorite prefecture decides, through select2Stores, whether a
                // second favorite store is looked up.
                val prefecture =
                    PrefectureManager(applicationContext).getPrefecture(
                        member.favoritePrefId!!
                    )

                var store1: Store? = null
                var store2: Store? = null
                // For example, favoriteStores [A, B] with select2Stores false loads only A, so the
                // second name is hidden; an empty list leaves both null, clearing the first name
                // and hiding the second.
                member.favoriteStores?.also {
                    if (it.isNotEmpty()) {
                        store1 = dao.findByAeonId(it[0])
                    }
                    if (prefecture.select2Stores) {
                        if (it.size >= 2) {
                            store2 = dao.findByAeonId(it[1])
                        }
                    }
                }

                // The progress dialog is dismissed on the main thread before the confirm layout is
                // shown.
                withContext(Dispatchers.Main) {
                    dismissProgressDialog()
                    switchToConfirm(store1, store2)
                }
            } else {
                // On an API error the screen returns to input mode and an error dialog is shown.
                withContext(Dispatchers.Main) {
                    dismissProgressDialog()
                    switchToInput()
                    TransitionErrorDialog().show(
                        supportFragmentManager,
                        "TransitionErrorDialog"
                    )
                }
            }
        }
    }

    private fun transition() {
        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val memberDao = AppDatabase.getDatabase(applicationContext).memberDao()

            val appId = editTextAppId.text.toString().replace(" ", "")
            val pinCode = editTextPinCode.text.toString()

            // Flag 0 performs the actual transfer; unlike the preview, no try/catch surrounds this
            // call.
            val result = executePinTransition(appId, pinCode, 0)

            val responseMember = result.member ?: throw InvalidResponseException("member is null")

            // The member built from the response is stored before the completion screen opens.
            memberDao.save(Member(responseMember))

            withContext(Dispatchers.Main) {
                dismissProgressDialog()
                val intent = Intent(
                    this@TransitionInputActivity,
                    TransitionCompleteActivity::class.java
                ).apply {
                    // NEW_TASK with CLEAR_TASK removes the existing activities in the task, so
                    // going back does not return to this input screen.
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Builds the request with the device_key and secret_key values read from the device property
     * table on each call; in this class previewFlg is 1 for the preview and 0 for the transfer.
     */
    private suspend fun executePinTransition(
        appId: String,
        pinCode: String,
        previewFlg: Int
    ): MemberPinTransitionResult {
        val api = WebAPIClient.get(applicationContext)
        val devicePropertyDao =
            AppDatabase.getDatabase(applicationContext).devicePropertyDao()

        return api.memberPinTransition(
            MemberPinTransitionRequest().apply {
                this.app_id = appId
                this.pin_code = pinCode
                device_key = devicePropertyDao.getValue("device_key")
                secretKey = devicePropertyDao.getValue("secret_key")
                preview_flg = previewFlg
            }
        )
    }
}
