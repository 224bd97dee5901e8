/*
 * Runs the signup step where the user picks a living prefecture, an optional subclass and one or
 * two favourite stores, then registers the member. A header row holds the prefecture and subclass
 * pulldowns, and a footer row holds the terms link and the register button. Dialog results arrive
 * as bus events between onResume and onPause. Each prefecture or subclass change reloads stores
 * from the local database into FavoriteStoreAdapter. Tapped store ids build up in selectedStores,
 * and validate copies them into the MemberRegisterRequest passed in the intent, sends it to the
 * web API, saves the returned member and opens CompleteActivity.
 */
package jp.zenvolix.aeon_okaimono.app.activity.signup

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.BaseActivity
import jp.zenvolix.aeon_okaimono.app.dialog.SelectPrefectureDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectSubclassDialog
import jp.zenvolix.aeon_okaimono.app.dialog.ValidationErrorDialog
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.webapi.MovieLoader
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException
import jp.zenvolix.aeon_okaimono.webapi.request.MemberRegisterRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteStoreActivity : BaseActivity(), AdapterView.OnItemClickListener {

    /**
     * Database queries and the register call run on this IO scope, and each switches to
     * Dispatchers.Main before touching views.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    private lateinit var prefectureManager: PrefectureManager
    internal lateinit var listView: ListView
    internal lateinit var favoriteStoreAdapter: FavoriteStoreAdapter
    private lateinit var pulldownPrefecture: TextView
    private lateinit var pulldownSubclass: TextView
    private lateinit var textCanSelect2Stores: TextView
    private lateinit var buttonRegister: View

    private var prefId: Int? = null
    private var subClassCode: Int? = null
    /**
     * Holds store aeonIds in tap order, oldest first, so index 0 becomes the first favourite store
     * and index 1 the second. Ids stay here when a subclass change hides their rows.
     */
    internal val selectedStores = arrayListOf<Long>()
    /**
     * Becomes 2 only for prefectures flagged select2Stores, otherwise 1.
     */
    private var maxSelection = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup_favorite_store)

        prefectureManager = PrefectureManager(this)

        // ListView
        listView = findViewById<ListView>(R.id.listview)
        favoriteStoreAdapter = FavoriteStoreAdapter(this).also {
            listView.adapter = it
        }
        // The ListView allows any number of checks, so onItemClick enforces maxSelection itself.
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        listView.onItemClickListener = this

        // Header View
        val inflater = LayoutInflater.from(this)
        val headerView = inflater.inflate(R.layout.listheader_signup_favorite_store, listView, false)
        pulldownPrefecture = headerView.findViewById<TextView>(R.id.pulldown_prefecture)
        pulldownSubclass = headerView.findViewById<TextView>(R.id.pulldown_subclass)
        textCanSelect2Stores = headerView.findViewById<TextView>(R.id.text_can_select_2stores)

        pulldownPrefecture.setOnClickListener {
            SelectPrefectureDialog.newInstance(
                    R.string.dialog_message_signup_select_living_prefecture,
                    prefId
            ).show(supportFragmentManager, "SelectPrefectureDialog")
        }

        pulldownSubclass.setOnClickListener {
            // Until a prefecture is set there is no prefId, so tapping the subclass pulldown does
            // nothing.
            prefId?.let {
                SelectSubclassDialog.newInstance(it, subClassCode)
                        .show(supportFragmentManager, "SelectSubclassDialog")
            }
        }
        // Passing false makes the header unselectable. It still takes list position 0, so every
        // adapter position maps to list position plus one, as in the setItemChecked calls below.
        listView.addHeaderView(headerView, null, false)

        // Footer View
        val footerView = inflater.inflate(R.layout.listfooter_signup_favorite_store, listView, false)
        footerView.findViewById<TextView>(R.id.text_terms).also { tv ->
            tv.text = Html.fromHtml(getString(R.string.label_signup_favorite_store_text2))

            tv.setOnClickListener {
                startActivity(
                        Intent(this, TermsActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        }
        buttonRegister = footerView.findViewById<View>(R.id.button_register).also { btn ->
            btn.setOnClickListener {
                validate()
            }
        }
        listView.addFooterView(footerView, null, false)

        findViewById<View>(R.id.button_back).setOnClickListener {
            finish()
        }

        // 初期表示の設定（親画面で都道府県が選択されていたらそれにあわせる）
        val request = intent.getSerializableExtra(EXTRA_MEMBER_REGISTER_REQUEST) as MemberRegisterRequest?
        if (request != null && request.favorite_pref_id != null) {
            // Preselects the prefecture already chosen on the previous screen, which also loads
            // its stores.
            setPrefecture(prefectureManager.getPrefecture(request.favorite_pref_id!!))
        }
    }

    override fun onResume() {
        super.onResume()
        BusHolder.get().register(this)
        // Refreshes the button state from any selection kept from before the pause.
        updateRegisterButtonEnabled()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }



    /**
     * id is the tapped store's aeonId from getItemId, so selection is tracked by store rather than
     * by row.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (selectedStores.contains(id)) {
            listView.setItemChecked(position, false)
            selectedStores.remove(id)
        } else {
            selectedStores.add(id)
            listView.setItemChecked(position, true)
            // Drops the oldest picks until the limit holds. For example, with maxSelection 2 and
            // [10, 20] selected, tapping 30 gives [10, 20, 30], then 10 is removed and its row
            // unchecked, leaving [20, 30].
            while (selectedStores.size > maxSelection) {
                val firstItem = selectedStores.removeAt(0)
                val showPos = favoriteStoreAdapter.getPositionById(firstItem)
                if (showPos != AdapterView.INVALID_POSITION) {
                    listView.setItemChecked(showPos + 1, false)
                }
            }
        }
        updateRegisterButtonEnabled()
    }



    @Subscribe
    fun onSelectPrefecture(result: SelectPrefectureDialog.SelectPrefectureResult) {
        setPrefecture(result.prefecture)
    }

    private fun setPrefecture(prefecture: PrefectureManager.Prefecture) {
        // Reselecting the current prefecture changes nothing, so the selection survives. A new
        // prefecture clears the selection and defaults the subclass to the first one listed.
        if (prefId == null || prefId != prefecture.id) {
            prefId = prefecture.id
            selectedStores.clear()
            if (prefecture.hasSubclassCode) {
                val subclasses = prefectureManager.getSubclasses(prefecture)
                if (subclasses.isNotEmpty()) {
                    subClassCode = subclasses[0].code
                }
            }
            maxSelection = if (prefecture.select2Stores) 2 else 1
            updatePrefecturePulldown()
            updateSubclassPulldown()
            updateStores()
            updateRegisterButtonEnabled()
        }
    }

    private fun updatePrefecturePulldown() {
        val prefecture = prefId?.let { prefectureManager.getPrefecture(it) }
        pulldownPrefecture.text = prefecture?.name
        if (prefecture?.hasSubclassCode == true) {
            pulldownSubclass.visibility = View.VISIBLE
        } else {
            pulldownSubclass.visibility = View.GONE
        }
        if (prefecture?.select2Stores == true) {
            textCanSelect2Stores.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the header height the same for every prefecture.
            textCanSelect2Stores.visibility = View.INVISIBLE
        }
    }

    @Subscribe
    fun onSelectSubclass(result: SelectSubclassDialog.SelectSubclassResult) {
        // The selection is not cleared here, so picks from another subclass remain counted even
        // when their rows leave the list.
        subClassCode = result.subclassCode
        updateSubclassPulldown()

        updateStores()
    }

    private fun updateSubclassPulldown() {
        // The text is cleared first, so any early return below leaves the pulldown blank.
        pulldownSubclass.text = null
        val prefId = prefId ?: return
        val prefecture = prefectureManager.getPrefecture(prefId)
        val subclassCode = subClassCode ?: return
        val subclass = prefectureManager.getSubclass(prefecture, subclassCode) ?: return
        pulldownSubclass.text = subclass.name
    }

    /**
     * Does nothing until a prefecture is chosen.
     */
    private fun updateStores() {
        val prefId = prefId ?: return
        val prefecture = prefectureManager.getPrefecture(prefId)

        scope.launch {
            val dao = AppDatabase.getDatabase(this@FavoriteStoreActivity).storeDao()
            // Filters by subclass only when the prefecture uses subclasses and one has been
            // chosen; otherwise every store in the prefecture is listed.
            val stores = if (prefecture.hasSubclassCode && subClassCode != null) {
                dao.findByPrefIdAndSubclassCode(prefId, subClassCode!!)
            } else {
                dao.findByPrefId(prefId)
            }

            // 表示更新
            withContext(Dispatchers.Main) {
                favoriteStoreAdapter.stores = stores
                // Re-checks the selected stores that appear in the new list, shifting by one for
                // the header row.
                selectedStores.forEach {
                    val position = favoriteStoreAdapter.getPositionById(it)
                    if (position != AdapterView.INVALID_POSITION) {
                        listView.setItemChecked(position + 1, true)
                    }
                }
            }
        }
    }

    internal class FavoriteStoreAdapter(context: Context) : BaseAdapter() {
        private val inflater = LayoutInflater.from(context)
        /**
         * True when the store list is empty. The adapter then shows one disabled placeholder row
         * instead of store rows.
         */
        var isNoStorePref: Boolean = false

        var stores: List<Store> = listOf()
            set(value) {
                // The flag is set before notifyDataSetChanged so the list reads a consistent count
                // and view type.
                isNoStorePref = value.isEmpty()
                field = value
                notifyDataSetChanged()
            }



        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Type 1 is the placeholder row and type 0 a store row, matching the two types declared
         * above.
         */
        override fun getItemViewType(position: Int): Int {
            if (isNoStorePref) {
                return 1
            }
            return 0
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Keeps the placeholder row from being tapped or checked.
         */
        override fun isEnabled(position: Int): Boolean {
            return !isNoStorePref
        }

        override fun getView(position: Int, convertView: View?, container: ViewGroup?): View {
            return if (isNoStorePref) {
                // The placeholder is inflated fresh each time and convertView is not reused.
                inflater.inflate(R.layout.listitem_favorite_store_no_store, container, false)
            } else {
                @Suppress("NAME_SHADOWING")
                val convertView = convertView ?:
                    inflater.inflate(R.layout.listitem_favorite_store, container, false)

                val textView = convertView as TextView
                val item = getItem(position)
                textView.text = item?.name

                textView
            }
        }

        /**
         * The ListView passes this value to onItemClick as the store id. A store without an aeonId
         * yields -1.
         */
        override fun getItemId(position: Int): Long {
            if (isNoStorePref) {
                return 0
            }
            val item = getItem(position)
            return item?.aeonId?.toLong() ?: -1L
        }

        fun getPositionById(id: Long): Int {
            // The no-store placeholder row holds no store, so no id has a position.
            if (isNoStorePref) {
                return AdapterView.INVALID_POSITION
            }
            // Linear search over the current stores, returning the adapter position without the
            // header offset.
            stores.forEachIndexed { i, store ->
                if (store.aeonId != null && store.aeonId.toLong() == id) {
                    return i
                }
            }
            return AdapterView.INVALID_POSITION
        }

        override fun getItem(position: Int): Store? {
            // Out-of-range positions give null instead of throwing, and getView and getItemId
            // handle that null.
            return stores.getOrNull(position)
        }

        override fun getCount(): Int {
            if (isNoStorePref) {
                return 1
            }
            return stores.size
        }
    }

    private fun updateRegisterButtonEnabled() {
        // Registration needs at least one selected store.
        buttonRegister.isEnabled = selectedStores.isNotEmpty()
    }

    /**
     * Reads the request from the intent without a null check, so this screen must be started with
     * EXTRA_MEMBER_REGISTER_REQUEST set.
     */
    private fun validate() {
        // 入力内容の検証
        val request = intent.getSerializableExtra(EXTRA_MEMBER_REGISTER_REQUEST) as MemberRegisterRequest
        if (selectedStores.size < 1) {
            return
        } else {
            request.favorite_pref_id = prefId
            // Store ids travel as Long in the list but the request holds them as Int.
            request.favorite_store_id = selectedStores[0].toInt()
            if (selectedStores.size >= 2) {
                request.favorite2_store_id = selectedStores[1].toInt()
            }
        }

        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
            }

            val client = WebAPIClient.get(applicationContext)
            val db = AppDatabase.getDatabase(applicationContext)
            val devicePropertyDao = db.devicePropertyDao()
            val memberDao = db.memberDao()

            // The device and secret keys come from locally stored device properties and are added
            // just before sending.
            request.device_key = devicePropertyDao.getValue("device_key")
            request.secretKey = devicePropertyDao.getValue("secret_key")

            val member = try {
                val response = client.memberRegister(request)
                // A response without a member is treated as invalid rather than proceeding with
                // null fields.
                val memberResult = response.member ?: throw InvalidResponseException("member is null")
                val member = Member(memberResult)
                memberDao.save(member)

                member
            } catch (e: APIException) {
                // Code 1001 is a validation error: its detail messages go into a dialog and the
                // flow stops. Any other API error is rethrown out of the coroutine.
                when (e.code) {
                    // バリデーションエラー
                    1001 -> {
                        withContext(Dispatchers.Main) {
                            ValidationErrorDialog.newInstance(e.getDetailMessages())
                                    .show(supportFragmentManager, "ValidationErrorDialog")
                        }

                        return@launch
                    }

                    else -> throw e
                }
            }

            val movieLoader = MovieLoader(this@FavoriteStoreActivity.applicationContext, client)
            // Waits until movies for the member's corporation code have been loaded before moving
            // on.
            async {
                movieLoader.loadIfNeeded(member.corporationCode!!)
            }.await()

            // 完了画面
            withContext(Dispatchers.Main) {
                dismissProgressDialog()

                val intent = Intent(this@FavoriteStoreActivity, CompleteActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(CompleteActivity.EXTRA_APP_ID, member.appId)
                    putExtra(CompleteActivity.EXTRA_PIN_CODE, member.pinCode)
                    // This assignment replaces the earlier CLEAR_TOP, so the complete screen
                    // starts with a cleared task and the signup screens are removed from the back
                    // stack.
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this@FavoriteStoreActivity).toBundle())
            }
        }
    }

    @Subscribe
    fun onDismissValidationErrorDialog(action: ValidationErrorDialog.OnDismiss) {
        finish()
    }

    companion object {
        /**
         * Intent extra key for the MemberRegisterRequest, read in onCreate for the initial
         * prefecture and in validate to build the submission.
         */
        const val EXTRA_MEMBER_REGISTER_REQUEST = "memberRegisterRequest"
    }
}
