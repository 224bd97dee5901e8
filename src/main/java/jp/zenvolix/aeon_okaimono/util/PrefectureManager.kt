/*
 * Builds fixed lookup tables of areas, prefectures and subclasses once, in the constructor, by
 * reading names from the Android string resources of the given context. Each area covers a block
 * of prefecture ids through an inclusive start/end range. getPrefectures and getAreaByPrefectureId
 * both depend on those ranges lining up with prefecture ids 1 to 47. Subclasses are tied only to
 * prefecture id 1, and every subclass query goes through getSubclasses. Any other prefecture
 * therefore gets an empty list, -1 start and end codes, and null lookups.
 */
package jp.zenvolix.aeon_okaimono.util

import android.content.Context
import jp.zenvolix.aeon_okaimono.R

/**
 * 都道府県マネージャ
 *
 * @param context コンテキスト
 */
class PrefectureManager(val context: Context) {
    /**
     * 都道府県データ
     *
     * @param id        ID
     * @param name      名前
     * @param select2Stores 2店舗選択可能
     * @param hasSubclassCode サブクラス分類コードあり
     */
    data class Prefecture(
        val id: Int,
        val name: String,
        val select2Stores: Boolean = false,
        val hasSubclassCode: Boolean = false
    )

    /**
     * 地方データ
     *
     * @param id          ID
     * @param name        名前
     * @param prefIdStart 開始都道府県ID
     * @param prefIdEnd   終了都道府県ID
     */
    data class Area(val id: Int, val name: String, val prefIdStart: Int, val prefIdEnd: Int)

    /**
     * サブクラス分類データ
     *
     * @param code 分類コード
     * @param name 名前
     */
    data class Subclass(val code: Int, val name: String)

    /**
     * 地方データ一覧
     */
    val areas: List<Area> = listOf(
        Area(1, context.getString(R.string.area_name1), 1, 1),
        Area(2, context.getString(R.string.area_name2), 2, 7),
        Area(3, context.getString(R.string.area_name3), 8, 14),
        Area(4, context.getString(R.string.area_name4), 15, 23),
        Area(5, context.getString(R.string.area_name5), 24, 30),
        Area(6, context.getString(R.string.area_name6), 31, 35),
        Area(7, context.getString(R.string.area_name7), 36, 39),
        Area(8, context.getString(R.string.area_name8), 40, 46),
        Area(9, context.getString(R.string.area_name9), 47, 47)
    )

    /**
     * 地名一覧を取得
     *
     * @return 地名一覧
     */
    fun getAreaNames() : Array<String> = areas.map { it.name }.toTypedArray()

    /**
     * 開始地方IDを取得
     *
     * @return 開始地方ID
     */
    fun getAreaStart() : Int = areas[0].id

    /**
     * 終了地方IDを取得
     *
     * @return 終了地方ID
     */
    fun getAreaEnd() : Int = areas[areas.size - 1].id

    /**
     * 地方データを取得
     *
     * @param id 地方ID
     */
    fun getArea(id: Int) : Area? {
        // Scans the nine areas in list order. Area ids are unique in the table, so the first match
        // is the only match.
        for (area in areas) {
            if (area.id == id) return area
        }
        // An id outside 1..9, such as 0 or 10, returns null rather than throwing, unlike
        // getPrefecture.
        return null
    }

    /**
     * 都道府県から地方データを取得
     *
     * @param prefId 都道府県ID
     */
    fun getAreaByPrefectureId(prefId: Int) : Area? {
        for (area in areas) {
            // Both ends of each range are inclusive, so prefId 7 matches area 2 (2..7) and prefId
            // 8 matches area 3 (8..14). The ranges neither overlap nor leave gaps across 1..47, so
            // exactly one area matches any id in that span.
            if (area.prefIdStart <= prefId && prefId <= area.prefIdEnd) return area
        }
        // A prefId below 1 or above 47 falls in no range and gives null.
        return null
    }

