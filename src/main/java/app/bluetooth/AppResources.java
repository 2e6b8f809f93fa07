/*
 * Holds fixed integer identifiers, grouped by kind into nested classes that contain only
 * constants. BleManager passes the two StringRes values to Resources.getString to fill in its
 * location-permission dialog. The private constructors stop these holder classes from being
 * instantiated.
 */
package app.bluetooth;

public final class AppResources {
    private AppResources() {
    }

    public static final class StringRes {
        private StringRes() {
        }

        public static final int request_location_content = 0x7f0c007f;

        public static final int request_location_title = 0x7f0c0080;


    }


    public static final class LayoutRes {
        private LayoutRes() {
        }

        public static final int device_connection = 0x7f0a0024;
        public static final int scanned_device_row = 0x7f0a003f;
    }


    public static final class IdRes {
        private IdRes() {

        }

        public static final int macText = 0x7f080077;
        public static final int progressBar = 0x7f080087;
        public static final int rssiText = 0x7f08009a;
        public static final int textView = 0x7f0800c1;
        public static final int textView2 = 0x7f0800c2;
        public static final int toggleButton = 0x7f0800c7;
    }
}
