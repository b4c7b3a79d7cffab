package com.zalratro.printerremote;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060033;
    public static int iconBackground = 0x7f06009e;
    public static int iconBackgroundFoundersAqua = 0x7f06009f;
    public static int iconBackgroundFoundersGraphite = 0x7f0600a0;
    public static int iconBackgroundFoundersTeal = 0x7f0600a1;
    public static int iconBackgroundFoundersViolet = 0x7f0600a2;
    public static int notification_icon_color = 0x7f0603de;
    public static int splashscreen_background = 0x7f0603ee;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_appicons_foundersaqua = 0x7f080079;
    public static int assets_appicons_foundersgraphite = 0x7f08007a;
    public static int assets_appicons_foundersteal = 0x7f08007b;
    public static int assets_appicons_foundersviolet = 0x7f08007c;
    public static int assets_butterflyisodark = 0x7f08007d;
    public static int assets_butterflyisolight = 0x7f08007e;
    public static int assets_icon = 0x7f08007f;
    public static int assets_onboarding_buildviewport = 0x7f080080;
    public static int assets_onboarding_onboarding1 = 0x7f080081;
    public static int assets_onboarding_onboarding2 = 0x7f080082;
    public static int assets_onboarding_onboarding3 = 0x7f080083;
    public static int assets_printerillustration_hero_form2 = 0x7f080084;
    public static int assets_printerillustration_hero_form3 = 0x7f080085;
    public static int assets_printerillustration_hero_form3b = 0x7f080086;
    public static int assets_printerillustration_hero_form3bl = 0x7f080087;
    public static int assets_printerillustration_hero_form3l = 0x7f080088;
    public static int assets_printerillustration_hero_form4 = 0x7f080089;
    public static int assets_printerillustration_hero_form4l = 0x7f08008a;
    public static int assets_printerillustration_hero_fuse1 = 0x7f08008b;
    public static int ic_launcher_background = 0x7f080130;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801c5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801c6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801c7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801c8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801c9;
    public static int notification_icon = 0x7f0801d1;
    public static int rn_edit_text_material = 0x7f0801dd;
    public static int splashscreen_logo = 0x7f0801e9;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 0x7f0b004a;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_foreground_founders_aqua = 0x7f0f0002;
    public static int ic_launcher_foreground_founders_graphite = 0x7f0f0003;
    public static int ic_launcher_foreground_founders_teal = 0x7f0f0004;
    public static int ic_launcher_foreground_founders_violet = 0x7f0f0005;
    public static int ic_launcher_founders_aqua = 0x7f0f0006;
    public static int ic_launcher_founders_graphite = 0x7f0f0007;
    public static int ic_launcher_founders_teal = 0x7f0f0008;
    public static int ic_launcher_founders_violet = 0x7f0f0009;
    public static int ic_launcher_monochrome = 0x7f0f000a;
    public static int ic_launcher_monochrome_founders_aqua = 0x7f0f000b;
    public static int ic_launcher_monochrome_founders_graphite = 0x7f0f000c;
    public static int ic_launcher_monochrome_founders_teal = 0x7f0f000d;
    public static int ic_launcher_monochrome_founders_violet = 0x7f0f000e;
    public static int ic_launcher_round = 0x7f0f000f;
  }
  public static final class raw {
    private raw() {}
    public static int assets_fonts_formlabsicons = 0x7f110000;
    public static int assets_fonts_midnightsansrd36semiboldpro = 0x7f110001;
    public static int assets_fonts_midnightsansrd48semiboldpro = 0x7f110002;
    public static int assets_fonts_midnightsansst36semiboldpro = 0x7f110003;
    public static int assets_fonts_midnightsansst48semiboldpro = 0x7f110004;
    public static int assets_fonts_pixterarchitekt = 0x7f110005;
    public static int assets_fonts_pixterarchitektbold = 0x7f110006;
    public static int assets_fonts_supremebold = 0x7f110007;
    public static int assets_fonts_supremeextrabold = 0x7f110008;
    public static int assets_fonts_supremeextralight = 0x7f110009;
    public static int assets_fonts_supremelight = 0x7f11000a;
    public static int assets_fonts_suprememedium = 0x7f11000b;
    public static int assets_fonts_supremeregular = 0x7f11000c;
    public static int assets_fonts_supremethin = 0x7f11000d;
    public static int keep = 0x7f110012;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f120021;
    public static int expo_runtime_version = 0x7f1200bb;
    public static int expo_splash_screen_resize_mode = 0x7f1200bc;
    public static int expo_system_ui_user_interface_style = 0x7f1200bd;
    public static int gcm_defaultSenderId = 0x7f1200cb;
    public static int google_api_key = 0x7f1200d2;
    public static int google_app_id = 0x7f1200d3;
    public static int google_crash_reporting_api_key = 0x7f1200d4;
    public static int google_storage_bucket = 0x7f1200d5;
    public static int project_id = 0x7f1201a8;
    public static int react_native_dev_server_ip = 0x7f1201ac;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f1302ab;
  }
  public static final class xml {
    private xml() {}
    public static int locales_config = 0x7f150002;
  }
}
