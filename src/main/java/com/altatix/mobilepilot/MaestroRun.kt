package com.altatix.mobilepilot

import com.altatix.client.response.RunResponse
import java.nio.file.Path

/** One run of one flow: its response and the report it wrote. */
data class MaestroRun(
    val run: RunResponse,
    val report: Path,
)
