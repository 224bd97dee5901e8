/*
 * Defines the SQLite schema of the app's local Room database and hands out its data access
 * objects. createOpenHelper wraps a RoomOpenHelper delegate that creates twelve entity tables plus
 * room_master_table on a fresh file, drops them on destructive migration, checks each table's live
 * shape against the expected columns, and forwards lifecycle events to any registered callbacks.
 * createInvalidationTracker names the same twelve tables so change notifications cover all of
 * them, and clearAllTables empties them in one transaction before compacting the file. Each DAO
 * getter builds its implementation on first use and caches it in a volatile field under
 * double-checked locking.
 */
package jp.zenvolix.aeon_okaimono.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import jp.zenvolix.aeon_okaimono.db.dao.BeaconUUIDDao;
import jp.zenvolix.aeon_okaimono.db.dao.BeaconUUIDDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCampaignDao;
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCampaignDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCouponDao;
import jp.zenvolix.aeon_okaimono.db.dao.ConfirmedCouponDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.DataVersionDao;
import jp.zenvolix.aeon_okaimono.db.dao.DataVersionDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.DevicePropertyDao;
import jp.zenvolix.aeon_okaimono.db.dao.DevicePropertyDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.MemberDao;
import jp.zenvolix.aeon_okaimono.db.dao.MemberDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.MovieDao;
import jp.zenvolix.aeon_okaimono.db.dao.MovieDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.NewsDao;
import jp.zenvolix.aeon_okaimono.db.dao.NewsDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.SnsUrlDao;
import jp.zenvolix.aeon_okaimono.db.dao.SnsUrlDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.SplashDao;
import jp.zenvolix.aeon_okaimono.db.dao.SplashDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.StoreDao;
import jp.zenvolix.aeon_okaimono.db.dao.StoreDao_Impl;
import jp.zenvolix.aeon_okaimono.db.dao.TopImageDao;
import jp.zenvolix.aeon_okaimono.db.dao.TopImageDao_Impl;

