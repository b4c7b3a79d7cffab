package com.amplitude

import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.SessionReplayInternal
import java.util.concurrent.atomic.AtomicInteger

/** rrweb event types. */
enum class EventType(private val type: Int) {
    FullSnapshot(2), IncrementalSnapshot(3), Meta(4), Custom(5), Plugin(6);

    fun code() = type
}

/** A replay event; [seq] orders the upload. */
abstract class ReplayEvent(v: EventType, val timestamp: Long, val seq: Long) {
    private val type = v.code()

    fun code() = type
}

/** Meta event: screen size and page address. */
class MetaEvent(width: Int, height: Int, timestamp: Long, href: String, seq: Long) : ReplayEvent(EventType.Meta, timestamp, seq) {
    val data = mapOf("width" to width, "height" to height, "href" to href)
}

class FullSnapshotEvent(node: SerializedNode, timestamp: Long, seq: Long, val id: Int) : ReplayEvent(EventType.FullSnapshot, timestamp, seq) {
    val data = mapOf("node" to node)
}

class IncrementalSnapshotEvent(val data: MutationData, timestamp: Long, seq: Long) : ReplayEvent(EventType.IncrementalSnapshot, timestamp, seq)

/** A mutation: added nodes, removed nodes, changed attributes (source 0). */
class MutationData(val adds: List<AddedNode>, val removes: List<RemovedNode>, val attributes: List<AttributeChange>) {
    val source = 0
}

class AddedNode(val node: SerializedNode, val parentId: Int, val nextId: Int?)

class RemovedNode(val id: Int, val parentId: Int?)

class AttributeChange(val id: Int, val attributes: Map<String, Any?>)

/** A node of a serialised tree. */
interface SerializedNode

class TextNode(val textContent: String, val id: Int) : SerializedNode {
    val type = 3
}

class ElementNode(val id: Int, val tagName: String, val attributes: Map<String, Any?>?, val childNodes: List<SerializedNode>) : SerializedNode {
    val type = 2

    companion object {
        /** id of the body element */
        fun bodyId() = 2

        /** a fresh id for a root */
        fun newRootId() = NodeIds.next()
    }
}

/** Node ids; 1 and 2 belong to the style and body elements. */
object NodeIds {
    private val next = AtomicInteger(3)

    fun next() = next.getAndIncrement()
}

class ConsolePayload(val level: String, val payload: List<String>)

class ConsolePluginData(val payload: ConsolePayload) {
    val plugin = SessionReplayInternal.CONSOLE_PLUGIN_NAME
}

class PluginEvent(timestamp: Long, val data: ConsolePluginData, seq: Long) : ReplayEvent(EventType.Plugin, timestamp, seq)

class DiagnosticsData(val payload: Diagnostics.Snapshot) {
    val tag = "diagnostics"
}

class DiagnosticsEvent(timestamp: Long, seq: Long, val data: DiagnosticsData) : ReplayEvent(EventType.Custom, timestamp, seq)

/** An image: id and base64 PNG. */
class EncodedImage(val a: String, val b: String)

enum class PipelineAction { WRITE, DISCARD, FLUSH }

class PipelineRequest(val action: PipelineAction, val event: ReplayEvent?)