    /**
     * 都道府県データ一覧
     */
    private val prefectures: List<Prefecture> = listOf(
        Prefecture(1, context.getString(R.string.pref_name1), true, true),
        Prefecture(2, context.getString(R.string.pref_name2)),
        Prefecture(3, context.getString(R.string.pref_name3)),
        Prefecture(4, context.getString(R.string.pref_name4)),
        Prefecture(5, context.getString(R.string.pref_name5)),
        Prefecture(6, context.getString(R.string.pref_name6)),
        Prefecture(7, context.getString(R.string.pref_name7)),
        Prefecture(8, context.getString(R.string.pref_name8)),
        Prefecture(9, context.getString(R.string.pref_name9)),
        Prefecture(10, context.getString(R.string.pref_name10)),
        Prefecture(11, context.getString(R.string.pref_name11)),
        Prefecture(12, context.getString(R.string.pref_name12)),
        Prefecture(13, context.getString(R.string.pref_name13)),
        Prefecture(14, context.getString(R.string.pref_name14)),
        Prefecture(15, context.getString(R.string.pref_name15)),
        Prefecture(16, context.getString(R.string.pref_name16)),
        Prefecture(17, context.getString(R.string.pref_name17)),
        Prefecture(18, context.getString(R.string.pref_name18)),
        Prefecture(19, context.getString(R.string.pref_name19)),
        Prefecture(20, context.getString(R.string.pref_name20)),
        Prefecture(21, context.getString(R.string.pref_name21)),
        Prefecture(22, context.getString(R.string.pref_name22)),
        Prefecture(23, context.getString(R.string.pref_name23)),
        Prefecture(24, context.getString(R.string.pref_name24)),
        Prefecture(25, context.getString(R.string.pref_name25)),
        Prefecture(26, context.getString(R.string.pref_name26)),
        Prefecture(27, context.getString(R.string.pref_name27)),
        Prefecture(28, context.getString(R.string.pref_name28)),
        Prefecture(29, context.getString(R.string.pref_name29)),
        Prefecture(30, context.getString(R.string.pref_name30)),
        Prefecture(31, context.getString(R.string.pref_name31)),
        Prefecture(32, context.getString(R.string.pref_name32)),
        Prefecture(33, context.getString(R.string.pref_name33)),
        Prefecture(34, context.getString(R.string.pref_name34)),
        Prefecture(35, context.getString(R.string.pref_name35)),
        Prefecture(36, context.getString(R.string.pref_name36)),
        Prefecture(37, context.getString(R.string.pref_name37)),
        Prefecture(38, context.getString(R.string.pref_name38)),
        Prefecture(39, context.getString(R.string.pref_name39)),
        Prefecture(40, context.getString(R.string.pref_name40)),
        Prefecture(41, context.getString(R.string.pref_name41)),
        Prefecture(42, context.getString(R.string.pref_name42)),
        Prefecture(43, context.getString(R.string.pref_name43)),
        Prefecture(44, context.getString(R.string.pref_name44)),
        Prefecture(45, context.getString(R.string.pref_name45)),
        Prefecture(46, context.getString(R.string.pref_name46)),
        Prefecture(47, context.getString(R.string.pref_name47))
    )

    /**
     * 都道府県データ一覧を取得
     *
     * @param area 地方データ
     * @return 都道府県データ一覧
     */
    fun getPrefectures(area: Area) : List<Prefecture> =
        prefectures.filter { it.id >= area.prefIdStart && it.id <= area.prefIdEnd }

    /**
     * 都道府県データを取得
     *
     * @param id 都道府県ID
     * @return 都道府県データ
     */
    fun getPrefecture(id: Int) : Prefecture {
        // Linear scan over the 47 entries; id 13 returns the thirteenth entry.
        for (pref in prefectures) {
            if (pref.id == id) return pref
        }
        // An unknown id throws IllegalArgumentException here, while getArea and getSubclass return
        // null instead. Callers should keep ids between getPrefectureStart and getPrefectureEnd.
        throw IllegalArgumentException("invalid prefecture id")
    }

