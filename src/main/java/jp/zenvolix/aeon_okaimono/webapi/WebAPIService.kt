/*
 * Declares the Retrofit endpoints of the app's backend API. Each one is a suspend function that
 * Retrofit turns into a single HTTP call, and the response body is converted into the declared
 * result type. Most calls are form-encoded POSTs whose fields come from single @Field values or
 * from a @FieldMap built by a request object, and many also take an optional access_token field.
 * Paths that start with a slash resolve against the root of the base URL's host. The bare {path}
 * templates resolve a caller-supplied path relative to the base URL instead. Because the return
 * types are plain bodies, a non-2xx reply is thrown as an HttpException rather than returned.
 */
package jp.zenvolix.aeon_okaimono.webapi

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

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit generates the implementation of this interface at runtime. The Kotlin default values
 * here are filled in at the call site, so a call that omits accessToken passes a null to Retrofit.
 */
interface WebAPIService {

    // ----- 初期設定 -----

    @GET("{path}")
    suspend fun init(@Path(value = "path", encoded = true) jsonPath: String): InitResult

    @FormUrlEncoded
    @POST("/api/v2/service")
    suspend fun service(@Field("access_token") accessToken: String?): ServiceResult

    /**
     * A plain GET that sends neither parameters nor a token.
     */
    @GET("/api/v2/maintenance")
    suspend fun maintenance(): MaintenanceResult

    /**
     * Both fields are non-null Strings, so both are always written into the form body.
     */
    @FormUrlEncoded
    @POST("/api/v2/splash/count-regist")
    suspend fun countRegist(
        @Field("id") id: String,
        @Field("access_token") accessToken: String
    ): SplashResult

    // ----- デバイス管理 -----

    @FormUrlEncoded
    @POST("/api/v2/device/register")
    suspend fun deviceRegister(@FieldMap params: MutableMap<String, String>): DeviceRegisterResult

    /**
     * The whole form comes from the map. There is no separate token parameter here, so any token
     * has to be one of the map's entries.
     */
    @FormUrlEncoded
    @POST("/api/v2/device/update")
    suspend fun deviceUpdate(@FieldMap params: MutableMap<String, String>): DeviceUpdateResult

    /**
     * Uses the same map-only form as deviceUpdate.
     */
    @FormUrlEncoded
    @POST("/api/v2/device/appid")
    suspend fun deviceAppId(@FieldMap params: MutableMap<String, String>): DeviceAppIdResult

    // ----- ユーザ情報 -----

    @FormUrlEncoded
    @POST("/api/v2/member/pin-transition")
    suspend fun memberPinTransition(@FieldMap params: MutableMap<String, String>): MemberPinTransitionResult

    /**
     * The form comes only from the map, with no separate token parameter.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/register")
    suspend fun memberRegister(@FieldMap params: MutableMap<String, String>): MemberRegisterResult

    /**
     * memberUnRegisterCall passes only the map, so accessToken stays null and no extra
     * access_token field is sent. If a token is passed here while the map also holds access_token,
     * the form carries that name twice.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/unregister")
    suspend fun memberUnRegister(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): MemberUnRegisterResult

    /**
     * Sends only the token, and this one is non-null, unlike the optional token of the map-based
     * member calls.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/info")
    suspend fun memberInfo(@Field("access_token") accessToken: String): MemberInfoResult

    /**
     * Has the same shape as memberUnRegister. memberUpdateCall sets the token on the request
     * object rather than using this parameter.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/update")
    suspend fun memberUpdate(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): MemberUpdateResult

    /**
     * The form is built entirely from the map, without a token parameter.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/token")
    suspend fun memberToken(@FieldMap params: MutableMap<String, String>): MemberTokenResult

    /**
     * Map fields plus an optional token, and the token is dropped from the form when it is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/member/push")
    suspend fun memberPush(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): MemberPushResult

    /**
     * The order of the annotations does not matter to Retrofit. The non-null token and the map
     * entries are written into the same form body.
     */
    @POST("/api/v2/receipt/register")
    @FormUrlEncoded
    suspend fun registReceipt(
        @Field("access_token") accessToken: String,
        @FieldMap params: MutableMap<String, String>
    ): ReceiptResult

    // ----- ビーコン -----

    @GET("{path}")
    suspend fun beaconUUIDList(@Path(value = "path", encoded = true) path: String): BeaconUUIDResult.BeaconUUID

    /**
     * A fixed-path GET, unlike the {path} GETs, whose target the caller chooses.
     */
    @GET("/api/v2/beacon/version")
    suspend fun beaconVersion(): BeaconVersionResult

