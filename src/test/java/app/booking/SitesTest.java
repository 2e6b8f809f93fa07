/*
 * Tests how site messages change the stored sites and the bookings built from them. Each message
 * carries a type and a timestamp, and in these tests 0 adds, 1 removes and 2 updates.
 * SiteDatabase.syncSites applies the message and returns the affected bookings, while
 * Site.needsUpdate keeps stale messages out. CardMessagingService wipes every card on clean_db and
 * sends other messages down the add path. Booking decides whether it is active from its key and
 * dates, survives a Parcel round trip, and loads a stored logo scaled down.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that decide what a site message does to the stored sites and cards.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a message for site S1 with a fixed key and app_id 2. A null start or end leaves that
     * field out, because JSONObject.put with a null value removes the key.
     */
    private static JSONObject site(String type, long timestamp, String cardName, String start, String end) throws Exception {
        JSONObject json = new JSONObject().put("site_id", "S1").put("site_name", "Gate").put("type", type)
                .put("timestamp", timestamp).put("app_id", "2").put("tesa_key", "00AA").put("card_name", cardName);
        return json.put("start_date", start).put("end_date", end);
    }

    /**
     * Opens a new database for each read and closes it afterwards, so every check sees the current
     * stored sites.
     */
    private List<Booking> stored() throws Exception {
        SiteDatabase database = new SiteDatabase(app);
        ArrayList<Booking> cards = database.getActiveSites();
        database.close();
        return cards;
    }

    @Test
    public void syncAddsUpdatesIgnoresStaleMessagesAndDeletes() throws Exception {
        // A type 0 message whose range contains now is stored and returned as one active booking.
        ArrayList<Booking> added = SiteDatabase.syncSites(app, site("0", 100, "A", "2020-01-01 00:00", "2099-01-01 00:00"));
        assertEquals(1, added.size());
        assertTrue(added.get(0).isActive());

        assertEquals("B", SiteDatabase.syncSites(app, site("2", 200, "B", null, null)).get(0).getNote());
        // Timestamp 150 is older than the stored 200, so nothing is returned and the note stays B.
        assertTrue(SiteDatabase.syncSites(app, site("2", 150, "C", null, null)).isEmpty());
        assertEquals("B", stored().get(0).getNote());

        // Type 1 removes the site and returns the one removed booking, which leaves nothing
        // stored.
        assertEquals(1, SiteDatabase.syncSites(app, site("1", 300, "B", null, null)).size());
        assertTrue(stored().isEmpty());
        // A removal of a site that was never stored stores nothing.
        assertTrue(SiteDatabase.syncSites(app, site("0", 100, "A", null, null).put("site_id", "S9").put("app_id", "-1")).isEmpty());
    }

    @Test
    public void needsUpdateComparesFullAndPartialTimestampsApart() throws Exception {
        Site site = new Site(app, site("0", 100, "A", null, null));
        // The partial update at 300 is applied and moves only the partial timestamp, which the
        // three checks below rely on.
        assertTrue(site.updateFromJson(app, site("2", 300, "A", null, null), false));

        // A partial message at 300 is not newer than the partial timestamp now held. A full
        // message at 200 still is newer, because the full timestamp stays 100, and a full message
        // at 100 equals it, so it is not needed.
        assertFalse(site.needsUpdate(site("2", 300, "A", null, null)));
        assertTrue(site.needsUpdate(site("0", 200, "A", null, null)));
        assertFalse(site.needsUpdate(site("0", 100, "A", null, null)));
    }

    @Test
    public void cleanDbMessageClearsEveryCard() throws Exception {
        SiteDatabase.syncSites(app, site("0", 100, "A", null, null));
        List<String> heard = new ArrayList<>();
        // The anonymous service records only add callbacks.
        CardMessagingService service = new CardMessagingService() {
            @Override
            public void onCardsAdded(ArrayList<Booking> cards) {
                heard.add("added");
            }

            @Override
            public void onCardsUpdated(ArrayList<Booking> cards) {
            }

            @Override
            public void onCardsRemoved(ArrayList<Booking> cards) {
            }
        };
        // The service is not started by Android here, so its base context is attached to the
        // application by calling ContextWrapper.attachBaseContext through reflection.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, service, "attachBaseContext",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Context.class, app));

        // clean_db true must remove every stored card, including the S1 site added above.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("clean_db", "true").build());
        assertTrue(stored().isEmpty());
        // A normal site message after the wipe still takes the add path and reports it exactly
        // once.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("site_id", "S2").addData("site_name", "Door")
                .addData("type", "0").addData("app_id", "2").build());
        assertEquals("[added]", heard.toString());
    }

    @Test
    public void bookingIsActiveOnlyWithAKeyBetweenItsDatesAndSurvivesAParcel() throws Exception {
        Site current = new Site(app, site("0", 100, "A", "2020-01-01 00:00", "2099-01-01 00:00"));
        // An active booking needs a key and the current time between its start and end.
        assertTrue(new Booking(current).isActive());
        // A range that already ended is inactive.
        assertFalse(new Booking(new Site(app, site("0", 100, "A", "2020-01-01 00:00", "2021-01-01 00:00"))).isActive());
        // A start far in the future is inactive even with no end set.
        assertFalse(new Booking(new Site(app, site("0", 100, "A", "2098-01-01 00:00", null))).isActive());
        // A JSONObject.NULL key makes the booking inactive even though no dates limit it.
        assertFalse(new Booking(new Site(app, site("0", 100, "A", null, null).put("tesa_key", JSONObject.NULL))).isActive());

        Parcel parcel = Parcel.obtain();
        new Booking(current).writeToParcel(parcel, 0);
        // The read position must go back to the start before CREATOR reads what was written.
        parcel.setDataPosition(0);
        Booking copy = Booking.CREATOR.createFromParcel(parcel);
        assertEquals("Gate", copy.getTitle());
        assertEquals("A", copy.getNote());
        assertEquals(Booking.BookingType.SITE, copy.getType());
        assertEquals(current.getEndDate(), copy.getEnd());
        assertTrue(copy.isActive());
        // A site booking carries no URL, and its end date, type and active state must come through
        // the parcel unchanged.
        assertNull(copy.getUrl());

        Parcel untyped = Parcel.obtain();
        // app_id -1 gives a booking whose type reads back as UNKNOWN.
        new Booking(new Site(app, site("0", 100, "A", null, null).put("app_id", "-1"))).writeToParcel(untyped, 0);
        untyped.setDataPosition(0);
        assertEquals(Booking.BookingType.UNKNOWN, Booking.CREATOR.createFromParcel(untyped).getType());
    }

    @Test
    public void aLargeLogoIsSampledDownToTheSizeShown() throws Exception {
        Site site = new Site(app, site("0", 100, "A", null, null));
        site.setHeaderLogo("logo-S1");
        site.setHeaderLogoLoaded(true);
        try (java.io.OutputStream logo = app.openFileOutput("logo-S1", 0)) {
            // A 2724-pixel-wide PNG is written under the file name the site's header logo points
            // to.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2724, 500, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", logo);
        }
        // loadImage is expected to return the logo at half width: 2724 / 2 = 1362.
        assertEquals(1362, new Booking(site).loadImage(app, new android.view.View(app)).getWidth());
    }
}
