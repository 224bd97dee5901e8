/*
 * Watches for iBeacons in the background and turns the strongest known beacon into a local
 * notification. onCreate configures the shared BeaconManager, monitors one region that matches any
 * beacon, and registers a ranging notifier that only logs. When the bootstrap reports the device
 * inside the region, didDetermineStateForRegion calls getBeaconInfo. That method loads the
 * accepted UUIDs from the database on an IO coroutine and installs a second notifier. For each
 * ranging cycle, that notifier picks the strongest beacon whose UUID is in the list and asks the
 * web API for its contents. noticeLocalPush then posts or replaces notification 1, which opens
 * SplashActivity.
 */
package jp.zenvolix.aeon_okaimono.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.util.Collections
import java.util.Locale

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconContentsResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.startup.BootstrapNotifier
import org.altbeacon.beacon.startup.RegionBootstrap

class BeaconService() : Service(), BootstrapNotifier {
    private lateinit var regionBootstrap: RegionBootstrap
    private lateinit var beaconManager: BeaconManager
    /**
     * Layout string handed to BeaconParser in onCreate; the parser only reports beacons whose
     * advertisement matches it.
     */
    private val IBEACON_FORMAT: String = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    /**
     * Shared by the database load and the web API calls, which both switch to Dispatchers.IO;
     * onDestroy cancels it, so pending requests stop with the service.
     */
    val scope = CoroutineScope(Dispatchers.Default)
    /** The notifier that getBeaconInfo added last. */
    private var rangeNotifier: RangeNotifier? = null

    override fun onCreate() {
        super.onCreate()
        Log.i("debug_onCreate","onCreate")
        // getInstanceForApplication returns one manager per process, so the parsers, notifiers and
        // ranged regions set here persist beyond this service instance.
        beaconManager = BeaconManager.getInstanceForApplication(this)
        beaconManager.getBeaconParsers().add(BeaconParser().setBeaconLayout(IBEACON_FORMAT))
        // Scan periods are in milliseconds: 10-second scans separated by a 10 ms pause, the same
        // in foreground and background, so a ranging callback arrives roughly every 10 seconds.
        beaconManager.setForegroundBetweenScanPeriod(10)
        beaconManager.setBackgroundBetweenScanPeriod(10)
        beaconManager.setForegroundScanPeriod(10000)
        beaconManager.setBackgroundScanPeriod(10000)
        // Clearing notifiers and stopping leftover ranging first keeps a recreated service from
        // stacking callbacks left by an earlier instance on the shared manager.
        beaconManager.removeAllMonitorNotifiers()
        beaconManager.removeAllRangeNotifiers()

    val rangedRegions = beaconManager.rangedRegions

    for (region in rangedRegions) {
      beaconManager.stopRangingBeaconsInRegion(region)
    }

    // With persistence off, the manager does not restore a saved inside/outside state, so the
    // region state is determined afresh after each start.
    beaconManager.setRegionStatePersistenceEnabled(false)

        //すべてのUUIDで実行
        val region = Region("unique-ion",null,null,null)
        // The bootstrap starts monitoring and delivers didEnterRegion, didExitRegion and
        // didDetermineStateForRegion to this service as its BootstrapNotifier.
        regionBootstrap = RegionBootstrap(this,region)
       beaconManager.addRangeNotifier(object : RangeNotifier {
           override fun didRangeBeaconsInRegion(beacons: Collection<org.altbeacon.beacon.Beacon>, region: Region) {
               Log.i("debug_beacons.toString",beacons.toString())
               Log.i("debug_region.toString()",region.toString())
           }
       })
        beaconManager.startRangingBeaconsInRegion(region)
    }

