package com.altatix.mobilepilot

/** Amount done so far and the total, which may be null. */
data class InstallProgress(val done: Long, val total: Long?)
