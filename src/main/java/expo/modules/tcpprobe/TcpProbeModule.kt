package expo.modules.tcpprobe

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class TcpProbeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("TcpProbe")

    // probe(host, port, timeoutMs): tries a TCP connection on a daemon thread and resolves
    // whether it succeeded within the timeout.
    AsyncFunction("probe") { host: String, port: Int, timeoutMs: Int, promise: Promise ->
      thread(isDaemon = true, name = "tcp-probe") {
        val reachable = try {
          // A timeout of 0 waits without limit; use closes the socket even when connect throws.
          Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
          true
        } catch (e: Exception) {
          // A bad port, negative timeout, unknown host, refused connection or timeout all resolve
          // false instead of rejecting.
          false
        }
        promise.resolve(reachable)
      }
    }
  }
}
