package jp.zenvolix.aeon_okaimono.app.fragment

/** Top Images の表示用処理 */
@Suppress("UNCHECKED_CAST")
class TopImagesComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pairs; only the first value, ascending, decides the order.
        val pair = a as Pair<Int, *>
        val otherPair = b as Pair<Int, *>

        return compareValues(pair.first, otherPair.first)
    }
}
