/*
 * Single entry point to the backend REST API. init builds one instance that holds a Retrofit IApi
 * over an OkHttp client, which adds a bearer token and persistent cookies, along with one instance
 * of each service. Each public method hands its arguments and iApi to the matching service, and
 * init must run before getInstance. registerActivity and unregisterActivity pass the current
 * activity to every service so their callbacks can show error dialogs, and cancelAllRequests stops
 * every call on the client during a silent login.
 */
package com.brivofen.android.ottplayer.backend.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.brivofen.android.ottplayer.OkHttpClientSingleton;
import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.service.CategoriesService;
import com.brivofen.android.ottplayer.backend.rest.service.ChannelsService;
import com.brivofen.android.ottplayer.backend.rest.service.EPGService;
import com.brivofen.android.ottplayer.backend.rest.service.FilteredResultsService;
import com.brivofen.android.ottplayer.backend.rest.service.LoginService;
import com.brivofen.android.ottplayer.backend.rest.service.SettingsService;
import com.brivofen.android.ottplayer.backend.service.ARestService.WrapperCallback;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MHApi {

  private IApi iApi;
  private EPGService epgService;
  private LoginService loginService;
  private ChannelsService channelsService;
  private SettingsService settingsService;
  private CategoriesService categoriesService;
  private FilteredResultsService filteredResultsService;

  /**
   * Holds every service made in initAllServices, so activity registration reaches all of them.
   */
  private List<ARestService> allServices;

  private static MHApi mApi;

  private Activity mContext;

  /**
   * Static so that cancelAllRequests reaches the client built by the latest instance; each
   * reinitialization replaces it.
   */
  private static OkHttpClient okHttpClient;

  private static final String AUTHORIZATION = "Authorization";
  private static final String BEARER = "Bearer";

  public static void init(Context context, String baseUrl) {
    init(context, baseUrl, false);
  }

  /**
   * With reinitialize true, a fresh instance with fresh services replaces the old one, and its
   * services have no activity until registerActivity runs again.
   */
  public static void init(Context context, String baseUrl, boolean reinitialize) {
    if (mApi == null || reinitialize) {
      mApi = new MHApi(context, baseUrl);
    }
  }

  public static MHApi getInstance() {
    if (mApi == null) {
      // Thrown for any call made before init.
      throw new IllegalStateException("Must call init() first!");
    }

    return mApi;
  }

  public static boolean isInitialized() {
    return mApi != null;
  }

  /**
   * Set by the constructor and read through getBaseUrl; it holds the URL of the latest instance.
   */
  private static String baseUrl;

  private MHApi(Context context, String baseUrl) {

    // TextUtils.isEmpty also catches null, so a null or an empty URL both fall back to
    // getServiceUrl.
    MHApi.baseUrl = TextUtils.isEmpty(baseUrl) ? getServiceUrl() : baseUrl;

    okHttpClient = getHttpClient(context);

    Retrofit retrofit = new Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(MHApi.baseUrl)
        .client(okHttpClient)
        .build();

    // This iApi is the one passed to every service call below.
    iApi = retrofit.create(IApi.class);

    initAllServices();
  }

  public static String getBaseUrl() {
    return baseUrl;
  }

  /**
   * Creates one instance of each service; the list order is the order in which activity changes
   * are passed on.
   */
  private void initAllServices() {
    epgService       = new EPGService();
    loginService     = new LoginService();
    channelsService  = new ChannelsService();
    settingsService   = new SettingsService();
    categoriesService = new CategoriesService();
    filteredResultsService = new FilteredResultsService();

    allServices      = new ArrayList<>();
    allServices.add(epgService);
    allServices.add(loginService);
    allServices.add(channelsService);
    allServices.add(settingsService);
    allServices.add(categoriesService);
    allServices.add(filteredResultsService);
  }

//  #region LoginService methods

public void checkForValidToken(ARestService.WrapperCallback<Void> callback, boolean isInStandby, boolean forceRefresh) {
    loginService.checkForValidToken(callback, iApi, isInStandby, forceRefresh);
}

  public void getEpg(final String channelId, WrapperCallback<List<EPGItem>> callback) {
     epgService.getEPG(channelId, callback, iApi);
  }

  public void getDayEpgs(final List<String> channels,int day, WrapperCallback<EPGResponseNew> callback, boolean reloadFromCache) {
    epgService.getDayEpgs(channels, day, callback, iApi, reloadFromCache);
  }

  public void getEpgChanges(final long timestamp, final boolean reloadFromCache, WrapperCallback<EPGResponseNew> callback) {
    // The service takes the callback before iApi and reloadFromCache, an order that differs from
    // this method's.
    epgService.getEpgChanges(timestamp, callback, iApi, reloadFromCache);
  }

  public void login(final WrapperCallback<LoginResponse> callback, String username, String password, final boolean isInStandby) {
     // The arguments are reordered: the service takes the credentials and isInStandby before the
     // callback.
     loginService.login(username, password, isInStandby, callback, iApi);
  }

  public void logout(WrapperCallback<Void> callback) {
    loginService.logout(callback, iApi);
  }

//  #region ChannelsService methods

  public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback, boolean reloadFromCache) {
    channelsService.getAvailableChannels(callback, iApi, reloadFromCache);
  }

  public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback) {
    // Without a flag, reloadFromCache defaults to true.
    this.getAvailableChannels(callback, true);
  }

  public void getChannelCategories(WrapperCallback<Map<String, ChannelCategoryWrapper>> callback) {
    channelsService.getChannelCategories(callback, iApi);
  }

