/*
 * Appends timestamped lines to per-day, per-tag text files on external storage, but only when the
 * app is debuggable and may write there. refreshFlags caches both conditions in static fields and
 * writeLog checks them. log() writes only after some earlier refreshFlags call has cached the
 * flags.
 */
package app.booking;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LogWriter {
    private static final String TAG = "LogWriter";
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

    private static Boolean mDebuggable = null;
    private static Boolean mHasStoragePermission = null;

    static void refreshFlags(Context context) {
        // Check if app is in debug mode and we have acquired the right permissions.
        mDebuggable = (0 != (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Below API 23 the permission is granted at install time, so it counts as held.
        mHasStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    static void writeLog(Context context, final String tag, final String message) {
        try {
            if (context != null)
                refreshFlags(context);

            // Unboxing these flags requires refreshFlags to have run; log() checks this before
            // passing a null context.
            if (mDebuggable && mHasStoragePermission) {
                // Log directory on external storage.
                File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/OpenowLogs");

                // Make sure the log directory exists.
                if (!dir.exists()) {
                    if (!dir.mkdirs()) return;
                }

                Date now = new Date();

                String day;
                synchronized (DAY_FORMAT) {
                    day = DAY_FORMAT.format(now);
                }
                String time;
                synchronized (TIME_FORMAT) {
                    time = TIME_FORMAT.format(now);
                }

                synchronized (LOCK) {
                    // Uses one file per day and tag, opened in append mode; the lock keeps
                    // concurrent writers in this process from interleaving lines.
                    File log = new File(dir.getPath() + "/" + day + "." + tag + ".txt");
                    log.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(log, true)) { // Write contents as UTF-8
                        fos.write((time + " " + message + "\r\n").getBytes("UTF-8"));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed file write, is printed and swallowed here, so it
            // does not reach the caller.
            e.printStackTrace();
        }
    }

    static void log(String tag, String message) {
        if (mDebuggable != null && mHasStoragePermission != null)
            writeLog(null, tag, message);
    }
}
