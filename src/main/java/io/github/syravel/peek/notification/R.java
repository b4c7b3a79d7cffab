package io.github.syravel.peek.notification;

public final class R {
  private R() {}
}