    /**
     * Map fields plus an access_token field, which is left out when the token is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/beacon/contents")
    suspend fun beaconContents(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): BeaconContentsResult

    /**
     * Has the same form shape as beaconContents.
     */
    @FormUrlEncoded
    @POST("/api/v2/beacon/open-contents")
    suspend fun beaconOpenContents(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): BeaconOpenContentsResult

    // ----- 店舗 / 動画 -----

    @GET("{path}")
    suspend fun storeList(@Path(value = "path", encoded = true) path: String): List<StoreListResult.Store>

    /**
     * A fixed-path GET that takes no parameters.
     */
    @GET("/api/v2/store/version")
    suspend fun storeVersion(): StoreVersionResult

    /**
     * The Int id is placed in the path through its string form. For example, aeonId 42 requests
     * /api/v2/store/flyer/42/exists.
     */
    @GET("/api/v2/store/flyer/{id}/exists")
    suspend fun storeFlyerExists(@Path("id") aeonId: Int): StoreFlyerExistsResult

    /**
     * As with storeList and init, the caller supplies the path. Setting encoded = true keeps any
     * slashes as path separators instead of escaping them. The body is decoded directly into a
     * list rather than into a wrapper result.
     */
    @GET("{path}")
    suspend fun movieList(@Path(value = "path", encoded = true) path: String): List<MovieListResult.Movie>

    /**
     * A fixed-path GET that takes no parameters.
     */
    @GET("/api/v2/movie/version")
    suspend fun movieVersion(): MovieVersionResult

    // ----- ニュース -----

    @FormUrlEncoded
    @POST("/api/v2/news/stocks")
    suspend fun newsStocks(@Field("access_token") accessToken: String): NewsStocksResult

    /**
     * Mixes a path parameter with a form field. The id is percent-escaped into the URL, because
     * encoded defaults to false, while the token goes in the body. For id "7", the POST goes to
     * /api/v2/news/7/check.
     */
    @FormUrlEncoded
    @POST("/api/v2/news/{id}/check")
    suspend fun newsCheck(@Path("id") id: String, @Field("access_token") accessToken: String): NewsCheckResult

    // ----- クーポン -----

    @FormUrlEncoded
    @POST("/api/v2/coupon/stocks")
    suspend fun couponStocks(@Field("access_token") accessToken: String): CouponStocksResult

    /**
     * This coupon call and the ones that follow share one shape: form fields from the map plus an
     * access_token field that is omitted when it is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/coupon/favorite")
    suspend fun couponFavorite(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponFavoriteResult

    /**
     * Map fields plus an optional access_token field, dropped when it is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/coupon/use")
    suspend fun couponUse(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponUseResult

    /**
     * Map fields plus an optional access_token field, dropped when it is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/coupon/delivery")
    suspend fun couponDelivery(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponDeliveryResult

    /**
     * Map fields plus an optional access_token field, dropped when it is null.
     */
    @FormUrlEncoded
    @POST("/api/v2/coupon/use-check")
    suspend fun couponUseCheck(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponUseCheckResult

    // ----- OTBクーポン -----

    @FormUrlEncoded
    @POST("/api/v2/otbcoupon/stocks")
    suspend fun otbCouponStocks(@FieldMap params: MutableMap<String, String>): CouponUseHistoryResult

    @POST("/api/v2/otbcoupon/create")
    suspend fun otbCouponCreate(@Body params: RequestBody): OtbCouponCreateResult

    // ----- クーポン状態 / スタンプ -----

    @FormUrlEncoded
    @POST("/api/v2/coupon/get-status")
    suspend fun couponGetStatus(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponGetStatusResult

    /**
     * Map fields plus an optional token, in the same form shape as couponGetStatus.
     */
    @FormUrlEncoded
    @POST("/api/v2/coupon/break")
    suspend fun couponBreak(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CouponBreakResult

    /**
     * A token-only POST, like couponStocks and newsStocks.
     */
    @FormUrlEncoded
    @POST("/api/v2/stamp/stocks")
    suspend fun stampStocks(@Field("access_token") accessToken: String): StampStocksResult

    // ----- キャンペーン -----

    @FormUrlEncoded
    @POST("/api/v2/campaign/stocks")
    suspend fun campaignStocks(
        @Field("access_token") accessToken: String,
        @Field("campaign_id") campaignId: Int? = null,
    ): CampaignStocksResult

    /**
     * campaignStocks sends a set campaignId as its decimal string and drops it when it is null.
     * The entry call instead takes all of its fields from the map, plus an optional token.
     */
    @FormUrlEncoded
    @POST("/api/v2/campaign/entry")
    suspend fun campaignEntry(@FieldMap params: MutableMap<String, String>, @Field("access_token") accessToken: String? = null): CampaignEntryResult
}
