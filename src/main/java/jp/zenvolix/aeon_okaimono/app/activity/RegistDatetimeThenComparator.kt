package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class RegistDatetimeThenComparator<T>(private val comparator: Comparator<Any?>) :
    Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val cmp = comparator.compare(a, b)
        // Descending registDatetime decides only on a tie; compareValues ranks null lowest, so it
        // sorts last.
        return if (cmp != 0) cmp else compareValues(
            (b as Splash?)!!.registDatetime, (a as Splash?)!!.registDatetime
        )
    }
}
