/*
 * Retrofit interface declaring the REST endpoints the app calls; Retrofit generates its
 * implementation. Each method returns a Call that sends nothing until it is executed or enqueued.
 * Paths are resolved against the base URL of the Retrofit instance that creates the service. @Body
 * objects are serialized by the configured converter, and @Query and @Path values are URL-encoded
 * into the request.
 */
package com.brivofen.android.ottplayer.backend.rest.api;

import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApi {

    /**
     * Posts the LoginRequest as the request body and parses the reply into a LoginResponse.
     */
    @POST("users/login")
    Call<LoginResponse> login(@Body LoginRequest userDetails);

    /**
     * Call<Void> means the response body is discarded and only the HTTP status tells success from
     * failure.
     */
    @GET("users/check")
    Call<Void> checkForValidToken();

    @GET("channels")
    Call<ChannelsResponse> getAvailableChannels();

    /**
     * The int is appended as a query string, e.g. billing 1 gives users/me?billing=1. The same
     * path takes a POST in saveDefaultSettingsLists.
     */
    @GET("users/me")
    Call<DefaultSettingsResponse> getDefaultSettingsLists(@Query("billing") int billing);

    /**
     * Reads the same resource that saveSettings writes.
     */
    @GET("users/me/device_settings")
    Call<SettingsResponse> getSavedSettings();

    @POST("users/logout")
    Call<Void> logout();

    /**
     * The long is sent as its decimal text in the "when" query parameter.
     */
    @GET("epgs/changes")
    Call<EPGResponseNew> getEpgUpdates(@Query("when") long when);

    /**
     * The id replaces {id} in the path, and the boolean is sent as all=true or all=false.
     */
    @GET("epgs/{id}")
    Call<EPGResponseNew> getEPG(@Path("id") String id, @Query("all") boolean whole);

    /**
     * Relative path with no leading slash, so it resolves under the base URL like the others.
     */
    @GET("latest.json")
    Call<VersionInfo> getLatestVersion();

    /**
     * This endpoint and the two after it share GlobalSettingsListResponse as their response type.
     */
    @GET("config/audiolangs")
    Call<GlobalSettingsListResponse> getDefaultAudioList();

    @GET("config/sublangs")
    Call<GlobalSettingsListResponse> getDefaultSubsList();

    @GET("config/resolutions")
    Call<GlobalSettingsListResponse> getDefaultVideoList();

    /**
     * GET and POST on users/me/channelSettings read and write the same resource, with different
     * body types.
     */
    @GET("users/me/channelSettings")
    Call<ChannelDefaultPinWrapper> getChannelSettingsPin();

    @POST("users/me/channelSettings")
    Call<Void> savePinSettings(@Body GlobalChannelSettings globalChannelSettings);

    /**
     * Receives the Settings object built in SettingsHelper.
     */
    @POST("users/me/device_settings")
    Call<Void> saveSettings(@Body Settings settings);

    @POST("users/me")
    Call<Void> saveDefaultSettingsLists(@Body DefaultSettings defaultSettings);

    /**
     * A POST, so the ChannelsPostModel can travel in the body, yet it returns guide data like the
     * GET endpoints.
     */
    @POST("epgs/day")
    Call<EPGResponseNew> getDayEpg(@Body ChannelsPostModel model);

    @GET("epgs/categories")
    Call<CategoryResponse> getCategories();

    /**
     * Both values fill their own path segment and are URL-encoded separately.
     */
    @GET("epgs/categories/{category}/subcategories/{subcategory}")
    Call<EPGResponseNew> getFilteredResults(@Path("category") String category, @Path("subcategory") String subcategory);

    @GET("users/me/lastContent")
    Call<EPGResponseNew> getFilteredResultForMyShows();

    @GET("metrics/top")
    Call<EPGResponseNew> getFilteredResultForMostWatched();

    @GET("channels/categories")
    Call<ChannelCategoriesResponse> getChannelCategories();

    /**
     * The search text is encoded into the query string, so spaces and other reserved characters
     * are escaped.
     */
    @GET("search")
    Call<EPGResponseNew> search(@Query("query") String query);

    @POST("users/me/changepassword")
    Call<Void> changeUserPassword(@Body ChangeUserPasswordRequest request);


}
