package com.example.smartdigitalsignage.data.network

import com.example.smartdigitalsignage.data.auth.UnpairedException
import com.example.smartdigitalsignage.data.scene.LiveFrame
import com.example.smartdigitalsignage.data.scene.SceneJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Client for this TV's live stream.
 *
 * - GET /tv/live?device_identifier=… → text/event-stream; each `data:` line holds one frame in
 *   one of SceneJson.parseLiveFrame's forms
 */
class LiveClient(
    private val baseUrl: String = apiBaseUrl(),
    private val http: OkHttpClient = PairingClient.defaultClient().newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()
) {
    /**
     * Emits every frame that parses, in order, and completes when the server closes the stream.
     * A 401 throws [UnpairedException]; any other failure an [IOException]. Cancelling the
     * collector cancels the call.
     */
    fun subscribe(accessToken: String, deviceId: String): Flow<LiveFrame> = callbackFlow {
        val request = authorized("$baseUrl/tv/live?device_identifier=$deviceId", accessToken).get().build()
        val call = http.newCall(request)
        launch(Dispatchers.IO) {
            try {
                call.execute().use { resp ->
                    if (resp.code == 401) throw UnpairedException()
                    if (!resp.isSuccessful) throw IOException("live failed: ${resp.code}")
                    val source = resp.body!!.source()
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        SceneJson.parseLiveFrame(line.removePrefix("data:").trim())?.let { send(it) }
                    }
                }
                close()
            } catch (t: Throwable) {
                close(t)
            }
        }
        awaitClose { call.cancel() }
    }
}
