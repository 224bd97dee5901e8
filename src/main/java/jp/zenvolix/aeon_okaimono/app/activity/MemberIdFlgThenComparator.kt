/*
 * Chains a tie-breaker onto another Splash comparator: only when it returns zero are splashes
 * ordered by memberIdFlg, greatest first.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class MemberIdFlgThenComparator(private val comparator: Comparator<Splash>) : Comparator<Splash> {
    override fun compare(a: Splash, b: Splash): Int {
        val cmp = comparator.compare(a, b)
        return if (cmp != 0) cmp else compareValues(
            b.memberIdFlg, a.memberIdFlg
        )
    }
}
