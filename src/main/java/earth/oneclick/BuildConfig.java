package earth.oneclick;

public final class BuildConfig {
    public static final String APPLICATION_ID = "earth.oneclick";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "website";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "3.0.0";
}
