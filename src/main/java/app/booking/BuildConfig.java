package app.booking;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final int CONNECT_TIMEOUT_MS = 500;
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String LIBRARY_PACKAGE = "com.example.sdk";
    public static final int READ_TIMEOUT_MS = 500;
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "3.0";
}
