package jp.zenvolix.aeon_okaimono.app.fragment

/** Top Images の表示用処理 */
class TopImagesComparator : Comparator<Pair<Int, *>> {
    override fun compare(pair: Pair<Int, *>, otherPair: Pair<Int, *>): Int {
        // Only the first value of each Pair, ascending, decides the order.
        return compareValues(pair.first, otherPair.first)
    }
}
