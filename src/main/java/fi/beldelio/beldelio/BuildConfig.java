package fi.beldelio.beldelio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fi.beldelio.beldelio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1081;
  public static final String VERSION_NAME = "9.5.3";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
