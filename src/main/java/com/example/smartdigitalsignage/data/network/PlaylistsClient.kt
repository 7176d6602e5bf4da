/*
 * Loads a playlist and the scene document of a screen, each as an authorized GET on the IO
 * dispatcher through callApi. fetch maps the playlist JSON into a TvPlaylist with its items in
 * array order. fetchScreenDocument hands the raw object to SceneJson.parseDocument. An item's
 * screenId is the value fetchScreenDocument takes, and it may be null.
 */
package com.example.smartdigitalsignage.data.network

import com.example.smartdigitalsignage.data.scene.Scene
import com.example.smartdigitalsignage.data.scene.SceneJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * HTTP client for playlists and the screen documents they play.
 *
 * - GET /tv/playlists/{id}        → { id, name, items: [ { id, screen_id, position, duration_seconds } ] }
 * - GET /tv/screens/{id}/document → a scene document in SceneJson's form
 */
class PlaylistsClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = PairingClient.defaultClient()
) {
    suspend fun fetch(accessToken: String, playlistId: String): TvPlaylist = withContext(Dispatchers.IO) {
        val request = authorized("$baseUrl/tv/playlists/$playlistId", accessToken).get().build()
        val json = JSONObject(http.callApi(request, "playlist"))
        // The items array and the id fields are required, and a missing one throws JSONException.
        // A missing name becomes an empty string.
        val items = json.getJSONArray("items")
        TvPlaylist(
            id = json.getString("id"),
            name = json.optString("name"),
            items = List(items.length()) { i ->
                val o = items.getJSONObject(i)
                // Position defaults to the item's index in the array, so the third item with no
                // position gets 2. A missing duration becomes 0 seconds.
                TvPlaylistItem(
                    id = o.getString("id"),
                    screenId = o.stringOrNull("screen_id"),
                    position = o.optInt("position", i),
                    durationSeconds = o.optInt("duration_seconds", 0)
                )
            }
        )
    }

    suspend fun fetchScreenDocument(accessToken: String, screenId: String): Scene = withContext(Dispatchers.IO) {
        val request = authorized("$baseUrl/tv/screens/$screenId/document", accessToken).get().build()
        SceneJson.parseDocument(JSONObject(http.callApi(request, "screen document")))
    }
}
