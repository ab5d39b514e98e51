/*
 * Retrofit service declaring the HTTP calls for photo and badge uploads, login, logout, language
 * switching, OTP, registration form data, deep links and payments. Form-encoded methods send their
 * ArrayMap entries as form fields, while multipart methods send RequestBody parts. Some multipart
 * methods post to a URL that the caller passes through @Url instead of a fixed path. Each method
 * only builds a Retrofit Call, and nothing is sent until the caller executes or enqueues it. Each
 * response is parsed into the entity type named in its Call.
 */
package nortetor.app.model.api

import androidx.collection.ArrayMap

import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.CountryCodeListResponse
import nortetor.app.model.entity.DeepLinkResponse
import nortetor.app.model.entity.GetOtpParser
import nortetor.app.model.entity.GlassBoxFlagResponse
import nortetor.app.model.entity.LoginResponse
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.model.entity.PaymentOrderResponse
import nortetor.app.model.entity.ProfilePhotoParser
import nortetor.app.model.entity.TrustBadgeUploadParser

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

interface ApiInterface {


    /**
     * The RequestBody goes out as a part named "ID", alongside the file part.
     */
    @Multipart
    @POST("/registration/uploadphoto")
    fun uploadFile(@Part file: MultipartBody.Part?, @Part("ID") name: RequestBody?): Call<BaseResponse>?

    @FormUrlEncoded
    @POST("/editprofile/setmainpicture/v1")
    fun callMainPhotoAPI(@FieldMap  params: ArrayMap<String, String>?): Call<BaseResponse>?


    @Multipart
    @POST
    fun uploadTrustBadgeFile(@Url url: String, @PartMap params: MutableMap<String, RequestBody?>?,  @Part file: MultipartBody.Part?): Call<TrustBadgeUploadParser>?

    @Multipart
    @POST
    fun uploadImageFile(@Url url: String, @PartMap params: MutableMap<String, RequestBody?>?,  @Part file: MultipartBody.Part?): Call<BaseResponse>?

    /*--- LOGIN APIs--------*/
    @FormUrlEncoded
    @POST("/login/autologin/v1")
    fun performAutoLogin(@FieldMap params: ArrayMap<String, String>?): Call<AutoLoginParser>

    @FormUrlEncoded
    @POST("/login/logout/v1")
    fun performLogout(@FieldMap params: ArrayMap<String, String>?): Call<BaseResponse>

    @FormUrlEncoded
    @POST("/login/switchlanguage/v1")
    fun changeLanguage(@FieldMap params: ArrayMap<String, String>?): Call<BaseResponse>

    /**
     * Sends the params map plus two separate file parts in a single request to the given URL.
     */
    @Multipart
    @POST
    fun uploadMultiTrustBadgeFile(@Url url: String, @PartMap params: MutableMap<String, RequestBody?>?, @Part file: MultipartBody.Part?, @Part file1: MultipartBody.Part?): Call<TrustBadgeUploadParser>?

    @GET
    fun deepLinkAPI(@Url url: String): Call<DeepLinkResponse>

    @FormUrlEncoded
    @POST("/login/resendotp/v1")
    fun resendLoginOTP(@FieldMap params: ArrayMap<String, String>?): Call<BaseResponse>

    /**
     * This path has no leading slash, so Retrofit resolves it relative to the base URL's path.
     * Paths that start with "/" replace that path instead. getCountryList posts to this same path
     * and differs only in its params and response type.
     */
    @FormUrlEncoded
    @POST("registrationform/v1")
    fun getGlassbox(@FieldMap params: ArrayMap<String, String>?): Call<GlassBoxFlagResponse>

    /**
     * The checkout call returns an order response, and the process call below returns a
     * LoginResponse.
     */
    @FormUrlEncoded
    @POST("/payment/nbpaymentcheckout")
    fun getRazorPayOrderId(@FieldMap params: ArrayMap<String, String>?): Call<PaymentOrderResponse>

    @FormUrlEncoded
    @POST("/payment/nbpaymentprocess")
    fun verifyRazorPayOrderId(@FieldMap params: ArrayMap<String, String>?): Call<LoginResponse>

    @Multipart
    @POST
    fun uploadProfileImageFile(@Url url: String, @PartMap params: MutableMap<String, RequestBody?>?,  @Part file: MultipartBody.Part?): Call<ProfilePhotoParser>?

    @FormUrlEncoded
    @POST("registrationform/v1")
    fun getCountryList(@FieldMap params: ArrayMap<String, String>?): Call<CountryCodeListResponse>

    @FormUrlEncoded
    @POST("/login/loginapi/v1")
    fun getLoginOTP(@FieldMap params: ArrayMap<String, String>?): Call<GetOtpParser>

    @FormUrlEncoded
    @POST("/login/verifyotp/v1")
    fun verifyLoginOTP(@FieldMap params: ArrayMap<String, String>?): Call<OTPVerifyParser>

    /**
     * Unlike the other form calls, the params map here must not be null, and the response body is
     * typed only as Any.
     */
    @FormUrlEncoded
    @POST("/payment/phonepaycallback")
    fun sendGpayResponse(@FieldMap params: ArrayMap<String, String>): Call<Any>

}
