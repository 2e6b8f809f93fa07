/*
 * GET request to the last-activity path followed by the notification token from TokenStore, which
 * is read once at construction.
 */
package app.booking;

import android.content.Context;

class LastActivityRequest extends BaseRequest {
    private static final String LAST_ACTIVITY_PATH = "user/lastActivity/";
    LastActivityRequest(Context context) {
        super(LAST_ACTIVITY_PATH + TokenStore.getNotificationToken(context), WebServiceTask.HttpMethod.GET);
    }
}
