package dev.dorlevel.runemobile;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_stat_rune = 0x7f07005f;
    public static int tv_banner = 0x7f070070;

    public static int ic_launcher_foreground = 0x7f07005e;

    public static int ic_launcher_background = 0x7f07005d;

  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class xml {
    private xml() {}

    public static int slopscape_apk_paths = 0x7f100001;

  }
}
