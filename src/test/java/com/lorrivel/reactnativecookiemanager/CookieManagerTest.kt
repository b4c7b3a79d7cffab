/*
 * Calls the CookieManager native module through the app's React host, as JS would, with arguments
 * in JS form. Before each test, Robolectric's shared cookie store is replaced with a subclass that
 * deletes a cookie when a Set-Cookie with a past expiry names it. The module is resolved lazily on
 * first use by starting MainActivity. The tests check reading cookies in each shape, clearing,
 * session cookies, responses, change events and rejected calls.
 */
package com.lorrivel.reactnativecookiemanager

import android.webkit.RoboCookieManager
import com.facebook.react.runtime.JSBundle
import com.facebook.react.runtime.JSException
import com.sun.net.httpserver.HttpServer
import com.zalratro.printerremote.MainActivity
import com.zalratro.printerremote.MainApplication
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CookieManagerTest {
  private val url = "https://example.com/"
  /**
   * JUnit builds a new test instance per test, so each test starts its own activity on first use.
   */
  private val cookies by lazy {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    JSBundle((activity.application as MainApplication).reactHost).module("CookieManager")
  }

  /**
   * Extra attribute pairs are spread into the cookie map next to name and value.
   */
  private fun set(name: String, value: String, vararg attributes: Pair<String, Any>) =
    cookies.call("setCookie", url, mapOf("name" to name, "value" to value, *attributes), false, false)

  private fun cookie(name: String, value: String) = mapOf("name" to name, "value" to value)

  /** WebView deletes the stored cookie that a Set-Cookie with a past expiry names; Robolectric's store keeps it. */
  private class WebViewCookieStore : RoboCookieManager() {
    override fun setCookie(url: String, value: String) {
      val expires = Regex("Expires=([^;]+)").find(value)?.groupValues?.get(1)
      // A cookie with no Expires, or one that expires in the future, is stored normally. The
      // expiry must be in RFC 1123 form, otherwise parse throws.
      if (expires == null || ZonedDateTime.parse(expires, RFC_1123_DATE_TIME).toInstant() > Instant.now()) return super.setCookie(url, value)
      // A past expiry removes every stored cookie whose name (the text before the first '=') and
      // host match, instead of storing it.
      ReflectionHelpers.getField<MutableList<Any>>(this, "store").removeIf {
        ReflectionHelpers.getField<String>(it, "mName") == value.substringBefore('=') &&
          ReflectionHelpers.getField<String>(it, "mHostname") == URL(url).host
      }
    }
  }

  @Before
  fun useWebViewCookieStore() = ReflectionHelpers.setStaticField(ShadowCookieManager::class.java, "cookieManager", WebViewCookieStore())

  @Test
  fun setCookiesReadBackAsMapHeaderAndList() {
    assertEquals(true, set("a", "1"))
    set("b", "2", "domain" to "example.com", "path" to "/", "secure" to true, "httpOnly" to true)
    // The domain, path, secure and httpOnly attributes do not show up in the maps read back; only
    // name and value do.
    assertEquals(mapOf("a" to cookie("a", "1"), "b" to cookie("b", "2")), cookies.call("getCookies", url))
    assertEquals("a=1; b=2", cookies.call("getCookieHeader", url))
    assertEquals(listOf(cookie("a", "1"), cookie("b", "2")), cookies.call("getAsArray", url))
  }

  @Test
  fun clearByNameThenAll() {
    set("a", "1")
    set("b", "2")
    assertEquals(true, cookies.call("clearByName", url, "a"))
    assertEquals("b=2", cookies.call("getCookieHeader", url))
    assertEquals(true, cookies.call("clearAll"))
    assertEquals(emptyMap<String, Any>(), cookies.call("getCookies", url))
    set("c", "3")
    cookies.call("clearAllStores")
    // Once every store is cleared, the header comes back as an empty string.
    assertEquals("", cookies.call("getCookieHeader", url))
  }

  @Test
  fun removeSessionCookiesKeepsThoseWithAnExpiry() {
    set("session", "1")
    set("kept", "2", "expires" to "2100-01-01T00:00:00.00-05:00")
    assertEquals(true, cookies.call("removeSessionCookies", false, false))
    assertEquals("kept=2", cookies.call("getCookieHeader", url))
    // The second call returns false because no session cookie is left to remove.
    assertEquals(false, cookies.call("removeSessionCookies", false, false))
  }

  @Test
  fun setCookieFromValueAndFromResponse() {
    assertEquals(true, cookies.call("setFromResponse", url, "a=1; Path=/; HttpOnly"))
    assertEquals("a=1", cookies.call("getCookieHeader", url))

    // Port 0 lets the system pick a free port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      exchange.responseHeaders.add("Set-Cookie", "s=9; Path=/")
      exchange.responseHeaders.add("Set-Cookie", "t=8")
      // 204 with length -1 sends headers without a body, so only the two Set-Cookie headers
      // matter.
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    server.start()
    try {
      val local = "http://127.0.0.1:${server.address.port}/"
      assertEquals(mapOf("s" to cookie("s", "9"), "t" to cookie("t", "8")), cookies.call("getFromResponse", local))
      // getFromResponse also stores what it read, so the header for the local origin now holds
      // both cookies.
      assertEquals("s=9; t=8", cookies.call("getCookieHeader", local))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun changesEmitWhileObserving() {
    val events = mutableListOf<Map<String, Any?>?>()
    cookies.addListener("onCookieChange") { events.add(it) }
    cookies.call("startCookieChangeObserving")
    set("a", "1")
    cookies.call("clearByName", url, "a")
    cookies.call("stopCookieChangeObserving")
    set("b", "2")
    // Only changes made between start and stop are emitted; setting "b" after stopping adds no
    // event.
    assertEquals(listOf(
      mapOf("cause" to "setCookie", "url" to url, "name" to "a"),
      mapOf("cause" to "clearByName", "url" to url, "name" to "a"),
    ), events)
  }

  @Test
  fun badUrlAndListingEverySiteReject() {
    assertThrows(JSException::class.java) { cookies.call("getCookies", "not a url") }
    assertThrows(JSException::class.java) { cookies.call("getFromResponse", "::") }
    val error = assertThrows(JSException::class.java) { cookies.call("getAll") }
    // Listing cookies across all sites is rejected with a message rather than an empty result.
    assertTrue(error.message!!.contains("cannot list the cookies of every site"))
    assertThrows(JSException::class.java) { cookies.call("getAllAsArray") }
  }
}
