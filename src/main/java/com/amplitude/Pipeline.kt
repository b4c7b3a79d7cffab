package com.amplitude

import android.content.Context
import android.util.Base64
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplayInternal
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/** Runs the recorder's background work, one block at a time, in scope [a]. */
class ReplayDispatchers(val a: CoroutineScope) {
    val b: CoroutineContext = Dispatchers.IO.limitedParallelism(1)

    fun a(block: suspend (CoroutineScope) -> Unit) = a.launch(b, block = block)
}

/** Debounces snapshot requests: the last one of a burst runs 100 ms after it came. */
internal class SnapshotDebouncer(val a: SessionReplayInternal, val c: ReplayLogger) {
    val b = Channel<CaptureSnapshotRequest>(Channel.CONFLATED)

    init {
        a.launch {
            for (request in b) {
                delay(100)
                b.tryReceive()
                runCatching { request() }.onFailure { c.a(it) { "A snapshot could not be taken" } }
            }
        }
    }
}

internal class CaptureSnapshotRequest(val a: SessionReplayInternal) : () -> Unit {
    override fun invoke() = a.captureSnapshot()
}

/** Keeps a session when its id hashes below the sample rate. */
class Sampler(val a: Number) {
    fun a(sessionId: String) = ((sessionId.hashCode() * -7046029254386353131L) ushr 11) / 9.007199254740992E15 < a.toDouble()
}

/** Event files, one per replay ("deviceId/sessionId"), one event a line. */
internal class EventStorage(val a: SessionReplayInternal, context: Context, val c: ReplayLogger) {
    private val dir = File(context.filesDir, "session-replay")

    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    /** Keys, oldest first. */
    @Synchronized
    fun a(): List<String> = dir.listFiles().orEmpty().sortedBy { it.lastModified() }.map { URLDecoder.decode(it.name, "UTF-8") }

    @Synchronized
    fun b(): Long = dir.listFiles().orEmpty().sumOf { it.length() }

    @Synchronized
    fun b(key: String): List<String>? = file(key).takeIf { it.exists() }?.readLines()

    /** Appends an event unless that would pass the storage limit. */
    @Synchronized
    fun a(key: String, line: String) {
        if (b() + line.length + 1 > a.storageLimitBytes) return c.c { "Storage limit reached, an event was dropped" }
        dir.mkdirs()
        file(key).appendText(line + "\n")
    }

    /** Keeps only [lines] under [key]. */
    @Synchronized
    fun a(key: String, lines: List<String>) {
        if (lines.isEmpty()) file(key).delete() else file(key).writeText(lines.joinToString("\n", postfix = "\n"))
    }

    /** Deletes the oldest replays until the storage holds at most [limit] bytes. */
    @Synchronized
    fun a(limit: Long) {
        for (key in a()) if (b() > limit) file(key).delete()
    }
}

/** Bandwidth throttle: while [a] (a metered network) at most [b] bytes a minute go out. */
internal class BandwidthThrottler(val b: Int, val c: EventStorage, val d: ReplayLogger) {
    @Volatile var a = true
    var e = 0
    private var windowStart = 0L
    private var sent = 0L

    @Synchronized
    fun a() = a && sent >= b && System.currentTimeMillis() - windowStart < 60_000

    /** Whether [bytes] may go out now; counts them if so. */
    @Synchronized
    fun a(bytes: Int): Boolean {
        val now = System.currentTimeMillis()
        if (now - windowStart >= 60_000) { windowStart = now; sent = 0 }
        if (a && sent + bytes > b) {
            e++
            d.c { "Upload held back: the bandwidth limit of $b bytes a minute is reached" }
            return false
        }
        sent += bytes
        return true
    }
}

/** Posts JSON bodies to the upload server. */
class SessionReplayServer(val a: ReplayLogger) {
    fun a(url: String, apiKey: String, body: String): Boolean {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.outputStream.use { it.write(body.toByteArray()) }
            a.a { "Upload answered ${connection.responseCode}" }
            return connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}

/** Packs an event: gzip of its JSON, base64. */
class EventPacker {
    private val gson = Gson()

    fun a(event: ReplayEvent): String {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(gson.toJson(event).toByteArray()) }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** An event as a JSON string of its packed form. */
class PackedEventJson(val a: EventPacker) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent) = "\"" + a.a(event) + "\""
}

internal class EventJson(val a: SessionReplayInternal) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent) = a.eventToJson(event)
}

/** Upload pipeline: [f] takes writes, discards and flush requests, [g] the uploads; [l] while running. */
internal class UploadPipeline(val a: SessionReplayInternal, val c: EventStorage, val b: ReplayDispatchers, val d: ReplayLogger, val e: BandwidthThrottler) {
    val f = Channel<PipelineRequest>(Channel.UNLIMITED)
    val g = Channel<Unit>(Channel.CONFLATED)
    val i = AtomicLong()
    val j = AtomicLong()
    val k = AtomicLong()
    @Volatile var l = false

    fun m(request: PipelineRequest) {
        when (request.a) {
            PipelineAction.WRITE -> request.b?.let { c.a("${a.getDeviceId()}/${a.getCustomSessionId()}", "${it.seq} ${a.packFn(it)}") }
            PipelineAction.DISCARD -> c.a().forEach { c.a(it, emptyList()) }
            PipelineAction.FLUSH -> g.trySend(Unit)
        }
    }

    /** Uploads every stored replay in batches of 100 events, in sequence order. */
    fun n() {
        i.incrementAndGet()
        for (key in c.a()) {
            var lines = c.b(key).orEmpty().sortedBy { it.substringBefore(' ').toLong() }
            val url = a.getServerUrl(a.serverZone) + "?device_id=" + URLEncoder.encode(key.substringBeforeLast('/'), "UTF-8") +
                "&session_id=" + URLEncoder.encode(key.substringAfterLast('/'), "UTF-8")
            while (lines.isNotEmpty()) {
                val batch = lines.take(100)
                val body = "{\"version\":1,\"events\":[" + batch.joinToString(",") { it.substringAfter(' ') } + "]}"
                if (!e.a(body.length)) break
                val sent = runCatching { a.sessionReplayServer.a(url, a.apiKey, body) }
                    .getOrElse { d.a(it) { "Upload failed" }; false }
                if (!sent) {
                    k.incrementAndGet()
                    break
                }
                j.incrementAndGet()
                lines = lines.drop(batch.size)
            }
            c.a(key, lines)
        }
    }
}

internal class ProcessRequests(val a: UploadPipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (request in a.f) {
            if (a.l) runCatching { a.m(request) }.onFailure { Diagnostics.trackError(it, "storage") }
        }
    }
}

internal class ProcessUploads(val a: UploadPipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (request in a.g) if (a.l) a.n()
    }
}

/** Runs [a] again whenever it fails. */
class RetryOnFailure(val a: suspend (CoroutineScope) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            try {
                return a(scope)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Diagnostics.trackError(t, "upload")
            }
        }
    }
}

/** Uploads what earlier runs left. */
internal class FlushLeftovers(val a: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.flush()
}

/** Uploads the replay of the session that just ended. */
internal class FlushEndedSession(val a: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.flush()
}

internal class CleanUpStorage(val a: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.storage.a(a.storageLimitBytes)
}

internal class StartRecording(val a: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.startMutex.withLock {
        if (a.isStarted.compareAndSet(false, true)) {
            a.attachAllListeners()
            a.submitSnapshot()
        }
    }
}

internal class StopRecording(val a: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.startMutex.withLock {
        if (a.isStarted.compareAndSet(true, false)) a.detachAllListeners()
    }
}
