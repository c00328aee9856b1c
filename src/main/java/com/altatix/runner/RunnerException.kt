package com.altatix.runner

/** A refusal or failure of a run, with an HTTP-like [status] (400, 409, 502, 503) and a message for the user. */
class RunnerException(val status: Int, message: String) : RuntimeException(message)
