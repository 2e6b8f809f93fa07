/*
 * Exposes door-lock functions to React Native JavaScript as a native module. Promise-based calls
 * load cards, request and confirm access codes and check support, while other calls open doors,
 * hand over key messages and save a messaging token. Door-opening results and lock detection or
 * loss arrive through library callbacks and are sent to JavaScript as device events. On each host
 * resume and activity result the module rebuilds its messaging listener, fetches the door
 * controller again and installs a reflective lock listener on it; pause stops scanning.
 */
package co.solnomex.roomrs.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import app.booking.Booking;
import app.booking.DoorController;
import app.booking.SiteOpenResponse;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;

import strings.StringLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TESAManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    private static final String TAG = StringLookup.a(63);

    // React Specific Constants
    private static final String OPEN_DOOR_RESPONSE_EVENT_NAME = StringLookup.a(64);
    private static final String LOCK_DETECTED_EVENT_NAME = StringLookup.a(65);
    private static final String LOCK_LOST_EVENT_NAME = StringLookup.a(66);

    // FireBase Shared Preferences
    private static final String FIRE_BASE_TOKEN_REFERENCE = StringLookup.a(67);
    private static final String REFERENCES_NAME = StringLookup.a(68);
    private static final String FIRE_BASE_TOKEN_STATE_REFERENCE = StringLookup.a(69);
    private static final String FIRE_BASE_TOKEN_USER_REFERENCE = StringLookup.a(70);

    private static final String CLASS_NAME_com_tesa_tesalocklibrary_FireBaseMessagingService = StringLookup.a(71);
    private static final String METHOD_NAME_TESALockLib_setOnLockDetectedListener = StringLookup.a(72);

    /**
     * Set by installLockListener on each install and null before the first one, which onHostPause
     * and onHostResume test for.
     */
    private DoorController mTesaLockLib = null;
    /**
     * Replaced with a fresh instance on each install; receivedKey forwards messages to whichever
     * instance is current.
     */
    private CardUpdateListener mFbms = null;

    /**
     * Registers for lifecycle and activity callbacks, so install runs on every resume and activity
     * result.
     */
    TESAManager(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(this);
        // Made here too, so a key message before the first install has a listener to go to.
        createFirebaseMessagingServiceInstance();
    }

    /**
     * Parses a JSON object and copies each key into the message data, with getString turning each
     * value into text. Example: {"a":"1","b":2} gives data a="1" and b="2".
     */
    private RemoteMessage buildRemoteMessage(String jsonString) {
        RemoteMessage.Builder rb;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            rb = new RemoteMessage.Builder(StringLookup.a(47));
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                rb.addData(key, jsonObject.getString(key));
            }

            return rb.build();
        } catch (JSONException e) {
            StringLookup.a(48);
            StringLookup.a(49);
            Object[] logArgs = {e.getMessage()};
            // Null on malformed JSON; receivedKey then drops the message.
            return null;
        }
    }

    /**
     * mFbms is assigned before the context is attached, so if the reflective step fails the field
     * still holds a listener, just without a base context.
     */
    private void createFirebaseMessagingServiceInstance() {
        try {
            mFbms = new CardUpdateListener();

            // The service is not created by Android here, so its base context is attached by reflection.
            Method m = ContextWrapper.class.getDeclaredMethod(StringLookup.a(35), Context.class);
            m.setAccessible(true);
            m.invoke(mFbms, this.getReactApplicationContext());
        } catch (Exception e) {
            StringLookup.a(36);
            StringLookup.a(37);
            Object[] logArgs = {e.getMessage()};
        }
    }

    /**
     * Rebuilds the messaging listener first, then reinstalls the lock listener; each call replaces
     * the instances from the previous install.
     */
    private void install(Activity activity) {
        createFirebaseMessagingServiceInstance();
        installLockListener(activity);
    }

    // The library's listener interface is not accessible, so it is implemented through
    // a dynamic proxy and set by reflection.
    private synchronized void installLockListener(final Activity activity) {
        // Fetches the controller for this activity in SCAN_WHEN_OPENING mode and stores it before
        // the listener is set on it. The method is synchronized so concurrent installs cannot
        // interleave these steps.
        mTesaLockLib = DoorController.getInstance(activity, DoorController.ScanMode.SCAN_WHEN_OPENING);

        final Object lockEvents = LockEventProxy
                .createListenerProxy(new LockEventProxy() {

                    @Override
                    public void onLockDetected(Object event) {
                        // Each getter falls back to a default on failure, so the payload is built
                        // even from an event that cannot be read.
                        LockEventWrapper evt = new LockEventWrapper(event);
                        StringLookup.a(2);
                        StringLookup.a(3);
                        Object[] logArgs = {evt.getLockName(), evt.getLockAddress(), evt.getSignalStrength()};

                        // The payload carries name, address and signal strength under three keys
                        // and is emitted to JavaScript as one device event.
                        WritableMap params = Arguments.createMap();
                        params.putString(StringLookup.a(4), evt.getLockName());
                        params.putString(StringLookup.a(5), evt.getLockAddress());
                        params.putInt(StringLookup.a(6), evt.getSignalStrength());
                        // TESAManager.this reaches the module's context from inside the anonymous
                        // handler.
                        TESAManager.this.getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(StringLookup.a(7), params);
                    }

                    @Override
                    public void onLockLost(Object event) {
                        // Same steps as onLockDetected, with its own key and event name lookups.
                        LockEventWrapper evt = new LockEventWrapper(event);
                        StringLookup.a(8);
                        StringLookup.a(9);
                        Object[] logArgs = {evt.getLockName(), evt.getLockAddress(), evt.getSignalStrength()};

                        WritableMap params = Arguments.createMap();
                        params.putString(StringLookup.a(10), evt.getLockName());
                        params.putString(StringLookup.a(11), evt.getLockAddress());
                        params.putInt(StringLookup.a(12), evt.getSignalStrength());
                        TESAManager.this.getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit(StringLookup.a(13), params);
                    }
                });

        try {
            // The setter is looked up by name with the proxied interface as its parameter type,
            // then made accessible so it can be called even if not public.
            Method m = DoorController.class.getDeclaredMethod(StringLookup.a(38), LockEventProxy.findListenerInterface());
            m.setAccessible(true);
            m.invoke(mTesaLockLib, lockEvents);

            StringLookup.a(39);
            StringLookup.a(40);
        } catch (Exception e) {
            StringLookup.a(41);
            StringLookup.a(42);
            Object[] logArgs = {e.getMessage()};
        }
    }

    // UTIL
    private static WritableArray jsonToReact(JSONArray jsonArr) throws JSONException {
        // Copies a JSON array element by element, recursing into nested objects and arrays.
        // Example: [1, 2.5, "x", null] becomes int 1, double 2.5, string "x" and null.
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < jsonArr.length(); i++) {
            Object obj = jsonArr.get(i);
            // Float and Double must be tested before Number, since both are Numbers and would
            // otherwise be pushed as ints.
            if (obj instanceof Float || obj instanceof Double) {
                writableArray.pushDouble(jsonArr.getDouble(i));
            } else if (obj instanceof Number) {
                writableArray.pushInt(jsonArr.getInt(i));
            } else if (obj instanceof String) {
                writableArray.pushString(jsonArr.getString(i));
            } else if (obj instanceof JSONObject) {
                writableArray.pushMap(jsonToReact(jsonArr.getJSONObject(i)));
            } else if (obj instanceof JSONArray) {
                writableArray.pushArray(jsonToReact(jsonArr.getJSONArray(i)));
            } else if (obj == JSONObject.NULL) {
                writableArray.pushNull();
            }
        }
        return writableArray;
    }

    private static WritableMap jsonToReact(JSONObject jsonObj) throws JSONException {
        // Same conversion as the array version, applied key by key in the order JSONObject.keys()
        // yields.
        WritableMap writableMap = Arguments.createMap();
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object obj = jsonObj.get(key);
            if (obj instanceof Float || obj instanceof Double) {
                writableMap.putDouble(key, jsonObj.getDouble(key));
            } else if (obj instanceof Number) {
                writableMap.putInt(key, jsonObj.getInt(key));
            } else if (obj instanceof String) {
                writableMap.putString(key, jsonObj.getString(key));
            } else if (obj instanceof JSONObject) {
                writableMap.putMap(key, jsonToReact(jsonObj.getJSONObject(key)));
            } else if (obj instanceof JSONArray) {
                writableMap.putArray(key, jsonToReact(jsonObj.getJSONArray(key)));
            } else if (obj == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    // EXPORTS
    @ReactMethod
    public void getAvailableCards(Promise promise) {
        try {
            // Cards are read again from storage on each call instead of being cached in the
            // module.
            ArrayList<Booking> cards = DoorController.loadCards(getReactApplicationContext());
            JSONArray arr = new JSONArray();
            // Each card becomes a JSON object with seven fields; the whole array is then converted
            // once through jsonToReact, so numbers end up as ints or doubles by their boxed type.
            // An empty card list resolves to an empty array.
            for (Booking card : cards) {
                JSONObject o = new JSONObject();
                o.put(StringLookup.a(54), card.getNote());
                o.put(StringLookup.a(55), card.getId());
                o.put(StringLookup.a(56), card.getTitle());
                o.put(StringLookup.a(57), card.getType());
                o.put(StringLookup.a(58), card.getUrl());
                o.put(StringLookup.a(59), card.getStart());
                o.put(StringLookup.a(60), card.getEnd());
                arr.put(o);
            }
            promise.resolve(jsonToReact(arr));
        } catch (Exception e) {
            StringLookup.a(61);
            StringLookup.a(62);
            Object[] logArgs = {e.getMessage()};
            // Any failure, including a JSON error while building the array, rejects the promise
            // with the exception.
            promise.reject(e);
        }
    }

    @Override
    public String getName() {
        // The name under which JavaScript finds this module among the native modules.
        return StringLookup.a(43);
    }

    @ReactMethod
    public void isLoggedIn(Promise promise) {
        // Resolves with DoorController.isSupported for the app context; no session state is read
        // here.
        promise.resolve(DoorController.isSupported(getReactApplicationContext()));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Any activity result, whatever its request or result code, triggers a full reinstall.
        install(activity);
    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    public void onHostPause() {
        // Null before the first install, so the check skips stopping a controller that was never
        // fetched.
        if (mTesaLockLib != null)
            mTesaLockLib.stopScanning();
    }

    @Override
    public void onHostResume() {
        // Scanning restarts on the stored controller before install fetches it again.
        // getCurrentActivity can return null, and that value is passed on to getInstance.
        if (mTesaLockLib != null)
            mTesaLockLib.startScanning();
        install(getReactApplicationContext().getCurrentActivity());
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @ReactMethod
    public void openDoor(Integer openId) {
        try {
            // Opens the first card whose id matches openId. The loop returns right after starting
            // the open, so at most one door is opened per call.
            ArrayList<Booking> cards = DoorController.loadCards(getReactApplicationContext());
            for (Booking card : cards) {
                if (card.getId() == openId) {

                    // Uses the controller from the most recent install.
                    mTesaLockLib.openDoor(getReactApplicationContext(), card, new DoorController.OpenCallback() {
                        @Override
                        public void onOpenResult(String id, DoorController.OpenStatus status, SiteOpenResponse.ResponseCode result) {
                            StringLookup.a(29);
                            StringLookup.a(30);
                            Object[] logArgs = {id, status.toString(), result.toString()};
                            WritableMap params = Arguments.createMap();
                            params.putString(StringLookup.a(31), id);
                            params.putString(StringLookup.a(32), status.toString());
                            params.putString(StringLookup.a(33), result.toString());
                            getReactApplicationContext()
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit(StringLookup.a(34), params);
                        }
                    });
                    return;
                }
            }
            // Reached only when no card matched; the call ends with no event sent.
            StringLookup.a(50);
            StringLookup.a(51);
            Object[] logArgs = {openId};
        } catch (Exception e) {
            // Errors while loading cards or starting the open are caught here and not sent to
            // JavaScript.
            StringLookup.a(52);
            StringLookup.a(53);
            Object[] logArgs = {e.getMessage()};
        }
    }

    @ReactMethod
    public void receivedKey(String rawKey) {

        // Malformed JSON yields null, and the key is then dropped without reaching the listener.
        RemoteMessage m = buildRemoteMessage(rawKey);
        if (m == null) {
            return;
        }

        // Handed straight to the listener instance rather than through the system messaging
        // service. The constructor creates that instance, so one exists before the first install.
        mFbms.onMessageReceived(m);
    }

    @ReactMethod
    public void requestCode(String username, final Promise promise) {
        // The promise resolves with granted from the library's callback and is never rejected
        // here, so a callback that never fires leaves it pending.
        DoorController.requestCards(username, new DoorController.AccessListener() {
            @Override
            public void onAccessResult(boolean granted) {
                StringLookup.a(27);
                StringLookup.a(28);
                Object[] logArgs = {Boolean.toString(granted)};
                promise.resolve(granted);
            }
        });
    }

    @ReactMethod
    public void responseCode(String username, String code, final Promise promise) {
        // Sends the username and code to the library and resolves with the ok flag its callback
        // reports; it is never rejected here either.
        DoorController.requestCardAccess(getReactApplicationContext(), username, code, new DoorController.AccessListener() {
            @Override
            public void onAccessResult(boolean ok) {
                StringLookup.a(0);
                StringLookup.a(1);
                Object[] logArgs = {Boolean.toString(ok)};
                promise.resolve(ok);
            }
        });
    }

    @ReactMethod
    public void setFCMToken(String fcmToken) {
        // The token is written only when it differs from the stored one, and apply saves
        // asynchronously. Example: stored "abc" and new "abc" writes nothing, while new "xyz"
        // replaces it.
        SharedPreferences prefs = getReactApplicationContext().getSharedPreferences(StringLookup.a(44), Context.MODE_PRIVATE);
        String savedToken = prefs.getString(StringLookup.a(45), null);
        if (savedToken == null || !savedToken.equals(fcmToken)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(StringLookup.a(45), fcmToken);
            editor.apply();
        }
    }
}