/**
 * Concrete AppDatabase whose own state is the twelve cached DAO fields; the delegate below also
 * reads and writes mDatabase and mCallbacks, which live in the base class.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field stays null until its getter first runs and is never reset afterwards. volatile
   * makes a reference published inside the synchronized block visible, with the object fully
   * built, to threads that read it on the unsynchronized fast path.
   */
  private volatile DevicePropertyDao _devicePropertyDao;

  private volatile MemberDao _memberDao;

  private volatile DataVersionDao _dataVersionDao;

  private volatile TopImageDao _topImageDao;

  private volatile SnsUrlDao _snsUrlDao;

  private volatile StoreDao _storeDao;

  private volatile MovieDao _movieDao;

  private volatile NewsDao _newsDao;

  private volatile ConfirmedCouponDao _confirmedCouponDao;

  private volatile ConfirmedCampaignDao _confirmedCampaignDao;

  private volatile SplashDao _splashDao;

  /**
   * Last of the twelve caches. A new table with its own DAO needs a field and getter in this
   * shape, plus matching entries in createAllTables, dropAllTables, onValidateSchema,
   * createInvalidationTracker and clearAllTables, or the parts fall out of step.
   */
  private volatile BeaconUUIDDao _beaconUUIDDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 8 is the schema version. Of the two hash strings passed after the delegate, the first is the
    // same value createAllTables writes into room_master_table; RoomOpenHelper compares the stored
    // hash with the expected one when it opens an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      // Runs for a database that has no schema yet. IF NOT EXISTS keeps each statement harmless if
      // its table is already there, and every column list must agree with the TableInfo built in
      // onValidateSchema, or validation rejects the file.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // propertyKey is the primary key, so each key has at most one row; both columns are NOT
        // NULL, so a property can't be stored without a value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceProperty` (`propertyKey` TEXT NOT NULL, `propertyValue` TEXT NOT NULL, PRIMARY KEY(`propertyKey`))");
        // Member is keyed by appId. The columns declared NOT NULL here (accessToken,
        // mailMagazineFlg, gender, pushCouponFlg, pushFlyerFlg, pushCampaignFlg, pushNewsFlg,
        // favoritePrefId, age, homePrefId) are exactly the ones given notNull true in
        // onValidateSchema; pushFlg stays nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Member` (`appId` TEXT NOT NULL, `isActive` INTEGER, `favoriteStores` TEXT, `memberType` INTEGER, `accessToken` TEXT NOT NULL, `expiredDate` INTEGER, `email` TEXT, `emailStatus` INTEGER, `mailMagazineFlg` INTEGER NOT NULL, `registeredAt` INTEGER, `pinCode` TEXT, `birthYyyy` TEXT, `birthMm` TEXT, `gender` INTEGER NOT NULL, `codeImage` TEXT, `pushFlg` INTEGER, `pushCouponFlg` INTEGER NOT NULL, `pushFlyerFlg` INTEGER NOT NULL, `pushCampaignFlg` INTEGER NOT NULL, `pushNewsFlg` INTEGER NOT NULL, `creditCardFlg` INTEGER, `blueWaonCardFlg` INTEGER, `companyCodes` TEXT, `corporationCode` TEXT, `favoritePrefId` INTEGER NOT NULL, `age` INTEGER NOT NULL, `homePrefId` INTEGER NOT NULL, PRIMARY KEY(`appId`))");
        // DataVersion is keyed by the integer type, so only one row per type can exist; lastUpdate
        // is the only other required column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DataVersion` (`type` INTEGER NOT NULL, `subType` TEXT, `version` TEXT, `path` TEXT, `lastUpdate` INTEGER NOT NULL, PRIMARY KEY(`type`))");
        // TopImage is keyed by id, and sortOrder is its only other NOT NULL column; the remaining
        // sixteen columns may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TopImage` (`id` INTEGER NOT NULL, `title` TEXT, `bannerType` INTEGER, `image` TEXT, `topFlg` INTEGER, `youtubeId` TEXT, `transition` INTEGER, `url` TEXT, `dispDatetimeS` INTEGER, `dispDatetimeE` INTEGER, `days` TEXT, `weeeks` TEXT, `genders` TEXT, `cards` TEXT, `ages` TEXT, `corporationCode` TEXT, `companyCode` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // SnsUrl is the only table whose key is declared AUTOINCREMENT, so SQLite hands out ids
        // that are not reused after deletion. type and corporationCode are required, url may be
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SnsUrl` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `corporationCode` TEXT NOT NULL, `url` TEXT)");
        // Store is keyed by its first integer column; lat and lng are REAL, the only
        // floating-point columns anywhere in this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Store` (`aeonId` INTEGER NOT NULL, `name` TEXT, `nameKana` TEXT, `zip` TEXT, `address` TEXT, `prefId` INTEGER, `prefName` TEXT, `tel` TEXT, `url` TEXT, `lat` REAL, `lng` REAL, `flyerUrl` TEXT, `newsUrl` TEXT, `corporationCode` TEXT, `companyCode` TEXT, `divisionCode` TEXT, `opCorpCode` TEXT, `subclassCode` INTEGER, PRIMARY KEY(`aeonId`))");
        // Movie is keyed by movieId; every other column, including the sort value, may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Movie` (`movieId` INTEGER NOT NULL, `corporationCode` TEXT, `title` TEXT, `image` TEXT, `youtubeId` TEXT, `sort` INTEGER, PRIMARY KEY(`movieId`))");
        // Besides the id key, only type, readFlg and sendDatetime are NOT NULL. The reference ids
        // newsId, couponId, campaignId and stampId are all nullable, so a row may carry any subset
        // of them.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `newsId` INTEGER, `couponId` INTEGER, `campaignId` INTEGER, `stampId` INTEGER, `readFlg` INTEGER NOT NULL, `sendDatetime` INTEGER NOT NULL, `title` TEXT, `body` TEXT, `image` TEXT, `url` TEXT, `popupFlg` INTEGER, `popupImage` TEXT, `popupUrl` TEXT, `homeFixFlg` INTEGER, `homeFixCloseEnableFlg` INTEGER, `sortOrder` INTEGER, `homeClosed` INTEGER, PRIMARY KEY(`id`))");
        // The coupon id is the TEXT key here, while News declares its couponId column as INTEGER;
        // confirmDate is required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfirmedCoupon` (`couponId` TEXT NOT NULL, `confirmDate` INTEGER NOT NULL, PRIMARY KEY(`couponId`))");
        // Keyed by the INTEGER campaignId; entryState and entryPossibleCount may both be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfirmedCampaign` (`campaignId` INTEGER NOT NULL, `entryState` INTEGER, `entryPossibleCount` INTEGER, PRIMARY KEY(`campaignId`))");
        // id has no NOT NULL, but as the sole primary key column declared INTEGER it aliases
        // SQLite's rowid, so a row inserted with a null id is given a fresh id instead of being
        // stored with null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Splash` (`id` INTEGER, `imageUrl` TEXT, `genders` TEXT, `ages` TEXT, `cards` TEXT, `dispDatetimeS` INTEGER, `dispDatetimeE` INTEGER, `corporationCode` TEXT, `companyCode` TEXT, `dispCount` INTEGER, `dispSeconds` INTEGER, `topFlg` INTEGER, `registDatetime` INTEGER, `dispNowCount` INTEGER, PRIMARY KEY(`id`))");
        // The single column is also the key, so the table holds a set of distinct UUID strings
        // with no other data.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BeaconUUID` (`uuid` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
        // Bookkeeping table read by RoomOpenHelper; dropAllTables and clearAllTables leave it
        // alone, so the stored hash outlives both.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash. INSERT OR REPLACE overwrites any earlier value in that row
        // rather than failing on the duplicate key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '552ea4a7070e18dbf0ba048282449372')");
      }

      // Called for a destructive migration: all twelve entity tables are dropped, then each
      // callback's onDestructiveMigration runs; the caller creates the tables again afterwards.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DeviceProperty`");
        _db.execSQL("DROP TABLE IF EXISTS `Member`");
        _db.execSQL("DROP TABLE IF EXISTS `DataVersion`");
        _db.execSQL("DROP TABLE IF EXISTS `TopImage`");
        _db.execSQL("DROP TABLE IF EXISTS `SnsUrl`");
        _db.execSQL("DROP TABLE IF EXISTS `Store`");
        _db.execSQL("DROP TABLE IF EXISTS `Movie`");
        _db.execSQL("DROP TABLE IF EXISTS `News`");
        _db.execSQL("DROP TABLE IF EXISTS `ConfirmedCoupon`");
        _db.execSQL("DROP TABLE IF EXISTS `ConfirmedCampaign`");
        _db.execSQL("DROP TABLE IF EXISTS `Splash`");
        _db.execSQL("DROP TABLE IF EXISTS `BeaconUUID`");
        // mCallbacks is null when no callback was registered, hence the guard; the loop reads the
        // size once and walks the list by index.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Callbacks receive the same handle the tables were just dropped on, so anything they
            // write goes into that database.
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables exist on a fresh database and only relays the event, giving
      // callbacks a chance to seed rows.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored first so that the base class works with this opened handle from here
        // on, before tracking is set up or any callback runs.
        mDatabase = _db;
        // Sets up, on this connection, the tracker that createInvalidationTracker built, before
        // any callback receives the database.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes the library's full-text sync triggers before migrations run;
      // createInvalidationTracker passes an empty shadow-table map, so none of these twelve tables
      // is a full-text table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo of each table in turn, reads the live one, and returns an
      // invalid result naming the first table that differs, with both descriptions in the message;
      // only when all twelve match does it return valid. After migrations RoomOpenHelper rejects
      // the database with that message when the result is invalid.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity equals the column count. Column arguments are name, SQL type, notNull, position
        // in the primary key (0 when not part of it), default value and origin; propertyKey, for
        // example, is TEXT, not null, first key column, no default.
        final HashMap<String, TableInfo.Column> _columnsDeviceProperty = new HashMap<String, TableInfo.Column>(2);
        _columnsDeviceProperty.put("propertyKey", new TableInfo.Column("propertyKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceProperty.put("propertyValue", new TableInfo.Column("propertyValue", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets declare that the table has no foreign keys and no indices; adding either to a
        // CREATE statement needs a matching entry here, or the comparison fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceProperty = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceProperty = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceProperty = new TableInfo("DeviceProperty", _columnsDeviceProperty, _foreignKeysDeviceProperty, _indicesDeviceProperty);
        // TableInfo.read describes the table as it exists in the open file, so a missing table, an
        // extra column or a changed type makes the equals check below fail.
        final TableInfo _existingDeviceProperty = TableInfo.read(_db, "DeviceProperty");
        if (!_infoDeviceProperty.equals(_existingDeviceProperty)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions so the differing column can be spotted by comparing them.
          return new RoomOpenHelper.ValidationResult(false, "DeviceProperty(jp.zenvolix.aeon_okaimono.db.entity.DeviceProperty).\n"
                  + " Expected:\n" + _infoDeviceProperty + "\n"
                  + " Found:\n" + _existingDeviceProperty);
        }
        // Capacity 27 matches the 27 Member columns. A column added to the table must be added
        // here with the same type, nullability and key position as in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsMember = new HashMap<String, TableInfo.Column>(27);
        _columnsMember.put("appId", new TableInfo.Column("appId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("isActive", new TableInfo.Column("isActive", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("favoriteStores", new TableInfo.Column("favoriteStores", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("memberType", new TableInfo.Column("memberType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // accessToken is required even though most other TEXT columns of Member may be null; a
        // stored row without it fails the NOT NULL constraint.
        _columnsMember.put("accessToken", new TableInfo.Column("accessToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("expiredDate", new TableInfo.Column("expiredDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("emailStatus", new TableInfo.Column("emailStatus", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("mailMagazineFlg", new TableInfo.Column("mailMagazineFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("registeredAt", new TableInfo.Column("registeredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pinCode", new TableInfo.Column("pinCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("birthYyyy", new TableInfo.Column("birthYyyy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("birthMm", new TableInfo.Column("birthMm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("codeImage", new TableInfo.Column("codeImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pushFlg", new TableInfo.Column("pushFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pushCouponFlg", new TableInfo.Column("pushCouponFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pushFlyerFlg", new TableInfo.Column("pushFlyerFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pushCampaignFlg", new TableInfo.Column("pushCampaignFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("pushNewsFlg", new TableInfo.Column("pushNewsFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("creditCardFlg", new TableInfo.Column("creditCardFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("blueWaonCardFlg", new TableInfo.Column("blueWaonCardFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("companyCodes", new TableInfo.Column("companyCodes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("favoritePrefId", new TableInfo.Column("favoritePrefId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("age", new TableInfo.Column("age", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMember.put("homePrefId", new TableInfo.Column("homePrefId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMember = new TableInfo("Member", _columnsMember, _foreignKeysMember, _indicesMember);
        final TableInfo _existingMember = TableInfo.read(_db, "Member");
        if (!_infoMember.equals(_existingMember)) {
          return new RoomOpenHelper.ValidationResult(false, "Member(jp.zenvolix.aeon_okaimono.db.entity.Member).\n"
                  + " Expected:\n" + _infoMember + "\n"
                  + " Found:\n" + _existingMember);
        }
        // type is key position 1 and lastUpdate the only other not-null column, mirroring the
        // DataVersion CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsDataVersion = new HashMap<String, TableInfo.Column>(5);
        _columnsDataVersion.put("type", new TableInfo.Column("type", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataVersion.put("subType", new TableInfo.Column("subType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataVersion.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataVersion.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDataVersion.put("lastUpdate", new TableInfo.Column("lastUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDataVersion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDataVersion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDataVersion = new TableInfo("DataVersion", _columnsDataVersion, _foreignKeysDataVersion, _indicesDataVersion);
        final TableInfo _existingDataVersion = TableInfo.read(_db, "DataVersion");
        if (!_infoDataVersion.equals(_existingDataVersion)) {
          return new RoomOpenHelper.ValidationResult(false, "DataVersion(jp.zenvolix.aeon_okaimono.db.entity.DataVersion).\n"
                  + " Expected:\n" + _infoDataVersion + "\n"
                  + " Found:\n" + _existingDataVersion);
        }
        // Eighteen TopImage columns, all nullable except id and sortOrder; names must match the
        // CREATE statement letter for letter, as the map is keyed by name.
        final HashMap<String, TableInfo.Column> _columnsTopImage = new HashMap<String, TableInfo.Column>(18);
        _columnsTopImage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("bannerType", new TableInfo.Column("bannerType", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("topFlg", new TableInfo.Column("topFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("youtubeId", new TableInfo.Column("youtubeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("transition", new TableInfo.Column("transition", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("dispDatetimeS", new TableInfo.Column("dispDatetimeS", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("dispDatetimeE", new TableInfo.Column("dispDatetimeE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("days", new TableInfo.Column("days", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("weeeks", new TableInfo.Column("weeeks", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("genders", new TableInfo.Column("genders", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("cards", new TableInfo.Column("cards", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("ages", new TableInfo.Column("ages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("companyCode", new TableInfo.Column("companyCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTopImage.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTopImage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTopImage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTopImage = new TableInfo("TopImage", _columnsTopImage, _foreignKeysTopImage, _indicesTopImage);
        final TableInfo _existingTopImage = TableInfo.read(_db, "TopImage");
        if (!_infoTopImage.equals(_existingTopImage)) {
          return new RoomOpenHelper.ValidationResult(false, "TopImage(jp.zenvolix.aeon_okaimono.db.entity.TopImage).\n"
                  + " Expected:\n" + _infoTopImage + "\n"
                  + " Found:\n" + _existingTopImage);
        }
        // id is recorded as not null because its declaration carries NOT NULL; AUTOINCREMENT
        // itself is not part of the column description compared here.
        final HashMap<String, TableInfo.Column> _columnsSnsUrl = new HashMap<String, TableInfo.Column>(4);
        _columnsSnsUrl.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSnsUrl.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSnsUrl.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSnsUrl.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSnsUrl = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSnsUrl = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSnsUrl = new TableInfo("SnsUrl", _columnsSnsUrl, _foreignKeysSnsUrl, _indicesSnsUrl);
        final TableInfo _existingSnsUrl = TableInfo.read(_db, "SnsUrl");
        if (!_infoSnsUrl.equals(_existingSnsUrl)) {
          return new RoomOpenHelper.ValidationResult(false, "SnsUrl(jp.zenvolix.aeon_okaimono.db.entity.SnsUrl).\n"
                  + " Expected:\n" + _infoSnsUrl + "\n"
                  + " Found:\n" + _existingSnsUrl);
        }
        // Eighteen Store columns; only the key column is not null.
        final HashMap<String, TableInfo.Column> _columnsStore = new HashMap<String, TableInfo.Column>(18);
        _columnsStore.put("aeonId", new TableInfo.Column("aeonId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("nameKana", new TableInfo.Column("nameKana", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("zip", new TableInfo.Column("zip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("prefId", new TableInfo.Column("prefId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("prefName", new TableInfo.Column("prefName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("tel", new TableInfo.Column("tel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lat and lng must be REAL in both places; a type changed in only one of createAllTables
        // and this map makes validation fail.
        _columnsStore.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("lng", new TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("flyerUrl", new TableInfo.Column("flyerUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("newsUrl", new TableInfo.Column("newsUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("companyCode", new TableInfo.Column("companyCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("divisionCode", new TableInfo.Column("divisionCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("opCorpCode", new TableInfo.Column("opCorpCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStore.put("subclassCode", new TableInfo.Column("subclassCode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStore = new TableInfo("Store", _columnsStore, _foreignKeysStore, _indicesStore);
        final TableInfo _existingStore = TableInfo.read(_db, "Store");
        if (!_infoStore.equals(_existingStore)) {
          return new RoomOpenHelper.ValidationResult(false, "Store(jp.zenvolix.aeon_okaimono.db.entity.Store).\n"
                  + " Expected:\n" + _infoStore + "\n"
                  + " Found:\n" + _existingStore);
        }
        // Six Movie columns, with movieId as the only key and only required column.
        final HashMap<String, TableInfo.Column> _columnsMovie = new HashMap<String, TableInfo.Column>(6);
        _columnsMovie.put("movieId", new TableInfo.Column("movieId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovie.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovie.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovie.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovie.put("youtubeId", new TableInfo.Column("youtubeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovie.put("sort", new TableInfo.Column("sort", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMovie = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMovie = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMovie = new TableInfo("Movie", _columnsMovie, _foreignKeysMovie, _indicesMovie);
        final TableInfo _existingMovie = TableInfo.read(_db, "Movie");
        if (!_infoMovie.equals(_existingMovie)) {
          return new RoomOpenHelper.ValidationResult(false, "Movie(jp.zenvolix.aeon_okaimono.db.entity.Movie).\n"
                  + " Expected:\n" + _infoMovie + "\n"
                  + " Found:\n" + _existingMovie);
        }
        // Nineteen News columns; the four not-null flags here (id, type, readFlg, sendDatetime)
        // match the four NOT NULL declarations.
        final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(19);
        _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("newsId", new TableInfo.Column("newsId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("couponId", new TableInfo.Column("couponId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("campaignId", new TableInfo.Column("campaignId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("stampId", new TableInfo.Column("stampId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("readFlg", new TableInfo.Column("readFlg", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("sendDatetime", new TableInfo.Column("sendDatetime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("body", new TableInfo.Column("body", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("image", new TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("popupFlg", new TableInfo.Column("popupFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("popupImage", new TableInfo.Column("popupImage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("popupUrl", new TableInfo.Column("popupUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("homeFixFlg", new TableInfo.Column("homeFixFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("homeFixCloseEnableFlg", new TableInfo.Column("homeFixCloseEnableFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNews.put("homeClosed", new TableInfo.Column("homeClosed", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
        final TableInfo _existingNews = TableInfo.read(_db, "News");
        if (!_infoNews.equals(_existingNews)) {
          return new RoomOpenHelper.ValidationResult(false, "News(jp.zenvolix.aeon_okaimono.db.entity.News).\n"
                  + " Expected:\n" + _infoNews + "\n"
                  + " Found:\n" + _existingNews);
        }
        // Two columns: the TEXT key and the required confirmDate.
        final HashMap<String, TableInfo.Column> _columnsConfirmedCoupon = new HashMap<String, TableInfo.Column>(2);
        _columnsConfirmedCoupon.put("couponId", new TableInfo.Column("couponId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedCoupon.put("confirmDate", new TableInfo.Column("confirmDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfirmedCoupon = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfirmedCoupon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfirmedCoupon = new TableInfo("ConfirmedCoupon", _columnsConfirmedCoupon, _foreignKeysConfirmedCoupon, _indicesConfirmedCoupon);
        final TableInfo _existingConfirmedCoupon = TableInfo.read(_db, "ConfirmedCoupon");
        if (!_infoConfirmedCoupon.equals(_existingConfirmedCoupon)) {
          return new RoomOpenHelper.ValidationResult(false, "ConfirmedCoupon(jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon).\n"
                  + " Expected:\n" + _infoConfirmedCoupon + "\n"
                  + " Found:\n" + _existingConfirmedCoupon);
        }
        // Three columns, keyed by campaignId; the two entry columns are nullable.
        final HashMap<String, TableInfo.Column> _columnsConfirmedCampaign = new HashMap<String, TableInfo.Column>(3);
        _columnsConfirmedCampaign.put("campaignId", new TableInfo.Column("campaignId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedCampaign.put("entryState", new TableInfo.Column("entryState", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfirmedCampaign.put("entryPossibleCount", new TableInfo.Column("entryPossibleCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfirmedCampaign = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfirmedCampaign = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfirmedCampaign = new TableInfo("ConfirmedCampaign", _columnsConfirmedCampaign, _foreignKeysConfirmedCampaign, _indicesConfirmedCampaign);
        final TableInfo _existingConfirmedCampaign = TableInfo.read(_db, "ConfirmedCampaign");
        if (!_infoConfirmedCampaign.equals(_existingConfirmedCampaign)) {
          return new RoomOpenHelper.ValidationResult(false, "ConfirmedCampaign(jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign).\n"
                  + " Expected:\n" + _infoConfirmedCampaign + "\n"
                  + " Found:\n" + _existingConfirmedCampaign);
        }
        final HashMap<String, TableInfo.Column> _columnsSplash = new HashMap<String, TableInfo.Column>(14);
        // id is key position 1 yet notNull false, matching its declaration without NOT NULL;
        // marking it true here alone would reject existing files.
        _columnsSplash.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("genders", new TableInfo.Column("genders", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("ages", new TableInfo.Column("ages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("cards", new TableInfo.Column("cards", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("dispDatetimeS", new TableInfo.Column("dispDatetimeS", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("dispDatetimeE", new TableInfo.Column("dispDatetimeE", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("corporationCode", new TableInfo.Column("corporationCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("companyCode", new TableInfo.Column("companyCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("dispCount", new TableInfo.Column("dispCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("dispSeconds", new TableInfo.Column("dispSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("topFlg", new TableInfo.Column("topFlg", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("registDatetime", new TableInfo.Column("registDatetime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSplash.put("dispNowCount", new TableInfo.Column("dispNowCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSplash = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSplash = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSplash = new TableInfo("Splash", _columnsSplash, _foreignKeysSplash, _indicesSplash);
        final TableInfo _existingSplash = TableInfo.read(_db, "Splash");
        if (!_infoSplash.equals(_existingSplash)) {
          return new RoomOpenHelper.ValidationResult(false, "Splash(jp.zenvolix.aeon_okaimono.db.entity.Splash).\n"
                  + " Expected:\n" + _infoSplash + "\n"
                  + " Found:\n" + _existingSplash);
        }
        // One column, which is both required and the whole primary key.
        final HashMap<String, TableInfo.Column> _columnsBeaconUUID = new HashMap<String, TableInfo.Column>(1);
        _columnsBeaconUUID.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBeaconUUID = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBeaconUUID = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconUUID = new TableInfo("BeaconUUID", _columnsBeaconUUID, _foreignKeysBeaconUUID, _indicesBeaconUUID);
        final TableInfo _existingBeaconUUID = TableInfo.read(_db, "BeaconUUID");
        if (!_infoBeaconUUID.equals(_existingBeaconUUID)) {
          return new RoomOpenHelper.ValidationResult(false, "BeaconUUID(jp.zenvolix.aeon_okaimono.db.entity.BeaconUUID).\n"
                  + " Expected:\n" + _infoBeaconUUID + "\n"
                  + " Found:\n" + _existingBeaconUUID);
        }
        // Reached only when every one of the twelve tables matched its expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // No work after migrations; schema checks happen in onValidateSchema instead.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "552ea4a7070e18dbf0ba048282449372", "deb386744875cdd9038ebe1c4fb6834d");
    // Passes the database name and the RoomOpenHelper callback to the helper configuration; the
    // create, migrate and open hooks above run when the helper first opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so which SQLite implementation backs the database
    // is decided by whoever built that configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists the twelve tables whose writes the tracker watches, with no shadow tables and no views.
   * A table left out here would never notify observers of its changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DeviceProperty","Member","DataVersion","TopImage","SnsUrl","Store","Movie","News","ConfirmedCoupon","ConfirmedCampaign","Splash","BeaconUUID");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed when the database was
    // built, since the deletes and VACUUM do disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All twelve deletes share one transaction, so either every table is emptied or, if one
      // throws, endTransaction without setTransactionSuccessful rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DeviceProperty`");
      _db.execSQL("DELETE FROM `Member`");
      _db.execSQL("DELETE FROM `DataVersion`");
      _db.execSQL("DELETE FROM `TopImage`");
      // DELETE leaves SQLite's AUTOINCREMENT counter for SnsUrl in place, so after clearing, new
      // ids continue above the highest one ever handed out rather than restarting at 1.
      _db.execSQL("DELETE FROM `SnsUrl`");
      _db.execSQL("DELETE FROM `Store`");
      _db.execSQL("DELETE FROM `Movie`");
      _db.execSQL("DELETE FROM `News`");
      _db.execSQL("DELETE FROM `ConfirmedCoupon`");
      _db.execSQL("DELETE FROM `ConfirmedCampaign`");
      _db.execSQL("DELETE FROM `Splash`");
      _db.execSQL("DELETE FROM `BeaconUUID`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws; the exception then propagates once the checkpoint and the
      // VACUUM check below have run.
      super.endTransaction();
      // A full WAL checkpoint copies logged pages back into the main file before compaction; the
      // cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM can't run inside a transaction, so when this call is nested in a caller's open
      // transaction the compaction is skipped and only the deletes take place.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Returns the single DevicePropertyDao_Impl for this database, built on the first call; once the
   * field is set, the unlocked read returns it without taking any lock.
   */
  @Override
  public DevicePropertyDao devicePropertyDao() {
    if (_devicePropertyDao != null) {
      return _devicePropertyDao;
    } else {
      // All twelve getters lock this same database object, so first calls to different getters
      // also wait on one another, though each holds the lock only to construct one object.
      synchronized(this) {
        // Re-check under the lock: another thread may have created the instance between the
        // unlocked read and acquiring the lock, and without this two instances could be built with
        // one lost.
        if(_devicePropertyDao == null) {
          // The DAO is constructed with this database object, so every cached DAO belongs to
          // exactly one AppDatabase_Impl.
          _devicePropertyDao = new DevicePropertyDao_Impl(this);
        }
        return _devicePropertyDao;
      }
    }
  }

  /**
   * Same lazy single-instance scheme for MemberDao_Impl; callers on any thread get one shared
   * object, and clearAllTables leaves it cached since it only removes rows.
   */
  @Override
  public MemberDao memberDao() {
    if (_memberDao != null) {
      return _memberDao;
    } else {
      synchronized(this) {
        if(_memberDao == null) {
          _memberDao = new MemberDao_Impl(this);
        }
        return _memberDao;
      }
    }
  }

  /**
   * Creates DataVersionDao_Impl at most once per AppDatabase_Impl; a second database instance
   * keeps its own separate cache of DAOs.
   */
  @Override
  public DataVersionDao dataVersionDao() {
    if (_dataVersionDao != null) {
      return _dataVersionDao;
    } else {
      synchronized(this) {
        if(_dataVersionDao == null) {
          _dataVersionDao = new DataVersionDao_Impl(this);
        }
        return _dataVersionDao;
      }
    }
  }

  /**
   * TopImageDao_Impl is not constructed until this is first called, so a run that never asks for
   * it never builds it.
   */
  @Override
  public TopImageDao topImageDao() {
    if (_topImageDao != null) {
      return _topImageDao;
    } else {
      synchronized(this) {
        if(_topImageDao == null) {
          _topImageDao = new TopImageDao_Impl(this);
        }
        return _topImageDao;
      }
    }
  }

  /**
   * The return inside the synchronized block reads the field after the re-check, so a non-null
   * SnsUrlDao_Impl comes back on both paths.
   */
  @Override
  public SnsUrlDao snsUrlDao() {
    if (_snsUrlDao != null) {
      return _snsUrlDao;
    } else {
      synchronized(this) {
        if(_snsUrlDao == null) {
          _snsUrlDao = new SnsUrlDao_Impl(this);
        }
        return _snsUrlDao;
      }
    }
  }

  /**
   * On the slow path _storeDao is read once outside the lock and again inside it; on the fast path
   * a single volatile read suffices.
   */
  @Override
  public StoreDao storeDao() {
    if (_storeDao != null) {
      return _storeDao;
    } else {
      synchronized(this) {
        if(_storeDao == null) {
          _storeDao = new StoreDao_Impl(this);
        }
        return _storeDao;
      }
    }
  }

  /**
   * The field is written only inside the synchronized block, so the lock alone orders construction
   * of MovieDao_Impl among threads that miss the cache.
   */
  @Override
  public MovieDao movieDao() {
    if (_movieDao != null) {
      return _movieDao;
    } else {
      synchronized(this) {
        if(_movieDao == null) {
          _movieDao = new MovieDao_Impl(this);
        }
        return _movieDao;
      }
    }
  }

  /**
   * Lazily builds and caches NewsDao_Impl with the same double-checked locking as
   * devicePropertyDao.
   */
  @Override
  public NewsDao newsDao() {
    if (_newsDao != null) {
      return _newsDao;
    } else {
      synchronized(this) {
        if(_newsDao == null) {
          _newsDao = new NewsDao_Impl(this);
        }
        return _newsDao;
      }
    }
  }

  /**
   * Lazily builds and caches ConfirmedCouponDao_Impl; the first caller pays for construction,
   * later callers only read the field.
   */
  @Override
  public ConfirmedCouponDao confirmedCouponDao() {
    if (_confirmedCouponDao != null) {
      return _confirmedCouponDao;
    } else {
      synchronized(this) {
        if(_confirmedCouponDao == null) {
          _confirmedCouponDao = new ConfirmedCouponDao_Impl(this);
        }
        return _confirmedCouponDao;
      }
    }
  }

  /**
   * Lazily builds and caches ConfirmedCampaignDao_Impl, holding the shared database lock only
   * while the first instance is constructed.
   */
  @Override
  public ConfirmedCampaignDao confirmedCampaignDao() {
    if (_confirmedCampaignDao != null) {
      return _confirmedCampaignDao;
    } else {
      synchronized(this) {
        if(_confirmedCampaignDao == null) {
          _confirmedCampaignDao = new ConfirmedCampaignDao_Impl(this);
        }
        return _confirmedCampaignDao;
      }
    }
  }

  /**
   * Lazily builds and caches SplashDao_Impl; once set, the field is never reassigned for the
   * lifetime of this database object.
   */
  @Override
  public SplashDao splashDao() {
    if (_splashDao != null) {
      return _splashDao;
    } else {
      synchronized(this) {
        if(_splashDao == null) {
          _splashDao = new SplashDao_Impl(this);
        }
        return _splashDao;
      }
    }
  }

  /**
   * Last getter, for BeaconUUIDDao_Impl, following the same check, lock, re-check and construct
   * order as the others.
   */
  @Override
  public BeaconUUIDDao beaconUUIDDao() {
    if (_beaconUUIDDao != null) {
      return _beaconUUIDDao;
    } else {
      synchronized(this) {
        if(_beaconUUIDDao == null) {
          _beaconUUIDDao = new BeaconUUIDDao_Impl(this);
        }
        return _beaconUUIDDao;
      }
    }
  }
}
