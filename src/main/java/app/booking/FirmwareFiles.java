/*
 * Finds firmware update files on external storage and describes them as FirmwareInfo entries. The
 * base folder holds one subfolder per device model. findVersion accepts a subfolder only when it
 * holds both a stack file and an app file whose names fit the expected pattern, and it yields a
 * version built from the digits in the name. hasFirmwareAccess gates every listing: it needs
 * storage permission, pending cards and at least one accepted subfolder. listFirmwareDevices lists
 * the accepted subfolders, while listAppFirmware and listStackFirmware list the matching files
 * inside one of them.
 */
package app.booking;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.bluetooth.action.ActionTask;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FirmwareFiles {
    /**
     * Fixed path under the external storage root, computed once when the class loads.
     */
    private static final String firmwareDir = Environment.getExternalStorageDirectory() + "/Openow/R5BLE";

    private static boolean isStackFile(File file) {
        if (file.isDirectory())
            return false;
        Pattern pattern = Pattern.compile("^R5BLE.\\d+.\\d+.stack.[e|g]bl$");
        Matcher matcher = pattern.matcher(file.getName());
        return matcher.matches();
    }

    private static boolean isAppFile(File file) {
        if (file.isDirectory())
            return false;
        Pattern pattern = Pattern.compile("^R5BLE.\\d+.\\d+.app.[e|g]bl$");
        Matcher matcher = pattern.matcher(file.getName());
        return matcher.matches();
    }

    /**
     * The version is the first digits-separator-digits run in the name, with dots removed; for
     * example, R5BLE.1.23.app.gbl gives 123. Folders, and names that fail the full file pattern,
     * give null.
     */
    private static String parseVersion(File file) {
        if (file.isDirectory())
            return null;
        Pattern fileMatcher = Pattern.compile("^R5BLE.\\d+.\\d+.\\w+.[e|g]bl$");
        Pattern versionMatcher = Pattern.compile("\\d+.\\d+");
        Matcher versionFinder = versionMatcher.matcher(file.getName());
        Matcher fileFinder = fileMatcher.matcher(file.getName());
        if (fileFinder.matches() && versionFinder.find()) {
            return versionFinder.group(0).replace(".", "");
        }
        return null;
    }

    // Returns the firmware version only when the folder holds both a stack file and an app file
    private static String findVersion(File directory) {
        // version holds the value from the last matching file seen, and the loop stops once both
        // kinds are found. A missing or non-directory path gives null.
        boolean stackVersionCorrect = false, appVersionCorrect = false;
        String version = null;
        if (directory.exists() && directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                if (isStackFile(file)) {
                    version = parseVersion(file);
                    stackVersionCorrect = true;
                }
                if (isAppFile(file)) {
                    version = parseVersion(file);
                    appVersionCorrect = true;
                }
                if (appVersionCorrect && stackVersionCorrect && version != null)
                    break;
            }
        }
        return appVersionCorrect && stackVersionCorrect && version != null ? version : null;
    }

    public static boolean hasFirmwareAccess(Activity activity) {
        // Storage permission is checked at runtime only from API 23 (M) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        // With no pending cards there is no access, whatever files exist.
        if(DoorController.loadPendingCards(activity).size()==0)
            return false;
        File firmwareDir = new File(FirmwareFiles.firmwareDir);
        if (firmwareDir.exists() && firmwareDir.isDirectory()) {
            for (File deviceDir : firmwareDir.listFiles()){
                if(FirmwareFiles.findVersion(deviceDir)!=null)
                    return true;
            }
        }
        return false;
    }

    public static ArrayList<FirmwareInfo> listFirmwareDevices(Activity activity) {
        ArrayList<FirmwareInfo> devices = new ArrayList<>();
        // Returns an empty list whenever hasFirmwareAccess fails.
        if (hasFirmwareAccess(activity)) {
            File firmwares = new File(firmwareDir);
            for (File modelDir : firmwares.listFiles()) {
                String deviceVersion = findVersion(modelDir);
                if (deviceVersion != null){
                    // Each entry carries the folder name, its absolute path and the version found
                    // in it.
                    FirmwareInfo deviceInfo = new FirmwareInfo(modelDir.getName(), modelDir.getAbsolutePath(), deviceVersion);
                    devices.add(deviceInfo);
                }
            }
        }
        return devices;
    }

    public static ArrayList<FirmwareInfo> listAppFirmware(Activity activity, FirmwareInfo deviceInfo) {
        ArrayList<FirmwareInfo> appFiles = new ArrayList<>();
        if (hasFirmwareAccess(activity)) {
            // The folder is located again by the name in deviceInfo, so deviceInfo is expected to
            // come from listFirmwareDevices.
            File device = new File(firmwareDir + "/" + deviceInfo.getName());
            String deviceVersion = findVersion(device);
            if (deviceVersion != null) {
                for (File modelFile : device.listFiles()) {
                    if (isAppFile(modelFile)) {
                        // Every app file is given the folder's version, not one parsed from its
                        // own name.
                        FirmwareInfo modelInfo = new FirmwareInfo(modelFile.getName(), modelFile.getAbsolutePath(), deviceVersion);
                        appFiles.add(modelInfo);
                    }
                }
            }
        }
        return appFiles;
    }

    public static ArrayList<FirmwareInfo> listStackFirmware(Activity activity, FirmwareInfo deviceInfo) {
        ArrayList<FirmwareInfo> stackFiles = new ArrayList<>();
        if (hasFirmwareAccess(activity)) {
            File device = new File(firmwareDir + "/" + deviceInfo.getName());
            String deviceVersion = findVersion(device);
            if (deviceVersion != null) {
                for (File modelFile : device.listFiles()) {
                    if (isStackFile(modelFile)) {
                        // Stack files likewise share the folder's version.
                        FirmwareInfo modelInfo = new FirmwareInfo(modelFile.getName(), modelFile.getAbsolutePath(), deviceVersion);
                        stackFiles.add(modelInfo);
                    }
                }
            }
        }
        return stackFiles;
    }

    public interface StateCallback {
        void onResult(ActionTask.ActionOutcome outcome, LockResult lockResult);
    }

    /**
     * All callbacks are empty, so a subclass overrides only the events it needs.
     */
    public static abstract class UpdateListener extends ActionTask.StepListener {
        public void onWriteProgress(int percentage, float speedKbits) {

        }

        public void onSendProgress(int percentage, float speedKbits) {

        }

        public void onStateChanged(UpdateState nextState) {

        }

        public void onProgress(int percentage, float speedKbits) {

        }

        public void onMessage(String message) {

        }

        /**
         * Codes differ from declaration order: SENDING_STACK_FILE has ordinal 4 but code 2, so
         * stored or transmitted values must use getCode, not ordinal().
         */
        public enum UpdateState {
            CONNECTING(0),
            AUTHENTICATING(1),
            SENDING_BOOTLOADER_FILE(6),
            WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2),
            WRITING_STACK_FILE(3),
            SENDING_APP_FILE(4),
            WRITING_APP_FILE(5),
            UNKNOWN_STATE(99),
            SCANNING(8);

            final int code;

            UpdateState(int code) {
                this.code = code;
            }

            public final int getCode() {
                return this.code;
            }
        }
    }
}
