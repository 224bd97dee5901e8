/*
 * Shows and edits the signed-in member's profile, card holdings, favourite stores, mail magazine
 * and push settings, and can mail the app ID, save a screenshot or start unregistering. loadMember
 * fetches the member once from the web API when none is held, saves it to the local database,
 * looks up the favourite stores and fills the widgets. Widget listeners copy each change into the
 * shared member object, mirror it to Braze user attributes and save it on the IO coroutine scope.
 * Dialog results arrive through the event bus, which is registered only between onResume and
 * onPause. The isViewUpdating flag stops listeners from writing back while the code itself sets
 * widget state or while the fragment is paused.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.braze.Braze
import com.braze.enums.Gender
import com.braze.enums.NotificationSubscriptionType
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.PermissionSettingDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectBirthMonthDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectGenderDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectPrefectureDialog
import jp.zenvolix.aeon_okaimono.app.dialog.UnRegisterDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.IntentUtils
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.view.CustomToast
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the editor-action listener for the email field, so the keyboard's Done key runs the same
 * validation as the save button.
 */
class MyPageFragment : BaseFragment(), TextView.OnEditorActionListener {
    private lateinit var prefectureManager: PrefectureManager
    private lateinit var checkboxAeonCard: CheckBox
    private lateinit var checkboxWaonCard: CheckBox
    private lateinit var checkboxCardNone: CheckBox
    private lateinit var textGender: TextView
    private lateinit var textBirthMonth: TextView
    private lateinit var textPrefName: TextView
    private lateinit var textFavoriteStore1: TextView
    private lateinit var textFavoriteStore2: TextView
    private lateinit var switchMailMagazine: Switch
    private lateinit var textEmail: TextView
    private lateinit var editTextEmail: EditText
    private lateinit var switchPushCoupon: Switch
    private lateinit var switchPushFlyer: Switch
    private lateinit var switchPushCampaign: Switch
    private lateinit var switchPushNews: Switch

    private var contentCardsUpdatedSubscriber: IEventSubscriber<ContentCardsUpdatedEvent>? = null
    /**
     * Database, web API and save work runs on this IO scope, and widget changes are switched back
     * to the main dispatcher.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)
    /**
     * Set when a store selection arrives while the fragment is not resumed, so that onResume saves
     * the member once it is active again.
     */
    private var memberChanged = false
    /**
     * When true, listeners ignore widget changes. updateMemberView sets it around its programmatic
     * updates, the card listeners set it around their cross-updates, and onPause/onResume set and
     * clear it.
     */
    private var isViewUpdating = false

