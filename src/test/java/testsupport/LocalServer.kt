package testsupport

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/**
 * A small HTTP server on this machine for runs and tests: it answers each path from [routes]
 * (status, body), else with a file of [folder] under that name, else 404. HEAD gets headers only.
 */
class LocalServer(port: Int = 0, private val folder: File? = null) : AutoCloseable {
    val routes = HashMap<String, Pair<Int, ByteArray>>()
    val requests = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            synchronized(requests) { requests += "${ex.requestMethod} $path ${ex.requestHeaders.getFirst("Range") ?: ""}".trim() }
            val file = folder?.let { File(it, path.removePrefix("/")) }?.takeIf { it.isFile }
            val (code, body) = routes[path] ?: file?.let { 200 to it.readBytes() } ?: (404 to ByteArray(0))
            val head = ex.requestMethod == "HEAD"
            ex.sendResponseHeaders(code, if (head || body.isEmpty()) -1 else body.size.toLong())
            if (!head && body.isNotEmpty()) ex.responseBody.write(body)
            ex.close()
        }
        server.start()
    }

    val port: Int get() = server.address.port

    fun url(path: String = "/"): String = "http://127.0.0.1:$port$path"

    fun serve(path: String, body: String, code: Int = 200): LocalServer = apply { routes[path] = code to body.toByteArray() }

    override fun close() = server.stop(0)
}
