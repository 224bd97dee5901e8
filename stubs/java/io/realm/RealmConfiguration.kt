// Stand-in for the Realm configuration (io.realm.RealmConfiguration): names the file that the
// stand-in Realm reads (filesDir/default.realm unless name(...) says otherwise).
package io.realm

import java.io.File

class RealmConfiguration private constructor(
    val realmDirectory: File,
    val realmFileName: String,
    val schemaVersion: Long
) {
    val file: File
        get() = File(realmDirectory, realmFileName)

    val path: String
        get() = file.absolutePath

    class Builder {
        private val directory: File
        private var fileName = DEFAULT_REALM_NAME
        private var schemaVersion = 0L

        init {
            val context = Realm.applicationContext
                ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")
            directory = context.filesDir
        }

        /**
         * Empty names are accepted here; the real builder throws.
         */
        fun name(filename: String): Builder = apply { fileName = filename }

        /**
         * Negative versions pass here; the real builder throws.
         */
        fun schemaVersion(schemaVersion: Long): Builder = apply { this.schemaVersion = schemaVersion }

        fun build(): RealmConfiguration = RealmConfiguration(directory, fileName, schemaVersion)
    }

    companion object {
        const val DEFAULT_REALM_NAME = "default.realm"
    }
}
