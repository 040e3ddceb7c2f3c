package uk.lornenia.mobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "uk.lornenia.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 165;
    public static final String VERSION_NAME = "1.1.55";
}
