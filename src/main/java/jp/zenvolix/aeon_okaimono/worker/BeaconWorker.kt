/*
 * Starts Bluetooth beacon monitoring and ranging from a WorkManager job, then turns sightings of
 * listed UUIDs into server lookups and local notifications. doWork registers this worker as the
 * monitor notifier on the app-wide BeaconManager and starts monitoring and ranging over a region
 * that matches any beacon. didDetermineStateForRegion then adds this worker as the range notifier
 * while the device is inside the region and removes it otherwise. For each ranged beacon whose
 * upper-cased UUID is in the input list, a coroutine on the shared scope fetches the beacon's
 * contents. When the interval flag is 0, it shows a notification, reloads news and posts a badge
 * event.
 */
package jp.zenvolix.aeon_okaimono.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Locale
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.NewsLoader
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconContentsResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * Implements both notifier interfaces so the same instance keeps receiving beacon callbacks after
 * doWork has returned.
 */
class BeaconWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(
    appContext,
    workerParams
), RangeNotifier, MonitorNotifier {
    /**
     * Built in doWork with all three identifiers null, so it matches every beacon; filtering by
     * UUID happens later in didRangeBeaconsInRegion.
     */
    private lateinit var mRegion: Region
    /**
     * Passed to BeaconParser.setBeaconLayout in doWork and added to the shared manager's parser
     * list.
     */
    private val IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"
    private lateinit var beaconManager: BeaconManager
    private var uuidList: List<String> = emptyList()
    /**
     * Not tied to the worker's lifetime, so coroutines launched from range callbacks keep running
     * after doWork has returned a Result.
     */
    val scope = CoroutineScope(Dispatchers.Default)

    companion object {
        // Input data key holding a string array of UUIDs; entries are compared as exact strings
        // with upper-cased beacon UUIDs, so only upper-case entries can match.
        const val UUID_LIST = "uuidList"
    }


    /**
     * Returns success only when no consumer was bound and all start calls succeeded; an already
     * bound manager or any thrown exception gives failure.
     */
    override fun doWork(): Result {
        // A missing key yields an empty list rather than null.
        uuidList = inputData.getStringArray(UUID_LIST)?.toList() ?: emptyList()
        mRegion = Region("Beacon", null, null, null)

        this.beaconManager = BeaconManager.getInstanceForApplication(applicationContext)
        this.beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout(IBEACON_FORMAT));


        // When a consumer is already bound, the timing and notifiers are left untouched and the
        // worker falls through to failure.
        if (!this.beaconManager.isAnyConsumerBound) {
            Log.d("BeaconWorker", "ビーコン検知開始")
            // Scans last 1100 ms with 10000 ms gaps in both foreground and background, so one scan
            // cycle takes about 11.1 seconds.
            this.beaconManager.foregroundBetweenScanPeriod = 10000;
            this.beaconManager.backgroundBetweenScanPeriod = 10000;
            this.beaconManager.foregroundScanPeriod = 1100
            this.beaconManager.backgroundScanPeriod = 1100
            try {
                // Ranging starts here, but its results reach this class only after
                // didDetermineStateForRegion reports INSIDE and adds the range notifier.
                beaconManager.addMonitorNotifier(this)
                beaconManager.startMonitoring(mRegion)
                beaconManager.startRangingBeacons(mRegion)
                return Result.success()
            } catch (e: Exception) {
                return Result.failure()
            }
        } else {
            Log.d("BeaconWorker", "ビーコン検知中")
        }
        return Result.failure();
    }

    /**
     * Called once per scan cycle with the beacons seen in that cycle; an empty cycle does nothing
     * beyond the log.
     */
    override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>, region: Region?) {
        Log.d("BeaconWorker", "ビーコン数： ${beacons.size}")
        if (beacons.isEmpty()) {
            return
        }

        // The list is read again from inputData, so a missing key skips every beacon in the cycle.
        inputData.getStringArray(UUID_LIST)?.toList()?.let { uuids ->
            beacons.forEach { beacon ->
                Log.d(
                    "BeaconWorker",
                    "UUID: ${beacon.id1}"
                            + ", major: ${beacon.id2}, minor: ${beacon.id3}"
                            + ", RSSI: ${beacon.rssi}, TxPower: ${beacon.txPower}"
                            + ", Distance: ${beacon.distance}"
                )
                // Upper-casing with Locale.ENGLISH keeps the hex letters' case conversion the same
                // on every device locale before the contains check.
                val beaconUUID = beacon.id1.toString().uppercase(Locale.ENGLISH)
                val beaconMajor = beacon.id2.toInt()
                val beaconMinor = beacon.id3.toInt()
                if (uuids.contains(beaconUUID)) {
                    Log.d("BeaconWorker", "対象ビーコン")

                    val request = BeaconContentsRequest()
                    // UUIDよりBeaconContentsを取得
                    request.uuid = beaconUUID
                    request.major = beaconMajor
                    request.minor = beaconMinor
                    // Each matched beacon in each cycle launches its own request, so a beacon that
                    // stays in range triggers one lookup about every 11 seconds; the server's
                    // interval flag decides whether a notification follows.
                    scope.launch(Dispatchers.IO) {
                        val client = WebAPIClient.get(applicationContext)
                        val beaconContentsResult = try {
                            client.beaconContents(request)
                        } catch (e: APIException) {
                            // Every APIException ends the coroutine without a notification; codes
                            // 7004 and 7014 differ only in what they log.
                            when (e.code) {
                                //ビーコンエラー
                                7004 -> {
                                    Log.d("BeaconWorker", "7004:beacon is not found")
                                    return@launch
                                }

                                //ビーコンコンテンツエラー
                                7014 -> {
                                    Log.d("BeaconWorker", "7014:beacon contents is not found")
                                    return@launch
                                }

                                else -> {
                                    return@launch
                                }
                            }
                        } catch (e: Exception) {
                            Log.d("BeaconWorker", "Exception: $e")
                            return@launch
                        }

                        // interval_flg: 0 で通知する（テキストはlocalpush_message）
                        val beacon = jp.zenvolix.aeon_okaimono.webapi.result.Beacon(beaconContentsResult)
                        // Only intervalFlg 0 notifies; any other value logs and ends the
                        // coroutine.
                        if (beacon.intervalFlg == 0) {
                            Log.d("BeaconWorker", "インターバル明け")
                            // ローカルプッシュで通知する（localpush_message）
                            noticeLocalPush(beaconContentsResult)
                            // そして、NewsLoaderでもう一度読み込む
                            try {
                                val newsLoader = NewsLoader(applicationContext, client)
                                // The token refresh, then a 1000 ms wait, then the news load run
                                // in that order; an exception at any step skips the badge event.
                                client.refreshAccessToken()
                                delay(1000)
                                newsLoader.load()
                                // Switches to the main dispatcher before posting to the bus.
                                withContext(Dispatchers.Main) {
                                    BusHolder.get().post(HomeFragment.ActionNewsBadge())
                                }
                            } catch (e: Exception) {
                                Log.d("BeaconWorker", "Exception: $e")
                                return@launch
                            }
                        } else {
                            Log.d("BeaconWorker", "インターバル明けてない")
                        }
                    }
                } else {
                    Log.d("BeaconWorker", "対象外ビーコン")
                }
            }
        }
    }

    override fun didEnterRegion(region: Region?) {
        Log.d("BeaconWorker", "Enter Region")
    }

    override fun didExitRegion(region: Region?) {
        Log.d("BeaconWorker", "Exit Region");
    }

    /**
     * INSIDE adds this worker as a range notifier, and any other state removes all range notifiers
     * from the shared manager, including ones registered elsewhere. Exceptions from either call
     * are swallowed.
     */
    override fun didDetermineStateForRegion(state: Int, region: Region?) {
        if (state == MonitorNotifier.INSIDE) {
            Log.d("BeaconWorker", "Determine State: 入場")
            try {
                this.beaconManager.addRangeNotifier(this)
            } catch (_: Exception) {
            }
        } else {
            Log.d("BeaconWorker", "Determine State: 退場")
            try {
                this.beaconManager.removeAllRangeNotifiers()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Builds and shows a notification whose tap opens SplashActivity carrying the beacon contents
     * as an extra.
     */
    private fun noticeLocalPush(beaconContents: BeaconContentsResult) {

        val beacon = jp.zenvolix.aeon_okaimono.webapi.result.Beacon(beaconContents)
        val intent = Intent(applicationContext, SplashActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK starts a fresh task with SplashActivity at its root, which
            // is required when launching from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("push_tap_action", SplashActivity.LOCAL_PUSH_BEACON)
            putExtra("beaconContents", beacon)
        }

        val localpushMessage = beacon.localpushMessage

        val channelId = applicationContext.getString(R.string.default_notification_channel_id)

        // contentsId serves as both the request code here and the notification id at the end, so
        // repeat contents replace the earlier notification instead of stacking.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            beacon.contentsId.toInt(),
            intent,
            PendingIntent.FLAG_MUTABLE
        )

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                .setContentTitle("イオンお買物アプリ")
                .setContentText(localpushMessage)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(localpushMessage))

        val channelName = applicationContext.getString(R.string.default_notification_channel_name)
        // Channels exist only from API 26; creating a channel whose id already exists does not
        // create a second one, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = ""
            val notificationManager =
                ContextCompat.getSystemService(applicationContext, NotificationManager::class.java) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        NotificationManagerCompat.from(applicationContext).notify(beacon.contentsId.toInt(), notificationBuilder.build())
    }

}
