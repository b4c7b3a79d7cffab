package io.github.syravel.peek.notification

import android.widget.RemoteViews

/** The views of a notification; expanded and heads-up are null where the layout has none. */
class PeekNotificationViews(
  val collapsed: RemoteViews,
  val expanded: RemoteViews?,
  val headsUp: RemoteViews?,
)
