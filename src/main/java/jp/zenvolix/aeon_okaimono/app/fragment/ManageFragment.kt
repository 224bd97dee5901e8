package jp.zenvolix.aeon_okaimono.app.fragment

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

/**
 * 運営会社のページを表示する。
 */
class ManageFragment : CorporationPageFragment(R.layout.fragment_manage, false, { WebViewUrl.urlManage(it) })
