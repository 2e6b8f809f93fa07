/*
 * Uploads stored opening reports to the server root and tells a callback whether the server
 * created them. uploadPending loads every saved report, sends them all in one request and deletes
 * them only on success, so reports from a failed upload stay stored for a later call. request
 * ignores its arguments, turns each report into JSON and checks for HTTP 201.
 */
package app.booking;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningsRequest extends BaseRequest {
    private static final String OPENINGS_PATH = "openings", MULTIPLE_QUERY = "multiple=true";
    private final ArrayList<SiteOpeningReport> openings;
    private OpeningsCallback callback;

    public OpeningsRequest(ArrayList<SiteOpeningReport> openings){
        // With more than one report, the multiple=true query is added, and WebServiceTask posts a
        // JSON array instead of a single object. For example, three reports become one array of
        // three.
        super(openings.size()<=1?OPENINGS_PATH:OPENINGS_PATH + "?" + MULTIPLE_QUERY, WebServiceTask.HttpMethod.POST, true);
        this.openings = openings;
    }

    static void uploadPending(Context context){
        ArrayList<SiteOpeningReport> reports = SiteDatabase.loadReports(context);
        if(reports.size()>0) {
            OpeningsRequest openingsRequest = new OpeningsRequest(reports);

            openingsRequest.setCallback(new OpeningsCallback() {
                @Override
                public void onSuccess() {
                    // Deletes exactly the list that was sent, so reports saved during the upload
                    // remain.
                    SiteDatabase.deleteReports(context, reports);
                }

                @Override
                public void onFailure() {

                }
            });

            openingsRequest.execute();
        }
    }

    @Override
    protected final JSONObject request(JSONObject... args) {
        JSONObject[] jsonRequests = new JSONObject[openings.size()];
        for(int i = 0; i < openings.size(); i++) {
            jsonRequests[i] = openings.get(i).toJson();
        }
        JSONObject response = super.request(jsonRequests);
        boolean isComplete = false;
        if (response.has(WebServiceTask.RESPONSE_CODE_KEY)) {
            try {
                // Only 201 counts as complete; a 200 or the fallback code 666 reaches onFailure.
                if (response.getInt(WebServiceTask.RESPONSE_CODE_KEY) == 201) {
                    isComplete = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Callbacks run inside request, on the AsyncTask worker thread rather than the UI thread.
        if (this.callback != null) {
            if (isComplete)
                this.callback.onSuccess();
            else
                this.callback.onFailure();
        }

        return response;
    }

    public void setCallback(OpeningsCallback callback) {
        this.callback = callback;
    }

    public interface OpeningsCallback {
        void onSuccess();
        void onFailure();
    }

}
