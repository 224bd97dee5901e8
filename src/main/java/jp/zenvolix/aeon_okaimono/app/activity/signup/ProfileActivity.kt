/*
 * Collects the sign-up profile (gender, birth year and month, home prefecture, which cards the
 * user holds, and the mail-magazine opt-in with an email) and passes it to FavoriteStoreActivity
 * as a MemberRegisterRequest. Birth month and prefecture come from dialogs whose results arrive as
 * Otto bus events. This activity receives those events only between onResume and onPause. Every
 * input change calls updateNextButtonEnabled, which enables the next button only while isFilled
 * finds each required field set. Pressing the button runs validate, which also checks the email
 * format before the next screen starts.
 */
package jp.zenvolix.aeon_okaimono.app.activity.signup

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.dialog.SelectBirthMonthDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectPrefectureDialog
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import jp.zenvolix.aeon_okaimono.webapi.request.MemberRegisterRequest

class ProfileActivity : BaseActivity() {

    /**
     * Both birth fields are null until chosen, and either null makes isFilled fail. Both are
     * passed back to the dialog as its starting selection.
     */
    private var birthYear: Int? = null
    private var birthMonth: Int? = null
    /**
     * Prefecture id chosen in SelectPrefectureDialog, null until then.
     */
    private var prefId: Int? = null

