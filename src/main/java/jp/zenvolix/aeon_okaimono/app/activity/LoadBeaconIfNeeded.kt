/*
 * Wraps BeaconLoader.loadIfNeeded as a suspendable callable, returning whatever the loader
 * returns.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.BeaconLoader

internal class LoadBeaconIfNeeded(
    private val beaconLoader: BeaconLoader
) {

    suspend operator fun invoke() = beaconLoader.loadIfNeeded()

}
