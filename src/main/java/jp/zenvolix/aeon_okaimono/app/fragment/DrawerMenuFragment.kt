/*
 * Builds the navigation drawer's menu. Each item, when tapped, posts a request on the shared event
 * bus to swap in a screen and then a request to close the drawer; whichever code listens on that
 * bus does the actual swapping. While the fragment is resumed it stays registered on the bus, so
 * member-info change events trigger a recheck of whether the social-media item should be shown.
 * That recheck reads the stored member and its corporation code on an IO coroutine, then switches
 * to the main thread to set the item's visibility. The footer shows the installed app's version
 * name.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.squareup.otto.Subscribe
import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.MemberInfoChangedAction
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.cmmovie.CmMovieFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.app.fragment.sns.SnsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DrawerMenuFragment: BaseFragment() {
    /**
     * Background scope used only by updateSnsVisibility for the database reads; all view changes
     * happen after switching to Dispatchers.Main.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_drawer_menu, container, false)
        // Every item posts the replace action before CLOSE, so bus subscribers get the new-screen
        // request first; each tap creates a fresh fragment instance.
        v.findViewById<View>(R.id.menu_item_mypage).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(MyPageFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_favorite_store).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(FavoriteStoreFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_store_search).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_net_super).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(NetSuperFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_online_store).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(OnlineStoreFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_sns).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(SnsFragment.newInstance()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_cm_movie).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(CmMovieFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_transition).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(HowToTransitionFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_faq).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(FaqFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_contact).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(ContactFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_manage).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(ManageFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }
        v.findViewById<View>(R.id.menu_item_terms).setOnClickListener {
            BusHolder.get().post(ReplaceFragmentAction(TermsFragment()))
            BusHolder.get().post(MainActivity.DrawerMenuAction.CLOSE)
        }

        // Fills the footer from a format string resource with the installed package's version
        // name.
        v.findViewById<TextView>(R.id.text_version_name).text = getString(R.string.format_version_name, getAppVersionName())
        // Sets the listener on the shared in-app message manager instance each time this view is
        // created, replacing any listener set earlier.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(CustomListenerDisplayNow())
        return v
    }

    override fun onResume() {
        super.onResume()
        // Registering in onResume and unregistering in onPause limits event delivery to the
        // resumed period; the visibility is refreshed here because changes posted while paused are
        // never delivered to this fragment.
        BusHolder.get().register(this)
        updateSnsVisibility()
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    /**
     * Otto calls this for each MemberInfoChangedAction posted while the fragment is registered.
     */
    @Subscribe
    fun onMemberInfoChanged(action: MemberInfoChangedAction) {
        updateSnsVisibility()
    }

    private fun updateSnsVisibility() {
        scope.launch {
            val context = requireContext()
            val db = AppDatabase.getDatabase(context)
            val memberDao = db.memberDao()
            val snsUrlDao = db.snsUrlDao()
            var member = memberDao.load()
            // True only when a member row exists, its corporation code is non-null, and at least
            // one SNS URL is stored for that code. For example, with no stored member the chain
            // yields null, the elvis gives false, and the item becomes GONE.
            val snsVisibility = member?.corporationCode?.let { corporationCode ->
                snsUrlDao.loadByCorporationCode(corporationCode).isNotEmpty()
            } ?: false
            // メインスレッドで実施する処理を記載する
            withContext(Dispatchers.Main) {
                // Skips the update if the view was destroyed while the query ran.
                val rootView = view ?: return@withContext
                rootView.findViewById<View>(R.id.menu_item_sns).visibility = if (snsVisibility) View.VISIBLE else View.GONE
            }
        }
    }

    private fun getAppVersionName(): String? {
        // Returns null when there is no host activity, because the safe call on activity stops
        // before getPackageInfo runs.
        val packageInfo = activity?.packageManager?.getPackageInfo(activity?.packageName!!, 0)
        return packageInfo?.versionName
    }

}
