/*
 * Checks MaestroInstall against a local ReleaseServer, with a fresh home folder from @TempDir for
 * each test. A good archive is installed once with progress reports, and older release folders are
 * removed, while dot-named working areas and plain files stay. Every refusal must leave no release
 * folder and no working area behind and must throw a RunnerException, whose status tells the cases
 * apart.
 */
package com.altatix.mobilepilot

import com.altatix.runner.RunnerException
import github.ReleaseServer
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MaestroInstallTest {
    @TempDir lateinit var home: Path

    /**
     * The pinned version names the release folder, so the test can look for home/version.
     */
    private val version = MaestroRelease.pinned().version

    private fun install(sha256: String, url: URI) = MaestroInstall(home, MaestroRelease(version, sha256, url))

    @Test
    fun `installs the release once, with progress, and removes other versions`() = runBlocking {
        // An older release, another working area and a plain file: only the first should be gone
        // afterwards.
        Files.createDirectories(home.resolve("1.0.0/lib"))
        Files.createDirectories(home.resolve(".download-other"))
        Files.writeString(home.resolve("notes.txt"), "kept")
        val progress = mutableListOf<InstallProgress>()
        val install = ReleaseServer().use { server ->
            install(server.sha256, server.url).also { it.install { report -> progress += report } }
        }
        assertTrue(install.installed())
        val last = progress.last()
        // done equal to total means the size was known, since a null total would not match.
        assertEquals(last.total, last.done)
        assertTrue(last.done > 0)
        assertFalse(Files.exists(home.resolve("1.0.0")))
        assertTrue(Files.isDirectory(home.resolve(".download-other")) && Files.isRegularFile(home.resolve("notes.txt")))
        // The server is gone, so a second install that downloaded would fail.
        assertEquals(install.distribution, install.install())
    }

    /** Installs expecting a refusal, checks that only [left] stays under home, and answers the refusal. */
    private suspend fun refusal(install: MaestroInstall, vararg left: String): RunnerException {
        // Any throwable is caught; if install succeeds, failure is null and the cast below throws,
        // failing the test.
        val failure = runCatching { install.install() }.exceptionOrNull()
        assertFalse(install.installed())
        // The listing must equal left exactly; with no arguments home has to be empty.
        assertEquals(left.toList(), Files.list(home).use { paths -> paths.map { it.fileName.toString() }.toList() })
        return failure as RunnerException
    }

    @Test
    fun `refusals keep no release folder and no working area`() = runBlocking {
        ReleaseServer().use { server ->
            assertEquals(502, refusal(install("0".repeat(64), server.url)).status)
            // The URL resolves to other.zip on the same server, which answers 404.
            val answer = refusal(install(server.sha256, server.url.resolve("other.zip")))
            assertTrue(answer.status == 502 && answer.message!!.contains("answered 404"), answer.message)
        }
        // The server is stopped before use, so the connection fails and the refusal is 503, not
        // 502.
        val closed = ReleaseServer().apply { close() }
        assertEquals(503, refusal(install(closed.sha256, closed.url)).status)
        // The digest matches, but the archive holds a one-byte jar under another name instead of
        // maestro-client.jar.
        ReleaseServer(mapOf("maestro/lib/maestro-cli.jar" to byteArrayOf(1))).use { server ->
            assertEquals(502, refusal(install(server.sha256, server.url)).status)
        }
        // A foreign folder under the release's name is refused and left in place.
        Files.writeString(Files.createDirectories(home.resolve(version)).resolve("notes.txt"), "mine")
        // Here the foreign folder is the only entry expected to remain under home.
        ReleaseServer().use { server -> assertEquals(409, refusal(install(server.sha256, server.url), version).status) }
        assertTrue(Files.exists(home.resolve(version).resolve("notes.txt")))
    }
}
