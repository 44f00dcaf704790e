package evbetra.app.speakerlouder90;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "evbetra.app.speakerlouder90";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.6.6";
  public static final int VERSION_CODE = 60606;
}
