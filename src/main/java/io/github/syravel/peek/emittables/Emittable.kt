package io.github.syravel.peek.emittables

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews
import io.github.syravel.peek.glance.R as GlanceR
import kotlin.math.roundToInt

/** The kinds of element, each with its layout and the id of the view it binds. */
enum class EmittableType(val layout: Int, val viewId: Int) {
  Column(R.layout.peek_column, R.id.peek_view),
  Row(R.layout.peek_row, R.id.peek_view),
  Text(R.layout.peek_text, R.id.peek_view),
  Button(R.layout.peek_button, R.id.peek_view),
  CircularProgress(GlanceR.layout.peek_determinate_circular_progress, GlanceR.id.peek_progress),
}

/**
 * One element of a layout tree: its text (Text, Button), its progress from 0 to 1
 * (CircularProgress), what a press sends (Button) and its children (Column, Row).
 */
class Emittable(
  val type: EmittableType,
  val text: String? = null,
  val progress: Float = 0f,
  val onClick: PendingIntent? = null,
  val children: List<Emittable> = emptyList(),
)

/** A tree's root element and the height in dp it is shown at (null: as high as its content). */
class EmittableRoot(val child: Emittable, val height: Float?)

fun EmittableRoot.toRemoteViews(context: Context): RemoteViews =
  child.toRemoteViews(context).apply {
    if (height != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      setViewLayoutHeight(child.type.viewId, height, TypedValue.COMPLEX_UNIT_DIP)
    }
  }

private fun Emittable.toRemoteViews(context: Context): RemoteViews =
  RemoteViews(context.packageName, type.layout).apply {
    text?.let { setTextViewText(type.viewId, it) }
    onClick?.let { setOnClickPendingIntent(type.viewId, it) }
    if (type == EmittableType.CircularProgress) {
      setProgressBar(type.viewId, 100, (progress * 100).roundToInt(), false)
    }
    if (type == EmittableType.Column || type == EmittableType.Row) {
      // An update may be reapplied over the views shown: their children go first.
      removeAllViews(type.viewId)
      children.forEach { addView(type.viewId, it.toRemoteViews(context)) }
    }
  }
