/*
 * Shows the top-images loading placeholder and hides the RecyclerView, using GONE so it takes no
 * layout space.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Top Images の表示用処理 */
internal fun HomeFragment.showTopImagesLoading(layoutTopImagesLoading: View, layoutTopImages: RecyclerView) {
    layoutTopImagesLoading.visibility = View.VISIBLE
    layoutTopImages.visibility = View.GONE
}
