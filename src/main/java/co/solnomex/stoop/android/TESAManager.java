/*
 * React Native native module that bridges JavaScript to the door-lock library. It lists stored
 * cards, requests and confirms access codes, opens a door for a card id, stores the messaging
 * token and forwards key messages to a local messaging service. Lock detection, lock loss and
 * door-open results come back through callbacks and are emitted to JavaScript as device events. As
 * a lifecycle and activity listener, it recreates its messaging service and lock listener on each
 * host resume and activity result, and starts or stops scanning as the host resumes or pauses.
 */
package co.solnomex.stoop.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import app.booking.Booking;
import app.booking.DoorController;
import app.booking.SiteOpenResponse;
import co.solnomex.roomrs.android.LockEventProxy;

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
    private static final String TAG = StringLookup.get(63);
    private static final String OPEN_DOOR_RESPONSE_EVENT_NAME = StringLookup.get(64);
    private static final String LOCK_DETECTED_EVENT_NAME = StringLookup.get(65);
    private static final String LOCK_LOST_EVENT_NAME = StringLookup.get(66);
    private static final String FIRE_BASE_TOKEN_REFERENCE = StringLookup.get(67);
    private static final String REFERENCES_NAME = StringLookup.get(68);
    private static final String FIRE_BASE_TOKEN_STATE_REFERENCE = StringLookup.get(69);
    private static final String FIRE_BASE_TOKEN_USER_REFERENCE = StringLookup.get(70);
    private static final String CLASS_NAME_com_tesa_tesalocklibrary_FireBaseMessagingService = StringLookup.get(71);
    private static final String METHOD_NAME_TESALockLib_setOnLockDetectedListener = StringLookup.get(72);

    /**
     * Null until installLockListener first runs. Until then, openDoor's call on it throws into
     * that method's catch, and the resume and pause handlers skip scanning.
     */
    private DoorController mTesaLockLib = null;
    /**
     * Replaced with a new instance on every install. receivedKey forwards to whichever instance is
     * current.
     */
    private FcmMessageService mFbms = null;

    TESAManager(ReactApplicationContext context) {
        super(context);

        context.addLifecycleEventListener(this);
        context.addActivityEventListener(this);
        // Made here too, so a key message before the first install has a service to go to.
        createFirebaseMessagingServiceInstance();

    }

    /**
     * Copies every top-level key into the message data as text. For example, {"a":1} gives data
     * a="1", and nested objects become their JSON text. Malformed input returns null, which
     * receivedKey treats as nothing to deliver.
     */
    private RemoteMessage buildRemoteMessage(String msgString) {
        try {
            JSONObject msgJSON = new JSONObject(msgString);

            RemoteMessage.Builder builder
                    = new RemoteMessage.Builder(StringLookup.get(47));

            Iterator<String> iterator = msgJSON.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                builder.addData(key, msgJSON.getString(key));
            }
            return builder.build();
        } catch (JSONException e) {
            StringLookup.get(48);
            StringLookup.get(49);
            (new Object[1])[0] = e.getMessage();
            return null;
        }
    }

    /**
     * The service is created with new rather than started by the system, so a ContextWrapper
     * method that takes a Context, named by lookup 35, is made accessible and invoked to give it
     * the React application context. If the reflection fails, mFbms still holds the new instance.
     */
    private void createFirebaseMessagingServiceInstance() {
        try {
            mFbms = new FcmMessageService();

            Method method = ContextWrapper.class.getDeclaredMethod(StringLookup.get(35), Context.class);
            method.setAccessible(true);
            method.invoke(mFbms, getReactApplicationContext());
        } catch (Exception e) {
            StringLookup.get(36);
            StringLookup.get(37);
            (new Object[1])[0] = e.getMessage();
        }
    }

    /**
     * The service is recreated first, then the lock library instance and its listener.
     */
    private void install(Activity activity) {
        createFirebaseMessagingServiceInstance();
        installLockListener(activity);
    }

    /**
     * Synchronized on the module, so two installs cannot interleave setting mTesaLockLib and
     * registering the listener on it.
     */
    private synchronized void installLockListener(Activity activity) {
        mTesaLockLib = DoorController.getInstance(activity, DoorController.ScanMode.SCAN_WHEN_OPENING);
        // LockEventProxy produces an object of the library's listener interface that forwards to
        // these two methods. The payload stays an opaque Object that is read through
        // LockEventData.
        Object lockListener = LockEventProxy.createListenerProxy(new LockEventProxy() {
            @Override
            public final void onLockDetected(Object data) {
                final LockEventData lockData = new LockEventData(data);

                StringLookup.get(2);
                StringLookup.get(3);
                Object[] logArgs = {lockData.getLockLabel(), lockData.getLockSerial(), lockData.getLockStatus()};

                WritableMap msg = Arguments.createMap();

                // Each getter runs its reflective call again here, so a failed read puts the
                // fallback value into the event.
                msg.putString(StringLookup.get(4), lockData.getLockLabel());
                msg.putString(StringLookup.get(5), lockData.getLockSerial());
                msg.putInt(StringLookup.get(6), lockData.getLockStatus());

                // Emitted through the device event emitter, so it reaches only JavaScript
                // listeners subscribed under the lookup 7 event name.
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(StringLookup.get(7), msg);
            }

            @Override
            public final void onLockLost(Object data) {
                final LockEventData lockData = new LockEventData(data);

                StringLookup.get(8);
                StringLookup.get(9);
                Object[] logArgs = {lockData.getLockLabel(), lockData.getLockSerial(), lockData.getLockStatus()};

                WritableMap msg = Arguments.createMap();

                msg.putString(StringLookup.get(10), lockData.getLockLabel());
                msg.putString(StringLookup.get(11), lockData.getLockSerial());
                msg.putInt(StringLookup.get(12), lockData.getLockStatus());

                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(StringLookup.get(13), msg);
            }
        });

        try {
            // The registration method is found on DoorController by name, with the proxy's
            // interface as the parameter type, then made accessible and invoked. On failure the
            // catch leaves this instance without a lock listener, and no detect or lost events are
            // emitted.
            Method method = DoorController.class.getDeclaredMethod(StringLookup.get(38), LockEventProxy.findListenerInterface());
            method.setAccessible(true);
            method.invoke(mTesaLockLib, lockListener);

            StringLookup.get(39);
            StringLookup.get(40);
        } catch (Exception e) {
            StringLookup.get(41);
            StringLookup.get(42);
            (new Object[1])[0] = e.getMessage();
        }
    }

    /**
     * Float and Double go in through pushDouble; any other Number goes through getInt, which
     * narrows it. For example, a Long of 4294967297 is pushed as 1. Nested objects and arrays
     * recurse into the matching overload.
     */
    private static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof Float || value instanceof Double) {
                writableArray.pushDouble(jsonArray.getDouble(i));
            } else if (value instanceof Number) {
                writableArray.pushInt(jsonArray.getInt(i));
            } else if (value instanceof String) {
                writableArray.pushString(jsonArray.getString(i));
            } else if (value instanceof JSONObject) {
                writableArray.pushMap(jsonToReact(jsonArray.getJSONObject(i)));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonToReact(jsonArray.getJSONArray(i)));
            } else if (value == JSONObject.NULL) {
                writableArray.pushNull();
            }
        }
        return writableArray;
    }

    /**
     * Uses the same type dispatch as the array overload, writing by key instead of by index.
     */
    private static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = Arguments.createMap();
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof Float || value instanceof Double) {
                writableMap.putDouble(key, jsonObject.getDouble(key));
            } else if (value instanceof Number) {
                writableMap.putInt(key, jsonObject.getInt(key));
            } else if (value instanceof String) {
                writableMap.putString(key, jsonObject.getString(key));
            } else if (value instanceof JSONObject) {
                writableMap.putMap(key, jsonToReact(jsonObject.getJSONObject(key)));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, jsonToReact(jsonObject.getJSONArray(key)));
            } else if (value == JSONObject.NULL) {
                writableMap.putNull(key);
            }
        }
        return writableMap;
    }

    @ReactMethod
    public void getAvailableCards(Promise promise) {
        try {
            // loadCards reads the stored cards for the application context. Each card is flattened
            // into a JSONObject under the lookup 54 to 60 keys, and the array is converted for the
            // promise.
            ArrayList<Booking> cards = DoorController.loadCards(
                    getReactApplicationContext());

            final JSONArray cardsJSON = new JSONArray();

            for (Booking card : cards) {
                final JSONObject cardJSON = new JSONObject();
                cardJSON.put(StringLookup.get(54), card.getTitle());
                cardJSON.put(StringLookup.get(55), card.getId());
                cardJSON.put(StringLookup.get(56), card.getNote());
                cardJSON.put(StringLookup.get(57), card.getStart());
                cardJSON.put(StringLookup.get(58), card.getEnd());
                cardJSON.put(StringLookup.get(59), card.getType());
                cardJSON.put(StringLookup.get(60), card.isActive());
                cardsJSON.put(cardJSON);
            }

            promise.resolve(jsonToReact(cardsJSON));

        } catch (Exception e) {
            StringLookup.get(61);
            StringLookup.get(62);
            (new Object[1])[0] = e.getMessage();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void receivedKey(String message) {
        RemoteMessage remoteMessage = buildRemoteMessage(message);

        if (remoteMessage == null) {
            return;
        }

        // Delivered by calling onMessageReceived directly on the held service instance.
        mFbms.onMessageReceived(remoteMessage);
    }

    @ReactMethod
    public void requestCode(String username, final Promise promise) {
        // The promise resolves only when requestCards calls the listener, with the access result
        // as a boolean.
        DoorController.AccessListener listener = new DoorController.AccessListener() {
            @Override
            public final void onAccessResult(boolean hasAccess) {
                StringLookup.get(27);
                StringLookup.get(28);
                (new Object[1])[0] = Boolean.toString(hasAccess);

                promise.resolve(hasAccess);
            }
        };
        DoorController.requestCards(username, listener);
    }

    @ReactMethod
    public void responseCode(String username, String code, final Promise promise) {
        DoorController.AccessListener listener = new DoorController.AccessListener() {
            @Override
            public final void onAccessResult(boolean hasAccess) {
                StringLookup.get(0);
                StringLookup.get(1);
                (new Object[1])[0] = Boolean.toString(hasAccess);

                promise.resolve(hasAccess);
            }
        };
        // Unlike requestCode, this call also passes the React application context along with the
        // username and code.
        DoorController.requestCardAccess(getReactApplicationContext(), username, code, listener);
    }

    @ReactMethod
    public void setFCMToken(String token) {
        SharedPreferences prefs = getReactApplicationContext()
                .getSharedPreferences(StringLookup.get(44), Context.MODE_PRIVATE);
        // Skips the write only when a stored token exists and equals the new one. A null token
        // with a stored value still writes, and putString with null removes the key.
        String oldToken = prefs.getString(StringLookup.get(45), null);

        if (oldToken != null && oldToken.equals(token)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(StringLookup.get(45), token);
        // apply writes in the background and reports no failure.
        editor.apply();
    }

    @Override
    public String getName() {
        return StringLookup.get(43);
    }

    @ReactMethod
    public void isLoggedIn(Promise promise) {
        // Resolves with DoorController.isSupported for the application context.
        promise.resolve(DoorController.isSupported(getReactApplicationContext()));
    }

    @ReactMethod
    public void openDoor(final Integer cardId) {
        try {
            ArrayList<Booking> cards = DoorController.loadCards(
                    getReactApplicationContext());

            for (Booking card : cards) {
                // intValue on a null cardId throws into the catch. The first card with a matching
                // id is opened, and the method returns without checking further cards.
                if (card.getId() == cardId.intValue()) {
                    mTesaLockLib.openDoor(getReactApplicationContext(), card, new DoorController.OpenCallback() {
                        @Override
                        public final void onOpenResult(String gatePosition, DoorController.OpenStatus result, SiteOpenResponse.ResponseCode code) {
                            StringLookup.get(29);
                            StringLookup.get(30);
                            Object[] logArgs = {gatePosition, result.toString(), code.toString()};

                            WritableMap msg = Arguments.createMap();

                            msg.putString(StringLookup.get(31), gatePosition);
                            msg.putString(StringLookup.get(32), result.toString());
                            msg.putString(StringLookup.get(33), code.toString());

                            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit(StringLookup.get(34), msg);
                        }
                    });
                    return;
                }
            }

            // Reached only when no stored card has the given id.
            StringLookup.get(50);
            StringLookup.get(51);
            (new Object[1])[0] = cardId;
        } catch (Exception e) {
            StringLookup.get(52);
            StringLookup.get(53);
            (new Object[1])[0] = e.getMessage();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result triggers a reinstall, whatever request it answers.
        install(activity);
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onHostResume() {
        // Scanning restarts on the instance from the previous install, then install fetches the
        // instance from getInstance again with the current activity.
        if (mTesaLockLib != null) {
            mTesaLockLib.startScanning();
        }
        install(getReactApplicationContext().getCurrentActivity());
    }

    @Override
    public void onHostPause() {
        // Only scanning stops; the instance and listener are kept for the next resume.
        if (mTesaLockLib != null) {
            mTesaLockLib.stopScanning();
        }
    }

    @Override
    public void onHostDestroy() {

    }
}
