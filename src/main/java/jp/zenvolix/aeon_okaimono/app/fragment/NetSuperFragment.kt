package jp.zenvolix.aeon_okaimono.app.fragment

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

/**
 * ネットスーパーのページを表示する。
 */
class NetSuperFragment : CorporationPageFragment(R.layout.fragment_net_super, true, { WebViewUrl.urlNetSuper(it) })