    /**
     * Binding is not supported, so the service runs only as a started service.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d("debug", "onBind()")
        return null
    }

    override fun onDestroy() {
        Log.d("debug_onDestroy", "onDestroy()")
        // The shared manager and the bootstrap would otherwise keep calling this dead service.
        regionBootstrap.disable()
        beaconManager.removeAllRangeNotifiers()
        beaconManager.rangedRegions.forEach { beaconManager.stopRangingBeaconsInRegion(it) }
        scope.cancel()
        super.onDestroy()
    }

    override fun bindService(service: Intent?, conn: ServiceConnection, flags: Int): Boolean {
        Log.d("debug", "bindService()")
        return super.bindService(service, conn, flags)
    }

    private fun getBeaconInfo(){
        // The list is filled on an IO coroutine. Beacons ranged before the load finishes are not
        // found in it and are treated as not targeted. It is synchronized, as the ranging
        // callback reads it on another thread.
        val uuidList = Collections.synchronizedList(mutableListOf<String>())
        //Beacon情報取得コルーチン
        scope.launch(Dispatchers.IO){
            // The stored strings are compared with contains() against upper-cased UUIDs, so a
            // match requires them to be stored in upper case in the same textual form as
            // id1.toString().
            AppDatabase.getDatabase(applicationContext).beaconUUIDDao()
                .loadAll().uuid.forEach{
                    uuidList.add(it)
                }
        }
        // Each call replaces the notifier of the call before; the logging one from onCreate stays.
        rangeNotifier?.let { beaconManager.removeRangeNotifier(it) }
        beaconManager.addRangeNotifier(object : RangeNotifier {
            override fun didRangeBeaconsInRegion(beacons: Collection<org.altbeacon.beacon.Beacon>, region: Region) {
                Log.d("addRangeNotifier_back","didRangeBeaconsInRegion")
                if (beacons.isNotEmpty()) {
                    var strongestUUID : String? = null
                    var strongestMajor : Int? = null
                    var strongestRssi : Int? = null
                    var strongestMinor : Int? = null
                    for(beacon in beacons) {
                        // Locale.ENGLISH keeps the upper-casing independent of the device locale,
                        // so hex letters always map to A–F.
                        val beaconUUID = beacon.id1.toString().uppercase(Locale.ENGLISH)
                        // Major and minor come from id2 and id3. An RSSI is negative, so a value
                        // closer to zero is stronger.
                        val beaconMajor = beacon.id2.toInt()
                        val beaconMinor = beacon.id3.toInt()
                        val beaconRssi = beacon.rssi
                        Log.d("UUID_back",beaconUUID)
                        Log.d("Major_back",beaconMajor.toString())
                        Log.d("Minor_back",beaconMinor.toString())
                        Log.d("Rssi_back",beaconRssi.toString())
                        if (uuidList.contains(beaconUUID)){
                            Log.d("ビーコン","対象内")
                            // This keeps the strongest signal: an
                            // RSSI of -60 replaces -80. On a tie the beacon seen first stays.
                            if (strongestRssi == null || strongestRssi < beaconRssi) {
                                strongestUUID = beaconUUID
                                strongestRssi = beaconRssi
                                strongestMajor = beaconMajor
                                strongestMinor = beaconMinor
                            }
                        }else{
                            Log.d("ビーコン","対象外")

                        }
                    }
                    // All three values are assigned together, so any non-null means a target
                    // beacon was found; the null checks also let the compiler smart-cast them.
                    if (strongestUUID != null && strongestMajor != null && strongestMinor != null) {
                        var beaconContentsRequest = BeaconContentsRequest()
                        beaconContentsRequest.uuid = strongestUUID
                        beaconContentsRequest.major = strongestMajor
                        beaconContentsRequest.minor = strongestMinor
                        // The request runs off the ranging callback thread. One request is issued
                        // per ranging cycle in which a target beacon is in range, so a nearby
                        // beacon triggers a request about every 10 seconds.
                        scope.launch(Dispatchers.IO) {
                            val response = try {
                                WebAPIClient.get(applicationContext)
                                    .beaconContents(beaconContentsRequest)
                            } catch (e: APIException) {
                                // Only the codes 7004 and 7014 get a specific log line; every API
                                // error, and any other exception below, ends this coroutine
                                // without a notification.
                                when (e.code) {
                                    7004 -> {
                                        Log.d("APIException_7004","beacon is not found")
                                    }
                                    7014 -> {
                                        Log.d("APIException_7014","beacon contents is not found")
                                    }
                                }
                                return@launch
                            } catch (e: Exception) {
                                Log.d("Exception",e.toString())
                                return@launch
                            }
                            var beacon = Beacon(response)
                            // Only an intervalFlg of 0 produces a notification; any other value
                            // leaves the response unused.
                            if (beacon.intervalFlg == 0) {
                                //プッシュ通知
                                noticeLocalPush(response)
                            }
                        }
                        Log.d("addRangeNotifier_back","Beacon情報取得メソッド通った")
                    }
                }
            }
        }.also { rangeNotifier = it })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts monitoring; onStartCommand may then receive a null intent.
        return START_STICKY
    }

    /**
     * Entering the region starts ranging and exiting stops it, but getBeaconInfo is only called
     * from didDetermineStateForRegion.
     */
    override fun didEnterRegion(region: Region) {
        Log.d("Beacon3","ENTER Region.")
        beaconManager.startRangingBeaconsInRegion(region)
    }

