package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import com.altatix.runner.Runner
import java.nio.file.Path

/** Runs committed Maestro flow files through a [MaestroPilot]. */
class MobilePilot(
    runner: Runner,
    data: Path,
    distribution: Path,
) {
    /**
     * One pilot serves every start call.
     */
    private val maestro = MaestroPilot(runner, data, distribution)

    /** Run one flow file on the given device and return the run's response. */
    suspend fun start(root: Path, flow: String, device: String): RunResponse {
        // The run's report path is dropped, so callers get only the response.
        return maestro.start(root, MaestroFlow.File(flow), device, reuseRunning = true).run
    }
}
