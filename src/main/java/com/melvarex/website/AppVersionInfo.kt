/*
 * Holds the version block parsed from the remote configuration, when present.
 */
package com.melvarex.website

data class AppVersionInfo(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val note: String
)
