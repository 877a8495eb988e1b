package com.lanledor.wall;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;
    public static int bg = 0x7f050022;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07005d;
    private drawable() {}
  }

  public static final class id {
    public static int progress = 0x7f080070;
    public static int swipe = 0x7f080092;
    public static int web = 0x7f0800b4;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    public static int offline_text = 0x7f0d0024;
    public static int offline_title = 0x7f0d0025;
    public static int retry = 0x7f0d0026;
    private string() {}
  }

  public static final class style {
    public static int Theme_Lanledor = 0x7f0e010a;
    private style() {}
  }
}
