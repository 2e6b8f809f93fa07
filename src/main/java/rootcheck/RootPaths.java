/*
 * Constant tables only, never instantiated.
 */
package rootcheck;

/**
 * Where rooted devices keep the su binary and root tools, and the packages of root manager apps.
 */
public final class RootPaths {
    private RootPaths() {
    }

    /**
     * Absolute paths to test with File.exists; anyPathExists takes a List, so these arrays must be
     * wrapped before they are passed to it.
     */
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/data/local/su", "/su/bin/su"
    };

    public static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk", "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon",
            "/system/bin/.ext/.su", "/cache/.disable_magisk", "/sbin/.magisk"
    };

    /**
     * Read by hasRootManagementApp, which looks for each package's data folder, and by hasRootApk,
     * which asks PackageManager.
     */
    public static final String[] ROOT_APP_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su"
    };
}
