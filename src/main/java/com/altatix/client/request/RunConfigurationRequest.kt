package com.altatix.client.request

/** A run to start: its name, its command, the variables added to its environment and its runtime. */
data class RunConfigurationRequest(
    val name: String,
    val command: RunLaunch,
    val environment: Map<String, String>,
    val runtime: String,
)
