/*
 * Lets the user choose which coupons to use from a RecyclerView list, then starts using them. The
 * adapter binds each row from the coupon data and the selection in CouponViewModel. Every
 * checkbox, count or availability change is posted as an ActionCheckCoupon on the Otto bus. The
 * fragment is registered on the bus only between onResume and onPause; it receives those events
 * and updates the selection. EC and special-shop coupons are exclusive: checking one clears the
 * other selections and sets adapter.selectSpecialshopOrEcFlg, which disables the other rows. The
 * use button then opens an EC or confirm-use dialog, or, for ordinary selections, builds an OTB
 * request on an IO coroutine, saves the returned OTB string and swaps in CouponOtbFragment.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.squareup.otto.Subscribe
import jp.zenvolix.aeon_okaimono.CustomListenerDiscard
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.CouponConfirmUseDialog
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.EcCouponDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.OtbCouponCreateRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import jp.zenvolix.aeon_okaimono.webapi.result.OtbCouponCreateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Relies on inherited viewModel, loadCoupons, changeCouponSelection, getRestrictionCoupons and the
 * loading hooks overridden below.
 */
class CouponSelectFragment : CouponListParentFragment() {
    /**
     * Bus event for a coupon being checked or unchecked; groupNum carries the count chosen in the
     * row (couponSelectNum), not the coupon's own groupNum.
     */
    data class ActionCheckCoupon(
        val coupon: Coupon,
        val isCheck: Boolean,
        val groupNum: Int,
    )

    /**
     * Bus event posted by a row's detail button; onEnterCouponDetail opens that coupon's details.
     */
    data class ActionCouponTerms(val coupon: Coupon)

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: CouponSelectListAdapter

