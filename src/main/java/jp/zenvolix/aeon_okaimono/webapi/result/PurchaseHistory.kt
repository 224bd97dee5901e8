package jp.zenvolix.aeon_okaimono.webapi.result

import java.io.Serializable

/**
 * 購入履歴結果
 *
 * @property processDate 処理日付
 * @property purchaseText 店舗名/購入履歴リスト
 */
data class PurchaseHistory(
    var processDate: String?,
    var purchaseText: String?
): Serializable
