package com.amplitude

import com.amplitude.android.sessionreplay.Diagnostics
import java.util.concurrent.atomic.AtomicInteger

/** rrweb event types. */
enum class V1(private val type: Int) {
    FullSnapshot(2), IncrementalSnapshot(3), Meta(4), Custom(5), Plugin(6);

    fun a() = type
}

/** A replay event; [seq] orders the upload. */
abstract class T1(v: V1, val timestamp: Long, val seq: Long) {
    private val type = v.a()

    fun a() = type
}

/** Meta event: screen size and page address. */
class b2(width: Int, height: Int, timestamp: Long, href: String, seq: Long) : T1(V1.Meta, timestamp, seq) {
    val data = mapOf("width" to width, "height" to height, "href" to href)
}

class W1(node: i2, timestamp: Long, seq: Long, val id: Int) : T1(V1.FullSnapshot, timestamp, seq) {
    val data = mapOf("node" to node)
}

class Y1(val data: X1, timestamp: Long, seq: Long) : T1(V1.IncrementalSnapshot, timestamp, seq)

/** A mutation: added nodes, removed nodes, changed attributes (source 0). */
class X1(val adds: List<L1>, val removes: List<p2>, val attributes: List<M1>) {
    val source = 0
}

class L1(val node: i2, val parentId: Int, val nextId: Int?)

class p2(val id: Int, val parentId: Int?)

class M1(val id: Int, val attributes: Map<String, Any?>)

/** A node of a serialised tree. */
interface i2

class q2(val textContent: String, val id: Int) : i2 {
    val type = 3
}

class S1(val id: Int, val tagName: String, val attributes: Map<String, Any?>?, val childNodes: List<i2>) : i2 {
    val type = 2

    companion object {
        /** id of the body element */
        fun b() = 2

        /** a fresh id for a root */
        fun c() = k1.a()
    }
}

/** Node ids; 1 and 2 belong to the style and body elements. */
object k1 {
    private val next = AtomicInteger(3)

    fun a() = next.getAndIncrement()
}

class N1(val level: String, val payload: List<String>)

class l2(val payload: N1) {
    val plugin = "rrweb/console@1"
}

class m2(timestamp: Long, val data: l2, seq: Long) : T1(V1.Plugin, timestamp, seq)

class O1(val payload: Diagnostics.b) {
    val tag = "diagnostics"
}

class P1(timestamp: Long, seq: Long, val data: O1) : T1(V1.Custom, timestamp, seq)

/** An image: id and base64 PNG. */
class I0(val a: String, val b: String)

enum class R4 { WRITE, DISCARD, FLUSH }

class Q4(val a: R4, val b: T1?)
