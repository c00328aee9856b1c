/*
 * Launches Maestro flow runs through the Runner. `start` checks the device ID, then resolves the
 * workspace and picks the entry: either a saved YAML file inside the workspace or a pasted draft
 * written into a fresh run folder. Web flows must point at a local URL. It then builds a java
 * command against the installed Maestro distribution, with offline settings and proxies set to an
 * unreachable local port. The run is keyed per device, with one shared key for web. If the Runner
 * returns a run with a different report path, that run is accepted only when reuse was requested
 * and it has the same workspace and entry.
 */
package com.altatix.mobilepilot

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

class MaestroPilot(private val runner: Runner, private val data: Path, private val distribution: Path) {
    suspend fun start(root: Path, flow: MaestroFlow, device: String?, reuseRunning: Boolean = false): MaestroRun {
        // Only a null device selects a web run, giving a null target. The value "chromium", in any
        // letter case, is rejected with 400.
        val target = device?.takeUnless { it.equals("chromium", true) }
            ?: if (device != null) throw RunnerException(400, "Choose one Android device or iOS simulator ID.") else null
        // An ID must start with a letter, digit, underscore or '['. For example, "emulator-5554"
        // and "[::1]:5555" pass, but "-x" fails.
        if (target != null && !DEVICE.matches(target)) throw RunnerException(400, "Choose one Android device or iOS simulator ID.")
        // Each call gets its own random folder under data/runs. It is created here only when a
        // draft has to be written.
        val artifacts = data.resolve("runs").resolve(UUID.randomUUID().toString())
        // File work runs on the IO dispatcher and is interruptible if the coroutine is cancelled.
        val (workspace, entry) = runInterruptible(Dispatchers.IO) {
            val workspace = try {
                // Real paths resolve symlinks, so the containment check in entryFile compares like
                // with like.
                root.toRealPath()
            } catch (error: IOException) {
                throw RunnerException(409, "The open folder is no longer available.")
            }
            val savedFlow = (flow as? MaestroFlow.File)?.let { entryFile(workspace, it.path) }
            val source = (flow as? MaestroFlow.Draft)?.yaml?.also {
                if (it.isBlank() || it.toByteArray().size > MAX_SOURCE_BYTES) throw RunnerException(400, "Enter a nonempty Maestro YAML flow of at most 512 KiB.")
            }
            // A saved web flow is read with the same 512 KiB cap that drafts have.
            if (target == null) verifyWeb(source ?: readSource(requireNotNull(savedFlow)))
            // This runs before the draft is written, so a missing install leaves no draft.yaml
            // behind.
            if (!Files.isRegularFile(distribution.resolve("lib/maestro-client.jar")))
                throw RunnerException(503, "Maestro is not installed yet. Install it from Find Bugs (one click), or run `wtfcode find-bugs install maestro`.")
            workspace to (savedFlow ?: Files.createDirectories(artifacts).resolve("draft.yaml").also {
                Files.writeString(it, requireNotNull(source))
            })
        }
        // Keep Maestro offline: no analytics, update checks or cloud calls.
        val environment = mapOf(
            "MAESTRO_CLI_NO_ANALYTICS" to "true",
            "MAESTRO_DISABLE_UPDATE_CHECK" to "true",
            "MAESTRO_CLI_ANALYSIS_NOTIFICATION_DISABLED" to "true",
            "MAESTRO_CLOUD_API_KEY" to "",
            "MAESTRO_API_URL" to "http://127.0.0.1:1",
            "XDG_STATE_HOME" to data.toString(),
            "SE_OFFLINE" to "true",
            "SE_AVOID_STATS" to "true"
        )
        // This is the report path for a run this call starts. It is compared below to detect a
        // different run.
        val output = artifacts.resolve("report.xml")
        val java = Path.of(System.getProperty("java.home"), "bin", if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java")
        val command = RunLaunch(
            executable = java.toString(),
            arguments = buildList {
                addAll(
                    listOf(
                        "--enable-native-access=ALL-UNNAMED",
                        // Point HTTP proxies at an unreachable local port to block outbound traffic.
                        "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=1",
                        "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=1",
                        "-cp", distribution.resolve("lib/*").toString(),
                        "maestro.cli.AppKt"
                    )
                )
                // Web runs put "--platform web" before "test" and add "--headless" after it.
                addAll(if (target == null) listOf("--platform", "web") else listOf("--device", target))
                add("test")
                addAll(if (target == null) listOf("--headless") else emptyList())
                // The entry must stay the last argument, because the reuse check compares it with
                // run.command.last().
                addAll(listOf("--format", "JUNIT", "--output", output.toString(), "--debug-output", artifacts.toString(), "--test-output-dir", artifacts.toString(), entry.toString()))
            }
        )
        val definition = RunConfigurationRequest(
            name = "Maestro · ${entry.fileName}".take(120),
            command = command,
            environment = environment,
            runtime = "maestro"
        )
        // Device keys are lowercased, so "Emulator-5554" and "emulator-5554" share one key. All
        // web runs share "maestro:web".
        val runKey = target?.let { "mobilepilot:${it.lowercase()}" } ?: "maestro:web"
        val run = runner.startUnsaved(workspace, runKey, definition)
        // The report path is read back from the returned command. A different path means the
        // Runner handed back a run that was already under this key.
        val actualOutput = Path.of(run.command[run.command.indexOf("--output") + 1])
        if (actualOutput != output && !(reuseRunning && run.root == workspace.toString() && run.command.last() == entry.toString()))
            throw RunnerException(409, if (target == null) "A web flow is already running." else "Another mobile flow is running on this device.")
        return MaestroRun(run = run, report = actualOutput)
    }

    /**
     * Absolute paths are rejected. A path like "../x.yaml" resolves outside the workspace and
     * fails startsWith. The extension check ignores case, so "Flow.YML" passes.
     */
    private fun entryFile(workspace: Path, raw: String): Path {
        val parsed = try { Path.of(raw) } catch (_: InvalidPathException) { throw RunnerException(400, "Choose a workspace-relative YAML flow.") }
        require(!parsed.isAbsolute) { throw RunnerException(400, "Choose a workspace-relative YAML flow.") }
        val file = try { workspace.resolve(parsed).toRealPath() } catch (_: IOException) { throw RunnerException(400, "The selected flow does not exist or cannot be read.") }
        require(file.startsWith(workspace) && Files.isRegularFile(file) && file.fileName.toString().substringAfterLast('.', "").lowercase() in setOf("yaml", "yml"))
        { throw RunnerException(400, "Choose a YAML flow file inside the open folder.") }
        return file
    }

    private fun readSource(file: Path): String {
        // Reading at most one byte past the cap detects oversize without loading the whole file. A
        // 524289-byte file fails.
        val bytes = Files.newInputStream(file).use { it.readNBytes(MAX_SOURCE_BYTES + 1) }
        if (bytes.size > MAX_SOURCE_BYTES) throw RunnerException(400, "A Maestro web flow may be at most 512 KiB.")
        return bytes.decodeToString()
    }

    private fun verifyWeb(source: String) {
        val header = try {
            // Only the first YAML document, the header, is parsed. Duplicate keys are an error,
            // and a header that is not a map becomes null and fails the url check.
            Yaml(SafeConstructor(LoaderOptions().apply { isAllowDuplicateKeys = false })).loadAll(source).firstOrNull() as? Map<*, *>
        } catch (_: YAMLException) { throw RunnerException(400, "The Maestro flow has an invalid YAML header.") }
        val url = (header?.get("url") as? String)?.let { runCatching { URI(it) }.getOrNull() }
        require(url != null && url.scheme in setOf("http", "https") && url.host in setOf("localhost", "127.0.0.1", "[::1]") && url.userInfo == null) {
            throw RunnerException(400, "Set the Maestro flow's url to a local HTTP or HTTPS app, such as http://127.0.0.1:5173.")
        }
    }

    private companion object {
        /**
         * 512 KiB is 524288 bytes. Drafts are measured as UTF-8 bytes, not characters.
         */
        const val MAX_SOURCE_BYTES = 512 * 1024
        val DEVICE = Regex("[A-Za-z0-9_\\[][A-Za-z0-9_.:\\[\\]%-]*")
    }
}
