/*
 * Records in the app database, by news id, that a news item was closed on the home screen.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.content.Context
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.News

internal fun HomeFragment.storeNewsHomeClosed(context: Context, news: News) {
    AppDatabase.getDatabase(context)
        .newsDao()
        .saveAsHomeClosed(news.id)
}
