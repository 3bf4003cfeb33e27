/*
 * Encrypts each password with one AES-GCM key kept in Android Keystore and stores it in private
 * preferences under the caller's key; load reverses the process. Both save and load go through
 * getOrCreateKey, so the first save creates the key. Every stored entry depends on that single
 * alias, so if the key is replaced, earlier entries fail GCM verification and load returns null
 * for them.
 */
package dev.ixnolin.basho

import android.content.Context
import android.util.Base64
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android Keystore の鍵でパスワードを AES-GCM 暗号化したまま
 * SharedPreferences に保存する。
 *
 * 保存形式: "<iv_base64>:<ciphertext_base64>"
 */
object PasswordStore {

    private const val KEYSTORE    = "AndroidKeyStore"
    private const val PREFS       = "basho_secrets"
    private const val KEY_ALIAS   = "basho_password_key"

    // ── 鍵の生成・取得 ────────────────────────────────────────────────
    private fun getOrCreateKey(): SecretKey {
        // The Keystore provider must be loaded before getKey can be called on it.
        val ks = KeyStore.getInstance(KEYSTORE).also { it.load(null) }
        return (ks.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            // GCM with no padding here must match the AES/GCM/NoPadding transformation used by
            // save and load.
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
                .also { it.init(spec) }
                .generateKey()
        }
    }

    // ── 保存 ─────────────────────────────────────────────────────────
    fun save(context: Context, key: String, password: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An empty password removes the entry instead of encrypting it, so a later load returns
        // null.
        if (password.isEmpty()) { prefs.edit().remove(key).apply(); return }
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // No IV is passed in, so the Keystore picks a fresh one for each encryption; it is
                // read back through cipher.iv and stored next to the ciphertext.
                init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            }
            val ct  = cipher.doFinal(password.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps each value on one line, and because the Base64 alphabet has no colon,
            // the separator between the IV and the ciphertext stays unambiguous.
            val iv  = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val enc = Base64.encodeToString(ct,         Base64.NO_WRAP)
            prefs.edit().putString(key, "$iv:$enc").apply()
        } catch (_: Exception) { /* 暗号化失敗は無視 */ }
    }

    // ── 読み込み ─────────────────────────────────────────────────────
    fun load(context: Context, key: String): String? {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key, null) ?: return null
        // Splitting only at the first colon gives two parts; any other shape is treated as
        // missing.
        val parts = stored.split(":", limit = 2)
        if (parts.size != 2) return null
        return try {
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val ct = Base64.decode(parts[1], Base64.NO_WRAP)
            // 鍵が取得できない / GCM タグ検証失敗などの例外は null へ倒す。
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // A 128-bit tag length matches the Keystore's default for GCM encryption, and the
                // IV must be the one that save stored.
                init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            }
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (_: Exception) { null }
    }
}
