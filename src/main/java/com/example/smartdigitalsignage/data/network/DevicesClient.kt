/*
 * Sends this TV's design assignment to the server as a JSON PUT on the IO dispatcher, through
 * callApi. A 401 surfaces as UnpairedException, and any other unsuccessful answer surfaces as an
 * IOException naming "assign screen".
 */
package com.example.smartdigitalsignage.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for device settings.
 *
 * - PUT /tv/devices/{device_id}/screen { screen_id } → assigns that design; a null screen_id clears it
 */
class DevicesClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = PairingClient.defaultClient()
) {
    suspend fun assignScreen(accessToken: String, deviceId: String, screenId: String?) {
        withContext(Dispatchers.IO) {
            // JSONObject.NULL is used instead of a Kotlin null, because put with null drops the
            // key. This way the body still carries screen_id, as JSON null, which clears the
            // assignment.
            val body = JSONObject().put("screen_id", screenId ?: JSONObject.NULL)
            val request = authorized("$baseUrl/tv/devices/$deviceId/screen", accessToken)
                .put(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            http.callApi(request, "assign screen")
        }
    }
}
