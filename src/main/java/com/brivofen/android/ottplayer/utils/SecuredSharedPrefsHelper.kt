/*
 * Encrypts string values before storing them in SharedPreferences and decrypts them on read, using
 * a password-based cipher pair held in this object. Both public methods lazily run init when
 * either cipher is missing, so the first call needs a Context from which the salt is derived; a
 * failed init leaves the ciphers null and is retried on the next call. encrypt and decrypt convert
 * between UTF-8 text, cipher bytes and Base64 text, and return null on any exception.
 */
package com.brivofen.android.ottplayer.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

object SecuredSharedPrefsHelper {
    val UTF8 = "utf-8"
    private val MASTER_KEY = "Corroborate obfuscation".toCharArray()
    private var ecipher: Cipher? = null
    private var dcipher: Cipher? = null

    @SuppressLint("GetInstance")
    private fun init(context: Context) {
        try {
            val keySpec = PBEKeySpec(MASTER_KEY)
            val keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY")
            val key = keyFactory.generateSecret(keySpec)

            // Both ciphers share one key and one parameter set, so output from encrypt can be read
            // back by decrypt.
            ecipher = Cipher.getInstance(key.algorithm)
            dcipher = Cipher.getInstance(key.algorithm)
            // Use a stable but unique key ID. If you lose your saved key,
            // you lose access to your encrypted data.
            val keyID = AndroidID.getAndroidID(context)
            // The salt is the key ID's UTF-8 bytes, so stored values decrypt only with ciphers
            // built from the same ID.
            val salt = keyID.toByteArray(Charset.forName(UTF8))
            val iterationCount = 200
            val parameterSpec = PBEParameterSpec(salt, iterationCount)
            ecipher?.init(Cipher.ENCRYPT_MODE, key, parameterSpec)
            dcipher?.init(Cipher.DECRYPT_MODE, key, parameterSpec)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


fun getSecureString(key: String, defValue: String?, context: Context, sharedPreffs: SharedPreferences): String? {
    if (dcipher === null || ecipher === null) {
        init(context)
    }
    val encryptedValue = sharedPreffs.getString(key, null)
    // A missing key yields defValue, but a stored value that fails to decrypt yields null, not
    // defValue.
    return if (encryptedValue != null) decrypt(encryptedValue) else defValue
}

fun putSecureString(key: String, value: String?, context: Context, sharedPreffs: SharedPreferences) {
    if (dcipher === null || ecipher === null) {
        init(context)
    }
    val encryptedString = if (value != null) encrypt(value) else null
    // When value is null or encryption fails, putString receives null, which removes the key from
    // the preferences.
    sharedPreffs.edit().putString(key, encryptedString).apply()
}

private fun encrypt(value: String): String? {
    var encryptedString: String? = null
    try {
        val rawValue = value.toByteArray(Charset.forName(UTF8))
        val encryptedValue = ecipher?.doFinal(rawValue)
        encryptedString = Base64.encodeToString(encryptedValue, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return encryptedString
}

private fun decrypt(value: String): String? {
    var decryptedString: String? = null
    try {
        val rawValue = Base64.decode(value, Base64.DEFAULT)
        val decryptedValue = dcipher?.doFinal(rawValue) ?: return null
        decryptedString = String(decryptedValue, Charset.forName(UTF8))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return decryptedString
}

}
