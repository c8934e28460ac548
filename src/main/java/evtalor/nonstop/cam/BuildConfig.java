package evtalor.nonstop.cam;

public final class BuildConfig {
    public static final String APPLICATION_ID = "evtalor.nonstop.cam";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 185;
    public static final String VERSION_NAME = "2.8.5";
}
