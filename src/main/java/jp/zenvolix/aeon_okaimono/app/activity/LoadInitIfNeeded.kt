package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.InitLoader

internal class LoadInitIfNeeded(
    private val initLoader: InitLoader,
    private val jsonVersion: String,
    private val jsonPath: String
) {

    /**
     * Both values are passed to the loader unchanged.
     */
    suspend operator fun invoke() = initLoader.loadIfNeeded(jsonVersion, jsonPath)

}
