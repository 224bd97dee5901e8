/*
 * Builds a two-page screen: a ViewPager gets an adapter with a timeline page and a list page, and
 * the TabLayout is linked to it so its tabs and titles come from that adapter. The menu button
 * posts a drawer-open action on the shared bus instead of touching the drawer directly, and a
 * Braze custom event is logged each time the view is created.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.cmmovie

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.braze.Braze
import com.google.android.material.tabs.TabLayout
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder

class CmMovieFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_cm_movie, container, false)
        root.findViewById<ViewPager>(R.id.viewpager).apply {
            // The pages are children of this fragment, so they use childFragmentManager; with the
            // resume-only-current behaviour, only the visible page reaches onResume.
            adapter = CmMoviePagerAdapter(requireContext(), childFragmentManager)
            // The adapter must already be set here, because the tabs are built from its getCount
            // and getPageTitle.
            root.findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(this)
        }
        root.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }
        // This runs on every view creation, so returning to this screen logs the event again.
        Braze.getInstance(requireContext()).logCustomEvent("CM・動画画面遷移")
        return root
    }

    class CmMoviePagerAdapter(
        val context: Context,
        fm: FragmentManager
    ) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        companion object {
            private const val PAGE_TIMELINE = 0
            private const val PAGE_LIST = 1
        }

        /**
         * The count is fixed at two, matching the two page constants.
         */
        override fun getCount(): Int = 2

        /**
         * Position 0 gives the timeline page, and any other position gives the list page.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                PAGE_TIMELINE -> CmMovieTimelineFragment()
                else -> CmMovieListFragment()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                PAGE_TIMELINE -> context.getString(R.string.tab_cm_movie_timeline)
                else -> context.getString(R.string.tab_cm_movie_list)
            }
        }

    }
}
