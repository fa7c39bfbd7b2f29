// Stand-in for the backend: HTTP plumbing (JDK HttpServer + Gson), test hooks and main().
package stub

import com.dortelio.imos_poc.data.net.ApiErrorBody
import com.dortelio.imos_poc.data.net.ApiErrorEnvelope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** An error answered as {"error":{"code":..,"message":..}} with [status]. */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

class Req(
    val method: String,
    val path: List<String>,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? = headers[name.lowercase()]
    fun <T> json(type: Class<T>): T = try {
        BackendStub.gson.fromJson(String(body, Charsets.UTF_8), type)
            ?: throw ApiError(400, "INVALID_JSON", "요청 본문이 비어 있습니다.")
    } catch (e: JsonParseException) {
        throw ApiError(400, "INVALID_JSON", "요청 본문을 읽을 수 없습니다.")
    }
}

class Res(val status: Int, val bytes: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8") {
    companion object {
        fun json(value: Any?, status: Int = 200) = Res(status, BackendStub.gson.toJson(value).toByteArray())
    }
}

/**
 * In-process handle for tests: [start] (idempotent, returns the base URL), [reset] (reloads the seed),
 * [advanceClock] (moves the server's clock forward, for token and session expiry).
 */
object BackendStub {
    /** The port of the address the app is built against (pom property api.base.url). */
    val DEFAULT_PORT = java.net.URI(com.dortelio.imos_poc.BuildConfig.API_BASE_URL).port
    private const val STOPPER_KEY = "imos.stub.stopper"

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @Volatile private var server: HttpServer? = null
    @Volatile var backend: Backend? = null
        private set
    @Volatile var clockOffsetMs: Long = 0L
        private set
    var baseUrl: String = "http://127.0.0.1:$DEFAULT_PORT/"
        private set

    fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    /** Moves the server clock forward by [ms] (access token TTL 15 min, session 30 min). */
    fun advanceClock(ms: Long) { clockOffsetMs += ms }

    /** Reloads the seed into fresh state and sets the clock back. */
    @Synchronized fun reset() {
        clockOffsetMs = 0L
        backend = Backend(stubDir())
    }

    @Synchronized fun start(port: Int = Integer.getInteger("imos.stub.port", DEFAULT_PORT)): String {
        if (server != null) return baseUrl
        // A copy started from another class loader (another Robolectric sandbox) holds the port: stop it.
        (System.getProperties()[STOPPER_KEY] as? Runnable)?.run()
        if (backend == null) reset()
        baseUrl = "http://127.0.0.1:$port/"
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        System.getProperties()[STOPPER_KEY] = Runnable { stop() }
        return baseUrl
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
        System.getProperties().remove(STOPPER_KEY)
    }

    private fun stubDir(): File {
        System.getProperty("imos.stub.dir")?.let { return File(it) }
        var d: File? = File("").absoluteFile
        while (d != null) {
            if (File(d, "stubs/seed.json").isFile) return File(d, "stubs")
            if (File(d, "seed.json").isFile && d.name == "stubs") return d
            d = d.parentFile
        }
        error("stubs/seed.json not found; set -Dimos.stub.dir")
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val uri = ex.requestURI
            val query = (uri.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val req = Req(
                ex.requestMethod.uppercase(),
                uri.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") },
                query,
                ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                ex.requestBody.readBytes(),
            )
            val b = backend ?: error("not reset")
            synchronized(b) { b.route(req) }
        } catch (e: ApiError) {
            Res.json(ApiErrorEnvelope(ApiErrorBody(e.code, e.message)), e.status)
        } catch (e: Exception) {
            Res.json(ApiErrorEnvelope(ApiErrorBody("INTERNAL", "서버 오류: ${e.message}")), 500)
        }
        ex.responseHeaders.add("Content-Type", res.type)
        if (res.status == 204 || res.bytes.isEmpty()) {
            ex.sendResponseHeaders(res.status, -1)
        } else {
            ex.sendResponseHeaders(res.status, res.bytes.size.toLong())
            ex.responseBody.use { it.write(res.bytes) }
        }
        ex.close()
    }
}

/** Runs the stand-in alone: `java ... stub.BackendStubKt` (-Dimos.stub.port, -Dimos.stub.dir). */
fun main() {
    println("IMOS backend stand-in on ${BackendStub.start()}")
    Thread.currentThread().join()
}
