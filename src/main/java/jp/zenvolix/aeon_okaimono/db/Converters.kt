/*
 * Room type converters that store Date as epoch milliseconds and store IntArray, List<String> and
 * List<Int> as comma-joined text, with null passing through as null in both directions.
 */
package jp.zenvolix.aeon_okaimono.db

import androidx.room.TypeConverter

import java.util.Date

class Converters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun intArrayToString(intArray: IntArray?): String? {
        return intArray?.joinToString(",")
    }

    @TypeConverter
    fun stringToIntArray(string: String?): IntArray? {
        // "1,2,3" becomes [1,2,3], an empty string becomes null rather than an empty array, and a
        // piece that is not a number throws NumberFormatException.
        return string?.let { if (it.isNotEmpty()) it.split(",").map { s -> s.toInt() }.toIntArray() else null }
    }

    @TypeConverter
    fun stringListToString(strings: List<String>?): String? {
        return strings?.joinToString(",")
    }

    @TypeConverter
    fun stringToStringList(string: String?): List<String>? {
        // There is no empty check here, so "" reads back as a one-element list holding "".
        return string?.split(",")
    }

    @TypeConverter
    fun intListToString(ints: List<Int>?): String? {
        return ints?.joinToString(",")
    }

    @TypeConverter
    fun stringToIntList(string: String?): List<Int>? {
        return string?.let { if (it.isNotEmpty()) it.split(",").map { s -> s.toInt() } else null }
    }

}
