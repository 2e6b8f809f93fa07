/*
 * Registers this device with the server. request ignores its arguments, builds one JSON body from
 * the fields given at construction and posts it to the device path. When isSuccess accepts the
 * reply, the email is passed to TokenStore.saveNotificationToken, the store that
 * LastActivityRequest reads its token from.
 */
package app.booking;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistration extends BaseRequest {
    private static final String DEVICE_PATH = "device";
    private static final String EMAIL_KEY = "email", APP_ID_KEY = "app_id", DEVICE_ID_KEY = "deviceId",
            DEVICE_TYPE_KEY = "deviceType", CONFIRMATION_CODE_KEY = "confirmationCode", USER_KEY = "fkUser";
    private final String email, confirmationCode, deviceId;
    private final Context context;

    DeviceRegistration(Context context, String email, String code, String deviceId){
        super(DEVICE_PATH);
        this.context = context;
        this.email = email;
        this.confirmationCode = code;
        this.deviceId = deviceId;
    }

    @Override
    protected JSONObject request(JSONObject... args) {
        JSONObject jsonDevice = new JSONObject();

        // A JSONException is only printed, so the body that is sent may lack every field after the
        // one that failed.
        try {
            jsonDevice.put(DEVICE_ID_KEY, deviceId);
            // The body holds deviceId, deviceType 0, app_id from appId, and the user nested
            // under fkUser.
            jsonDevice.put(DEVICE_TYPE_KEY, 0);
            jsonDevice.put(APP_ID_KEY, appId);
            JSONObject jsonUser = new JSONObject();
            jsonUser.put(EMAIL_KEY, email);
            jsonUser.put(CONFIRMATION_CODE_KEY, confirmationCode);
            jsonDevice.put(USER_KEY, jsonUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = super.request(jsonDevice);

        // Saving happens only on HTTP 200 with a non-error result. Other replies are returned
        // unchanged for the caller to inspect.
        if(isSuccess(response)) {
            TokenStore.saveNotificationToken(this.context, this.email);
        }
        return response;
    }
}
