package com.amplitude

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.amplitude.android.sessionreplay.SessionReplayInternal
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.common.Logger
import curtains.OnTouchEventListener
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** Hardware: total memory, cpu cores, hardware and model names. */
class HardwareInfo(val a: Long, val b: Int, val c: String?, val d: String?)

enum class QualityProfile { LOW, MEDIUM, HIGH }

class DetectionResult(val a: QualityProfile, val b: HardwareInfo)

object HardwareDetector {
    /** at most 2 GB or 4 cores: LOW */
    val LOW_LIMIT = HardwareInfo(2L shl 30, 4, null, null)

    /** at most 4 GB or 6 cores: MEDIUM */
    val MEDIUM_LIMIT = HardwareInfo(4L shl 30, 6, null, null)

    fun detect(context: Context): HardwareInfo {
        val memory = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(memory)
        return HardwareInfo(memory.totalMem, Runtime.getRuntime().availableProcessors(), Build.HARDWARE, Build.MODEL)
    }

    fun isAtMost(info: HardwareInfo, threshold: HardwareInfo) = info.a <= threshold.a || info.b <= threshold.b
}

/** Whether the device is an emulator. */
object Emulator {
    val detected = lazy { Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu") }
}

enum class MemoryMode { UNKNOWN, LOW, OK }

/** The recorder's logger; messages are built only when logged. */
class ReplayLogger(val logger: Logger?) {
    fun isLogging(mode: Logger.LogMode) = logger != null && logger.logMode <= mode

    fun debug(message: () -> String) { if (isLogging(Logger.LogMode.DEBUG)) logger?.debug(message()) }

    fun error(message: () -> String) { logger?.error(message()) }

    fun warn(message: () -> String) { logger?.warn(message()) }

    fun error(error: Throwable, message: () -> String) { logger?.error(message() + ": " + error) }
}

/** Snapshot timings, kept while [logger] is set and logs debug. */
object CaptureTimings {
    var logger: ReplayLogger? = null
    val byType = HashMap<String, TypeTimings>()
    var captures = 0
    var processed = 0
    var totalMs = 0f

    fun add(node: ViewNode) {
        val stats = byType.getOrPut(node.y()) { TypeTimings(node.y()) }
        stats.b += node.captureMs
        stats.c++
        node.f().forEach { add(it) }
    }
}

/** Capture time of a view type: total ms [b] over [c] nodes. */
class TypeTimings(val a: String) {
    var b = 0f
    var c = 0
}

/** Slowest average first. */
class SlowestFirst : Comparator<TypeTimings> {
    override fun compare(x: TypeTimings, y: TypeTimings) = (y.b / y.c).compareTo(x.b / x.c)
}

interface DebugServer

/** No debug server. */
class NoDebugServer : DebugServer

/** Session and device id that key the log count. */
data class LogIdentifier(val sessionId: String, val deviceId: String?)

/** Embedded web views seen in snapshots; [e] takes the events their recorder sends. */
open class WebViewManager(val e: (List<ReplayEvent>) -> Unit, val b: CoroutineScope, val g: Context?, val d: ReplayLogger) {
    val c: CoroutineContext = Dispatchers.Main
    val h: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    /** Redraws the embedded views so that the next snapshot shows them anew. */
    fun a() = h.forEach { it.postInvalidate() }
}

/** Embedded Flutter views; [f] the mask level they were given. */
class FlutterViewManager(e: (List<ReplayEvent>) -> Unit, b: CoroutineScope, d: ReplayLogger, var f: MaskLevel?, val i: QualityProfile) : WebViewManager(e, b, null, d)

/** Forgets the embedded views at a new session. */
class ClearEmbeddedViews(val manager: WebViewManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.h.clear()
}

/** Redraws the Flutter views under a new mask level. */
class ApplyFlutterMaskLevel(val manager: FlutterViewManager, val maskLevel: MaskLevel?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.a()
}

/** Stores the events that an embedded view's recorder sends. */
internal class EmbeddedViewEventsHandler(val replay: SessionReplayInternal) : (List<ReplayEvent>) -> Unit {
    override fun invoke(events: List<ReplayEvent>) = replay.storeEventsForSessionInBackgroundQueue(events)
}

object BackgroundExecutorFactory : () -> ScheduledExecutorService {
    override fun invoke(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}

internal class WindowManagerProvider(val replay: SessionReplayInternal) : () -> WindowManager {
    override fun invoke(): WindowManager = replay.context.getSystemService(WindowManager::class.java)!!
}

/** Throttling applies only off unmetered networks. */
internal class UnmeteredNetworkHandler(val replay: SessionReplayInternal) : (Boolean) -> Unit {
    override fun invoke(unmetered: Boolean) { replay.bandwidthThrottler.a = !unmetered }
}

/** A touch asks for a snapshot. */
internal class TouchSnapshotListener(val replay: SessionReplayInternal) : OnTouchEventListener {
    override fun onTouchEvent(motionEvent: MotionEvent) {
        if (motionEvent.actionMasked == MotionEvent.ACTION_UP) replay.submitSnapshot()
    }
}

internal class ConfigChangedHandler(val replay: SessionReplayInternal) : (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(old: SessionReplayConfig, new: SessionReplayConfig) = replay.onConfigChangedHandler(old, new)
}

/** Whether the current network is unmetered. */
class UnmeteredConnectivityChecker(val b: Context, val c: ReplayLogger) {
    fun a() = b.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == false
}

/** Tells [c] whether the network is unmetered whenever it changes, between [b] and [c]. */
class UnmeteredNetworkListener(val a: Context, val d: ReplayLogger) {
    var c: ((Boolean) -> Unit)? = null
    private val manager get() = a.getSystemService(ConnectivityManager::class.java)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            c?.invoke(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        }
    }

    fun b() = manager?.registerDefaultNetworkCallback(callback)

    fun c() = runCatching { manager?.unregisterNetworkCallback(callback) }
}
