// The example: plays the part that the rest of the program plays around this module. It installs
// Maestro from the GitHub stand-in, runs FLOW (relative to WORKSPACE) on DEVICE through MobilePilot,
// or on the web through MaestroPilot without one (a FLOW of "-" reads a draft from standard input),
// waits for the run and prints its report.
package example

import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroInstall
import com.altatix.mobilepilot.MaestroPilot
import com.altatix.mobilepilot.MaestroRelease
import com.altatix.mobilepilot.MobilePilot
import com.altatix.runner.Runner
import com.altatix.runner.RunnerException
import github.ReleaseServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val workspace = Path.of(args[0]).toAbsolutePath()
    // A new data folder on every run, so Maestro is downloaded and installed anew each time.
    val data = Files.createTempDirectory("mobilepilot-")
    try {
        // The install runs inside use, so the server is stopped as soon as install returns or
        // throws; only the installed distribution is needed after that.
        val install = ReleaseServer().use { server ->
            val install = MaestroInstall(data.resolve("maestro"), MaestroRelease(MaestroRelease.pinned().version, server.sha256, server.url))
            // total is null when the size is not known up front, and is then printed as a question
            // mark.
            install.install { println("${install.label}: ${it.done} of ${it.total ?: "?"} bytes") }
            install
        }
        val runner = Runner()
        val (pid, report) =
            if (args.size > 2) {
                val run = MobilePilot(runner, data, install.distribution).start(workspace, args[1], args[2])
                // MobilePilot answers only the started command, so the report path is read back
                // from the argument after --output.
                run.pid to Path.of(run.command[run.command.indexOf("--output") + 1])
            } else {
                val flow = if (args[1] == "-") MaestroFlow.Draft(System.`in`.readAllBytes().decodeToString()) else MaestroFlow.File(args[1])
                val run = MaestroPilot(runner, data, install.distribution).start(workspace, flow, null)
                run.run.pid to run.report
            }
        // If the process has already ended, no handle is found and the report is read at once.
        ProcessHandle.of(pid).ifPresent { it.onExit().join() }
        print(Files.readString(report))
    } catch (failure: RunnerException) {
        // Only refusals are caught; other exceptions propagate out of main.
        System.err.println("${failure.status}: ${failure.message}")
        exitProcess(1)
    }
}
