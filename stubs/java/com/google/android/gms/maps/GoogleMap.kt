// Stand-in for the map (com.google.android.gms.maps.GoogleMap): keeps its camera and markers and calls
// the app's listeners on the main thread; nothing is drawn.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val view: View?) {

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker?): Boolean
    }

    private val handler = Handler(Looper.getMainLooper())
    private var onCameraMoveListener: OnCameraMoveListener? = null
    private var onMarkerClickListener: OnMarkerClickListener? = null

    /** 地図上のマーカー(テスト確認用) */
    val markers: MutableList<Marker> = ArrayList()

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    val projection: Projection
        get() {
            val density = view?.resources?.displayMetrics?.density ?: 1f
            val w = view?.width?.takeIf { it > 0 }?.div(density) ?: DEFAULT_WIDTH_DP
            val h = view?.height?.takeIf { it > 0 }?.div(density) ?: DEFAULT_HEIGHT_DP
            return Projection(cameraPosition, w, h)
        }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
        handler.post { onCameraMoveListener?.onCameraMove() }
    }

    /**
     * Jumps straight to the new camera as moveCamera does, whereas the real map animates over
     * time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markers.add(marker)
        return marker
    }

    fun clear() = markers.clear()

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        onCameraMoveListener = listener
    }

    /**
     * A false return triggers no default centring or info window here, unlike the real map.
     */
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    /** テスト・実行用: マーカーのタップ */
    fun clickMarkerForTest(marker: Marker): Boolean = onMarkerClickListener?.onMarkerClick(marker) ?: false

    private companion object {
        const val DEFAULT_WIDTH_DP = 360f
        const val DEFAULT_HEIGHT_DP = 300f
    }
}
