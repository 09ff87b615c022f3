/*
 * Builds the ordered list of VPN server configs to try. It fetches a JSON document over HTTP,
 * falls back to the body cached in app files, then to the built-in defaults, shuffles the result
 * and moves the last remembered working server to the front. A remote fetch that parses to at
 * least one server overwrites the cache file, so readCache sees the latest such body whenever that
 * write succeeded. rememberWorking stores a server host in shared preferences, and
 * prioritizeLastGood reads it on the next load.
 */
package com.alsarel.app.vpn

import android.content.Context
import android.util.Log
import com.alsarel.app.AppConfig
import com.alsarel.app.AppConfig.VpnConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Loads the list of VPN servers. Order of sources:
 *  1. Remote JSON (REMOTE_CONFIG_URL).
 *  2. Cached copy of the last successful remote fetch (works offline).
 *  3. Hardcoded `AppConfig.defaultVpnConfigs` (build-time fallback).
 */
object VpnConfigRepository {
    private const val TAG = "VpnConfigRepo"
    private const val CACHE_FILE = "servers.json"
    private const val FETCH_TIMEOUT_MS = 8000
    private const val KEY_LAST_GOOD = "vpn_last_good_server"

    /**
     * Returns configs to try in shuffled order, with the last-known-good server first.
     */
    fun loadConfigs(context: Context): List<VpnConfig> {
        // The network call runs on the calling thread and can wait for both the connect and the
        // read timeout, each FETCH_TIMEOUT_MS.
        val fromRemote = fetchRemote(context)
        val fromRemoteOrCache = fromRemote ?: readCache(context)
        // The shuffle gives a new random order on every call, before the remembered server is
        // pulled forward.
        val ordered = (fromRemoteOrCache ?: AppConfig.defaultVpnConfigs)
            .ifEmpty { AppConfig.defaultVpnConfigs }
            .toMutableList()
            .also { it.shuffle() }
        return prioritizeLastGood(context, ordered)
    }

    /**
     * Move the last-known-good server to top of list.
     */
    private fun prioritizeLastGood(context: Context, list: List<VpnConfig>): List<VpnConfig> {
        val prefs = context.getSharedPreferences("joyapp_prefs", Context.MODE_PRIVATE)
        val lastGood = prefs.getString(KEY_LAST_GOOD, null) ?: return list
        // Matching is by host string only, so when several configs share a host, the first one in
        // shuffled order moves up.
        val idx = list.indexOfFirst { it.server == lastGood }
        // An index of -1 means the host is absent, and 0 means it is already first; both return
        // the list unchanged.
        if (idx <= 0) return list  // not present or already first
        val hit = list[idx]
        // For example, [A, B, C] with C remembered gives [C, A, B], and the rest keep their
        // shuffled order.
        return listOf(hit) + list.filterIndexed { i, _ -> i != idx }
    }

    /** Remember which server last successfully connected. */
    fun rememberWorking(context: Context, server: String) {
        // apply queues the write in the background, so a loadConfigs call made right after still
        // reads the new value from the in-memory preferences.
        context.getSharedPreferences("joyapp_prefs", Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_GOOD, server).apply()
    }

    private fun fetchRemote(context: Context): List<VpnConfig>? {
        return try {
            val conn = (URL(AppConfig.REMOTE_CONFIG_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = FETCH_TIMEOUT_MS
                readTimeout = FETCH_TIMEOUT_MS
            }
            val body = try {
                // The early return still runs the finally block below, and the outer catch turns
                // any network or JSON exception into null.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    return null
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // Only a body that yields at least one server is cached, so an empty or malformed
            // remote reply never replaces an existing cache.
            val parsed = parse(body)
            if (parsed.isNotEmpty()) {
                cache(context, body)
                Log.i(TAG, "Loaded ${parsed.size} server(s) from remote")
                parsed
            } else {
                Log.w(TAG, "Remote servers.json has no valid servers")
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Remote fetch failed: ${e.message}")
            null
        }
    }

    private fun readCache(context: Context): List<VpnConfig>? {
        val file = File(context.filesDir, CACHE_FILE)
        if (!file.exists()) return null
        return try {
            // An empty parse becomes null so that loadConfigs moves on to the defaults.
            parse(file.readText()).ifEmpty { null }
        } catch (e: Exception) {
            Log.w(TAG, "Cache read failed: ${e.message}")
            null
        }
    }

    private fun cache(context: Context, body: String) {
        try {
            File(context.filesDir, CACHE_FILE).writeText(body)
        } catch (e: Exception) {
            Log.w(TAG, "Cache write failed: ${e.message}")
        }
    }

    private fun parse(body: String): List<VpnConfig> {
        val root = JSONObject(body)
        // A missing or non-array servers key yields an empty list, while malformed JSON throws to
        // the caller.
        val arr = root.optJSONArray("servers") ?: return emptyList()
        val out = ArrayList<VpnConfig>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val server = obj.optString("server")
            val uuid = obj.optString("uuid")
            // Entries without a server or uuid are skipped, and other fields fall back to defaults
            // such as port 443, protocol vless and network tcp.
            if (server.isEmpty() || uuid.isEmpty()) continue
            out.add(
                VpnConfig(
                    server = server,
                    port = obj.optInt("port", 443),
                    protocol = obj.optString("protocol", "vless"),
                    flow = obj.optString("flow", ""),
                    uuid = uuid,
                    publicKey = obj.optString("publicKey"),
                    shortId = obj.optString("shortId"),
                    serverName = obj.optString("serverName"),
                    network = obj.optString("network", "tcp"),
                    fingerprint = obj.optString("fingerprint", "chrome")
                )
            )
        }
        return out
    }
}
