/*
 * Records an Android app's screen as a stream of replay events. Curtains reports root views, and
 * each decor view gets pre-draw, global-layout and touch listeners that feed debounced snapshot
 * requests. A capture walks the view trees on the calling thread, then a background executor
 * post-processes the tree and turns it into either a Meta plus FullSnapshot pair or an incremental
 * mutation against the previous tree. storeEventsForSession filters the resulting events and sends
 * them as WRITE requests to the upload pipeline. replayState holds the shared decor views,
 * listeners, last tree, screen size and full-snapshot flag, and session or device changes reset it
 * so the next snapshot is full.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import com.amplitude.ReplayState
import com.amplitude.CleanUpStorage
import com.amplitude.Sampler
import com.amplitude.CaptureSnapshotRequest
import com.amplitude.ApplyFlutterMaskLevel
import com.amplitude.RetryOnFailure
import com.amplitude.FlutterViewManager
import com.amplitude.HardwareInfo
import com.amplitude.ReplayDispatchers
import com.amplitude.QualityProfile
import com.amplitude.UploadPipeline
import com.amplitude.EncodedImage
import com.amplitude.LogIdentifier
import com.amplitude.FlushFailedMessage
import com.amplitude.HardwareDetector
import com.amplitude.AttachFailedMessage
import com.amplitude.EmbeddedViewEventsHandler
import com.amplitude.UnmeteredNetworkHandler
import com.amplitude.WindowManagerProvider
import com.amplitude.AddedNode
import com.amplitude.AttachingMessage
import com.amplitude.ReplayLogger
import com.amplitude.AttributeChange
import com.amplitude.BackgroundExecutorFactory
import com.amplitude.SessionReplayServer
import com.amplitude.Emulator
import com.amplitude.ConsolePayload
import com.amplitude.ConfigChangedHandler
import com.amplitude.DiagnosticsData
import com.amplitude.FlushReplay
import com.amplitude.DiagnosticsEvent
import com.amplitude.SnapshotFailedMessage
import com.amplitude.WebViewManager
import com.amplitude.TreeCapturedMessage
import com.amplitude.PipelineRequest
import com.amplitude.ProcessingFailedMessage
import com.amplitude.PipelineAction
import com.amplitude.ElementNode
import com.amplitude.DetachingMessage
import com.amplitude.ReplayEvent
import com.amplitude.FullSnapshotMessage
import com.amplitude.SnapshotBuilder
import com.amplitude.EventType
import com.amplitude.MetaEventMessage
import com.amplitude.EmptySnapshotException
import com.amplitude.MemoryMode
import com.amplitude.FullSnapshotEvent
import com.amplitude.TouchSnapshotListener
import com.amplitude.MutationData
import com.amplitude.IncrementalSnapshotMessage
import com.amplitude.IncrementalSnapshotEvent
import com.amplitude.NoViewChangedMessage
import com.amplitude.NodeTransformer
import com.amplitude.NoAttributeChangedMessage
import com.amplitude.DiagnosticsFailedMessage
import com.amplitude.UnmeteredConnectivityChecker
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import com.amplitude.android.sessionreplay.config.RecordLogLevel
import com.amplitude.android.sessionreplay.config.RecordLogOptions
import com.amplitude.android.sessionreplay.config.RemoteConfigServer
import com.amplitude.android.sessionreplay.config.RemotePrivacyConfig
import com.amplitude.android.sessionreplay.config.SamplingConfig
import com.amplitude.android.sessionreplay.config.SessionReplayConfig
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.SnapshotDebouncer
import com.amplitude.MetaEvent
import com.amplitude.NodeTreeMessage
import com.amplitude.DebugServer
import com.amplitude.ViewNode
import com.amplitude.common.Logger
import com.amplitude.core.ServerZone
import com.amplitude.NoDebugServer
import com.amplitude.ViewHierarchyMessage
import com.amplitude.UnmeteredNetworkListener
import com.amplitude.DetectionResult
import com.amplitude.LowMemoryMessage
import com.amplitude.DiffResult
import com.amplitude.PackedEventJson
import com.amplitude.EventJson
import com.amplitude.SerializedNode
import com.amplitude.ProcessingMessage
import com.amplitude.SnapshotTooOldMessage
import com.amplitude.NodeIds
import com.amplitude.LogLimitMessage
import com.amplitude.TreeDiff
import com.amplitude.ConsolePluginData
import com.amplitude.MemoryRecoveredMessage
import com.amplitude.EventPacker
import com.amplitude.PluginEvent
import com.amplitude.TypeTimings
import com.amplitude.SlowestFirst
import com.amplitude.ProcessUploads
import com.amplitude.SlowestTypesMessage
import com.amplitude.RemovedNode
import com.amplitude.NotStartedMessage
import com.amplitude.ProcessRequests
import com.amplitude.TypeTimingsMessage
import com.amplitude.TextNode
import com.amplitude.LowMemoryNotRecordingMessage
import com.amplitude.ClearEmbeddedViews
import com.amplitude.CaptureTimings
import com.amplitude.CaptureDisabledMessage
import com.amplitude.PendingView
import com.amplitude.OptedOutMessage
import com.amplitude.NoDeviceIdMessage
import com.amplitude.BandwidthThrottler
import com.amplitude.InvalidSessionIdMessage
import com.amplitude.SampledOutMessage
import com.amplitude.StartRecording
import com.amplitude.ViewCache
import com.amplitude.StopRecording
import com.amplitude.RootViewFilter
import com.amplitude.EventStorage
import com.amplitude.ViewListeners
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import curtains.Curtains
import curtains.OnRootViewsChangedListener
import curtains.OnTouchEventListener
import curtains.onDecorViewReady
import curtains.phoneWindow
import curtains.touchEventInterceptors
import curtains.windowAttachCount
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Implementation class for SessionReplay.
 * All core logic (snapshot capture, lifecycle management, event queue, etc.) lives here.
 */
