/*
 * Shows a welcome screen whose focused login button opens LoginActivity, and leaves the app when
 * back is pressed.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.ExitAppUtil

class WelcomeActivity : LeanbackActivity() {

    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        loginButton = findViewById(R.id.welcome_login_button)
        loginButton?.requestFocus()

        loginButton?.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            // Adding the two distinct flag bits gives the same value as or-ing them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        if (event == null) {
            return super.dispatchKeyEvent(event)
        }

        // Matches both the down and the up event of the back key, and the event is passed on to
        // super afterwards.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            ExitAppUtil.exitApp(this)
        }

        return super.dispatchKeyEvent(event)
    }
}
