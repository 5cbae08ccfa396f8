package com.evnetia.oynakazan.data.environment

/**
 * Base URL is a path ending in the resolved environment, e.g. "tr/evnetia/production" for release.
 */
object EnvironmentConfig {

    fun getBaseUrl(): String {
        return "tr/evnetia/${resolveEnvironment()}"
    }

    fun resolveEnvironment(): String {
        // build type this build was made with
        return when ("release") {
            "debug" -> "development"
            "staging" -> "staging"
            "backdev" -> "backdev"
            "release" -> "production"
            else -> "development"
        }
    }
}
