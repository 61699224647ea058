/*
 * Drives the TV login screen: it waits for an internet-capable network, then picks between a
 * stored token, stored credentials and manual entry, and routes server errors to dialogs or other
 * screens. onCreate reads the one-shot switch-account and reuse-token flags from the intent and
 * fills the form. onStart registers a network callback with a 60-second timeout.
 * startLoginOrAutologin consumes the flags and picks the login path. Token checks run under a
 * Failsafe retry policy, and their failures feed back into startLoginOrAutologin or the error
 * handlers. Two handlers cycle the tutorial and loading texts until onStop clears them.
 */
package com.brivofen.android.ottplayer

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.loadingtutorial.LoginTutorialRepository
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.managers.FontManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

import java.io.IOException
import java.net.NetworkInterface
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.function.CheckedConsumer

import retrofit2.Call

private val FLAVOR_MSATPRO = "msatpro"

/**
 * Two hours in milliseconds, 7,200,000, which startLoginOrAutologin subtracts from the stored
 * token expiry.
 */
const val TWO_HOURS = (2 * 60 * 60 * 1000).toLong()
const val LOGIN_USERNAME = "loginUsername"
const val LOGIN_PASSWORD = "loginPassword"

const val LOGIN_TOKEN = "login_token"

const val LOGIN_REUSE_TOKEN_DEFAULT = true
const val LOGIN_SWITCH_ACCOUNT_DEFAULT = false

const val EXTRA_LOGIN_REUSE_TOKEN = "com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN"
const val EXTRA_LOGIN_SWITCH_ACCOUNT = "com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT"
const val LAST_USED_USERNAME = "lastUsername"
const val FIRST_OPEN = "is_first_open"
const val FOCUS_DELAY = 1000L


/**
 * Delays in milliseconds for rescheduling loadTutorial (15 s) and, below, loadLoadingText (0.5 s).
 */
const val UPDATE_TUTORIAL_INTERVAL = 15000

const val UPDATE_LOADING_INTERVAL = 500

private val PRODUCT_MEDIAHUB_M8S_MSAT = "mediahub_m8s_msat"

private val ETHERNET_INTERFACE_NAME = "eth0"

private val PRODUCT_VERSION_MXV_MSAT = "MXV-4K ATV MSAT"

class LoginActivity : BaseLoginActivity() {
    /**
     * Device-model flags set once in onCreate. They decide where macAddress looks and whether
     * showLoginFields may jump straight to the password field.
     */
    private var isM8S = false
    private var isMXV = false
    private var loginView: ViewGroup? = null
    private var imm: InputMethodManager? = null
    /**
     * Both the tutorial loop and the loading-text loop post to this handler, so one
     * removeCallbacksAndMessages in onStop stops both.
     */
    private val loginTutorialHandler = Handler(Looper.getMainLooper())
    private val focusHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the 60-second no-network timeout, which is cancelled when a network becomes
     * available or in onStop.
     */
    private val mRequestNetworkTimeoutHandler = Handler(Looper.getMainLooper())
    private var mConnectivityManager: ConnectivityManager? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * One-shot intent flags. startLoginOrAutologin copies them and then resets them, so a login
     * retried after a token failure uses the defaults.
     */
    private var mSwitchAccount = LOGIN_SWITCH_ACCOUNT_DEFAULT
    private var mReuseToken = LOGIN_REUSE_TOKEN_DEFAULT

    companion object {
        const val PROPERTY_ETH_MAC = "ro.boot.mac"
        const val PROPERTY_PRODUCT_VERSION = "ro.product.version"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //@formatter:off
            isM8S = Build.PRODUCT.compareTo(PRODUCT_MEDIAHUB_M8S_MSAT) == 0
            // With no product version the ?. call yields null, which is not equal to 0, so isMXV
            // stays false.
            isMXV = productVersion?.compareTo(PRODUCT_VERSION_MXV_MSAT) == 0
            imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            mSwitchAccount = intent.getBooleanExtra(EXTRA_LOGIN_SWITCH_ACCOUNT, LOGIN_SWITCH_ACCOUNT_DEFAULT)
            mReuseToken = intent.getBooleanExtra(EXTRA_LOGIN_REUSE_TOKEN, LOGIN_REUSE_TOKEN_DEFAULT)
            // The flag is cleared before WelcomeActivity starts, so later launches skip the
            // welcome screen unless the preference is reset. This activity carries on with its own
            // setup underneath.
            if (SharedPreferencesHelper.getAppPrefs().getBoolean(FIRST_OPEN, true)) {
                SharedPreferencesHelper.getAppPrefs()
                        .edit()
                        .putBoolean(FIRST_OPEN, false)
                        .apply()
                startActivity(Intent(this, WelcomeActivity::class.java))
            }
            setContentView(R.layout.activity_login)
            loginView = findViewById(R.id.loading_layout_login)
            progressBar = findViewById(R.id.loading_progress)
            accountTextView = findViewById(R.id.account_text_view)
            userNameInput = findViewById(R.id.login_view_username)
            passwordInput = findViewById(R.id.login_view_password)
            loginButton = findViewById(R.id.login_view_login_button)
            // Starts both self-rescheduling text loops, which keep running until onStop.
            loadTutorial(true)
            loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())

