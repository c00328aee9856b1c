package com.altatix.mobilepilot

import java.net.URI
import java.util.Properties

/**
 * The pinned Maestro release. Unless a URL is given, the artifact is the release's `maestro.zip`
 * on GitHub.
 */
data class MaestroRelease(
    val version: String,
    val sha256: String,
    val url: URI = URI("https://github.com/mobile-dev-inc/Maestro/releases/download/cli-$version/maestro.zip"),
) {
    companion object {
        /**
         * Reads the version and its digest from the `maestro-release.properties` resource next to
         * this class.
         */
        fun pinned(): MaestroRelease {
            val properties = Properties()
            // A relative resource name resolves against this class's package, so the file must sit
            // in the same package directory.
            val resource = MaestroRelease::class.java.getResourceAsStream("maestro-release.properties")
                ?: error("This build names no Maestro release: maestro-release.properties is missing.")
            resource.use { properties.load(it) }
            // A missing key makes getProperty return null, which fails the non-null parameter
            // check here with a NullPointerException.
            return MaestroRelease(
                version = properties.getProperty("version"),
                sha256 = properties.getProperty("sha256"),
            )
        }
    }
}
