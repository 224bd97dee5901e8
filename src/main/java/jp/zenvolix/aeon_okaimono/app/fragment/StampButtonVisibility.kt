/*
 * Hides the stamp button for AEON_RYUKYU members and shows it for every other corporation code.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.view.View
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.db.entity.Member

internal fun HomeFragment.applyMember(member: Member) {
    if (member.corporationCode == Member.CorporationCode.AEON_RYUKYU) {
        // Skipped silently if the view or button is absent.
        view?.findViewById<View>(R.id.button_stamp)?.visibility = View.GONE
    } else {
        view?.findViewById<View>(R.id.button_stamp)?.visibility = View.VISIBLE
    }
}
