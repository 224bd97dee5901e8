/*
 * Defines the Room database stored in the file "main" at schema version 8, with twelve entity
 * tables and Converters registered for Date, list and array columns. getDatabase builds one
 * process-wide instance on first use and attaches the migration chain from 1→2 up to 7→8, so an
 * older database file on the device is upgraded one step at a time. The abstract DAO getters are
 * implemented by Room's generated subclass and are reached through the instance that getDatabase
 * returns.
 */
package jp.zenvolix.aeon_okaimono.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import jp.zenvolix.aeon_okaimono.db.dao.BeaconUUIDDao
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCampaignDao
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCouponDao
import jp.zenvolix.aeon_okaimono.db.dao.DataVersionDao
import jp.zenvolix.aeon_okaimono.db.dao.DevicePropertyDao
import jp.zenvolix.aeon_okaimono.db.dao.MemberDao
import jp.zenvolix.aeon_okaimono.db.dao.MovieDao
import jp.zenvolix.aeon_okaimono.db.dao.NewsDao
import jp.zenvolix.aeon_okaimono.db.dao.SnsUrlDao
import jp.zenvolix.aeon_okaimono.db.dao.SplashDao
import jp.zenvolix.aeon_okaimono.db.dao.StoreDao
import jp.zenvolix.aeon_okaimono.db.dao.TopImageDao
import jp.zenvolix.aeon_okaimono.db.entity.*

@Database(
    entities = [
        News::class,
        Member::class,
        Store::class,
        TopImage::class,
        SnsUrl::class,
        ConfirmedCoupon::class,
        ConfirmedCampaign::class,
        Splash::class,
        BeaconUUID::class,
        Movie::class,
        DeviceProperty::class,
        DataVersion::class,
    ],
    version = 8,
)
@TypeConverters(value = [Converters::class])
abstract class AppDatabase : RoomDatabase() {

    companion object {
        /**
         * Volatile makes the instance written inside the synchronized getDatabase visible to other
         * threads.
         */
        @Volatile
        private var database: AppDatabase? = null

        /**
         * Room runs every migration from the version on disk up to 8, in order; a version-5 file
         * runs 5→6, 6→7 and then 7→8. After the last step, the schema must match the version-8
         * entities, or Room fails when it opens the database.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add column
                database.execSQL("ALTER TABLE `News` ADD COLUMN `homeClosed` INTEGER")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Dropping and recreating SnsUrl discards any rows it held; the table comes back
                // with an autoincrement id and non-null type and corporationCode.
                database.execSQL("DROP TABLE `SnsUrl`")
                database.execSQL("CREATE TABLE IF NOT EXISTS `SnsUrl` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `corporationCode` TEXT NOT NULL, `url` TEXT)")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS makes this a no-op when the table already exists, so the same
                // statement in the 5→6 and 6→7 steps does not fail.
                database.execSQL("CREATE TABLE IF NOT EXISTS `ConfirmedCampaign` (`campaignId` INTEGER NOT NULL, `entryState` INTEGER, `entryPossibleCount` INTEGER, PRIMARY KEY(`campaignId`))")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // All Splash columns are nullable, and id is the primary key.
                database.execSQL("CREATE TABLE IF NOT EXISTS `Splash` (`id` INTEGER, `imageUrl` TEXT, `genders` TEXT, `ages` TEXT, `cards` TEXT, `dispDatetimeS` INTEGER, `dispDatetimeE` INTEGER, `corporationCode` TEXT, `companyCode` TEXT, `dispCount` INTEGER, `dispSeconds` INTEGER, `topFlg` INTEGER, `registDatetime` INTEGER, `dispNowCount` INTEGER, PRIMARY KEY(`id`))")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `ConfirmedCampaign` (`campaignId` INTEGER NOT NULL, `entryState` INTEGER, `entryPossibleCount` INTEGER, PRIMARY KEY(`campaignId`))")
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `ConfirmedCampaign` (`campaignId` INTEGER NOT NULL, `entryState` INTEGER, `entryPossibleCount` INTEGER, PRIMARY KEY(`campaignId`))")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // BeaconUUID is keyed by its uuid text, so each UUID is stored only once.
                database.execSQL("CREATE TABLE IF NOT EXISTS `BeaconUUID` (`uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))")
            }
        }

        // Synchronized, so threads calling it together share one instance. The application
        // context is kept, not a screen's.
        @Synchronized
        fun getDatabase(context: Context) : AppDatabase {
            // The database is built only while the instance is null; later calls return the cached
            // instance and ignore their context argument.
            database = database
                ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "main")
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                    )
                    .build()
            // Non-null here, because the assignment above has just stored either the cached or the
            // new instance.
            return database!!
        }
    }

    // Room generates the bodies of these getters, one per DAO.
    abstract fun memberDao() : MemberDao
    abstract fun storeDao() : StoreDao
    abstract fun beaconUUIDDao() : BeaconUUIDDao
    abstract fun newsDao() : NewsDao
    abstract fun splashDao() : SplashDao
    abstract fun topImageDao() : TopImageDao
    abstract fun confirmedCampaignDao() : ConfirmedCampaignDao
    abstract fun confirmedCouponDao() : ConfirmedCouponDao
    abstract fun movieDao() : MovieDao
    abstract fun snsUrlDao() : SnsUrlDao
    abstract fun devicePropertyDao() : DevicePropertyDao
    abstract fun dataVersionDao() : DataVersionDao
}
