/*
 * Orders splashes by topFlg, greatest first, by passing the arguments to compareValues in reverse
 * order.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class TopFlgDescendingComparator : Comparator<Splash> {
    override fun compare(a: Splash, b: Splash): Int {
        return compareValues(b.topFlg, a.topFlg)
    }
}
