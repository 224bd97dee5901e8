package jp.zenvolix.aeon_okaimono.app.activity

import java.util.Comparator
import jp.zenvolix.aeon_okaimono.webapi.result.Splash

class TopFlgDescendingComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Arguments are swapped for descending topFlg order; a null Splash throws
        // NullPointerException.
        return compareValues((b as Splash?)!!.topFlg, (a as Splash?)!!.topFlg)
    }
}
