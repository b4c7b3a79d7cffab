/*
 * Keeps the recorder's last error, which trackError writes as the place and the error text.
 * Settings and Snapshot are plain data holders that describe one diagnostics event, and Snapshot
 * carries a Settings as its config.
 */
package com.amplitude.android.sessionreplay

/** Keeps the last error of the recorder and the shape of the diagnostics event. */
object Diagnostics {
    /**
     * The field is volatile so that an error stored on one thread is seen by reads on other
     * threads without any locking.
     */
    @Volatile
    var lastError: String? = null

    fun trackError(error: Throwable, where: String) {
        // Only the latest error is kept because each call overwrites the one before. For example,
        // trackError(e, "upload") stores "upload: " followed by e's toString.
        lastError = "$where: $error"
    }

    class Settings(
        val sampleRate: Double,
        val maskLevel: String,
        val lowMemoryMode: Boolean,
        val storageLimitBytes: Long,
        val bandwidthLimitBytes: Int,
    )

    class Snapshot(
        val sessionId: String,
        val library: String,
        val apiVersion: Int,
        val emulator: Boolean,
        val qualityProfile: String,
        val totalMemory: Long,
        val cpuCores: Int,
        val hardware: String?,
        val model: String?,
        val manufacturer: String,
        val config: Settings,
        val storageBytes: Long,
        val storagePercentUsed: Double,
        val memoryLimit: Long,
        val memoryRemaining: Long,
        val queuedItems: Long,
        val uploadEvaluations: Long?,
        val uploadSuccesses: Long,
        val uploadErrors: Long,
        val lastError: String?,
        val throttled: Boolean,
        val throttleEvents: Int,
    )
}
