/*
 * Checks DnsOverHttps against canned DoH JSON answers served by FakeHttps. Lookups are expected to
 * try the providers in a fixed order and take the first type-1 (A) record. A provider that fails
 * or reports a nonzero Status is passed over, and the system resolver is used when none of them
 * yields an address. A second test checks that isDnsBlocked compares the DoH answer with the
 * system lookup.
 */
package com.alsarel.app.vpn

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DnsOverHttpsTest {

    /**
     * FakeHttps is one process-wide object, so its answers are cleared before each test to keep
     * hosts from one test out of the next.
     */
    @Before
    fun setUp() = FakeHttps.answers.clear()

    private fun answer(host: String, json: String) {
        FakeHttps.answers[host] = 200 to json
    }

    /**
     * A second A record follows the given one, so each assertion also shows that only the first
     * address is taken.
     */
    private fun answerA(host: String, address: String) =
        answer(host, """{"Status":0,"Answer":[{"type":1,"data":"$address"},{"type":1,"data":"127.0.0.99"}]}""")

    private fun resolve(domain: String) = runBlocking { DnsOverHttps.resolve(domain) }

    @Test
    fun resolvesOverDoHWithSystemDnsAsLastResort() {
        answerA("common.dot.dns.yandex.net", "127.0.0.7")
        assertEquals("127.0.0.7", resolve("example.test")?.hostAddress)

        // A CNAME ahead of the A record: the A record's address, not a system lookup of the alias
        answer("common.dot.dns.yandex.net",
            """{"Status":0,"Answer":[{"type":5,"data":"cdn.example.test."},{"type":1,"data":"127.0.0.9"}]}""")
        assertEquals("127.0.0.9", resolve("example.test")?.hostAddress)

        // A provider that answers non-200 or an error Status hands on to the next one
        FakeHttps.answers["common.dot.dns.yandex.net"] = 503 to ""
        answer("safe.dot.dns.yandex.net", """{"Status":2,"Answer":[{"type":1,"data":"127.0.0.5"}]}""")
        answerA("dns.google", "127.0.0.8")
        assertEquals("127.0.0.8", resolve("example.test")?.hostAddress)

        FakeHttps.answers.clear()
        answerA("dns.google", "127.0.0.8")
        assertEquals("127.0.0.8", resolve("example.test")?.hostAddress)

        // No address from any provider (empty answer, the rest unreachable): system DNS
        FakeHttps.answers.clear()
        answer("common.dot.dns.yandex.net", """{"Status":0}""")
        // localhost is used so that the system resolver can answer without the network.
        assertEquals(InetAddress.getByName("localhost"), resolve("localhost"))
    }

    @Test
    fun detectsDnsBlocking() {
        val systemIp = InetAddress.getByName("localhost").hostAddress
        answerA("common.dot.dns.yandex.net", systemIp)
        assertFalse(DnsOverHttps.isDnsBlocked("localhost"))

        answerA("common.dot.dns.yandex.net", "127.0.0.2")
        assertTrue(DnsOverHttps.isDnsBlocked("localhost"))

        // A name that the system resolver cannot resolve is also reported as blocked.
        assertTrue(DnsOverHttps.isDnsBlocked("no-such-host.invalid"))
    }
}
