/*
 * Shows a greyed-out screen for the stored account, with two buttons that restart LoginActivity in
 * a new task.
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

class SubscriptionInactiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_inactive)
        // Reads the username from the encrypted preferences under the same key that LoginActivity
        // uses, and shows it only if one exists.
        val account = SecuredSharedPrefsHelper.getSecureString(LOGIN_USERNAME, null, this, SharedPreferencesHelper.getAppPrefs())
        account?.let {
            findViewById<MontserratTextView>(R.id.account).text = it
        }

        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        // mutate keeps the greyscale filter from reaching other views that share the same
        // background drawable.
        var colorFilterDrawable = (findViewById<ConstraintLayout>(R.id.activity_subscription_inactive)?.background)?.mutate()
        colorFilterDrawable?.colorFilter = ColorMatrixColorFilter(matrix)

        findViewById<Button>(R.id.try_again).apply { setOnClickListener { startLoginActivity() } }
        findViewById<Button>(R.id.switch_account).apply { setOnClickListener { startLoginActivity(true) } }

    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val intent = Intent(this, LoginActivity::class.java)

        // Unlike SessionLimitExceededActivity, try again sends no extra here, so LoginActivity
        // keeps its default of reusing a token that is still valid.
        if (switchAccount) {
            intent.putExtra(EXTRA_LOGIN_SWITCH_ACCOUNT, switchAccount)
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

    }

}
