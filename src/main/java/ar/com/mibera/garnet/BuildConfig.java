package ar.com.mibera.garnet;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ar.com.mibera.garnet.alarmhomepro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alarmhomepro";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "2.0.6";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final String API_ENV = "Release";
  public static final String BASE_URL = System.getProperty("garnet.baseUrl", "https://backend.example/users_api/v1/");
}
