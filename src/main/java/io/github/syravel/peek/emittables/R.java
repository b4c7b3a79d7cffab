package io.github.syravel.peek.emittables;

public final class R {
  private R() {}
}
