/*
 * Runs the store-search entry screen, whose buttons lead to keyword search, nearby search or
 * prefecture selection, or ask for the drawer menu to open. Navigation is never done directly: new
 * screens are posted as ReplaceFragmentAction events on the BusHolder bus, and this fragment hears
 * dialog results only while it is registered between onResume and onPause. The nearby and
 * prefecture paths go through checkLocationPermission, which either proceeds, shows a dialog, or
 * requests location permission. onRequestPermissionsResult then stores flags in default
 * SharedPreferences that change what the next tap does. Prefecture choice passes through
 * SelectPrefectureDialog and, for some prefectures, SelectSubclassDialog before the result screen
 * is posted.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.storesearch

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.braze.Braze
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.PermissionSettingDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectPrefectureDialog
import jp.zenvolix.aeon_okaimono.app.dialog.SelectSubclassDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder

class StoreSearchFragment : BaseFragment() {

    /**
     * Created in onCreate and used only to delay navigation posts by 300 ms; onCreate runs before
     * onCreateView, so it is set before any button can be tapped.
     */
    private lateinit var handler : Handler

    /**
     * Codes 2 and 3 are passed to requestPermissions and matched again in
     * onRequestPermissionsResult to pick the follow-up action.
     */
    companion object {
        const val REQUEST_GOTO_KEYWORD = 1
        const val REQUEST_GOTO_NEARBY = 2
        const val REQUEST_GOTO_PREFECTURE = 3
    }

    override fun getAnalyticsEventName(): String? {
        return "shop"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_store_search, container, false)

        root.findViewById<View>(R.id.button_keyword).setOnClickListener {
            startKeywordFragment()
        }

        root.findViewById<View>(R.id.button_nearby).setOnClickListener {
            checkLocationPermission(REQUEST_GOTO_NEARBY)
        }

        root.findViewById<View>(R.id.button_prefecture).setOnClickListener {
            checkLocationPermission(REQUEST_GOTO_PREFECTURE)
        }

        root.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        val context = requireContext()
        // Logged each time the view is created, so a view rebuilt when returning from the back
        // stack logs the event again.
        Braze.getInstance(context).logCustomEvent("店舗検索画面遷移")

        return root
    }

    override fun onResume() {
        super.onResume()
        // The @Subscribe handlers below receive bus events only while this screen is resumed; this
        // registration pairs with the unregister in onPause.
        BusHolder.get().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    private fun startKeywordFragment() {
        // Posts the screen replacement 300 ms later on the handler's thread instead of during the
        // click itself.
        handler.postDelayed({
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchKeywordFragment()))
        }, 300)
    }

    private fun startNearbyFragment() {
        handler.postDelayed({
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchNearByFragment()))
        }, 300)
    }

    /**
     * The chosen prefecture comes back as a bus event and is handled in
     * onEnterSelectPrefectureDialog.
     */
    private fun showSelectPrefectureDialog() {
        SelectPrefectureDialog
            .newInstance(R.string.dialog_message_store_search_select_prefecture_desc, null)
            .show(parentFragmentManager, "SelectPrefectureDialog")
    }

    /**
     * If fine location is granted, the nearby path opens the nearby screen and the prefecture path
     * shows the prefecture dialog. If it is not granted, a stored coarse flag can short-circuit:
     * "nearbyCoarse" shows the settings dialog and "prefectureCoarse" goes straight to the
     * prefecture dialog, with no request in either case. Any other case falls through to the
     * permission request.
     */
    private fun checkLocationPermission(requestCode: Int) {

        // Stops when the fragment is detached, because the requireContext calls below would throw.
        context ?: return

        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Only fine location counts as granted here; a coarse-only grant takes the else branch.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // 近隣店舗からの遷移
                REQUEST_GOTO_NEARBY -> {
                    startNearbyFragment()
                }
                REQUEST_GOTO_PREFECTURE -> {
                    showSelectPrefectureDialog()
                }
            }
        } else {
            when (requestCode) {
                // 近隣店舗からの遷移
                REQUEST_GOTO_NEARBY -> {
                    if (preferences.getBoolean("nearbyCoarse", false)) {
                        PermissionSettingDialog.newInstance(R.string.dialog_message_permission_error_location, false).show(parentFragmentManager, "PermissionErrorDialog")
                        return
                    }
                }
                REQUEST_GOTO_PREFECTURE -> {
                    if (preferences.getBoolean("prefectureCoarse", false)) {
                        showSelectPrefectureDialog()
                        return
                    }
                }
            }
            // Fine and coarse are requested together, and the result returns with the same
            // requestCode. The order of this array fixes the grantResults indexes read later: 0 is
            // fine and 1 is coarse.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                requestCode
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        when (requestCode) {
            // The prefecture dialog is shown at the end whatever the outcome; this branch only
            // records flags. Example: fine is denied, coarse is granted, a rationale can be shown
            // and "prefectureDenied" is unset. Then "prefectureCoarse" becomes true, so the next
            // tap opens the dialog without asking again.
            REQUEST_GOTO_PREFECTURE -> {
                val edit = preferences.edit()
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // 端末の正確な位置情報の許可をOFFした状態で都道府県から店舗を探すボタンをタップした場合
                        //SharedPreferencesに"パーミッション要求済み＆位置情報が選択されていない許可がされている"場合に、フラグをONにする
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            if (!preferences.getBoolean("prefectureDenied", false)) {
                                edit.putBoolean("prefectureCoarse", true)
                                edit.apply()
                            }
                        }
                    } else {
                        // Both are denied and a rationale can be shown, so "prefectureDenied" is
                        // set. That flag then stops "prefectureCoarse" from being set on later
                        // coarse-only grants.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            edit.putBoolean("prefectureDenied", true)
                            edit.apply()
                        }
                    }
                }
                showSelectPrefectureDialog()
            }
            REQUEST_GOTO_NEARBY -> {
                val editor = preferences.edit()
                // 「正確な位置情報」をON
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startNearbyFragment()
                    // 「概算の位置情報」のみON
                } else if (grantResults.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // When no rationale can be shown for fine location, the settings dialog
                    // appears only if a denial was recorded earlier. It returns without setting
                    // "nearbyCoarse".
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // 概算の位置情報を利用する店舗検索ボタンをタップした場合
                        if (preferences.getBoolean("nearbyDenied", false)) {
                            PermissionSettingDialog.newInstance(
                                R.string.dialog_message_permission_error_location, false
                            ).show(parentFragmentManager, "PermissionErrorDialog")
                        }
                        return
                    }
                    // If a rationale can be shown and a denial was recorded earlier, nothing
                    // happens. Otherwise the settings dialog is shown and "nearbyCoarse" is set,
                    // so checkLocationPermission shows that dialog directly next time.
                    if (preferences.getBoolean("nearbyDenied", false)) {
                        return
                    }
                    PermissionSettingDialog.newInstance(
                        R.string.dialog_message_permission_error_location, false
                    ).show(parentFragmentManager, "PermissionErrorDialog")
                    editor.putBoolean("nearbyCoarse", true)
                    editor.apply()
                } else {
                    // Both permissions are denied. If a rationale can be shown, only the denial is
                    // recorded; if not, the settings dialog is shown.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        editor.putBoolean("nearbyDenied", true)
                        editor.apply()
                    }else{
                        PermissionSettingDialog.newInstance(
                            R.string.dialog_message_permission_error_location, false
                        ).show(parentFragmentManager, "PermissionErrorDialog")
                    }
                }
            }
        }
    }

    @Subscribe
    fun onEnterSelectPrefectureDialog(result: SelectPrefectureDialog.SelectPrefectureResult) {
        // A prefecture with subclass codes opens a second dialog to choose one. Otherwise the
        // prefecture screen is posted with the prefecture id alone.
        if (result.prefecture.hasSubclassCode) {
            SelectSubclassDialog.newInstance(result.prefecture.id, null)
                .show(parentFragmentManager, "SelectSubclassDialog")
        } else {
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchPrefectureFragment.newInstance(result.prefecture.id)))
        }
    }

    @Subscribe
    fun onEnterSelectSubclassDialog(result: SelectSubclassDialog.SelectSubclassResult) {
        // The last step of the two-dialog path, passing both the prefecture id and the chosen
        // subclass code.
        BusHolder.get().post(ReplaceFragmentAction(StoreSearchPrefectureFragment.newInstance(result.prefId, result.subclassCode)))
    }

}
