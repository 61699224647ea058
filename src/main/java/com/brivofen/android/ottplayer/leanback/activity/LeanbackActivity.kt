package com.brivofen.android.ottplayer.leanback.activity

import com.brivofen.android.ottplayer.base.BaseActivity

/**
 * Base of the Leanback screens; all of its behaviour comes from BaseActivity.
 */
open class LeanbackActivity : BaseActivity()
