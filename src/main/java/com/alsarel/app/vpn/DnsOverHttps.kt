/*
 * Resolves a host name to an IPv4 address by asking several DNS-over-HTTPS JSON endpoints in turn,
 * with the system resolver as an optional last resort. resolve walks the server templates and
 * calls resolveViaDoH under a five-second coroutine timeout for each, and the first non-null
 * address wins. isDnsBlocked gets the system answer first, then calls resolve with fallback
 * disabled so that the comparison never sets the system answer against itself.
 */
package com.alsarel.app.vpn

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONObject

/**
 * DNS resolution with DNS-over-HTTPS fallback
 * Bypasses DNS blocking by querying via HTTPS (encrypted, harder to intercept)
 */
object DnsOverHttps {

    private const val TAG = "DnsOverHttps"

    // DoH servers — try multiple providers
    private val dohServers = listOf(
        "https://common.dot.dns.yandex.net/dns-query?name=%s&type=A",
        "https://safe.dot.dns.yandex.net/dns-query?name=%s&type=A",
        "https://dns.google/resolve?name=%s&type=A"
    )

    /**
     * Resolve domain using DoH. The first server that returns an address
     * decides the result; falls back to system DNS (unless [systemFallback] is false)
     * if all DoH servers fail.
     */
    suspend fun resolve(domain: String, systemFallback: Boolean = true): InetAddress? {
        // Servers are tried in list order, and a null result or any exception, including the
        // timeout's cancellation exception, moves on to the next one.
        for (serverUrl in dohServers) {
            try {
                withTimeout(5000) {
                    // The domain fills the %s placeholder, so "example.com" gives a query ending
                    // in name=example.com&type=A.
                    resolveViaDoH(String.format(serverUrl, domain))
                }?.let { return it }
            } catch (e: Exception) {
                Log.w(TAG, "DoH failed (${serverUrl.split("/").last()})")
            }
        }

        // With fallback disabled, the caller learns that no DoH server answered rather than
        // receiving a system-DNS address.
        if (!systemFallback) return null
        // Fallback to system DNS (last resort)
        Log.w(TAG, "All DoH servers failed, using system DNS for $domain")
        return try {
            InetAddress.getByName(domain)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Makes one GET and reads the JSON body; a non-200 reply, a nonzero DNS Status or no A record
     * gives null, while connection errors propagate to resolve.
     */
    private fun resolveViaDoH(url: String): InetAddress? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 2500
            readTimeout = 2500
            setRequestProperty("accept", "application/dns-json")
        }

        val response = try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on both the early non-200 return and the normal read path, so the connection is
            // always released.
            connection.disconnect()
        }

        return try {
            val json = JSONObject(response)

            // A missing Status makes getInt throw, which lands in the catch below and returns
            // null.
            val status = json.getInt("Status")
            if (status != 0) {
                Log.w(TAG, "DoH error status: $status")
                return null
            }

            val answers = json.optJSONArray("Answer")
            // CNAME records may come first: take the first A record
            val record = answers?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                ?.firstOrNull { it.optInt("type") == 1 }
            if (record != null) {
                // The data field of an A record holds a dotted address literal, so getByName
                // parses it without another lookup.
                val address = record.getString("data")
                InetAddress.getByName(address)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to parse DoH response", e)
            null
        }
    }

    /**
     * Force DNS resolution via DoH to detect DNS blocking.
     * Returns true if system DNS returns different IP than DoH (indicates blocking).
     */
    fun isDnsBlocked(domain: String): Boolean {
        // A system-DNS failure returns true at once, without querying any DoH server.
        val systemIp = try {
            InetAddress.getByName(domain).hostAddress
        } catch (e: Exception) {
            // If system DNS can't resolve the domain — it's blocked
            return true
        }

        // Blocks the calling thread until the DoH loop ends, which can take up to three servers at
        // five seconds each.
        val dohResult = runBlocking(Dispatchers.IO) {
            resolve(domain, systemFallback = false)?.hostAddress
        }

        if (dohResult == null) return true // assume blocked if DoH fails

        // Compares one address from each resolver as text.
        val blocked = systemIp != dohResult
        if (blocked) {
            Log.d(TAG, "DNS blocking detected for $domain: system=$systemIp, DoH=$dohResult")
        }
        return blocked
    }
}