    /**
     * 都道府県名一覧を取得
     *
     * @return 都道府県名一覧
     */
    fun getPrefectureNames() : Array<String> = prefectures.map { it.name }.toTypedArray()

    /**
     * 開始都道府県IDを取得
     *
     * @return 開始都道府県ID
     */
    fun getPrefectureStart() : Int = prefectures[0].id

    /**
     * 終了都道府県IDを取得
     *
     * @return 終了都道府県ID
     */
    fun getPrefectureEnd() : Int = prefectures[prefectures.size - 1].id

    /**
     * サブクラス分類データ一覧
     */
    private val subclasses: List<Subclass> = listOf(
        Subclass(1, context.getString(R.string.subclass_name1)),
        Subclass(2, context.getString(R.string.subclass_name2)),
        Subclass(3, context.getString(R.string.subclass_name3)),
        Subclass(4, context.getString(R.string.subclass_name4)),
        Subclass(5, context.getString(R.string.subclass_name5)),
        Subclass(6, context.getString(R.string.subclass_name6)),
        Subclass(7, context.getString(R.string.subclass_name7)),
    )

    /**
     * サブクラス分類一覧を取得
     *
     * @param prefecture 都道府県データ
     * @return サブクラス分類一覧
     */
    fun getSubclasses(prefecture: Prefecture) : List<Subclass> {
        // This tests the id, not the hasSubclassCode flag. Prefecture 1 is the only entry with
        // that flag set, but changing the flag alone would not change what this returns.
        if (prefecture.id == 1) return subclasses
        // Every other prefecture gets an empty list. That is what makes getSubclassStart and
        // getSubclassEnd return -1 and getSubclass return null for them.
        return listOf()
    }

    /**
     * サブクラス分類名一覧を取得
     *
     * @param prefecture 都道府県データ
     * @return サブクラス分類名一覧
     */
    fun getSubclassNames(prefecture: Prefecture) : Array<String> =
        getSubclasses(prefecture).map { it.name }.toTypedArray()

    /**
     * 開始サブクラス分類コードを取得
     *
     * @return 開始サブクラス分類コード
     */
    fun getSubclassStart(prefecture: Prefecture) : Int {
        val subclasses = getSubclasses(prefecture)
        // The empty check must come before indexing, since subclasses[0] on an empty list would
        // throw. -1 cannot clash with a real code, because codes start at 1.
        if (subclasses.isEmpty()) {
            return -1 // 対象データなし
        }
        // For prefecture 1 this returns 1, the code of the first entry.
        return subclasses[0].code
    }

    /**
     * 終了サブクラス分類コードを取得
     *
     * @return 終了サブクラス分類コード
     */
    fun getSubclassEnd(prefecture: Prefecture) : Int {
        val subclasses = getSubclasses(prefecture)
        // Same guard as in getSubclassStart; without it, size - 1 would be -1 and the index would
        // throw.
        if (subclasses.isEmpty()) {
            return -1 // 対象データなし
        }
        // Takes the last entry in list order, not the largest code. For prefecture 1 both are 7.
        return subclasses[subclasses.size - 1].code
    }

    /**
     * サブクラス分類データを取得
     *
     * @param prefecture  都道府県データ
     * @param subclassCode サブクラス分類コード
     * @return サブクラス分類データ
     */
    fun getSubclass(prefecture: Prefecture, subclassCode: Int) : Subclass? {
        // Goes through getSubclasses, so a valid code asked for on any prefecture but 1 still
        // finds nothing. For prefecture 1, code 3 returns the third entry.
        for (subclass in getSubclasses(prefecture)) {
            if (subclass.code == subclassCode) return subclass
        }
        // Returns null for a code outside 1..7, or for any code when the prefecture has no
        // subclasses.
        return null
    }
}
