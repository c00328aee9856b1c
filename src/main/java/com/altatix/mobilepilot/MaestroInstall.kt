package com.altatix.mobilepilot

import com.altatix.runner.RunnerException

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile

import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Maestro distribution of one release, kept under [home] in a folder named after its version.
 *
 * The folder is only ever moved into place whole: everything is read into a working area of its
 * own first, so a Maestro folder either has its engine in it or does not exist at all.
 */
class MaestroInstall(
    private val home: Path,
    private val release: MaestroRelease = MaestroRelease.pinned(),
    private val http: HttpClient =
        HttpClient
            .newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build(),
) {
    /** One install, one download: a second install asked for now waits for the first, then finds it done. */
    private val lock = Mutex()

    /** Where this release lives: a folder named after its version under [home]. */
    val distribution: Path get() = home.resolve(release.version)

    /** How this release is named in messages. */
    val label: String get() = "Maestro ${release.version}"

    /** The engine is written whole or not at all, so its presence means the install is complete. */
    fun installed(): Boolean = Files.isRegularFile(distribution.resolve(CLIENT))

    /**
     * Downloads and unpacks Maestro into place, once, however many callers ask.
     *
     * Concurrent callers wait on the lock and then find the distribution already installed.
     */
    suspend fun install(onProgress: suspend (InstallProgress) -> Unit = {}): Path {
        // This first check skips the lock once the engine is present; the second check, under the
        // lock, stops a caller that waited on the lock from downloading again.
        if (runInterruptible(Dispatchers.IO) { installed() }) return distribution
        return lock.withLock {
            if (runInterruptible(Dispatchers.IO) { installed() }) distribution else download(onProgress)
        }
    }

    private suspend fun download(onProgress: suspend (InstallProgress) -> Unit): Path =
        coroutineScope {
            runInterruptible(Dispatchers.IO) { Files.createDirectories(home) }
            val request =
                HttpRequest
                    .newBuilder(release.url)
                    .timeout(Duration.ofMinutes(30))
                    .GET()
                    .build()
            val response =
                try {
                    http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
                } catch (failure: IOException) {
                    // Only failures to reach the server land here. An answer with a bad status is
                    // handled once the body is open.
                    throw RunnerException(
                        503,
                        "$label could not be downloaded: this machine could not reach GitHub. Check the network and try again.",
                    )
                }
            // A missing Content-Length gives a null total, and progress is then reported without
            // one.
            val total = response.headers().firstValueAsLong("content-length").let { if (it.isPresent) it.asLong else null }
            // Bytes read so far, shared with the progress ticker.
            val received = AtomicLong()
            // Reports on a fixed rhythm, so progress keeps being told even while no byte is arriving.
            val telling =
                launch {
                    // The ticker never ends by itself, and coroutineScope waits for its children,
                    // so it has to be cancelled on every path out.
                    while (true) {
                        onProgress(InstallProgress(received.get(), total))
                        delay(TICK)
                    }
                }
            // The download is unpacked in a private working area and only moved into place once it has
            // been checked.
            val work =
                try {
                    runInterruptible(Dispatchers.IO) { Files.createTempDirectory(home, ".download-") }
                } catch (failure: Throwable) {
                    // Nothing has read the body yet, so it is closed here.
                    response.body().close()
                    throw failure
                }
            try {
                runInterruptible(Dispatchers.IO) {
                    // A read that fails because of cancellation is reported as an interruption.
                    interruptibly {
                        // The status is checked inside use, so the body stream is still closed
                        // when the answer is not 200.
                        response.body().use { stream ->
                            if (response.statusCode() != 200) {
                                throw RunnerException(
                                    502,
                                    "$label could not be downloaded (GitHub answered ${response.statusCode()}).",
                                )
                            }
                            // The checksum is taken while the bytes stream to disk.
                            val digest = MessageDigest.getInstance("SHA-256")
                            try {
                                // Nothing is replaced here: the working area is new, so the
                                // archive file cannot already exist.
                                Files.copy(
                                    DigestInputStream(Counted(stream, received), digest),
                                    work.resolve("maestro.zip"),
                                )
                            } catch (failure: IOException) {
                                // A cancellation surfaces as an IOException too; only a genuine failure is
                                // reported as a dropped download.
                                if (givenUp(failure)) throw failure
                                throw RunnerException(
                                    503,
                                    "$label stopped arriving part way through its download. Try again.",
                                )
                            }
                            // Lowercase hex, two characters per byte, so the 32-byte SHA-256 gives
                            // 64 characters and a byte of -1 gives "ff". The release checksum has
                            // to be written the same way to match.
                            val actual = digest.digest().joinToString("") { "%02x".format(it) }
                            if (actual != release.sha256) {
                                // A truncated, tampered or substituted archive; nothing is moved into place.
                                throw RunnerException(
                                    502,
                                    "The $label that arrived is not the one expected (its checksum differs), so it was not kept.",
                                )
                            }
                            // The archive is unpacked next to itself in the working area, so a
                            // failed unpack leaves nothing under the release's name.
                            val unpacked = Files.createDirectories(work.resolve("unpacked"))
                            place(unpack(work.resolve("maestro.zip"), unpacked))
                        }
                    }
                }
                // Cancelled before the last report so no tick can follow the final count.
                telling.cancel()
                // One last report with the final count.
                onProgress(InstallProgress(received.get(), total))
            } finally {
                telling.cancel()
                // Closes the body even when cancelled before the read began; a second close does nothing.
                response.body().close()
                // Runs even when the scope is already cancelled, so the working area is always removed.
                withContext(NonCancellable + Dispatchers.IO) { deleteTree(work) }
            }
            distribution
        }

    /** Pulls the fat jars out of the zip and fails closed if Maestro has moved them. */
    private fun unpack(
        archive: Path,
        into: Path,
    ): Path {
        val lib = Files.createDirectories(into.resolve("lib"))
        ZipFile(archive.toFile()).use { zip ->
            for (entry in zip.entries()) {
                // Lets a cancelled install stop between entries.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                // The group cannot contain '/', so only jars directly under maestro/lib are kept,
                // and a name can never point outside lib. Every other entry is skipped.
                val name = JAR.matchEntire(entry.name)?.groupValues?.get(1) ?: continue

                // Existing files are not replaced, so two entries with the same jar name make this
                // copy fail.
                zip.getInputStream(entry).use { Files.copy(it, lib.resolve(name)) }
            }
        }
        // Jars are accepted by NAME, which decides nothing about whether the thing behind one is
        // Maestro. The digest pins the archive, so this only ever fails a build that has moved, and
        // it fails before the directory under this release's name exists.
        if (!Files.isRegularFile(into.resolve(CLIENT))) {
            throw RunnerException(
                502,
                "The $label that arrived has no test engine in it, so it was not kept.",
            )
        }
        return into
    }

    /**
     * Atomically places the prepared payload into the final Maestro directory, then removes other
     * versions' folders from [home].
     */
    private fun place(unpacked: Path) {
        try {
            // The working area is created under [home], so this move stays on one file system,
            // where an atomic rename is possible.
            Files.move(unpacked, distribution, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: FileAlreadyExistsException) {
            // Lost the install race to another worker; either a usable client was installed by that
            // winner, or this directory is not safe to reuse.
            if (!installed()) {
                throw RunnerException(
                    409,
                    "${label}'s folder holds something else. Remove $distribution and try again.",
                )
            }
        } catch (_: FileSystemException) {
            // An existing, non-empty target is not reported as FileAlreadyExistsException: Linux
            // gives a plain FileSystemException ("Directory not empty"), others
            // DirectoryNotEmptyException.
            if (!installed()) {
                throw RunnerException(
                    409,
                    "${label}'s folder holds something else. Remove $distribution and try again.",
                )
            }
        }
        // This runs even after losing the race, so other versions are still removed. Names
        // starting with '.' survive, which keeps other downloads' working areas, and plain files
        // are never touched.
        Files.list(home).use { old ->
            old.toList()
        }.filter {
            // Keeps this version and hidden working areas, such as other downloads in progress.
            it != distribution &&
                !it.name.startsWith(".") &&
                Files.isDirectory(it)
        }.forEach { deleteTree(it) }
    }

    // Whether an IO failure is really a cancellation: the interrupt arrives either as the failure's
    // cause or as the thread's interrupt flag.
    private fun givenUp(failure: IOException): Boolean {
        // The interrupt flag is only read here, not cleared, so it stays set for the caller.
        return failure.cause is InterruptedException || Thread.currentThread().isInterrupted
    }

    private inline fun <T> interruptibly(work: () -> T): T =
        try {
            work()
        } catch (failure: IOException) {
            // Inside runInterruptible, an InterruptedException surfaces to the coroutine as a
            // cancellation instead of as an error.
            if (givenUp(failure)) throw InterruptedException()
            throw failure
        }

    /** Counts the bytes that pass through it into a shared counter. */
    private class Counted(
        input: InputStream,
        private val count: AtomicLong,
    ) : FilterInputStream(input) {
        /**
         * The -1 that marks the end of the stream is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) count.incrementAndGet() }

        // FilterInputStream's array form hands off to the wrapped stream's array read, not ours, so an
        // override of the single-byte form alone would not count the bulk copy.
        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int = super.read(b, off, len).also { if (it > 0) count.addAndGet(it.toLong()) }
    }

    private companion object {
        /** The engine jar, relative to a distribution. */
        const val CLIENT = "lib/maestro-client.jar"

        /** Jars under maestro/lib in the archive; the group is the jar's file name. */
        val JAR = Regex("maestro/lib/([A-Za-z0-9._+-]+\\.jar)")

        /** How often progress is reported during a download. */
        val TICK = 250.milliseconds

        /** Removes a directory and everything under it. */
        fun deleteTree(path: Path) {
            // A missing path does nothing. In reverse order every child comes before its parent,
            // so each directory is already empty when it is deleted.
            if (!Files.exists(path)) return
            Files.walk(path).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
        }
    }
}