    private lateinit var checkboxAeonCard: CheckBox
    private lateinit var checkboxWaonCard: CheckBox
    private lateinit var checkboxCardNone: CheckBox
    private lateinit var radioGroupGender: RadioGroup
    private lateinit var switchMailMagazineFlg: Switch
    private lateinit var editTextEmail: EditText
    private lateinit var buttonNext: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup_profile)

        checkboxAeonCard = findViewById(R.id.checkbox_aeon_card)
        checkboxWaonCard = findViewById(R.id.checkbox_waon_card)
        checkboxCardNone = findViewById(R.id.checkbox_card_none)
        radioGroupGender = findViewById(R.id.radio_group_gender)
        switchMailMagazineFlg = findViewById(R.id.switch_mail_magazine_flg)
        editTextEmail = findViewById(R.id.edittext_email)
        buttonNext = findViewById(R.id.button_next)

        radioGroupGender.setOnCheckedChangeListener { _, _ ->
            updateNextButtonEnabled()
        }

        findViewById<View>(R.id.pulldown_birth_month).setOnClickListener {
            SelectBirthMonthDialog.newInstance(birthYear, birthMonth)
                .show(supportFragmentManager, "SelectBirthMonthDialog")
        }

        findViewById<View>(R.id.pulldown_prefecture)
            .setOnClickListener {
            SelectPrefectureDialog.newInstance(R.string.dialog_message_signup_select_living_prefecture, prefId)
                .show(supportFragmentManager, "SelectPrefectureDialog")
        }

        // Tapping a whole row clicks its checkbox, so the row toggles just like the box itself.
        findViewById<View>(R.id.layout_container_aeon_card).setOnClickListener {
            checkboxAeonCard.performClick()
        }
        findViewById<View>(R.id.layout_container_waon_card).setOnClickListener {
            checkboxWaonCard.performClick()
        }
        findViewById<View>(R.id.layout_container_card_none).setOnClickListener {
            checkboxCardNone.performClick()
        }
        // The card boxes allow any mix of Aeon and WAON, or none alone. Checking Aeon or WAON
        // clears none, and checking none clears both. Each forced change fires that box's own
        // listener, which only recomputes the button again.
        checkboxAeonCard.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxCardNone.isChecked = false
            }
            updateNextButtonEnabled()
        }
        checkboxWaonCard.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxCardNone.isChecked = false
            }
            updateNextButtonEnabled()
        }
        checkboxCardNone.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkboxAeonCard.isChecked = false
                checkboxWaonCard.isChecked = false
            }
            updateNextButtonEnabled()
        }

        // Turning mail magazine on shows the email field and makes it required by isFilled.
        // Turning it off hides the field and drops that requirement.
        switchMailMagazineFlg.setOnCheckedChangeListener { _, isChecked ->
            updateEmailVisibility(isChecked)
            updateNextButtonEnabled()
        }

        // Only afterTextChanged acts, so the button follows the email's emptiness as the user
        // types.
        val emailTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateNextButtonEnabled()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }

        editTextEmail.addTextChangedListener(emailTextWatcher)

        // Matches the email container to the switch's state at creation, because the change
        // listener fires only on later changes.
        updateEmailVisibility(switchMailMagazineFlg.isChecked)

        buttonNext.setOnClickListener {
            validate()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered only while resumed, so onSelectBirthMonth and onSelectPrefecture run only in
        // that window.
        BusHolder.get().register(this)

        // Redraws the pulldown texts from the fields and recomputes the button whenever the screen
        // returns to the foreground.
        updateBirthMonthView()
        updatePrefectureView()
        updateNextButtonEnabled()
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)
    }

    @Subscribe
    fun onSelectBirthMonth(result: SelectBirthMonthDialog.SelectBirthMonthResult) {
        birthYear = result.year
        birthMonth = result.month

        updateBirthMonthView()
        updateNextButtonEnabled()
    }

    private fun updateBirthMonthView() {
        val textView = findViewById<TextView>(R.id.pulldown_birth_month)

        // Both parts must be set. Otherwise the label is cleared rather than showing a partial
        // date.
        if (birthYear != null && birthMonth != null) {
            val text = getString(R.string.format_birth_month, birthYear.toString(), birthMonth.toString())
            textView.text = text
        } else {
            textView.text = null
        }
    }

    @Subscribe
    fun onSelectPrefecture(result: SelectPrefectureDialog.SelectPrefectureResult) {
        prefId = result.prefecture.id

        updatePrefectureView()
        updateNextButtonEnabled()
    }

    private fun updatePrefectureView() {
        val textView = findViewById<TextView>(R.id.pulldown_prefecture)

        // The local copy lets the nullable property be smart-cast to Int for getPrefecture.
        val prefId = prefId
        if (prefId != null) {
            textView.text = PrefectureManager(this).getPrefecture(prefId).name
        } else {
            textView.text = null
        }
    }

    private fun updateEmailVisibility(visible: Boolean) {
        val emailContainerView = findViewById<View>(R.id.layout_email_container)
        if (visible) {
            emailContainerView.visibility = View.VISIBLE
        } else {
            emailContainerView.visibility = View.GONE
        }
    }

    private fun updateNextButtonEnabled() {
        buttonNext.isEnabled = isFilled()
    }

    /**
     * The activated state on the field goes with the visible error text. Passing false clears
     * both.
     */
    private fun updateEmailError(isError: Boolean) {
        if (isError) {
            editTextEmail.isActivated = true
            findViewById<View>(R.id.text_email_error).visibility = View.VISIBLE
        } else {
            editTextEmail.isActivated = false
            findViewById<View>(R.id.text_email_error).visibility = View.GONE
        }
    }

    /**
     * Returns true only when one of the three gender buttons is checked, both birth fields and the
     * prefecture are set, and at least one card box is checked. When mail magazine is on, the
     * email must also be non-empty. Format is left to validate.
     */
    private fun isFilled(): Boolean {
        val checkedRadioButtonId = radioGroupGender.checkedRadioButtonId
        if (checkedRadioButtonId == RadioGroup.NO_ID) {
            return false
        }

        val gender = when (checkedRadioButtonId) {
            R.id.radio_gender_man -> APIConstants.Gender.MAN
            R.id.radio_gender_unanswered -> APIConstants.Gender.UNANSWERED
            R.id.radio_gender_woman -> APIConstants.Gender.WOMAN
            else -> null
        } ?: return false

        val birthYear = this.birthYear
        val birthMonth = this.birthMonth
        if (birthYear == null || birthMonth == null) {
            return false
        }

        val prefId = this.prefId
        if (prefId == null) {
            return false
        }

        if (!checkboxAeonCard.isChecked && !checkboxWaonCard.isChecked && !checkboxCardNone.isChecked) {
            return false
        }

        if (switchMailMagazineFlg.isChecked) {
            val editableText = editTextEmail.editableText
            if (editableText.isEmpty()) {
                return false
            }
        }

        return true
    }

    private fun validate() {
        val email: String?
        val isValid: Boolean
        // The email is read and checked only with mail magazine on. With it off, the request's
        // email is null and no error is shown.
        if (switchMailMagazineFlg.isChecked) {
            email = editTextEmail.editableText.toString()
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                updateEmailError(true)
                isValid = false
            } else {
                updateEmailError(false)
                isValid = true
            }
        } else {
            email = null
            isValid = true
        }

        // Rechecked so a press proceeds only with every field set, which also means birthYear,
        // birthMonth and prefId are non-null below.
        val isFilled = isFilled()
        
        val genderRadioButton = radioGroupGender.checkedRadioButtonId
        val gender = when (genderRadioButton) {
            R.id.radio_gender_man -> APIConstants.Gender.MAN
            R.id.radio_gender_unanswered -> APIConstants.Gender.UNANSWERED
            R.id.radio_gender_woman -> APIConstants.Gender.WOMAN
            else -> null
        } ?: return
        // The email error was already shown or hidden above, so a bad email is flagged even when
        // the method stops here.
        if (!isValid || !isFilled) {
            return
        }

        val request = MemberRegisterRequest().apply {
            this.gender = gender.value
            this.birthday_yyyy = birthYear.toString()
            // The month is zero-padded to two digits, so month 3 becomes "03", while year 1985 is
            // sent as "1985".
            this.birthday_mm = "%02d".format(birthMonth)
            this.home_pref_id = prefId
            // The one prefecture chosen here fills both home and favorite.
            this.favorite_pref_id = prefId
            // Each flag is 1 when its control is on and 0 otherwise. The none box has no flag and
            // shows only as both card flags being 0.
            this.credit_card_flg = if (checkboxAeonCard.isChecked) 1 else 0
            this.blue_waon_card_flg = if (checkboxWaonCard.isChecked) 1 else 0
            this.mail_magazine_flg = if (switchMailMagazineFlg.isChecked) 1 else 0
            this.email = email
        }

        val intent = Intent(this, FavoriteStoreActivity::class.java)
        intent.putExtra(FavoriteStoreActivity.EXTRA_MEMBER_REGISTER_REQUEST, request)

        val optionsCompat = ActivityOptions.makeSceneTransitionAnimation(this)
        startActivity(intent, optionsCompat.toBundle())
    }

    override fun getAnalyticsEventName(): String {
        return "register-input"
    }
}
