/*
 * Captures the screen's view tree and turns it into rrweb-style nodes and diffs. SnapshotBuilder
 * takes views from a queue one at a time, breadth first, making a ViewNode for each one, linking
 * siblings and queueing only visible children, while web and Flutter views are handed to their
 * managers and not descended into. Each node then masks its text and encodes its bitmap through
 * ViewCache, and NodeTransformer renders nodes as div elements whose style and data attributes
 * carry layout, text and images. TreeDiff matches a new tree against the last one kept in
 * ReplayState, carrying ids over so that unchanged views keep their element ids between snapshots.
 */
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
class PendingView(val view: View, val parent: ViewNode?)

/** A captured view; [key] tells the same view apart across snapshots. */
class ViewNode(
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
    @Transient private val parent: ViewNode?,
    private var nextId: Int?,
    private val children: MutableList<ViewNode>,
    private val password: Boolean,
    @Transient private var bitmap: Bitmap?,
    private val translationX: Float,
    private val translationY: Float,
) : SerializedNode {
    /**
     * Stays null until masking has encoded the bitmap; set once, it makes attributes() add an
     * image class.
     */
    private var image: EncodedImage? = null

    /** identity of the captured view */
    @Transient
    var key = 0

    /** capture time in ms */
    @Transient
    var captureMs = 0f

    fun a() = id
    fun b(next: Int?) { nextId = next }
    fun c(newId: Int) { id = newId }
    fun f() = children
    fun j() = height
    fun q() = id
    fun r() = nextId
    /**
     * Gives the parent's id, or null for a root.
     */
    fun s() = parent?.a()
    fun y() = type
    fun z() = width

    /**
     * Matching needs both the same view identity and the same class name, so a view that changes
     * class counts as removed and added.
     */
    fun matches(other: ViewNode) = key == other.key && type == other.type

    /** Masks text and images by the cache's mask level and encodes images (cached per bitmap). */
    fun a(cache: ViewCache, logger: ReplayLogger) {
        // No mask level in the privacy config counts as MEDIUM.
        val level = cache.a.maskLevel ?: MaskLevel.MEDIUM
        // Password fields are always masked; CONSERVATIVE masks all text and MEDIUM masks only
        // editable fields, so "secret" in an EditText becomes "******" under MEDIUM.
        if (password || level == MaskLevel.CONSERVATIVE || (editable && level == MaskLevel.MEDIUM)) {
            text = text?.let { "*".repeat(it.length) }
        }
        // The bitmap is taken and cleared in the same step, so a second call encodes nothing and
        // the node holds no bitmap afterwards.
        val bitmap = bitmap.also { bitmap = null } ?: return
        if (level == MaskLevel.CONSERVATIVE) return
        // The cache is keyed by bitmap instance; the image id is the hex hash of the base64 text,
        // and an encoding failure leaves no image rather than failing the snapshot.
        image = cache.c.get(bitmap) ?: runCatching {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            val data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            EncodedImage(Integer.toHexString(data.hashCode()), data)
        }.onFailure { e -> logger.debug { "An image could not be encoded: $e" } }.getOrNull()?.also { cache.c.put(bitmap, it) }
    }

    fun attributes(images: MutableList<EncodedImage>): Map<String, Any?> = buildMap {
        // Offsets add translation to the layout position, so x = 10 with translationX = 2.5 gives
        // left:12.5px; the background prints as eight hex digits of ARGB, such as #ffffffff for
        // opaque white.
        put("style", "left:${x + translationX}px;top:${y + translationY}px;width:${width}px;height:${height}px;background:#%08x".format(background))
        text?.let { put("data-text", it); put("data-text-style", "font-size:${textSize}px;color:#%08x".format(textColor)) }
        // The class name "i" + id matches the rule that imageCss builds for the same id.
        image?.let { images.add(it); put("class", "i" + it.a) }
    }
}

/** Builds one node per call from the head of the queue and queues its visible children. */
class SnapshotBuilder(val logger: ReplayLogger, val cache: ViewCache, val webViews: WebViewManager, val flutterViews: FlutterViewManager, val captureWebViews: Boolean) {
    /**
     * Children go to the back of the queue and nodes come from the front, so the tree is built
     * level by level, one call per view.
     */
    fun buildNext(queue: ArrayDeque<PendingView>): ViewNode {
        val start = System.nanoTime()
        val item = queue.removeFirst()
        val view = item.view
        val parent = item.parent
        val textView = view as? TextView
        val node = ViewNode(
            NodeIds.next(), view.javaClass.simpleName, view is EditText, textView?.text?.toString(),
            view.left, view.top, textView?.textSize ?: 0f, view.width, view.height,
            textView?.currentTextColor ?: 0, (view.background as? ColorDrawable)?.color ?: 0, parent, null,
            mutableListOf(), textView?.transformationMethod is PasswordTransformationMethod,
            ((view as? ImageView)?.drawable as? BitmapDrawable)?.bitmap, view.translationX, view.translationY,
        )
        node.key = System.identityHashCode(view)
        // The previous sibling's nextId is set to this node's id, so siblings form a chain in
        // child order.
        parent?.f()?.let { siblings ->
            siblings.lastOrNull()?.b(node.a())
            siblings.add(node)
        }
        when {
            // Web views and Flutter views are not descended into; a web view is registered only
            // when web capture is on, and a Flutter view is recognised by its simple class name
            // alone.
            view is WebView -> if (captureWebViews) webViews.h.add(view)
            view.javaClass.simpleName == "FlutterView" -> flutterViews.h.add(view)
            view is ViewGroup -> for (i in 0 until view.childCount) {
                view.getChildAt(i).takeIf { it.visibility == View.VISIBLE }?.let { queue.add(PendingView(it, node)) }
            }
        }
        // The time covers this view alone, since its children are built by later calls.
        node.captureMs = (System.nanoTime() - start) / 1e6f
        return node
    }
}

