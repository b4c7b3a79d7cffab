/*
 * Names the Expo module classes of the app. getModulesList returns the same four classes on each
 * call, in a fixed-size list that cannot grow or shrink.
 */
package expo.modules;

import expo.modules.kotlin.modules.Module;
import java.util.Arrays;
import java.util.List;

/** The Expo modules of this app, as autolinking generates them. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
      com.zalratro.printerremote.launchericon.LauncherIconModule.class,
      expo.modules.nativedigest.NativeDigestModule.class,
      expo.modules.tcpprobe.TcpProbeModule.class,
      expo.modules.widgets.WidgetsModule.class
    );
  }
}
