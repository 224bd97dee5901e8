/*
 * Builds the fixed web page addresses that the app opens. Some of them append a corporation code
 * or a store id to the path. All members are companion functions, so they are called on the class
 * without creating an instance.
 */
package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.db.entity.Member.CorporationCode

public class WebViewUrl {
    public companion object {
        /**
         * The corporation code is interpolated exactly as given, with no URL escaping.
         */
        public fun urlManage(corporationCode: String): String {
            return "https://pages.example/page/manage/${corporationCode}"
        }

        public fun urlNetSuper(corporationCode: String): String {
            return "https://pages.example/page/netsuper/${corporationCode}"
        }

        public fun urlOnlineStore(corporationCode: String): String {
            return "https://pages.example/page/onlinestore/${corporationCode}"
        }

        /**
         * The id is appended as its decimal text, so 42 gives a path ending in flyer/42.
         */
        public fun urlFlyer(aeonId: Int): String {
            return "https://pages.example/page/flyer/${aeonId}"
        }

        /**
         * Returns a stamp page only for the two corporation codes matched below. Any other code
         * gives null, which callers must handle.
         */
        public fun urlStampEmpty(corporationCode: String): String? {
            return when (corporationCode) {
                CorporationCode.AEON_RETAIL -> "https://retail.example/otoku/app/stamp/"
                CorporationCode.AEON_HOKKAIDO -> "https://north-retail.example/stamp_app/"
                else -> null
            }
        }

        public fun urlBarcode(): String {
            return "https://pages.example/page/barcode/"
        }

        public fun urlContact(): String {
            return "https://pages.example/page/contact/"
        }

        public fun urlFaq(): String {
            return "https://pages.example/page/faq/"
        }

        /**
         * Differs from urlFaq only by the missing trailing slash, so the two strings are not
         * equal.
         */
        public fun urlFaqAlt(): String {
            return "https://pages.example/page/faq"
        }

        public fun urlTerms(): String {
            return "https://pages.example/page/terms/"
        }
    }
}
