package expo.modules.tcpprobe;

public final class R {
  private R() {}
}
