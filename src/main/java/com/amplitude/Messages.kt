package com.amplitude

import android.view.View
import com.amplitude.android.sessionreplay.SessionReplayInternal

// Log messages of the recorder.

class J2(val a: Throwable) : () -> String {
    override fun invoke() = "Session replay could not attach its listeners: $a"
}

class L2(val a: View) : () -> String {
    override fun invoke() = "Attaching to window of ${a.javaClass.simpleName}"
}

class S2(val a: View) : () -> String {
    override fun invoke() = "Detaching from window of ${a.javaClass.simpleName}"
}

class P2(val a: Result<c2>, val b: Long) : () -> String {
    override fun invoke() = "Snapshot failed after $b ms, another is requested: ${a.exceptionOrNull()}"
}

class Q2(val a: Long) : () -> String {
    override fun invoke() = "View tree captured in $a ms"
}

class R2(val a: Throwable) : () -> String {
    override fun invoke() = "Snapshot could not be processed: $a"
}

object U2 : () -> String {
    val a = this
    override fun invoke() = "Taking a full snapshot"
}

internal class V2(val a: SessionReplayInternal, val b: b2) : () -> String {
    override fun invoke() = "Meta event: " + a.eventToJson(b)
}

object X2 : () -> String {
    val a = this
    override fun invoke() = "Taking an incremental snapshot"
}

object Y2 : () -> String {
    val a = this
    override fun invoke() = "No view changed since the last snapshot"
}

object Z2 : () -> String {
    val a = this
    override fun invoke() = "The changed views give no changed attributes"
}

class a3(val a: Throwable) : () -> String {
    override fun invoke() = "Diagnostics could not be stored: $a"
}

class b3(val a: String) : () -> String {
    override fun invoke() = "Captured node tree:\n$a"
}

class d3(val a: String) : () -> String {
    override fun invoke() = "View hierarchy:\n$a"
}

object f3 : () -> String {
    val a = this
    override fun invoke() = "Memory is low: recording pauses and cached view data is dropped"
}

object l3 : () -> String {
    val a = this
    override fun invoke() = "Memory is no longer low: recording resumes"
}

class i3(val a: Long) : () -> String {
    override fun invoke() = "Processing a snapshot $a ms after its capture"
}

class j3(val a: Long) : () -> String {
    override fun invoke() = "Snapshot dropped: processing started $a ms after capture, over 500 ms"
}

internal class k3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Log record dropped: ${a.recordLogOptions.logCountThreshold} log records already stored for this session"
}

internal class p3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: recording has not been started"
}

internal class q3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: memory is low"
}

internal class r3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: the remote config disables capture"
}

internal class s3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: opted out"
}

object t3 : () -> String {
    val a = this
    override fun invoke() = "Not recording: there is no device id"
}

object u3 : () -> String {
    val a = this
    override fun invoke() = "Not recording: the session id is not valid"
}

internal class v3(val a: SessionReplayInternal) : () -> String {
    override fun invoke() = "Not recording session ${a.getCustomSessionId()}: left out by the sample rate ${a.getResolvedSampleRate()}"
}

class I3(val a: Throwable) : () -> String {
    override fun invoke() = "Flush could not be requested: $a"
}

object p1 : () -> String {
    val a = this
    override fun invoke() = "Slowest view types to capture:"
}

class q1(val a: n1, val b: Float) : () -> String {
    override fun invoke() = "${a.a}: ${b} ms on average over ${a.c} nodes"
}
