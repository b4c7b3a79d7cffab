package io.github.syravel.peek.emittables;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int peek_view = 0x7f0a043b;
  }

  public static final class layout {
    private layout() {}

    public static int peek_button = 0x7f0d02d7;
    public static int peek_column = 0x7f0d02d8;
    public static int peek_row = 0x7f0d02d9;
    public static int peek_text = 0x7f0d02da;
  }
}
