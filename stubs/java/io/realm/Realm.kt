// Stand-in for the Realm database (io.realm.Realm), whose native library cannot load on a desktop JVM.
// The real file format is binary; this stand-in reads the file the configuration names as JSON instead:
// an object with one array per class name, each row an object of field values, e.g.
//   {"us_user_data": [{"key": "device_key", "value": "..."}, {"key": "secret_key", "value": "..."}]}
// Rows are turned into the RealmObject subclass by setting its fields by reflection.
package io.realm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class Realm private constructor(val configuration: RealmConfiguration, private val data: JSONObject) : Closeable {

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(readRows(clazz))

    override fun close() {}

    private fun <E : RealmModel> readRows(clazz: Class<E>): List<E> {
        val rows = data.optJSONArray(clazz.simpleName) ?: JSONArray()
        return (0 until rows.length()).map { i ->
            val row = rows.getJSONObject(i)
            clazz.getDeclaredConstructor().newInstance().also { item ->
                fieldsOf(clazz).filter { row.has(it.name) }.forEach { field ->
                    field.isAccessible = true
                    field.set(item, valueOf(row, field))
                }
            }
        }
    }

    private fun fieldsOf(clazz: Class<*>): List<Field> =
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .toList()

    private fun valueOf(row: JSONObject, field: Field): Any? {
        if (row.isNull(field.name)) return null
        return when (field.type) {
            String::class.java -> row.getString(field.name)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> row.getInt(field.name)
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> row.getLong(field.name)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> row.getBoolean(field.name)
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> row.getDouble(field.name)
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> row.getDouble(field.name).toFloat()
            else -> row.get(field.name)
        }
    }

    companion object {
        @Volatile
        internal var applicationContext: Context? = null

        @JvmStatic
        fun init(context: Context) {
            applicationContext = context.applicationContext ?: context
        }

        /** 設定のファイルを JSON として読む。ファイルが無ければ空のデータベースとして開く */
        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            val file = configuration.file
            val text = if (file.exists()) file.readText() else ""
            return Realm(configuration, if (text.isBlank()) JSONObject() else JSONObject(text))
        }
    }
}