    override fun didExitRegion(region: Region) {
        beaconManager.stopRangingBeaconsInRegion(region)
        Log.d("Beacon4","Exit Region.")
    }

    override fun didDetermineStateForRegion(state: Int, region: Region) {
        Log.d("領域への侵入_background","領域への侵入_beaconservice")
        Log.d("Beacon5","didDetermineStateForRegion_beaconservice")
        Log.d("Beacon6",region.toString())
        Log.d("Beacon7",state.toString())
        try {
            // INSIDE starts ranging and installs the UUID-filtering notifier; any other state
            // stops ranging in that region. Because each INSIDE report calls getBeaconInfo, the
            // UUID list is reloaded from the database each time.
            if (state == MonitorNotifier.INSIDE) {
                beaconManager.startRangingBeaconsInRegion(region)
                    getBeaconInfo()
                Log.d("start","didDetermineStateForRegion_start")
            }

            //ビーコンのレンジングを停止する
            else {
                beaconManager.stopRangingBeaconsInRegion(region)
                Log.d("end","didDetermineStateForRegion_end")
            }

        } catch (e: RemoteException) {
            e.printStackTrace()
            Log.d("catch",e.printStackTrace().toString())

        }
    }

    /**
     * Runs on an IO coroutine from the ranging notifier; nothing here requires the main thread.
     */
    internal fun noticeLocalPush(beaconContents: BeaconContentsResult) {
        //Local Push
        val context = this
        val intent = Intent(context, SplashActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // replaces any existing task of the app with SplashActivity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(
                    "push_tap_action",
                    SplashActivity.LOCAL_PUSH_BEACON
            )
            // Sent as a Serializable Beacon, as BeaconWorker does; SplashActivity casts it back.
            putExtra("beaconContents", Beacon(beaconContents))
        }

        val localpushMessage: String = Beacon(beaconContents).localpushMessage
        val channelId: String = getString(R.string.default_notification_channel_id)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(resources.getColor(R.color.colorAccent))
            .setContentTitle("サンプルお買物アプリ")
            .setContentText(localpushMessage)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .setStyle(NotificationCompat.BigTextStyle().bigText(localpushMessage))
            .build()

        // Oreo対応
        var channelName: String
        var importance: Int
        // Channels exist only from API 26 on. Creating the channel on every call is harmless, as
        // registering an existing channel id does not create a duplicate. On older versions, the
        // channel id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelName = getString(R.string.default_notification_channel_name)
            importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.setDescription("")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notificationManager = NotificationManagerCompat.from(context)
        // The fixed id 1 means each new beacon notification replaces the previous one; its
        // pending intent takes the new contents (FLAG_UPDATE_CURRENT).
        notificationManager.notify(1, notification)
    }
}
