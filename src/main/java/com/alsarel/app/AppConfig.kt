/*
 * Holds the address of the remote server list and the built-in server entries that the VPN code
 * falls back to, and defines VpnConfig, the shape that every source of server settings is turned
 * into.
 */
package com.alsarel.app

/**
 * Build-time settings of the app that the vpn package reads.
 */
object AppConfig {

    /** Placeholder: the deployer's own servers.json address goes here. */
    const val REMOTE_CONFIG_URL = "https://config.example.com/servers.json"

    /**
     * Equality covers all ten fields, so tests can compare loaded lists directly with expected
     * entries and with defaultVpnConfigs.
     */
    data class VpnConfig(
        val server: String,
        val port: Int,
        val protocol: String,
        val flow: String,
        val uuid: String,
        val publicKey: String,
        val shortId: String,
        val serverName: String,
        val network: String,
        val fingerprint: String
    )

    /** Placeholder fallback, used when neither the remote list nor its cached copy can be had. */
    val defaultVpnConfigs = listOf(
        VpnConfig(
            server = "vpn.example.com",
            port = 443,
            protocol = "vless",
            flow = "",
            uuid = "00000000-0000-0000-0000-000000000000",
            publicKey = "",
            shortId = "",
            serverName = "vpn.example.com",
            network = "tcp",
            fingerprint = "chrome"
        )
    )
}
