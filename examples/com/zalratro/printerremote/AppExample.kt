package com.zalratro.printerremote

import com.facebook.react.runtime.JSBundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and plays the JS bundle's part: calls each native module and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val js = JSBundle((activity.application as MainApplication).reactHost)

    val icon = js.module("LauncherIcon")
    println("LauncherIcon.getLauncherAlias() = ${icon.call("getLauncherAlias")}")
    icon.call("setLauncherAlias", "FoundersViolet")
    println("LauncherIcon.setLauncherAlias('FoundersViolet'); getLauncherAlias() = ${icon.call("getLauncherAlias")}")
    println("LauncherIcon.isRunningUnderAlias() = ${icon.call("isRunningUnderAlias")}")

    val digest = js.module("NativeDigest").call("sha256", "abc".toByteArray()) as ByteArray
    println("NativeDigest.sha256('abc') = ${digest.joinToString("") { "%02x".format(it) }}")

    val cookies = js.module("CookieManager")
    cookies.addListener("onCookieChange") { println("  onCookieChange $it") }
    cookies.call("startCookieChangeObserving")
    cookies.call("setCookie", "https://example.com/", mapOf("name" to "session", "value" to "42"), false, false)
    println("CookieManager.getCookieHeader('https://example.com/') = ${cookies.call("getCookieHeader", "https://example.com/")}")
    println("CookieManager.getCookies('https://example.com/') = ${cookies.call("getCookies", "https://example.com/")}")

    println("TcpProbe.probe('127.0.0.1', 9, 500) = ${js.module("TcpProbe").call("probe", "127.0.0.1", 9.0, 500.0)}")
  }
}
