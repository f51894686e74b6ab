/*
 * Describes an offered app build: download link, checksum and size.
 */
package com.zalvelor.app

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val sizeBytes: Long,
    val changes: String,
)
