package services.nedal.connect;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "services.nedal.connect";
    public static final String BUILD_TYPE = "release";
    public static final String CONNECT_BASE_URL = "https://portal.example";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.2.4";
}
