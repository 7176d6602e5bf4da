/*
 * Lists the designs the server offers this TV. It makes one authorized GET on the IO dispatcher
 * through callApi and maps each entry of the screens array to a TvScreenItem in array order.
 */
package com.example.smartdigitalsignage.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * HTTP client for the library of designs (tv screens).
 *
 * - GET /tv/screens → { screens: [ { id, name, thumbnail_url, updated_at } ] }
 */
class ScreensClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = PairingClient.defaultClient()
) {
    suspend fun list(accessToken: String): List<TvScreenItem> = withContext(Dispatchers.IO) {
        val request = authorized("$baseUrl/tv/screens", accessToken).get().build()
        val screens = JSONObject(http.callApi(request, "screens")).getJSONArray("screens")
        List(screens.length()) { i ->
            val o = screens.getJSONObject(i)
            // The id and name fields are required and throw JSONException when missing. Thumbnail
            // URL and update time become null when absent or JSON null.
            TvScreenItem(
                id = o.getString("id"),
                name = o.getString("name"),
                thumbnailUrl = o.stringOrNull("thumbnail_url"),
                updatedAt = o.stringOrNull("updated_at")
            )
        }
    }
}
