/*
 * Stand-in for the app's backend, a server that can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app's calls from stubs/backend/data.json as {"data": ...}. The
 * customer service calls must carry the signature that the app makes, the MD5 of the signed model
 * serialized as {"language":..,"random":..[,"type":..]}; any other is refused with 403. An entry
 * missing from the data answers 404.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

object BackendStub {
    /** What the server answers, read from its data file; changes take effect on the next call. */
    val data = JSONObject(File("stubs/backend/data.json").readText())
    /** The path of each call received. */
    val requests = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null
    private var port = 0
    val url get() = "http://127.0.0.1:$port"

    /** Serves on a free port, or again on the port it had before a stop; once at a time. */
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            start()
            this@BackendStub.port = address.port
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += path
        val request = exchange.requestBody.readBytes().decodeToString()
        val answer = when {
            path.startsWith("/customer-service/") && !signed(request) -> FORBIDDEN
            path == "/version" -> data.opt("version")
            path == "/customer-service/types" -> data.opt("types")
            path == "/customer-service/group" -> data.opt("group")
            path == "/customer-service/list" ->
                data.getJSONObject("contacts").opt(JSONObject(request).getInt("type").toString())
            else -> null
        }
        val status = if (answer == FORBIDDEN) 403 else if (answer == null) 404 else 200
        val body = if (status == 200) JSONObject().put("data", answer).toString().toByteArray() else ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private val FORBIDDEN = Any()

    private fun signed(request: String): Boolean {
        val json = JSONObject(request)
        val model = "{\"language\":${json.optInt("language", 0)},\"random\":\"${json.getString("random")}\"" +
            (if (json.has("type")) ",\"type\":${json.getInt("type")}" else "") + "}"
        val md5 = MessageDigest.getInstance("MD5").digest(model.toByteArray())
        return md5.joinToString("") { "%02x".format(it) } == json.optString("signature")
    }
}
