/*
 * Glide listener that fits a downloaded splash image into an ImageView, or falls back to the
 * default splash layout when no drawable arrives. On success it builds a matrix that scales the
 * image to the view's width and centers it vertically.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * スプラッシュ画像取得時のリクエストリスナ
 * @param layoutDefaultSplash デフォルトのスプラッシュ画像を表示するレイアウト
 * @param imageSplash サーバから取得した画像を表示するImageView
 */
class SplashImageRequestListener(
        private val layoutDefaultSplash: View,
        private val imageSplash: ImageView
) : RequestListener<Drawable> {
    // スプラッシュ画像の読み込み完了時に、画像の幅をImageViewの幅に合わせ、縦方向は中央に寄せる
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        // Returning true tells Glide the event is handled, so it does not set a null drawable on
        // the target; the default layout is shown instead.
        if (resource == null) {
            layoutDefaultSplash.visibility = View.VISIBLE
            imageSplash.visibility = View.GONE
            return true
        }

        // 画像のサイズ
        val imageWidth = resource.intrinsicWidth
        val imageHeight = resource.intrinsicHeight

        // ImageViewのサイズ
        val displayWidth = imageSplash.width
        val displayHeight = imageSplash.height

        // 画像の幅をImageViewの幅に合わせる
        val matrix = Matrix()
        // Example: a 1080x1920 view with a 540x800 image gives scale 2.0, so the image becomes
        // 1600 high and is shifted down (1920 - 1600) / 2 = 160 pixels.
        val imageScale = displayWidth.toFloat() / imageWidth
        matrix.setScale(imageScale, imageScale)
        matrix.postTranslate(0f, ((displayHeight - imageHeight * imageScale) / 2).toFloat())
        imageSplash.imageMatrix = matrix

        // Returning false lets Glide go on to place the drawable in the ImageView.
        return false
    }

    // スプラッシュ画像の読み込み失敗時の処理
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        return false
    }
}
