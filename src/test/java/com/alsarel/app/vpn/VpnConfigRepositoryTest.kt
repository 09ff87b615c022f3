/*
 * Drives VpnConfigRepository.loadConfigs through FakeHttps, which stands in for the host of
 * AppConfig.REMOTE_CONFIG_URL. It checks the order of sources: the remote list, then the
 * servers.json copy in filesDir, then AppConfig.defaultVpnConfigs. It also checks which entries
 * are kept, which defaults fill missing fields, and that rememberWorking moves a server to the
 * front.
 */
package com.alsarel.app.vpn

import com.alsarel.app.AppConfig
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnConfigRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val remoteHost = URL(AppConfig.REMOTE_CONFIG_URL).host
    /**
     * loadConfigs is expected to write the raw remote body to this file in filesDir.
     */
    private val cacheFile get() = File(context.filesDir, "servers.json")

    @Before
    fun setUp() = FakeHttps.answers.clear()

    private fun serve(code: Int, body: String) {
        FakeHttps.answers[remoteHost] = code to body
    }

    /**
     * Builds a body whose entries carry only server and uuid, the least an entry needs in order to
     * be kept; for example, servers("a") gives {"servers":[{"server":"a","uuid":"u-a"}]}.
     */
    private fun servers(vararg names: String) =
        """{"servers":[${names.joinToString(",") { """{"server":"$it","uuid":"u-$it"}""" }}]}"""

    @Test
    fun loadsValidServersFromRemoteWithDefaultsAndCachesTheBody() {
        val body = """{"servers":[
            {"server":"a.test","port":8443,"protocol":"trojan","flow":"f","uuid":"ua","publicKey":"pk",
             "shortId":"s","serverName":"sn","network":"ws","fingerprint":"firefox"},
            {"server":"no-uuid.test"},
            {"uuid":"no-server"},
            {"server":"b.test","uuid":"ub"}]}"""
        serve(200, body)

        // Sorted because the test asserts the content, not the order that loadConfigs returns.
        val configs = VpnConfigRepository.loadConfigs(context).sortedBy { it.server }

        // The entry with only server and uuid gets port 443, vless, tcp and chrome, with empty
        // strings elsewhere; entries missing server or uuid are dropped.
        assertEquals(
            listOf(
                AppConfig.VpnConfig("a.test", 8443, "trojan", "f", "ua", "pk", "s", "sn", "ws", "firefox"),
                AppConfig.VpnConfig("b.test", 443, "vless", "", "ub", "", "", "", "tcp", "chrome")
            ),
            configs
        )
        assertEquals(body, cacheFile.readText())
    }

    @Test
    fun usesTheCachedListWhenTheRemoteFailsOrHasNoValidServer() {
        serve(200, servers("cached.test"))
        VpnConfigRepository.loadConfigs(context)
        val cached = cacheFile.readText()

        serve(500, servers("error.test"))
        assertEquals("cached.test", VpnConfigRepository.loadConfigs(context).single().server)

        serve(200, """{"servers":[{"server":"no-uuid.test"}]}""")
        assertEquals("cached.test", VpnConfigRepository.loadConfigs(context).single().server)
        // A remote answer with no valid server must leave the cache untouched.
        assertEquals(cached, cacheFile.readText())

        FakeHttps.answers.clear()
        assertEquals("cached.test", VpnConfigRepository.loadConfigs(context).single().server)
    }

    @Test
    fun fallsBackToTheBuiltInDefaultsWithNoRemoteAndNoCache() {
        // Relies on there being neither a cache file nor a remote answer.
        assertEquals(AppConfig.defaultVpnConfigs, VpnConfigRepository.loadConfigs(context))
    }

    @Test
    fun putsTheRememberedWorkingServerFirst() {
        serve(200, servers("a.test", "b.test", "c.test", "d.test", "e.test"))
        VpnConfigRepository.rememberWorking(context, "d.test")

        // Repeated so that each reload, which reorders the list, keeps the remembered server first
        // and loses none of the five.
        repeat(3) {
            val configs = VpnConfigRepository.loadConfigs(context)
            assertEquals("d.test", configs.first().server)
            assertEquals(5, configs.size)
        }
    }
}
