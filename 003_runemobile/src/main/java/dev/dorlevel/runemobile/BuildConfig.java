package dev.dorlevel.runemobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "net.slopscape.mobile";
  public static final String VERSION_NAME = "0.2.5";
  public static final int VERSION_CODE = 205;
  public static final String SLOPSCAPE_HOST = "203.0.113.10";
  public static final int SLOPSCAPE_UPDATE_PORT = 43595;
  public static final boolean SLOPSCAPE = true;
}
