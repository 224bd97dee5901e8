/*
 * Passes the important news and the home-title news list to updateNewsView unchanged.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import jp.zenvolix.aeon_okaimono.db.entity.News

internal fun HomeFragment.showNewsView(importantNews: News?, homeTitleNews: List<News>) {
    updateNewsView(importantNews, homeTitleNews)
}
