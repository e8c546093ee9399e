package tc.interactkit;

public final class BuildConfig {
  public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final boolean ENABLE_AD = true;

  public static final String LIBRARY_PACKAGE_NAME = "tc.interactkit";

  public static final String PAYMENT_KEY = "YOUR_PAYMENT_KEY";

  public static final String SERVICE_URL = "https://api.backend.example:5050/v1.0/";
}
