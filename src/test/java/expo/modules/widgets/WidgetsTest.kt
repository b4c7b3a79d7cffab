/*
 * Drives the ExpoWidgets module under Robolectric the way the app's JavaScript would, through
 * JSBundle calls that block until each promise settles. It then checks what reaches the shadow
 * NotificationManager and AppWidgetManager. Before each test the main activity is built so the
 * application's React host is running, and the module handle is looked up. Posted notifications
 * are found by tag, and their RemoteViews are inflated and flattened to lists of strings. Button
 * presses are handled through main-looper work, so tests that click idle the looper until the
 * listener has seen the event.
 */
package expo.modules.widgets

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import com.facebook.react.runtime.JSBundle
import com.facebook.react.runtime.JSException
import com.zalratro.printerremote.MainActivity
import com.zalratro.printerremote.MainApplication
import expo.modules.kotlin.Promise
import expo.modules.widgets.notifications.CustomNotification
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private lateinit var app: MainApplication
  /**
   * Every call on it waits for the module's promise, running the idle lambda given in start
   * meanwhile, and rethrows a rejection as JSException with its code.
   */
  private lateinit var js: JSBundle.JSModule
  private val manager get() = app.getSystemService(NotificationManager::class.java)!!

  // A notification layout: a count collapsed, and expanded with a button adding one to it.
  private val layout = """(props, environment) => ({
    collapsed: { type: 'Text', props: { text: 'Count ' + props.count } },
    expanded: { type: 'Column', children: [
      { type: 'Row', children: [{ type: 'Text', props: { text: 'Big ' + props.count } }] },
      { type: 'Button', props: { text: 'Add', target: 'add', onPress: () => ({ count: props.count + 1 }) } },
      { type: 'CircularProgress', props: { progress: props.count / 4 } }] }
  })"""

  /**
   * The word prefix lets a test tell apart two layouts registered under one widget name: 'Jobs 1'
   * before a second construct, 'Queue 1' after it.
   */
  private fun widgetLayout(word: String) = """(props) => ({ type: 'Column', children: [
    { type: 'Text', props: { text: '$word ' + props.count } },
    { type: 'Button', props: { text: 'Add', target: 'add', onPress: () => ({ count: props.count + 1 }) } }] })"""

  @Before
  fun start() {
    // setup() takes the activity through create, start and resume, so whatever it starts on the
    // application's React host is up before the module is looked up.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    app = activity.application as MainApplication
    // The test thread is the main thread, so without idling the main looper while a call waits, a
    // promise settled from main-looper work would never settle.
    js = JSBundle(app.reactHost) { ShadowLooper.idleMainLooper() }.module("ExpoWidgets")
  }

  /**
   * single fails unless exactly one active notification carries the tag; the prefix fixes the
   * factory name counter, so only notifications from factories of that name can be found.
   */
  private fun posted(id: String): Notification =
    manager.activeNotifications.single { it.tag == "expo_widgets_notification:counter:$id" }.notification

  private fun RemoteViews.inflate(): View = apply(app, FrameLayout(app))

  /**
   * Flattens depth-first with each parent before its children, so texts() lists labels in layout
   * order, e.g. 'Big 1' from the row before 'Add' from the button.
   */
  private fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

  /**
   * Button is a TextView, so button labels appear here too, as 'Add' does.
   */
  private fun View.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * Idles for at most ten seconds and returns either way, so a condition that never holds shows up
   * as a failing assertion afterwards; the last idle drains work queued once it held.
   */
  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper()
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun postsReadsUpdatesAndCancelsNotifications() {
    manager.createNotificationChannel(NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH))
    val factory = js.construct("CustomNotificationFactory", "counter", layout)
    val a = js.callOn(factory, "post", "a", mapOf("count" to 1.0), mapOf("title" to "Printer", "text" to "Idle"))!!
    val options = mapOf(
      "channelId" to "alerts", "color" to "#336699", "smallIcon" to "notification_icon", "ongoing" to true,
      "autoCancel" to false, "timeoutAfter" to 60_000.0, "url" to "https://127.0.0.1/jobs",
    )
    js.callOn(factory, "post", "b", mapOf("count" to 2.0), options)

    assertEquals("a", js.get(js.callOn(factory, "get", "a")!!, "id"))
    assertEquals(mapOf("count" to 2.0), js.get(js.callOn(factory, "get", "b")!!, "props"))
    assertEquals(setOf("a", "b"), (js.callOn(factory, "getActive") as List<*>).map { js.get(it!!, "id") }.toSet())
    assertEquals(listOf("Count 1"), posted("a").contentView.inflate().texts())
    val expanded = posted("a").bigContentView.inflate()
    assertEquals(listOf("Big 1", "Add"), expanded.texts())
    // The layout sets progress to count / 4, so count 1 gives 0.25, which appears as 25: the
    // fraction is scaled by 100.
    assertEquals(25, expanded.views().filterIsInstance<ProgressBar>().single().progress)
    assertEquals("Custom notifications", manager.getNotificationChannel(posted("a").channelId).name)

    val b = posted("b")
    assertEquals("alerts", b.channelId)
    assertEquals(0xFF336699.toInt(), b.color)
    // Masking both flags checks in one step that ongoing set FLAG_ONGOING_EVENT and that
    // autoCancel false left FLAG_AUTO_CANCEL clear.
    assertEquals(Notification.FLAG_ONGOING_EVENT, b.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL))
    assertEquals(60_000L, b.timeoutAfter)
    assertEquals("https://127.0.0.1/jobs", shadowOf(b.contentIntent).savedIntent.dataString)

    // Only text is passed; the checks below show the title from the first post survives while text
    // is replaced, so update merges options into the earlier ones.
    js.callOn(a, "update", mapOf("count" to 3.0), mapOf("text" to "Printing"))
    assertEquals(mapOf("count" to 3.0), js.get(a, "props"))
    assertEquals(listOf("Count 3"), posted("a").contentView.inflate().texts())
    assertEquals("Printer", posted("a").extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Printing", posted("a").extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    js.callOn(a, "cancel")
    assertNull(js.callOn(factory, "get", "a"))
    assertNotNull(js.callOn(factory, "get", "b"))
    js.callOn(factory, "cancelAll")
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun buttonPressRepostsWithReturnedPropsAndTellsListeners() {
    val factory = js.construct("CustomNotificationFactory", "counter", layout)
    val notification = js.callOn(factory, "post", "p", mapOf("count" to 1.0), emptyMap<String, Any?>())!!
    val events = CopyOnWriteArrayList<Map<String, Any?>?>()
    js.addListener("onExpoWidgetsUserInteraction") { events.add(it) }

    // The click runs the layout's onPress, which returns count + 1; the module reposts with those
    // props and emits the interaction event, so 1 becomes 2.
    posted("p").bigContentView.inflate().views().filterIsInstance<Button>().single().performClick()
    waitFor { events.isNotEmpty() }

    assertEquals(mapOf("count" to 2.0), js.get(notification, "props"))
    assertEquals(listOf("Count 2"), posted("p").contentView.inflate().texts())
    assertEquals(listOf(mapOf("name" to "counter", "target" to "add", "notificationId" to "p")), events)
  }

  @Test
  fun placedWidgetShowsLayoutAfterSnapshotReloadAndPress() {
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val id = widgets.createWidget(ExpoWidgetsProvider::class.java, R.layout.expo_widgets_initial_layout)
    assertEquals(listOf("Loading…"), widgets.getViewFor(id).texts())
    val events = CopyOnWriteArrayList<Map<String, Any?>?>()
    js.addListener("onExpoWidgetsUserInteraction") { events.add(it) }

    val widget = js.construct("Widget", "PrinterStatus", widgetLayout("Jobs"))
    js.callOn(widget, "updateSnapshot", mapOf("count" to 1.0))
    assertEquals(listOf("Jobs 1", "Add"), widgets.getViewFor(id).texts())

    // A second Widget under the same name replaces the layout; reload on the first object
    // re-renders with the last snapshot, so the count stays 1 and only the word changes.
    js.construct("Widget", "PrinterStatus", widgetLayout("Queue"))
    js.callOn(widget, "reload")
    assertEquals(listOf("Queue 1", "Add"), widgets.getViewFor(id).texts())

    widgets.getViewFor(id).views().filterIsInstance<Button>().single().performClick()
    waitFor { events.isNotEmpty() }
    assertEquals(listOf("Queue 2", "Add"), widgets.getViewFor(id).texts())
    // Presses on a widget carry the widget name and a null notificationId, unlike the notification
    // event, which carries the notification's id.
    assertEquals(listOf(mapOf("name" to "PrinterStatus", "target" to "add", "notificationId" to null)), events)
  }

  @Test
  fun postingFailsWithTheModulesErrors() {
    val factory = js.construct("CustomNotificationFactory", "counter", layout)
    fun post(options: Map<String, Any?>, on: Any = factory) = js.callOn(on, "post", "e", mapOf("count" to 1.0), options)
    fun code(block: () -> Any?) = assertThrows(JSException::class.java) { block() }.code

    assertEquals("ERR_MISSING_NOTIFICATION_CHANNEL", code { post(mapOf("channelId" to "none")) })
    assertEquals("ERR_INVALID_NOTIFICATION_COLOR", code { post(mapOf("color" to "red")) })
    assertEquals("ERR_SMALL_ICON_NOT_FOUND", code { post(mapOf("smallIcon" to "none")) })
    val noLayout = js.construct("CustomNotificationFactory", "empty", "")
    assertEquals("ERR_CUSTOM_NOTIFICATION_LAYOUT_NOT_FOUND", code { post(emptyMap(), noLayout) })
    // A layout with only an expanded section is rejected, as post needs the collapsed one.
    val noCollapsed = js.construct("CustomNotificationFactory", "bare", "() => ({ expanded: { type: 'Text' } })")
    assertEquals("ERR_MISSING_COLLAPSED_SECTION", code { post(emptyMap(), noCollapsed) })
    assertEquals("ERR_CUSTOM_NOTIFICATION_CREATION", code { js.construct("CustomNotification") })
    // Set last so the earlier posts fail for their own reasons rather than this one.
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals("ERR_NOTIFICATIONS_DISABLED", code { post(emptyMap()) })
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun updateAfterCancelPostsNothing() {
    val factory = js.construct("CustomNotificationFactory", "counter", layout)
    val notification = js.callOn(factory, "post", "u", mapOf("count" to 1.0), emptyMap<String, Any?>())!!
    js.callOn(notification, "cancel")
    // Update on a cancelled notification neither throws nor posts it again.
    js.callOn(notification, "update", mapOf("count" to 2.0), emptyMap<String, Any?>())
    assertEquals(0, manager.activeNotifications.size)
  }

  @Test
  fun promiseProxiesCallTheirObjectAndResolveWithTheResult() {
    val factory = js.construct("CustomNotificationFactory", "counter", layout)
    val a = js.callOn(factory, "post", "a", mapOf("count" to 1.0), emptyMap<String, Any?>())!!
    js.callOn(factory, "post", "b", mapOf("count" to 2.0), emptyMap<String, Any?>())
    val settled = mutableListOf<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled.add(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) = fail("$code: $message")
    }

    // Calls the promise bodies directly with the object as first argument; settled is read right
    // after, so these bodies resolve before they return.
    PropsPromiseBody()(arrayOf(a), promise)
    GetActiveAsyncBody()(arrayOf(factory), promise)
    assertEquals(mapOf("count" to 1.0), settled[0])
    assertEquals(setOf("a", "b"), (settled[1] as List<*>).map { (it as CustomNotification).id }.toSet())
    CancelAsyncBody()(arrayOf(a), promise)
    assertNull(js.callOn(factory, "get", "a"))
    CancelAllAsyncBody()(arrayOf(factory), promise)
    assertEquals(0, manager.activeNotifications.size)
    // props, getActive, cancel and cancelAll each resolved exactly once.
    assertEquals(4, settled.size)
  }
}
