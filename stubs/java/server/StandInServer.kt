/*
 * Stand-in for the app's backend, which is not here: one small HTTP server (the JDK's) that keeps
 * its state in memory, seeded from stubs/resources/seed.json, and does the real work of each
 * endpoint that the app's Retrofit interfaces declare: it checks the token, stores what is posted,
 * changes state on approve / reject / check-out, and answers with what its state holds.
 * Codes that would go out by SMS or e-mail are logged and kept in sentCodes for tests.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class StandInServer(val port: Int = DEFAULT_PORT) {
    val store = Store.seeded()
    private val routes = ArrayList<Route>()
    private var http: HttpServer? = null

    init {
        AuthRoutes(this)
        val badges = BadgeRoutes(this)
        FormRoutes(this)
        AnnouncementRoutes(this, badges)
        ApplicationRoutes(this)
        ApprovalRoutes(this)
        VisitorRoutes(this)
    }

    val baseUrl: String
        get() = "http://localhost:$port/"

    /** Adds an endpoint; pattern like "GET badges/{id}/bootstrap". Without signedIn no token is asked. */
    fun route(pattern: String, signedIn: Boolean = true, handler: (Call) -> Reply) {
        val (method, path) = pattern.split(" ", limit = 2)
        val regex = Regex("^/" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes += Route(method, regex, signedIn, handler)
    }

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            Reply(e.status, message(e.message ?: ""))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, message("Server error"))
        }
        val bytes = when (val body = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.use { it.readBytes() }
        for (route in routes) {
            if (route.method != exchange.requestMethod) continue
            val match = route.regex.find(path) ?: continue
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?: exchange.requestHeaders.getFirst("X-Virtual-Badge-Token")
            val user = token?.let { store.userByToken(it) }
            if (route.signedIn && user == null) throw HttpError(401, "Please sign in again.")
            return synchronized(store) { route.handler(Call(exchange, match.groupValues.drop(1), user, body)) }
        }
        return Reply(404, message("Not found: ${exchange.requestMethod} $path"))
    }

    private class Route(val method: String, val regex: Regex, val signedIn: Boolean, val handler: (Call) -> Reply)

    companion object {
        const val DEFAULT_PORT = 8089
        val gson: Gson = Gson()

        fun message(text: String) = JsonObject().apply { addProperty("message", text) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).start()
            println("Stand-in server on ${server.baseUrl}")
        }
    }
}

class HttpError(val status: Int, message: String) : RuntimeException(message)

class Reply(val status: Int, val body: Any?, val contentType: String = "application/json")

fun ok(body: Any?) = Reply(200, body)

fun success() = ok(JsonObject().apply { addProperty("success", true) })

/** One request: path parameters, the signed-in user, the body. */
class Call(private val exchange: HttpExchange, val params: List<String>, val user: JsonObject?, val body: ByteArray) {
    fun param(index: Int = 0) = params[index]

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The acting badge, which must be one of the user's own. */
    val badgeId: String
        get() = header("X-Virtual-Badge-Current-Badge-Id") ?: throw HttpError(400, "No current badge")

    fun json(): JsonObject = JsonParser.parseString(String(body)).asJsonObject

    fun form(): Map<String, String> = decode(String(body))

    fun query(): Map<String, String> = decode(exchange.requestURI.rawQuery ?: "")

    private fun decode(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** The parts of a multipart/form-data body, by name: their bytes. */
    fun parts(): Map<String, ByteArray> {
        val type = header("Content-Type") ?: return emptyMap()
        val boundary = ("--" + type.substringAfter("boundary=").trim('"')).toByteArray()
        val result = HashMap<String, ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val next = indexOf(body, boundary, start + boundary.size)
            if (next < 0) break
            val part = body.copyOfRange(start + boundary.size + 2, next - 2)
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            val headers = String(part, 0, split)
            Regex("name=\"([^\"]+)\"").find(headers)?.let { result[it.groupValues[1]] = part.copyOfRange(split + 4, part.size) }
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }
}

fun JsonObject.str(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

fun JsonObject.bool(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeUnless { it.isJsonNull }?.asJsonObject

fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    for ((k, v) in pairs) add(k, StandInServer.gson.toJsonTree(v) as JsonElement)
}
