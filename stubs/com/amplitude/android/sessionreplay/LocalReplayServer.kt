// Local stand-in for the session replay upload server: listens on 127.0.0.1 (ephemeral port),
// keeps every POST it receives for a caller to read, answers anything else (the config fetch) 404.
package com.amplitude.android.sessionreplay

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class LocalReplayServer : AutoCloseable {
    class Upload(val query: String?, val authorization: String?, val body: String)

    val uploads = CopyOnWriteArrayList<Upload>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    val url get() = "$base/sessions/v2/track"
    val configUrl get() = "$base/config"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val post = exchange.requestMethod == "POST"
            if (post) uploads += Upload(exchange.requestURI.rawQuery, exchange.requestHeaders.getFirst("Authorization"), body)
            exchange.sendResponseHeaders(if (post) 200 else 404, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
