/*
 * Runs every DAO of AppDatabase against a real SQLite file under Robolectric, and checks an
 * upgrade from a hand-built version-1 file. All DAO calls go through io() on a single-thread
 * executor, because Room by default rejects queries on the main thread. setUp and tearDown clear
 * the private cached instance by reflection, so getDatabase builds a new one each time; tearDown
 * closes that instance before clearing it. Each test fetches its DAOs on the test thread and runs
 * all its calls and assertions in one io block.
 */
package jp.zenvolix.aeon_okaimono.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import jp.zenvolix.aeon_okaimono.db.entity.BeaconUUID
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.db.entity.News
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconUUIDResult
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The database as the app opens it (AppDatabase.getDatabase, file "main"), used off the main thread
 * as the app's coroutines do.
 */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test has its own worker thread, shut down in
     * tearDown.
     */
    private val exec = Executors.newSingleThreadExecutor()

    /**
     * Waits at most 30 s. A failed assertion inside the block reaches the test wrapped in an
     * ExecutionException, and a hung query ends in a TimeoutException.
     */
    private fun <T> io(block: () -> T): T = exec.submit(Callable(block)).get(30, TimeUnit.SECONDS)

    /** getDatabase caches one instance per process; each test starts from its own file. */
    private fun resetCachedDatabase() {
        // Sets the static field to null; the name must match the field in AppDatabase, or
        // getDeclaredField throws NoSuchFieldException.
        AppDatabase::class.java.getDeclaredField("database").apply { isAccessible = true }.set(null, null)
    }

    @Before
    fun setUp() = resetCachedDatabase()

    @After
    fun tearDown() {
        // Closed before clearing, so the file handle does not outlive the cached reference.
        AppDatabase.getDatabase(context).close()
        resetCachedDatabase()
        exec.shutdown()
    }

    /**
     * Only appId and token vary; the other positional values are fixed, so the round-trip checks
     * compare against them.
     */
    private fun member(appId: String, token: String) = Member(
        appId, 1, intArrayOf(101, 202), 1, token, Date(1_700_000_000_000), null, null, 0, null, "1234",
        "1990", "04", 2, null, 1, 1, 0, 1, 0, 1, null, listOf("C1", "C2"), "0105", 13, 30, 13)

    /**
     * sendDatetime is the fixed base plus the id, the title is "t<id>", and readFlg starts at 0,
     * so every row is unread.
     */
    private fun news(id: Long, type: Int, sortOrder: Int, homeFixFlg: Int? = 1) = News(
        id, type, null, null, null, null, 0, Date(1_700_000_000_000 + id), "t$id", "b$id", null, null,
        null, null, null, homeFixFlg, 1, sortOrder, 0)

    /**
     * The phone number ends in the id, e.g. 100 gives "03-0000-100", which the search by
     * "%0000-100%" relies on.
     */
    private fun store(aeonId: Int, name: String, prefId: Int, subclass: Int?, lat: Double, lng: Double) = Store(
        aeonId, name, "カナ$aeonId", null, "東京都$aeonId", prefId, "東京都", "03-0000-$aeonId", null, lat, lng,
        null, null, "0105", null, null, null, subclass)

    @Test
    fun deviceKeysAndProperties() {
        val dao = AppDatabase.getDatabase(context).devicePropertyDao()
        io {
            // No key exists before the first save.
            assertNull(dao.getValue("device_key"))
            dao.saveDeviceKeyAndSecretKey("dk1", "sk1")
            assertEquals("dk1", dao.getValue("device_key"))
            assertEquals("sk1", dao.getValue("secret_key"))
            // Saving again overwrites (registration after an unregister) instead of failing on the key.
            dao.saveDeviceKeyAndSecretKey("dk2", "sk2")
            assertEquals("dk2" to "sk2", dao.getValue("device_key") to dao.getValue("secret_key"))
            dao.saveProperty("firebase_token", "t1")
            // saveProperty returns the row it stored, with the new value.
            assertEquals("t2", dao.saveProperty("firebase_token", "t2").propertyValue)
            assertEquals("t2", dao.getValue("firebase_token"))

            // Logout from another device / unregister: only the two keys go.
            dao.deleteDeviceKeyAndSecretKey()
            assertNull(dao.getValue("device_key"))
            assertNull(dao.getValue("secret_key"))
            assertEquals("t2", dao.getValue("firebase_token"))
        }
    }

    @Test
    fun memberSaveKeepsTheOneMember() {
        val dao = AppDatabase.getDatabase(context).memberDao()
        io {
            assertNull(dao.load())
            dao.save(member("11112222333344", "tokenA"))
            // A new token for the same member, then a membership brought from another phone.
            dao.save(member("11112222333344", "tokenB"))
            assertEquals("tokenB", dao.load()!!.accessToken)
            // A different appId replaces the previous member rather than adding a second one, so
            // load() returns the newest.
            dao.save(member("99998888777766", "tokenC"))
            val loaded = dao.load()!!
            assertEquals("99998888777766", loaded.appId)
            assertEquals("tokenC", loaded.accessToken)
            assertArrayEquals(intArrayOf(101, 202), loaded.favoriteStores)
            assertEquals(listOf("C1", "C2"), loaded.companyCodes)
            assertEquals(Date(1_700_000_000_000), loaded.expiredDate)
            assertNull(loaded.registeredAt)
            dao.deleteAll()
            assertNull(dao.load())
        }
    }

    @Test
    fun dataVersionSaveKeepsOneRowPerType() {
        val db = AppDatabase.getDatabase(context)
        val dao = db.dataVersionDao()
        io {
            assertNull(dao.loadByType(3))
            // Type is the table's primary key, so each type has at most one row whatever its
            // subType.
            dao.save(3, "0105", "v1", "/movie_0105.json", Date(1000))
            assertEquals("v1", dao.loadByTypeAndSubType(3, "0105")!!.version)
            // Inside a loader's transaction, as MovieLoader saves it.
            db.runInTransaction { dao.save(3, "5200", "v2", "/movie_5200.json", Date(2000)) }
            val saved = dao.loadByType(3)!!
            assertEquals(listOf("5200", "v2", "/movie_5200.json"), listOf(saved.subType, saved.version, saved.path))
            assertEquals(Date(2000), saved.lastUpdate)
            assertNull(dao.loadByTypeAndSubType(3, "0105"))
            // Type 4 accepts null subType, version and path, and leaves type 3 untouched.
            dao.save(4, null, null, null, Date(3000))
            assertEquals(Date(3000), dao.loadByType(4)!!.lastUpdate)
            assertEquals("v2", dao.loadByType(3)!!.version)
        }
    }

    @Test
    fun newsReadMarksAndHomeClosing() {
        val dao = AppDatabase.getDatabase(context).newsDao()
        io {
            dao.insert(news(30, News.TYPE_HOME, 3))
            dao.insert(news(10, News.TYPE_IMPORTANT, 1))
            dao.insert(news(20, News.TYPE_HOME, 2))
            dao.insert(news(40, News.TYPE_BEACON, 4, homeFixFlg = null))
            // Rows were inserted out of order, and loadAll returns them as 10, 20, 30, 40.
            assertEquals(listOf(10L, 20L, 30L, 40L), dao.loadAll().map { it.id })
            assertEquals(4, dao.countUnread())

            dao.saveAsRead(20)
            assertEquals(3, dao.countUnread())
            assertEquals(1, dao.loadAll().first { it.id == 20L }.readFlg)

            // Argument 22 returns the TYPE_IMPORTANT row and argument 21 the two TYPE_HOME rows;
            // 40 is TYPE_BEACON with a null homeFixFlg and shows in neither.
            assertEquals(10L, dao.loadHomeImportantNews(22, 1)!!.id)
            assertEquals(listOf(20L, 30L), dao.loadHomeNews(21, 1).map { it.id })
            dao.saveAsHomeClosed(20)
            dao.saveAsHomeClosed(10)
            assertNull(dao.loadHomeImportantNews(22, 1))
            // A home-closed row drops out of both home queries but stays in loadAll.
            assertEquals(listOf(30L), dao.loadHomeNews(21, 1).map { it.id })

            // A refresh (NewsLoader) updates the stored row and keeps it closed and read.
            val stored = dao.loadAll().first { it.id == 20L }
            stored.update(jp.zenvolix.aeon_okaimono.webapi.result.News(20, 21, null, null, null, null, 1, Date(),
                "new", null, null, null, null, null, null, 1, 1), 5)
            dao.update(stored)
            // The update keeps the row's closed mark, so it is still left out of the home news.
            assertEquals(listOf(30L), dao.loadHomeNews(21, 1).map { it.id })
            // Row 20 now comes after row 40, so loadAll's order follows a value that the update
            // changed rather than the id.
            assertEquals("new", dao.loadAll().last().title)
            dao.delete(stored)
            assertEquals(listOf(10L, 30L, 40L), dao.loadAll().map { it.id })
        }
    }

    @Test
    fun confirmedCouponsAndCampaigns() {
        val db = AppDatabase.getDatabase(context)
        val coupons = db.confirmedCouponDao()
        val campaigns = db.confirmedCampaignDao()
        io {
            // An empty table yields an empty list rather than null.
            assertTrue(coupons.loadByCouponIds(listOf("A")).isEmpty())
            db.runInTransaction {
                coupons.deleteAll()
                coupons.insert(ConfirmedCoupon("A", Date(5000)))
                coupons.insert(ConfirmedCoupon("B", Date(6000)))
            }
            // Keys with no row, like C, are skipped; the rest come back with their stored dates.
            val found = coupons.loadByCouponIds(listOf("A", "C", "B"))
            assertEquals(setOf("A", "B"), found.map { it.couponId }.toSet())
            assertEquals(Date(5000), found.first { it.couponId == "A" }.confirmDate)
            // An empty key list yields an empty result.
            assertTrue(coupons.loadByCouponIds(emptyList()).isEmpty())
            coupons.deleteAll()
            assertTrue(coupons.loadByCouponIds(listOf("A", "B")).isEmpty())

            campaigns.insert(ConfirmedCampaign(1, 0, null))
            campaigns.insert(ConfirmedCampaign(2, 1, 3))
            // The set comparison relies on ConfirmedCampaign's equals, including the null third
            // value.
            assertEquals(setOf(ConfirmedCampaign(1, 0, null), ConfirmedCampaign(2, 1, 3)), campaigns.loadAll().toSet())
            campaigns.deleteAll()
            assertTrue(campaigns.loadAll().isEmpty())
        }
    }

    @Test
    fun storeQueriesAsTheSearchScreensUseThem() {
        val dao = AppDatabase.getDatabase(context).storeDao()
        io {
            dao.insert(
                store(300, "モール北", 13, 2, 35.70, 139.70),
                store(100, "スーパー南", 13, 1, 35.60, 139.60),
                store(23030, "モール本部", 13, 2, 35.65, 139.65),
                store(200, "モール西", 27, 2, 34.70, 135.50))
            assertEquals(4, dao.count())
            assertEquals("スーパー南", dao.findByAeonId(100).name)
            // Results come in ascending id; 23030 is not returned although its name matches.
            assertEquals(listOf(200, 300), dao.search("%モール%").map { it.aeonId })
            // The pattern matches the phone number, so only store 100 ("03-0000-100") is found.
            assertEquals(listOf(100), dao.search("%0000-100%").map { it.aeonId })
            // Again 23030 is left out; only the query by prefecture and subclass returns it.
            assertEquals(listOf(100, 300), dao.findByPrefId(13).map { it.aeonId })
            assertEquals(listOf(300, 23030), dao.findByPrefIdAndSubclassCode(13, 2).map { it.aeonId })
            // The bounds are inclusive: 100 and 300 lie exactly on the box's corners. 23030 lies
            // inside the box but is not returned.
            assertEquals(setOf(100, 300), dao.findByLocation(35.60, 35.70, 139.60, 139.70).map { it.aeonId }.toSet())
            // Narrowing the box by 0.01 on each side leaves no store on or inside it.
            assertTrue(dao.findByLocation(35.61, 35.69, 139.61, 139.69).isEmpty())
            dao.deleteAll()
            assertEquals(0, dao.count())
        }
    }

    @Test
    fun snsUrlsAndBeaconUuids() {
        val db = AppDatabase.getDatabase(context)
        val sns = db.snsUrlDao()
        val beacons = db.beaconUUIDDao()
        io {
            // As InitLoader saves one corporation's block.
            sns.save(1, "0105", "https://fb.example/a")
            sns.save(2, "0105", null)
            sns.save(3, "0105", "https://ig.example/a")
            sns.save(1, "5200", "https://fb.example/b")
            // A second save for the same type and corporation replaces the earlier address.
            sns.save(1, "0105", "https://fb.example/a2")
            assertEquals(listOf(1 to "https://fb.example/a2", 3 to "https://ig.example/a"),
                sns.loadByCorporationCode("0105").map { it.type to it.url })
            // A null address is not returned as a row.
            assertNull(sns.loadByTypeAndCorporationCode(2, "0105"))
            sns.save(3, "0105", "")
            // Saving an empty address makes the row unreadable too, as with null.
            assertNull(sns.loadByTypeAndCorporationCode(3, "0105"))
            // Rows of another corporation are kept apart.
            assertEquals("https://fb.example/b", sns.loadByTypeAndCorporationCode(1, "5200")!!.url)

            db.runInTransaction {
                beacons.deleteAll()
                beacons.insert(BeaconUUID(BeaconUUIDResult.BeaconUUID(listOf("UUID-1", "UUID-2"))))
            }
            // Each refresh deletes and inserts in one transaction, so only the latest list is
            // left.
            db.runInTransaction {
                beacons.deleteAll()
                beacons.insert(BeaconUUID(BeaconUUIDResult.BeaconUUID(listOf("UUID-3"))))
            }
            assertEquals(listOf("UUID-3"), beacons.loadAll().uuid)
        }
    }

    /**
     * A version-1 file: the version-8 tables less what the migrations add (News.homeClosed,
     * ConfirmedCampaign, Splash, BeaconUUID). SnsUrl's old layout is dropped by 2→3; any will do.
     */
    @Test
    fun version1DatabaseUpgradesToVersion8() {
        // The database directory may not exist yet in a fresh app, so it is created before the
        // file is opened.
        val file = context.getDatabasePath("main").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE `DeviceProperty` (`propertyKey` TEXT NOT NULL, `propertyValue` TEXT NOT NULL, PRIMARY KEY(`propertyKey`))")
            execSQL("CREATE TABLE `Member` (`appId` TEXT NOT NULL, `isActive` INTEGER, `favoriteStores` TEXT, `memberType` INTEGER, `accessToken` TEXT NOT NULL, `expiredDate` INTEGER, `email` TEXT, `emailStatus` INTEGER, `mailMagazineFlg` INTEGER NOT NULL, `registeredAt` INTEGER, `pinCode` TEXT, `birthYyyy` TEXT, `birthMm` TEXT, `gender` INTEGER NOT NULL, `codeImage` TEXT, `pushFlg` INTEGER, `pushCouponFlg` INTEGER NOT NULL, `pushFlyerFlg` INTEGER NOT NULL, `pushCampaignFlg` INTEGER NOT NULL, `pushNewsFlg` INTEGER NOT NULL, `creditCardFlg` INTEGER, `blueWaonCardFlg` INTEGER, `companyCodes` TEXT, `corporationCode` TEXT, `favoritePrefId` INTEGER NOT NULL, `age` INTEGER NOT NULL, `homePrefId` INTEGER NOT NULL, PRIMARY KEY(`appId`))")
            execSQL("CREATE TABLE `DataVersion` (`type` INTEGER NOT NULL, `subType` TEXT, `version` TEXT, `path` TEXT, `lastUpdate` INTEGER NOT NULL, PRIMARY KEY(`type`))")
            execSQL("CREATE TABLE `TopImage` (`id` INTEGER NOT NULL, `title` TEXT, `bannerType` INTEGER, `image` TEXT, `topFlg` INTEGER, `youtubeId` TEXT, `transition` INTEGER, `url` TEXT, `dispDatetimeS` INTEGER, `dispDatetimeE` INTEGER, `days` TEXT, `weeeks` TEXT, `genders` TEXT, `cards` TEXT, `ages` TEXT, `corporationCode` TEXT, `companyCode` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `SnsUrl` (`type` INTEGER NOT NULL, `url` TEXT, PRIMARY KEY(`type`))")
            execSQL("CREATE TABLE `Store` (`aeonId` INTEGER NOT NULL, `name` TEXT, `nameKana` TEXT, `zip` TEXT, `address` TEXT, `prefId` INTEGER, `prefName` TEXT, `tel` TEXT, `url` TEXT, `lat` REAL, `lng` REAL, `flyerUrl` TEXT, `newsUrl` TEXT, `corporationCode` TEXT, `companyCode` TEXT, `divisionCode` TEXT, `opCorpCode` TEXT, `subclassCode` INTEGER, PRIMARY KEY(`aeonId`))")
            execSQL("CREATE TABLE `Movie` (`movieId` INTEGER NOT NULL, `corporationCode` TEXT, `title` TEXT, `image` TEXT, `youtubeId` TEXT, `sort` INTEGER, PRIMARY KEY(`movieId`))")
            execSQL("CREATE TABLE `News` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `newsId` INTEGER, `couponId` INTEGER, `campaignId` INTEGER, `stampId` INTEGER, `readFlg` INTEGER NOT NULL, `sendDatetime` INTEGER NOT NULL, `title` TEXT, `body` TEXT, `image` TEXT, `url` TEXT, `popupFlg` INTEGER, `popupImage` TEXT, `popupUrl` TEXT, `homeFixFlg` INTEGER, `homeFixCloseEnableFlg` INTEGER, `sortOrder` INTEGER, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `ConfirmedCoupon` (`couponId` TEXT NOT NULL, `confirmDate` INTEGER NOT NULL, PRIMARY KEY(`couponId`))")
            execSQL("INSERT INTO `DeviceProperty` VALUES (?, ?)", arrayOf("device_key", "old-device"))
            execSQL("INSERT INTO `News` (`id`,`type`,`readFlg`,`sendDatetime`,`homeFixFlg`,`sortOrder`) VALUES (7, 21, 0, 1000, 1, 1)")
            execSQL("INSERT INTO `SnsUrl` VALUES (1, 'https://old.example')")
            // Sets SQLite's user_version, which Room reads to pick the migrations to run.
            version = 1
            close()
        }

        // Building the instance does not open the file; the first database access inside io runs
        // the migrations.
        val db = AppDatabase.getDatabase(context)
        io {
            // Opening runs 1→8 and Room's schema check; a mismatch throws here.
            assertEquals(8, db.openHelper.readableDatabase.version)
            assertEquals("old-device", db.devicePropertyDao().getValue("device_key"))
            // The added homeClosed is NULL on old rows and counts as not closed.
            assertEquals(listOf(7L), db.newsDao().loadHomeNews(21, 1).map { it.id })
            // Old SnsUrl rows are gone after the upgrade.
            assertTrue(db.snsUrlDao().loadByCorporationCode("0105").isEmpty())
            // Writes to SnsUrl's new layout and to the tables added by migrations succeed after
            // the upgrade.
            db.snsUrlDao().save(1, "0105", "https://new.example")
            db.confirmedCampaignDao().insert(ConfirmedCampaign(1, 1, 1))
            db.beaconUUIDDao().insert(BeaconUUID(listOf("U")))
            db.splashDao().save(emptyList())
            assertEquals(1, db.confirmedCampaignDao().loadAll().size)
        }
    }
}
