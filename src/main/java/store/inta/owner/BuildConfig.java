package store.inta.owner;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "store.inta.owner";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "0.5.0";
}
