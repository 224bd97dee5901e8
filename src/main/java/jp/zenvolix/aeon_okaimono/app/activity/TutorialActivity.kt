/*
 * Shows a two-page tutorial pager whose buttons talk to the activity through the Otto event bus.
 * Each inflated page posts a TutorialAction when its next, signup or transition button is tapped.
 * The activity is subscribed only between onResume and onPause, and in response moves the pager to
 * page 2 or starts the profile or transition-input screen with a scene transition.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.signup.ProfileActivity
import jp.zenvolix.aeon_okaimono.app.activity.transition.TransitionInputActivity
import jp.zenvolix.aeon_okaimono.util.BusHolder

class TutorialActivity : BaseActivity() {
    /**
     * Bus events posted by the page buttons; Otto delivers them to subscriber methods whose
     * parameter type matches.
     */
    enum class TutorialAction {
        NEXT
        , SIGNUP
        , TRANSITION
    }

    class TutorialPagerAdapter(
            val context: Context
    ) : PagerAdapter() {
        val inflater: LayoutInflater        = LayoutInflater.from(context)
        /**
         * Page layouts in display order; getCount and instantiateItem both index into this array,
         * so adding a layout adds a page.
         */
        val layouts : Array<Int>            = arrayOf(R.layout.pager_tutorial1, R.layout.pager_tutorial2)

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // The inflated page view itself is the key that instantiateItem returns, so an
            // equality check is enough.
            return view == obj
        }

        override fun getCount(): Int {
            return layouts.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(layouts[position], container, false)
            // The safe calls mean a page layout lacking one of these buttons simply gets no
            // listener for it.
            view.findViewById<View>(R.id.button_next)?.setOnClickListener {
                BusHolder.get().post(TutorialAction.NEXT)
            }
            view.findViewById<View>(R.id.button_signup)?.setOnClickListener {
                BusHolder.get().post(TutorialAction.SIGNUP)
            }
            view.findViewById<View>(R.id.button_transition)?.setOnClickListener {
                BusHolder.get().post(TutorialAction.TRANSITION)
            }
            // The pager adapter contract requires the page to be added to the container here;
            // destroyItem removes it again.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    private lateinit var viewPager  : ViewPager

    /**
     * @inheritdoc
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        viewPager = findViewById(R.id.viewpager)
        viewPager.adapter = TutorialPagerAdapter(this)

        val indicator: TabLayout = findViewById(R.id.pager_indicator)
        indicator.setupWithViewPager(viewPager)
    }

    /**
     * @inheritdoc
     */
    override fun onResume() {
        super.onResume()
        // Registering only while resumed keeps button events from reaching a paused activity.
        BusHolder.get().register(this)
    }

    /**
     * @inheritdoc
     */
    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    @Subscribe
    fun onTutorialAction(
            action  : TutorialAction
    ) {
        if (action == TutorialAction.NEXT) {
            // NEXT always jumps to the second page, index 1, rather than advancing from the
            // current one.
            viewPager.currentItem = 1
        }
        else if (action == TutorialAction.SIGNUP) {
            startActivity(
                    Intent(this, ProfileActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        }
        else if (action == TutorialAction.TRANSITION) {
            startActivity(
                    Intent(this, TransitionInputActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        }
    }

    /**
     * @inheritdoc
     */
    override fun getAnalyticsEventName(): String {
        return "tutorial"
    }
}
