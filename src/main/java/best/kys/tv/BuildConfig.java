package best.kys.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.1.1";
    public static final String APPLICATION_ID = "best.kys.tv";
    public static final int VERSION_CODE = 8;
    public static final String BUILD_TYPE = "release";
}
