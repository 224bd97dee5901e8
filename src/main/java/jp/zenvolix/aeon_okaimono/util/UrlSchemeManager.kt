/*
 * Maps an incoming URI to an app screen. matches tries each Scheme in list order; a Scheme needs
 * an exact scheme and host, and then tries its Paths in order. A Path's regex must match the whole
 * URI path, and its digit capture groups become the params of the PathMatch it returns. The first
 * match wins, and null means no entry matched.
 */
package jp.zenvolix.aeon_okaimono.util

import android.net.Uri

class UrlSchemeManager {

    enum class PathName {
        HOME,
        NEWS,
        COUPON_LIST,
        COUPON_DETAIL,
        COUPON_GET,
        COUPON_CAT_DRINK,
        COUPON_CAT_SNACK,
        COUPON_CAT_FOOD_OTHER,
        COUPON_CAT_HOME_FASHION,
        COUPON_CAT_DAILY_GOODS,
        COUPON_CAT_BEAUTY,
        COUPON_CAT_EC_NETSUPER,
        COUPON_CAT_SPECIALITY_SHOP,
        STAMP_LIST,
        STAMP_DETAIL,
        STAMP_DETAIL_ROYAL,
        STORE,
        STORE_DETAIL,
        MYPAGE,
        CAMPAIGN_LIST,
        CAMPAIGN_DETAIL,
        FLYER,
        BEACON,
    }

    /**
     * params holds the capture groups in order. The app-scheme path "/coupon/42/" gives
     * COUPON_DETAIL with params ["42"].
     */
    class PathMatch internal constructor(val pathName: PathName, val params: List<String>) {
        fun getParam(index: Int): String? {
            // An index past the end gives null instead of throwing.
            return if (index < params.size) params[index] else null
        }

        fun getIntParam(index: Int): Int? {
            // toInt throws NumberFormatException when a captured number is too big for Int, such
            // as 3000000000.
            return getParam(index)?.toInt()
        }

        /**
         * The default is used only when the param is absent. A call such as getIntParam(0)
         * resolves to the one-argument overload above and returns Int?, so the default has to be
         * passed explicitly.
         */
        fun getIntParam(index: Int, defaultValue: Int = 0): Int {
            return getParam(index)?.toInt() ?: defaultValue
        }
    }

