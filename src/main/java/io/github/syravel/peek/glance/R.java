package io.github.syravel.peek.glance;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int peek_determinate_circular_progress = 0x7f0801da;
  }

  public static final class id {
    private id() {}

    public static int peek_progress = 0x7f0a043a;
  }

  public static final class layout {
    private layout() {}

    public static int peek_determinate_circular_progress = 0x7f0d02db;
  }
}
