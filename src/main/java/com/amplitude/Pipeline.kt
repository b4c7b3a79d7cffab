/*
 * Carries replay events from recording to the upload server. Requests to write, discard or flush
 * go through an unbounded channel; writes append a packed event to a per-replay file as "seq
 * packed", and a flush wakes a conflated upload channel. The upload loop reads each stored replay
 * oldest first, sorts it by sequence number, posts batches of up to 100 events through the
 * bandwidth throttle and rewrites the file with whatever was not sent. Background blocks run on a
 * single-lane IO dispatcher, a debouncer merges bursts of snapshot requests, and start and stop
 * are serialised by a mutex together with an atomic flag.
 */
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
    /**
     * With a parallelism of 1, at most one launched block runs at a time; long loops such as the
     * request and upload readers give way to each other only when they suspend on a channel.
     */
    val b: CoroutineContext = Dispatchers.IO.limitedParallelism(1)

    fun launch(block: suspend (CoroutineScope) -> Unit) = a.launch(b, block = block)
}

/** Debounces snapshot requests: the last one of a burst runs 100 ms after it came. */
internal class SnapshotDebouncer(val replay: SessionReplayInternal, val logger: ReplayLogger) {
    /**
     * A conflated channel keeps only the latest request that has not yet been received.
     */
    val requests = Channel<CaptureSnapshotRequest>(Channel.CONFLATED)

    init {
        replay.launch {
            for (request in requests) {
                // Requests at 0, 30 and 60 ms: the first is received at 0, the second is replaced
                // by the third, and after the delay the third is taken and dropped, so one capture
                // runs at about 100 ms.
                delay(SessionReplayInternal.DEBOUNCER_DELAY_MS)
                requests.tryReceive()
                runCatching { request() }.onFailure { logger.error(it) { "A snapshot could not be taken" } }
            }
        }
    }
}

internal class CaptureSnapshotRequest(val replay: SessionReplayInternal) : () -> Unit {
    override fun invoke() = replay.captureSnapshot()
}

/** Keeps a session when its id hashes below the sample rate. */
class Sampler(val sampleRate: Number) {
    /**
     * Only the id's hash is used, so the same session id gives the same decision on every device
     * and every run.
     */
    fun isSampled(sessionId: String) = ((sessionId.hashCode() * -7046029254386353131L) ushr 11) / 9.007199254740992E15 < sampleRate.toDouble()
}

/** Event files, one per replay ("deviceId/sessionId"), one event a line. */
internal class EventStorage(val replay: SessionReplayInternal, context: Context, val logger: ReplayLogger) {
    private val dir = File(context.filesDir, "session-replay")

    /**
     * Encoding turns the "/" in "deviceId/sessionId" into part of a single file name, so each
     * replay is one flat file, and keys() decodes the name back.
     */
    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    /** Keys, oldest first. */
    @Synchronized
    fun keys(): List<String> = dir.listFiles().orEmpty().sortedBy { it.lastModified() }.map { URLDecoder.decode(it.name, "UTF-8") }

    @Synchronized
    fun size(): Long = dir.listFiles().orEmpty().sumOf { it.length() }

    @Synchronized
    fun read(key: String): List<String>? = file(key).takeIf { it.exists() }?.readLines()

    /** Appends an event unless that would pass the storage limit. */
    @Synchronized
    fun append(key: String, line: String) {
        // The +1 counts the newline; with a limit of 1000 and 990 bytes stored, a 9-character line
        // fits exactly and a 10-character one is dropped with a warning.
        if (size() + line.length + 1 > replay.storageLimitBytes) return logger.warn { "Storage limit reached, an event was dropped" }
        dir.mkdirs()
        file(key).appendText(line + "\n")
    }

    /** Keeps only [lines] under [key]. */
    @Synchronized
    fun write(key: String, lines: List<String>) {
        // An empty list deletes the file, so a fully uploaded replay drops out of keys().
        if (lines.isEmpty()) file(key).delete() else file(key).writeText(lines.joinToString("\n", postfix = "\n"))
    }

