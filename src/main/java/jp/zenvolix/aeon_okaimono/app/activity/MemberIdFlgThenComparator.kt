package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class MemberIdFlgThenComparator<T>(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val cmp = comparator.compare(a, b)
        // Descending memberIdFlg decides only when the wrapped comparator returns zero.
        return if (cmp != 0) cmp else compareValues(
            (b as Splash?)!!.memberIdFlg, (a as Splash?)!!.memberIdFlg
        )
    }
}