    /**
     * Stays null until loadMember has it; every handler returns early or does nothing while it is
     * null.
     */
    internal var member: Member? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onCreateView, because updateMemberView and onSelectPrefecture look
        // up prefecture names through it.
        prefectureManager = PrefectureManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_mypage, container, false)

        checkboxAeonCard = view.findViewById(R.id.checkbox_aeon_card)
        checkboxWaonCard = view.findViewById(R.id.checkbox_waon_card)
        checkboxCardNone = view.findViewById(R.id.checkbox_card_none)
        textGender = view.findViewById(R.id.text_gender)
        textBirthMonth = view.findViewById(R.id.text_birth_month)
        textPrefName = view.findViewById(R.id.text_pref_name)
        textFavoriteStore1 = view.findViewById(R.id.text_favorite_store1)
        textFavoriteStore2 = view.findViewById(R.id.text_favorite_store2)
        switchMailMagazine = view.findViewById(R.id.switch_mail_magazine_flg)
        textEmail = view.findViewById(R.id.text_email)
        editTextEmail = view.findViewById(R.id.edittext_email)
        editTextEmail.setOnEditorActionListener(this)
        // Any edit by the user hides a visible validation error. The isViewUpdating check stops
        // programmatic text changes from doing the same.
        editTextEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!isViewUpdating) {
                    updateEmailError(false)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        switchPushCoupon = view.findViewById(R.id.switch_push_coupon)
        switchPushFlyer = view.findViewById(R.id.switch_push_flyer)
        switchPushCampaign = view.findViewById(R.id.switch_push_campaign)
        switchPushNews = view.findViewById(R.id.switch_push_news)

        // Each row container forwards taps to its checkbox, so the whole row toggles it and runs
        // the same listener.
        view.findViewById<View>(R.id.layout_container_aeon_card)
            .setOnClickListener { checkboxAeonCard.performClick() }
        view.findViewById<View>(R.id.layout_container_waon_card)
            .setOnClickListener { checkboxWaonCard.performClick() }
        view.findViewById<View>(R.id.layout_container_card_none)
            .setOnClickListener { checkboxCardNone.performClick() }
        // The three card checkboxes keep one rule: "none" is checked exactly when neither card is
        // checked. Checking a card clears "none", and clearing the last card checks "none" again.
        checkboxAeonCard.setOnCheckedChangeListener { _, isChecked ->
            if (isViewUpdating) return@setOnCheckedChangeListener
            // Raised so the cross-updates below do not re-enter these listeners. It is lowered
            // before onCardChanged, which returns at once while the flag is set.
            isViewUpdating = true
            when {
                isChecked -> checkboxCardNone.isChecked = false
                !checkboxAeonCard.isChecked && !checkboxWaonCard.isChecked -> checkboxCardNone.isChecked =
                    true
            }
            isViewUpdating = false
            onCardChanged()
        }
        checkboxWaonCard.setOnCheckedChangeListener { _, isChecked ->
            if (isViewUpdating) return@setOnCheckedChangeListener
            isViewUpdating = true
            when {
                isChecked -> checkboxCardNone.isChecked = false
                !checkboxAeonCard.isChecked && !checkboxWaonCard.isChecked -> checkboxCardNone.isChecked =
                    true
            }
            isViewUpdating = false
            onCardChanged()
        }
        // Checking "none" clears both cards. Unchecking "none" while no card is checked puts the
        // tick straight back, so the user cannot leave it without picking a card.
        checkboxCardNone.setOnCheckedChangeListener { _, isChecked ->
            if (isViewUpdating) return@setOnCheckedChangeListener
            isViewUpdating = true
            when {
                isChecked -> {
                    checkboxAeonCard.isChecked = false
                    checkboxWaonCard.isChecked = false
                }
                !checkboxAeonCard.isChecked && !checkboxWaonCard.isChecked -> checkboxCardNone.isChecked =
                    true
            }
            isViewUpdating = false
            onCardChanged()
        }
        // The dialogs open with the current value preselected (null if no member yet); their
        // results come back through the bus handlers below.
        view.findViewById<View>(R.id.layout_gender).setOnClickListener {
            SelectGenderDialog.newInstance(member?.gender)
                .show(parentFragmentManager, "SelectGenderDialog")
        }
        view.findViewById<View>(R.id.layout_birth_month).setOnClickListener {
            // Birth year and month are stored as strings, so they are converted to Int here; a
            // non-numeric stored value would throw.
            SelectBirthMonthDialog.newInstance(member?.birthYyyy?.toInt(), member?.birthMm?.toInt())
                .show(parentFragmentManager, "SelectBirthMonthDialog")
        }
        view.findViewById<View>(R.id.layout_pref_name).setOnClickListener {
            SelectPrefectureDialog.newInstance(
                R.string.dialog_message_signup_select_living_prefecture,
                member?.homePrefId
            ).show(parentFragmentManager, "SelectPrefectureDialog")
        }
        // A tap before the member is loaded does nothing, and a missing store list is passed as
        // empty.
        view.findViewById<View>(R.id.layout_favorite_store1).setOnClickListener {
            val member = member ?: return@setOnClickListener
            hideSoftKeyboard()
            startMyPageFavoriteStoreFragment(
                member.favoritePrefId,
                member.favoriteStores ?: intArrayOf()
            )
        }
        view.findViewById<View>(R.id.layout_favorite_store2).setOnClickListener {
            val member = member ?: return@setOnClickListener
            hideSoftKeyboard()
            startMyPageFavoriteStoreFragment(
                member.favoritePrefId,
                member.favoriteStores ?: intArrayOf()
            )
        }
        // The mail-magazine section's visibility follows the switch even during programmatic
        // updates, because the view refresh runs before the isViewUpdating check.
        switchMailMagazine.setOnCheckedChangeListener { _, isChecked ->
            updateMailMagazineView()
            if (isViewUpdating) return@setOnCheckedChangeListener
            // Turning the switch on with a saved email saves and sends that email to Braze.
            // Without an email the flag is only set in memory, and the editor opens; validateEmail
            // saves it once an address is entered.
            if (isChecked) {
                member?.mailMagazineFlg = 1
                if (!TextUtils.isEmpty(member?.email)) {
                    updateMember()
                    Braze.getInstance(requireContext()).currentUser!!
                        .setEmail(member!!.email)
                } else {
                    editTextEmail.requestFocus()
                    showSoftKeyboard()
                }
            } else {
                // Turning it off saves the flag, marks the Braze email subscription as
                // unsubscribed and clears the email held by Braze.
                member?.mailMagazineFlg = 0
                updateMember()
                Braze.getInstance(requireContext())
                    .currentUser!!.setEmailNotificationSubscriptionType(
                        NotificationSubscriptionType.UNSUBSCRIBED
                    )
                Braze.getInstance(requireContext()).currentUser!!.setEmail(null)
            }
        }
        // Each push switch writes its attribute from the switch state, even during programmatic
        // updates, and then onPushChanged compares all four switches with the member and saves
        // only when one differs.
        switchPushCoupon.setOnCheckedChangeListener { buttonView, isChecked ->
            if (switchPushCoupon.isChecked) {
                Braze.getInstance(requireContext()).currentUser!!
                    .setCustomAttribute("クーポン通知許可フラグ", 1)
            } else {
                Braze.getInstance(requireContext()).currentUser!!.setCustomAttribute(
                    "クーポン通知許可フラグ", 0
                )
            }
            onPushChanged()
        }

        switchPushFlyer.setOnCheckedChangeListener { buttonView, isChecked ->
            if (switchPushFlyer.isChecked) {
                Braze.getInstance(requireContext()).currentUser!!
                    .setCustomAttribute("チラシ通知許可フラグ", 1)
            } else {
                Braze.getInstance(requireContext()).currentUser!!.setCustomAttribute(
                    "チラシ通知許可フラグ", 0
                )
            }
            onPushChanged()
        }
        switchPushCampaign.setOnCheckedChangeListener { buttonView, isChecked ->
            if (switchPushCampaign.isChecked) {
                Braze.getInstance(requireContext()).currentUser!!
                    .setCustomAttribute("キャンペーン通知許可フラグ", 1)
            } else {
                Braze.getInstance(requireContext()).currentUser!!.setCustomAttribute(
                    "キャンペーン通知許可フラグ", 0
                )
            }
            onPushChanged()
        }
        switchPushNews.setOnCheckedChangeListener { buttonView, isChecked ->
            if (switchPushNews.isChecked) {
                Braze.getInstance(requireContext()).currentUser!!
                    .setCustomAttribute("お知らせ通知許可フラグ", 1)
            } else {
                Braze.getInstance(requireContext()).currentUser!!.setCustomAttribute(
                    "お知らせ通知許可フラグ", 0
                )
            }
            onPushChanged()
        }
        // Tapping the masked email opens the inline editor. Cancel discards the typed text, and
        // save validates it.
        textEmail.setOnClickListener { startEditEmail() }
        view.findViewById<View>(R.id.button_edit_email_cancel)
            .setOnClickListener { cancelEditEmail() }
        view.findViewById<View>(R.id.button_edit_email_save)
            .setOnClickListener { validateEmail() }
        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }
        view.findViewById<View>(R.id.button_send_mail)
            .setOnClickListener { sendMail() }
        view.findViewById<View>(R.id.button_save_screenshot)
            .setOnClickListener { saveScreenshot() }
        view.findViewById<View>(R.id.button_member_unregister)
            .setOnClickListener { unRegisterDialog() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts once the view exists, because the results are written straight into the
        // widgets.
        loadMember()
    }

    override fun onResume() {
        super.onResume()
        // The bus is registered only while resumed, so dialog results posted while paused are not
        // delivered to this fragment.
        BusHolder.get().register(this)
        // Saves a store selection that onActivityResult received while the fragment was not
        // resumed.
        if (memberChanged) {
            memberChanged = false
            updateMember()
        }
        // Lifts the pause guard set in onPause, so that widget state the system restores while the
        // fragment is paused does not run the change handlers.
        isViewUpdating = false
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
        isViewUpdating = true
        hideSoftKeyboard()
    }

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the Done action; other actions return false and keep the default
        // IME behaviour.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateEmail()
            return true
        }
        return false
    }

    private fun loadMember() {
        val context = context ?: return
        // If a member is already held it is shown at once with no store names. After that the
        // fetch and store lookups run on IO, and the final refresh shows the store names.
        scope.launch {
            withContext(Dispatchers.Main) {
                member?.let { updateMemberView(it, null, null) }
            }
            // 会員情報が未取得の場合はサーバーから取得して保存する
            if (member == null) {
                // The loading layer is shown only when a network fetch is needed. In both paths it
                // is hidden through updateMemberViewAndHideLoading.
                showLoadingLayerOnMain()
                val api = WebAPIClient.get(context)
                val dao = AppDatabase.getDatabase(context).memberDao()
                // A failed request or a response without a member throws inside this coroutine,
                // and the later steps do not run.
                val response = api.memberInfo()
                member = Member(response.member!!)
                dao.save(member!!)
            }
            val stores = loadStores(member!!)
            updateMemberViewAndHideLoading(stores)
        }
    }

    /**
     * Looks up the first two favourite store IDs in the local store table. For [101, 205, 9] it
     * queries 101 and 205 and ignores 9; for [101] the second store is null; a null or empty list
     * gives (null, null), as does a detached fragment. The lookups run on the calling thread,
     * which is the IO coroutine in loadMember.
     */
    internal fun loadStores(member: Member): Pair<Store?, Store?> {
        val context = context ?: return Pair(null, null)
        val dao = AppDatabase.getDatabase(context).storeDao()
        val stores = member.favoriteStores ?: intArrayOf()
        val storeId1 = stores.getOrNull(0)
        val storeId2 = stores.getOrNull(1)
        val store1 = storeId1?.let { dao.findByAeonId(it) }
        val store2 = storeId2?.let { dao.findByAeonId(it) }
        return store1 to store2
    }

    /**
     * Saves and reports card holdings only when a flag really changed.
     */
    private fun onCardChanged() {
        if (isViewUpdating) return
        val member = member ?: return
        val creditCardFlg = if (checkboxAeonCard.isChecked) 1 else 0
        val waonCardFlg = if (checkboxWaonCard.isChecked) 1 else 0
        var updated = false
        if (member.creditCardFlg != creditCardFlg) {
            member.creditCardFlg = creditCardFlg
            updated = true
        }
        if (member.blueWaonCardFlg != waonCardFlg) {
            member.blueWaonCardFlg = waonCardFlg
            updated = true
        }
        if (!updated) return
        // カード所持状態
        if (member.creditCardFlg == 1 && member.blueWaonCardFlg == 1) {
            Braze.getInstance(requireContext()).currentUser!!
                .setCustomAttribute("カード所持情報", 3)
        } else if (member.creditCardFlg == 1 && member.blueWaonCardFlg == 0) {
            Braze.getInstance(requireContext()).currentUser!!
                .setCustomAttribute("カード所持情報", 2)
        } else if (member.creditCardFlg == 0 && member.blueWaonCardFlg == 1) {
            Braze.getInstance(requireContext()).currentUser!!
                .setCustomAttribute("カード所持情報", 1)
        } else {
            Braze.getInstance(requireContext()).currentUser!!
                .setCustomAttribute("カード所持情報", 0)
        }
        updateMember()
    }

    /**
     * Each of the four push flags that differs from the member is copied in, sent to Braze as an
     * attribute and logged as its own custom event. Unchanged flags send nothing, and the push
     * save runs once only if at least one flag changed.
     */
    private fun onPushChanged() {
        if (isViewUpdating) return
        val member = member ?: return
        val pushCouponFlg = if (switchPushCoupon.isChecked) 1 else 0
        val pushFlyerFlg = if (switchPushFlyer.isChecked) 1 else 0
        val pushCampaignFlg = if (switchPushCampaign.isChecked) 1 else 0
        val pushNewsFlg = if (switchPushNews.isChecked) 1 else 0
        var updated = false
        if (member.pushCouponFlg != pushCouponFlg) {
            member.pushCouponFlg = pushCouponFlg
            Braze.getInstance(requireContext())
                .currentUser!!
                .setCustomAttribute("クーポン通知許可フラグ", pushCouponFlg)
            Braze.getInstance(requireContext()).logCustomEvent("クーポン通知フラグ更新")
            updated = true
        }
        if (member.pushFlyerFlg != pushFlyerFlg) {
            member.pushFlyerFlg = pushFlyerFlg
            Braze.getInstance(requireContext())
                .currentUser!!
                .setCustomAttribute("チラシ通知許可フラグ", pushFlyerFlg)
            Braze.getInstance(requireContext()).logCustomEvent("チラシ通知フラグ更新")
            updated = true
        }
        if (member.pushCampaignFlg != pushCampaignFlg) {
            member.pushCampaignFlg = pushCampaignFlg
            Braze.getInstance(requireContext())
                .currentUser!!
                .setCustomAttribute("キャンペーン通知許可フラグ", pushCampaignFlg)
            Braze.getInstance(requireContext()).logCustomEvent("キャンペーン通知フラグ更新")
            updated = true
        }
        if (member.pushNewsFlg != pushNewsFlg) {
            member.pushNewsFlg = pushNewsFlg
            Braze.getInstance(requireContext())
                .currentUser!!
                .setCustomAttribute("お知らせ通知許可フラグ", pushNewsFlg)
            Braze.getInstance(requireContext()).logCustomEvent("お知らせ通知フラグ更新")
            updated = true
        }
        if (!updated) return
        updateMemberPush()
    }

    /**
     * Handles the gender dialog's result from the bus. Re-selecting the current value does
     * nothing, and any gender value other than the three known ones is saved but not sent to
     * Braze.
     */
    @Subscribe
    fun onSelectGender(result: SelectGenderDialog.SelectGenderResult) {
        val member = member ?: return
        if (member.gender == result.gender) return
        member.gender = result.gender
        if (member.gender == APIConstants.Gender.WOMAN.value) {
            Braze.getInstance(requireContext()).currentUser?.setGender(Gender.FEMALE)
        } else if (member.gender == APIConstants.Gender.MAN.value) {
            Braze.getInstance(requireContext()).currentUser?.setGender(Gender.MALE)
        } else if (member.gender == APIConstants.Gender.UNANSWERED.value) {
            Braze.getInstance(requireContext()).currentUser?.setGender(Gender.PREFER_NOT_TO_SAY)
        }
        updateMember()
    }

    @Subscribe
    fun onSelectBirthMonth(result: SelectBirthMonthDialog.SelectBirthMonthResult) {
        val member = member ?: return
        if (member.birthYyyy?.toInt() == result.year && member.birthMm?.toInt() == result.month) return
        member.birthYyyy = result.year.toString()
        member.birthMm = "%02d".format(result.month)
        updateMember()
        Braze.getInstance(requireContext())
            .currentUser!!
            .setCustomAttribute("生年月", member.birthYyyy + member.birthMm)
    }

    @Subscribe
    fun onSelectPrefecture(result: SelectPrefectureDialog.SelectPrefectureResult) {
        val member = member ?: return
        if (member.homePrefId == result.prefecture.id) return
        member.homePrefId = result.prefecture.id
        updateMember()
        val pref = prefectureManager.getPrefecture(member.homePrefId)
        textPrefName.text = pref.name
        Braze.getInstance(requireContext())
            .currentUser!!
            .setCustomAttribute("都道府県", pref.name)
    }

    @Subscribe
    fun onUnregisterConfirmDialog(result: UnRegisterDialog.MemberUnRegisterRequests) {
        val context = context ?: return
        scope.launch {
            unregisterMember(context)
        }
    }

    /**
     * The picker is given this fragment as its target with REQUEST_SELECT_STORE, so its result
     * arrives in onActivityResult, and the screen switch itself is requested over the bus.
     */
    private fun startMyPageFavoriteStoreFragment(prefId: Int, favoriteStores: IntArray) {
        val fragment = MyPageFavoriteStoreFragment.newInstance(prefId, favoriteStores)
        fragment.setTargetFragment(this, REQUEST_SELECT_STORE)
        BusHolder.get().post(ReplaceFragmentAction(fragment))
    }

    /**
     * An empty text or one that fails the platform email pattern only shows the error. A valid
     * address is stored, sent to Braze and saved.
     */
    private fun validateEmail() {
        val email = editTextEmail.text.toString()
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            updateEmailError(true)
            return
        }
        updateEmailError(false)
        // Moving focus to the mail-magazine label takes it off the edit field before the keyboard
        // is hidden.
        view?.findViewById<View>(R.id.text_mail_magazine_flg)?.requestFocus()
        hideSoftKeyboard()
        member?.email = editTextEmail.text.toString()
        Braze.getInstance(requireContext())
            .currentUser!!
            .setEmail(member!!.email)
        updateMember()
    }

    /**
     * The activated state of the field and the visibility of the error text are switched together.
     */
    private fun updateEmailError(error: Boolean) {
        val view = view ?: return
        if (error) {
            editTextEmail.isActivated = true
            view.findViewById<View>(R.id.text_email_error).visibility = View.VISIBLE
        } else {
            editTextEmail.isActivated = false
            view.findViewById<View>(R.id.text_email_error).visibility = View.GONE
        }
    }

    /**
     * The context and member are captured on the calling thread, and the save then runs on IO.
     * Nothing happens if the fragment is detached or no member is loaded.
     */
    private fun updateMember() {
        val context = context ?: return
        val member = member ?: return
        scope.launch {
            updateMemberSuspend(context, member)
        }
    }

    /**
     * Same capture-then-launch pattern as updateMember, but it sends the member through the
     * push-settings update.
     */
    private fun updateMemberPush() {
        val context = context ?: return
        val member = member ?: return
        scope.launch {
            pushMemberUpdate(context, member)
        }
    }

    /**
     * Copies every member value into the widgets. isViewUpdating is held for the whole method so
     * the listeners do not treat these changes as user edits or save them back.
     */
    internal fun updateMemberView(member: Member, store1: Store?, store2: Store?) {
        val view = view ?: return
        isViewUpdating = true
        val checkedCredit = member.creditCardFlg == 1
        val checkedWaon = member.blueWaonCardFlg == 1
        // Widgets are changed only when they differ, and jumpDrawablesToCurrentState skips the
        // check animation so a refresh does not look like a user toggle.
        if (checkboxAeonCard.isChecked != checkedCredit) {
            checkboxAeonCard.isChecked = checkedCredit
            checkboxAeonCard.jumpDrawablesToCurrentState()
        }
        if (checkboxWaonCard.isChecked != checkedWaon) {
            checkboxWaonCard.isChecked = checkedWaon
            checkboxWaonCard.jumpDrawablesToCurrentState()
        }
        if (!checkboxAeonCard.isChecked && !checkboxWaonCard.isChecked) {
            checkboxCardNone.isChecked = true
            checkboxCardNone.jumpDrawablesToCurrentState()
        }
        // Unknown gender values show the same label as "unanswered".
        textGender.text = when (member.gender) {
            APIConstants.Gender.WOMAN.value -> getString(R.string.label_gender_woman)
            APIConstants.Gender.MAN.value -> getString(R.string.label_gender_man)
            APIConstants.Gender.UNANSWERED.value -> getString(R.string.label_gender_unanswered)
            else -> getString(R.string.label_gender_unanswered)
        }
        textBirthMonth.text = getString(
            R.string.format_birth_month, member.birthYyyy, member.birthMm
        )
        val prefecture = prefectureManager.getPrefecture(member.homePrefId)
        textPrefName.text = prefecture.name
        textFavoriteStore1.text = store1?.name
        textFavoriteStore2.text = store2?.name
        val favoritePrefecture = prefectureManager.getPrefecture(member.favoritePrefId)
        // The second favourite store row is shown only when the favourite prefecture allows two
        // stores.
        if (favoritePrefecture.select2Stores) {
            view.findViewById<View>(R.id.layout_favorite_store2).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.layout_favorite_store2).visibility = View.GONE
        }
        switchMailMagazine.isChecked = member.mailMagazineFlg == 1
        textEmail.text = member.maskedEmail
        switchPushCoupon.isChecked = member.pushCouponFlg == 1
        switchPushFlyer.isChecked = member.pushFlyerFlg == 1
        switchPushCampaign.isChecked = member.pushCampaignFlg == 1
        switchPushNews.isChecked = member.pushNewsFlg == 1
        view.findViewById<TextView>(R.id.text_app_id).text = member.formattedAppId
        //pin_code表示
        view.findViewById<TextView>(R.id.text_pin_code).text = member.pinCode
        updateMailMagazineView()
        // Leaves the email editor closed after a refresh, even if updateMailMagazineView opened it
        // a moment earlier.
        cancelEditEmail()
        isViewUpdating = false
    }

    /**
     * With the switch on, the email rows are visible and the editor opens only when no email is
     * shown. With it off, the rows are hidden and any open editor is closed.
     */
    private fun updateMailMagazineView() {
        val view = view ?: return
        val email = view.findViewById<View>(R.id.layout_email)
        val emailEtc = view.findViewById<View>(R.id.layout_email_etc)
        val flgMailMagazine = view.findViewById<TextView>(R.id.text_mail_magazine_flg)
        if (switchMailMagazine.isChecked) {
            email.visibility = View.VISIBLE
            emailEtc.visibility = View.VISIBLE
            flgMailMagazine.text = getString(R.string.label_mail_magazine_on)
            if (TextUtils.isEmpty(textEmail.text)) {
                startEditEmail()
            } else {
                cancelEditEmail()
            }
        } else {
            email.visibility = View.GONE
            emailEtc.visibility = View.GONE
            flgMailMagazine.text = getString(R.string.label_mail_magazine_off)
            cancelEditEmail()
        }
    }

    /**
     * Swaps the masked label for the edit field and shows the editor's buttons and the keyboard.
     */
    private fun startEditEmail() {
        textEmail.visibility = View.GONE
        editTextEmail.visibility = View.VISIBLE
        editTextEmail.requestFocus()
        view?.findViewById<View>(R.id.layout_email_edit_etc)
            ?.visibility = View.VISIBLE
        showSoftKeyboard()
    }

    /**
     * Clearing the text here means reopening the editor always starts empty rather than with a
     * half-typed address.
     */
    private fun cancelEditEmail() {
        textEmail.visibility = View.VISIBLE
        editTextEmail.visibility = View.GONE
        editTextEmail.setText(null)
        view?.findViewById<View>(R.id.layout_email_edit_etc)
            ?.visibility = View.GONE
        hideSoftKeyboard()
    }

    /**
     * Flag 0 asks for no special show mode; the keyboard only appears if the field can take input
     * focus.
     */
    private fun showSoftKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editTextEmail, 0)
    }

    private fun hideSoftKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editTextEmail.windowToken, 0)
    }

    /**
     * Needs both the formatted app ID and the PIN code and silently returns if either is missing.
     * The resolveActivity check skips the launch when no app can handle the mail intent.
     */
    private fun sendMail() {
        val context = context ?: return
        val appId = member?.formattedAppId ?: return
        val pinCode = member?.pinCode ?: return
        val intent = IntentUtils.createMemberInfoMailToIntent(context, appId, pinCode)
        if (intent.resolveActivity(context.packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun saveScreenshot() {
        val activity = activity ?: return
        // Below Android 13 the write-storage permission is checked, and from Android 13 the
        // media-images permission. Each case uses its own request code so
        // onRequestPermissionsResult can tell which one to re-check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 13未満の場合は、WRITE_EXTERNAL_STORAGE権限を取得
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_SCREENSHOT
                )
                // Returns without saving; saving starts again from onRequestPermissionsResult once
                // the permission is granted.
                return
            }
        } else {
            // Android 13(TIRAMISU)以上の場合は、READ_MEDIA_IMAGES権限を取得
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_IMAGES) !=
                PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
                    PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33
                )
                return
            }
        }
        // Captures the activity's content root, not only this fragment's view, at the root's
        // current size in ARGB_8888.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val bitmap = Bitmap.createBitmap(
            root.width, root.height, Bitmap.Config.ARGB_8888
        )
        root.draw(Canvas(bitmap))
        // insertImage returns null when the image cannot be stored, and then no toast is shown.
        MediaStore.Images.Media.insertImage(
            activity.contentResolver, bitmap, getString(R.string.app_name), "screenshot"
        ) ?: return
        val resources = activity.resources
        // The toast sits centred above the bottom navigation, offset upward by the navigation
        // height.
        CustomToast.Builder(activity)
            .layout(R.layout.toast_custom, R.id.text)
            .gravity(
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                0,
                resources.getDimensionPixelOffset(R.dimen.navigation_height)
            )
            .margin(0f, 0f)
            .makeText(R.string.toast_save_screenshot, Toast.LENGTH_SHORT)
            .show()
    }

    private fun unRegisterDialog() {
        UnRegisterDialog.newInstance()
            .show(parentFragmentManager, "UnRegisterDialog")
    }

    override fun getAnalyticsEventName(): String {
        return "mypage"
    }

    /**
     * On a grant the screenshot is retried. On a refusal, if no rationale will be shown for that
     * permission, a dialog about storage permission settings is shown.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return
        if (requestCode == PERMISSION_REQUEST_SCREENSHOT) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot()
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 権限取得ダイアログの「許可」ボタンが押されずに権限を取得できなかった場合
                    PermissionSettingDialog.newInstance(
                        R.string.dialog_message_permission_error_storage, false
                    ).show(activity.supportFragmentManager, "PermissionErrorDialog")
                }
            }
        } else if (requestCode == PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot()
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_MEDIA_IMAGES)) {
                    // 権限取得ダイアログの「許可」ボタンが押されずに権限を取得できなかった場合
                    PermissionSettingDialog.newInstance(
                        R.string.dialog_message_permission_error_storage, false
                    ).show(activity.supportFragmentManager, "PermissionErrorDialog")
                }
            }
        }
    }

    /**
     * Receives the favourite store picker's result. A missing prefecture extra becomes 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_SELECT_STORE && resultCode == Activity.RESULT_OK && data != null) {
            member?.favoritePrefId = data.getIntExtra(MyPageFavoriteStoreFragment.RESULT_PREF_ID, 0)
            member?.favoriteStores = data.getIntArrayExtra(MyPageFavoriteStoreFragment.RESULT_FAVORITE_STORES)
            // お気に入り店舗コード
            Braze.getInstance(requireContext())
                .currentUser!!
                .setCustomAttribute(
                    "お気に入り店舗コード",
                    member?.favoriteStores!![0]
                    .toString().padStart(10, '0')
                )
            // お気に入り店舗の詳細情報
            scope.launch {
                val store = AppDatabase.getDatabase(requireContext()).storeDao()
                    .findByAeonId(member!!.favoriteStores!![0])
                //店舗名
                Braze.getInstance(requireContext())
                    .currentUser!!
                    .setCustomAttribute(
                        "お気に入り店舗名",
                        store.name!!
                    )
                //事業部コード
                Braze.getInstance(requireContext())
                    .currentUser!!
                    .setCustomAttribute(
                        "事業部コード",
                        store.divisionCode!!.padStart(5, '0')
                    )
                //カンパニーコード
                Braze.getInstance(requireContext())
                    .currentUser!!
                    .setCustomAttribute(
                        "カンパニーコード",
                        store.companyCode!!.padStart(2, '0')
                    )
                //企業コード
                Braze.getInstance(requireContext())
                    .currentUser!!
                    .setCustomAttribute(
                        "企業コード",
                        store.corporationCode!!.padStart(4, '0')
                    )
            }
            // Saves at once while resumed. Otherwise the save waits for onResume through
            // memberChanged.
            if (isResumed) {
                updateMember()
            } else {
                memberChanged = true
            }
        }
    }

    /**
     * REQUEST_SELECT_STORE is the target request code for the store picker. The two permission
     * codes mark which storage permission branch in saveScreenshot made the request.
     */
    companion object {
        const val REQUEST_SELECT_STORE = 1
        const val PERMISSION_REQUEST_SCREENSHOT = 1
        const val PERMISSION_REQUEST_SCREENSHOT_ABOVE_API33 = 2
    }
}
