/*
 * Builds a whole run of an app under Robolectric and drives it from text commands. The constructor
 * prepares Phone, starts the web service and sets up the activity. For a React activity it also
 * finds the bridge module by its openDoor method and routes the module's events to JsSide, then
 * makes the lock at LOCK_ADDRESS. run reads lines on a separate thread and hands each one to
 * command. command offers it to the example's Commands first, then to host commands such as push,
 * token and lock, and lastly to call, which invokes a module method by reflection and waits. close
 * must follow run.
 */
package start;

import android.app.Activity;
import android.app.Application;

import app.booking.CardMessagingService;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;

import host.JsSide;
import host.LockStandIn;
import host.Phone;
import host.WebService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An app's bridge module at work under Robolectric, as a phone and the JavaScript side would use
 * it: the activity is started and resumed, the web service and a lock stand-in are at hand, and
 * commands call the module's methods or play the hosts' parts.
 */
public final class Session {
    public static final String LOCK_ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * How long call waits for a promise to settle, and for openDoor's event when no promise is
     * passed.
     */
    private static final long PROMISE_WAIT_MS = 30000;
    private static final long EVENT_WAIT_MS = 20000;

    public final Application app;
    public final WebService web;
    public final JsSide js;
    public final LockStandIn lock;
    public final ActivityController<? extends Activity> controller;
    public final NativeModule module;
    /**
     * Robolectric builds a fresh instance of this class for each push or token.
     */
    private final Class<? extends CardMessagingService> messagingService;
    private final Consumer<String> out;
    /**
     * An example's own commands, tried first.
     */
    public Commands commands;

    public interface Commands {
        /**
         * Returns true when the command was handled, so Session skips its own handling.
         */
        boolean run(String name, String rest);
    }

