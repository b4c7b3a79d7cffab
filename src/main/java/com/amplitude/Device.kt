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
class F0(val a: Long, val b: Int, val c: String?, val d: String?)

enum class H1 { LOW, MEDIUM, HIGH }

class e0(val a: H1, val b: F0)

object J1 {
    /** at most 2 GB or 4 cores: LOW */
    val b = F0(2L shl 30, 4, null, null)

    /** at most 4 GB or 6 cores: MEDIUM */
    val c = F0(4L shl 30, 6, null, null)

    fun a(context: Context): F0 {
        val memory = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)!!.getMemoryInfo(memory)
        return F0(memory.totalMem, Runtime.getRuntime().availableProcessors(), Build.HARDWARE, Build.MODEL)
    }

    fun a(info: F0, threshold: F0) = info.a <= threshold.a || info.b <= threshold.b
}

/** Whether the device is an emulator. */
object N {
    val a = lazy { Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu") }
}

enum class W0 { UNKNOWN, LOW, OK }

/** The recorder's logger: [a] debug, [b] error, [c] warning; messages are built only when logged. */
class L3(val a: Logger?) {
    fun a(mode: Logger.LogMode) = a != null && a.logMode <= mode

    fun a(message: () -> String) { if (a(Logger.LogMode.DEBUG)) a?.debug(message()) }

    fun b(message: () -> String) { a?.error(message()) }

    fun c(message: () -> String) { a?.warn(message()) }

    fun a(error: Throwable, message: () -> String) { a?.error(message() + ": " + error) }
}

/** Snapshot timings, kept while [a] is set and logs debug. */
object r1 {
    var a: L3? = null
    val b = HashMap<String, n1>()
    var c = 0
    var d = 0
    var e = 0f

    fun a(node: c2) {
        val stats = b.getOrPut(node.y()) { n1(node.y()) }
        stats.b += node.t
        stats.c++
        node.f().forEach { a(it) }
    }
}

/** Capture time of a view type: total ms [b] over [c] nodes. */
class n1(val a: String) {
    var b = 0f
    var c = 0
}

/** Slowest average first. */
class o1 : Comparator<n1> {
    override fun compare(x: n1, y: n1) = (y.b / y.c).compareTo(x.b / x.c)
}

interface c0

/** No debug server. */
class d0 : c0

/** Session and device id that key the log count. */
data class I2(val a: String, val b: String?)

/** Embedded web views seen in snapshots; [e] takes the events their recorder sends. */
open class P4(val e: (List<T1>) -> Unit, val b: CoroutineScope, val g: Context?, val d: L3) {
    val c: CoroutineContext = Dispatchers.Main
    val h: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    /** Redraws the embedded views so that the next snapshot shows them anew. */
    fun a() = h.forEach { it.postInvalidate() }
}

/** Embedded Flutter views; [f] the mask level they were given. */
class D0(e: (List<T1>) -> Unit, b: CoroutineScope, d: L3, var f: MaskLevel?, val i: H1) : P4(e, b, null, d)

/** Forgets the embedded views at a new session. */
class r0(val a: P4) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.h.clear()
}

/** Redraws the Flutter views under a new mask level. */
class C0(val a: D0, val b: MaskLevel?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = a.a()
}

internal class J3(val a: SessionReplayInternal) : (List<T1>) -> Unit {
    override fun invoke(events: List<T1>) = a.storeEventsForSessionInBackgroundQueue(events)
}

internal class T2(val a: SessionReplayInternal) : (List<T1>) -> Unit {
    override fun invoke(events: List<T1>) = a.storeEventsForSessionInBackgroundQueue(events)
}

object M2 : () -> ScheduledExecutorService {
    val a = this

    override fun invoke(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}

internal class K3(val a: SessionReplayInternal) : () -> WindowManager {
    override fun invoke(): WindowManager = a.context.getSystemService(WindowManager::class.java)!!
}

/** Throttling applies only off unmetered networks. */
internal class K2(val a: SessionReplayInternal) : (Boolean) -> Unit {
    override fun invoke(unmetered: Boolean) { a.bandwidthThrottler.a = !unmetered }
}

/** A touch asks for a snapshot. */
internal class W2(val a: SessionReplayInternal) : OnTouchEventListener {
    override fun onTouchEvent(motionEvent: MotionEvent) {
        if (motionEvent.actionMasked == MotionEvent.ACTION_UP) a.submitSnapshot()
    }
}

internal class N2(val a: SessionReplayInternal) : (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(old: SessionReplayConfig, new: SessionReplayConfig) = a.onConfigChangedHandler(old, new)
}

internal class m3(val a: SessionReplayInternal) : (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(old: SessionReplayConfig, new: SessionReplayConfig) = a.onConfigChangedHandler(old, new)
}

/** Whether the current network is unmetered. */
class a4(val b: Context, val c: L3) {
    fun a() = b.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == false
}

/** Tells [c] whether the network is unmetered whenever it changes, between [b] and [c]. */
class d4(val a: Context, val d: L3) {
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