            // Reads mSwitchAccount before startLoginOrAutologin resets it, so the switch-account
            // flag still suppresses the prefilled username.
            initTextFieldsAndButton()
            passwordInput?.setOnFocusChangeListener { view, hasFocus -> showKeyBoard(view, hasFocus) }
            userNameInput?.setOnFocusChangeListener { view, hasFocus -> showKeyBoard(view, hasFocus) }
            mConnectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

//@formatter:on
    }

    private fun showKeyBoard(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            // Shows the soft keyboard for whichever field gains focus. Losing focus does nothing
            // here.
            imm?.showSoftInput(v, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // On the first available internet network the callback cancels the timeout, then drops
        // itself so it fires once, then downloads the config.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
                unregisterNetworkCallback()
                downloadConfig()
            }
        }
        mNetworkCallback = callback
        mConnectivityManager?.registerNetworkCallback(
                NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                callback)
        // If no network arrives within 60 seconds, the activity stops listening and reports a
        // network failure. onAvailable removes this runnable first.
        mRequestNetworkTimeoutHandler.postDelayed({
            unregisterNetworkCallback()
            onNetworkFailure()
        }, TimeUnit.SECONDS.toMillis(60))
    }

    override fun onStop() {
        super.onStop()
        // Tears down everything that onStart and onCreate registered or scheduled. The next
        // onStart registers a fresh callback and timeout.
        unregisterNetworkCallback()
        loginTutorialHandler.removeCallbacksAndMessages(null)
        focusHandler.removeCallbacksAndMessages(null)
        mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Sets up the API with the given base URL and registers this activity with it before choosing
     * the login path.
     */
    override fun initMhApiAndStartAutoLogin(baseUrl: String) {
        MHApi.init(this, baseUrl, true)
        MHApi.getInstance().registerActivity(this)
        startLoginOrAutologin()
    }

    /**
     * Shows the next tutorial text and moves the progress bar's top margin to match the long or
     * short layout. It then reschedules itself every UPDATE_TUTORIAL_INTERVAL with the same flag.
     */
    private fun loadTutorial(isLongUpdateParam: Boolean) {
        val tutorial = LoginTutorialRepository.getNextTutorial(isLongUpdateParam)
        findViewById<MontserratTextView>(R.id.tutorialText)?.setText(tutorial.getTutorialText(this), TextView.BufferType.SPANNABLE)


        val mLp: ViewGroup.LayoutParams? = progressBar?.layoutParams
        // The margin is adjusted only when the progress bar sits in a RelativeLayout. Any other
        // parent keeps its own layout.
        if (mLp is RelativeLayout.LayoutParams) {
            val dimenRes = if (isLongUpdateParam) R.dimen.progressBarMarginTop else R.dimen.progressBarGoneMarginTop
            mLp.topMargin =
                    (resources.getDimension(dimenRes).toInt())
            progressBar?.layoutParams = mLp
        }

        loginTutorialHandler.postDelayed(
                { loadTutorial(isLongUpdateParam) }, UPDATE_TUTORIAL_INTERVAL.toLong())
    }

    /**
     * Sets the given text, then every 500 ms asks the repository for the next id, so the
     * repository decides the order.
     */
    private fun loadLoadingText(textId: Int) {
        findViewById<MontserratTextView>(R.id.loadingTextView)?.setText(textId)
        loginTutorialHandler.postDelayed(
                { loadLoadingText(LoginTutorialRepository.getNextLoadingTextId()) }, UPDATE_LOADING_INTERVAL.toLong())
    }

    /**
     * Login paths are tried in this order: a stored token that is still valid, then encrypted
     * credentials, then plain credentials from preferences, and otherwise the manual form.
     * Switching accounts skips every stored value. A reuseToken of false skips only the token.
     */
    private fun startLoginOrAutologin() {
        /*@formatter:off*/
        val switchAccount = mSwitchAccount
        val reuseToken = mReuseToken
        // Reset at once, so any later call, for example after a rejected token, behaves as a plain
        // auto-login.
        mSwitchAccount = LOGIN_SWITCH_ACCOUNT_DEFAULT
        mReuseToken = LOGIN_REUSE_TOKEN_DEFAULT
        var loginUsername: String? = null
        var loginPassword: String? = null
        var secureUsername: String? = null
        var securePassword: String? = null
        // The token starts as an empty string and isValid as false, so without the token lookup
        // below the first branch cannot run.
        var loginToken: String? = ""
        var loginTokenExpireTime: Long = 0
        var isValid = false
        if (!switchAccount) {
            loginUsername = appsPreferences.getString(LOGIN_USERNAME, null)
            loginPassword = appsPreferences.getString(LOGIN_PASSWORD, null)
            secureUsername = SecuredSharedPrefsHelper.getSecureString(LOGIN_USERNAME, null,
                    this, appsPreferences)
            securePassword = SecuredSharedPrefsHelper.getSecureString(LOGIN_PASSWORD, null,
                    this, appsPreferences)
            if (reuseToken) {
                loginToken = SecuredSharedPrefsHelper.getSecureString(LOGIN_TOKEN, "",
                        this, appsPreferences)
                loginTokenExpireTime = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0)
                // the token is treated as expired two hours before its stored expiry time
                val expDateTime = Date()
                // Example: a stored expiry of 10:00 gives a cutoff of 08:00. At 07:59 isValid is
                // true, and at 08:00 it is false because before is strict.
                expDateTime.time = loginTokenExpireTime - TWO_HOURS
                val nowDateTime = Date()
                nowDateTime.time = ServerTimeHelper.getCurrentTime()
                isValid = nowDateTime.before(expDateTime)
            }
        }
        if ((loginToken != null && !loginToken.isEmpty()) && isValid) {
            checkForValidToken(loginToken, loginTokenExpireTime)
        } else if (secureUsername != null && securePassword != null) {
            executeLoginWithUsernameAndPassword(secureUsername, securePassword)
        } else if (loginUsername != null && loginPassword != null) {
            executeLoginWithUsernameAndPassword(loginUsername, loginPassword)
        } else {
            showLoginFields()
        }
        /*@formatter:on*/
    }

    /**
     * Makes the form focusable and visible. Posting with a delay of 0 defers the focus choice
     * until the current main-thread message has finished.
     */
    private fun showLoginFields() {
        userNameInput?.isFocusable = true
        passwordInput?.isFocusable = true
        loginView?.visibility = View.VISIBLE
        focusHandler.postDelayed(Runnable {
            //@formatter:off
                    if (isM8S || isMXV) {
                        val isUserNameEntered = userNameInput?.text != null && userNameInput!!.text.length > 0
                        if (isUserNameEntered) {
                            passwordInput?.requestFocus()
                            return@Runnable
                        }
                    }
                    userNameInput?.requestFocus()
                    //@formatter:on
        }, 0)
    }

    /**
     * Reached after a token check succeeds. It refreshes recommended data, starts the EPG update
     * service with PostEvents set unless the activity is already destroyed, and hides the login
     * form.
     */
    override fun checkForDbUpdates() {

//@formatter:off
        UpdateDbManager.updateRecommended(this)
        if (!this.isDestroyed) {
            val intent = Intent(this, UpdateEPGDbService::class.java)
            intent.putExtra("PostEvents", true)
            this.startService(intent)
        }
        loginView?.visibility = View.INVISIBLE
//@formatter:on
    }

    /**
     * The three error dialogs cannot be dismissed with back, and pressing OK returns to the login
     * form.
     */
    override fun onWrongCredentials() {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage(R.string.login_activity_error_dialog_message_wrong_credentials)
                .setPositiveButton(R.string.ok) { _, _ -> showLoginFields() }
                .show()
    }

    override fun onInvalidEmailAddress() {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage(R.string.login_activity_error_dialog_message_invalid_email_address)
                .setPositiveButton(R.string.ok) { _, _ -> showLoginFields() }
                .show()
    }

    /**
     * The message is the server text followed by the code, so description "X" with code 400 shows
     * "X (400)".
     */
    override fun onBadRequest(code: Int, description: String) {
        AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.login_activity_error_dialog_title)
                .setMessage("$description ($code)")
                .setPositiveButton(R.string.ok) { _, _ -> showLoginFields() }
                .show()
    }

    /**
     * Stores the token in AuthenticationManager, then asks the server to confirm it under
     * mRetryPolicy on a new single-thread scheduler. Each failed call calls retry, which either
     * schedules another attempt or, once the policy gives up, ends in onFailure. A successful call
     * completes and leads to checkForDbUpdates.
     */
    private fun checkForValidToken(loginToken: String, loginTokenExpireTime: Long) {
        //@formatter:off
         AuthenticationManager.getInstance().loginData = LoginDataWrapper(loginToken, loginTokenExpireTime.toInt())
         
         Failsafe.with<Any>(mRetryPolicy)
         .with(Executors.newScheduledThreadPool(1))
         .onSuccess { _: Any? ->
         checkForDbUpdates()
         }
         .onFailure(CheckedConsumer<Throwable> {
         // Removes the rejected token from AuthenticationManager before deciding how to react.
         AuthenticationManager.getInstance().loginData = null
         onCheckForValidTokenFailure(it)
         })
         .runAsync { execution: AsyncExecution ->
         MHApi.getInstance().checkForValidToken(object : FailsafeWrapperCallback<Void>(execution) {
         override fun success(response: Void?) {
         complete()
         }

         override fun failure(call: Call<Void>, t: Throwable?) {
         retry(t)
         }
         }, false, false)
       }
        //@formatter:on
    }

    /**
     * A null throwable is handled like a rejected token: the stored token and expiry are removed
     * and the login choice runs again. An IOException is reported as a network failure.
     */
    private fun onCheckForValidTokenFailure(t: Throwable?) {
        if (t == null) { //No Exception
            //@formatter:off
            appsPreferences?.edit()?.remove(LOGIN_TOKEN)?.remove("token_expire_time")?.apply()
            //@formatter:on
            startLoginOrAutologin()
        } else if (t is IOException) {
            onNetworkFailure()
        } else if (t is BadRequestException) {
            val eb = t.errorBody
            if (eb == null) {
                // A BadRequestException without an error body is reported as an invalid response.
                onInvalidResponse()
            } else {
                when (eb.subcode) {
                    // These two subcodes get the same handling as a null throwable.
                    200004, 200020 -> {
                        //@formatter:off
                        appsPreferences?.edit()?.remove(LOGIN_TOKEN)?.remove("token_expire_time")?.apply()
                        //@formatter:on
                        startLoginOrAutologin()
                    }
                    // This subcode replaces the whole task with SessionLimitExceededActivity.
                    200021 -> {
                        val intent = Intent(this, SessionLimitExceededActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    else -> {
                        // Any other subcode shows the server description and subcode in a dialog,
                        // and pressing OK calls finishActivity.
                        val dialogClickListener = DialogInterface.OnClickListener { _, _ -> finishActivity() }

                        AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(R.string.login_activity_error_dialog_title)
                                .setMessage(eb.description + " (" + eb.subcode + ")")
                                .setPositiveButton(R.string.ok, dialogClickListener)
                                .show()
                    }
                }
            }
        } else {
            // Any throwable that is neither an IOException nor a BadRequestException goes to the
            // base handler.
            onUnhandledException(t)
        }
    }

    /**
     * Clears the field before unregistering, so the calls from onAvailable, the timeout and onStop
     * unregister the callback at most once. Unregistering a callback that is not registered throws
     * IllegalArgumentException.
     */
    private fun unregisterNetworkCallback() {
        mNetworkCallback?.let {
            mNetworkCallback = null;
            mConnectivityManager?.unregisterNetworkCallback(it)
        }
    }

    private fun initTextFieldsAndButton() {
        /*@formatter:off*/
        var lastUsername: String? = null;
        // The username field is prefilled with the last used username, or else with the device MAC
        // plus a fixed email domain. When switching accounts it is left empty.
        if (!mSwitchAccount) {
            lastUsername = appsPreferences.getString(LAST_USED_USERNAME, null)

          if (lastUsername == null) {
              // macAddress is null on other devices and an empty string when reading the interface
              // fails, and both cases skip the prefill.
              macAddress?.let { if (!it.isNullOrEmpty()) lastUsername = it+"@tv-provider.example" }
          }
        }
            if (lastUsername!=null) {
                userNameInput?.setText(lastUsername)
                // Places the cursor after the prefilled text.
                userNameInput?.setSelection(lastUsername!!.length);
            }

            userNameInput?.typeface = FontManager.getInstance().getFont(this, FontManager.FontType.MONTSERRAT_REGULAR)
            passwordInput?.typeface = FontManager.getInstance().getFont(this, FontManager.FontType.MONTSERRAT_REGULAR)
            // Returns false after hiding the keyboard, so the default editor action still runs.
            passwordInput?.setOnEditorActionListener(TextView.OnEditorActionListener { view, i, keyEvent ->
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
                return@OnEditorActionListener false
            })

        userNameInput?.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Strips every space and moves the cursor to the end. The setText call re-enters
                // this callback, but with no spaces left it stops there.
                if (s.toString().contains(" ")) {
                    val message = getString(R.string.no_space_allowed)
                    ToastUtil.showStyledToastMessage(this@LoginActivity, message)

                    userNameInput?.setText(userNameInput?.text.toString().replace(" ",""))
                    userNameInput?.setSelection(userNameInput?.text?.length?:0)
                }
            }

        })


            //@formatter:off
        loginButton?.setOnKeyListener { view, keyCode, keyEvent -> this.onLoginButtonKeyEvent(view,keyCode,keyEvent) }
        // Empty fields show a toast and send focus back to the username. Otherwise the username is
        // set as the crash-report user identifier before logging in.
        loginButton?.setOnClickListener {
           val username = userNameInput?.text?.toString()
           val password = passwordInput?.text?.toString()
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                val message = getString(R.string.please_fill_fields)
                ToastUtil.showStyledToastMessage(this, message)
                userNameInput?.requestFocus()
            } else {
                BaseApplication.setCrashlyticsUserIdentifier(username)
                executeLoginWithUsernameAndPassword(username, password)
            }
         }
            //@formatter:on
        /*@formatter:on */
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // On release of the centre D-pad key while the password field has focus, the input method
        // is restarted for that field. The event is always passed on to super.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP) {
            val isPasswordFocused = passwordInput != null && passwordInput?.isFocused!!
            if (isPasswordFocused) {
                imm?.restartInput(passwordInput)
            }

        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Formats the six-byte hardware address as twelve lowercase hex digits without separators, so
     * 0A:1B:2C:3D:4E:5F becomes 0a1b2c3d4e5f. Any other length, or any exception such as a missing
     * interface, returns an empty string.
     */
    private fun getMacAddress(interfaceName: String): String {
        try {
            val networkInterface = NetworkInterface.getByName(interfaceName)
            val macBytes = networkInterface.hardwareAddress
            if (macBytes.size == 6) {
                return String.format("%02x%02x%02x%02x%02x%02x", macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5])
            }
        } catch (e: Exception) {
            //ignored
        }
        return ""
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection. Because the method is
     * static, the class object passed as receiver is ignored. Returns null if the lookup fails or
     * the result is not a String.
     */
    @SuppressLint("PrivateApi")
    private fun getSystemProperties(prop: String): String? {
        //@formatter:off
        var result: String? = null
         try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            val retObj = getMethod.invoke(systemPropertiesClass, prop)
             result = if (retObj is String) retObj 
                    else null
        } catch (e: Exception) {
        }
        return result; //@formatter:on
    }

    private val productVersion: String?
        get() = getSystemProperties(PROPERTY_PRODUCT_VERSION)

    /**
     * On MXV, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", the same form getMacAddress produces on
     * M8S. Other devices get null.
     */
    private val macAddress: String?
        get() {
            //@formatter:off
            return when {
                isM8S -> getMacAddress(ETHERNET_INTERFACE_NAME)
                isMXV -> getSystemProperties(PROPERTY_ETH_MAC)?.replace(":", "")?.toLowerCase(Locale.ROOT)
                else -> null
            } 
            //@formatter:on
        }
}
