package us.branomex.ota.agent;

public final class BuildConfig {
    public static final String APPLICATION_ID = "us.branomex.ota.agent";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.4.4-live-progress";
}
