package expo.modules.widgets

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import io.github.syravel.peek.emittables.Emittable
import io.github.syravel.peek.emittables.EmittableRoot
import io.github.syravel.peek.emittables.EmittableType

/**
 * The layout's tree as peek's elements, its root shown [size] dp high (null: as high as its
 * content); a Button's press goes to [source].
 */
fun ReadableMap.toPeekRoot(context: Context, source: InteractionSource, size: Float?) =
  EmittableRoot(toEmittable(context, source), size)

private fun ReadableMap.toEmittable(context: Context, source: InteractionSource): Emittable {
  val type = EmittableType.valueOf(getString("type")!!)
  val props = getMap("props")
  val children = getArray("children")
  return Emittable(
    type,
    text = props?.getString("text"),
    progress = props?.takeIf { it.hasKey("progress") }?.getDouble("progress")?.toFloat() ?: 0f,
    onClick = props?.getString("target")?.takeIf { type == EmittableType.Button }?.let { source.pendingIntent(context, it) },
    children = children?.let { array -> (0 until array.size()).mapNotNull { array.getMap(it)?.toEmittable(context, source) } }.orEmpty(),
  )
}
