/*
 * Holds the integer codes exchanged with the API: card type numbers, member gender values and
 * error codes.
 */
package jp.zenvolix.aeon_okaimono.webapi

/**
 * APIの定数群
 */
class APIConstants {
    companion object {
        // 通常カードの値
        /** イオンカード */
        const val CARD_TYPE_AEON_CARD = 1
        /** イオンカード/WAON一体型カード */
        const val CARD_TYPE_AEON_CARD_WITH_WAON = 2
        /** WAONカード */
        const val CARD_TYPE_WAON_CARD = 3
        /** WAONポイントカード */
        const val CARD_TYPE_WAON_POINT_CARD = 4
    }

    /** 会員性別の種類 */
    enum class Gender(val value: Int) {
        /**
         * Code that converts these should use value rather than ordinal; MAN has ordinal 0 but
         * value 1.
         */
        MAN(1),
        WOMAN(2),
        UNANSWERED(3);
    }

    /** エラーコード */
    class ErrorCode {
        companion object {
            /** アクセストークンエラー */
            const val ACCESS_TOKEN_ERROR = 401
            /** 別端末ログインエラー */
            const val LOGIN_OTHER_DEVICE = 1401
        }
    }
}
