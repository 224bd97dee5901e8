/*
 * Holds one process-wide Otto Bus that every get() call returns.
 */
package jp.zenvolix.aeon_okaimono.util

import com.squareup.otto.Bus

class BusHolder {

    companion object {
        private val bus: Bus = Bus()

        fun get() : Bus {
            return bus
        }
    }
}