    /**
     * Used by useCoupon for database and web API work; every UI step inside it switches to
     * Dispatchers.Main explicitly.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    class CouponSelectListAdapter(
        val context: Context,
        private val viewModel: CouponViewModel,
    ) :
        RecyclerView.Adapter<ViewHolder>() {

        private val inflater = LayoutInflater.from(context)
        // Formats each coupon's end date with a pattern from string resources in the Japanese
        // locale.
        private val dateFormat = SimpleDateFormat(
            context.getString(R.string.format_coupon_expires),
            Locale.JAPAN
        )

        // Assigning a new list redraws every row; rows are not diffed.
        var coupons: ArrayList<Coupon> = arrayListOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        // Selected count per coupon key; a key missing from the map binds as 1. The minus and plus
        // buttons write here so the count survives rebinding.
        var couponUseNums: HashMap<String, Int> = hashMapOf()
        // True while an EC or special-shop coupon is checked; set by onCheckCoupon and read both
        // when binding rows and by the use button.
        var selectSpecialshopOrEcFlg: Boolean = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.listitem_coupon_list, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return coupons.size
        }

        // Returns null instead of throwing for a position past the end, so onBindViewHolder skips
        // that row.
        fun getItem(position: Int): Coupon? {
            if (position >= coupons.size) return null
            return coupons[position]
        }

        // Rebuilds the whole row state on every bind because holders are reused; order matters,
        // since the in-use and unavailable blocks later override what the selection branches set.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val coupon = getItem(position) ?: return
            val couponDetail = coupon.couponDetail ?: return
            // A var because the minus and plus listeners below capture and change it.
            var couponSelectNum = couponUseNums[coupon.getKey()] ?: 1
            val isCouponFlag = viewModel.isCouponSelected(coupon.getKey())

            Glide.with(holder.image).load(couponDetail.image)
                .transition(DrawableTransitionOptions().transition(R.anim.image_fade_in))
                .placeholder(R.drawable.placeholder_coupon)
                .override(Target.SIZE_ORIGINAL)
                .into(holder.image)

            couponDetail.expirationDatetimeE?.let {
                holder.textExpirationEnd.text = dateFormat.format(it)
            } ?: let {
                holder.textExpirationEnd.text = ""
            }

            if (!TextUtils.isEmpty(couponDetail.subinfo)) {
                holder.textSubinfo.visibility = View.VISIBLE
                holder.textSubinfo.text = couponDetail.subinfo
            } else {
                holder.textSubinfo.visibility = View.GONE
            }

            holder.layoutBtnForSelect.visibility = View.VISIBLE
            holder.buttonCouponDetail.setOnClickListener {
                BusHolder.get().post(ActionCouponTerms(coupon))
            }

            holder.layoutBtnForList.visibility = View.GONE

            // Detach the old listener first, or setting isChecked here would post a check event
            // for whatever coupon this holder showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = isCouponFlag
            holder.layoutCheck.visibility = View.VISIBLE
            holder.imageCouponUsed.visibility = View.GONE
            holder.textCouponUsing.visibility = View.GONE
            holder.textLimitaion.visibility = View.GONE
            holder.layoutOutAvailable.visibility = View.GONE
            // An unavailable coupon shown earlier in this row made the box unclickable.
            holder.checkBox.isClickable = true

            // Three cases: nothing relevant selected, this row is EC/special-shop, or this row is
            // ordinary. Example: with an EC coupon checked, its row stays enabled, another EC row
            // is disabled with a gray box, and every ordinary row is disabled because
            // selectSpecialshopOrEcFlg is true.
            if (viewModel.getSelectedCouponMap().isEmpty() || viewModel.isOnlyUsedCouponSelected()) {
                // 何もクーポンがまだ選択されていない　または 利用済みクーポンのみ選択されている場合
                holder.textLimitaion.visibility = View.GONE
                holder.checkBox.setBackgroundColor(0x00FFFFFF)
                holder.image.isEnabled = true
                holder.checkBox.isEnabled = true
                // Shown unchecked here; a coupon in use today is checked again by the block below.
                holder.checkBox.isChecked = false
            } else if (coupon.isECorSpecialshopCoupon()) {
                // EC・特設クーポンで、もう何かが選択されている場合

                holder.image.isEnabled = isCouponFlag
                holder.checkBox.isEnabled = isCouponFlag
                if (isCouponFlag) {
                    holder.textLimitaion.visibility = View.GONE
                    holder.checkBox.setBackgroundColor(0x00FFFFFF)
                } else {
                    holder.textLimitaion.visibility = View.VISIBLE
                    holder.checkBox.setBackgroundColor(Color.GRAY)
                }
            } else {
                holder.image.isEnabled = !selectSpecialshopOrEcFlg
                holder.checkBox.isEnabled = !selectSpecialshopOrEcFlg
                if (selectSpecialshopOrEcFlg) {
                    holder.textLimitaion.visibility = View.VISIBLE
                    holder.checkBox.setBackgroundColor(Color.GRAY)
                } else {
                    holder.textLimitaion.visibility = View.GONE
                    holder.checkBox.setBackgroundColor(0x00FFFFFF)
                }
            }

            // A coupon marked in use for today is shown checked unless an exclusive coupon is
            // active. The matching state is posted during the bind, so the view model follows what
            // the row shows.
            if (coupon.useFlg == 1 &&
                coupon.availableLabel == Coupon.AvailableLabel.ON_DAY
            ) {
                holder.textCouponUsing.visibility = View.VISIBLE
                holder.textLimitaion.visibility = View.GONE
                holder.image.isEnabled = false
                holder.checkBox.isChecked = !selectSpecialshopOrEcFlg
                if (holder.checkBox.isChecked) {
                    holder.checkBox.setBackgroundColor(0x00FFFFFF)
                } else {
                    holder.checkBox.setBackgroundColor(Color.GRAY)
                }
                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        !selectSpecialshopOrEcFlg,
                        couponSelectNum
                    )
                )
            }

            // An unavailable coupon is shown unchecked and its deselection is posted, so it cannot
            // stay selected in the view model.
            if (!coupon.isAvailable) {
                holder.textCouponUsing.visibility = View.GONE
                holder.textLimitaion.visibility = View.GONE
                holder.image.isEnabled = false
                holder.checkBox.isChecked = false
                holder.checkBox.setBackgroundColor(Color.GRAY)
                holder.checkBox.isClickable = false
                holder.layoutOutAvailable.visibility = View.VISIBLE

                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        false,
                        couponSelectNum
                    )
                )
            }

            // A user toggle posts the new state with the current count, then redraws all rows so
            // the others recompute their enabled state from the new selection.
            holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        isChecked,
                        couponSelectNum
                    )
                )
                notifyDataSetChanged()
            }

            // Tapping the image works like tapping the box; the image is disabled in the cases
            // that block selection, and a disabled view does not run its click listener.
            holder.image.setOnClickListener {
                holder.checkBox.performClick()
            }

            // グループ数
            if (coupon.isSpecialCoupon() && coupon.groupNum!! > 1) {
                holder.layoutSelectNum.visibility = View.VISIBLE

                // Posts the row's check state with its count on every bind, so the count in the
                // view model follows couponUseNums.
                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        holder.checkBox.isChecked,
                        couponSelectNum
                    )
                )
            }
            else{
                holder.layoutSelectNum.visibility = View.GONE
            }
            holder.textGroupNumAll.text = "${coupon.groupNum}"
            holder.textGroupNum.text = "$couponSelectNum"
            holder.buttonMinus.isEnabled = holder.checkBox.isChecked && couponSelectNum > 1
            // Plus stays enabled while the count is below groupNum, capped at 9 when groupNum is
            // 10 or more. Example: groupNum 3 stops at 3; groupNum 12 stops at 9. Both buttons are
            // off while the box is unchecked.
            holder.buttonPlus.isEnabled = holder.checkBox.isChecked && if (coupon.groupNum!! < 10) couponSelectNum < coupon.groupNum!! else couponSelectNum < 9

            // Minus cannot reach 0 because it is disabled at 1. Both listeners change the captured
            // count, store it under the coupon key, post it as checked and refresh only this row's
            // text and buttons instead of rebinding.
            holder.buttonMinus.setOnClickListener {
                couponUseNums[coupon.getKey()] = --couponSelectNum
                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        true,
                        couponSelectNum
                    )
                )
                holder.textGroupNum.text = "$couponSelectNum"
                holder.buttonMinus.isEnabled = holder.checkBox.isChecked && couponSelectNum > 1
                holder.buttonPlus.isEnabled = holder.checkBox.isChecked && if (coupon.groupNum!! < 10) couponSelectNum < coupon.groupNum!! else couponSelectNum < 9
            }
            holder.buttonPlus.setOnClickListener {
                couponUseNums[coupon.getKey()] = ++couponSelectNum
                BusHolder.get().post(
                    ActionCheckCoupon(
                        coupon,
                        true,
                        couponSelectNum
                    )
                )
                holder.textGroupNum.text = "$couponSelectNum"
                holder.buttonMinus.isEnabled = holder.checkBox.isChecked && couponSelectNum > 1
                holder.buttonPlus.isEnabled = holder.checkBox.isChecked && if (coupon.groupNum!! < 10) couponSelectNum < coupon.groupNum!! else couponSelectNum < 9
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)

            // Cancels any pending image load so a late result cannot be drawn into a holder that
            // now shows another coupon.
            Glide.with(context.applicationContext).clear(holder.image)
        }
    }

    /**
     * Looks up each row view once per holder so binding does not search the layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.image)
        val layoutOutAvailable: View = itemView.findViewById(R.id.layout_out_of_available_time)
        val imageCouponUsed: ImageView = itemView.findViewById(R.id.image_coupon_used)
        val textCouponUsing: View = itemView.findViewById(R.id.text_using)
        val textLimitaion: View = itemView.findViewById(R.id.text_limitation)
        val textExpirationEnd: TextView = itemView.findViewById(R.id.text_expiration_end)
        var textSubinfo: TextView = itemView.findViewById(R.id.text_subinfo)
        val layoutBtnForList: View = itemView.findViewById(R.id.layout_button_for_coupon_list)
        val layoutBtnForSelect: View = itemView.findViewById(R.id.layout_button_for_coupon_select)
        val buttonCouponDetail: View = itemView.findViewById(R.id.button_coupon_detail)
        val layoutCheck: View = itemView.findViewById(R.id.layout_check_box)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
        val layoutSelectNum: View = itemView.findViewById(R.id.layout_group_num)
        var textGroupNumAll: TextView = itemView.findViewById(R.id.text_group_num_all)
        val buttonMinus: Button = itemView.findViewById(R.id.button_minus)
        var textGroupNum: TextView = itemView.findViewById(R.id.text_group_num)
        val buttonPlus: Button = itemView.findViewById(R.id.button_plus)
    }

    // @Brief Override Methods
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The adapter reads the activity-scoped CouponViewModel; it is built in onAttach so it
        // already exists when onCreateView attaches it to the list.
        val model: CouponViewModel by activityViewModels()
        adapter = CouponSelectListAdapter(requireContext(), model)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_coupon_select, container, false)


        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        view.findViewById<View>(R.id.button_close).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Passes the adapter's exclusive flag so useCoupon chooses between the dialog path and the
        // OTB path.
        view.findViewById<View>(R.id.button_use_coupon).setOnClickListener {
            this.useCoupon(adapter.selectSpecialshopOrEcFlg)
        }

        // Installs a CustomListenerDiscard as Braze's in-app message listener each time the view
        // is created.
        BrazeInAppMessageManager.getInstance()
            .setCustomInAppMessageManagerListener(CustomListenerDiscard())

        return view
    }

    override fun onResume() {
        super.onResume()

        // Otto delivers only to registered subscribers, so events posted while this fragment is
        // paused do not reach it.
        BusHolder.get().register(this)

        this.updateMessage()

        // Reloads on every resume; the loading hooks below show the loading layer and then rebuild
        // the list.
        this.loadCoupons()
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing on destroy means a later visit starts with no coupon chosen.
        viewModel.clearSelectedCoupons()
    }

    // @Brief Event Callback Methods
    override fun onStartCouponLoading() {
        this.showLoadingLayer()
    }

    /**
     * On load completion the message is refreshed before the list is rebuilt, and only then is the
     * loading layer hidden.
     */
    override fun onCompleteCouponLoading() {
        this.updateMessage()
        this.couponDataSet()

        this.hideLoadingLayer()
    }

