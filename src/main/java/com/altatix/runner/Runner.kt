/*
 * Keeps, in memory, the process last started under each key and starts a new one only when that
 * key has no live process. The map belongs to one Runner, so two Runner instances never see each
 * other's runs and can start the same key twice.
 */
package com.altatix.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** Starts runs as processes, one at a time per key. */
class Runner {
    private val runs = HashMap<String, Pair<Process, RunResponse>>()

    /**
     * Starts the definition's command in [root], unless the run started under [key] is still alive:
     * then nothing is started and that run's response is answered.
     */
    @Synchronized
    fun startUnsaved(root: Path, key: String, definition: RunConfigurationRequest): RunResponse {
        // A key whose process has exited falls through and is overwritten below, so it frees up as
        // soon as its process ends.
        runs[key]?.takeIf { it.first.isAlive }?.let { return it.second }
        val command = listOf(definition.command.executable) + definition.command.arguments
        val process = ProcessBuilder(command).directory(root.toFile())
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .apply { environment().putAll(definition.environment) }
            .start()
        return RunResponse(root.toString(), command, process.pid()).also { runs[key] = process to it }
    }
}
