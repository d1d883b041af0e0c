package net.jallezo.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int mantel_light_bars = 0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050038;
    public static int ic_launcher_calculator_background = 0x7f050039;
    public static int mantel_accent = 0x7f05003a;
    public static int mantel_canvas = 0x7f05003b;
    public static int mantel_canvas_dark = 0x7f05003c;
    public static int mantel_canvas_light = 0x7f05003d;
    public static int mantel_ink = 0x7f05003e;
    public static int mantel_logo_mark = 0x7f05003f;
    public static int mantel_logo_tile = 0x7f050040;
    public static int mantel_navbar = 0x7f050041;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_calculator_foreground = 0x7f07005f;
    public static int ic_launcher_calculator_monochrome = 0x7f070060;
    public static int ic_launcher_foreground = 0x7f070061;
    public static int ic_launcher_monochrome = 0x7f070062;
    public static int ic_splash = 0x7f070063;
    public static int ic_stat_mantel = 0x7f070064;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_calculator = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
    public static int config_reason_invalid_key = 0x7f0d0024;
    public static int config_reason_invalid_number = 0x7f0d0025;
    public static int config_reason_invalid_value = 0x7f0d0026;
    public static int config_reason_missing_attribute = 0x7f0d0027;
    public static int config_reason_missing_section = 0x7f0d0028;
    public static int config_reason_syntax_error = 0x7f0d0029;
    public static int config_reason_unknown_attribute = 0x7f0d002a;
    public static int config_reason_unknown_section = 0x7f0d002b;
    public static int custom_url_scheme = 0x7f0d002c;
    public static int disguise_calculator_name = 0x7f0d002d;
    public static int disguise_calculator_name_de = 0x7f0d002e;
    public static int disguise_calculator_name_en = 0x7f0d002f;
    public static int error_config_excluded_apps = 0x7f0d0030;
    public static int error_config_invalid = 0x7f0d0031;
    public static int error_config_invalid_at = 0x7f0d0032;
    public static int error_config_no_peer = 0x7f0d0033;
    public static int error_dns_resolution = 0x7f0d0034;
    public static int error_go_activation = 0x7f0d0035;
    public static int error_missing_config = 0x7f0d0036;
    public static int error_open_vpn_settings = 0x7f0d0037;
    public static int error_pq_cancelled = 0x7f0d0038;
    public static int error_pq_failed = 0x7f0d0039;
    public static int error_pq_mismatch = 0x7f0d003a;
    public static int error_pq_not_active = 0x7f0d003b;
    public static int error_pq_unsupported = 0x7f0d003c;
    public static int error_start_failed_reason = 0x7f0d003d;
    public static int error_tun_creation = 0x7f0d003e;
    public static int error_vpn_permission = 0x7f0d003f;
    public static int error_vpn_permission_request = 0x7f0d0040;
    public static int error_vpn_revoked = 0x7f0d0041;
    public static int error_vpn_service_start = 0x7f0d0042;
    public static int error_wireguard = 0x7f0d0043;
    public static int notification_action_disconnect = 0x7f0d0045;
    public static int notification_channel_description = 0x7f0d0046;
    public static int notification_channel_name = 0x7f0d0047;
    public static int notification_interrupted = 0x7f0d0048;
    public static int notification_title_connected = 0x7f0d0049;
    public static int notification_title_connected_to = 0x7f0d004a;
    public static int notification_title_interrupted = 0x7f0d004b;
    public static int notification_waiting = 0x7f0d004c;
    public static int package_name = 0x7f0d004d;
    public static int tile_connected = 0x7f0d0050;
    public static int tile_connecting = 0x7f0d0051;
    public static int tile_disconnected = 0x7f0d0052;
    public static int title_activity_main = 0x7f0d0053;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;
    public static int AppTheme_NoActionBar = 0x7f0e0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f100000;
    public static int file_paths = 0x7f100001;
    public static int locales_config = 0x7f100002;
    public static int network_security_config = 0x7f100003;
  }
}