    /**
     * Each whole path is matched exactly, trailing slash included, so the flyer screen is listed
     * both with and without the slash. One screen can have several patterns: "/coupon/list/" and
     * "/spcoupon/list/" both give COUPON_LIST, while the https host uses "/coupon/" for that list.
     * Host names are compared as exact strings.
     */
    private var schemes: List<Scheme> = listOf(
        // my app scheme
        Scheme("shop-app", "coupon.shop-app.example", listOf(
            Path(PathName.HOME, "/home/"),
            Path(PathName.NEWS, "/news/"),
            Path(PathName.COUPON_LIST, "/coupon/list/"),
            Path(PathName.COUPON_DETAIL, "/coupon/(\\d+)/"),
            Path(PathName.COUPON_LIST, "/spcoupon/list/"),
            Path(PathName.COUPON_DETAIL, "/spcoupon/(\\d+)/"),

            Path(PathName.COUPON_GET, "/couponget/(\\d+)/"),
            Path(PathName.COUPON_CAT_DRINK, "/coupon/drink/"),
            Path(PathName.COUPON_CAT_SNACK, "/coupon/snack/"),
            Path(PathName.COUPON_CAT_FOOD_OTHER, "/coupon/foodother/"),
            Path(PathName.COUPON_CAT_DAILY_GOODS, "/coupon/daily/"),
            Path(PathName.COUPON_CAT_HOME_FASHION, "/coupon/homefashion/"),
            Path(PathName.COUPON_CAT_BEAUTY, "/coupon/beauty/"),
            Path(PathName.COUPON_CAT_EC_NETSUPER, "/coupon/ecnetsuper/"),
            Path(PathName.COUPON_CAT_SPECIALITY_SHOP, "/coupon/special/"),

            Path(PathName.STAMP_LIST, "/stamp/list/"),
            Path(PathName.STAMP_DETAIL, "/stamp/(\\d+)/beauty"),
            Path(PathName.STAMP_DETAIL, "/stamp/(\\d+)/"),

            Path(PathName.STORE, "/store/"),
            Path(PathName.STORE_DETAIL, "/store/(\\d+)/"),
            Path(PathName.MYPAGE, "/mypage/"),
            Path(PathName.MYPAGE, "/setting/"),

            Path(PathName.CAMPAIGN_LIST, "/campaign/list/"),
            Path(PathName.CAMPAIGN_DETAIL, "/campaign/(\\d+)/"),
            Path(PathName.STAMP_DETAIL_ROYAL, "/stamp/(\\d+)/royal"),

            Path(PathName.FLYER, "/flyer/"),
            Path(PathName.FLYER, "/flyer"),

            Path(PathName.BEACON, "/beacon/")
        )),

        // https
        Scheme("https", "app2.shop-app.example", listOf(
            Path(PathName.HOME, "/home/"),
            Path(PathName.NEWS, "/news/"),

            Path(PathName.COUPON_LIST, "/coupon/"),
            Path(PathName.COUPON_DETAIL, "/coupon/(\\d+)/"),
            Path(PathName.COUPON_GET, "/couponget/(\\d+)/"),
            Path(PathName.COUPON_CAT_DRINK, "/coupon/drink/"),
            Path(PathName.COUPON_CAT_SNACK, "/coupon/snack/"),
            Path(PathName.COUPON_CAT_FOOD_OTHER, "/coupon/foodother/"),
            Path(PathName.COUPON_CAT_DAILY_GOODS, "/coupon/daily/"),
            Path(PathName.COUPON_CAT_HOME_FASHION, "/coupon/homefashion/"),
            Path(PathName.COUPON_CAT_BEAUTY, "/coupon/beauty/"),
            Path(PathName.COUPON_CAT_EC_NETSUPER, "/coupon/ecnetsuper/"),
            Path(PathName.COUPON_CAT_SPECIALITY_SHOP, "/coupon/special/"),

            Path(PathName.CAMPAIGN_LIST, "/campaign/"),
            Path(PathName.CAMPAIGN_DETAIL, "/campaign/(\\d+)/"),
            Path(PathName.STAMP_DETAIL_ROYAL, "/stamp/(\\d+)/royal"),

            Path(PathName.FLYER, "/flyer/"),
            Path(PathName.STAMP_LIST, "/stamp/list/"),
            Path(PathName.BEACON, "/beacon/")
        )),

        Scheme("https", "shop-app-dev-exp.example", listOf(
            Path(PathName.COUPON_GET, "/couponget/(\\d+)/")
        )),

        Scheme("https", "shop-app-dev.example", listOf(
            Path(PathName.COUPON_GET, "/couponget/(\\d+)/")
        )),
    )

    /**
     * Returns the first match over all schemes. A URI with an unlisted scheme or host, or with an
     * unmatched path, gives null.
     */
    fun matches(uri: Uri): PathMatch? {
        for (scheme in schemes) {
            val pathMatch = scheme.matches(uri)
            if (pathMatch != null) {
                return pathMatch
            }
        }
        return null
    }

    private data class Scheme(val scheme: String, val host: String?, val paths: List<Path>) {
        internal fun matches(uri: Uri): PathMatch? {
            // Both scheme and host have to equal this entry's values before any path is tried.
            if (uri.scheme != scheme || uri.host != host) {
                return null
            }
            for (path in paths) {
                val pathMatch = path.matches(uri)
                if (pathMatch != null) {
                    return pathMatch
                }
            }
            return null
        }
    }

    private data class Path(val name: PathName, val pathPattern: String) {
        internal fun matches(uri: Uri): PathMatch? {
            // Uri.getPath returns the decoded path, and it is null for opaque URIs such as
            // mailto:, which therefore never match.
            val path = uri.path
            if (path == null) {
                return null
            }
            // The anchors force the pattern to cover the whole path. The query and fragment are
            // not part of the path, so "/coupon/12/?x=1" still matches the coupon detail pattern.
            val match = Regex("^$pathPattern$").find(path)

            if (match == null) {
                return null
            }
            return PathMatch(
                name,
                match.destructured.toList()
            )
        }
    }
}