    /** Deletes the oldest replays until the storage holds at most [limit] bytes. */
    @Synchronized
    fun trimTo(limit: Long) {
        // Keys come oldest first and size() is summed again after each deletion, so whole replays
        // are deleted from the oldest until the total fits; later ones are kept.
        for (key in keys()) if (size() > limit) file(key).delete()
    }
}

/** Bandwidth throttle: while [a] (a metered network) at most [b] bytes a minute go out. */
internal class BandwidthThrottler(val b: Int, val c: EventStorage, val d: ReplayLogger) {
    /**
     * Starts as metered, so uploads are throttled until the network handler reports an unmetered
     * network; e counts the uploads held back.
     */
    @Volatile var a = true
    var e = 0
    private var windowStart = 0L
    private var sent = 0L

    /**
     * True only while metered, after the budget is used up, and before the current one-minute
     * window has ended.
     */
    @Synchronized
    fun a() = a && sent >= b && System.currentTimeMillis() - windowStart < 60_000

    /** Whether [bytes] may go out now; counts them if so. */
    @Synchronized
    fun a(bytes: Int): Boolean {
        val now = System.currentTimeMillis()
        // The window starts at the first call after the previous one expired, and the first call
        // of all always starts one because windowStart is 0.
        if (now - windowStart >= 60_000) { windowStart = now; sent = 0 }
        // With b = 1000 and 800 already sent, a 300-byte body is refused and counted in e; on an
        // unmetered network every body passes, but its bytes are still added to sent.
        if (a && sent + bytes > b) {
            e++
            d.warn { "Upload held back: the bandwidth limit of $b bytes a minute is reached" }
            return false
        }
        sent += bytes
        return true
    }
}

/** Posts JSON bodies to the upload server. */
class SessionReplayServer(val logger: ReplayLogger) {
    fun post(url: String, apiKey: String, body: String): Boolean {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            // The body is written as UTF-8, and closing the stream sends the request.
            connection.outputStream.use { it.write(body.toByteArray()) }
            logger.debug { "Upload answered ${connection.responseCode}" }
            // Only a 2xx status counts as success; exceptions from connecting or writing go to the
            // caller, and disconnect runs either way.
            return connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}

/** Packs an event: gzip of its JSON, base64. */
class EventPacker {
    private val gson = Gson()