internal class SessionReplayInternal(
    val apiKey: String,
    val context: Context,
    private var deviceId: String?,
    sessionId: Long,
    @Volatile
    private var optOut: Boolean = false,
    private val sampleRate: Number = 0.0,
    private var logger: Logger? = LogcatLogger(),
    enableRemoteConfig: Boolean = true,
    var serverZone: ServerZone = ServerZone.US,
    private var serverUrl: String? = null,
    bandwidthLimitBytes: Int? = null,
    storageLimitMB: Int? = null,
    val internalOptions: InternalOptions = InternalOptions(),
    @Volatile
    private var privacyConfig: PrivacyConfig = PrivacyConfig(),
    val library: String,
    private val autoStart: Boolean = true,
    uiChangeCallback: (() -> Unit)? = null,
    val recordLogOptions: RecordLogOptions = RecordLogOptions(),
    private val captureWebViews: Boolean = false,
) : Application.ActivityLifecycleCallbacks,
    CoroutineScope,
    ComponentCallbacks2 {
    /**
     * start, stop and shutdown use this scope on the main thread. Because of the SupervisorJob,
     * one failing child coroutine does not cancel its siblings, while shutdown's cancel() ends
     * them all.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Main

    /**
     * Built from this scope, so the dispatchers are created during construction and used by
     * bootstrap, flushes, storage cleanup and the config manager.
     */
    val sessionReplayDispatchers = ReplayDispatchers(this)

    /**
     * A null limit becomes 10,000,000 bytes before the throttler is built from it in init.
     */
    private var bandwidthLimitBytes: Int = bandwidthLimitBytes ?: 10_000_000
    /**
     * The floor is 94,371,840 bytes and is computed in 1024 units, while the caller's value is
     * converted in 1000 units. So 50 MB gives max(94,371,840, 50,000,000) = 94,371,840, 95 MB
     * gives 95,000,000, and null gives 100,000,000.
     */
    var storageLimitBytes: Long = max(90L * 1024 * 1024, (storageLimitMB ?: 100) * 1000L * 1000) // if they choose to supply us with a storage limit below 90mb, ignore it, otherwise honor the choice. Convert from MB to bytes.
    /**
     * Held as text so custom IDs fit. Numeric values are parsed back by isSessionIdValid and
     * getSessionId.
     */
    private var customSessionId: String = sessionId.toString()
    /**
     * Identifiers of images whose CSS rule has already been emitted. fullSnapshot clears it so a
     * new full snapshot re-emits every image, and incrementalSnapshot only adds rules for new
     * identifiers.
     */
    private var existingImageIdentifiers: MutableList<String> = mutableListOf()
    /**
     * Attribute maps keyed by node id, describing the last stored snapshot. incrementalSnapshot
     * diffs against this baseline and replaces it only after it stores an event.
     */
    private val previousSnapshotAttributes = mutableMapOf<Int, Map<String, Any?>>()
    /**
     * "deviceId/sessionId", or null while there is no device id. It is recomputed in bootstrap and
     * on every session reset, so it trails changes to either value until a reset runs.
     */
    private var sessionReplayId: String? = getSessionReplayId()
    val sessionReplayLogger = ReplayLogger(logger)
    /**
     * Receives CaptureSnapshotRequest items from submitSnapshot, which is how every listener,
     * retry and config change asks for a capture.
     */
    private val debouncer: SnapshotDebouncer = SnapshotDebouncer(this, sessionReplayLogger)
    private val viewCache: ViewCache = ViewCache(privacyConfig, sessionReplayLogger)
    /**
     * Created on first access. Snapshot processing, diagnostics, log records, privacy changes and
     * queue discards all run as tasks submitted here, off the main thread.
     */
    val backgroundProcessor: ScheduledExecutorService by lazy(BackgroundExecutorFactory)
    val webViewManager = WebViewManager(EmbeddedViewEventsHandler(this), this, context, sessionReplayLogger)
    // Detect hardware capabilities for adaptive quality
    private val qualityProfile: QualityProfile
    private val hardwareInfo: HardwareInfo
    /**
     * The profile follows the first limit the detected hardware fits under: at most LOW_LIMIT
     * gives LOW, else at most MEDIUM_LIMIT gives MEDIUM, otherwise HIGH. Any exception during
     * detection falls back to MEDIUM with a zeroed HardwareInfo. This runs during property
     * initialization, before the init block below reads it.
     */
    private val detectionResult: DetectionResult = try {
        val info = HardwareDetector.detect(context)
        val profile = when {
            HardwareDetector.isAtMost(info, HardwareDetector.LOW_LIMIT) -> QualityProfile.LOW
            HardwareDetector.isAtMost(info, HardwareDetector.MEDIUM_LIMIT) -> QualityProfile.MEDIUM
            else -> QualityProfile.HIGH
        }
        DetectionResult(profile, info)
    } catch (_: Exception) {
        // Safe fallback if detection fails
        DetectionResult(QualityProfile.MEDIUM, HardwareInfo(0L, 0, null, null))
    }

    /**
     * Splits the detection result into the two fields. It must stay above flutterViewManager,
     * whose initializer reads qualityProfile and would otherwise see it unset.
     */
    init {
        qualityProfile = detectionResult.a
        hardwareInfo = detectionResult.b
    }

    /**
     * Seeded with the constructor's mask level. Later changes reach it only through
     * applyPrivacyConfig.
     */
    val flutterViewManager = FlutterViewManager(
        EmbeddedViewEventsHandler(this),
        this,
        sessionReplayLogger,
        privacyConfig.maskLevel,
        qualityProfile
    )
    /**
     * serializeNulls keeps null values in the JSON that eventToJson produces, such as the null
     * entries incrementalSnapshot writes for removed attributes. Without it, Gson drops them.
     */
    val gson: Gson = GsonBuilder().serializeNulls().create()
    /**
     * Used only to log payloads when both logPayloads and pack are set.
     */
    val prettyGson: Gson = gson.newBuilder().setPrettyPrinting().create()
    val debugServer: DebugServer = NoDebugServer()

    /**
     * Shared between the main thread, which attaches decor views, and the background executor,
     * which processes snapshots. The full-snapshot flag and screen size are often read or written
     * under synchronized(replayState).
     */
    val replayState = ReplayState()

    // Atomic counter for strictly monotonic sequence numbers.
    val snapshotSequence = AtomicLong()

    // Count of user-triggered log records in the current session. Reset on session change.
    private val recordLogCount = AtomicInteger(0)

    // Log identifier that keys the current count. When the active identifier differs from this value the count will be reset.
    @Volatile
    private var lastLogIdentifier: LogIdentifier? = null
    /**
     * Builds ViewNode trees one pending view at a time; captureSnapshot drains its deque.
     */
    private val snapshot: SnapshotBuilder
    private val packer: EventPacker
    /**
     * Chosen once in init from internalOptions.pack and never changed afterward.
     */
    val packFn: (ReplayEvent) -> String
    /**
     * Replaced whenever remote config arrives, so sampling follows the resolved rate rather than
     * the constructor rate.
     */
    var sampler: Sampler
    private val transformer = NodeTransformer()
    val storage: EventStorage
    val bandwidthThrottler: BandwidthThrottler
    private val uploadPipeline: UploadPipeline
    val sessionReplayServer: SessionReplayServer
    private val remoteConfigServer: RemoteConfigServer
    private val configManager: ConfigManager
    /**
     * A weak reference, so this object does not keep the Application reachable. Every use calls
     * get() and skips the step when it returns null.
     */
    private val application = WeakReference(context.applicationContext as Application)
    /**
     * Assigned from the constructor parameter in the init block below.
     */
    val uiChangeCallback: (() -> Unit)?
    private val onRootViewsChangedListener =
        OnRootViewsChangedListener { view, added ->
            if (added) rootViewAdded(view) else rootViewRemoved(view)
        }

    /**
     * Both lateinit fields are set in attachNetworkListener, which bootstrap calls during
     * construction. stopNetworkListener still guards with isInitialized; startNetworkListener does
     * not.
     */
    private lateinit var unmeteredConnectivityChecker: UnmeteredConnectivityChecker
    private lateinit var unmeteredNetworkListener: UnmeteredNetworkListener

    /**
     * Resolved lazily, on the first getScreenDimensions call.
     */
    private val windowManager: WindowManager by lazy(WindowManagerProvider(this))

    // Memory management -- recording is paused while this is true
    private var lowMemoryMode: Boolean = false
    /**
     * Stays null until remote config is delivered. Until then, capture is enabled and the
     * constructor sample rate applies.
     */
    @Volatile
    private var remoteSamplingConfig: SamplingConfig? = null
    /**
     * Remote mask level. When it is set, it outranks the local privacyConfig in
     * getResolvedPrivacyConfig.
     */
    private var remotePrivacyConfig: RemotePrivacyConfig? = null

    val startMutex = Mutex()
    /**
     * The first check in shouldRecord. resetSessionReplaySession and setOptOut read it to decide
     * whether to request a snapshot.
     */
    val isStarted = AtomicBoolean(false)
    /**
     * Ensures at most one diagnostics event per session. fullSnapshot flips it with compareAndSet,
     * and resetSessionReplaySession clears it.
     */
    private val diagnosticsSent = AtomicBoolean(false)

    /**
     * Order matters here: the throttler needs storage, the pipeline needs both, and bootstrap must
     * run last because it uses every field built above it.
     */
    init {
        this.uiChangeCallback = uiChangeCallback

        snapshot = SnapshotBuilder(
            sessionReplayLogger,
            viewCache,
            webViewManager,
            flutterViewManager,
            captureWebViews,
        )
        packer = EventPacker()
        // The pack option selects the packing function. Otherwise EventJson is used.
        packFn = if (internalOptions.pack) {
            PackedEventJson(packer)
        } else {
            EventJson(this)
        }
        // Starts from the constructor rate; onConfigChangedHandler swaps it for one built from the
        // resolved rate.
        sampler = Sampler(sampleRate)
        storage = EventStorage(this, context, sessionReplayLogger)
        bandwidthThrottler = BandwidthThrottler(this.bandwidthLimitBytes, storage, sessionReplayLogger)
        uploadPipeline = UploadPipeline(this, storage, sessionReplayDispatchers, sessionReplayLogger, bandwidthThrottler)
        sessionReplayServer = SessionReplayServer(sessionReplayLogger)
        remoteConfigServer = RemoteConfigServer(serverZone, sessionReplayLogger)
        // Seeded with a local default that has no privacy config and a sampling config built from
        // the constructor sample rate. Remote values reach onConfigChangedHandler through
        // ConfigChangedHandler.
        configManager = ConfigManager(
            apiKey,
            optOut,
            enableRemoteConfig,
            SessionReplayConfig(null, SamplingConfig(true, sampleRate.toDouble())),
            remoteConfigServer,
            storage,
            sessionReplayDispatchers,
            sessionReplayLogger,
        )

        // Starts network tracking, remote config, storage cleanup, flushing and the upload loops,
        // and calls start() when autoStart is set.
        bootstrap()
    }

    /**
     * Does nothing when the mask level is unchanged. Otherwise it stores the new config in
     * viewCache.a, evicts viewCache.c, and pushes the level to the Flutter manager only if its f
     * differs. It then requests a snapshot so the new masking shows in the replay without waiting
     * for a UI change. It is called from background tasks.
     */
    private fun applyPrivacyConfig(config: PrivacyConfig) {
        if (config.maskLevel == viewCache.a.maskLevel) return
        viewCache.a = config
        viewCache.c.evictAll()
        val maskLevel = config.maskLevel
        if (flutterViewManager.f != maskLevel) {
            flutterViewManager.f = maskLevel
            flutterViewManager.b.launch(
                flutterViewManager.c,
                block = ApplyFlutterMaskLevel(flutterViewManager, maskLevel),
            )
        }
        submitSnapshot()
    }

    fun attachAllListeners() {
        // Order: network listener, then the root-view subscription, then the root views that
        // already exist. A view reported both ways is harmless, because attachToView skips decor
        // views it already has. The network listener must come after bootstrap has created it.
        runCatching {
            startNetworkListener()
            Curtains.onRootViewsChangedListeners += onRootViewsChangedListener
            Curtains.rootViews.forEach {
                rootViewAdded(it)
            }
            application.get()?.registerActivityLifecycleCallbacks(this)
            application.get()?.apply {
                registerComponentCallbacks(this@SessionReplayInternal)
            }
        }.onFailure {
            // Rethrows cancellation so coroutine cancellation still propagates. Any other failure
            // is tracked and logged, and the remaining registrations are skipped.
            if (it is CancellationException) throw it
            Diagnostics.trackError(it, "startup")
            sessionReplayLogger.error(AttachFailedMessage(it))
        }
    }

    /**
     * Runs inside bootstrap, before attachAllListeners can call startNetworkListener. It seeds
     * bandwidthThrottler.a with the inverse of the checker's a() before any upload loop starts.
     */
    private fun attachNetworkListener() {
        unmeteredConnectivityChecker = UnmeteredConnectivityChecker(context, sessionReplayLogger)
        bandwidthThrottler.a = !unmeteredConnectivityChecker.a()
        unmeteredNetworkListener = UnmeteredNetworkListener(context, sessionReplayLogger)
        unmeteredNetworkListener.c = UnmeteredNetworkHandler(this)
    }

    fun attachToView(
        decorView: View,
        window: Window,
    ) {
        sessionReplayLogger.debug(AttachingMessage(decorView))
        // onViewUpdatedHandler returns true. A pre-draw listener that returned false would cancel
        // the frame, so every draw requests a snapshot and still proceeds.
        val preDrawListener = ViewTreeObserver.OnPreDrawListener { onViewUpdatedHandler() }
        val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { onViewUpdatedHandler() }
        val onTouchEventListener = getOnTouchEventListener()
        val stateData = ViewListeners(preDrawListener, globalLayoutListener, onTouchEventListener, window)

        // Decor views are kept once each, so repeated root-view notifications do not lead to
        // capturing the same window twice.
        if (!replayState.decorViews.contains(decorView)) {
            replayState.decorViews.add(decorView)
        }
        // Observers and the touch interceptor are registered only for a decor view with no stored
        // listeners; otherwise the listener objects created above go unused. The stored
        // ViewListeners keep the exact instances that were registered.
        if (!replayState.listeners.containsKey(decorView)) {
            replayState.listeners.put(decorView, stateData)
            decorView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            window.touchEventInterceptors.add(onTouchEventListener)
        }
    }

    private fun bootstrap() {
        // Recomputed here because deviceId or customSessionId may already differ from
        // construction-time values.
        sessionReplayId = getSessionReplayId()
        attachNetworkListener()
        configManager.fetchRemoteConfig(context, library, ConfigChangedHandler(this))
        storageCleanup()
        sessionReplayDispatchers.launch(FlushReplay(this))

        // The running flag is set before both loops launch, so they start in the running state.
        // shutdown clears it.
        uploadPipeline.running = true
        uploadPipeline.dispatchers.launch(ProcessRequests(uploadPipeline))
        val pipelineDispatchers = uploadPipeline.dispatchers
        // The upload loop is wrapped in RetryOnFailure and launched with the pipeline dispatchers'
        // a and b.
        pipelineDispatchers.a.launch(
            pipelineDispatchers.b,
            block = RetryOnFailure(ProcessUploads(uploadPipeline)),
        )

        if (autoStart) {
            start()
        }
    }

    /** Fetches a snapshot of the current view hierarchy to build a replay. */
    fun captureSnapshot() {
        // Every capture first passes all of shouldRecord's gates, so a stopped, opted-out or
        // sampled-out session never walks the view tree.
        if (!shouldRecord()) return

        // startTime becomes the event timestamp, and processSnapshot uses it to drop captures that
        // waited too long.
        val startTime = System.currentTimeMillis()
        val screenDimensions = getScreenDimensions()

        // Only decor views that RootViewFilter accepts are walked. An empty result still yields an
        // SR_ROOT node with no children.
        val rootViews = replayState.decorViews.filter { RootViewFilter.isCapturable(it) }

        val results = rootViews.map { view ->
            val deque = ArrayDeque<PendingView>()
            // Each window is walked separately, so an exception in one is caught and turned into a
            // failure Result instead of escaping to the listener that triggered the capture.
            try {
                deque.add(PendingView(view, null))
                var rootNode: ViewNode? = null
                // buildNext takes from the deque and may queue more pending views; the loop ends
                // when it is empty. The first node returned is the window's root.
                while (deque.isNotEmpty()) {
                    val node = snapshot.buildNext(deque)
                    if (rootNode == null) {
                        rootNode = node
                    }
                }
                // A walk that produced no node counts as a failure rather than an empty window.
                if (rootNode != null) Result.success(rootNode) else Result.failure(EmptySnapshotException())
            } catch (t: Throwable) {
                Diagnostics.trackError(t, "Snapshot.create")
                Result.failure(t)
            }
        }
        // One failed window discards the whole capture, so a partial tree is never stored. The
        // resubmit below lets the debouncer schedule another attempt.
        results.firstOrNull { it.isFailure }?.let {
            val elapsedTime = System.currentTimeMillis() - startTime
            sessionReplayLogger.error(SnapshotFailedMessage(it, elapsedTime))

            submitSnapshot()
            return
        }

        val width = screenDimensions.x
        val height = screenDimensions.y
        val rootId = ElementNode.newRootId()
        // All results are successes at this point, so this keeps every window's root in decor-view
        // order.
        val childNodes = results.mapNotNull { it.getOrNull() }
        childNodes.forEachIndexed { index, node ->
            node.c(ElementNode.newRootId())
            node.b(childNodes.getOrNull(index + 1)?.a())
        }
        // The window roots, after the c and b calls above, are wrapped in one synthetic SR_ROOT
        // node sized to the screen. Several windows, such as a dialog over an activity, therefore
        // form a single tree.
        val rootNode =
            ViewNode(
                rootId, SR_ROOT, false, null, 0, 0, 0.0f, width, height, 0, 0, null, null,
                childNodes.toMutableList(), false, null, 0.0f, 0.0f,
            )
        val elapsedTime = System.currentTimeMillis() - startTime
        val perfLogger = CaptureTimings.logger
        // Capture timing accumulates only while the timing logger logs at DEBUG.
        if (perfLogger != null && perfLogger.isLogging(Logger.LogMode.DEBUG)) {
            CaptureTimings.totalMs += elapsedTime.toFloat()
            CaptureTimings.captures++
        }
        sessionReplayLogger.debug(TreeCapturedMessage(elapsedTime))

        // Diffing, serialization and storage run off the main thread. Exceptions are caught inside
        // the task because an exception thrown in a submitted task would only be captured in its
        // unread Future.
        backgroundProcessor.submit {
            try {
                processSnapshot(rootNode, startTime, screenDimensions)
            } catch (t: Throwable) {
                Diagnostics.trackError(t, "submitSnapshot")
                sessionReplayLogger.error(t, ProcessingFailedMessage(t))
            }
        }
    }

    /**
     * A missing ActivityManager gives UNKNOWN, which keeps the previous lowMemoryMode instead of
     * clearing it.
     */
    private fun checkMemory() {
        val activityManager = application.get()?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val memoryMode = if (activityManager == null) {
            MemoryMode.UNKNOWN
        } else {
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            if (memoryInfo.lowMemory) MemoryMode.LOW else MemoryMode.OK
        }
        // LOW sets the mode, OK clears it, and UNKNOWN leaves it unchanged.
        lowMemoryMode = when (memoryMode) {
            MemoryMode.LOW -> true
            MemoryMode.OK -> false
            MemoryMode.UNKNOWN -> lowMemoryMode
        }
    }

    private fun createDiagnosticsSnapshot(): Diagnostics.Snapshot {
        // Memory metrics
        val runtime = Runtime.getRuntime()
        // The heap ceiling the runtime allows, as opposed to the currently allocated heap.
        val memoryLimit = runtime.maxMemory()
        // Ceiling minus used heap. For example, a max of 256 MB with 100 MB allocated and 40 MB
        // free means 60 MB used and 196 MB remaining.
        val memoryRemaining = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())

        // Storage metrics
        val currentStorageBytes = storage.size()
        val limitStorageBytes = storageLimitBytes
        // 45,000,000 bytes stored against a 100,000,000 limit gives 45.0. A zero limit reports 0.0
        // instead of dividing by zero.
        val percentageUsed = if (limitStorageBytes > 0L) {
            (currentStorageBytes.toDouble() / limitStorageBytes) * 100.0
        } else {
            0.0
        }

        // Privacy and configuration
        val snapshot = Diagnostics.Settings(
            getResolvedSampleRate(),
            viewCache.a.maskLevel?.name ?: "unknown",
            lowMemoryMode,
            storageLimitBytes,
            bandwidthThrottler.b,
        )

        // Device context
        val apiVersion = Build.VERSION.SDK_INT
        // Reads the lazily detected emulator flag.
        val deviceFlag = Emulator.detected.value

        // Reads every stored entry to count its items, so the cost grows with the amount of queued
        // data.
        var totalQueuedItems = 0L
        for (key in storage.keys()) {
            totalQueuedItems += (storage.read(key)?.size ?: 0)
        }

        // Network activity metrics
        val evaluationCount = uploadPipeline.evaluations.get().takeIf { it > 0L }
        // The evaluation count above is reported as null when zero; these counters are reported as
        // they are.
        val uploadSuccessCount = uploadPipeline.successes.get()
        val uploadErrorCount = uploadPipeline.errors.get()

        // Last error from static storage
        val lastAgentError = Diagnostics.lastError

        // Bandwidth throttling
        val throttled = bandwidthThrottler.a()
        // Throttle event count as held by the throttler.
        val throttleEvents = bandwidthThrottler.e

        return Diagnostics.Snapshot(
            customSessionId,
            library,
            apiVersion,
            deviceFlag,
            qualityProfile.name,
            hardwareInfo.a,
            hardwareInfo.b,
            hardwareInfo.c,
            hardwareInfo.d,
            Build.MANUFACTURER,
            snapshot,
            currentStorageBytes,
            percentageUsed,
            memoryLimit,
            memoryRemaining,
            totalQueuedItems,
            evaluationCount,
            uploadSuccessCount,
            uploadErrorCount,
            lastAgentError,
            throttled,
            throttleEvents,
        )
    }

    /** Detaches all SDK listeners. */
    fun detachAllListeners() {
        // Mirrors attachAllListeners. Failures are tracked but not logged as errors, and
        // cancellation is rethrown.
        runCatching {
            stopNetworkListener()
            Curtains.onRootViewsChangedListeners -= onRootViewsChangedListener
            for (decorView in replayState.decorViews) {
                replayState.detach(decorView)
            }
            application.get()?.unregisterComponentCallbacks(this)
            application.get()?.unregisterActivityLifecycleCallbacks(this)
        }.onFailure {
            if (it is CancellationException) throw it
            Diagnostics.trackError(it, "detach all listeners")
        }
    }

    private fun detachFromView(decorView: View) {
        // Called when Curtains reports a root view removal. The listener removal itself is done by
        // replayState.detach.
        sessionReplayLogger.debug(DetachingMessage(decorView))

        replayState.detach(decorView)
    }

    /**
     * Closes the full-snapshot gate and asks the upload pipeline to discard queued replay events.
     */
    private fun discardQueuedReplay() {
        // Closing the gate under the lock means gated events, such as incremental snapshots and
        // log records, are dropped until a new full snapshot reopens it. This runs on the
        // background executor from setOptOut and setDeviceId.
        synchronized(replayState) {
            replayState.hasFullSnapshot = false
        }

        // The DISCARD request is queued behind any writes already sent, so the pipeline handles it
        // in order with them.
        uploadPipeline.requests.trySend(PipelineRequest(PipelineAction.DISCARD, null))
    }

    /**
     * Uses the null-preserving Gson instance, so removed-attribute markers survive.
     */
    fun eventToJson(event: ReplayEvent): String = gson.toJson(event)

    /**
     * Generates a Meta and a FullSnapshot event.
     */
    private fun fullSnapshot(
        viewNodeTree: ViewNode,
        screenSize: Point,
        timestamp: Long,
    ) {
        // Always runs for the first capture, after a gate reset, or after a screen size change;
        // see processSnapshot.
        sessionReplayLogger.debug(FullSnapshotMessage)

        // The Meta event takes sequence n and the full snapshot n+1, so the two are stored in that
        // order. The href is built from the package name.
        val meta =
            MetaEvent(
                screenSize.x,
                screenSize.y,
                timestamp,
                "android://${context.packageName}",
                snapshotSequence.incrementAndGet(),
            )

        sessionReplayLogger.debug(MetaEventMessage(this, meta))

        // reset image and attribute tracking
        existingImageIdentifiers.clear()
        // Both trackers restart so this snapshot re-emits every image and rebuilds the attribute
        // baseline that later incremental snapshots diff against.
        previousSnapshotAttributes.clear()

        val images = mutableListOf<EncodedImage>()
        // The true flag and the passed map let the transformer fill previousSnapshotAttributes
        // with every node's attributes.
        val stringifiedNodeTree = transformer.transform(viewNodeTree, images, true, previousSnapshotAttributes)

        // Deduplicates by image identifier: two nodes showing the same image produce one CSS rule,
        // and the identifier is remembered for incremental snapshots.
        val imageAdditions =
            images.mapNotNull { image ->
                if (!existingImageIdentifiers.contains(image.a)) {
                    existingImageIdentifiers.add(image.a)
                    NodeTransformer.imageCss(image.b, image.a)
                } else {
                    null
                }
            }.joinToString("\n")

        val vnt: SerializedNode

        if (internalOptions.transform) {
            // The style element gets id 1, which incrementalSnapshot uses as the parent when it
            // adds CSS text nodes for images first seen later.
            val styleElement = ElementNode(1, "style", null, listOf(TextNode(imageAdditions, NodeIds.next())))

            val headElement = ElementNode(NodeIds.next(), "head", null, listOf(styleElement))

            // The body takes ElementNode.bodyId(), the same parent that incremental additions
            // without a parent attach to.
            val bodyElement = ElementNode(ElementNode.bodyId(), "body", null, listOf(stringifiedNodeTree))

            vnt = ElementNode(NodeIds.next(), "html", null, listOf(headElement, bodyElement))
        } else {
            vnt = viewNodeTree
        }
        // The trailing NodeIds.next() is taken after all ids in the tree above have been assigned.
        val fullSnapshotBlock = FullSnapshotEvent(vnt, timestamp, snapshotSequence.incrementAndGet(), NodeIds.next())

        // Payloads are logged only when both logPayloads and pack are set.
        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(fullSnapshotBlock))
        }

        val shouldLogDiagnostics: Boolean
        // Storing, recording the screen size and claiming the diagnostics flag happen under one
        // lock, so onConfigurationChanged and discardQueuedReplay see a consistent state. Storing
        // the pair together lets the FullSnapshot open the gate for itself.
        synchronized(replayState) {
            storeEventsForSession(listOf(meta, fullSnapshotBlock))
            replayState.screenSize = screenSize
            shouldLogDiagnostics = diagnosticsSent.compareAndSet(false, true)
        }

        // The diagnostics task is scheduled outside the lock; it runs after DIAGNOSTICS_DELAY_MS.
        if (shouldLogDiagnostics) {
            logDiagnosticsSnapshot()
        }
    }

    private fun getOnTouchEventListener(): OnTouchEventListener {
        // A new TouchSnapshotListener for each attached window, bound to this instance.
        return TouchSnapshotListener(this)
    }

    fun getResolvedCaptureEnabled(): Boolean {
        // Capture stays enabled until a remote sampling config says otherwise.
        return remoteSamplingConfig?.captureEnabled ?: true
    }

    private fun getResolvedPrivacyConfig(): PrivacyConfig {
        // Precedence is remote mask level, then the local config, then MEDIUM. So a local null
        // with no remote value resolves to MEDIUM.
        val resolvedMaskLevel = remotePrivacyConfig?.maskLevel
            ?: privacyConfig.maskLevel
            ?: MaskLevel.MEDIUM
        return PrivacyConfig(resolvedMaskLevel)
    }

    fun getResolvedSampleRate(): Double {
        // The remote rate wins over the constructor rate whenever a remote sampling config exists.
        return remoteSamplingConfig?.sampleRate ?: sampleRate.toDouble()
    }

    private fun getScreenDimensions(): Point {
        // Query the current device display size at runtime.
        val screenSize = Point()
        // API 30 and above read the current window metrics bounds; older versions use the
        // display's real size. Both include system bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            screenSize.x = bounds.width()
            screenSize.y = bounds.height()
        } else {
            // Use deprecated API cautiously when R not available
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(screenSize)
        }
        return screenSize
    }

    /**
     * An explicit serverUrl overrides any zone. Otherwise the EU zone picks the EU endpoint, and
     * every other zone, including null, picks the default one.
     */
    fun getServerUrl(serverZone: ServerZone?): String =
        if (serverUrl != null) {
            serverUrl!!
        } else if (serverZone == ServerZone.EU) {
            "https://api-sr.eu.amplitude.com/sessions/v2/track"
        } else {
            "https://api-sr.amplitude.com/sessions/v2/track"
        }

    private fun getSessionReplayId(): String? {
        // Device "abc" with session 1700 gives "abc/1700". Without a device id there is no replay
        // id, so getSessionReplayProperties returns an empty map.
        if (deviceId != null) {
            val sessionId = customSessionId
            return "$deviceId/$sessionId"
        }
        return null
    }

    /**
     * Generate subsequent Update events that capture only the difference since the last one.
     */
    private fun incrementalSnapshot(
        viewNodeTree: ViewNode,
        timestamp: Long,
    ) {
        // Without a previous tree there is nothing to diff against. processSnapshot already routes
        // that case to fullSnapshot.
        val previousViewTree = replayState.lastTree ?: return
        val previousViewTreeNodes = listOf(previousViewTree)
        val images = mutableListOf<EncodedImage>()

        // Works on a copy, so the baseline changes only if an event is actually stored at the end;
        // both early returns leave it untouched.
        val currentSnapshotAttributes = previousSnapshotAttributes.toMutableMap()

        sessionReplayLogger.debug(IncrementalSnapshotMessage)

        val diffResult = DiffResult()
        // The diff fills diffResult with added nodes, removed nodes and before/after pairs whose
        // attributes differ.
        TreeDiff.diff(previousViewTreeNodes, listOf(viewNodeTree), diffResult)

        val additions = diffResult.additions
        val removalIds = diffResult.removals
        val attributeChanges = diffResult.changes

        // When nothing changed, nothing is stored. processSnapshot still replaces lastTree
        // afterwards.
        if (additions.isEmpty() && removalIds.isEmpty() && attributeChanges.isEmpty()) {
            sessionReplayLogger.debug(NoViewChangedMessage)

            return
        }

        val additionVnts =
            additions.map { node ->
                val vnt: SerializedNode =
                    if (internalOptions.transform) {
                        transformer.transform(node, images, false, currentSnapshotAttributes)
                    } else {
                        currentSnapshotAttributes[node.a()] = NodeTransformer.attributes(node, images)
                        node
                    }
                // Additions without a parent attach to ElementNode.bodyId(), the same id used for the body
                // element of a transformed full snapshot.
                val parentId: Int = node.s() ?: ElementNode.bodyId()

                // it's okay for a nextId to be null
                val nextId = node.r()
                // Each added node is sent with its parent id and its r() value as the next id,
                // which may be null.
                AddedNode(vnt, parentId, nextId)
            }

        // Removed nodes leave the working attribute map, so a later re-added node with the same id
        // is diffed against nothing.
        val removalRequests =
            removalIds.map { node ->
                currentSnapshotAttributes.remove(node.a())
                RemovedNode(node.a(), node.s())
            }

        val updateRequestList = mutableListOf<AttributeChange>()
        // A node missing from the baseline has its previous map rebuilt from the before node. A
        // throwaway image list keeps that node's images from being emitted again.
        attributeChanges.forEach { (before, after) ->
            val previousAttributeMap: Map<String, Any?> =
                previousSnapshotAttributes[after.a()] ?: NodeTransformer.attributes(before, mutableListOf<EncodedImage>())
            val nextAttributeMap = NodeTransformer.attributes(after, images)

            val attributes = LinkedHashMap<String, Any?>()

            // Only keys whose value differs are sent. With previous {color: red, alpha: 1} and
            // next {color: blue, alpha: 1}, just color is sent.
            nextAttributeMap.forEach { (key, value) ->
                if (previousAttributeMap[key] != value) {
                    attributes[key] = value
                }
            }

            // Keys that had a non-null value and are now absent are sent as null. So previous
            // {color: red, alpha: 1} with next {color: blue} yields {color: blue, alpha: null}. A
            // key that was already null and is now absent is not sent.
            val keysToDelete = previousAttributeMap.filterValues { it != null }.keys - nextAttributeMap.keys
            keysToDelete.forEach {
                attributes[it] = null
            }

            // The working map takes the full new attributes even if no key changed, keeping the
            // baseline aligned with the current tree.
            currentSnapshotAttributes[after.a()] = nextAttributeMap

            if (attributes.isNotEmpty()) {
                updateRequestList.add(AttributeChange(after.a(), attributes))
            }
        }

        // Images first seen in this pass become CSS text nodes under id 1, the style element of a
        // transformed full snapshot. Already emitted identifiers are skipped.
        val imageAnnotatedNodes =
            images.mapNotNull { i ->
                if (!existingImageIdentifiers.contains(i.a)) {
                    existingImageIdentifiers.add(i.a)
                    val nodeId = NodeIds.next()
                    val contents = NodeTransformer.imageCss(i.b, i.a)
                    AddedNode(
                        TextNode(contents, nodeId),
                        1,
                        null,
                    )
                } else { null }
            }

        // The diff can report nodes that serialize to no visible change. In that case nothing is
        // stored and the baseline keeps its old values.
        if (additionVnts.isEmpty() && removalRequests.isEmpty() && updateRequestList.isEmpty() && imageAnnotatedNodes.isEmpty()) {
            sessionReplayLogger.debug(NoAttributeChangedMessage)

            return
        }
        // New image rules are appended after the node additions in the same mutation.
        val incrementalSnapshot = MutationData(
            additionVnts + imageAnnotatedNodes,
            removalRequests,
            updateRequestList,
        )

        // The timestamp is the capture start time, not the processing time.
        val v1IncrementalSnapshotBlock =
            IncrementalSnapshotEvent(
                incrementalSnapshot,
                timestamp,
                snapshotSequence.incrementAndGet(),
            )

        if (internalOptions.logPayloads && internalOptions.pack) {
            logger?.debug(prettyGson.toJson(v1IncrementalSnapshotBlock))
        }

        // Called without the replayState lock, unlike the full snapshot path.
        storeEventsForSession(listOf(v1IncrementalSnapshotBlock))

        // The baseline becomes the working copy only after storing, so the next diff starts from
        // what was last sent.
        previousSnapshotAttributes.clear()
        previousSnapshotAttributes.putAll(currentSnapshotAttributes)
    }

    private fun isSessionIdValid(): Boolean {
        val sessionReplayId = customSessionId
        // "123" is valid, "0" and "-5" are not, "abc" is valid as a custom ID, and "" is not. The
        // -1 that getSessionId returns for non-numeric IDs is itself invalid.
        val sessionId = sessionReplayId.toLongOrNull()

        return if (sessionId != null) {
            // Numeric session IDs must be positive
            sessionId > 0
        } else {
            // For custom session IDs, ensure they have a length greater than 0
            sessionReplayId.isNotEmpty()
        }
    }

    /**
     * Captures and stores diagnostic metrics once, shortly after the first full snapshot of a session.
     */
    private fun logDiagnosticsSnapshot() {
        // Runs DIAGNOSTICS_DELAY_MS (1,000 ms) after the first full snapshot. shouldRecord is
        // checked again at run time, because the session may have stopped, opted out or changed
        // during the delay.
        backgroundProcessor.schedule({
            try {
                if (!shouldRecord()) return@schedule

                val diagnostics = createDiagnosticsSnapshot()
                // The sequence number is taken when the task runs, so it can fall after events
                // stored during the delay.
                storeEventsForSession(listOf(DiagnosticsEvent(System.currentTimeMillis(), snapshotSequence.incrementAndGet(), DiagnosticsData(diagnostics))))
            } catch (t: Throwable) {
                sessionReplayLogger.error(t, DiagnosticsFailedMessage(t))
            }
        }, DIAGNOSTICS_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    fun logRRMobileViewNodeHierarchy(rootNode: ViewNode) {
        // Recursive, so stack depth equals tree depth.
        fun traverseNode(node: ViewNode, depth: Int = 0): String {
            // Depth 0 has no prefix, depth 1 gives "|-- ", and depth 2 gives "|  |-- ".
            val prefix = if (depth > 0) "|  ".repeat(depth - 1) + "|-- " else ""
            val line = prefix + "- " + node.y() + " (id: " + node.q() +
                ", width: " + node.z() + ", height: " + node.j() + ")"
            val children = node.f().joinToString("\n") { traverseNode(it, depth + 1) }
            return if (children.isNotEmpty()) line + "\n" + children else line
        }

        val hierarchyString = traverseNode(rootNode)
        sessionReplayLogger.debug(NodeTreeMessage(hierarchyString))
    }

    /**
     * Prints the view hierarchy recursively.
     *
     * @param rootView The root view to start printing from.
     */
    fun logViewHierarchy(rootView: View) {
        fun traverseViewHierarchy(view: View, depth: Int = 0): String {
            // Indents with one "|  " per level and no branch marker, unlike the ViewNode variant
            // above.
            val line = "|  ".repeat(depth) + "- " + view.javaClass.simpleName + " (id: " + view.id +
                ", visible: " + (view.visibility == View.VISIBLE) + ")"
            val children = if (view is ViewGroup) {
                (0 until view.childCount).joinToString("\n") { traverseViewHierarchy(view.getChildAt(it), depth + 1) }
            } else {
                ""
            }
            return if (children.isNotEmpty()) line + "\n" + children else line
        }

        val hierarchyString = traverseViewHierarchy(rootView)
        sessionReplayLogger.debug(ViewHierarchyMessage(hierarchyString))
    }

    fun onConfigChangedHandler(
        oldConfig: SessionReplayConfig,
        newConfig: SessionReplayConfig,
    ) {
        // Privacy is re-applied only when the mask level differs between the two configs. The
        // remote value is stored inside the background task, so applyPrivacyConfig reads it on the
        // same thread.
        if (oldConfig.privacyConfig?.maskLevel != newConfig.privacyConfig?.maskLevel) {
            backgroundProcessor.submit {
                remotePrivacyConfig = newConfig.privacyConfig
                applyPrivacyConfig(getResolvedPrivacyConfig())
            }
        }
        // Unlike the privacy path, sampling is replaced on the calling thread on every call, even
        // when it is unchanged.
        remoteSamplingConfig = newConfig.samplingConfig
        // Rebuilt from the resolved rate, which falls back to the constructor rate when the remote
        // config has none.
        sampler = Sampler(getResolvedSampleRate())
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        // Each resume calls a() on both embedded-view managers; onConfigurationChanged does the
        // same on a size change.
        flutterViewManager.a()
        webViewManager.a()
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) = Unit

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val screenSize = getScreenDimensions()
        // only react when the screen size actually changed
        val previousSize: Point?
        synchronized(replayState) {
            // The size recorded by the last full snapshot, read under the lock that fullSnapshot
            // writes it under.
            previousSize = replayState.screenSize
        }

        // Same width and height means nothing to do. Before any full snapshot the stored size is
        // null, so the managers are always notified.
        if (previousSize != null && previousSize.x == screenSize.x && previousSize.y == screenSize.y) return

        flutterViewManager.a()
        webViewManager.a()
    }

    /**
     * Low memory is handled only through onTrimMemory.
     */
    override fun onLowMemory() {}

    override fun onTrimMemory(level: Int) {
        // Once in low memory mode nothing more is checked here. The mode is left only in
        // resetSessionReplaySession.
        if (lowMemoryMode) return
        // Every level at or above TRIM_MEMORY_RUNNING_CRITICAL passes, including UI_HIDDEN and the
        // background levels, and each triggers a fresh memory check.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            checkMemory()
            if (lowMemoryMode) {
                // entered low memory mode: drop cached view data
                sessionReplayLogger.warn(LowMemoryMessage)

                // The eviction is queued behind earlier background tasks instead of running on the
                // callback thread.
                backgroundProcessor.submit {
                    viewCache.c.evictAll()
                }
            }
        }
    }

    private fun onViewUpdatedHandler(): Boolean {
        // Every pre-draw and layout pass only enqueues a request; the debouncer decides when a
        // capture actually runs.
        submitSnapshot()
        return true
    }

    /**
     * Depth-first over the whole tree, calling a(viewCache, sessionReplayLogger) on every node,
     * parents before children. Recursion depth matches tree depth.
     */
    private fun postProcessSnapshot(viewNodeTree: ViewNode) {
        viewNodeTree.a(viewCache, sessionReplayLogger)
        // Recursively process child nodes
        viewNodeTree.f().forEach { childNode ->
            postProcessSnapshot(childNode)
        }
    }

    private fun processSnapshot(
        viewNodeTree: ViewNode,
        startTime: Long,
        screenSize: Point,
    ) {
        // check if this snapshot should continue based on the current elapsed time.
        val elapsedTime = System.currentTimeMillis() - startTime
        sessionReplayLogger.debug(ProcessingMessage(elapsedTime))

        // A capture started at t and processed at t+600 ms is dropped without a retry; the next UI
        // change requests a new one.
        if (elapsedTime > 500L) {
            sessionReplayLogger.debug(SnapshotTooOldMessage(elapsedTime))

            return
        }
        postProcessSnapshot(viewNodeTree)

        // Performance metrics
        if (CaptureTimings.logger?.isLogging(Logger.LogMode.DEBUG) == true) {
            // Timing statistics are collected only while the timing logger is at DEBUG.
            CaptureTimings.add(viewNodeTree)

            // Every 50th processed capture logs up to the five slowest node types.
            if (++CaptureTimings.processed % 50 == 0) {
                val sortedNodes =
                    CaptureTimings.byType.values
                        .sortedWith(SlowestFirst())
                CaptureTimings.logger?.debug(SlowestTypesMessage)

                for (index in 0 until minOf(5, sortedNodes.size)) {
                    val stats = sortedNodes[index]
                    // Average time per type is total over count, so 120 over 40 gives 3.
                    val avgTime = stats.b / stats.c
                    CaptureTimings.logger?.debug(TypeTimingsMessage(stats, avgTime))
                }
            }
        }

        // Check if the state indicates a full snapshot is needed
        if (replayState.lastTree != null && replayState.hasFullSnapshot && replayState.screenSize == screenSize) {
            // Incremental only when a previous tree exists, the gate is open and the size matches;
            // Point equality compares x and y.
            incrementalSnapshot(viewNodeTree, startTime)
        } else {
            // Anything else gets a full snapshot, so rotating from 1080x2400 to 2400x1080 starts
            // over with a fresh baseline.
            fullSnapshot(viewNodeTree, screenSize, startTime)
        }

        // Updated on both paths and even when the diff was empty, so the next diff is against the
        // latest capture.
        replayState.lastTree = viewNodeTree
    }

    /**
     * Records a user-triggered log entry into the session replay stream.
     *
     * @param level The log level
     * @param message The log message
     * @param timestamp The timestamp in milliseconds since Unix epoch
     */
    fun recordLog(
        level: RecordLogLevel,
        message: String?,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        // The recording checks run on the calling thread; the counting and storing happen on the
        // background executor.
        if (!shouldRecord()) return

        backgroundProcessor.submit {
            // Maintain a single reset-able counter keyed by the current log identifier.
            val currentId = LogIdentifier(customSessionId, deviceId)
            // LogIdentifier pairs the session and device IDs, so changing either starts a new
            // count.
            if (lastLogIdentifier != currentId) {
                // identifier changed -> reset counter for new session/user
                recordLogCount.set(0)
                lastLogIdentifier = currentId
            }

            // The count is checked before it is incremented. With a threshold of 3, the first
            // three records are stored (counts 0, 1, 2) and the fourth sees 3 and is dropped.
            if (recordLogCount.getAndIncrement() >= recordLogOptions.logCountThreshold) {
                sessionReplayLogger.debug(LogLimitMessage(this))

                return@submit
            }

            // The message is truncated to maxMessageLength characters, and a null message is
            // stored as the text "null".
            val preparedMessage = message?.take(recordLogOptions.maxMessageLength) ?: "null"

            val payload = ConsolePayload(
                level.rawValue,
                listOf(preparedMessage),
            )
            val plugin = ConsolePluginData(payload)

            // Plugin events are gated, so log records made before the first full snapshot of a
            // session are dropped.
            storeEventsForSession(
                listOf(
                    PluginEvent(
                        timestamp,
                        plugin,
                        snapshotSequence.incrementAndGet(),
                    ),
                ),
            )
        }
    }

    /**
     * Resets all the necessary details regarding the session replay details.
     */
    private fun resetSessionReplaySession() {
        // Lets the new session send its own diagnostics after its first full snapshot.
        diagnosticsSent.set(false)

        // This is the only place low memory mode is cleared: a new session re-checks memory and
        // resumes if the device has recovered.
        if (lowMemoryMode) {
            checkMemory()
            if (!lowMemoryMode) {
                sessionReplayLogger.warn(MemoryRecoveredMessage)
            }
        }
        // Embedded views from the old session are cleared on each manager's b with its c.
        webViewManager.b.launch(
            webViewManager.c,
            block = ClearEmbeddedViews(webViewManager),
        )
        flutterViewManager.b.launch(
            flutterViewManager.c,
            block = ClearEmbeddedViews(flutterViewManager),
        )
        // Remote config is fetched again on every session change.
        configManager.fetchRemoteConfig(context, library, ConfigChangedHandler(this))
        storageCleanup()
        sessionReplayId = getSessionReplayId()
        // Closing the gate makes processSnapshot take the full path for the new session and drops
        // gated events until that snapshot is stored.
        synchronized(replayState) {
            replayState.hasFullSnapshot = false // fetch a new FullSnapshot before issuing an incremental update
        }
        sessionReplayDispatchers.launch(FlushReplay(this))
        // Capture is requested only when recording is allowed now. Otherwise the next start or
        // opt-in triggers it.
        if (isStarted.get() && shouldRecord()) {
            submitSnapshot()
        }
    }

    /**
     * Views without a phone window are ignored.
     */
    private fun rootViewAdded(view: View) {
        view.phoneWindow?.apply {
            // An attach count of 0 means the window has not been attached yet, so attaching waits
            // for the decor view to be ready instead of peeking at one that may not exist.
            if (view.windowAttachCount == 0) {
                // the decor view isn't ready yet; attach once it is
                onDecorViewReady { peekDecorView()?.let { attachToView(it, this@apply) } }
            } else {
                peekDecorView()?.let { attachToView(it, this@apply) }
            }
        }
    }

    /**
     * peekDecorView does not create a decor view, so a window that never had one is skipped.
     */
    private fun rootViewRemoved(view: View) {
        view.phoneWindow?.apply {
            peekDecorView()?.let {
                detachFromView(it)
            }
        }
    }

    fun getCustomSessionId(): String = customSessionId

    /**
     * Sets the Session Replay session ID.
     * <p>
     * This allows you to specify the session ID to use for the Session Replay recording.
     *
     * @param customSessionId The session ID to set.
     */
    fun setCustomSessionId(customSessionId: String) {
        // Setting the current ID again does nothing; any different value, including an invalid
        // one, resets the session.
        val updatedSessionId =
            if (customSessionId != this.customSessionId) {
                customSessionId
            } else null

        updatedSessionId?.let {
            this.customSessionId = it
            resetSessionReplaySession()
        }
    }

    fun getDeviceId(): String? = deviceId

    /**
     * Sets the device ID for the current session replay.
     * When the device ID becomes null, queued replay data is discarded.
     *
     * @param deviceId The new device ID to set. Can be null.
     */
    fun setDeviceId(deviceId: String?) {
        // A repeated value is a no-op, so neither a discard nor a reset happens.
        if (deviceId == this.deviceId) return
        this.deviceId = deviceId

        // Losing the device ID discards queued events on the background executor, and shouldRecord
        // then refuses to record.
        if (deviceId == null) {
            backgroundProcessor.submit {
                // clear pre-deviceId replay.
                discardQueuedReplay()
            }
        }

        // Runs for every real change, null or not, and recomputes the replay ID.
        resetSessionReplaySession()
    }

    fun getLogger(): Logger? = logger

    /**
     * Sets the logger used by this SessionReplay instance.
     * This method allows you to customize the logging behavior of the SessionReplay module.
     *
     * @param logger The Logger instance to be used for logging within this module.
     *               This can be null to disable logging.
     */
    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    fun getOptOut(): Boolean = optOut

    /**
     * Sets the opt-out status for the current session replay.
     * When opt-out is enabled, any queued replay data is discarded.
     * When opt-out is disabled while started, a new snapshot is requested.
     *
     * @param optOut A boolean indicating whether to opt out of replay recording.
     */
    fun setOptOut(optOut: Boolean) {
        // A repeated value is a no-op. optOut is volatile, so background tasks see the change.
        if (this.optOut == optOut) return
        this.optOut = optOut

        // Opting in does not discard anything. It only requests a snapshot when already started;
        // the closed gate keeps incremental events out until a full snapshot.
        if (optOut) {
            backgroundProcessor.submit {
                discardQueuedReplay()
            }
        } else if (isStarted.get()) {
            submitSnapshot()
        }
    }

    fun getPrivacyConfig(): PrivacyConfig = privacyConfig

    /**
     * Sets the local privacy config and re-applies the resolved one.
     */
    fun setPrivacyConfig(newConfig: PrivacyConfig) {
        // a remote config masking level takes precedence over this value
        this.privacyConfig = newConfig

        // The local config is stored immediately but applied on the background executor. A remote
        // mask level still wins, and the warning makes that visible.
        backgroundProcessor.submit {
            if (remotePrivacyConfig?.maskLevel != null) {
                sessionReplayLogger.logger?.warn("[SessionReplay] RemoteConfig masking level is taking precedence.")
            }
            applyPrivacyConfig(getResolvedPrivacyConfig())
        }
    }

    /**
     * Sets the server URL for this replay configuration.
     * This method updates the internal server URL to the specified value.
     *
     * @param serverUrl The new server URL to be used for replay data.
     */
    fun setServerUrl(serverUrl: String) {
        // Affects later getServerUrl calls only.
        this.serverUrl = serverUrl
    }

    fun setSessionAndDeviceId(
        sessionId: Long? = null,
        deviceId: String? = null,
    ) {
        // Null arguments mean "keep". So, unlike setDeviceId, this cannot clear the device ID.
        // Passing session 42 while it is already "42" counts as no change.
        val normalizedSessionId = sessionId?.toString()?.takeIf { it != customSessionId }
        normalizedSessionId?.let {
            customSessionId = it
        }

        val updated = deviceId?.takeIf { it != this.deviceId }?.also {
            this.deviceId = it
        }

        // Both values can change in one call but cause a single reset.
        val changed = normalizedSessionId != null || updated != null
        if (!changed) return

        resetSessionReplaySession()
    }

    /**
     * Sets the session ID.
     *
     * @param sessionId The session ID to set.
     */
    fun setSessionId(sessionId: Long) {
        // The number becomes its text form, so 0 is stored but later fails isSessionIdValid.
        setCustomSessionId(sessionId.toString())
    }

    /**
     * Determines if the SessionReplay should record the current replay.
     * <p>
     * It returns `false` if any of the following conditions are met:
     * - Recording has not been started.
     * - Low memory mode is active.
     * - Capture is disabled by the remote sampling config.
     * - OptOut is true.
     * - {@link deviceId} is `null`.
     * - The session ID is not valid.
     * - The sampler excludes the current session.
     * <p>
     * Otherwise, it returns `true`.
     *
     * @return `true` if the current replay should be recorded, `false` otherwise.
     */
    fun shouldRecord(): Boolean {
        // check to make sure we're started first before anything else

        if (!isStarted.get()) {
            sessionReplayLogger.debug(NotStartedMessage(this))

            return false
        }

        if (lowMemoryMode) {
            sessionReplayLogger.debug(LowMemoryNotRecordingMessage(this))

            return false
        }

        if (!getResolvedCaptureEnabled()) {
            sessionReplayLogger.debug(CaptureDisabledMessage(this))

            return false
        }

        // The opt-out message is logged only for a valid session ID, which avoids logging it for a
        // session that would be rejected anyway.
        if (optOut) {
            if (isSessionIdValid()) {
                sessionReplayLogger.debug(OptedOutMessage(this))
            }

            return false
        }

        if (deviceId == null) {
            sessionReplayLogger.debug(NoDeviceIdMessage)

            return false
        }

        // The only check logged as an error, and it comes after the device ID check.
        if (!isSessionIdValid()) {
            sessionReplayLogger.error(InvalidSessionIdMessage)

            return false
        }

        // Sampling is checked last and keyed by the current session ID text.
        val validSession = sampler.isSampled(customSessionId)
        if (!validSession) {
            sessionReplayLogger.debug(SampledOutMessage(this))
        }
        return validSession
    }

    fun shutdown() {
        sessionReplayLogger.logger?.debug("shutdown")
        detachAllListeners()
        // Both channels are cancelled before running is cleared, so no more writes, flushes or
        // discards are accepted.
        uploadPipeline.uploads.cancel()
        uploadPipeline.requests.cancel()
        uploadPipeline.running = false
        viewCache.a()
        // Cancels this object's coroutine scope; the background executor is not touched here.
        cancel() // cancel the SessionReplay scope
    }

    /**
     * Tells the SessionReplay instance to start collecting view hierarchy snapshots.
     */
    fun start() {
        // Main.immediate runs StartRecording without a redispatch when already on the main thread.
        launch(Dispatchers.Main.immediate, block = StartRecording(this))
    }

    /**
     * Tells the SessionReplay instance to stop collecting view hierarchy snapshots.
     */
    fun stop() {
        launch(Dispatchers.Main.immediate, block = StopRecording(this))
    }

    private fun startNetworkListener() {
        // Relies on bootstrap having created the listener during construction.
        unmeteredNetworkListener.b()
    }

    private fun stopNetworkListener() {
        // Guarded because the lateinit field may not exist if construction failed before
        // bootstrap.
        if (::unmeteredNetworkListener.isInitialized) {
            unmeteredNetworkListener.c()
        }
    }

    /**
     * Schedules a storage cleanup on the session replay dispatcher.
     */
    private fun storageCleanup() {
        // Queued on the replay dispatchers, so it runs asynchronously after the caller returns.
        sessionReplayDispatchers.launch(CleanUpStorage(this))
    }

    /**
     * Stores the provided list of replay events for a specific session.
     */
    fun storeEventsForSession(events: List<ReplayEvent>) {
        // Only opt-out is checked here; callers are expected to have checked shouldRecord.
        if (optOut) {
            return
        }

        // drop gated events until after a full snapshot
        val eventsToStore = mutableListOf<ReplayEvent>()

        // With the gate closed, [Meta, FullSnapshot] stores both, because Meta is not gated and
        // the FullSnapshot opens the gate. A lone IncrementalSnapshot, Plugin or Custom event is
        // dropped.
        for (event in events) {
            // a full snapshot opens the gate
            if (!replayState.hasFullSnapshot && event.code() == EventType.FullSnapshot.code()) {
                // The gate stays open until discardQueuedReplay or a session reset closes it.
                replayState.hasFullSnapshot = true
            }

            // check the [replayState.hasFullSnapshot] flag to see if we're allowed to add anything
            // if the [set] contains the type of event, just continue (essentially dropping them)
            if (!replayState.hasFullSnapshot && GATED_UNTIL_FULL_SNAPSHOT.contains(event.code())) continue

            // Events keep their original order.
            eventsToStore.add(event)
        }

        // Opt-out is checked again because it can change while the loop runs. trySend does not
        // suspend, and its result is not checked.
        if (eventsToStore.isNotEmpty() && !optOut) {
            eventsToStore.forEach { uploadPipeline.requests.trySend(PipelineRequest(PipelineAction.WRITE, it)) }
        }
    }

    /**
     * Stores the provided list of replay events for a specific session on a background queue.
     */
    fun storeEventsForSessionInBackgroundQueue(events: List<ReplayEvent>) {
        // bail-out as quickly as possible
        if (!shouldRecord()) return

        // shouldRecord is checked on the caller's thread, but storeEventsForSession itself only
        // rechecks opt-out when the task runs.
        backgroundProcessor.submit { storeEventsForSession(events) }
    }

    /**
     * Submits a snapshot request to the debouncer.
     */
    fun submitSnapshot() {
        // trySend never blocks the main-thread listeners that call this.
        debouncer.requests.trySend(CaptureSnapshotRequest(this))
    }

    /**
     * Requests a flush of the queued replay events.
     */
    private fun uploadReplayEvents() {
        runCatching {
            // Queued behind earlier writes, so a flush covers what was already sent.
            uploadPipeline.requests.trySend(PipelineRequest(PipelineAction.FLUSH, null))
        }.onFailure {
            Diagnostics.trackError(it, "uploadReplayEvents")
            sessionReplayLogger.error(it, FlushFailedMessage(it))
        }
    }

    /**
     * Tells the SessionReplay instance to flush data to the Amplitude backend.
     */
    fun flush() {
        // Unlike capture, flushing does not require isStarted.
        if (optOut || !getResolvedCaptureEnabled()) return
        backgroundProcessor.submit {
            uploadReplayEvents()
        }
    }

    /**
     * Non-numeric custom IDs map to -1.
     */
    fun getSessionId(): Long = customSessionId.toLongOrNull() ?: -1

    /**
     * The map is empty unless recording is allowed and a replay ID exists; the field is read once
     * into a local first.
     */
    fun getSessionReplayProperties(): Map<String, Any> {
        val sessionReplayId = sessionReplayId

        return buildMap {
            if (shouldRecord() && sessionReplayId != null) {
                put(AMPLITUDE_SR_ID, sessionReplayId)
            }
        }
    }

    companion object {
        // region Amplitude Internal Constants
        private const val AMPLITUDE_SR_ID = "[Amplitude] Session Replay ID"
        // endregion

        // region SDK Constants
        private const val DIAGNOSTICS_DELAY_MS = 1_000L
        /**
         * Public and not read in this class.
         */
        const val DEBOUNCER_DELAY_MS = 100L
        private const val DATA_BLOCK_STORAGE_KEY = "replay-sequence"
        private const val DATA_BLOCK_URI_VERSION = "v2"
        /**
         * Tag of the synthetic node that captureSnapshot wraps the window roots in.
         */
        private const val SR_ROOT = "sr_root"
        /**
         * Public plugin name, not read in this class.
         */
        const val CONSOLE_PLUGIN_NAME = "rrweb/console@1"
        // endregion

        // region V2 Event Processing Constants
        /** gate these events until a `FullSnapshot` arrives */
        private val GATED_UNTIL_FULL_SNAPSHOT: Set<Int> =
            setOf(EventType.Plugin.code(), EventType.Custom.code(), EventType.IncrementalSnapshot.code())

        // endregion
    }
}
