/*
 * Shows a greyed-out notice screen for the stored account and offers two ways back to
 * LoginActivity, each of which replaces the current task.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.views.MontserratTextView

class SessionLimitExceededActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session_limit_exceeded)

        // Shows the account name only when a stored username exists. Otherwise the layout keeps
        // its own text.
        val account = SecuredSharedPrefsHelper.getSecureString(LOGIN_USERNAME, null, this, SharedPreferencesHelper.getAppPrefs())
        account?.let {
            findViewById<MontserratTextView>(R.id.account).text = it
        }

        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        // mutate gives this screen its own drawable state, so the greyscale filter does not change
        // other views that share the same background. A saturation of 0 turns every colour grey.
        var colorFilterDrawable = (findViewById<ConstraintLayout>(R.id.activity_session_limit_exceeded)?.background)?.mutate()
        colorFilterDrawable?.colorFilter = ColorMatrixColorFilter(matrix)

        findViewById<Button>(R.id.try_again).apply { setOnClickListener { startLoginActivity() } }
        findViewById<Button>(R.id.switch_account).apply { setOnClickListener { startLoginActivity(true) } }
    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val intent = Intent(this, LoginActivity::class.java)

        if (switchAccount) {
            intent.putExtra(EXTRA_LOGIN_SWITCH_ACCOUNT, switchAccount)
        } else {
            // Try again turns off token reuse, so LoginActivity skips any stored token and tries
            // stored credentials or the form. Switch account makes LoginActivity ignore all stored
            // login data.
            intent.putExtra(EXTRA_LOGIN_REUSE_TOKEN, false)
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
