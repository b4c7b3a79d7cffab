package io.github.syravel.peek.notification

/**
 * The heights in dp the notification shade gives a custom view: 64 when collapsed or heads-up,
 * 256 when expanded.
 */
class PeekNotificationSizes(
  val collapsed: Float = 64f,
  val expanded: Float = 256f,
  val headsUp: Float = 64f,
)