    public Session(Class<? extends Activity> activity, Class<? extends CardMessagingService> messagingService,
                   File files, Consumer<String> out) throws IOException {
        this.messagingService = messagingService;
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        Phone.prepare(app);
        web = new WebService(files, out);
        // setup creates, starts and resumes the activity, so the React host is ready before its
        // modules are read.
        controller = Robolectric.buildActivity(activity).setup();
        js = new JsSide(out);
        NativeModule found = null;
        if (controller.get() instanceof ReactActivity) {
            ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
            // Set before the module lookup, so events the module emits reach JsSide.
            host.getReactApplicationContext().setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, js);
            for (NativeModule candidate : host.getNativeModules()) {
                // The module is recognized by an @ReactMethod named openDoor, and findModule then
                // returns the host's own instance by name. Without a React activity, module stays
                // null and only the library and host commands work.
                if (method(candidate, "openDoor") != null) {
                    found = host.findModule(candidate.getName());
                }
            }
        }
        module = found;
        // Revision 520 matches the default the lock command uses.
        lock = new LockStandIn(app, LOCK_ADDRESS, "Front door", 520, out);
    }

    /**
     * Runs a start on standard input, with the example's own commands, if any, tried first.
     */
    static void runStart(Class<? extends Activity> activity, Class<? extends CardMessagingService> messagingService,
                         Function<Session, Commands> commands) throws Exception {
        Session session = new Session(activity, messagingService, Main.files(), Main::print);
        // Commands are made only after the session exists, because they take it.
        session.commands = commands == null ? null : commands.apply(session);
        session.run(new BufferedReader(new InputStreamReader(System.in)));
        session.close();
    }

    public void close() {
        LockStandIn.removeAll();
        // Locks are removed first. The activity then goes through pause, stop and destroy in
        // lifecycle order, and the web service stops last.
        controller.pause().stop().destroy();
        web.stop();
    }

    /**
     * Reads commands, one a line, until the input ends.
     */
    public void run(BufferedReader in) throws InterruptedException {
        // readLine blocks, so a daemon reader thread fills this queue. The main thread keeps
        // looping, and the JVM can exit without waiting on the input.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                // the input ended
            }
            // quit is queued when input ends or reading fails, so the loop below always returns.
            lines.add("quit");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        out.accept((module != null ? "module " + module.getName() : "library") + " ready; type help for the commands");
        while (true) {
            // Polls every 20 ms and calls Phone.waitFor with no time limit between polls, so the
            // main thread keeps cycling while no line arrives.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                Phone.waitFor(() -> true, 0);
            } else if (line.trim().equals("quit")) {
                return;
            } else if (!line.isBlank()) {
                try {
                    command(line.trim());
                } catch (RuntimeException e) {
                    out.accept(line + " failed: " + e);
                }
                Phone.waitFor(() -> true, 0);
            }
        }
    }

    public void command(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        // Example commands get the first word and the rest. When they return false, as for help,
        // the line also reaches the switch below.
        if (commands != null && commands.run(words[0], rest)) {
            return;
        }
        switch (words[0]) {
            case "help":
                if (module != null) {
                    out.accept("module methods: getAvailableCards, receivedKey <json>, requestCode <email>, "
                            + "responseCode <email> <code>, setFCMToken <token>, isLoggedIn, openDoor <card id>");
                }
                out.accept("hosts: push <json>, token <token>, pause, resume, lock <siteKeyHex> [otaKeyHex|-] [revision], nolock, "
                        + "server down|up, quit");
                break;
            case "server":
                // Any word other than up stops the web service from taking reports.
                web.setAcceptingReports(rest.equals("up"));
                out.accept("the web service takes reports: " + rest.equals("up"));
                break;
            case "push":
                push(rest);
                break;
            case "token":
                messagingService().onNewToken(rest);
                out.accept("token handed to the messaging service");
                break;
            case "pause":
                controller.pause();
                out.accept("paused");
                break;
            case "resume":
                controller.resume();
                out.accept("resumed");
                break;
            case "lock":
                String[] keys = rest.split("\\s+");
                // keys[0] is the site key; a second word of - or none means no OTA key, and the
                // revision defaults to 520. For example, "lock <site> - 600" sets only the site
                // key and revision 600.
                lock.setKeys(keys[0], keys.length > 1 && !keys[1].equals("-") ? keys[1] : null);
                lock.setRevision(keys.length > 2 ? Integer.parseInt(keys[2]) : 520);
                lock.setInRange(true);
                out.accept("a lock is in range at " + LOCK_ADDRESS);
                break;
            case "nolock":
                lock.setInRange(false);
                out.accept("no lock in range");
                break;
            default:
                // Any other word goes to the module as a method call.
                call(words[0], rest);
        }
    }

    /**
     * Firebase delivers a push: Android makes the app's messaging service, which gets the JSON's
     * keys as the message data.
     */
    public void push(String json) {
        try {
            // Every value is read with getString. On a JSON error the error is printed and nothing
            // is delivered.
            JSONObject object = new JSONObject(json);
            RemoteMessage.Builder message = new RemoteMessage.Builder("push");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.addData(key, object.getString(key));
            }
            messagingService().onMessageReceived(message.build());
            out.accept("push delivered");
        } catch (JSONException e) {
            out.accept("push not sent, malformed JSON: " + e.getMessage());
        }
    }

    private CardMessagingService messagingService() {
        return Robolectric.buildService(messagingService).create().get();
    }

    private static Method method(NativeModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Calls a module method as the JavaScript side does, then waits for its promise, or for
     * openDoor's event.
     */
    public JsSide.Result call(String name, String args) {
        Method method = module == null ? null : method(module, name);
        if (method == null) {
            out.accept("no such command: " + name + " (type help)");
            return null;
        }
        Class<?>[] types = method.getParameterTypes();
        String[] words = args.isEmpty() ? new String[0] : types.length == 1 ? new String[] {args} : args.split("\\s+");
        Object[] values = new Object[types.length];
        JsSide.Result promise = null;
        // Promise slots take a new JsSide promise without using a word. Integer slots parse their
        // word, other slots take it as a String, and slots left without a word stay null.
        for (int i = 0, w = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = promise = js.promise(name);
            } else if (w < words.length) {
                values[i] = types[i] == Integer.class ? Integer.valueOf(words[w++]) : words[w++];
            }
        }
        // Counted before the call, so only events the call adds end openDoor's wait.
        int events = js.events.size();
        try {
            Object returned = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                out.accept(name + " returned " + returned);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The cause is printed, and the wait below still runs.
            out.accept(name + " threw " + e.getCause());
        }
        if (promise != null) {
            JsSide.Result settled = promise;
            // A timeout is printed as a message, not thrown, and the promise is still returned.
            if (!Phone.waitFor(() -> settled.settled, PROMISE_WAIT_MS)) {
                out.accept(name + ": the promise was not settled");
            }
        } else if (name.equals("openDoor") && !Phone.waitFor(() -> js.events.size() > events, EVENT_WAIT_MS)) {
            out.accept("openDoor: no event");
        }
        // Null when the method takes no promise.
        return promise;
    }
}
