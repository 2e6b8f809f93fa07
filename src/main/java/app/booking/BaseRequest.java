/*
 * Base for the app's web-service calls. Each subclass is an AsyncTask whose doInBackground runs
 * request; subclasses override request to build a JSON body, call super.request and act on the
 * reply. The constructors fix a WebServiceTask with the server address, the command path, a
 * 20-second timeout and basic credentials, and request hands the body objects to that task.
 * isSuccess is the shared test for a good reply.
 */
package app.booking;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseRequest extends AsyncTask<JSONObject, Void, JSONObject> {
    private static final int TIMEOUT_MS = 20000;
    private static final String SERVER_URL = "https://webservices.example/", API_PATH = "service/ws/", RESULT_KEY = "result", ERROR_RESULT = "RESULT_ERROR";
    private final WebServiceTask webService;
    /**
     * Application id that subclasses send, as app_id in the device body and in the user query.
     */
    static final int appId = 2;

    /**
     * The server address, from the system property booking.server when it is set.
     */
    static String serverUrl() {
        return System.getProperty("booking.server", SERVER_URL);
    }

    /**
     * Uses the WebServiceTask constructor that takes no method, which sends POST.
     */
    BaseRequest(String command){
        webService = new WebServiceTask(serverUrl()+API_PATH, command, TIMEOUT_MS, "YOUR_USERNAME", "YOUR_PASSWORD");
    }
    BaseRequest(String command, WebServiceTask.HttpMethod method){
        webService = new WebServiceTask(serverUrl()+API_PATH, command, TIMEOUT_MS, "YOUR_USERNAME", "YOUR_PASSWORD", method);
    }
    /**
     * Passing withoutApiPath as true uses the server root without API_PATH.
     */
    BaseRequest(String command, WebServiceTask.HttpMethod method, boolean withoutApiPath){
        if(withoutApiPath) {
            webService = new WebServiceTask(serverUrl(), command, TIMEOUT_MS, "YOUR_USERNAME", "YOUR_PASSWORD", method);
        }else{
            webService = new WebServiceTask(serverUrl()+ API_PATH, command, TIMEOUT_MS, "YOUR_USERNAME", "YOUR_PASSWORD", method);
        }
    }

    protected JSONObject request(JSONObject... args){
        return this.webService.sendRequest(args);
    }
    /**
     * A reply counts as success only with responseCode 200 and a result value other than the error
     * marker. A missing responseCode throws JSONException, which is printed and yields false.
     */
    protected boolean isSuccess(JSONObject response){
        boolean success = false;
        try {
            if (response.getInt(WebServiceTask.RESPONSE_CODE_KEY) == 200) {
                if (response.has(RESULT_KEY) && !response.getString(RESULT_KEY).equals(ERROR_RESULT)) {
                    success = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return success;
    }

    @Override
    protected JSONObject doInBackground(JSONObject... args) {
        return request(args);
    }
}
