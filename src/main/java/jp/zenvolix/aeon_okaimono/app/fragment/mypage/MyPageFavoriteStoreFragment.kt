/*
 * A fragment that lets the user pick favorite stores in one prefecture, optionally narrowed to a
 * subclass, and hands the picked ids back to its target fragment. onViewCreated seeds the
 * prefecture and the selected ids from the arguments. setPrefecture then resets the selection,
 * sets the selection limit, refreshes the pulldowns and calls updateStores. updateStores queries
 * the app database on the IO scope and re-checks the selected rows on the main thread. Dialog
 * results arrive through Otto subscriptions that are live only between onResume and onPause, and
 * validate reports the selection through onActivityResult.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.squareup.otto.Subscribe
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.SelectPrefectureDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectSubclassDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * favoriteStore list for selecting
 */
class MyPageFavoriteStoreFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Database queries run on this IO scope, and each result switches to Dispatchers.Main before
     * it touches any view.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun getTransitionStyle(): TransitionStyle {
        return TransitionStyle.SLIDE
    }

    /**
     * Upper bound on selectedStores: setPrefecture sets it to 2 when the prefecture allows two
     * stores, otherwise 1.
     */
    private var maxSelection:Int = 1

    internal lateinit var favoriteStoreAdapter : FavoriteStoreAdapter
    internal lateinit var listView : ListView
    private lateinit var pulldownPrefecture : TextView
    private lateinit var pulldownSubclass : TextView
    private lateinit var textCanSelect2Stores : TextView
    private lateinit var buttonRegister : View

    private lateinit var prefectureManager : PrefectureManager
    /**
     * Stays null until the first setPrefecture call, which makes that first call always apply its
     * prefecture.
     */
    private var prefId : Int? = null
    internal var subClassCode : Int? = null

    /**
     * Store aeonIds in the order they were picked, oldest first; onItemClick drops index 0 when
     * the limit is exceeded, and subclass changes keep the list.
     */
    val selectedStores = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefectureManager = PrefectureManager(requireContext())
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_mypage_favorite_store, container, false)
        listView = v.findViewById(R.id.listview)
        favoriteStoreAdapter = FavoriteStoreAdapter(requireContext())
        listView.adapter = favoriteStoreAdapter
        // Checked state is driven by hand so it mirrors selectedStores; each add or remove is
        // paired with setItemChecked.
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.onItemClickListener = this

        //add listheader
        val listHeader = inflater.inflate(R.layout.listheader_mypage_favorite_store, listView, false)
        pulldownPrefecture = listHeader.findViewById<TextView>(R.id.pulldown_prefecture).apply {
            setOnClickListener {
                // The chosen prefecture comes back over the bus to onSelectPrefecture.
                SelectPrefectureDialog.newInstance(R.string.dialog_message_signup_select_living_prefecture, prefId).show(parentFragmentManager, "SelectPrefectureDialog")
            }
        }
        pulldownSubclass = listHeader.findViewById<TextView>(R.id.pulldown_subclass).apply {
            setOnClickListener {
                // The subclass dialog opens only once a prefecture is known.
                prefId?.let { prefId ->
                    SelectSubclassDialog.newInstance(prefId, subClassCode).show(parentFragmentManager, "SelectSubclassDialog")
                }
            }
        }
        textCanSelect2Stores = listHeader.findViewById<TextView>(R.id.text_can_select_2stores)
        // The header is added as non-selectable and takes list position 0, so adapter index i
        // appears at list position i + 1.
        listView.addHeaderView(listHeader, null, false)

        //add listfooter
        val listFooter = inflater.inflate(R.layout.listfooter_mypage_favorite_store, listView, false)
        buttonRegister = listFooter.findViewById<View>(R.id.button_register).apply {
            setOnClickListener { validate() }
        }
        listView.addFooterView(listFooter, null, false)

        v.findViewById<View>(R.id.button_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // set extras
        val args = requireArguments()
        //prefectureId
        val prefId = args.getInt(ARG_PREF_ID)
        val prefecture = prefectureManager.getPrefecture(prefId)
        // prefId is still null here, so this runs fully and clears selectedStores; the argument
        // ids must be added after it or they would be wiped.
        setPrefecture(prefecture)
        //stores
        args.getIntArray(ARG_FAVORITE_STORES)?.let { array ->
            array.forEach {
                selectedStores.add(it.toLong())
            }
        }
        // For prefectures with subclasses, the lowest subclass code among the passed stores
        // replaces the default subclass. For example, stores in subclasses 5 and 3 open on
        // subclass 3.
        if (prefecture.hasSubclassCode) {
            args.getIntArray(ARG_FAVORITE_STORES)?.let { intArray ->
                scope.launch {
                    val db = AppDatabase.getDatabase(requireContext())
                    val storeDao = db.storeDao()
                    val subclasses = mutableListOf<Int>()
                    intArray.forEach {
                        // One lookup per passed id; stores whose subclassCode is null add nothing.
                        val store = storeDao.findByAeonId(it)
                        store.subclassCode?.let { subclasses.add(it) }
                    }
                    if (subclasses.isNotEmpty()) {
                        subclasses.sort()
                        withContext(Dispatchers.Main) {
                            subClassCode = subclasses[0]
                            updateSubclassPulldown()
                            updateStores()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering here means dialog results are delivered only while the fragment is resumed;
        // onPause unregisters.
        BusHolder.get().register(this)
        updateRegisterButtonEnabled()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    /**
     * id is the adapter's getItemId, that is the store's aeonId, so selection is tracked by store
     * rather than by row. Tapping a selected store unchecks it; tapping a new one adds it and
     * trims the oldest picks beyond maxSelection. With a limit of 2 and [10, 20], tapping 30
     * leaves [20, 30].
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (selectedStores.contains(id)) {
            listView.setItemChecked(position, false)
            selectedStores.remove(id)
        }
        else {
            selectedStores.add(id)
            listView.setItemChecked(position, true)
            //はみ出して選択されているものを解除
            while ( selectedStores.size > maxSelection ) {
                // getPositionById returns -1 when the dropped store is not in the shown list, such
                // as a store from another subclass; then it only leaves selectedStores.
                val index = favoriteStoreAdapter.getPositionById(selectedStores.removeAt(0))
                if ( index != -1 ) {
                    //headerviewの分1つずれる.
                    listView.setItemChecked(index+1, false)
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
        // Re-selecting the same prefecture changes nothing, keeping the current selection and
        // subclass.
        if ( prefId == null || prefId != prefecture.id ) {
            prefId = prefecture.id
            //clear stored data
            selectedStores.clear()

            if (prefecture.hasSubclassCode) {
                prefectureManager.getSubclasses(prefecture).let { subclasses ->
                    if (subclasses.isNotEmpty()) {
                        // Defaults to the first subclass. Otherwise subClassCode keeps its old
                        // value, which updateStores ignores when the prefecture has no subclass
                        // codes.
                        subClassCode = subclasses[0].code
                    }
                }
            }

            maxSelection =  if (prefecture.select2Stores) 2 else 1
            updatePrefecturePulldown()
            updateSubclassPulldown()
            updateStores()
            updateRegisterButtonEnabled()
        }
    }

    private fun updatePrefecturePulldown() {
        val prefecture = prefId?.let{prefectureManager.getPrefecture(it)}
        pulldownPrefecture.text = prefecture?.name
        // Store-count hint uses INVISIBLE so the header keeps its height when the hint is hidden.
        pulldownSubclass.visibility = if(prefecture?.hasSubclassCode==true) View.VISIBLE else View.GONE
        textCanSelect2Stores.visibility = if(prefecture?.select2Stores==true) View.VISIBLE else View.INVISIBLE
    }

    @Subscribe
    fun onSelectSubclass(result: SelectSubclassDialog.SelectSubclassResult) {
        // selectedStores is kept, so stores from several subclasses of one prefecture can be
        // combined.
        subClassCode = result.subclassCode
        updateSubclassPulldown()
        updateStores()
    }
    fun updateSubclassPulldown() {
        // Cleared first so the text stays empty when no subclass matches the code.
        pulldownSubclass.text = null
        prefId?.let { prefId ->
            val prefecture = prefectureManager.getPrefecture(prefId)
            subClassCode?.let { subClassCode ->
                prefectureManager.getSubclass(prefecture, subClassCode)?.let {
                    pulldownSubclass.text = it.name
                }
            }
        }

    }

    fun updateStores() {
        // Returns silently when the fragment is detached or no prefecture has been set yet.
        val context = context ?: return
        val prefId = prefId ?: return
        val prefecture = prefectureManager.getPrefecture(prefId)
        scope.launch{
            val db = AppDatabase.getDatabase(context)
            // Falls back to the whole prefecture when it has subclasses but no code is chosen yet.
            val stores = if (prefecture.hasSubclassCode && subClassCode != null) {
                db.storeDao().findByPrefIdAndSubclassCode(prefId, subClassCode!!)
            } else {
                db.storeDao().findByPrefId(prefId)
            }
            withContext(Dispatchers.Main) {
                favoriteStoreAdapter.stores = stores

                //prefectureを跨いで選択してきたものを選択状態にしておく
                for ( storeId in selectedStores ) {
                    val index = favoriteStoreAdapter.getPositionById(storeId)
                    if ( index != -1 ) {
                        //headerviewの分1つずれる.
                        listView.setItemChecked(index + 1, true)
                    }
                }
            }
        }
    }

    private fun updateRegisterButtonEnabled() {
        buttonRegister.isEnabled = selectedStores.isNotEmpty()
    }

    private fun validate() {
        // Repeats the button's enabled rule as a guard.
        if (selectedStores.size < 1) {
            return
        }
        // The fragment pops itself first; with no target fragment, nothing is reported.
        parentFragmentManager.popBackStack()
        val target = targetFragment ?: return
        val intent = Intent().apply {
            putExtra(RESULT_PREF_ID, prefId)
            putExtra(RESULT_FAVORITE_STORES, selectedStores.map { it.toInt() }.toIntArray() )
        }
        // Calls the target's onActivityResult directly with RESULT_OK. The result keys equal the
        // argument keys, and the ids go back as Ints, the same form newInstance takes.
        target.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
    }

    companion object {
        const val ARG_PREF_ID = "prefId"
        const val ARG_FAVORITE_STORES = "favoriteStores"
        const val RESULT_PREF_ID = "prefId"
        const val RESULT_FAVORITE_STORES = "favoriteStores"

        fun newInstance(prefId:Int, favoriteStores:IntArray): MyPageFavoriteStoreFragment {
            val args = Bundle().also{
                it.putInt(ARG_PREF_ID, prefId)
                it.putIntArray(ARG_FAVORITE_STORES, favoriteStores)
            }
            return MyPageFavoriteStoreFragment().also { it.arguments = args }
        }
    }

    /**
     * Shows store names, or a single disabled placeholder row when the list is empty, which
     * isNoStorePref tracks.
     */
    class FavoriteStoreAdapter(context: Context) : BaseAdapter() {
        private val inflater = LayoutInflater.from(context)

        var isNoStorePref = false
        var stores: List<Store> = emptyList()
            set(stores){
                isNoStorePref = stores.isEmpty()
                field = stores
                notifyDataSetChanged()
            }

        override fun getItemViewType(position: Int): Int {
            // The placeholder uses its own view type so a recycled store TextView is never handed
            // back for it.
            return if (isNoStorePref) 1 else 0
        }

        override fun getViewTypeCount(): Int {
            return 2
        }


        override fun isEnabled(position: Int): Boolean {
            return !isNoStorePref
        }


        override fun getItem(position: Int): Store? {
            return stores.getOrNull(position)
        }

        /**
         * Returns the store's aeonId, which hasStableIds declares stable; the placeholder gives 0
         * and a store without aeonId gives -1.
         */
        override fun getItemId(position: Int): Long {
            if (isNoStorePref) {
                return 0
            }
            return getItem(position)?.aeonId?.toLong() ?: -1
        }

        fun getPositionById(aeonId: Long) : Int {
            // In the no-store state the one placeholder row holds no store, so no id has a
            // position.
            if (isNoStorePref) {
                return -1
            }
            // Linear scan returning the first match's adapter index, without the header offset
            // that callers add.
            stores.forEachIndexed() { index, store ->
                if(store.aeonId?.toLong() == aeonId) {
                    return index
                }
            }
            return -1
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getCount(): Int {
            if (isNoStorePref) {
                return 1
            }
            return stores.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            if (isNoStorePref) {
                return inflater.inflate(R.layout.listitem_favorite_store_no_store, parent, false)
            }

            // convertView is reused only for store rows, and the cast relies on the row layout's
            // root being a TextView.
            val view = (convertView ?: inflater.inflate(R.layout.listitem_favorite_store, parent, false)) as TextView
            view.text = getItem(position)?.name
            return view
        }

    }
}
