package com.amplitude

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import curtains.OnTouchEventListener
import curtains.touchEventInterceptors
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/** A view waiting to be captured, with the node of its parent. */
class s(val a: View, val b: c2?)

/** A captured view; [key] tells the same view apart across snapshots. */
class c2(
    private var id: Int,
    private val type: String,
    private val editable: Boolean,
    private var text: String?,
    private val x: Int,
    private val y: Int,
    private val textSize: Float,
    private val width: Int,
    private val height: Int,
    private val textColor: Int,
    private val background: Int,
    @Transient private val parent: c2?,
    private var nextId: Int?,
    private val children: MutableList<c2>,
    private val password: Boolean,
    @Transient private var bitmap: Bitmap?,
    private val translationX: Float,
    private val translationY: Float,
) : i2 {
    private var image: I0? = null

    /** identity of the captured view */
    @Transient
    var key = 0

    /** capture time in ms */
    @Transient
    var t = 0f

    fun a() = id
    fun b(next: Int?) { nextId = next }
    fun c(newId: Int) { id = newId }
    fun f() = children
    fun j() = height
    fun q() = id
    fun r() = nextId
    fun s() = parent?.a()
    fun y() = type
    fun z() = width

    fun matches(other: c2) = key == other.key && type == other.type

    /** Masks text and images by the cache's mask level and encodes images (cached per bitmap). */
    fun a(cache: w4, logger: L3) {
        val level = cache.a.maskLevel ?: MaskLevel.MEDIUM
        if (password || level == MaskLevel.CONSERVATIVE || (editable && level == MaskLevel.MEDIUM)) {
            text = text?.let { "*".repeat(it.length) }
        }
        val bitmap = bitmap.also { bitmap = null } ?: return
        if (level == MaskLevel.CONSERVATIVE) return
        image = cache.c.get(bitmap) ?: runCatching {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            val data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            I0(Integer.toHexString(data.hashCode()), data)
        }.onFailure { e -> logger.a { "An image could not be encoded: $e" } }.getOrNull()?.also { cache.c.put(bitmap, it) }
    }

    fun attributes(images: MutableList<I0>): Map<String, Any?> = buildMap {
        put("style", "left:${x + translationX}px;top:${y + translationY}px;width:${width}px;height:${height}px;background:#%08x".format(background))
        text?.let { put("data-text", it); put("data-text-style", "font-size:${textSize}px;color:#%08x".format(textColor)) }
        image?.let { images.add(it); put("class", "i" + it.a) }
    }
}

/** Builds one node per call from the head of the queue and queues its visible children. */
class U3(val a: L3, val b: w4, val c: P4, val d: D0, val e: Boolean) {
    fun a(queue: ArrayDeque<s>): c2 {
        val start = System.nanoTime()
        val item = queue.removeFirst()
        val view = item.a
        val parent = item.b
        val textView = view as? TextView
        val node = c2(
            k1.a(), view.javaClass.simpleName, view is EditText, textView?.text?.toString(),
            view.left, view.top, textView?.textSize ?: 0f, view.width, view.height,
            textView?.currentTextColor ?: 0, (view.background as? ColorDrawable)?.color ?: 0, parent, null,
            mutableListOf(), textView?.transformationMethod is PasswordTransformationMethod,
            ((view as? ImageView)?.drawable as? BitmapDrawable)?.bitmap, view.translationX, view.translationY,
        )
        node.key = System.identityHashCode(view)
        parent?.f()?.let { siblings ->
            siblings.lastOrNull()?.b(node.a())
            siblings.add(node)
        }
        when {
            view is WebView -> if (e) c.h.add(view)
            view.javaClass.simpleName == "FlutterView" -> d.h.add(view)
            view is ViewGroup -> for (i in 0 until view.childCount) {
                view.getChildAt(i).takeIf { it.visibility == View.VISIBLE }?.let { queue.add(s(it, node)) }
            }
        }
        node.t = (System.nanoTime() - start) / 1e6f
        return node
    }
}

/** The privacy config in use and a cache of encoded images. */
class w4(@Volatile var a: PrivacyConfig, val b: L3) {
    val c = LruCache<Bitmap, I0>(64)

    fun a() = c.evictAll()
}

object x4 {
    /** Whether a root view can be captured. */
    fun a(view: View) = view.isAttachedToWindow && view.visibility == View.VISIBLE && view.width > 0
}

/** Turns nodes into html elements and attribute maps. */
class Y3 {
    fun a(node: c2, images: MutableList<I0>, deep: Boolean, attributes: MutableMap<Int, Map<String, Any?>>): i2 {
        val map = a(node, images)
        attributes[node.a()] = map
        return S1(node.a(), "div", map, if (deep) node.f().map { a(it, images, true, attributes) } else emptyList())
    }

    companion object {
        fun a(node: c2, images: MutableList<I0>) = node.attributes(images)

        /** The css rule of an image. */
        fun a(data: String, id: String) = ".i$id{background-image:url(data:image/png;base64,$data)}"
    }
}

class g0 {
    val a = mutableListOf<c2>()
    val b = mutableListOf<c2>()
    val c = mutableListOf<Pair<c2, c2>>()
}

/** Tree diff: siblings match by view; a match takes the old id. */
object l1 {
    fun a(old: List<c2>, new: List<c2>, result: g0) {
        val left = old.toMutableList()
        for (node in new) {
            val before = left.firstOrNull { it.matches(node) }
            if (before == null) {
                added(node, result)
                continue
            }
            left.remove(before)
            node.c(before.a())
            if (Y3.a(before, mutableListOf()) != Y3.a(node, mutableListOf())) result.c.add(before to node)
            a(before.f(), node.f(), result)
        }
        result.b.addAll(left)
        new.forEachIndexed { i, node -> node.b(new.getOrNull(i + 1)?.a()) }
    }

    private fun added(node: c2, result: g0) {
        result.a.add(node)
        node.f().forEach { added(it, result) }
    }
}

/** Recording state: [a] the full-snapshot gate, [b] the last tree, [c] its screen size, [f]/[g] attached decor views. */
class A2 {
    @Volatile var a = false
    @Volatile var b: c2? = null
    var c: Point? = null
    val f = CopyOnWriteArrayList<View>()
    val g = HashMap<View, z2>()

    fun a(decorView: View) {
        f.remove(decorView)
        val state = g.remove(decorView) ?: return
        decorView.viewTreeObserver.removeOnPreDrawListener(state.a)
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(state.b)
        state.d.touchEventInterceptors.remove(state.c)
    }
}

class z2(
    val a: ViewTreeObserver.OnPreDrawListener,
    val b: ViewTreeObserver.OnGlobalLayoutListener,
    val c: OnTouchEventListener,
    val d: Window,
)

class V3 : Exception("The snapshot produced no node")
