/*
 * Fetches the plan for an ibid from the server root with GET and hands its bytes, decoded from the
 * Plan hex string, to a callback. It calls onError when no plan can be read. A static flag, shared
 * by all instances, is set while a request is running and can be read through getInFlight.
 */
package app.booking;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import encoding.HexUtils;

public class PlanRequest extends BaseRequest {
    private static final String PLAN_PATH = "plan/";
    private static final String PLAN_KEY = "Plan";
    private PlanCallback callback;
    private static final AtomicBoolean inFlight = new AtomicBoolean(false);

    public PlanRequest(Site site, String ibid) {
        super(PLAN_PATH + ibid, WebServiceTask.HttpMethod.GET, true);
    }

    public static AtomicBoolean getInFlight(){
        return inFlight;
    }

    @Override
    protected final JSONObject request(JSONObject... args) {
        inFlight.set(true);
        JSONObject response = super.request(args);
        boolean isComplete = true;

        // WebServiceTask wraps an array reply under the empty key, and the first element is used,
        // so the returned object no longer carries responseCode. An empty array throws here and
        // leaves the wrapper in place, which then fails the Plan lookup and reaches onError.
        if (response.has("")) {
            try {
                response = response.getJSONArray("").getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            byte[] plan = HexUtils.hexToBytes(response.getString(PLAN_KEY));
            if (this.callback != null)
                this.callback.onPlan(plan);
        } catch (JSONException e) {
            e.printStackTrace();
            isComplete = false;
        }

        if(!isComplete) {
            if (this.callback != null)
                this.callback.onError();
        }
        inFlight.set(false);
        return response;
    }

    public void setCallback(PlanCallback callback) {
        this.callback = callback;
    }

    public interface PlanCallback {
        void onPlan(byte[] planData);
        void onError();
    }
}
