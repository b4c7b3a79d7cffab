/*
 * Drives three of the app's native modules through the React host the way JS would, passing
 * numbers as Doubles as JS does. LauncherIcon switches which activity alias is enabled and reports
 * the alias the activity was launched through. TcpProbe must tell a listening loopback port from a
 * closed or out-of-range one. NativeDigest must return SHA-256 bytes.
 */
package com.zalratro.printerremote

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.runtime.JSBundle
import com.facebook.react.runtime.JSException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * Each call starts a new MainActivity, optionally through the given intent, and pairs it with a
   * JSBundle over the app's React host.
   */
  private fun start(intent: Intent? = null): Pair<MainActivity, JSBundle> {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    return activity to JSBundle((activity.application as MainApplication).reactHost)
  }

  /**
   * Aliases are components named MainActivity followed by the alias name.
   */
  private fun alias(name: String) = ComponentName("com.zalratro.printerremote", "com.zalratro.printerremote.MainActivity$name")

  @Test
  fun launcherIconSwitchesToOneAlias() {
    val (activity, js) = start()
    val icon = js.module("LauncherIcon")
    // No alias is reported before one is set.
    assertNull(icon.call("getLauncherAlias"))
    icon.call("setLauncherAlias", "FoundersAqua")
    icon.call("setLauncherAlias", "FoundersTeal")
    assertEquals("FoundersTeal", icon.call("getLauncherAlias"))
    val pm = activity.packageManager
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias("FoundersAqua")))
    // Switching disables the previously chosen alias, so only the last one set is enabled.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias("FoundersTeal")))
    for (name in listOf("Nope", "")) {
      val e = assertThrows(JSException::class.java) { icon.call("setLauncherAlias", name) }
      // Unknown and empty names both throw, and the message names the full component, e.g.
      // "MainActivityNope".
      assertEquals("No launcher alias named MainActivity$name is declared", e.message)
    }
    assertEquals(false, icon.call("isRunningUnderAlias"))
  }

  @Test
  fun launcherIconTellsTheAliasTheActivityRunsUnder() {
    // Launching through an alias component makes isRunningUnderAlias true; the default launch
    // above gives false.
    val (_, js) = start(Intent(Intent.ACTION_MAIN).setComponent(alias("FoundersViolet")))
    assertEquals(true, js.module("LauncherIcon").call("isRunningUnderAlias"))
  }

  @Test
  fun tcpProbeTellsListeningFromClosedPorts() {
    val probe = start().second.module("TcpProbe")
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use {
      // The socket is still listening inside use, so the probe must connect.
      assertEquals(true, probe.call("probe", "127.0.0.1", it.localPort.toDouble(), 2000.0))
    }
    // use closes the socket, leaving a port that was just free and is now closed.
    val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    assertEquals(false, probe.call("probe", "127.0.0.1", closed.toDouble(), 2000.0))
    // 70000 is above the highest port, 65535, and must give false rather than throw.
    assertEquals(false, probe.call("probe", "127.0.0.1", 70000.0, 2000.0))
  }

  @Test
  fun nativeDigestGivesSha256() {
    val digest = start().second.module("NativeDigest")
    // %02x prints each byte as two lowercase hex digits, negative bytes included.
    fun hex(bytes: Any?) = (bytes as ByteArray).joinToString("") { "%02x".format(it) }
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(digest.call("sha256", "abc".toByteArray())))
    // The expected values are the published SHA-256 digests of "abc" and of empty input.
    assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", hex(digest.call("sha256", ByteArray(0))))
  }
}
