package com.amplitude

import android.view.View
import com.amplitude.android.sessionreplay.SessionReplayInternal

// Log messages of the recorder.

class AttachFailedMessage(val a: Throwable) : () -> String {
    override fun invoke() = "Session replay could not attach its listeners: $a"
}

class AttachingMessage(val a: View) : () -> String {
    override fun invoke() = "Attaching to window of ${a.javaClass.simpleName}"
}

class DetachingMessage(val a: View) : () -> String {
    override fun invoke() = "Detaching from window of ${a.javaClass.simpleName}"
}

class SnapshotFailedMessage(val a: Result<ViewNode>, val b: Long) : () -> String {
    override fun invoke() = "Snapshot failed after $b ms, another is requested: ${a.exceptionOrNull()}"
}

class TreeCapturedMessage(val a: Long) : () -> String {
    override fun invoke() = "View tree captured in $a ms"
}

class ProcessingFailedMessage(val a: Throwable) : () -> String {
    override fun invoke() = "Snapshot could not be processed: $a"
}

object FullSnapshotMessage : () -> String {
    val a = this
    override fun invoke() = "Taking a full snapshot"
}

internal class MetaEventMessage(val a: SessionReplayInternal, val b: MetaEvent) : () -> String {
    override fun invoke() = "Meta event: " + a.eventToJson(b)
}

object IncrementalSnapshotMessage : () -> String {
    val a = this
    override fun invoke() = "Taking an incremental snapshot"
}

object NoViewChangedMessage : () -> String {
    val a = this
    override fun invoke() = "No view changed since the last snapshot"
}

object NoAttributeChangedMessage : () -> String {
    val a = this
    override fun invoke() = "The changed views give no changed attributes"
}

class DiagnosticsFailedMessage(val a: Throwable) : () -> String {
    override fun invoke() = "Diagnostics could not be stored: $a"
}

class NodeTreeMessage(val a: String) : () -> String {
    override fun invoke() = "Captured node tree:\n$a"
}

class ViewHierarchyMessage(val a: String) : () -> String {
    override fun invoke() = "View hierarchy:\n$a"
}

object LowMemoryMessage : () -> String {
    val a = this
    override fun invoke() = "Memory is low: recording pauses and cached view data is dropped"
}

object MemoryRecoveredMessage : () -> String {
    val a = this
    override fun invoke() = "Memory is no longer low: recording resumes"
}

class ProcessingMessage(val a: Long) : () -> String {
    override fun invoke() = "Processing a snapshot $a ms after its capture"
}

class SnapshotTooOldMessage(val a: Long) : () -> String {
    override fun invoke() = "Snapshot dropped: processing started $a ms after capture, over 500 ms"
}

internal class LogLimitMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Log record dropped: ${a.recordLogOptions.logCountThreshold} log records already stored for this session"
}

internal class NotStartedMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: recording has not been started"
}

internal class LowMemoryNotRecordingMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: memory is low"
}

internal class CaptureDisabledMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: the remote config disables capture"
}

internal class OptedOutMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: opted out"
}

object NoDeviceIdMessage : () -> String {
    val a = this
    override fun invoke() = "Not recording: there is no device id"
}

object InvalidSessionIdMessage : () -> String {
    val a = this
    override fun invoke() = "Not recording: the session id is not valid"
}

internal class SampledOutMessage(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: left out by the sample rate ${a.getResolvedSampleRate()}"
}

class FlushFailedMessage(val a: Throwable) : () -> String {
    override fun invoke() = "Flush could not be requested: $a"
}

object SlowestTypesMessage : () -> String {
    val a = this
    override fun invoke() = "Slowest view types to capture:"
}

class TypeTimingsMessage(val a: TypeTimings, val b: Float) : () -> String {
    override fun invoke() = "${a.a}: ${b} ms on average over ${a.c} nodes"
}
