/*
 * Sends device-pairing and token-refresh requests to a backend over OkHttp, running each blocking
 * call on the IO dispatcher and parsing JSON replies with org.json. start registers the device
 * with its display metrics and gets back a short code; status is then polled with that code until
 * it yields tokens; refresh trades a refresh token for a new access token. Each call reads the
 * whole body before checking the status code, so error messages carry the server's text.
 */
package com.example.smartdigitalsignage.data.network

import com.example.smartdigitalsignage.data.auth.UnpairedException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for the TV pairing endpoints.
 *
 * - POST /tv/pairing/start  → { code, expires_in }
 * - GET  /tv/pairing/status → { status: "pending" } | { status: "paired", access_token, refresh_token }
 * - POST /tv/auth/refresh   → { access_token }
 */
class PairingClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = defaultClient()
) {
    data class StartResponse(val code: String, val expiresInSeconds: Int)

    /**
     * Pending means keep polling; Paired carries both tokens at once.
     */
    sealed interface StatusResponse {
        data object Pending : StatusResponse
        data class Paired(
            val accessToken: String,
            val refreshToken: String
        ) : StatusResponse
    }

    suspend fun start(
        deviceIdentifier: String,
        deviceName: String,
        platform: String,
        metrics: DisplayMetricsInput
    ): StartResponse = withContext(Dispatchers.IO) {
        // Width, height, density and dpi are always sent, even when left at their 0 defaults.
        val body = JSONObject().apply {
            put("device_identifier", deviceIdentifier)
            put("device_name", deviceName)
            put("platform", platform)
            put("width_px", metrics.widthPx)
            put("height_px", metrics.heightPx)
            put("density", metrics.density)
            put("density_dpi", metrics.densityDpi)
            // A refresh rate of 0 (the default) or below is treated as unknown and omitted.
            if (metrics.refreshRate > 0f) put("refresh_rate", metrics.refreshRate)
            // Orientation is omitted when null or blank.
            metrics.orientation?.let { if (it.isNotBlank()) put("orientation", it) }
        }
        val request = Request.Builder()
            .url("$baseUrl/tv/pairing/start")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // use closes the response even when parsing or a status check throws.
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            // Any non-2xx reply becomes an IOException holding the code and body text.
            if (!resp.isSuccessful) throw IOException("start failed: ${resp.code} $bodyStr")
            val json = JSONObject(bodyStr)
            // getString throws JSONException if code is absent, while a missing expires_in falls
            // back to 300 seconds.
            StartResponse(
                code = json.getString("code"),
                expiresInSeconds = json.optInt("expires_in", 300)
            )
        }
    }

    suspend fun refresh(refreshToken: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().apply { put("refresh_token", refreshToken) }
        val request = Request.Builder()
            .url("$baseUrl/tv/auth/refresh")
            .post(body.toString().toRequestBody(JSON))
            .build()
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            // Checked before the general success test so a 401 surfaces as UnpairedException
            // rather than a generic IOException.
            if (resp.code == 401) throw UnpairedException()
            if (!resp.isSuccessful) throw IOException("refresh failed: ${resp.code} $bodyStr")
            val json = JSONObject(bodyStr)
            json.getString("access_token")
        }
    }

    suspend fun status(code: String): StatusResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/tv/pairing/status?code=$code")
            .get()
            .build()
        http.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw IOException("status failed: ${resp.code} $bodyStr")
            val json = JSONObject(bodyStr)
            // Paired needs both tokens or getString throws, and any other status value is rejected
            // as an IOException.
            when (json.getString("status")) {
                "pending" -> StatusResponse.Pending
                "paired" -> StatusResponse.Paired(
                    accessToken = json.getString("access_token"),
                    refreshToken = json.getString("refresh_token")
                )
                else -> throw IOException("unexpected status: ${json.getString("status")}")
            }
        }
    }

    /**
     * Zero and null defaults mark values the caller could not measure.
     */
    data class DisplayMetricsInput(
        val widthPx: Int = 0,
        val heightPx: Int = 0,
        val density: Float = 0f,
        val densityDpi: Int = 0,
        val refreshRate: Float = 0f,
        val orientation: String? = null
    )

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Connect is capped at 10 s and each read at 15 s, with the whole call bounded at 20 s.
         */
        internal fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
