/*
 * Runs the startup and login screen: it downloads a remote config, stores the base URL, dev PIN,
 * server time and update-distribution id from it, then hands the base URL to the subclass through
 * initMhApiAndStartAutoLogin. A login runs through Failsafe with retries; on success it stores the
 * credentials, token and token expiry, then asks the subclass to check for database updates. The
 * database update service reports progress, completion and failure over EventBus, which is
 * registered only between onResume and onPause. Those events drive the progress bar, and
 * completion opens MainActivity. Errors become dialogs or go to the subclass's abstract hooks.
 */
package com.brivofen.android.ottplayer

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.brivofen.android.ottplayer.backend.ConfigResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.ExitAppUtil
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.distribute.DistributeListener
import com.microsoft.appcenter.distribute.ReleaseDetails
import com.microsoft.appcenter.distribute.UpdateAction

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.FailsafeException
import net.jodah.failsafe.RetryPolicy
import net.jodah.failsafe.function.CheckedConsumer

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

/**
 * Subclasses supply the views, the abstract error hooks, API start-up and the database update
 * check; this class owns config download, login, progress and navigation.
 */
abstract class BaseLoginActivity : BaseActivity() {
    protected var userNameInput: EditText? = null
    protected var passwordInput: EditText? = null
    var progressBar: ProgressBar? = null
    protected var accountTextView: TextView? = null
    /**
     * Typed digits on the login button are compared with this value; a downloaded config replaces
     * it with its devPIN unless that is null or empty.
     */
    protected var loginDevCode: String? = "820105"
    protected var loginButton: Button? = null
    protected val appsPreferences: SharedPreferences
    /**
     * Time of the last accepted digit; a gap over 3000 ms clears the typed digits before the next
     * one is added.
     */
    private var lastLoginButtonInputTime: Long = 0
    /**
     * Becomes the login request's duration, capped at 500 ms, and is used as the length of the
     * first progress animation.
     */
    private var approximateRequestTime: Long = 250
    private var urlsAsyncTask: DownloadConfigAsync? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * End value of the last animation started; the next animation begins here, so successive steps
     * add up.
     */
    private var finalProgress = 0
    /**
     * Shared by login and config download: only IOException is retried, with delays growing from 1
     * s toward a 32 s cap, and retrying stops once 60 s have passed in total.
     */
    protected val mRetryPolicy: RetryPolicy = RetryPolicy()
        .retryOn(IOException::class.java)
        .withBackoff(1, 32, TimeUnit.SECONDS)
        .withMaxDuration(60, TimeUnit.SECONDS)

    override fun shouldUseDefaultOpenMenu(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TraceHelper.addNewTrace("Loading Screen")
    }

