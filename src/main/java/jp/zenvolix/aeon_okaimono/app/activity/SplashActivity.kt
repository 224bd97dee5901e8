/*
 * Runs the app's launch screen. It checks connectivity and a remote settings file, and then either
 * stops on a maintenance, error or update dialog or prepares the session and moves on. The work
 * after onCreate runs in loadService on an IO coroutine scope. It switches to the main thread only
 * for views and dialogs, and the scope is cancelled in onDestroy. On the normal path it registers
 * or migrates the device keys, refreshes the stored member's token and picks one splash through
 * showSplashImage, persisting its counters. It then runs the loaders and a splash timer in
 * parallel before navigateAfterSplash. Dialog dismissals come back as bus events, and each one
 * finishes the activity.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.squareup.otto.Subscribe
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.webapi.HostSettings
import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceDialog
import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceErrorDialog
import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceNetworkErrorDialog
import jp.zenvolix.aeon_okaimono.app.dialog.NeedAppVersionUpDialog
import jp.zenvolix.aeon_okaimono.app.dialog.TransitionalMeasuresDialog
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.migration.RealmDataReader
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import jp.zenvolix.aeon_okaimono.webapi.BeaconLoader
import jp.zenvolix.aeon_okaimono.webapi.InitLoader
import jp.zenvolix.aeon_okaimono.webapi.MovieLoader
import jp.zenvolix.aeon_okaimono.webapi.NewsLoader
import jp.zenvolix.aeon_okaimono.webapi.StoreLoader
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceAppIdRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceUpdateRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberTokenRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import jp.zenvolix.aeon_okaimono.webapi.result.SettingJson
import jp.zenvolix.aeon_okaimono.webapi.result.Splash
import jp.zenvolix.aeon_okaimono.worker.CustomListenerLater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.RandomStringUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.security.SecureRandom

class SplashActivity : BaseActivity() {

    /**
     * The signed-in member, or null. transitionFromOldVersion sets it, loadService then reloads it
     * from the database, and it decides both the splash choice and whether movies and news are
     * loaded.
     */
    internal var member: Member? = null
    /**
     * The splash that showSplashImage chose. It stays null until then, or when no candidate had
     * any count left, and in that case no display count is sent.
     */
    internal var displaySplash: Splash? = null
    internal var beaconContents: Beacon? = null
    /**
     * Entity copies of every candidate splash with their updated counters. showSplashImage builds
     * the list and loadService saves it after display; it stays empty when the default splash is
     * shown.
     */
    private var saveDispSplash: List<jp.zenvolix.aeon_okaimono.db.entity.Splash> = emptyList()
    /**
     * Runs on the IO dispatcher, so every view update and dialog inside it has to go through
     * withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)
    /**
     * Set by getSettingFile when the settings lack a maintenance title or text. loadService reads
     * it before it looks at any setting field.
     */
    private var maintenanceErrorFlg = false

    companion object {
        /** スプラッシュ表示の最低待ち時間(msec) */
        const val MIN_SPLASH = 4000L
        /**
         * Values of the push_tap_action extra that mark a launch from a local notification.
         */
        const val LOCAL_PUSH_NEWS = "2"
        const val LOCAL_PUSH_BEACON = "3"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A news push only stores a URL scheme under the urlScheme key in the default preferences;
        // this activity never reads it back.
        if (intent.getStringExtra("push_tap_action") == LOCAL_PUSH_NEWS) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this).edit()
            val urlScheme = "shop-app://coupon.shop-app.example/news/"
            sharedPref.putString("urlScheme", urlScheme)
            sharedPref.apply()
        } else if (intent.getStringExtra("push_tap_action") == LOCAL_PUSH_BEACON) {
            // ビーコンコンテンツ取得
            Log.d("localpush", "ローカルプッシュ通知から来た"+intent.getStringExtra("path"))
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this).edit()
            // The beaconContents extra must be present and castable to Beacon, since its memNewsId
            // keys the contents request.
            val beaconContents = intent.getSerializableExtra("beaconContents") as Beacon
            val apiClient = WebAPIClient.get(applicationContext)
            // ビーコンコンテンツ取得
            val beaconContentsRequest = BeaconContentsRequest().apply {
                mem_news_id = beaconContents.memNewsId
            }
            // Runs on the same IO scope, in parallel with loadService, so it is also cancelled if
            // the activity is destroyed.
            scope.launch {
                OpenBeaconContents(apiClient, beaconContentsRequest, sharedPref, this@SplashActivity)()
            }
        }

        // Starts the whole launch sequence. It returns at once because all of its work runs in a
        // coroutine.
        loadService()
        val googleAPI = GoogleApiAvailability.getInstance()
        // Asks Play services to prompt the user when they are missing or outdated; the returned
        // task is not awaited.
        googleAPI.makeGooglePlayServicesAvailable(this)

        // アプリ内メッセージのモーダルを保留する
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
            CustomListenerLater()
        )
    }

    override fun onResume() {
        super.onResume()
        // Dismiss events from the dialogs reach the @Subscribe handlers only while the activity is
        // registered, between onResume and onPause.
        BusHolder.get().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)

        // スプラッシュ画面から切り替わったタイミングで、保留されているモーダルを表示する
        BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage()
    }

    @Suppress("DEPRECATION")
    private fun loadService() {
        scope.launch {
            // The version label is filled and then hidden straight away, but it is still passed to
            // every dialog call below.
            val version = findViewById<TextView>(R.id.version)
            val pInfo = packageManager.getPackageInfo(packageName!!, 0)
            val versionName = pInfo.versionName
            withContext(Dispatchers.Main) {
                version.text = getString(R.string.format_version_name_splash, versionName)
                version.visibility = View.GONE
            }
            // The checks run in a fixed order: network, settings read, isActive, transitional
            // measures, then forced update. Each failure shows its own dialog and ends the
            // coroutine.
            if (!isEnabledNetwork()) {
                withContext(Dispatchers.Main) {
                    showMaintenanceNetworkError(this@SplashActivity, version)
                }
                return@launch
            }

            // getSettingFile blocks on the network, which is why it runs on this IO coroutine. It
            // sets maintenanceErrorFlg as a side effect, so the flag is only meaningful after this
            // call.
            val settingJson = getSettingFile()
            if (maintenanceErrorFlg) {
                withContext(Dispatchers.Main) {
                    showMaintenanceError(this@SplashActivity, version)
                }
                return@launch
            }

            // Any isActive value other than 1 means maintenance.
            if(settingJson.isActive!! != 1){
                withContext(Dispatchers.Main) {
                    showMaintenanceDialog(
                        this@SplashActivity,
                        version,
                        settingJson
                    )
                }
                return@launch
            }

            // Transitional measures are checked before the forced update. When both flags are 1
            // and the app is outdated, only the transitional dialog appears.
            if(settingJson.transitionalMeasures!! == 1 && isNeedAppVersionUp(settingJson.androidVersion)) {
                withContext(Dispatchers.Main) {
                    showTransitionalMeasuresDialog(
                        this@SplashActivity,
                        version,
                        settingJson
                    )
                }
                return@launch
            }
            if(settingJson.forceUpdate!! == 1 && isNeedAppVersionUp(settingJson.androidVersion)){
                withContext(Dispatchers.Main) {
                    showNeedAppVersionUpDialog(this@SplashActivity, version)
                }
                return@launch
            }

            val apiClient = WebAPIClient.get(applicationContext)
            try {
                // A null init response is turned into an exception, so it ends in the generic
                // error branch below.
                val init = apiClient.service().init ?: throw InvalidResponseException("init is null")

                val db = AppDatabase.getDatabase(applicationContext)
                val devicePropertyDao = db.devicePropertyDao()

                // アプリID（デバイスキーとシークレットキーの登録）
                if (devicePropertyDao.getValue("device_key") == null && !transitionFromOldVersion()) {
                    // シークレットキーはランダム生成
                    val secretKey = RandomStringUtils.random(32, 0, 0, true, true, null, SecureRandom())
                    // Registration runs only when no device key is stored and the old database
                    // could not supply one; && makes sure the migration is tried only in that
                    // case. The 32-character secret of letters and digits from SecureRandom is
                    // stored only once the server returns a device key.
                    apiClient.deviceRegister(DeviceRegisterRequest().apply {
                        this.secret_key = secretKey
                        this.device_type = DeviceRegisterRequest.DEVICE_TYPE_ANDROID
                    }).also { response ->
                        val deviceKey = response.deviceKey ?: throw InvalidResponseException("deviceKey is null")
                        // The device key is saved together with the locally generated secret. If
                        // deviceKey is null, nothing is saved and the exception ends in the error
                        // branch.
                        devicePropertyDao.saveDeviceKeyAndSecretKey(deviceKey, secretKey)
                    }
                }

                // ユーザーの有無と期限切れの確認
                this@SplashActivity.member = db.memberDao().load()
                // The member is reloaded from the database here, so one just saved by
                // transitionFromOldVersion is picked up too. A null result from refreshAccessToken
                // keeps the old token in memory.
                if (this@SplashActivity.member != null) {
                    val accessToken = apiClient.refreshAccessToken()
                    if (accessToken != null) {
                        this@SplashActivity.member!!.accessToken = accessToken
                    }
                }

                // スプラッシュの自分に適用する最適な一枚を選択
                val tmpDispSplash = mutableListOf<Splash>()
                // Splashes without a display limit, or not meant for this member, are dropped, so
                // dispCount is non-null for every entry after this loop. init.splash itself must
                // be non-null.
                for (splash in init.splash!!) {
                    if (splash.dispCount == null || !splash.canShowForMember(this@SplashActivity.member)) {
                        continue
                    }
                    tmpDispSplash.add(splash)
                }
                val splashDao = db.splashDao()

                // Counters are looked up in the local table by id. A splash seen on earlier
                // launches keeps its count, and a new one starts at 0.
                for (splash in tmpDispSplash) {
                    val entity = splashDao.findById(splash.id)
                    if (entity != null) {
                        // ローカルに保存済みの情報を使う
                        splash.dispNowCount = entity.dispNowCount
                    } else {
                        // 新着のスプラッシュは0
                        splash.dispNowCount = 0
                    }
                }
                // Each comparator wraps the previous one, giving a three-level sort built from the
                // topFlg, memberIdFlg and regist-datetime comparators. The first and last entries
                // of this order are the ones showSplashImage tests for its counter reset.
                val topFlgComparator = TopFlgDescendingComparator()
                val memberIdFlgComparator = MemberIdFlgThenComparator(topFlgComparator)
                val registDatetimeComparator = RegistDatetimeThenComparator(memberIdFlgComparator)
                tmpDispSplash.sortWith(registDatetimeComparator)

                // displaySplash and saveDispSplash are only read after this main-thread block
                // returns.
                withContext(Dispatchers.Main) {
                    ShowSplashImageTask(this@SplashActivity, tmpDispSplash)()
                }
                // スプラッシュ消化数登録
                if (displaySplash?.id != null) {
                    // Reported only when a splash was actually chosen.
                    apiClient.countRegist(displaySplash!!.id!!)
                }
                // Persists every candidate's counter, including the increment of the chosen one,
                // so the counts carry over to the next launch. The list is empty when the default
                // splash was shown.
                splashDao.save(saveDispSplash)

                val jsonVersion = init.jsonVersion
                val jsonPath = init.jsonPath
                // Both fields are required before any loader starts.
                if (jsonVersion == null || jsonPath == null) {
                    throw InvalidResponseException("jsonVersion and jsonPath is required")
                }

                val initLoader = InitLoader(applicationContext, apiClient)
                val storeLoader = StoreLoader(applicationContext, apiClient)
                val movieLoader = MovieLoader(applicationContext, apiClient)
                val newsLoader = NewsLoader(applicationContext, apiClient)
                val beaconLoader = BeaconLoader(applicationContext, apiClient)

                // All loaders and the timer start at once as children of this coroutine on the IO
                // dispatcher. The awaits below only fix the order in which they are waited on, not
                // the order in which they run.
                val initUpdate = async { LoadInitIfNeeded(initLoader, jsonVersion, jsonPath)() }
                val storeUpdate = async { LoadStoreIfNeeded(storeLoader)() }
                val deviceUpdate = async { UpdateDeviceTask(this@SplashActivity, apiClient)() }
                // Movies and news are loaded only for a signed-in member, so newsUpdate is
                // non-null exactly when movieUpdate is.
                val movieUpdate = if(this@SplashActivity.member != null) async { loadMovieIfNeeded(movieLoader, this@SplashActivity) } else null
                val newsUpdate = if(movieUpdate != null) async { loadNews(newsLoader) } else null
                val beaconUpdate = async { LoadBeaconIfNeeded(beaconLoader)() }
                // The timer runs alongside the loaders, so navigateAfterSplash waits for both the
                // data and the timer.
                val timer = async { DisplaySplashTimer(this@SplashActivity)() }
                initUpdate.await()
                storeUpdate.await()
                deviceUpdate.await()
                movieUpdate?.await()
                newsUpdate?.await()
                beaconUpdate.await()
                timer.await()

                withContext(Dispatchers.Main) {
                    navigateAfterSplash(this@SplashActivity)
                }
            } catch (e: APIException) {
                // A 401 ends the coroutine with neither a dialog nor navigateAfterSplash.
                if (e.code == APIConstants.ErrorCode.ACCESS_TOKEN_ERROR) {
                    // 401の場合はダイアログを表示しない
                    return@launch
                }
                // Any other API error code goes to the API error handler together with the version
                // label. Other exceptions are logged and go to the generic handler.
                withContext(Dispatchers.Main) {
                    showApiErrorMaintenance(this@SplashActivity, version, e)
                }
            } catch (e: Exception) {
                Log.d("ExceptionError", Log.getStackTraceString(e))
                withContext(Dispatchers.Main) {
                    showErrorMaintenance(this@SplashActivity, version, e)
                }
            }
        }
    }

    /**
     * Below Android Q, the deprecated NetworkInfo is used and a network that is still connecting
     * counts as available. From Q on, any capabilities on the active network count. Neither path
     * checks that the settings server can be reached.
     */
    private fun isEnabledNetwork(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork?.isConnectedOrConnecting == true
        } else {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return capabilities != null
        }
    }

    private fun getSettingFile(): SettingJson {
        // The URL is built on HostSettings.settingsBaseUrl, so it follows the configured host.
        val url = URL(HostSettings.settingsBaseUrl + "/app-initial-setting/config.json")
        val settingJson = try {
            val con = url.openConnection()
            // 10 000 ms connect timeout. Caches are off, so each launch reads the current file.
            con.connectTimeout = 10000
            con.useCaches = false
            con.connect()

            val reader = BufferedReader(InputStreamReader(con.getInputStream(), "UTF-8"))
            Log.d("settingJson","json :" + reader)
            val objectMapper = jacksonObjectMapper()
            // Only the first line is parsed, so the whole JSON must be on one line. Any connection
            // or parse failure falls into the catch and yields the placeholder setting.
            // use closes the reader and the connection's stream, also when parsing fails.
            val settingJson = reader.use { objectMapper.readValue<SettingJson>(it.readLine()) }
            Log.d("settingJson","SettingJson :" + settingJson)
            settingJson
        } catch (ex: Exception) {
            Log.d("setting_json", Log.getStackTraceString(ex))
            // The fallback has isActive 0 and every other field null. The title check below then
            // sets maintenanceErrorFlg, so loadService shows the error dialog before it reaches
            // the isActive test.
            SettingJson(0, null, null, null, null, null, null, null, null)
        }

        settingJson.validCheck()

        // A missing title or text flags an error whatever isActive says, and loadService tests
        // this flag first.
        if (settingJson.maintenanceTitle == null || settingJson.maintenanceText == null) {
            maintenanceErrorFlg = true
        }

        return settingJson
    }

    /**
     * Picks one splash for the member from the sorted list, advances its counter and shows its
     * image. With no member or no candidates, the default layout is shown and displaySplash and
     * saveDispSplash are left as they were.
     */
    internal fun showSplashImage(member: Member?, splashes: List<Splash>) {
        val layoutDefaultSplash = findViewById<View>(R.id.layout_default_splash)
        val imageSplash = findViewById<ImageView>(R.id.image_splash)
        var imageUrl : String? = null
        if (member == null || splashes.isEmpty()) {
            layoutDefaultSplash.visibility = View.VISIBLE
            imageSplash.visibility = View.GONE
        } else {
            // All counters reset to 0 when the first entry has never been shown or the last one
            // has used up its count. dispNowCount and dispCount must be non-null here, and
            // loadService sets or filters both.
            if(splashes.first().dispNowCount == 0 || (splashes.last().dispNowCount!! >= splashes.last().dispCount!!)){
                for (splash in splashes) {
                    splash.dispNowCount = 0
                }
            }
            var responseSplash: Splash? = null
            // Exhausted splashes are skipped. The first remaining one becomes the candidate. A
            // later one replaces it if it has the same topFlg and memberIdFlg and a newer regist
            // datetime, or if its topFlg differs and equals 1. Example: with A (topFlg 0), then B
            // (topFlg 1), then C (topFlg 0), all with counts left, A is taken, B replaces it, and
            // C cannot replace B.
            for (splash in splashes) {
                if(splash.dispNowCount!! >= splash.dispCount!!){
                    continue
                } else {
                    if (responseSplash != null){
                        if (splash.topFlg == responseSplash.topFlg){
                            if (splash.memberIdFlg == responseSplash.memberIdFlg){
                                responseSplash = compareNewRegistDateTimeSplash(splash, responseSplash)
                            }
                        } else if (splash.topFlg == 1){
                            responseSplash = splash
                        }
                    } else {
                        responseSplash = splash
                    }
                }
            }

            // Every candidate is copied into an entity, not only the chosen one, so reset counters
            // are stored too. Only the chosen one goes up by 1.
            val dispSplash = mutableListOf<jp.zenvolix.aeon_okaimono.db.entity.Splash>()
            for(splash in splashes){
                if(responseSplash?.id == splash.id){
                    splash.dispNowCount = splash.dispNowCount?.plus(1)
                }
                dispSplash.add(jp.zenvolix.aeon_okaimono.db.entity.Splash(splash))
            }

            displaySplash = responseSplash
            saveDispSplash = dispSplash

            // If no candidate had a count left, responseSplash and imageUrl are both null, yet the
            // image view is still the visible one.
            imageUrl = responseSplash?.imageUrl
            layoutDefaultSplash.visibility = View.GONE
            imageSplash.visibility = View.VISIBLE
        }

        // SIZE_ORIGINAL keeps Glide from scaling the image down to the view size. The listener is
        // given both views, and on the default path the URL passed in is null.
        Glide.with(this)
            .load(imageUrl)
            .override(Target.SIZE_ORIGINAL)
            .listener(SplashImageRequestListener(layoutDefaultSplash, imageSplash))
            .into(imageSplash)

    }

    /**
     * Migrates the device keys and the member from the old Realm store. It returns true only when
     * both keys exist and are non-empty and both API calls succeed. An APIException gives false,
     * so loadService registers a new device instead; other exceptions reach loadService's catch.
     */
    private suspend fun transitionFromOldVersion(): Boolean {
        val realmData = RealmDataReader(this)
        if (!realmData.hasOldDatabase()) {
            return false
        }

        val userData = realmData.readOldUserData()
        if (!userData.containsKey("device_key") || !userData.containsKey("secret_key")) {
            return false
        }
        val deviceKey = userData["device_key"] ?: return false
        val secretKey = userData["secret_key"] ?: return false
        if (deviceKey == "" || secretKey == "") {
            return false
        }

        val db = AppDatabase.getDatabase(this)
        val devicePropertyDao = db.devicePropertyDao()
        val memberDao = db.memberDao()
        val apiClient = WebAPIClient.get(this)
        return try {
            // The member token request needs the app id from this first call, so the two calls
            // must stay in this order.
            val appIdResponse = apiClient.deviceAppId(DeviceAppIdRequest().apply {
                device_key = deviceKey
                this.secretKey = secretKey
            })

            val memberResponse = apiClient.memberToken(MemberTokenRequest().apply {
                app_id = appIdResponse.appId
                device_key = deviceKey
                this.secretKey = secretKey
            })

            val newMember = Member(memberResponse.member ?: throw InvalidResponseException())
            // Keys and member are written in one transaction, so a failure leaves neither of them
            // stored.
            db.runInTransaction {
                devicePropertyDao.saveDeviceKeyAndSecretKey(deviceKey, secretKey)
                memberDao.save(newMember)
            }

            this@SplashActivity.member = newMember

            true
        } catch (e: APIException) {
            false
        }
    }

    /**
     * Sends the stored keys, the Firebase token and the advertising id to the server. It returns
     * false without any request when either key is missing; a null Firebase token is sent as it
     * is.
     */
    internal suspend fun updateDevice(apiClient: WebAPIClient) : Boolean  {
        val devicePropertyDao = AppDatabase.getDatabase(this).devicePropertyDao()
        val deviceKey = devicePropertyDao.getValue("device_key")
        val secretKey = devicePropertyDao.getValue("secret_key")
        val firebaseToken = devicePropertyDao.getValue("firebase_token")

        // 広告アトリビュート検出 & 広告トラッキング
        val info = AdvertisingIdClient.getAdvertisingIdInfo(this)
        // The advertising id is sent only when the user has not limited ad tracking.
        // getAdvertisingIdInfo blocks, so it must not run on the main thread.
        val idfa = if (!info.isLimitAdTrackingEnabled) {
            info.id
        } else {
            null
        }

        if (deviceKey == null || secretKey == null) {
            return false
        }

        apiClient.deviceUpdate(DeviceUpdateRequest().apply {
            device_key = deviceKey
            firebase_id = firebaseToken
            this.idfa = idfa
            this.secretKey = secretKey
        })
        return true
    }

    /**
     * Returns true only when the server version is higher than the installed one, and false when
     * either version is missing.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun isNeedAppVersionUp(serviceVersion: String?): Boolean {
        if(serviceVersion == null)return false

        val pkgVersion = packageManager?.let {
            packageManager.getPackageInfo(
                packageName,
                0
            )
        }?.versionName ?: return false

        // '-'以降はバージョンの比較対象ではない
        val appVer = if(pkgVersion.indexOf('-') != -1) {
            // Everything from '-' on is cut off, so 2.3.1-debug becomes 2.3.1.
            pkgVersion.substring(0, pkgVersion.indexOf('-'))
        } else {
            pkgVersion
        }

        val serviceVersionList = serviceVersion.split(".")
        val appVersionList = appVer.split(".")
        // Parts are compared as integers from left to right, and a missing part counts as 0.
        // Server 2.4 against app 2.3.1 gives 2=2, then 4>3, so true. Server 2.3 against app 2.3.1
        // gives 0<1 in the third part, so false. Every part has to parse as an integer.
        val cnt = Math.max(serviceVersionList.size, appVersionList.size)
        for (i in 0 until cnt) {
            val sv = if(serviceVersionList.size > i) {
                Integer.parseInt(serviceVersionList[i])
            } else {
                0
            }
            val av = if(appVersionList.size > i){
                Integer.parseInt(appVersionList[i])
            } else {
                0
            }

            if(sv > av){
                return true
            }
            // A lower part here decides it; the parts after it don't count.
            if(sv < av){
                return false
            }
        }
        // Equal versions, such as 2.3 and 2.3.0, need no update.
        return false
    }

    /**
     * Returns splash only when its datetime is strictly later. An equal datetime, or a null one on
     * splash, keeps tmpSplash.
     */
    private fun compareNewRegistDateTimeSplash(splash: Splash?, tmpSplash: Splash?) : Splash? {
        if(splash?.registDatetime?.after(tmpSplash?.registDatetime) == true){
            return splash
        }
        return tmpSplash
    }

    /**
     * Each of the five dismiss handlers only finishes the activity, so dismissing any dialog shown
     * by loadService ends the launch.
     */
    @Subscribe
    fun onMaintenanceDialogDismiss(action: MaintenanceDialog.ActionDismiss) {
        finish()
    }

    @Subscribe
    fun onMaintenanceErrorDialogDismiss(action: MaintenanceErrorDialog.ActionDismiss) {
        finish()
    }

    @Subscribe
    fun onMaintenanceNetworkErrorDialogDismiss(action: MaintenanceNetworkErrorDialog.ActionDismiss) {
        finish()
    }

    @Subscribe
    fun onNeedAppVersionUpDialogDismiss(action: NeedAppVersionUpDialog.ActionDismiss) {
        finish()
    }

    @Subscribe
    fun onTransitionalMeasuresDialogDismiss(action: TransitionalMeasuresDialog.ActionDismiss) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels loadService, the beacon work and any pending open-time send. The async loaders
        // are children of loadService's coroutine, so they stop with it.
        scope.cancel()
    }

    // ビーコンコンテンツの開封日時を送信する
    internal fun sendBeaconContentsOpenedTime(beacon: Beacon) {
        // Runs on the activity scope, so the send is dropped if the activity is destroyed first.
        this.scope.launch {
            this@SplashActivity.sendBeaconOpenedTime(beacon)
        }
    }
}
