package com.brivofen.android.ottplayer

private val FLAVOR_MSATPRO = "msatpro"

/**
 * 2 h × 60 min × 60 s × 1000 ms = 7,200,000 ms.
 */
const val TWO_HOURS = (2 * 60 * 60 * 1000).toLong()
const val LOGIN_USERNAME = "loginUsername"
const val LOGIN_PASSWORD = "loginPassword"

const val LOGIN_TOKEN = "login_token"

/**
 * Default values for the reuse-token and switch-account login extras.
 */
const val LOGIN_REUSE_TOKEN_DEFAULT = true
const val LOGIN_SWITCH_ACCOUNT_DEFAULT = false

const val EXTRA_LOGIN_REUSE_TOKEN = "com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN"
const val EXTRA_LOGIN_SWITCH_ACCOUNT = "com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT"
const val LAST_USED_USERNAME = "lastUsername"
const val FIRST_OPEN = "is_first_open"
const val FOCUS_DELAY = 1000L


const val UPDATE_TUTORIAL_INTERVAL = 15000

@Suppress("unused")
const val UPDATE_LOADING_INTERVAL = 500

private val PRODUCT_MEDIAHUB_M8S_MSAT = "mediahub_m8s_msat"

private val ETHERNET_INTERFACE_NAME = "eth0"

@Suppress("unused")
private val PRODUCT_VERSION_MXV_MSAT = "MXV-4K ATV MSAT"
