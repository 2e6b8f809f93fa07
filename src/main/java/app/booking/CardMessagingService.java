/*
 * Handles push data and token changes. A data message may first wipe the site database. If it also
 * holds a valid site, that site is synced and the changed cards are sorted by whether the site was
 * active before and after the sync. Subclasses supply the three card hooks, and the stored sites
 * are the only state shared between calls.
 */
package app.booking;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's push-message service. New tokens are stored for device registration. A site
 * message is applied to the stored sites, broadcast, and handed to the app's hooks as added,
 * updated or removed cards.
 */
public abstract class CardMessagingService extends FirebaseMessagingService {
    /**
     * Each message calls at most one of the three hooks, always with a non-empty list and only
     * after the matching broadcast has gone out.
     */
    public abstract void onCardsAdded(ArrayList<Booking> cards);

    public abstract void onCardsUpdated(ArrayList<Booking> cards);

    public abstract void onCardsRemoved(ArrayList<Booking> cards);

    @Override
    public void onNewToken(String token) {
        // Only stores the token; nothing is sent from here.
        TokenStore.saveFirebaseToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject json = new JSONObject(remoteMessage.getData());
        // The wipe runs before the validity check, so one payload can clear everything and then
        // still add a valid site.
        if (Site.shouldCleanDb(json)) {
            SiteDatabase database = new SiteDatabase(this);
            database.clearAll(this);
            database.close();
            // Listeners hear of the wipe even when the message carries no valid site and returns
            // below.
            DoorController.broadcastClearAll(this);
        }
        if (!Site.isValidSiteJson(json)) {
            return;
        }
        try {
            String remoteId = Site.getSiteId(json);
            // Read before the sync, because syncSites can change what isActive finds on the second
            // check. Example: inactive before and active after gives the added branch, active both
            // times gives updated, and inactive after gives removed whatever it was before.
            boolean wasActive = isActive(remoteId);
            ArrayList<Booking> cards = SiteDatabase.syncSites(this, json);
            // An empty list means the sync changed no cards, so nothing is broadcast.
            if (cards.isEmpty()) {
                return;
            }
            if (!isActive(remoteId)) {
                DoorController.broadcastRemoved(this, cards);
                onCardsRemoved(cards);
            } else if (wasActive) {
                DoorController.broadcastUpdated(this, cards);
                onCardsUpdated(cards);
            } else {
                DoorController.broadcastAdded(this, cards);
                onCardsAdded(cards);
            }
        } catch (JSONException | SQLException e) {
            // A failed parse or query drops the message after logging, and no hook runs.
            e.printStackTrace();
        }
    }

    private boolean isActive(String remoteId) throws SQLException {
        // Opens its own database per call; the finally closes it even when the lookup throws.
        SiteDatabase database = new SiteDatabase(this);
        try {
            return database.findActiveSiteByRemoteId(remoteId) != null;
        } finally {
            database.close();
        }
    }
}