//  #region SettingsService methods

  public void saveSettings(Settings settings, ARestService.WrapperCallback<Void> callback){
    settingsService.saveSettings(settings, iApi, callback);
  }

  public void getSettings(ARestService.WrapperCallback<SettingsWrapper> callback){
    settingsService.getSavedSettings(callback, iApi);
  }

  public void getUserPin(ARestService.WrapperCallback<ChannelDefaultPinWrapper> callback) {
    settingsService.getUserPin(callback, iApi);
  }

  public void saveUserPin(final GlobalChannelSettings globalChannelSettings) {
    // There is no callback, so the caller does not learn the outcome.
    settingsService.saveUserPin(globalChannelSettings, iApi);
  }

  public void getGlobalSettings(ARestService.WrapperCallback<DefaultSettingsResponse> callback) {
    settingsService.getGlobalDefaultSettingsList(callback, iApi);
  }

  public void saveGlobalSettings(final DefaultSettings defaultSettings) {
    // Like saveUserPin, this takes no callback.
    settingsService.saveDefaultSettingsLists(defaultSettings, iApi);
  }

  public void getDefaultSubsList(ARestService.WrapperCallback<GlobalSettingsListResponse> callback) {
    settingsService.getDefaultSubsList(callback, iApi);
  }

  public void getDefaultVideoList(ARestService.WrapperCallback<GlobalSettingsListResponse> callback) {
    settingsService.getDefaultVideoList(callback, iApi);
  }

  public void getDefaultAudioList(ARestService.WrapperCallback<GlobalSettingsListResponse> callback) {
    settingsService.getDefaultAudioList(callback, iApi);
  }

  public void changeUserPassword(WrapperCallback<Void> callback, final ChangeUserPasswordRequest changeUserPasswordRequest) {
    settingsService.changeUserPassword(callback, changeUserPasswordRequest, iApi);
  }

  //  #region CategoriesService methods

  public void getCategories(ARestService.WrapperCallback<CategoryResponse> callback){
     categoriesService.getCategories(callback, iApi);
  }

//  #region FilteredResultsService methods

  public void getFilteredResults(String category, String subcategory, ARestService.WrapperCallback<EPGResponseNew> callback){
     filteredResultsService.getFilteredResult(category, subcategory, callback, iApi);
  }

  public void getMostWatchedShows(ARestService.WrapperCallback<EPGResponseNew> callback, boolean reloadFromCache){
    filteredResultsService.getFilteredResultForMostWatched(callback, iApi, reloadFromCache);
  }

  public void getMyShows(ARestService.WrapperCallback<EPGResponseNew> callback){
    filteredResultsService.getMyShows(callback, iApi);
  }

//  #region Search
  public EPGService.CancelSearchListener search(String text, WrapperCallback<EPGResponseNew> callback) {
     // Returns the listener that the service gives back for this search.
     return epgService.search(text, callback, iApi);
  }


  /**
   * Builds the client from the OkHttpClientSingleton client with newBuilder, which leaves the
   * shared client unchanged but shares its dispatcher and connection pool. The derived client gets
   * 60-second read and connect timeouts, the header interceptor, and a cookie jar persisted in
   * SharedPreferences.
   */
  private OkHttpClient getHttpClient(Context context) {

    // Cookies are persisted through the application context, not through the context passed in.
    PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                                                  new SharedPrefsCookiePersistor(BaseApplication.getAppContext()));

    OkHttpClient httpClient = OkHttpClientSingleton.INSTANCE.get(context);

    OkHttpClient.Builder builder = httpClient.newBuilder()
                                             .readTimeout(60, TimeUnit.SECONDS)
                                             .addInterceptor(new HeaderInterceptor())
                                             .connectTimeout(60, TimeUnit.SECONDS)
                                             .cookieJar(cookieJar);
    // Built here first because the cookie interceptors below each take a built client.
    httpClient = builder.build();

    // Add cookie load/save interceptors bound to the configured client
    httpClient = httpClient.newBuilder()
                           .addInterceptor(new LoadPersistentCookieInterceptor(httpClient))
                           .addInterceptor(new SavePersistentCookieInterceptor(httpClient))
                           .build();

    return httpClient;
  }

//  #region Activity Methods

  public void registerActivity(Activity activity) {
    // A null activity is ignored, and the one already registered is kept.
    if (activity != null) {
      mContext = activity;
      for (ARestService service : allServices) {
        service.registerContext(mContext);
      }
    }
  }

  public void unregisterActivity() {
    // Clears the activity on every service, so their failures go to callbacks without dialogs.
    mContext = null;
    for (ARestService service : allServices) {
    service.unregisterContext();
    }
  }

  /**
   * The registered activity, or null before registerActivity or after unregisterActivity.
   */
  public Context getActivity() {
    return mContext;
  }

//  #region CancelRequests

  public void cancelAllRequests() {
    // Null until the first instance is built. Clients made with newBuilder share one dispatcher,
    // so cancelAll also stops queued and running calls made through the OkHttpClientSingleton
    // client.
    if (okHttpClient != null) {
      okHttpClient.dispatcher().cancelAll();
    }
  }

  /**
   * Adds the bearer header only when AuthenticationManager holds login data; the token is read on
   * each request, so a call retried after a silent login carries the new token.
   */
  private static class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();

      String accessToken = null;
      if (AuthenticationManager.getInstance().getLoginData() != null) {
        accessToken = AuthenticationManager.getInstance().getLoginData().getAccessToken();

        Request.Builder newRequestBuilder = request.newBuilder();

        // addHeader appends rather than replaces, and gives a value of the form "Bearer <token>".
        newRequestBuilder.addHeader(AUTHORIZATION, String.format("%s %s", BEARER, accessToken));
        request = newRequestBuilder.build();

      }

      return chain.proceed(request);
    }
  }

  /**
   * Fallback used when init gets a null or empty base URL.
   */
  private String getServiceUrl() {
    return "https://api.tvbackend.example/v1/";
  }

}
