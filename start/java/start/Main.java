/*
 * Picks a start by its first argument and runs it. policy runs directly on standard input; the
 * other starts run as a JUnit class, so Robolectric can set up Android for them. The exit status
 * is 0 on success, 1 on any test failure and 2 for an unknown name.
 */
package start;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs one start by name: stoop, roomrs, lock, ble or policy. The web service serves logos and
 * plans from the folder named by the start.files setting.
 */
public final class Main {
    private Main() {
    }

    /**
     * Synchronized, so lines printed from callback threads and from the command loop don't
     * interleave.
     */
    public static synchronized void print(String line) {
        System.out.println(line);
    }

    static File files() {
        return new File(System.getProperty("start.files", "."));
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "";
        if (name.equals("policy")) {
            PolicyExample.main(args);
            return;
        }
        Class<?> start;
        switch (name) {
            case "stoop":
                start = StoopStart.class;
                break;
            case "roomrs":
                start = RoomrsStart.class;
                break;
            case "lock":
                start = LockExample.class;
                break;
            case "ble":
                start = BleExample.class;
                break;
            default:
                System.err.println("usage: ./start stoop|roomrs|lock|ble|policy [folder]");
                System.exit(2);
                // Never reached at run time, but it lets the compiler see that start is assigned
                // on every path.
                return;
        }
        Result result = new JUnitCore().run(start);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