    /**
     * Non-cancelable dialog whose OK button finishes the activity; login uses it when a
     * BadRequestException carries no error body.
     */
    protected open fun onInvalidResponse() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_server_response)
            .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> finishActivity() }
            .show()
    }

    protected open fun onNetworkFailure() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.no_internet_connection)
            .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> finishActivity() }
            .show()
    }

    /**
     * Abstract hooks that subclasses implement for login errors that have a known subcode or
     * description.
     */
    abstract fun onWrongCredentials()
    abstract fun onInvalidEmailAddress()
    abstract fun onBadRequest(errorCode: Int, description: String)
    protected open fun onUnhandledException(error: Throwable) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(error.localizedMessage)
            .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> finishActivity() }
            .show()
    }

    /**
     * Order matters: credentials and token are stored and the login data is set on
     * AuthenticationManager before checkForDbUpdates starts the update whose events move the
     * progress bar further.
     */
    private fun onLoginSuccess(username: String, password: String, result: LoginDataWrapper, requestDurationInMillis: Long) {
        val trace = TraceHelper.getTrace("Loading Screen")
        trace?.start()
        SecuredSharedPrefsHelper.putSecureString(LOGIN_USERNAME,
            username,
            this,
            appsPreferences)
        SecuredSharedPrefsHelper.putSecureString(LOGIN_PASSWORD,
            password,
            this,
            appsPreferences)
        SecuredSharedPrefsHelper.putSecureString(LOGIN_TOKEN,
            result.accessToken,
            this,
            appsPreferences)
        // The last used username is written only when it differs from the stored one.
        if (username != appsPreferences.getString(LAST_USED_USERNAME, null)) {
            appsPreferences.edit().putString(LAST_USED_USERNAME, username).apply()
        }
        // The password field is cleared once the password has been stored in secured preferences.
        if (passwordInput != null) {
            passwordInput!!.setText("")
        }
        // expiresIn is treated as seconds, for example 3600 becomes 3,600,000 ms.
        val tokenLifeInMillis = result.expiresIn * 1000L
        // Expiry is based on ServerTimeHelper's time, which onPostExecute sets from the config's
        // serverTime, rather than on the device clock.
        val tokenExpireTime = ServerTimeHelper.getCurrentTime() + tokenLifeInMillis
        appsPreferences.edit().putLong("token_expire_time", tokenExpireTime).apply()
        AuthenticationManager.getInstance().setLoginData(result)
        checkForDbUpdates()
        approximateRequestTime = requestDurationInMillis
        // Example: a 800 ms login gives a 500 ms animation, while a 120 ms login keeps 120 ms.
        if (requestDurationInMillis > 500) {
            approximateRequestTime = 500
        }
        // The first 10 points of progress stand for a successful login.
        animateProgress(10, approximateRequestTime)
    }

    /**
     * Network errors, server rejections with or without a body, and any other throwable each go to
     * their own handler.
     */
    private fun onLoginFailure(error: Throwable) {
        if (error is IOException) {
            onNetworkFailure()
        } else if (error is BadRequestException) {
            val errorBody = error.errorBody
            if (errorBody == null) {
                onInvalidResponse()
            } else {
                // Subcode 200001 goes to onInvalidEmailAddress and 200036 to onWrongCredentials;
                // any other subcode goes to onBadRequest with the server's description.
                when (errorBody.subcode) {
                    200001 -> onInvalidEmailAddress()
                    200036 -> onWrongCredentials()
                    else -> onBadRequest(errorBody.subcode, errorBody.description)
                }
            }
        } else {
            onUnhandledException(error)
        }
    }

    protected fun executeLoginWithUsernameAndPassword(username: String, password: String) {
        // Each login builds a new single-thread scheduler that starts each attempt. onSuccess and
        // onFailure run where the execution completes, in LoginCallback, which Retrofit calls on
        // the main thread.
        Failsafe.with<LoginResponse>(mRetryPolicy).with(Executors.newScheduledThreadPool(1))
            .onSuccess { wrappedApiResponse, context ->
                val result = LoginDataWrapper(wrappedApiResponse.data)
                // elapsedTime covers all attempts and backoff waits since the execution began, not
                // only the last request.
                onLoginSuccess(username, password, result, context.elapsedTime.toMillis())
            }
            .onFailure(CheckedConsumer<Throwable> { error -> onLoginFailure(error) }).getAsync { execution ->
                MHApi.getInstance().login(LoginCallback(execution), username, password, false)
            }
    }

    abstract fun initMhApiAndStartAutoLogin(baseUrl: String)
    abstract fun checkForDbUpdates()
    /**
     * The bar first jumps to the previous target, ending any running animation, then animates
     * onward. Example: finalProgress 10 and an event adding 20 set the bar to 10, animate 10 to 30
     * and store 30.
     */
    private fun animateProgress(progressToAdd: Int, duration: Long) {
        setLoadingProgress(finalProgress)
        val endValue = finalProgress + progressToAdd
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", finalProgress, endValue)
        progressAnimator!!.setDuration(duration)
        progressAnimator!!.interpolator = LinearInterpolator()
        progressAnimator!!.start()
        finalProgress = endValue
    }

    /**
     * The running animation is cancelled first so that it does not overwrite the value set here.
     */
    private fun setLoadingProgress(progress: Int) {
        if (progressAnimator != null) {
            progressAnimator!!.cancel()
        }
        progressBar?.progress = progress
    }

    protected fun goToTelevision() {
        // App Center is set up only once per process, and only when the config gave a well-formed
        // id.
        if (!AppCenter.isConfigured()) {
            var hockeyAppId = appsPreferences.getString("hockey_app_id", null)
            if (hockeyAppId != null) {
                // The id must be exactly 32 hex digits with no dashes, because matches tests the
                // whole string.
                val regex =
                    Regex("[a-fA-F0-9]{8}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{12}")
                if (hockeyAppId.matches(regex)) {
                    Distribute.disableAutomaticCheckForUpdate()
                    // Returning true for an optional release tells Distribute the listener handles
                    // it, and the update is postponed. Returning false for a mandatory release
                    // leaves Distribute's own dialog in charge.
                    Distribute.setListener(object : DistributeListener {
                        val mHandler = Handler(Looper.getMainLooper())
                        override fun onReleaseAvailable(activity: Activity?, releaseDetails: ReleaseDetails?): Boolean {
                            if (releaseDetails == null) return false
                            if (!releaseDetails.isMandatoryUpdate) {
                                // -2 postpones the optional update
                                mHandler.post { Distribute.notifyUpdateAction(UpdateAction.POSTPONE) }
                                return true
                            }
                            return false
                        }

                        override fun onNoReleaseAvailable(activity: Activity?) {}
                    })
                    // The 32 digits are regrouped as 8-4-4-4-12 with dashes, the form
                    // AppCenter.start receives here.
                    hockeyAppId = String.format("%s-%s-%s-%s-%s",
                        hockeyAppId.substring(0, 8),
                        hockeyAppId.substring(8, 12),
                        hockeyAppId.substring(12, 16),
                        hockeyAppId.substring(16, 20),
                        hockeyAppId.substring(20))
                    AppCenter.start(getApplication(), hockeyAppId, Distribute::class.java)
                }
            }
        }
        val intent = Intent(this, MainActivity::class.java)
        val currentIntent = this.intent
        val extras = currentIntent.extras
        // The channel and start time are forwarded only when both extras are present; a missing
        // start value reads as 0.
        if (extras != null && extras.containsKey("chan_id") && extras.containsKey("start")) {
            intent.putExtra("chan_id", currentIntent.getStringExtra("chan_id"))
            intent.putExtra("start", currentIntent.getLongExtra("start", 0))
        }
        startActivity(intent)
    }

    /**
     * Holds the digits typed on the login button since the last reset.
     */
    private val loginFocusKeyBuilder = StringBuilder()

    // Typing the dev PIN with number keys on the login button switches to the dev environment.
    protected fun onLoginButtonKeyEvent(v: View, code: Int, event: KeyEvent): Boolean {
        // The dev switch is unavailable once App Center has been configured.
        if (AppCenter.isConfigured()) {
            return false
        }
        // Only the first ACTION_DOWN of a number key counts, so held keys add no repeats; such
        // keys are consumed even when the code does not match.
        if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)
            && event.action == KeyEvent.ACTION_DOWN
            && event.repeatCount == 0) {
            if (System.currentTimeMillis() - lastLoginButtonInputTime > 3000) {
                loginFocusKeyBuilder.delete(0, loginFocusKeyBuilder.length)
            }
            lastLoginButtonInputTime = System.currentTimeMillis()
            // Adds the digit the key stands for, from the top row or the numpad.
            loginFocusKeyBuilder.append(DPadKeyHelper.getDigit(code))
            // On a match, IS_DEV is set and the button is disabled until the config is downloaded
            // again, this time with the dev query.
            if (loginFocusKeyBuilder.toString() == loginDevCode) {
                SharedPreferencesHelper.getAppPrefs().edit().putBoolean("IS_DEV", true).apply()
                v.isEnabled = false
                updateAccountText()
                Toast.makeText(this, R.string.msg_switch_to_dev, Toast.LENGTH_LONG).show()
                downloadConfig()
            }
            return true
        }
        return false
    }

    /**
     * The task is kept in a field so that onPause can cancel it.
     */
    protected fun downloadConfig() {
        urlsAsyncTask = DownloadConfigAsync()
        urlsAsyncTask!!.execute(OkHttpClientSingleton.get(this))
    }

    private fun updateAccountText() {
        if (accountTextView == null) {
            return
        }
        // The label reads the IS_DEV flag again each time, so it reflects a dev switch made on
        // this screen.
        val textId = if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV",
                false)
        ) R.string.dev_account else R.string.account
        accountTextView!!.setText(textId)
    }

    /**
     * Unregistering from EventBus here pairs with registering in onResume, so database update
     * events reach the screen only while it is in the foreground.
     */
    override fun onPause() {
        if (MHApi.isInitialized()) {
            MHApi.getInstance().unregisterActivity()
        }
        if (urlsAsyncTask != null && !urlsAsyncTask!!.isCancelled) {
            urlsAsyncTask!!.cancel(true)
        }
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        updateAccountText()
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        TraceHelper.stopTrace("Loading Screen")
    }

    /**
     * Adapts Retrofit's callback to the Failsafe execution: a response goes to complete and an
     * error goes to retry, where the retry policy decides between another attempt and onFailure.
     */
    class LoginCallback(asyncExecution: AsyncExecution) :
        FailsafeWrapperCallback<LoginResponse>(asyncExecution) {
        public override fun success(loginResponse: LoginResponse) {
            complete(loginResponse)
        }

        public override fun failure(responseCall: Call<LoginResponse>, error: Throwable?) {
            retry(error)
        }
    }

    /**
     * Progress jumps to 100 before navigation, cancelling any running animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFinished(event: DbUpdateFinishedEvent) {
        setLoadingProgress(100)
        goToTelevision()
    }

    /**
     * The bar stays at the last target reached; IOExceptions show the no-connection dialog and all
     * other errors show their message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {
        setLoadingProgress(finalProgress)
        val error = event.throwable
        if (error is IOException) {
            onNetworkFailure()
        } else {
            onUnhandledException(error)
        }
    }

    /**
     * Each event adds its progress amount over its own duration on top of the previous target.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: DbUpdateProgressEvent) {
        animateProgress(event.progress, event.duration)
    }

    /**
     * The client is passed as the first execute parameter; the result is null when the download or
     * parsing fails.
     */
    protected inner class DownloadConfigAsync : AsyncTask<OkHttpClient, Void, ConfigResponse?>() {
        override fun doInBackground(vararg params: OkHttpClient): ConfigResponse? {
            var apiUrl = BuildConfig.CONFIG_URL
            // In dev mode the same config URL is requested with the env=dev query.
            if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)) {
                apiUrl += "?env=dev"
            }
            val httpClient = params[0]
            val request = Request.Builder().url(apiUrl).build()
            var resp: Response? = null
            try {
                // Retries run synchronously on the task's thread; when they fail, the
                // FailsafeException is dropped and resp stays null.
                resp = Failsafe.with<Response>(mRetryPolicy).get { ->
                    FirebasePerfOkHttpClient.execute(httpClient.newCall(request))
                }
            } catch (ignored: FailsafeException) {
            }
            var config: ConfigResponse? = null
            if (resp != null) {
                try {
                    val jsonString = resp.body?.string()
                    val gson = Gson()
                    val configTypeToken = object : TypeToken<ConfigResponse>() {}
                    // Bad JSON or a body cut off while it is read leaves config null, so it is
                    // handled the same way as a network failure.
                    config = gson.fromJson(jsonString, configTypeToken.type)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return config
        }

        /**
         * Runs on the main thread with the parsed config, or with null after any failure.
         */
        override fun onPostExecute(configResponse: ConfigResponse?) {
            val baseUrl: String?
            if (configResponse != null) {
                appsPreferences.getBoolean("IS_DEV", false)
                loginDevCode = configResponse.data!!.devPIN
                if (loginDevCode == null || loginDevCode == "") {
                    loginDevCode = "820105"
                }
                // Sets the server time that later token expiry calculations use.
                ServerTimeHelper.onServerTimeReceived(configResponse.data!!.serverTime)
                val now = System.currentTimeMillis()
                val editor = appsPreferences.edit()
                // Builds the base URL as baseUrl/apiVersion/ (one slash between them) and stores it
                // with the fetch time so a later failed download can reuse it.
                baseUrl = configResponse.data!!.baseUrl?.trimEnd('/') + "/" + configResponse.data!!.apiVersion + "/"
                editor.putString("base_url", baseUrl)
                editor.putLong("base_url_last_timestamp", now)
                editor.putString("loginDomain", configResponse.data!!.loginDomain)
                editor.putString("hockey_app_id", configResponse.data!!.hockeyAppId)
                // The preferences are written synchronously before the same values are stored in
                // the database.
                editor.commit()
                val config = ConfigDbModel(baseUrl, now, configResponse.data!!.loginDomain, configResponse.data!!.hockeyAppId)
                DBManager.getInstance(this@BaseLoginActivity).updateConfig(config)
            } else {
                // Without a fresh config, the base URL from an earlier successful download is
                // reused, or an empty string when none was stored.
                baseUrl = appsPreferences.getString("base_url", "")
            }
            // With no usable base URL, the app shows the no-connection message and exits.
            if (baseUrl != null && baseUrl.isEmpty()) {
                ToastUtil.showStyledToastMessage(this@BaseLoginActivity, getString(R.string.no_internet_connection))
                ExitAppUtil.exitApp(this@BaseLoginActivity)
            } else if (baseUrl != null) {
                // A base URL that does not end in "/v1/" gets "/v1/" appended, after any trailing
                // slash, before the API is started.
                initMhApiAndStartAutoLogin(if (!baseUrl.endsWith("/v1/")) "${baseUrl.trimEnd('/')}/v1/" else baseUrl)
                // The login button is enabled only after API start-up has been requested with a
                // base URL.
                if (loginButton != null) loginButton!!.isEnabled = true
            }
        }
    }

    init {
        // Preferences are read at construction, before onCreate, and are shared by all methods of
        // this class.
        appsPreferences = SharedPreferencesHelper.getAppPrefs()
    }
}
