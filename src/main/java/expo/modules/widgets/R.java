package expo.modules.widgets;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int expo_widgets_names = 0x7f030005;
  }

  public static final class layout {
    private layout() {}

    public static int expo_widgets_initial_layout = 0x7f0d015b;
  }

  public static final class raw {
    private raw() {}

    public static int expo_widgets_bundle = 0x7f11000e;
    public static int expo_widgets_layout_registry = 0x7f11000f;
  }

  public static final class string {
    private string() {}

    public static int expo_widgets_initial_layout = 0x7f1200be;
    public static int expo_widgets_notification_channel_name = 0x7f1200bf;
  }
}
