/*
 * Shows the member's saved profile on the completion screen. loadMember reads the member and
 * favorite stores from the local database on an IO coroutine and resolves the favorite prefecture.
 * It then passes everything to updateMemberView on the main thread. One button opens a
 * TransferMyPageLocationDialog, and the other starts MainActivity as a fresh task.
 */
package jp.zenvolix.aeon_okaimono.app.activity.transition

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.TransferMyPageLocationDialog
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransitionCompleteActivity : BaseActivity() {
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transition_complete)

        findViewById<View>(R.id.button_mypage_location).setOnClickListener {
            val dialog = TransferMyPageLocationDialog()
            dialog.show(supportFragmentManager, "TransferMyPageLocationDialog")
        }

        findViewById<View>(R.id.button_start).setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK with CLEAR_TASK removes every activity in the current task, including this
            // one, so going back cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        loadMember()
    }

    private fun loadMember() {
        scope.launch {
            val db = AppDatabase.getDatabase(applicationContext)
            val memberDao = db.memberDao()
            val storeDao = db.storeDao()
            // With no stored member the coroutine ends, and the views keep their layout defaults.
            val member = memberDao.load() ?: return@launch
            val prefMgr = PrefectureManager(applicationContext)
            val pref = prefMgr.getPrefecture(member.favoritePrefId)
            // The first store is looked up whenever the list is non-empty. The second is looked up
            // only when the prefecture allows two stores and the list holds at least two ids. For
            // example, a two-id list in a one-store prefecture still yields only the first store.
            var favoriteStore1: Store? = null
            var favoriteStore2: Store? = null
            val favoriteStores = member.favoriteStores
            if (favoriteStores != null) {
                if (favoriteStores.isNotEmpty()) {
                    favoriteStore1 = storeDao.findByAeonId(favoriteStores[0])
                }
                if (pref.select2Stores) {
                    if (favoriteStores.size >= 2) {
                        favoriteStore2 = storeDao.findByAeonId(favoriteStores[1])
                    }
                }
            }

            withContext(Dispatchers.Main) {
                updateMemberView(member, pref, favoriteStore1, favoriteStore2)
            }
        }
    }

    /**
     * Writes views directly, so it must run on the main thread. A null store leaves its name field
     * empty.
     */
    fun updateMemberView(
        member: Member,
        pref: PrefectureManager.Prefecture,
        favoriteStore1: Store?,
        favoriteStore2: Store?
    ) {
        // A gender value outside the three known constants sets the text to null, which leaves the
        // field blank.
        findViewById<TextView>(R.id.text_gender).text =
            when (member.gender) {
                APIConstants.Gender.MAN.value -> getString(R.string.label_gender_man)
                APIConstants.Gender.WOMAN.value -> getString(R.string.label_gender_woman)
                APIConstants.Gender.UNANSWERED.value -> getString(R.string.label_gender_unanswered)
                else -> null
            }

        // The birth month is written only when both year and month are present; otherwise the
        // layout's text stays.
        if (member.birthYyyy != null && member.birthMm != null) {
            findViewById<TextView>(R.id.text_birth_month).text =
                getString(R.string.format_birth_month, member.birthYyyy, member.birthMm)
        }

        findViewById<TextView>(R.id.text_pref_name).text = pref.name

        if (pref.select2Stores) {
            findViewById<TextView>(R.id.text_favorite_store1).text = favoriteStore1?.name
            findViewById<TextView>(R.id.text_favorite_store2).text = favoriteStore2?.name
        } else {
            findViewById<TextView>(R.id.text_favorite_store1).text = favoriteStore1?.name
            findViewById<View>(R.id.layout_favorite_store2).visibility = View.GONE
            findViewById<TextView>(R.id.text_label_favorite_store1).setText(R.string.label_member_info_favorite_store)
        }

        // Flag values other than 0 or 1 leave the text blank.
        val mailMagazineFlg = when (member.mailMagazineFlg) {
            0 -> getString(R.string.label_mail_magazine_off)
            1 -> getString(R.string.label_mail_magazine_on)
            else -> null
        }
        findViewById<TextView>(R.id.text_mail_magazine_flg).text = mailMagazineFlg

        // The email row is shown only when the mail magazine flag is 1.
        if (member.mailMagazineFlg == 1) {
            findViewById<View>(R.id.layout_email).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_email).text = member.email
        } else {
            findViewById<View>(R.id.layout_email).visibility = View.GONE
        }
    }

    /**
     * Event name this screen supplies to the base activity's analytics hook.
     */
    override fun getAnalyticsEventName(): String? {
        return "pincode-complete"
    }
}
