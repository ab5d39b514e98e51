package nortetor.app;

/**
 * What the Android build would generate from its build type. This build (Maven, on Robolectric) is
 * a development build.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