    @Subscribe
    fun onCheckCoupon(action: ActionCheckCoupon) {
        // Checking an exclusive coupon clears every selection before changeCouponSelection below
        // adds it back, so this order leaves only the exclusive coupon selected. Unchecking it
        // restores the in-use coupons through selectUseCoupon.
        if (action.coupon.isECorSpecialshopCoupon()) {
            adapter.selectSpecialshopOrEcFlg = action.isCheck
            // EC/特設クーポンが選択されたら他の選択は解除される
            if (action.isCheck) {
                viewModel.clearSelectedCoupons()
            } else {
                this.selectUseCoupon()
            }
        }

        // Only special coupons pass a count; every other coupon is selected without one.
        if (action.coupon.isSpecialCoupon()) {
            this.changeCouponSelection(action.coupon, action.isCheck, action.groupNum)
        } else {
            this.changeCouponSelection(action.coupon, action.isCheck)

        }
    }

    @Subscribe
    fun onEnterCouponDetail(action: ActionCouponTerms) {
        this.openCouponDetail(action.coupon)
    }

    // @Brief Priavte Methods
    /**
     * メッセージを更新します。
     */
    private fun updateMessage() {
        // A null message from the view model is treated as empty, which hides its view.
        val checkCouponMainMessage = viewModel.checkCouponMainMessage ?: ""
        val checkCouponSuppleMessage = viewModel.checkCouponSuppleMessage ?: ""

        // Returns early if called before the view exists or after it is gone.
        val viewMain =
            this.view?.findViewById<TextView>(R.id.text_check_coupon_main_message) ?: return
        val viewSupple =
            this.view?.findViewById<TextView>(R.id.text_check_coupon_supple_message) ?: return

        // A blank message hides its text view; a message shows it again.
        if (!checkCouponMainMessage.isBlank()) {
            viewMain.text = checkCouponMainMessage
            viewMain.visibility = View.VISIBLE
        } else {
            viewMain.visibility = View.GONE
        }

        if (!checkCouponSuppleMessage.isBlank()) {
            viewSupple.text = checkCouponSuppleMessage
            viewSupple.visibility = View.VISIBLE
        } else {
            viewSupple.visibility = View.GONE
        }
    }

