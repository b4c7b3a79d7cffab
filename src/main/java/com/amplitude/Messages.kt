/*
 * Defines the recorder's log messages as small callable objects that build their text only when
 * invoked. ReplayLogger takes message lambdas and builds debug text only when its logger is set to
 * log debug, so the work of formatting, or of serialising an event, is skipped when that level is
 * off. Messages that hold the replay read its session id, sample rate or log threshold at the
 * moment the text is built, not when the message object is created.
 */
package com.amplitude

import android.view.View
import com.amplitude.android.sessionreplay.SessionReplayInternal

// Log messages of the recorder.

class AttachFailedMessage(val error: Throwable) : () -> String {
    /**
     * The throwable is added through its toString, so its type and message appear but not its
     * stack trace.
     */
    override fun invoke() = "Session replay could not attach its listeners: $error"
}

/**
 * Only the view's simple class name is logged, never its content.
 */
class AttachingMessage(val view: View) : () -> String {
    override fun invoke() = "Attaching to window of ${view.javaClass.simpleName}"
}

class DetachingMessage(val view: View) : () -> String {
    override fun invoke() = "Detaching from window of ${view.javaClass.simpleName}"
}

/**
 * The result is meant to be a failed one; exceptionOrNull gives the cause, and a successful result
 * would print "null".
 */
class SnapshotFailedMessage(val result: Result<ViewNode>, val elapsedMs: Long) : () -> String {
    override fun invoke() = "Snapshot failed after $elapsedMs ms, another is requested: ${result.exceptionOrNull()}"
}

class TreeCapturedMessage(val elapsedMs: Long) : () -> String {
    override fun invoke() = "View tree captured in $elapsedMs ms"
}

class ProcessingFailedMessage(val error: Throwable) : () -> String {
    override fun invoke() = "Snapshot could not be processed: $error"
}

object FullSnapshotMessage : () -> String {
    override fun invoke() = "Taking a full snapshot"
}

/**
 * The event is turned into JSON only when the text is built, so a meta event costs no
 * serialisation when this message is never logged.
 */
internal class MetaEventMessage(val replay: SessionReplayInternal, val meta: MetaEvent) : () -> String {
    override fun invoke() = "Meta event: " + replay.eventToJson(meta)
}

object IncrementalSnapshotMessage : () -> String {
    override fun invoke() = "Taking an incremental snapshot"
}

/**
 * Used when a snapshot finds nothing to send, as opposed to the message below, where views changed
 * but their attributes came out equal.
 */
object NoViewChangedMessage : () -> String {
    override fun invoke() = "No view changed since the last snapshot"
}

object NoAttributeChangedMessage : () -> String {
    override fun invoke() = "The changed views give no changed attributes"
}

class DiagnosticsFailedMessage(val error: Throwable) : () -> String {
    override fun invoke() = "Diagnostics could not be stored: $error"
}

class NodeTreeMessage(val text: String) : () -> String {
    override fun invoke() = "Captured node tree:\n$text"
}

class ViewHierarchyMessage(val text: String) : () -> String {
    override fun invoke() = "View hierarchy:\n$text"
}

object LowMemoryMessage : () -> String {
    override fun invoke() = "Memory is low: recording pauses and cached view data is dropped"
}

object MemoryRecoveredMessage : () -> String {
    override fun invoke() = "Memory is no longer low: recording resumes"
}

/**
 * The delay is measured from capture to the start of processing, the same span the 500 ms cut in
 * the message below applies to.
 */
class ProcessingMessage(val elapsedMs: Long) : () -> String {
    override fun invoke() = "Processing a snapshot $elapsedMs ms after its capture"
}

class SnapshotTooOldMessage(val elapsedMs: Long) : () -> String {
    override fun invoke() = "Snapshot dropped: processing started $elapsedMs ms after capture, over 500 ms"
}

/**
 * The threshold is read when the message is built, so the text shows the options in force at that
 * time.
 */
internal class LogLimitMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Log record dropped: ${replay.recordLogOptions.logCountThreshold} log records already stored for this session"
}

/**
 * All of the "Not recording" messages name the session id that was current when they were logged.
 */
internal class NotStartedMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${replay.getCustomSessionId()}: recording has not been started"
}

internal class LowMemoryNotRecordingMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${replay.getCustomSessionId()}: memory is low"
}

internal class CaptureDisabledMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${replay.getCustomSessionId()}: the remote config disables capture"
}

internal class OptedOutMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${replay.getCustomSessionId()}: opted out"
}

object NoDeviceIdMessage : () -> String {
    override fun invoke() = "Not recording: there is no device id"
}

object InvalidSessionIdMessage : () -> String {
    override fun invoke() = "Not recording: the session id is not valid"
}

/**
 * The printed rate is the resolved one, which need not match the rate passed in at construction.
 */
internal class SampledOutMessage(val replay: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${replay.getCustomSessionId()}: left out by the sample rate ${replay.getResolvedSampleRate()}"
}

class FlushFailedMessage(val error: Throwable) : () -> String {
    override fun invoke() = "Flush could not be requested: $error"
}

object SlowestTypesMessage : () -> String {
    override fun invoke() = "Slowest view types to capture:"
}

/**
 * The average is computed by the caller and passed in; the node count comes from the same timings
 * object.
 */
class TypeTimingsMessage(val stats: TypeTimings, val averageMs: Float) : () -> String {
    override fun invoke() = "${stats.a}: $averageMs ms on average over ${stats.c} nodes"
}
