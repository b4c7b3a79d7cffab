package io.github.syravel.peek.emittables

import android.content.Context
import io.github.syravel.peek.notification.PeekNotificationSizes
import io.github.syravel.peek.notification.PeekNotificationViews

/**
 * The notification's views from its roots; each root carries the height of [sizes] it was made
 * for.
 */
@Suppress("UNUSED_PARAMETER")
fun peekEmittableNotificationViews(
  context: Context,
  collapsed: EmittableRoot,
  expanded: EmittableRoot?,
  headsUp: EmittableRoot?,
  sizes: PeekNotificationSizes,
) = PeekNotificationViews(
  collapsed.toRemoteViews(context),
  expanded?.toRemoteViews(context),
  headsUp?.toRemoteViews(context),
)
