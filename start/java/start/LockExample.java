/*
 * Drives the lock library's DoorController and FirmwareFiles calls from typed commands inside a
 * Robolectric test, in a plain activity with no bridge module. The single test hands Session a
 * factory that builds Commands around the live session. Session offers each line to Commands.run
 * first and handles it itself only when run returns false. Output goes through the Consumer given
 * to Commands, which is Main.print here. The only state Commands keeps is the DoorController made
 * by the first range command; Receiver and Progress just print the library's callbacks.
 */
package start;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Environment;

import app.bluetooth.action.ActionTask;
import app.booking.Booking;
import app.booking.DoorController;
import app.booking.FirmwareFiles;
import app.booking.FirmwareInfo;
import app.booking.LockResult;

import co.solnomex.stoop.android.FcmMessageService;

import host.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The lock library's calls that neither app makes, in a plain activity: cards renamed and hidden,
 * the card broadcasts, pending cards and firmware listings, a firmware update, the always-scanning
 * instance and the two background jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class LockExample {
    @Test
    public void run() throws Exception {
        // Session builds and sets up the activity before the factory is applied, so Commands can
        // read the activity in its constructor; the method reference to run serves as
        // Session.Commands.
        Session.runStart(Activity.class, FcmMessageService.class, session -> new Commands(session, Main::print)::run);
    }

    /**
     * The example's commands.
     */
    public static final class Commands {
        private final Session session;
        private final Activity activity;
        private final Consumer<String> out;
        /**
         * Null until the first range command, then kept, so on and off act on the same instance
         * and its range listener is set only once.
         */
        private DoorController alwaysScanning;

        public Commands(Session session, Consumer<String> out) {
            this.session = session;
            // Session's constructor has already set up the activity, so get returns the created,
            // started and resumed instance.
            this.activity = session.controller.get();
            this.out = out;
        }

        /**
         * Returns true when the line was handled here, and false to pass it on to Session's own
         * commands. That is why help returns false: Session's help lines then follow these.
         */
        public boolean run(String name, String rest) {
            // The limit of 2 splits off only the first word, so the remainder keeps its spaces:
            // "rename 3 Back door" gives ["3", "Back door"]. A missing argument throws
            // ArrayIndexOutOfBoundsException, which Session.run catches and prints as a failed
            // line.
            String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+", 2);
            switch (name) {
                case "help":
                    out.accept("library: cards, rename <id> <name>, hide <id>, receiver, pending, firmware [folder], "
                            + "update <id> <model folder>, open <id>, range on|off, jobs, getNotificationToken, requestCards <email>, "
                            + "requestCardAccess <email> <code>, isSupported");
                    return false;
                case "cards":
                    for (Booking card : DoorController.loadCards(activity)) {
                        out.accept("card " + card.getId() + ": " + card.getTitle() + " (" + card.getNote() + ") active="
                                + card.isActive());
                    }
                    return true;
                case "rename":
                    // card throws for an unknown or non-numeric id before renameCard is ever
                    // called.
                    DoorController.renameCard(activity, card(args[0]), args[1]);
                    out.accept("renamed");
                    return true;
                case "hide":
                    DoorController.enableCard(activity, card(args[0]));
                    out.accept("hidden");
                    return true;
                case "receiver":
                    // Registered with the activity and never unregistered here, so it keeps
                    // printing card broadcasts for the rest of the session.
                    DoorController.registerReceiver(activity, new Receiver(out));
                    out.accept("receiver registered");
                    return true;
                case "pending":
                    for (Booking card : DoorController.loadPendingCards(activity)) {
                        out.accept("pending card " + card.getId() + ": " + card.getTitle());
                    }
                    return true;
                case "firmware":
                    // With no folder nothing is copied, and only the listing runs.
                    firmware(args.length > 0 ? new File(args[0]) : null);
                    return true;
                case "update":
                    update(card(args[0]), args[1]);
                    return true;
                case "open":
                    // Set from the library's callback and read by the wait; if the callback never
                    // fires, the wait still ends after 20 s.
                    AtomicBoolean opened = new AtomicBoolean();
                    // A separate instance that scans only while opening, not the always-scanning
                    // one kept for range.
                    DoorController.getInstance(activity, DoorController.ScanMode.SCAN_WHEN_OPENING).openDoor(activity,
                            card(args[0]), (lock, status, code) -> {
                                out.accept("open: " + lock + " " + status + " " + code);
                                opened.set(true);
                            });
                    Phone.waitFor(opened::get, 20000);
                    return true;
                case "range":
                    // Any text other than exactly "on", including none, stops scanning.
                    range(rest.equals("on"));
                    return true;
                case "jobs":
                    runJobs();
                    return true;
                case "getNotificationToken":
                    out.accept("notification token: " + DoorController.getNotificationToken(activity));
                    return true;
                case "isSupported":
                    out.accept("supported: " + DoorController.isSupported(activity));
                    return true;
                case "requestCards":
                case "requestCardAccess":
                    AtomicBoolean done = new AtomicBoolean();
                    // Both requests share this listener. It prints the command name with the
                    // result and ends the wait.
                    DoorController.AccessListener listener = granted -> {
                        out.accept(name + ": " + granted);
                        done.set(true);
                    };
                    if (name.equals("requestCards")) {
                        // requestCards takes the whole remainder as the email and no activity;
                        // requestCardAccess needs the email and the code as two words.
                        DoorController.requestCards(rest, listener);
                    } else {
                        DoorController.requestCardAccess(activity, args[0], args[1], listener);
                    }
                    Phone.waitFor(done::get, 30000);
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Reloads the cards on every call and compares each id with the parsed number. A
         * non-numeric id throws NumberFormatException, and no match throws
         * IllegalArgumentException; Session prints either one as a failed command.
         */
        private Booking card(String id) {
            for (Booking card : DoorController.loadCards(activity)) {
                if (card.getId() == Integer.parseInt(id)) {
                    return card;
                }
            }
            throw new IllegalArgumentException("no card " + id);
        }

        /**
         * Copies the folder's model folders to where FirmwareFiles looks, then lists what it finds.
         */
        private void firmware(File from) {
            File to = new File(Environment.getExternalStorageDirectory(), "Openow/R5BLE");
            if (from != null) {
                // Files.walk visits the folder itself first, then its contents depth-first, so
                // each directory is created before the files in it. The root relativizes to an
                // empty path, which resolves to the target itself, so from/M1/app.bin becomes
                // to/M1/app.bin.
                try (Stream<Path> paths = Files.walk(from.toPath())) {
                    // Casting the stream's iterator method to Iterable allows a for-each loop, so
                    // an IOException from createDirectories or copy reaches the catch below; a
                    // lambda passed to forEach could not throw it.
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
                        if (Files.isDirectory(path)) {
                            Files.createDirectories(target);
                        } else {
                            // Existing files are overwritten, so copying the same folder twice
                            // works.
                            Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (IOException e) {
                    // A failed copy stops the walk at that point, but the listing below still runs
                    // on whatever was copied.
                    out.accept("copy failed: " + e);
                }
            }
            out.accept("firmware access: " + FirmwareFiles.hasFirmwareAccess(activity));
            // Each model's stack and app files are listed under it, indented.
            for (FirmwareInfo model : FirmwareFiles.listFirmwareDevices(activity)) {
                out.accept("model " + model.getName() + " version " + model.getVersion());
                for (FirmwareInfo file : FirmwareFiles.listStackFirmware(activity, model)) {
                    out.accept("  stack " + file.getName());
                }
                for (FirmwareInfo file : FirmwareFiles.listAppFirmware(activity, model)) {
                    out.accept("  app " + file.getName());
                }
            }
        }

        /**
         * Finds the model by exact folder name. The loop does not break, so if names repeat, the
         * last match wins.
         */
        private void update(Booking card, String modelName) {
            FirmwareInfo model = null;
            for (FirmwareInfo found : FirmwareFiles.listFirmwareDevices(activity)) {
                if (found.getName().equals(modelName)) {
                    model = found;
                }
            }
            if (model == null) {
                out.accept("no firmware folder " + modelName + " (see firmware)");
                return;
            }
            List<FirmwareInfo> stacks = FirmwareFiles.listStackFirmware(activity, model);
            // Takes the first app file; a model with no app files throws
            // IndexOutOfBoundsException, which Session prints.
            FirmwareInfo app = FirmwareFiles.listAppFirmware(activity, model).get(0);
            AtomicBoolean done = new AtomicBoolean();
            // The stack file is optional and is passed as null when the model has none. This
            // openDoor overload, with firmware arguments, runs the update: stages and progress go
            // to Progress, and the end goes to onResult.
            DoorController.getInstance(activity, DoorController.ScanMode.SCAN_WHEN_OPENING).openDoor(activity, card,
                    stacks.isEmpty() ? null : stacks.get(0), app, new Progress(out),
                    new FirmwareFiles.StateCallback() {
                        @Override
                        public void onResult(ActionTask.ActionOutcome outcome, LockResult result) {
                            // result can be null, and then only the outcome is printed.
                            out.accept("update " + outcome + (result == null ? "" : ": " + result.getStatus() + ", lock "
                                    + result.getFirstData() + ", revision " + result.getSecondData() + " then "
                                    + result.getThirdData()));
                            done.set(true);
                        }
                    });
            // Waits up to 120 s for onResult. If it never arrives, the command still ends.
            Phone.waitFor(done::get, 120000);
        }

        private void range(boolean on) {
            // Created once, with its listener set before scanning ever starts, so the first change
            // of range is reported.
            if (alwaysScanning == null) {
                alwaysScanning = DoorController.getInstance(activity);
                alwaysScanning.setRangeListener(inRange -> out.accept("range listener: lock " + (inRange ? "in range" : "out of range")));
            }
            if (on) {
                alwaysScanning.startScanning();
                // The condition never holds, so only the 1.5 s limit ends the wait; the scan runs
                // for that long before the state is printed.
                Phone.waitFor(() -> false, 1500);
            } else {
                alwaysScanning.stopScanning();
            }
            out.accept("ready " + alwaysScanning.isReady() + ", scanning " + alwaysScanning.isScanning());
        }

        /**
         * Runs each pending job as the JobScheduler would: the job is taken off, its service made
         * and started, and put back when it asks to run again.
         */
        @SuppressWarnings("unchecked")
        private void runJobs() {
            JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
            // Copied, so the loop does not depend on cancel leaving the scheduler's returned list
            // unchanged.
            List<JobInfo> jobs = new ArrayList<>(scheduler.getAllPendingJobs());
            if (jobs.isEmpty()) {
                out.accept("no jobs pending");
            }
            for (JobInfo job : jobs) {
                // Taken off first, so a job that asks to run again shows as pending once for the
                // next jobs command.
                scheduler.cancel(job.getId());
                try {
                    // The service class is loaded from the job's component name. A name that is
                    // not on the classpath prints the exception, and the loop moves on to the next
                    // job.
                    Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
                    JobService service = Robolectric.buildService(type).create().get();
                    // Started with null parameters. By the JobService contract, false means the
                    // job finished during this call.
                    boolean working = service.onStartJob(null);
                    // A job that is still working is waited on until it calls jobFinished, which
                    // the shadow records, or until 30 s pass.
                    Phone.waitFor(() -> !working || Shadows.shadowOf(service).getIsJobFinished(), 30000);
                    // For example, onStartJob returns true and later jobFinished asks for a
                    // reschedule: the job is scheduled again. If onStartJob returns false, the job
                    // is reported done.
                    boolean again = working && Shadows.shadowOf(service).getIsRescheduleNeeded();
                    out.accept("job " + type.getSimpleName() + (again ? " failed, to run again" : " done"));
                    if (again) {
                        scheduler.schedule(job);
                    }
                } catch (ClassNotFoundException e) {
                    out.accept("job " + job.getService() + ": " + e);
                }
            }
        }
    }

    /**
     * Prints each card broadcast the library delivers; the added and removed lists show card
     * titles only.
     */
    private static final class Receiver extends DoorController.CardBroadcastReceiver {
        private final Consumer<String> out;

        Receiver(Consumer<String> out) {
            this.out = out;
        }

        /**
         * Keeps the cards' order; an empty list prints as [].
         */
        private static List<String> titles(ArrayList<Booking> cards) {
            List<String> titles = new ArrayList<>();
            for (Booking card : cards) {
                titles.add(card.getTitle());
            }
            return titles;
        }

        @Override
        public void onCardsAdded(ArrayList<Booking> cards) {
            out.accept("receiver: added " + titles(cards));
        }

        @Override
        public void onCardsRemoved(ArrayList<Booking> cards) {
            out.accept("receiver: removed " + titles(cards));
        }

        @Override
        public void onCardsCleared() {
            out.accept("receiver: cleared");
        }

        @Override
        public void onCardsChanged() {
            out.accept("receiver: changed");
        }
    }

    /**
     * Prints the firmware update's stages and thins each progress stream to steps of at least 25
     * points.
     */
    private static final class Progress extends FirmwareFiles.UpdateListener {
        private final Consumer<String> out;
        /**
         * The percentage last printed. Starting at -100 means any first value prints.
         */
        private int shown = -100;

        Progress(Consumer<String> out) {
            this.out = out;
        }

        private void progress(String what, int percentage) {
            // Prints on a rise of 25 or more, or on any drop, which marks a new pass. Trace from
            // -100: 0 prints, 10 no, 25 prints, 49 no, 50 prints, then 3 prints because it is
            // lower.
            if (percentage >= shown + 25 || percentage < shown) {
                shown = percentage;
                out.accept(what + " " + percentage + "%");
            }
        }

        @Override
        public void onStateChanged(UpdateState nextState) {
            // Reset so the next stage's first value prints. Without it, if 0 was the last value
            // shown, a new stage starting at 10 would be neither 25 higher nor lower, and would
            // not print.
            shown = -100;
            out.accept("stage " + nextState);
        }

        @Override
        public void onMessage(String message) {
            out.accept("lock name " + message);
        }

        @Override
        public void onWriteProgress(int percentage, float speedKbits) {
            progress("stack file", percentage);
        }

        @Override
        public void onSendProgress(int percentage, float speedKbits) {
            progress("app file", percentage);
        }

        @Override
        public void onProgress(int percentage, float speedKbits) {
            progress("bootloader", percentage);
        }

        /**
         * Steps are not printed.
         */
        @Override
        public void onStep(int step) {
        }
    }
}
