/*
 * Builds and caches Retrofit clients over WebAPIService, and runs every endpoint call through one
 * shared retry and error-mapping loop. The companion object keeps one client for the Cloud Run
 * base URL and one for the main base URL. Both clients share the context, which each creation
 * overwrites, and an in-memory access token. Each endpoint method hands a lambda to executeApi,
 * which maps a failed BaseResult to a typed exception, retries IO failures, refreshes the token
 * once when allowed, and wipes stored login data on an other-device login. An interceptor signs
 * every request, and a lenient Gson parses the responses.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context
import android.util.Log

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

import java.io.IOException
import java.lang.reflect.Type
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.dao.DevicePropertyDao
import jp.zenvolix.aeon_okaimono.db.dao.MemberDao
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.error.AuthenticationError
import jp.zenvolix.aeon_okaimono.webapi.error.LoginFromOtherDeviceException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconOpenContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CampaignEntryRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponBreakRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponDeliveryRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponFavoriteRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponGetStatusRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseCheckRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseHistoryRequest
import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceAppIdRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceUpdateRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberPinTransitionRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberPushRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberTokenRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberUnRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberUpdateRequest
import jp.zenvolix.aeon_okaimono.webapi.request.OtbCouponCreateRequest
import jp.zenvolix.aeon_okaimono.webapi.request.RegistBarcodeRequest
import jp.zenvolix.aeon_okaimono.webapi.result.BaseResult
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconContentsResult
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconOpenContentsResult
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconUUIDResult
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconVersionResult
import jp.zenvolix.aeon_okaimono.webapi.result.CampaignEntryResult
import jp.zenvolix.aeon_okaimono.webapi.result.CampaignStocksResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponBreakResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponDeliveryResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponFavoriteResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponGetStatusResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponStocksResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseCheckResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseHistoryResult
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseResult
import jp.zenvolix.aeon_okaimono.webapi.result.DeviceAppIdResult
import jp.zenvolix.aeon_okaimono.webapi.result.DeviceRegisterResult
import jp.zenvolix.aeon_okaimono.webapi.result.DeviceUpdateResult
import jp.zenvolix.aeon_okaimono.webapi.result.InitResult
import jp.zenvolix.aeon_okaimono.webapi.result.MaintenanceResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberInfoResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberPinTransitionResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberPushResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberRegisterResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberTokenResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberUnRegisterResult
import jp.zenvolix.aeon_okaimono.webapi.result.MemberUpdateResult
import jp.zenvolix.aeon_okaimono.webapi.result.MovieListResult
import jp.zenvolix.aeon_okaimono.webapi.result.MovieVersionResult
import jp.zenvolix.aeon_okaimono.webapi.result.NewsCheckResult
import jp.zenvolix.aeon_okaimono.webapi.result.NewsStocksResult
import jp.zenvolix.aeon_okaimono.webapi.result.OtbCouponCreateResult
import jp.zenvolix.aeon_okaimono.webapi.result.ReceiptResult
import jp.zenvolix.aeon_okaimono.webapi.result.ServiceResult
import jp.zenvolix.aeon_okaimono.webapi.result.SplashResult
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult
import jp.zenvolix.aeon_okaimono.webapi.result.StoreFlyerExistsResult
import jp.zenvolix.aeon_okaimono.webapi.result.StoreListResult
import jp.zenvolix.aeon_okaimono.webapi.result.StoreVersionResult

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.apache.commons.codec.binary.Hex
import org.apache.commons.lang3.RandomStringUtils

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The constructor is private, so instances come only from the companion get; apiService is the
 * Retrofit proxy that every endpoint method calls through.
 */
class WebAPIClient private constructor(val apiService:WebAPIService) {

