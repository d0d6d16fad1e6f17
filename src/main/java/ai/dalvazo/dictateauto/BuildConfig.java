package ai.dalvazo.dictateauto;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.dalvazo.dictateauto";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2";
  public static final String BASE_URL = System.getProperty("dictate.baseUrl", "https://dictate.example");
  public static final String QUIP_URL = System.getProperty("dictate.quipUrl", "https://relay.example:8443");
}
