/*
 * Shows the unread-news count on the home badge, and hides the badge for zero or negative counts.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.view.View
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R

internal fun HomeFragment.setNewsBadgeCount(countUnreadMessages: Int) {
    // Does nothing while the fragment has no view.
    val rootView = view ?: return

    val badgeView = rootView.findViewById<TextView>(R.id.badge_news)

    if (countUnreadMessages > 0) {
        badgeView.text = countUnreadMessages.toString()
        badgeView.visibility = View.VISIBLE
    } else {
        badgeView.visibility = View.GONE
    }
}
