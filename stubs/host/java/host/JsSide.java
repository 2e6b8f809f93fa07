package host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays the JavaScript side of the React host: it hears the events the native modules emit and
 * makes the promises their methods settle, printing or recording each.
 */
public final class JsSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    private final Consumer<String> out;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public JsSide(Consumer<String> out) {
        this.out = out;
    }

    @Override
    public void emit(String eventName, Object data) {
        String event = "event " + eventName + " " + data;
        events.add(event);
        out.accept(event);
    }

    public Result promise(String call) {
        return new Result(call);
    }

    /**
     * A promise: its value, once settled.
     */
    public final class Result implements Promise {
        private final String call;
        public volatile boolean settled;
        public volatile Object value;

        Result(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
            out.accept(call + " resolved: " + value);
        }

        @Override
        public void reject(Throwable throwable) {
            this.value = throwable;
            settled = true;
            out.accept(call + " rejected: " + throwable);
        }
    }
}
