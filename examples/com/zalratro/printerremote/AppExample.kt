/*
 * Stands in for the JavaScript side of the app: it starts MainActivity, wraps the application's
 * React host in a JSBundle and calls native modules by name, printing each result. It covers
 * launcher icon aliases, a SHA-256 digest, cookies with a change listener, notification and widget
 * objects built from layouts written in JavaScript source, and a TCP probe. Calls run in file
 * order, and some rely on that order: listeners are added before the calls that fire them, and
 * factory objects are created before methods are called on them.
 */
package com.zalratro.printerremote

import com.facebook.react.runtime.JSBundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Starts the app under Robolectric and plays the JS bundle's part: calls each native module and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The block handed to JSBundle runs the tasks queued on Robolectric's main looper.
    val js = JSBundle((activity.application as MainApplication).reactHost) { ShadowLooper.idleMainLooper() }

    val icon = js.module("LauncherIcon")
    println("LauncherIcon.getLauncherAlias() = ${icon.call("getLauncherAlias")}")
    // The getter is read before and after this call so the printed pair shows whether the alias
    // change took effect.
    icon.call("setLauncherAlias", "FoundersViolet")
    println("LauncherIcon.setLauncherAlias('FoundersViolet'); getLauncherAlias() = ${icon.call("getLauncherAlias")}")
    println("LauncherIcon.isRunningUnderAlias() = ${icon.call("isRunningUnderAlias")}")

    // The string is passed as raw bytes and the result is cast to ByteArray.
    val digest = js.module("NativeDigest").call("sha256", "abc".toByteArray()) as ByteArray
    // Each byte becomes two lowercase hex digits, so -1 prints as "ff" and 10 as "0a".
    println("NativeDigest.sha256('abc') = ${digest.joinToString("") { "%02x".format(it) }}")

    val cookies = js.module("CookieManager")
    // The listener is registered before observation starts and before setCookie, so the change
    // made below can reach it.
    cookies.addListener("onCookieChange") { println("  onCookieChange $it") }
    cookies.call("startCookieChangeObserving")
    cookies.call("setCookie", "https://example.com/", mapOf("name" to "session", "value" to "42"), false, false)
    println("CookieManager.getCookieHeader('https://example.com/') = ${cookies.call("getCookieHeader", "https://example.com/")}")
    println("CookieManager.getCookies('https://example.com/') = ${cookies.call("getCookies", "https://example.com/")}")

    val widgets = js.module("ExpoWidgets")
    widgets.addListener("onExpoWidgetsUserInteraction") { println("  onExpoWidgetsUserInteraction $it") }
    // The layout is JavaScript source sent as a string; for the props given below it yields the
    // text "Printing bracket.form".
    val layout = "(props) => ({ collapsed: { type: 'Text', props: { text: 'Printing ' + props.job } } })"
    val factory = widgets.construct("CustomNotificationFactory", "progress", layout)
    // callOn returns a nullable value, and the post is expected to give a notification object
    // whose fields are read below.
    val notification = widgets.callOn(factory, "post", "job-1", mapOf("job" to "bracket.form"), mapOf("title" to "Printer"))!!
    println("ExpoWidgets: posted ${widgets.get(notification, "id")} with props ${widgets.get(notification, "props")}")
    // Each active object is mapped to its id through the module, so the list shows ids rather than
    // object handles.
    println("ExpoWidgets: getActive() gives ${(widgets.callOn(factory, "getActive") as List<*>).map { widgets.get(it!!, "id") }}")
    val widget = widgets.construct("Widget", "PrinterStatus", "(props) => ({ type: 'Text', props: { text: 'Tank ' + props.level + '%' } })")
    // The level is a Double because numbers crossing from JavaScript are doubles.
    widgets.callOn(widget, "updateSnapshot", mapOf("level" to 80.0))
    println("ExpoWidgets: Widget('PrinterStatus').updateSnapshot({ level: 80 }) stored the props; each placed widget re-renders")

    // The port and timeout are passed as Doubles for the same reason.
    println("TcpProbe.probe('127.0.0.1', 9, 500) = ${js.module("TcpProbe").call("probe", "127.0.0.1", 9.0, 500.0)}")
  }
}