    companion object {
        /**
         * Each create overwrites this, so database access in every client uses the context passed
         * when the most recently created client was built.
         */
        private lateinit var context: Context
        private var webAPIClient:WebAPIClient? = null
        private var webAPIClientCloudRun:WebAPIClient? = null
        /**
         * In-memory token shared by both clients. It is null until getAccessToken loads it from
         * the member row, and it is set back to null after a login from another device.
         */
        private var accessToken:String? = null
        /**
         * Retries after the first attempt, so a call that keeps failing with IOException runs four
         * times, with a one-second pause before each retry.
         */
        const val NETWORK_RETRY = 3
        const val AUTH_RETRY = 1           //リトライ１回まで

        /*クラウドランのベースURL指定の文字列 */
        const val CLOUDRUN_BASE_URL = "cloudRunBaseUrl"

        /**
         * baseUrl is a selector, not a URL. Only CLOUDRUN_BASE_URL picks the Cloud Run client; any
         * other value, the default included, gives the main client, and HostSettings supplies the
         * real address. A client is built on its first request and reused after that, so the
         * context passed on later calls is ignored.
         */
        operator fun get(context: Context, baseUrl: String = "baseUrl"): WebAPIClient {
            if (baseUrl == CLOUDRUN_BASE_URL) {
                if (webAPIClientCloudRun == null) {
                    webAPIClientCloudRun = create(context, baseUrl)
                }
                return webAPIClientCloudRun!!
            } else {
                if (webAPIClient == null) {
                    webAPIClient = create(context, baseUrl)
                }
                return webAPIClient!!
            }
        }

        private fun create(context: Context, baseUrl: String = "baseUrl"): WebAPIClient {
            this.context = context

            val builder = OkHttpClient.Builder()
            // The signing interceptor is added before the logging one, so logging sees the signed
            // headers; at level NONE it records nothing.
            builder.addInterceptor(AeonRequestHeadersInterceptor())
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.NONE
            builder.addInterceptor(logging)
            // A timeout surfaces as a SocketTimeoutException, which is an IOException, so
            // executeApi retries it like any other network failure.
            builder.readTimeout(10000, TimeUnit.MILLISECONDS)
            builder.connectTimeout(5000, TimeUnit.MILLISECONDS)
            val client = builder.build()

            val retrofit =
                if (baseUrl == CLOUDRUN_BASE_URL) {
                    Retrofit.Builder()
                        .baseUrl(HostSettings.cloudRunBaseUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(createGson()))
                        .build()
                } else {
                    Retrofit.Builder()
                        .baseUrl(HostSettings.apiBaseUrl)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create(createGson()))
                        .build()
                }

            val service = retrofit.create(WebAPIService::class.java)
            return WebAPIClient(service)
        }

