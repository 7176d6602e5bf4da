package com.example.smartdigitalsignage.data.auth

import android.content.Context

/**
 * The pairing session: the access and refresh tokens, kept in the app's private preferences so a
 * session survives a restart of the app. A stored refresh token is what counts as a session.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("signage_auth", Context.MODE_PRIVATE)

    fun hasSession(): Boolean = !refreshToken().isNullOrBlank()

    fun refreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    // commit, not apply: callers read the session back at once, and a restart must find it.
    fun save(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken).commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
