/*
 * Chains a tie-breaker onto another Splash comparator: only when it returns zero are splashes
 * ordered by registDatetime, greatest first.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class RegistDatetimeThenComparator(private val comparator: Comparator<Splash>) :
    Comparator<Splash> {
    override fun compare(a: Splash, b: Splash): Int {
        val cmp = comparator.compare(a, b)
        return if (cmp != 0) cmp else compareValues(
            b.registDatetime, a.registDatetime
        )
    }
}
