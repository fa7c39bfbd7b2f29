/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions. No path starts with a slash, so
 * each one resolves beneath the client's base URL path. Startup sessions and inspections take
 * several calls in order: a create call returns a DTO, and its id feeds the later step, fetch,
 * item and complete calls made under that id. Query parameters passed as null are left out of the
 * URL. A non-2xx reply surfaces as an exception thrown from the suspend call, not as a returned
 * value.
 */
package com.dortelio.imos_poc.data.net

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ImosApi {
    @POST("api/v1/sync/push")
    suspend fun push(@Body body: SyncPushRequest): SyncPushResponse

    @GET("api/v1/sync/bootstrap")
    suspend fun bootstrap(): BootstrapDto

    /**
     * A null query sends no q parameter at all, rather than an empty one.
     */
    @GET("api/v1/equipment")
    suspend fun equipment(@Query("q") query: String? = null): EquipmentListResponse

    @GET("api/v1/auth/me")
    suspend fun me(): MeResponse

    @POST("api/v1/site-users")
    suspend fun createSiteUser(@Body body: CreateSiteUserRequest): UserDto

    @POST("api/v1/site-users/{id}/toggle")
    suspend fun toggleSiteUser(@Path("id") id: String): UserDto

    /**
     * siteId is likewise omitted when null.
     */
    @GET("api/v1/site-users")
    suspend fun siteUsers(@Query("siteId") siteId: String? = null): SiteUserListResponse

    /**
     * The id comes from the StartupSessionDto that startSession returned, and each step replies
     * with the session DTO again.
     */
    @POST("api/v1/startup/sessions/{id}/steps")
    suspend fun advanceStep(
        @Path("id") id: String,
        @Body body: StepRequest,
    ): StartupSessionDto

    @POST("api/v1/startup/sessions")
    suspend fun startSession(@Body body: StartSessionRequest): StartupSessionDto

    @GET("api/v1/startup/sessions/{id}")
    suspend fun getSession(@Path("id") id: String): StartupSessionDto

    @Multipart
    @POST("api/v1/photos")
    suspend fun uploadPhoto(@Part file: MultipartBody.Part): PhotoDto

    @POST("api/v1/startup/sessions/{id}/complete")
    suspend fun completeSession(
        @Path("id") id: String,
        @Body body: CompleteStartupRequest,
    ): CompleteStartupResponse

    @GET("api/v1/assistant/faq")
    suspend fun faq(): FaqResponse

    @POST("api/v1/assistant/ask")
    suspend fun ask(@Body body: AskRequest): AskResponse

    // ── auth ──
    @POST("api/v1/auth/login")
    suspend fun login(@Body body: LoginRequest): SessionDto

    /**
     * Declares no return type, so the caller only learns whether the call succeeded or threw.
     */
    @POST("api/v1/auth/logout")
    suspend fun logout(@Body body: LogoutRequest)

    @POST("api/v1/auth/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): SessionDto

    // ── tags ──
    @POST("api/v1/tags/resolve")
    suspend fun resolveTag(@Body body: TagResolveRequest): TagResolveResponse

    @POST("api/v1/console/equipment/{id}/tags")
    suspend fun createTag(
        @Path("id") equipmentId: String,
        @Body body: CreateTagRequest,
    ): TagDto

    /**
     * Removal is a POST to a remove path rather than a DELETE, and the reply is read as an untyped
     * map.
     */
    @POST("api/v1/console/equipment/{id}/tags/{uid}/remove")
    suspend fun removeTag(
        @Path("id") equipmentId: String,
        @Path("uid") uid: String,
    ): Map<String, Any>

    // ── startup-log history ──
    @GET("api/v1/startup-logs")
    suspend fun startupLogs(
        @Query("limit") limit: Int = 50,
        @Query("before") before: Long? = null,
    ): StartupLogListResponse

    // ── inspections ──
    @POST("api/v1/inspections")
    suspend fun startInspection(@Body body: StartInspectionRequest): InspectionDto

    @GET("api/v1/inspections/{id}")
    suspend fun inspection(@Path("id") id: String): InspectionDto

    /**
     * Addresses an item by the inspection id and an id taken from InspectionDto.items. It replies
     * with the whole inspection, so callers can refresh every item and the summary from one
     * response.
     */
    @PUT("api/v1/inspections/{id}/items/{itemId}")
    suspend fun saveInspectionItem(
        @Path("id") id: String,
        @Path("itemId") itemId: String,
        @Body body: SaveItemRequest,
    ): InspectionDto

    @POST("api/v1/inspections/{id}/complete")
    suspend fun completeInspection(
        @Path("id") id: String,
        @Body body: CompleteInspectionRequest,
    ): InspectionDto

    // ── App Console proxies ──
    @GET("api/v1/console/chargers")
    suspend fun adminChargers(): ChargerListResponse

    @POST("api/v1/console/chargers/{id}/tag")
    suspend fun attachChargerTag(
        @Path("id") chargerId: String,
        @Body body: AttachTagRequest,
    ): ChargerDto

    @GET("api/v1/console/equipment")
    suspend fun adminEquipment(): AdminEquipmentListResponse
}