        /**
         * With LOWER_CASE_WITH_UNDERSCORES, a Kotlin field accessToken maps to the JSON key
         * access_token. Boolean::class.java is the primitive boolean, while the Int and Long
         * adapters are registered for the boxed types only. So non-null Int or Long fields, which
         * compile to primitives, keep Gson's default parsing, and nullable ones use the lenient
         * adapters below.
         */
        private fun createGson(): Gson {
            return GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date::class.java, DateDeserializer())
                .registerTypeAdapter(Boolean::class.java, BooleanDeserializer())
                .registerTypeAdapter(Int::class.javaObjectType, IntTypeAdapter())
                .registerTypeAdapter(Long::class.javaObjectType, LongTypeAdapter())
                .create()
        }
    }

    /**
     * Returns silently when success is true. Otherwise the error code picks the exception, and
     * executeApi branches on these types: ACCESS_TOKEN_ERROR gives AuthenticationError and
     * LOGIN_OTHER_DEVICE gives LoginFromOtherDeviceException. Any other code, a null code
     * included, gives APIException with code, message and details. A missing error object gives
     * APIException with a fixed message.
     */
    private fun checkAPIResponse(result:BaseResult) {
        if (!result.success)
        {
            val error = result.error ?: throw APIException("response body success is false")
            error.code?.let {
                if (it == APIConstants.ErrorCode.ACCESS_TOKEN_ERROR)
                {
                    throw AuthenticationError(error.code, error.message)
                }
            }
            error.code?.let {
                if (it == APIConstants.ErrorCode.LOGIN_OTHER_DEVICE)
                {
                    throw LoginFromOtherDeviceException(error.code, error.message)
                }
            }
            throw APIException(error.code, error.message, error.details)
        }
    }

    /**
     * Returns the cached token, or else loads the stored member and caches its token. It returns
     * null when no member is stored; a member whose token is null leaves the cache null, so the
     * database is read again on the next call.
     */
    fun getAccessToken():String? {
        if (accessToken != null)
        {
            return accessToken
        }
        val db = AppDatabase.getDatabase(context)
        db.memberDao().load()?.let {
            accessToken = it.accessToken
            return accessToken
        }
        return null
    }

    /**
     * Counters are local to one call and kept separately, so one call can retry up to three times
     * for the network and once for authentication. Endpoint lambdas read the token inside the
     * lambda, so an attempt made after a refresh sends the new token.
     */
    private suspend fun <T> executeApi(autoRefreshToken: Boolean, process:suspend ()->T):T {
        var networkCount = 0
        var authCount = 0

        while (true) {
            try {
                val result = process()
                // Endpoints that return plain lists are not BaseResult and skip the success check;
                // only an exception can make them retry.
                if (result is BaseResult)
                {
                    checkAPIResponse(result)
                }
                return result
            } catch (e: Exception) {
                // Every failure is logged, including those that are then retried.
                Log.w("WebAPIClient", e.message, e)

                // Example: attempts one to three throw IOException and each raises networkCount to
                // 1, 2, 3; on the fourth failure 3 < 3 is false, so the exception is thrown.
                if (e is IOException) {
                    // ネットワーク関係のエラーの場合はリトライ
                    if (networkCount < NETWORK_RETRY) {
                        networkCount++
                        Thread.sleep(1000)
                        continue
                    }
                } else if (e is AuthenticationError && autoRefreshToken) {
                    // 認証エラーの場合はトークンリフレッシュを試す
                    if (authCount < AUTH_RETRY) {
                        // If the refresh finds no stored member or keys it returns null, and the
                        // retry then reloads from the database. An exception thrown by the refresh
                        // escapes in place of the original error.
                        accessToken = refreshAccessToken()
                        authCount++
                        continue
                    }
                } else if(e is LoginFromOtherDeviceException){
                    //別ログインする場合ログアウトする
                    val db = AppDatabase.getDatabase(context)

                    // This runs whether autoRefreshToken is set or not: it deletes the member and
                    // the device and secret keys, clears the cached token, then falls through to
                    // rethrow the exception.
                    val memberDao: MemberDao = db.memberDao()
                    val devicePropertyDao: DevicePropertyDao = db.devicePropertyDao()
                    memberDao.deleteAll()
                    devicePropertyDao.deleteDeviceKeyAndSecretKey()
                    accessToken = null

                }

                // それ以外はリトライせず例外をスロー
                throw e
            }
        }
    }

    /**
     * Changes only the in-memory cache; the stored member is untouched, so getAccessToken returns
     * this value until it is cleared or refreshed.
     */
    suspend fun setAccessToken(accesstoken: String?) {
        accessToken = accesstoken
    }

    /**
     * Needs a stored member plus device_key and secret_key; if any is missing it returns null
     * without a request. When the result holds a member, it saves that member and caches its
     * token; otherwise it returns null and leaves the cache unchanged.
     */
    suspend fun refreshAccessToken():String?
    {
        val db = AppDatabase.getDatabase(context)
        val memberDao = db.memberDao()
        val devicePropertyDao = db.devicePropertyDao()

        val member = memberDao.load()?:return null
        val deviceKey = devicePropertyDao.getValue("device_key")
                ?:return null
        val secretKey = devicePropertyDao.getValue("secret_key")
                ?:return null
        val request = MemberTokenRequest()
            .apply {
                app_id = member.appId
                device_key = deviceKey
                this.secretKey = secretKey
            }

        // memberToken runs with autoRefreshToken false, so an authentication error here is thrown
        // rather than starting another refresh.
        val tokenResult = memberToken(request)
        return tokenResult.member?.let {
            val newMember = Member(it)
            memberDao.save(newMember)
            accessToken = newMember.accessToken
            accessToken
        }
    }

    /**
     * With a stored token the call may refresh on an authentication error; without one it sends a
     * null token and never refreshes.
     */
    suspend fun service(): ServiceResult {
        return if(getAccessToken() != null) {
            executeApi(true) { apiService.service(getAccessToken()) }
        } else {
            executeApi(false) { apiService.service(null) }
        }
    }

    suspend fun init(path:String):InitResult {
        return executeApi(false) { apiService.init(path) }
    }

    /**
     * Must stay at false because refreshAccessToken calls it; true would let a failed token
     * request start a refresh inside the refresh.
     */
    suspend fun memberToken(request: MemberTokenRequest): MemberTokenResult {
        return executeApi(false) { apiService.memberToken(request.toFieldMap()) }
    }

    suspend fun memberRegister(request: MemberRegisterRequest): MemberRegisterResult {
        return executeApi(false) { apiService.memberRegister(request.toFieldMap()) }
    }

    suspend fun memberPinTransition(request: MemberPinTransitionRequest): MemberPinTransitionResult {
        return executeApi(false) { apiService.memberPinTransition(request.toFieldMap()) }
    }

    /**
     * The token may be null and is passed through as is. This differs from the endpoints that use
     * !!, which fail before any request when no token exists.
     */
    suspend fun  memberUpdate(request: MemberUpdateRequest): MemberUpdateResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.memberUpdate(request.toFieldMap(), accessToken)
        }
    }
    suspend fun  memberPush(request: MemberPushRequest): MemberPushResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.memberPush(request.toFieldMap(), accessToken)
        }
    }

    suspend fun memberInfo(): MemberInfoResult {
        // With no token, the !! throws NullPointerException inside the lambda; it is neither
        // IOException nor AuthenticationError, so it is logged and rethrown at once.
        return executeApi(true) { apiService.memberInfo(getAccessToken()!!) }
    }

    suspend fun deviceRegister(request: DeviceRegisterRequest): DeviceRegisterResult {
        return executeApi(false) { apiService.deviceRegister(request.toFieldMap()) }
    }

    suspend fun deviceAppId(request: DeviceAppIdRequest):DeviceAppIdResult {
        return executeApi(false) { apiService.deviceAppId(request.toFieldMap()) }
    }

    suspend fun deviceUpdate(request: DeviceUpdateRequest): DeviceUpdateResult {
        return executeApi(false) { apiService.deviceUpdate(request.toFieldMap()) }
    }

    /**
     * The default null campaignId is forwarded unchanged to the service call.
     */
    suspend fun campaignStocks(campaignId:Int? = null): CampaignStocksResult {
        return executeApi(true) { apiService.campaignStocks(getAccessToken()!!, campaignId) }
    }

    suspend fun campaignEntry(request: CampaignEntryRequest): CampaignEntryResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.campaignEntry(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponStocks(): CouponStocksResult {
        return executeApi(true) { apiService.couponStocks(getAccessToken()!!) }
    }

    suspend fun couponUseCheck(request: CouponUseCheckRequest):CouponUseCheckResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponUseCheck(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponUse(request: CouponUseRequest):CouponUseResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponUse(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponBreak(request: CouponBreakRequest):CouponBreakResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponBreak(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponFavorite(request: CouponFavoriteRequest): CouponFavoriteResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponFavorite(request.toFieldMap(), accessToken)
        }
    }

    suspend fun stampStocks(): StampStocksResult {
        return executeApi(true) { apiService.stampStocks(getAccessToken()!!) }
    }

    suspend fun newsStocks(): NewsStocksResult {
        return executeApi(true) { apiService.newsStocks(getAccessToken()!!) }
    }

    suspend fun newsCheck(id: String): NewsCheckResult {
        return executeApi(true) { apiService.newsCheck(id, getAccessToken()!!) }
    }
    /**
     * Converts the number to its decimal string and then follows the same path as the String
     * overload.
     */
    suspend fun newsCheck(id: Int): NewsCheckResult {
        return executeApi(true) { apiService.newsCheck(id.toString(), getAccessToken()!!) }
    }

    suspend fun newsCheckAll(): NewsCheckResult {
        // Sends the fixed id "news-all" through the String overload, with the same token and
        // refresh behaviour.
        return newsCheck("news-all")
    }

    /**
     * These endpoints send no token and never refresh; only IO failures are retried.
     */
    suspend fun maintenance(): MaintenanceResult {
        return executeApi(false) { apiService.maintenance() }
    }

    suspend fun storeVersion(): StoreVersionResult {
        return executeApi(false) { apiService.storeVersion() }
    }

    suspend fun storeFlyerExists(aeonId: Int): StoreFlyerExistsResult {
        return executeApi(false) { apiService.storeFlyerExists(aeonId) }
    }

    suspend fun storeList(path:String):List<StoreListResult.Store>
    {
        return executeApi(false) { apiService.storeList(path) }
    }

    suspend fun movieVersion(): MovieVersionResult
    {
        return executeApi(false) { apiService.movieVersion() }
    }

    suspend fun movieList(path:String):List<MovieListResult.Movie>
    {
        return executeApi(false) { apiService.movieList(path) }
    }

    suspend fun countRegist(id: Int): SplashResult {
        return executeApi(true) { apiService.countRegist(id.toString(), getAccessToken()!!) }
    }

    suspend fun registReceipt(request: RegistBarcodeRequest): ReceiptResult {
        // The token comes before the field map here, the reverse of the other form-posting calls.
        return executeApi(true) { apiService.registReceipt(getAccessToken()!!, request.toFieldMap()) }
    }

    suspend fun beaconVersion(): BeaconVersionResult
    {
        return executeApi(false) { apiService.beaconVersion() }
    }

    suspend fun beaconUUIDList(path: String):BeaconUUIDResult.BeaconUUID
    {
        return executeApi(false) { apiService.beaconUUIDList(path) }
    }

    suspend fun beaconContents(request: BeaconContentsRequest): BeaconContentsResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.beaconContents(request.toFieldMap(), accessToken)
        }
    }

    suspend fun beaconOpenContents(request: BeaconOpenContentsRequest): BeaconOpenContentsResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.beaconOpenContents(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponDelivery(request: CouponDeliveryRequest): CouponDeliveryResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponDelivery(request.toFieldMap(), accessToken)
        }
    }

    suspend fun couponGetStatus(request: CouponGetStatusRequest): CouponGetStatusResult {

        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.couponGetStatus(request.toFieldMap(), accessToken)
        }
    }

    /**
     * Sends a JSON body instead of form fields, with no token and no refresh.
     */
    suspend fun couponOtbCreate(request: OtbCouponCreateRequest): OtbCouponCreateResult {

        // The body is built once, outside the lambda, so every retry resends the same JSON
        // content.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request.toJsonBody())
        return executeApi(false) {

            apiService.otbCouponCreate(body)
        }

    }

    suspend fun couponUseHistory(request: CouponUseHistoryRequest): CouponUseHistoryResult {

        return executeApi(false) {

            // Maps to the service's otbCouponStocks call with form fields and no token.
            apiService.otbCouponStocks(request.toFieldMap())
        }

    }

    suspend fun memberUnRegister(request: MemberUnRegisterRequest): MemberUnRegisterResult {
        return executeApi(true) {
            val accessToken = this.getAccessToken()
            apiService.memberUnRegister(request.toFieldMap(), accessToken)
        }
    }

    /**
     * Gson invokes one instance per client for every Date field. Both formats live on that
     * instance and hold mutable parse state, which is why deserialize is synchronized.
     */
    class DateDeserializer: JsonDeserializer<Date> {
        val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }

        /**
         * A ten-character value is read as yyyy-MM-dd and anything else as yyyy-MM-dd HH:mm:ss,
         * both in Asia/Tokyo time. Empty strings, JSON null, non-primitives and values that fail
         * to parse give null instead of failing the whole response. One parse runs at a time, as
         * every response shares the two formats and SimpleDateFormat is not thread-safe.
         */
        @Synchronized
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
            if (json == null) {
                return null
            }
            if (!json.isJsonNull && json.isJsonPrimitive) {
                val dateString = json.asString
                if (dateString!!.isEmpty()) {
                    return null
                }
                try {
                    if (dateString.length == 10) {
                        return dateFormat.parse(dateString)
                    }
                    return dateTimeFormat.parse(dateString)
                } catch (dateParseError: ParseException) {
                    return null
                } catch (numberFormatError: NumberFormatException) {
                    return null
                } catch (arrayIndexOutOfBoundsException:ArrayIndexOutOfBoundsException) {
                    return null
                }
            }
            return null
        }
    }

    /**
     * For every request OkHttp sends, including each retry, it builds a fresh timestamp, nonce and
     * signature and adds all three as headers.
     */
    class AeonRequestHeadersInterceptor: Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()

            // The formatter is created per call, so unlike DateDeserializer no lock is needed. It
            // gives UTC time to the millisecond with a literal Z suffix.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.JAPAN).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            // timestamp
            val timestamp = df.format(Date())

            // key
            val nonce = RandomStringUtils.randomAlphanumeric(32)

            // signature
            val signaturePseud = "SIGNATURE_PREFIX" + nonce + timestamp
            val md = MessageDigest.getInstance("SHA-256")
            md.reset()
            val buffer = signaturePseud.toByteArray(charset("UTF-8"))
            md.update(buffer)
            // A 32-byte digest encodes to 64 lowercase hex characters.
            val signature = String(Hex.encodeHex(md.digest()))

            // add
            val newHeaders = request.headers().newBuilder()
                .add("X-AEON-Timestamp", timestamp)
                .add("X-AEON-Key", nonce)
                .add("X-AEON-Signature", signature)
                .build()

            // request
            return chain.proceed(
                request.newBuilder()
                    .headers(newHeaders).build()
            )
        }
    }

    /**
     * Gson's nextString accepts a JSON number as well as a string, so 42 and "42" both read as 42,
     * an empty string reads as null, and JSON null is consumed and gives null. Text that toLong
     * rejects, such as "1.5" or "abc", throws NumberFormatException, which fails the parse of the
     * whole response.
     */
    class LongTypeAdapter : TypeAdapter<Long?>() {
        override fun write(out: JsonWriter?, value: Long?) {
            if (value == null) {
                out?.nullValue()
                return
            }
            out?.value(value)
        }

        override fun read(reader: JsonReader?): Long? {
            if (reader?.peek() === JsonToken.NULL) {
                reader?.nextNull()
                return null
            }
            val stringValue: String? = reader?.nextString()
            if (stringValue == null) {
                return null
            }
            return if (stringValue == "") {
                null
            } else {
                stringValue.toLong()
            }
        }
    }

    /**
     * Works like LongTypeAdapter but with toInt, so a value beyond the Int range, such as
     * "3000000000", throws NumberFormatException.
     */
    class IntTypeAdapter : TypeAdapter<Int?>() {
        override fun write(out: JsonWriter?, value: Int?) {
            if (value == null) {
                out?.nullValue()
                return
            }
            out?.value(value)
        }

        override fun read(reader: JsonReader?): Int? {
            if (reader?.peek() === JsonToken.NULL) {
                reader?.nextNull()
                return null
            }
            val stringValue: String? = reader?.nextString()
            if (stringValue == null) {
                return null
            }
            return if (stringValue == "") {
                null
            } else {
                stringValue.toInt()
            }
        }
    }

    /**
     * Reads "0" or "false" as false and "1" or "true" as true; a JSON number 1 also reads as true
     * through asString. Any other primitive, such as "TRUE" or "yes", throws JsonParseException
     * and fails the response. A null or non-primitive element gives false.
     */
    class BooleanDeserializer: JsonDeserializer<Boolean> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Boolean {
            if (json == null) {
                return false
            }
            if (!json.isJsonNull && json.isJsonPrimitive) {
                var value = json.asString
                if (value == "0" || value == "false") {
                    return false
                }
                if (value == "1" || value == "true") {
                    return true
                }
                throw JsonParseException("value can't parse boolean '$value'")
            }
            return false
        }
    }
}
