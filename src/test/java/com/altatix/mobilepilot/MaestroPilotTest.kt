/*
 * Runs MobilePilot and MaestroPilot against one Maestro installation made once for the class from
 * ReleaseServer. The same temp folder is the pilots' data folder and holds the workspace with its
 * flows. Tests wait for the started process, then read the JUnit report it wrote. Refusals are
 * told apart by their RunnerException status: 400 for input the checks reject, 409 while a device
 * or the web already has a live run, 503 when the distribution folder is empty.
 */
package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import github.ReleaseServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MaestroPilotTest {
    private lateinit var data: Path
    private lateinit var workspace: Path
    private lateinit var distribution: Path

    @BeforeAll
    fun install(@TempDir folder: Path) = runBlocking {
        data = folder
        // workspace is data/workspace, the parent of the flows folder just created.
        workspace = Files.createDirectories(data.resolve("workspace/flows")).parent
        flow("login.yaml", "appId: com.example\n---\n- launchApp\n- tapOn: Login\n")
        // The executable sleeps the whole 20000 ms timeout, which keeps a run alive long enough
        // for the one-run-per-device test.
        flow("slow.yaml", "appId: com.example\n---\n- waitForAnimationToEnd:\n    timeout: 20000\n")
        distribution = ReleaseServer().use { server ->
            MaestroInstall(data.resolve("maestro"), MaestroRelease(MaestroRelease.pinned().version, server.sha256, server.url)).install()
        }
    }

    private fun flow(name: String, yaml: String): Path = Files.writeString(workspace.resolve("flows").resolve(name), yaml)

    /**
     * An already ended process yields no handle and no wait; a run still alive after 60 seconds
     * throws TimeoutException.
     */
    private fun waitFor(run: RunResponse) = ProcessHandle.of(run.pid).ifPresent { it.onExit().get(60, TimeUnit.SECONDS) }

    private fun report(run: RunResponse): String {
        waitFor(run)
        // The report path is the argument that follows --output in the started command.
        return Files.readString(Path.of(run.command[run.command.indexOf("--output") + 1]))
    }

    /**
     * On success exceptionOrNull is null, and the cast then throws, so a start that should be
     * refused fails the test.
     */
    private suspend fun status(start: suspend () -> Any): Int = (runCatching { start() }.exceptionOrNull() as RunnerException).status

    @Test
    fun `a saved flow runs on a device`() = runBlocking {
        val report = report(MobilePilot(Runner(), data, distribution).start(workspace, "flows/login.yaml", "emulator-5554"))
        // Two "- " lines give steps="2"; the flow has no name: line, so the case is named after
        // the file without its extension.
        assertTrue(report.contains("device=\"emulator-5554\"") && report.contains("<testcase name=\"login\" steps=\"2\">"), report)
    }

    @Test
    fun `a draft flow runs on the web when its url is local`() = runBlocking {
        // [::1] is the IPv6 loopback, so this URL counts as local.
        val run = MaestroPilot(Runner(), data, distribution).start(workspace, MaestroFlow.Draft("url: http://[::1]:5173\nname: Web\n---\n- tapOn: Login\n"), null)
        waitFor(run.run)
        val report = Files.readString(run.report)
        assertTrue(report.contains("device=\"web\"") && report.contains("<testcase name=\"Web\" steps=\"1\">"), report)
    }

    @Test
    fun `one run per device, and one on the web`() = runBlocking {
        val runner = Runner()
        val mobile = MobilePilot(runner, data, distribution)
        val maestro = MaestroPilot(runner, data, distribution)
        val slow = "url: http://localhost:5173\n---\n- waitForAnimationToEnd:\n    timeout: 20000\n"
        val first = mobile.start(workspace, "flows/slow.yaml", "emulator-5554")
        val web = maestro.start(workspace, MaestroFlow.Draft(slow), null)
        try {
            // A device id that differs only in case is expected to reach the live run and get its
            // very response back, with no new process.
            assertEquals(first, mobile.start(workspace, "flows/slow.yaml", "EMULATOR-5554"))
            // Another flow on the busy device is refused rather than answered with the live run.
            assertEquals(409, status { mobile.start(workspace, "flows/login.yaml", "emulator-5554") })
            // On the web even the same draft is refused while the first web run lives.
            assertEquals(409, status { maestro.start(workspace, MaestroFlow.Draft(slow), null) })
        } finally {
            // Destroying and joining in finally keeps a 20-second process from outliving a failed
            // assertion.
            listOf(first, web.run).forEach { run -> ProcessHandle.of(run.pid).ifPresent { it.destroy(); it.onExit().join() } }
        }
        // Once the run has ended, the device is free for another flow.
        waitFor(mobile.start(workspace, "flows/login.yaml", "emulator-5554"))
    }

    @Test
    fun `checks refuse what may not run`() = runBlocking {
        val maestro = MaestroPilot(Runner(), data, distribution)
        val login = MaestroFlow.File("flows/login.yaml")
        // A device must look like a device id: a browser name and an id starting with a dash are
        // both refused.
        assertEquals(400, status { maestro.start(workspace, login, "Chromium") })
        assertEquals(400, status { maestro.start(workspace, login, "-emulator") })
        // A draft's url must be local and carry no user part.
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.Draft("url: https://example.com\n---\n- tapOn: Login\n"), null) })
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.Draft("url: http://me@127.0.0.1:5173\n---\n- tapOn: Login\n"), null) })
        // Saved flows must be relative paths that stay inside the workspace.
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.File(workspace.resolve("flows/login.yaml").toString()), "emulator-5556") })
        // The copy exists outside the workspace, so the refusal comes from the path leaving the
        // workspace, not from a missing file.
        Files.copy(workspace.resolve("flows/login.yaml"), data.resolve("outside.yaml"))
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.File("../outside.yaml"), "emulator-5556") })
        // Same content as login.yaml, so only the extension differs.
        Files.copy(workspace.resolve("flows/login.yaml"), workspace.resolve("flows/login.txt"))
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.File("flows/login.txt"), "emulator-5556") })
        // A blank draft is refused before anything starts.
        assertEquals(400, status { maestro.start(workspace, MaestroFlow.Draft(" \n"), "emulator-5556") })
        val empty = Files.createDirectories(data.resolve("empty"))
        // A distribution folder with nothing in it gives 503, not 400.
        assertEquals(503, status { MaestroPilot(Runner(), data, empty).start(workspace, login, "emulator-5556") })
    }
}
