package com.example.smartdigitalsignage.data.auth

import android.content.Context
import java.util.UUID

/**
 * A stable identifier of this install: made once, then read back from the app's private
 * preferences, so it is the same on every call and after a restart.
 */
class DeviceIdProvider(context: Context) {

    private val prefs = context.getSharedPreferences("signage_device", Context.MODE_PRIVATE)

    fun get(): String = prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString(KEY_ID, it).commit()
    }

    private companion object {
        const val KEY_ID = "device_identifier"
    }
}
