/*
 * Declares the Retrofit endpoints for accounts, trips, social features, announcements and
 * subscriptions, each a suspend function to be called from a coroutine. Authenticated calls take
 * the whole Authorization header value as an argument, so the caller must build it, because
 * nothing here adds a prefix. Calls that return Response<...> leave the status code for the caller
 * to read, while the others throw on a non-success status.
 */
package com.ralremex.tripper.api

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface TripecApi {
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiResponse

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("trips")
    suspend fun saveTrip(
        @Header("Authorization") token: String,
        @Body trip: Trip
    ): ApiResponse

    @GET("trips")
    suspend fun getTrips(@Header("Authorization") token: String): List<Trip>

    /**
     * Wrapped in Response, so a missing or failed trip shows up as a status to check rather than
     * an exception.
     */
    @GET("trips/{id}")
    suspend fun getTripDetails(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<Trip>

    /**
     * The body is left raw and undecoded inside Response, so success is read from the status
     * alone.
     */
    @DELETE("trips/{id}")
    suspend fun deleteTrip(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<ResponseBody>

    // Social features
    @GET("trips/published")
    suspend fun getPublishedTrips(@Header("Authorization") token: String): List<Trip>

    @POST("trips/{id}/publish")
    suspend fun publishTrip(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): ApiResponse

    /**
     * Sends no body, so the client does not state the new value. The ApiResponse is all that comes
     * back.
     */
    @POST("trips/{id}/feed")
    suspend fun toggleFeed(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): ApiResponse

    @POST("trips/{id}/favorite")
    suspend fun toggleFavorite(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): ApiResponse

    @POST("trips/{id}/rename")
    suspend fun renameTrip(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body request: RenameRequest
    ): ApiResponse

    @GET("trips/{id}/comments")
    suspend fun getComments(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): List<Comment>

    @POST("trips/{id}/comments")
    suspend fun addComment(
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Body request: CommentRequest
    ): ApiResponse

    @POST("friends/add")
    suspend fun addFriend(
        @Header("Authorization") token: String,
        @Body request: FriendRequest
    ): ApiResponse

    @GET("friends")
    suspend fun getFriends(@Header("Authorization") token: String): List<User>

    @GET("user/profile")
    suspend fun getProfile(@Header("Authorization") token: String): UserProfile

    @POST("user/settings")
    suspend fun updateSettings(
        @Header("Authorization") token: String,
        @Body settings: SocialSettings
    ): ApiResponse

    @POST("trips/{id}/hide-addresses")
    suspend fun toggleHideAddresses(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): ApiResponse

    @GET
    suspend fun checkStatus(@Url url: String): Response<ResponseBody>

    /**
     * Takes no token, so it sends no Authorization header.
     */
    @GET("announcement")
    suspend fun getAnnouncement(): Announcement

    @GET("subscription/status")
    suspend fun getSubscriptionStatus(@Header("Authorization") token: String): SubscriptionStatus

    @POST("subscription/promo")
    suspend fun applyPromoCode(
        @Header("Authorization") token: String,
        @Body request: PromoRequest
    ): ApiResponse

    /**
     * Like deleteTrip, this returns Response so the caller checks the status itself.
     */
    @DELETE("user/account")
    suspend fun deleteAccount(@Header("Authorization") token: String): Response<ResponseBody>
}
