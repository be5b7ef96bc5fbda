package io.github.dalnemex.nostalre;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2130771968;

    private color() {}
  }

  public static final class drawable {
    public static int ashen_age_banner = 2130837504;

    public static int ashen_age_login = 2130837505;

    public static int ic_launcher_foreground = 2130837506;

    private drawable() {}
  }

  public static final class font {
    public static int noto_sans = 2130903040;

    public static int noto_sans_bold = 2130903041;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2130968576;

    public static int ic_launcher_round = 2130968577;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131034112;

    private string() {}
  }
}
