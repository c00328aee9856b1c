package com.altatix.client.response

/** A started run: the folder it runs in, its command (the executable, then the arguments) and its process id. */
data class RunResponse(val root: String, val command: List<String>, val pid: Long)
