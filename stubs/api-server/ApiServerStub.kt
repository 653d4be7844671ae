// Stand-in for the app's API server (and for the host that serves the update JSON), which can't be
// had here. It runs on 127.0.0.1 and does the work of the endpoint that the app calls:
// POST pushtoken keeps the posted {PhoneNumber, Token, HardwareId, Os}, one entry a HardwareId, and
// answers JSON; a body that is not that JSON gets a 400. Other paths answer with the bytes that
// serve() put there, or 404. routeHere() sends the app's fixed https hosts to this server.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

class ApiServerStub : AutoCloseable {
    /** The kept push tokens by HardwareId. */
    val pushTokens = ConcurrentHashMap<String, Map<String, String>>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun serve(path: String, body: ByteArray) {
        files[path] = body
    }

    /** From now on the https URLs of these hosts reach this server, as if they were this machine. */
    fun routeHere(vararg hosts: String) {
        hosts.forEach { System.setProperty(ROUTE + it, "127.0.0.1:${server.address.port}") }
        synchronized(URL::class.java) {
            if (System.getProperty(ROUTING) != null) return
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") RoutingHandler() else null }
            System.setProperty(ROUTING, "on")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val (status, body) = if (path == "pushtoken" && exchange.requestMethod == "POST") {
            addPushToken(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } else {
            files[path]?.let { 200 to it } ?: (404 to "Not found".toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", if (path == "pushtoken") "application/json" else "application/octet-stream")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun addPushToken(json: String): Pair<Int, ByteArray> {
        val entry = try {
            Gson().fromJson(json, JsonObject::class.java)
        } catch (e: Exception) {
            null
        }
        val fields = PUSH_TOKEN_FIELDS.associateWith { name ->
            entry?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
        }
        if (fields.values.any { it == null }) {
            return 400 to """{"Success":false,"Message":"Expected {PhoneNumber, Token, HardwareId, Os}"}""".toByteArray()
        }
        pushTokens[fields.getValue("HardwareId")!!] = fields.mapValues { it.value!! }
        return 200 to """{"Success":true,"Message":"Push token saved"}""".toByteArray()
    }

    override fun close() {
        server.stop(0)
    }

    private class RoutingHandler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val target = System.getProperty(ROUTE + u.host) ?: throw IOException("No network here for ${u.host}")
            return URL("http://$target${u.file}").openConnection()
        }
    }

    companion object {
        private const val ROUTE = "stubs.route."
        private const val ROUTING = "stubs.routing"
        private val PUSH_TOKEN_FIELDS = listOf("PhoneNumber", "Token", "HardwareId", "Os")
    }
}
