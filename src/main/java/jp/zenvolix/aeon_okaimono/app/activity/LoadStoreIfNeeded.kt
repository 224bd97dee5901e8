/*
 * Wraps StoreLoader.loadIfNeeded as a suspendable callable, returning whatever the loader returns.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.StoreLoader

internal class LoadStoreIfNeeded(
    private val storeLoader: StoreLoader
) {

    suspend operator fun invoke() = storeLoader.loadIfNeeded()

}
