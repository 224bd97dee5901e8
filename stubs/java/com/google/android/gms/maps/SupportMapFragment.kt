// Stand-in for the map fragment (com.google.android.gms.maps.SupportMapFragment): shows a plain
// light-grey view and hands its GoogleMap to getMapAsync callbacks on the main thread once the view exists.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val pending = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = GoogleMap(view)
        val callbacks = pending.toList()
        pending.clear()
        callbacks.forEach { deliver(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map = null
    }

    /**
     * There is no main-thread check here, though the real method must be called from the main
     * thread.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (map == null) pending.add(callback) else deliver(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { map?.let { callback.onMapReady(it) } }
    }

    companion object {
        @JvmStatic
        fun newInstance(): SupportMapFragment = SupportMapFragment()
    }
}