/** The privacy config in use and a cache of encoded images. */
class ViewCache(@Volatile var a: PrivacyConfig, val b: ReplayLogger) {
    /**
     * An LruCache counts entries by default, so up to 64 encoded images are kept.
     */
    val c = LruCache<Bitmap, EncodedImage>(64)

    fun a() = c.evictAll()
}

object RootViewFilter {
    /** Whether a root view can be captured. */
    fun isCapturable(view: View) = view.isAttachedToWindow && view.visibility == View.VISIBLE && view.width > 0
}

/** Turns nodes into html elements and attribute maps. */
class NodeTransformer {
    /**
     * Every node visited leaves its attribute map under its id; with deep false the element comes
     * back with no children.
     */
    fun transform(node: ViewNode, images: MutableList<EncodedImage>, deep: Boolean, attributes: MutableMap<Int, Map<String, Any?>>): SerializedNode {
        val map = attributes(node, images)
        attributes[node.a()] = map
        return ElementNode(node.a(), "div", map, if (deep) node.f().map { transform(it, images, true, attributes) } else emptyList())
    }

    companion object {
        fun attributes(node: ViewNode, images: MutableList<EncodedImage>) = node.attributes(images)

        /** The css rule of an image. */
        fun imageCss(data: String, id: String) = ".i$id{background-image:url(data:image/png;base64,$data)}"
    }
}

class DiffResult {
    val additions = mutableListOf<ViewNode>()
    val removals = mutableListOf<ViewNode>()
    val changes = mutableListOf<Pair<ViewNode, ViewNode>>()
}

/** Tree diff: siblings match by view; a match takes the old id. */
object TreeDiff {
    /**
     * Old [A, B] against new [B', C]: B' matches B and takes its id, C and all its descendants are
     * added, A is removed; each match compares attributes with throwaway image lists and then
     * diffs its children.
     */
    fun diff(old: List<ViewNode>, new: List<ViewNode>, result: DiffResult) {
        val left = old.toMutableList()
        for (node in new) {
            val before = left.firstOrNull { it.matches(node) }
            if (before == null) {
                added(node, result)
                continue
            }
            left.remove(before)
            node.c(before.a())
            if (NodeTransformer.attributes(before, mutableListOf()) != NodeTransformer.attributes(node, mutableListOf())) result.changes.add(before to node)
            diff(before.f(), node.f(), result)
        }
        // Old nodes that were not matched are listed without their descendants.
        result.removals.addAll(left)
        // nextId links are rebuilt from the new order, so they hold the ids carried over from
        // matches.
        new.forEachIndexed { i, node -> node.b(new.getOrNull(i + 1)?.a()) }
    }

    private fun added(node: ViewNode, result: DiffResult) {
        result.additions.add(node)
        node.f().forEach { added(it, result) }
    }
}

/** Recording state: whether a full snapshot opened the gate, the last tree, its screen size, the attached decor views. */
class ReplayState {
    /**
     * Volatile because these fields are read and written from more than one thread.
     */
    @Volatile var hasFullSnapshot = false
    @Volatile var lastTree: ViewNode? = null
    var screenSize: Point? = null
    val decorViews = CopyOnWriteArrayList<View>()
    val listeners = HashMap<View, ViewListeners>()

    /**
     * A decor view with no listener record is only removed from the list.
     */
    fun detach(decorView: View) {
        decorViews.remove(decorView)
        val state = listeners.remove(decorView) ?: return
        decorView.viewTreeObserver.removeOnPreDrawListener(state.preDraw)
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(state.globalLayout)
        state.window.touchEventInterceptors.remove(state.touch)
    }
}

class ViewListeners(
    val preDraw: ViewTreeObserver.OnPreDrawListener,
    val globalLayout: ViewTreeObserver.OnGlobalLayoutListener,
    val touch: OnTouchEventListener,
    val window: Window,
)

class EmptySnapshotException : Exception("The snapshot produced no node")
