/*
 * Tests the upload of stored door-opening reports to the local WebService. Reports are written to
 * SiteDatabase, then loaded and posted by OpeningsRequest, which calls onFailure while the service
 * refuses them. uploadPending retries whatever is still stored, and reports leave the database
 * only once the service takes them. Two further checks: WebServiceTask must end with its own
 * response code when a server never answers, and report timestamps must keep ASCII digits under a
 * locale with Arabic-Indic numerals.
 */
package app.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import host.Phone;
import host.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stored opening reports reach the web service, and stay stored while it refuses them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningsRequestTest {
    @Test
    public void reportsAreDeletedOnlyOnceTheServiceTookThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebService web = new WebService(new File("."), line -> { });
        SiteDatabase.insertReport(app, "S1", SiteOpenResponse.parse(new byte[] {3, 0, 1}));
        SiteDatabase.insertReport(app, "S2", SiteOpenResponse.parse(new byte[] {4, 0, 1}));
        List<String> outcomes = new ArrayList<>();
        OpeningsRequest.OpeningsCallback callback = new OpeningsRequest.OpeningsCallback() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onFailure() {
                outcomes.add("failure");
            }
        };

        // While reports are refused, the first request must end in onFailure and the following
        // uploadPending must leave both reports stored.
        web.setAcceptingReports(false);
        OpeningsRequest refused = new OpeningsRequest(SiteDatabase.loadReports(app));
        refused.setCallback(callback);
        refused.execute();
        assertTrue(Phone.waitFor(() -> outcomes.size() == 1, 10000));
        OpeningsRequest.uploadPending(app);
        // This wait is expected to give up after one second, which proves the database still held
        // the reports.
        assertFalse(Phone.waitFor(() -> SiteDatabase.loadReports(app).isEmpty(), 1000));

        web.setAcceptingReports(true);
        OpeningsRequest.uploadPending(app);
        assertTrue(Phone.waitFor(() -> SiteDatabase.loadReports(app).isEmpty(), 10000));
        // Only the refused request had this callback, so one failure is recorded and uploadPending
        // adds nothing to the list.
        assertEquals("[failure]", outcomes.toString());
        assertEquals(2, web.getReports().size());
        assertEquals("S1", web.getReports().get(0).getString("SiteID"));
        // The first report's header bytes 3, 0, 1 appear as hex text, and its first five
        // characters are 03000.
        assertEquals("03000", web.getReports().get(0).getString("OpeningsData").substring(0, 5));
        web.stop();
    }

    @Test
    public void aRequestToAServiceThatNeverAnswersEndsAtItsTimeout() throws Exception {
        // The socket is bound on loopback but never accepts or answers, so the request can only
        // end by its 500 ms timeout.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            WebServiceTask task = new WebServiceTask("http://127.0.0.1:" + silent.getLocalPort() + "/", "plan/P1", 500, "u", "p", WebServiceTask.HttpMethod.GET);
            // The request runs on a daemon thread behind a FutureTask, so a hang fails the
            // ten-second get instead of blocking the test.
            java.util.concurrent.FutureTask<org.json.JSONObject> request = new java.util.concurrent.FutureTask<>(() -> task.sendRequest());
            Thread thread = new Thread(request);
            thread.setDaemon(true);
            thread.start();
            // The task reports the unanswered call through RESPONSE_CODE_KEY with the value this
            // test expects.
            assertEquals(666, request.get(10, java.util.concurrent.TimeUnit.SECONDS).getInt(WebServiceTask.RESPONSE_CODE_KEY));
        }
    }

    @Test
    public void reportTimesKeepLatinDigitsOnAPhoneSetToArabicDigits() throws Exception {
        Locale phone = Locale.getDefault();
        // The u-nu-arab extension makes default-locale number formatting use Arabic-Indic digits,
        // yet the Timestamp must still match an ASCII UTC pattern.
        Locale.setDefault(Locale.forLanguageTag("ar-EG-u-nu-arab"));
        try {
            String time = new SiteOpeningReport("S1", SiteOpenResponse.parse(new byte[] {3, 0, 1})).toJson().getString("Timestamp");
            assertTrue(time, time.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}Z"));
        } finally {
            // Restoring the locale in finally keeps later tests in this JVM from running with
            // Arabic digits.
            Locale.setDefault(phone);
        }
    }
}
