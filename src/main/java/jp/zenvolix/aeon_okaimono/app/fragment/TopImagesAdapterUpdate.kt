/*
 * Assigns the given banner cards to the adapter's topImages, keeping their order.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import com.braze.models.cards.BannerImageCard

/** Top Images の表示用処理 */
internal fun HomeFragment.updateTopImages(sortedTopImages: List<BannerImageCard>) {
    adapter.topImages = sortedTopImages
}
