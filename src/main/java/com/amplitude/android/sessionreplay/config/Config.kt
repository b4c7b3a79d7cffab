/*
 * Defines the replay settings and fetches the remote config over HTTP.
 * ConfigManager.fetchRemoteConfig runs RemoteConfigServer.fetch through dispatchers.launch. A null
 * result, from any failure or non-200 reply, leaves the current config in place. A parsed result
 * replaces the config and is passed, together with the old config, to the caller's callback.
 */
package com.amplitude.android.sessionreplay.config

import android.content.Context
import com.amplitude.ReplayDispatchers
import com.amplitude.ReplayLogger
import com.amplitude.core.Constants
import com.amplitude.core.ServerZone
import com.amplitude.EventStorage
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/** LIGHT masks passwords, MEDIUM all editable text too, CONSERVATIVE every text and image. */
enum class MaskLevel { LIGHT, MEDIUM, CONSERVATIVE }

/**
 * Without an argument the mask level is MEDIUM, but an explicit null is kept as null.
 */
class PrivacyConfig(val maskLevel: MaskLevel? = MaskLevel.MEDIUM)

class RemotePrivacyConfig(val maskLevel: MaskLevel?)

class SamplingConfig(val captureEnabled: Boolean?, val sampleRate: Double?)

class SessionReplayConfig(val privacyConfig: RemotePrivacyConfig?, val samplingConfig: SamplingConfig?)

enum class RecordLogLevel(val rawValue: String) { DEBUG("debug"), INFO("info"), WARN("warn"), ERROR("error") }

class RecordLogOptions(val logCountThreshold: Int = 1000, val maxMessageLength: Int = 1000)

/** Fetches the remote config; the system property `sessionreplay.configUrl` overrides the zone's URL. */
class RemoteConfigServer(val serverZone: ServerZone, val logger: ReplayLogger) {
    fun fetch(apiKey: String, library: String): SessionReplayConfig? = try {
        // When the property is not set, the base is the zone's default host with its path replaced
        // by /config, because resolving an absolute path drops any path the host had.
        val base = System.getProperty("sessionreplay.configUrl")
            ?: URI(if (serverZone == ServerZone.EU) Constants.EU_DEFAULT_API_HOST else Constants.DEFAULT_API_HOST).resolve("/config").toString()
        // Both values are URL-encoded so that an & or a space in them cannot break the query.
        val query = "?api_key=" + URLEncoder.encode(apiKey, "UTF-8") + "&library=" + URLEncoder.encode(library, "UTF-8")
        val connection = URI(base + query).toURL().openConnection() as HttpURLConnection
        // The three-second connect and read limits bound how long a fetch can take. A timeout
        // throws, and the catch below turns it into null.
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            if (connection.responseCode != 200) null
            else connection.inputStream.reader().use { Gson().fromJson(it, SessionReplayConfig::class.java) }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        logger.debug { "Remote config could not be fetched, local settings stay in use: $e" }
        null
    }
}

/** Holds the current config and tells the caller when a fetched remote config replaces it. */
internal class ConfigManager(
    val apiKey: String,
    val optOut: Boolean,
    val enableRemoteConfig: Boolean,
    @Volatile var config: SessionReplayConfig,
    val remoteConfigServer: RemoteConfigServer,
    val storage: EventStorage,
    val dispatchers: ReplayDispatchers,
    val logger: ReplayLogger,
) {
    fun fetchRemoteConfig(context: Context, library: String, onChanged: (SessionReplayConfig, SessionReplayConfig) -> Unit) {
        if (!enableRemoteConfig) return
        dispatchers.launch {
            val remote = remoteConfigServer.fetch(apiKey, library) ?: return@launch
            // The old value is read before the write so that the callback gets both versions.
            // Because config is volatile, readers on other threads see the new value.
            val old = config
            config = remote
            onChanged(old, remote)
        }
    }
}
