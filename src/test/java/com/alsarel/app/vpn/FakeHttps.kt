/*
 * Sends every https URL the process opens to a local HTTP server. The first path segment carries
 * the original host, so the handler can look up the canned status and body for it. The stream
 * handler factory can be set only once per JVM, which is why this is one object shared by all
 * tests.
 */
package com.alsarel.app.vpn

import com.sun.net.httpserver.HttpServer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays the outside HTTPS servers on loopback: https://host/path is sent to
 * http://127.0.0.1:port/host/path, answered from [answers]. A host not in it can't be reached.
 */
object FakeHttps {
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = answers.getValue(exchange.requestURI.path.split("/")[1])
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    // Throwing here makes an unlisted host look unreachable to the caller, instead
                    // of reaching the handler, where getValue would throw.
                    if (!answers.containsKey(u.host)) throw ConnectException("${u.host} unreachable")
                    return URL("http", "127.0.0.1", server.address.port, "/${u.host}${u.file}").openConnection()
                }
            }
        }
    }
}
