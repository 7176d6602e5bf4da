package com.example.smartdigitalsignage.data.network

import com.example.smartdigitalsignage.data.auth.UnpairedException
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The signage API's base URL, the default of every client here. The system property
 * signage.api.url points them at another server (the stand-in server in stubs/ for runs and
 * tests); without it they use the shipped host.
 */
internal fun apiBaseUrl(): String = System.getProperty("signage.api.url") ?: "https://signage-api.example"

/** A request with this TV's access token. */
internal fun authorized(url: String, accessToken: String): Request.Builder =
    Request.Builder().url(url).header("Authorization", "Bearer $accessToken")

/**
 * Runs [request] and returns its body. A 401 means the pairing was revoked ([UnpairedException]);
 * any other failure is an [IOException] naming [what] failed.
 */
internal fun OkHttpClient.callApi(request: Request, what: String): String =
    newCall(request).execute().use { resp ->
        val bodyStr = resp.body?.string().orEmpty()
        if (resp.code == 401) throw UnpairedException()
        if (!resp.isSuccessful) throw IOException("$what failed: ${resp.code} $bodyStr")
        bodyStr
    }

/** The string at [key], or null when it is missing or JSON null. */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