    /**
     * クーポンを使用します。
     */
    private fun useCoupon(selectSpecialshopOrEcFlg: Boolean) {
        // On the exclusive path only the first selected coupon is read; if it is neither the EC
        // coupon type nor the specialty-shop category, nothing happens.
        val coupons = viewModel.getSelectedCoupon()
        if (selectSpecialshopOrEcFlg) {
            if (coupons[0].couponDetail?.couponType == Coupon.CouponDetail.CouponType.EC_COUPON) {
                //選択したクーポンがECクーポンの場合、ECクーポンご利用方法ガイドを表示する
                val dialog = EcCouponDialog.newInstance(coupons[0])
                dialog.show(parentFragmentManager, "EcCouponDialog")
            } else if (coupons[0].couponCategory == Coupon.Category.SPECIALTY_SHOP) {
                // 利用確認ダイアログの結果は CouponFragment が受けるので、この画面は閉じる
                CouponConfirmUseDialog.newInstance(coupons).show(parentFragmentManager, "CouponConfirmUseDialog")
                parentFragmentManager.popBackStack()
            }
        } else {
            // 一般クーポンの場合はOTBを表示する

            val client = WebAPIClient.get(requireContext())
            // Two clients: the default one for the token refresh, and one built with the
            // cloudRunBaseUrl key for the OTB call.
            val clientOtb = WebAPIClient.get(requireContext(), "cloudRunBaseUrl")

            val requestData = OtbCouponCreateRequest()
            var otbCouponCreateResult: OtbCouponCreateResult

            // Shown for API error 4501; it cannot be cancelled, and its OK button reloads the
            // coupon list.
            fun showError() {
                AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage("クーポンの有効期限が切れているものがあります。")
                    .setPositiveButton(R.string.button_ok) { _, _ ->
                        this.loadCoupons()
                    }
                    .show()
            }

            // Runs on IO; the progress dialog is first shown on the main thread, followed by a 100
            // ms pause.
            scope.launch {
                // プログレス画面開始
                withContext(Dispatchers.Main) {
                    showProgressDialog()
                    delay(100)
                }

                val context = requireContext()
                val db = AppDatabase.getDatabase(context)
                val devicePropertyDao = db.devicePropertyDao()
                val memberDao = db.memberDao()
                val pref = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = pref.edit()

                val deviceKey = devicePropertyDao.getValue("device_key")
                val secretKey = devicePropertyDao.getValue("secret_key")
                // Without a stored member no request is sent; the dialog is dismissed and the
                // coroutine ends.
                val member = memberDao.load()
                    ?: return@launch withContext(Dispatchers.Main) { dismissProgressDialog() }

                // WebAPI用にデータ整形
                requestData.app_id = member.appId
                requestData.device_key = deviceKey
                requestData.secretKey = secretKey
                // Sends the OTB string saved after the previous successful call, or null if none
                // was saved.
                requestData.before_otb = pref.getString("OTB_STRING", null)

                // 選択中のクーポンをリストに変換
                val coupons = viewModel.getSelectedCouponMap().values


                // Splits the selection: special coupons go with their chosen count (the pair's
                // second value), the others by id only. Example: special coupon with count 2 plus
                // ordinary coupon 15 gives spcoupon=[(id, 2)] and coupon=[15].
                val requestCoupon = arrayListOf<Int>()
                val requestSpcoupon = arrayListOf<OtbCouponCreateRequest.SpcouponIds>()
                if (coupons.isNotEmpty()) {
                    coupons.forEach {
                        // 特設クーポンの場合
                        if (it.first.isSpecialCoupon()) {
                            val spcouponId = it.first.spcouponId!!
                            requestSpcoupon.add(
                                OtbCouponCreateRequest.SpcouponIds(spcouponId, it.second)
                            )
                        } else {
                            //一般クーポンの場合
                            val couponId = it.first.couponId!!
                            requestCoupon.add(couponId)
                        }
                    }
                }

                requestData.coupon = requestCoupon
                requestData.spcoupon = requestSpcoupon

                // otbCouponCreateResult has no initial value; its use after the try compiles
                // because every catch path returns or rethrows.
                try {
                    // アクセストークンを更新
                    client.refreshAccessToken()
                    // 無効クーポンチェック
                    viewModel.invalidateCoupons()
                    delay(100)

                    // OTBを作成
                    otbCouponCreateResult = clientOtb.couponOtbCreate(requestData)

                    // Saves the new OTB string so the next request sends it as before_otb; apply
                    // writes asynchronously.
                    editor.remove("OTB_STRING")
                    editor.putString("OTB_STRING", otbCouponCreateResult.otbString)
                    editor.apply()

                } catch (e: APIException) {
                    // Only 4501 is handled here, by closing the progress dialog and calling
                    // showError; any other API error is rethrown out of the coroutine.
                    when (e.code) {
                        4501 -> {
                            withContext(Dispatchers.Main) {
                                this@CouponSelectFragment.dismissProgressDialog()
                                showError()
                            }
                            return@launch
                        }

                        else -> throw e
                    }
                }

                withContext(Dispatchers.Main) {
                    // プログレス画面終了
                    dismissProgressDialog()

                    // Hands the OTB path and string to the next screen, together with the same id
                    // lists that were sent in the request.
                    BusHolder.get().post(
                        ReplaceFragmentAction(
                            CouponOtbFragment.newInstance(
                                otbCouponCreateResult.otbPath,
                                otbCouponCreateResult.otbString,
                                requestCoupon,
                                requestSpcoupon
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Fills the adapter with the restricted coupon list, or leaves for CouponFragment when the
     * list is empty, then keeps the selection consistent with that list.
     */
    private fun couponDataSet() {
        // 一覧表示用にクーポンデータをセット
        val coupons = this.getRestrictionCoupons(true)
        val couponKeys = arrayListOf<String>()
        if (coupons.isEmpty()) {
            // クーポンがない場合はクーポン画面に戻る
            BusHolder.get().post(
                ReplaceFragmentAction(
                    CouponFragment(),
                    false
                )
            )
        } else {
            coupons.forEach { couponKeys.add(it.getKey()) }
            // 利用中クーポンは選択状態にする
            this.selectUseCoupon()
            // In-use coupons are selected before the list is assigned, because the setter redraws
            // rows that read the selection.
            adapter.coupons = coupons
            //全てのuserNumに"1"をセット
            var userNums = adapter.couponUseNums
            // Resets to 1 only the counts for keys already in the map; coupons without an entry
            // bind as 1 anyway.
            userNums.keys.forEach { userNums[it] = 1 }
            adapter.couponUseNums = userNums

            val keys = this.getSelectedCouponKeys()
            if (keys.isNotEmpty()) {
                // 選択済みのクーポンにリストにないものがあればリストから外す
                keys.forEach {
                    // A key still selected but absent from the new list is deselected, so
                    // useCoupon cannot send it.
                    if (!couponKeys.contains(it)) {
                        viewModel.deselectCoupon(it)
                    }
                }
            }
        }
    }

    /**
     * 利用中のクーポンを選択します。
     */
    private fun selectUseCoupon() {
        // Selects every restricted coupon flagged in use (useFlg 1) with count 1, skipping
        // specialty-shop ones; unlike onBindViewHolder, ON_DAY is not checked here.
        val coupons = this.getRestrictionCoupons(true)
        for (coupon in coupons) {
            if (coupon.couponCategory == Coupon.Category.SPECIALTY_SHOP) continue
            if (coupon.useFlg != 1) continue
            viewModel.selectCoupon(coupon.getKey(), coupon, 1)
        }
    }

    override fun getTransitionStyle(): TransitionStyle {
        return TransitionStyle.SLIDE_UP
    }

    /**
     * Reports false for isShowNavigation; this screen is left through button_close, which pops the
     * back stack.
     */
    override fun isShowNavigation(): Boolean {
        return false
    }
}
