/*
 * Each check stands alone, returns on its first hit, and no method combines them. File checks use
 * File.exists, and the su and getprop checks run commands and read their output. Only hasRootApk
 * and anyPathExists need an instance, and only hasRootApk uses its context. RootPaths supplies the
 * package names.
 */
package rootcheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that tell a rooted device: root files, the su binary, build tags, root manager apps and
 * system properties.
 */
public class RootDetector {
    private final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    /**
     * The lines getprop prints, or null when it can't be run.
     */
    public static String[] readSystemProps() {
        // Gives an empty array, not null, when getprop prints nothing; null means the command
        // could not be started or read.
        try {
            Process process = Runtime.getRuntime().exec("getprop");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            List<String> lines = new ArrayList<>();
            String line;
            // Reads until the output ends; the exit code is never checked.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            return lines.toArray(new String[0]);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An empty list gives false, and only the first path found is logged, since the loop stops
     * there.
     */
    public boolean anyPathExists(List<String> paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                DebugLog.log(path + " found");
                return true;
            }
        }
        return false;
    }

    public static boolean hasTag(String tag) {
        // A substring test, so hasTag("keys") is true for a TAGS value of release-keys.
        return Build.TAGS != null && Build.TAGS.contains(tag);
    }

    /**
     * True when the system's which finds an su binary.
     */
    public static boolean hasSuBinary() {
        try {
            // Uses a fixed path to which; if which is missing, exec throws and the check gives
            // false.
            Process process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line counts as a find.
            boolean found = reader.readLine() != null;
            reader.close();
            return found;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when a root manager app has its data folder on the device.
     */
    public static boolean hasRootManagementApp() {
        for (String packageName : RootPaths.ROOT_APP_PACKAGES) {
            // Checks only that the folder exists.
            if (new File("/data/data/" + packageName).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a root manager app is installed.
     */
    public boolean hasRootApk() {
        PackageManager packageManager = context.getPackageManager();
        for (String packageName : RootPaths.ROOT_APP_PACKAGES) {
            try {
                // Throws NameNotFoundException for an absent package, which just moves on to the
                // next name.
                packageManager.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
