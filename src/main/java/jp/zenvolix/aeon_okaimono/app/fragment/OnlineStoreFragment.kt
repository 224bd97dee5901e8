package jp.zenvolix.aeon_okaimono.app.fragment

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

/**
 * オンラインストアのページを表示する。
 */
class OnlineStoreFragment : CorporationPageFragment(R.layout.fragment_online_store, true, { WebViewUrl.urlOnlineStore(it) })
