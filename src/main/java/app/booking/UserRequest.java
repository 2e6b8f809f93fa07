/*
 * Posts the given email and the device's current language code to the user path, whose query
 * carries appId. request ignores its arguments and builds the body itself.
 */
package app.booking;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class UserRequest extends BaseRequest {
    /**
     * Built once when the class loads, so appId is fixed into the query.
     */
    private static final String USER_PATH = "user?app_id=" + appId;
    private static final String EMAIL_KEY = "email", LANGUAGE_KEY = "languaje";
    private final String email;

    UserRequest(String email){
        super(USER_PATH);
        this.email = email;
    }

    @Override
    protected JSONObject request(JSONObject... args) {
        JSONObject jsonUser = new JSONObject();
        try {
            jsonUser.put(EMAIL_KEY, this.email);
            // The language is the code of the default locale, for example en.
            jsonUser.put(LANGUAGE_KEY, Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.request(jsonUser);
    }

}