    fun pack(event: ReplayEvent): String {
        val out = ByteArrayOutputStream()
        // Closing the gzip stream through use writes its trailer, which has to happen before the
        // buffer is read.
        GZIPOutputStream(out).use { it.write(gson.toJson(event).toByteArray()) }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** An event as a JSON string of its packed form. */
class PackedEventJson(val packer: EventPacker) : (ReplayEvent) -> String {
    /**
     * Base64 without line wrapping contains no quotes or newlines, so quoting is enough to make
     * the packed event a JSON string inside the events array.
     */
    override fun invoke(event: ReplayEvent) = "\"" + packer.pack(event) + "\""
}

internal class EventJson(val replay: SessionReplayInternal) : (ReplayEvent) -> String {
    override fun invoke(event: ReplayEvent) = replay.eventToJson(event)
}

/** Upload pipeline: [requests] takes writes, discards and flush requests, [uploads] the uploads; [running] while running. */
internal class UploadPipeline(val replay: SessionReplayInternal, val storage: EventStorage, val dispatchers: ReplayDispatchers, val logger: ReplayLogger, val throttler: BandwidthThrottler) {
    /**
     * An unlimited buffer means senders never suspend or lose a request.
     */
    val requests = Channel<PipelineRequest>(Channel.UNLIMITED)
    /**
     * Several flush requests that arrive during an upload collapse into one further upload.
     */
    val uploads = Channel<Unit>(Channel.CONFLATED)
    val evaluations = AtomicLong()
    val successes = AtomicLong()
    val errors = AtomicLong()
    @Volatile var running = false

    fun handle(request: PipelineRequest) {
        when (request.action) {
            // The line is "seq packedJson", filed under the device and session ids current when
            // the request is handled, not when the event was made.
            PipelineAction.WRITE -> request.event?.let { storage.append("${replay.getDeviceId()}/${replay.getCustomSessionId()}", "${it.seq} ${replay.packFn(it)}") }
            // Writing an empty list deletes each file, so every stored replay is dropped.
            PipelineAction.DISCARD -> storage.keys().forEach { storage.write(it, emptyList()) }
            PipelineAction.FLUSH -> uploads.trySend(Unit)
        }
    }

    /** Uploads every stored replay in batches of 100 events, in sequence order. */
    fun upload() {
        evaluations.incrementAndGet()
        for (key in storage.keys()) {
            // Sorted by the number before the first space, so a sequence of 10 comes after 9 and
            // not after 1.
            var lines = storage.read(key).orEmpty().sortedBy { it.substringBefore(' ').toLong() }
            // The key is split at its last "/", so "device-1/1700000000000" becomes
            // device_id=device-1 and session_id=1700000000000.
            val url = replay.getServerUrl(replay.serverZone) + "?device_id=" + URLEncoder.encode(key.substringBeforeLast('/'), "UTF-8") +
                "&session_id=" + URLEncoder.encode(key.substringAfterLast('/'), "UTF-8")
            while (lines.isNotEmpty()) {
                val batch = lines.take(100)
                // Each stored line loses its sequence prefix, leaving the packed JSON string; two
                // lines give {"version":1,"events":["…","…"]}.
                val body = "{\"version\":1,\"events\":[" + batch.joinToString(",") { it.substringAfter(' ') } + "]}"
                // When throttled, this replay stops here and its remaining lines are kept for a
                // later upload.
                if (!throttler.a(body.length)) break
                val sent = runCatching { replay.sessionReplayServer.post(url, replay.apiKey, body) }
                    .getOrElse { logger.error(it) { "Upload failed" }; false }
                // On a failed post the failed batch and everything after it are kept.
                if (!sent) {
                    errors.incrementAndGet()
                    break
                }
                successes.incrementAndGet()
                lines = lines.drop(batch.size)
            }
            // The file is rewritten with the unsent lines, or deleted when all of them were sent.
            storage.write(key, lines)
        }
    }
}

internal class ProcessRequests(val pipeline: UploadPipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (request in pipeline.requests) {
            // Requests that arrive while the pipeline is not running are still taken off the
            // channel and dropped; a failing request is tracked and the loop carries on.
            if (pipeline.running) runCatching { pipeline.handle(request) }.onFailure { Diagnostics.trackError(it, "storage") }
        }
    }
}

internal class ProcessUploads(val pipeline: UploadPipeline) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Flush signals that arrive while not running are consumed without uploading.
        for (request in pipeline.uploads) if (pipeline.running) pipeline.upload()
    }
}

/** Runs [block] again whenever it fails. */
class RetryOnFailure(val block: suspend (CoroutineScope) -> Unit) : suspend (CoroutineScope) -> Unit {
    /**
     * Cancellation is rethrown so that cancelling the scope ends the loop; any other error is
     * tracked and the block starts again, and for the channel readers that means reading on from
     * the same channel.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            try {
                return block(scope)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Diagnostics.trackError(t, "upload")
            }
        }
    }
}

/** Uploads what is stored: what earlier runs left, or the replay of the session that just ended. */
internal class FlushReplay(val replay: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = replay.flush()
}

internal class CleanUpStorage(val replay: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = replay.storage.trimTo(replay.storageLimitBytes)
}

internal class StartRecording(val replay: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    /**
     * The mutex and the flag together make a burst of concurrent start calls attach the listeners
     * only once; the first snapshot is requested after the listeners are attached.
     */
    override suspend fun invoke(scope: CoroutineScope) = replay.startMutex.withLock {
        if (replay.isStarted.compareAndSet(false, true)) {
            replay.attachAllListeners()
            replay.submitSnapshot()
        }
    }
}

internal class StopRecording(val replay: SessionReplayInternal) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = replay.startMutex.withLock {
        // Stopping when not started does nothing, so a repeated stop cannot detach listeners
        // twice.
        if (replay.isStarted.compareAndSet(true, false)) replay.detachAllListeners()
    }
}
