package com.altatix.client.request

/** The program a run starts and its arguments. */
data class RunLaunch(val executable: String, val arguments: List<String>)
