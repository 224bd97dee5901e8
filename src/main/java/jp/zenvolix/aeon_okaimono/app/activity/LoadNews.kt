/*
 * Delegates news loading to the given loader and returns its Boolean result.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.NewsLoader

suspend fun loadNews(newsLoader: NewsLoader): Boolean = newsLoader.load()
