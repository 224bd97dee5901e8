/*
 * Syncs the news table with the server list by id, updating items that exist, inserting new ones
 * and deleting those the server no longer returns. Items are numbered by their position in the
 * fetched list. loadIfNeeded skips the fetch while the timestamp saved under data key 4 is less
 * than an hour old.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context

import java.util.Date
import java.util.HashMap

import jp.zenvolix.aeon_okaimono.db.entity.News

class NewsLoader(context: Context, client: WebAPIClient) : AbstractLoader(context, client) {

    companion object {
        // 読み込み間隔（1時間以内ならスキップ）
        private const val LOAD_EXPIRES = 1 * 60 * 60 * 1000L // 1時間
    }


    suspend fun load(): Boolean {
        val stocksResult = client.newsStocks()
        val recentList = stocksResult.news

        val dao = db.newsDao()

        db.runInTransaction {
            val storedList = dao.loadAll()

            // Any stored item still left in this map after the loop is missing from the server
            // list and gets deleted below.
            val newsMap = HashMap<Long, News>()
            for (news in storedList) {
                newsMap[news.id] = news
            }

            var order = 1
            // A null server list is treated as empty, so every stored item is deleted.
            for (news in recentList ?: emptyList()) {
                if (newsMap.containsKey(news.id)) {
                    // Removing the item from the map keeps it from being deleted. Order follows
                    // the fetch position, so the third fetched item gets order 3.
                    val update = newsMap.remove(news.id) ?: continue
                    update.update(news, order)
                    dao.update(update)
                } else {
                    dao.insert(News(news, order))
                }
                order++
            }

            for (remove in newsMap.values) {
                dao.delete(remove)
            }

            // Only the timestamp matters here, because loadIfNeeded reads nothing else for key 4.
            saveDataVersion(4, null, null, null, Date())
        }

        return true
    }


    suspend fun loadIfNeeded(): Boolean {
        val lastUpdate = getLastUpdate(4)
        // If the last update was 30 minutes ago, 1,800,000 ms is less than 3,600,000 ms, so the
        // load is skipped. With no stored timestamp, it always loads.
        if (null != lastUpdate && System.currentTimeMillis() - lastUpdate.time < LOAD_EXPIRES) {
            return false
        }

        return load()
    }

}
