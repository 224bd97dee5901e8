/*
 * Swaps the top-images area from its loading placeholder to the RecyclerView, the reverse of
 * showTopImagesLoading.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Top Images の表示用処理 */
internal fun HomeFragment.showTopImagesContent(layoutTopImagesLoading: View, layoutTopImages: RecyclerView) {
    layoutTopImagesLoading.visibility = View.GONE
    layoutTopImages.visibility = View.VISIBLE
}
