/*
 * Fetches this TV's server-side record on the IO dispatcher and maps the JSON into a TvMe. Errors
 * come from callApi: UnpairedException on 401 and IOException otherwise. A body that is not a JSON
 * object throws JSONException.
 */
package com.example.smartdigitalsignage.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * HTTP client for this TV's identity.
 *
 * - GET /tv/me?device_identifier=… → { device_id, assigned_screen_id, assigned_thumbnail_url, display_rotation }
 */
class MeClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = PairingClient.defaultClient()
) {
    suspend fun fetch(accessToken: String, deviceId: String): TvMe = withContext(Dispatchers.IO) {
        val request = authorized("$baseUrl/tv/me?device_identifier=$deviceId", accessToken).get().build()
        val json = JSONObject(http.callApi(request, "me"))
        // Each id and URL field may be missing or JSON null and then becomes null. A missing
        // rotation falls back to 0 degrees.
        TvMe(
            deviceId = json.stringOrNull("device_id"),
            assignedScreenId = json.stringOrNull("assigned_screen_id"),
            assignedThumbnailUrl = json.stringOrNull("assigned_thumbnail_url"),
            displayRotation = json.optInt("display_rotation", 0)
        )
    }
}
