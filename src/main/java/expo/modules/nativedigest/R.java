package expo.modules.nativedigest;

public final class R {
  private R() {}
}
