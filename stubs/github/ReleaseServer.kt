// Stand-in for GitHub's release download, which these machines cannot reach. It packs the Maestro
// stand-in (maestro.cli.AppKt) into a maestro.zip, as maestro/lib/maestro-client.jar, and serves it
// on 127.0.0.1 at a free port; any other path answers 404.
package github

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ReleaseServer(
    entries: Map<String, ByteArray> = mapOf("maestro/lib/maestro-client.jar" to engine()),
) : AutoCloseable {
    private val archive = zip(entries)

    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    if (it.requestURI.path != "/maestro.zip") return@use it.sendResponseHeaders(404, -1)
                    // The archive is answered at once with 200 and its length; GitHub's release
                    // download first answers with a redirect to its file storage, which this
                    // server never sends.
                    it.sendResponseHeaders(200, archive.size.toLong())
                    it.responseBody.write(archive)
                }
            }
            start()
        }

    /** Where the archive is served. */
    val url: URI = URI("http://127.0.0.1:${server.address.port}/maestro.zip")

    /** The archive's SHA-256, in lowercase hex. */
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(archive).joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)

    private companion object {
        fun zip(entries: Map<String, ByteArray>): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                entries.forEach { (name, data) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(data)
                }
            }
            return bytes.toByteArray()
        }

        /** The engine jar: the Maestro stand-in's one class. */
        fun engine(): ByteArray {
            val app = ReleaseServer::class.java.getResourceAsStream("/maestro/cli/AppKt.class")!!.use { it.readAllBytes() }
            return zip(mapOf("maestro/cli/AppKt.class" to app))
        }
    }
}
