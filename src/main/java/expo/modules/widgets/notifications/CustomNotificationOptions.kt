/*
 * Holds the options for a custom notification as a record, converts them to and from an Android
 * Bundle, and applies partial updates. A Bundle written by toBundle is read back by fromBundle
 * with the same keys. merge returns a new copy in which only the fields an update defines are
 * replaced.
 */
package expo.modules.widgets.notifications

import android.os.Bundle
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import expo.modules.kotlin.types.ValueOrUndefined

@OptimizedRecord
data class CustomNotificationOptions(
  @Field
  var channelId: String? = null,

  @Field
  var title: String? = null,

  @Field
  var text: String? = null,

  @Field
  var ongoing: Boolean = false,

  @Field
  var autoCancel: Boolean = true,

  @Field
  var alertOnlyOnce: Boolean = true,

  @Field
  var timeoutAfter: Long? = null,

  @Field
  var url: String? = null,

  @Field
  var smallIcon: String? = null,

  @Field
  var color: String? = null
) : Record {

  companion object {
    /**
     * Missing boolean keys fall back to the constructor's defaults, so an empty Bundle yields
     * default options. timeoutAfter is checked with containsKey because getLong returns 0 for a
     * missing key, which would turn no timeout into a zero timeout.
     */
    fun fromBundle(bundle: Bundle): CustomNotificationOptions {
      return CustomNotificationOptions(
        channelId = bundle.getString("channelId"),
        title = bundle.getString("title"),
        text = bundle.getString("text"),
        ongoing = bundle.getBoolean("ongoing", false),
        autoCancel = bundle.getBoolean("autoCancel", true),
        alertOnlyOnce = bundle.getBoolean("alertOnlyOnce", true),
        timeoutAfter = if (bundle.containsKey("timeoutAfter")) bundle.getLong("timeoutAfter") else null,
        url = bundle.getString("url"),
        smallIcon = bundle.getString("smallIcon"),
        color = bundle.getString("color")
      )
    }
  }

  /**
   * Merge these options with the update options, where update values take precedence.
   * If a field is undefined in the update options, the current value is kept.
   */
  fun merge(overrides: CustomNotificationUpdateOptions): CustomNotificationOptions {
    return this.copy(
      channelId = overrides.channelId.orElse(this.channelId),
      title = overrides.title.orElse(this.title),
      text = overrides.text.orElse(this.text),
      ongoing = overrides.ongoing.orElse(this.ongoing),
      autoCancel = overrides.autoCancel.orElse(this.autoCancel),
      alertOnlyOnce = overrides.alertOnlyOnce.orElse(this.alertOnlyOnce),
      timeoutAfter = overrides.timeoutAfter.orElse(this.timeoutAfter),
      url = overrides.url.orElse(this.url),
      smallIcon = overrides.smallIcon.orElse(this.smallIcon),
      color = overrides.color.orElse(this.color)
    )
  }

  fun toBundle(): Bundle = Bundle().apply {
    putString("channelId", channelId)
    putString("title", title)
    putString("text", text)
    putBoolean("ongoing", ongoing)
    putBoolean("autoCancel", autoCancel)
    putBoolean("alertOnlyOnce", alertOnlyOnce)
    // Left out of the Bundle when null, so fromBundle's containsKey check reads it back as null
    // rather than 0.
    timeoutAfter?.let { putLong("timeoutAfter", it) }
    putString("url", url)
    putString("smallIcon", smallIcon)
    putString("color", color)
  }
}

/**
 * Returns the carried value when the update defines the field and the fallback when it is
 * undefined; for example, an undefined title in merge keeps the existing title.
 */
private fun <T> ValueOrUndefined<T>.orElse(fallback: T): T {
  return when (this) {
    is ValueOrUndefined.Value -> value
    is ValueOrUndefined.Undefined -> fallback
  }
}
