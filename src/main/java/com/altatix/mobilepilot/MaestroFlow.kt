package com.altatix.mobilepilot

/**
 * A Maestro flow, given either as a file path or as inline YAML.
 */
sealed interface MaestroFlow {
    /** Path of an existing flow YAML. */
    data class File(val path: String) : MaestroFlow
    /** Flow given directly as YAML text. */
    data class Draft(val yaml: String) : MaestroFlow
}
