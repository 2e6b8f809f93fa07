/*
 * Manages door-lock access for booked sites. Static helpers read and edit stored sites through
 * SiteDatabase and fetch logos, plans and access rights from the server. They announce changes
 * through local broadcasts, which CardBroadcastReceiver turns into callbacks. Each instance wraps
 * a LockScanner: the shared instance keeps scanning and reports range changes, while a
 * per-activity instance scans only when a door is opened. Opening a door waits on a worker thread
 * until a reader is in range or a timeout passes, then connects. Most entry points first call
 * ensureInitialized, whose setup body runs only for its first caller.
 */
package app.booking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.view.WindowManager;

import app.bluetooth.action.ActionTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tesa.tesalocklibrary.JobDownloadCrossScript;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class DoorController {
    /**
     * Upper bound, measured from the start of an open request, on how long the worker thread waits
     * for a reader to come into range before connecting anyway.
     */
    private static final long SCAN_TIMEOUT_MS = 8000;
    /**
     * All card broadcasts use this one action; the extra key present in the intent tells receivers
     * which kind of change it carries.
     */
    private static final String ACTION_CARD_EVENT = "8U74ZCwQ2SaYnRJfR";
    private static final String EXTRA_CLEAR_ALL = "879HpkqXsBoz%Cp@P";
    private static final String EXTRA_ADDED = "wr1Fz5GBvHXVhHTpn";
    private static final String EXTRA_UPDATED = "c7YSSeQFHUybzR4Ub";
    private static final String EXTRA_REMOVED = "hp8QmgaAHbOuFbxAM";
    private static final String EXTRA_SYNCED = "g4BtDJOvw8DTxpAaN";
    private final ScanMode mScanMode;
    private LockScanner mScanner = null;
    /**
     * Set from the scanner's count callback and reset by openDoor; volatile because the openDoor
     * worker threads poll it without locking.
     */
    private volatile boolean mInRange;
    /**
     * SimpleDateFormat is not thread-safe, so every use below is wrapped in synchronized on this
     * object.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * Guards ensureInitialized so that its setup body runs only for the first caller.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private RangeListener mRangeListener;
    private CardListener mCardListener;
    /**
     * Readers currently seen by the scanner, at most one per address; guarded by synchronizing on
     * the list itself.
     */
    private final ArrayList<DeviceInfo> mCards = new ArrayList<>();
    /**
     * Shared STAY_SCANNING controller; sSecondaryInstance holds the controller for the other mode.
     */
    private static DoorController sInstance = null;
    private static DoorController sSecondaryInstance = null;

    /**
     * Returns the shared always-scanning controller and creates it on the first call; later calls
     * ignore the activity passed in.
     */
    public static DoorController getInstance(Activity activity) {
        ensureInitialized(activity);

        if (sInstance == null)
            sInstance = new DoorController(activity, ScanMode.STAY_SCANNING);

        return sInstance;
    }

    /**
     * A STAY_SCANNING request falls through to the shared instance. Any other mode reuses the
     * secondary instance only while its scanner belongs to the same activity; otherwise the old
     * instance stops scanning and is replaced. In this path the shared instance's scanning is also
     * stopped.
     */
    public static DoorController getInstance(Activity activity, ScanMode scanMode) {
        ensureInitialized(activity);

        if (scanMode == ScanMode.STAY_SCANNING)
            return getInstance(activity);

        if (sSecondaryInstance == null)
            sSecondaryInstance = new DoorController(activity, scanMode);
        else if (!sSecondaryInstance.mScanner.isForActivity(activity)) {
            sSecondaryInstance.stopScanning();
            sSecondaryInstance = new DoorController(activity, scanMode);
        }

        // Stop the always-scanning instance
        if (sInstance != null)
            sInstance.stopScanning();

        return sSecondaryInstance;
    }

    /**
     * A registered receiver gets every broadcast from the helpers below, because they all use
     * ACTION_CARD_EVENT.
     */
    public static void registerReceiver(Context context, CardBroadcastReceiver receiver) {
        ensureInitialized(context);
        IntentFilter filter = new IntentFilter(ACTION_CARD_EVENT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, CardBroadcastReceiver receiver) {
        ensureInitialized(context);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Marks the stored site for the card as hidden and saves it. A missing site and an
     * SQLException both surface as IllegalArgumentException, and the database is closed in every
     * case.
     */
    public static void enableCard(Context context, Booking card) {
        ensureInitialized(context);
        SiteDatabase db = new SiteDatabase(context);
        try {
            Site site = db.getSite(card);
            if (site != null) {
                site.setHidden(true);
                db.saveSite(site);
            } else throw new IllegalArgumentException("Could not find card on DB");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Uses the same lookup-and-save pattern as enableCard, storing the given name as an override
     * on the site.
     */
    public static void renameCard(Context context, Booking card, String name) {
        ensureInitialized(context);
        SiteDatabase db = new SiteDatabase(context);
        try {
            Site site = db.getSite(card);
            if (site != null) {
                site.setOverriddenName(name);
                db.saveSite(site);
            } else throw new IllegalArgumentException("Could not find card on DB");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Requests the site's header logo; the response is processed in onPostExecute below.
     */
    static void downloadLogo(final Context context, final Site site) {
        ensureInitialized(context);

        new LogoRequest(site) {
            @Override
            protected final void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                ArrayList<Booking> updatedCards = new ArrayList<>();
                updatedCards.add(new Booking(site));

                SiteDatabase db = new SiteDatabase(context);
                try {
                    // Re-reads the active row by remote id so the flags are saved on the current
                    // database copy, not on the site object passed in; if the site is no longer
                    // active, nothing is written.
                    Site dbSite = db.findActiveSiteByRemoteId(site.getRemoteId());
                    if (response.has("img") && dbSite != null) {
                        String raw_base64 = response.getString("img");
                        // The image arrives as a "prefix,payload" string, as in a data URI, so
                        // only element 1, the text after the first comma, is decoded as Base64.
                        String split_base64[] = raw_base64.split(",");
                        String clean_base64 = split_base64[1];

                        // The bytes go to app-private storage under the file name the site already
                        // carries, and the row is then flagged as loaded with that same name.
                        try (FileOutputStream fos = context.openFileOutput(site.getHeaderLogo(), Context.MODE_PRIVATE)) {
                            byte[] imageBytes = Base64.decode(clean_base64, Base64.DEFAULT);

                            fos.write(imageBytes);
                        }

                        dbSite.setHeaderLogoLoaded(true);
                        dbSite.setHeaderLogo(site.getHeaderLogo());
                        db.saveSite(dbSite);
                    }

                    // Sent even when the response had no image, as long as nothing threw before
                    // this point; receivers treat it only as a generic change.
                    broadcastUpdated(context, updatedCards);
                } catch (SQLException | JSONException | FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Decodes an image scaled down by a power of two. Example: for a 3000 high by 4000 wide image
     * with 500 for both limits, the loop passes 2 (1500x2000) and 4 (750x1000) but stops at 8,
     * since 375 < 500. So inSampleSize is 4 and the bitmap is about 750x1000. Height comes before
     * width in the parameters.
     */
    static Bitmap decodeBitmap(byte[] imageBytes, int reqHeight, int reqWidth) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the first decode only fills outWidth and outHeight and returns no
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        // Halve the size while both sides stay at or above the requested ones.
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
            inSampleSize *= 2;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * Registers this device for the given contact details using the stored messaging token, and
     * throws at once if no token has been stored yet. The listener, when not null, receives the
     * success flag on completion.
     */
    public static void requestCardAccess(Context context, String email, String phoneNumber, final AccessListener listener) {
        ensureInitialized(context);

        String firebase_token = TokenStore.getFirebaseToken(context);
        if (firebase_token == null) {
            throw new IllegalArgumentException("The FireBase service has not received a token ID yet");
        }

        new DeviceRegistration(context, email, phoneNumber, firebase_token) {
            @Override
            protected final void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (listener != null) listener.onAccessResult(this.isSuccess(response));
            }
        }.execute();
    }

    /**
     * Like requestCardAccess, but asks by email only; it neither calls ensureInitialized nor needs
     * a stored token.
     */
    public static void requestCards(String email, final AccessListener listener) {
        new UserRequest(email) {
            @Override
            protected final void onPostExecute(JSONObject response) {
                super.onPostExecute(response);
                if (listener != null) listener.onAccessResult(this.isSuccess(response));
            }
        }.execute();
    }

    public static boolean isSupported(Context context) {
        ensureInitialized(context);
        return NotificationSupport.isAvailable(context);
    }

    /**
     * Returns the active sites as Booking objects, or null when the query throws SQLException; the
     * database is closed either way.
     */
    public static ArrayList<Booking> loadCards(Context context) {
        ensureInitialized(context);

        ArrayList<Booking> cards = null;
        SiteDatabase db = new SiteDatabase(context);
        try {
            cards = db.getActiveSites();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        db.close();
        return cards;
    }

    /**
     * Same as loadCards but backed by getSitesWithOtaKey; returns null on SQLException.
     */
    public static ArrayList<Booking> loadPendingCards(Context context) {
        ensureInitialized(context);
        ArrayList<Booking> cards = null;
        SiteDatabase db = new SiteDatabase(context);
        try {
            cards = db.getSitesWithOtaKey();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        db.close();
        return cards;
    }

    /**
     * Downloads the site's plan only when it has a link and has not been loaded yet; otherwise it
     * does nothing.
     */
    static void downloadCardImage(final Context context, final Site site) {
        if (!site.getHasLoadedCrossScript() && site.getCrossScriptLink() != null) {
            PlanRequest request = new PlanRequest(site, site.getCrossScriptLink());
            request.setCallback(new PlanRequest.PlanCallback() {
                @Override
                public void onPlan(byte[] svgBytes) {
                    SiteDatabase db = new SiteDatabase(context);
                    try {
                        Site dbSite = db.findActiveSiteByRemoteId(site.getRemoteId());
                        // The link is checked again on the fresh row, so a row whose link was
                        // already cleared is left alone.
                        if (dbSite != null && dbSite.getCrossScriptLink() != null) {
                            // An empty body skips only the stored bytes; the plan is still marked
                            // as loaded and its link cleared, so it is not fetched again.
                            if (svgBytes.length > 0)
                                dbSite.setCrossScr(svgBytes);

                            dbSite.setHasLoadedCrossScript(true);
                            dbSite.setCrossScriptLink(null);
                            db.saveSite(dbSite);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public final void onError() {
                    // On failure, the download is handed to a scheduled job on API 21 and later;
                    // older versions do nothing here.
                    if (Build.VERSION.SDK_INT >= 21)
                        JobDownloadCrossScript.schedule(context);
                }
            });
            request.execute();
        }
    }

    /**
     * The broadcast helpers share one action and differ only in the extra key they set.
     * broadcastClearAll is the only one that skips ensureInitialized.
     */
    static void broadcastAdded(Context context, ArrayList<Booking> cards) {
        ensureInitialized(context);
        Intent intent = new Intent(ACTION_CARD_EVENT);
        intent.putParcelableArrayListExtra(EXTRA_ADDED, cards);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastUpdated(Context context, ArrayList<Booking> cards) {
        ensureInitialized(context);
        Intent intent = new Intent(ACTION_CARD_EVENT);
        intent.putParcelableArrayListExtra(EXTRA_UPDATED, cards);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastClearAll(Context context) {
        Intent intent = new Intent(ACTION_CARD_EVENT);
        intent.putExtra(EXTRA_CLEAR_ALL, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastRemoved(Context context, ArrayList<Booking> cards) {
        ensureInitialized(context);
        Intent intent = new Intent(ACTION_CARD_EVENT);
        intent.putParcelableArrayListExtra(EXTRA_REMOVED, cards);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastSynced(Context context, ArrayList<Booking> cards) {
        ensureInitialized(context);
        Intent intent = new Intent(ACTION_CARD_EVENT);
        intent.putParcelableArrayListExtra(EXTRA_SYNCED, cards);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void setCardListener(CardListener listener) {
        mCardListener = listener;
    }

    public static String getNotificationToken(Context context) {
        return TokenStore.getNotificationToken(context);
    }

    /**
     * Base receiver that dispatches card broadcasts to overridable no-op hooks; onReceive is
     * final, so subclasses override only the hooks.
     */
    public abstract static class CardBroadcastReceiver extends BroadcastReceiver {
        public void onCardsAdded(ArrayList<Booking> cards) {
        }

        public void onCardsSynced(ArrayList<Booking> cards) {
        }

        public void onCardsRemoved(ArrayList<Booking> cards) {
        }

        public void onCardsChanged() {
        }

        public void onCardsCleared() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // An intent may carry several extras. Each one present fires its hook, and
            // onCardsChanged then runs once if any added, updated, synced or removed extra was
            // present.
            boolean hasChange = false;

            if (intent.hasExtra(EXTRA_ADDED)) {
                onCardsAdded(intent.<Booking>getParcelableArrayListExtra(EXTRA_ADDED));
                hasChange = true;
            }
            // Updated lists have no dedicated hook; they only trigger onCardsChanged.
            if (intent.hasExtra(EXTRA_UPDATED))
                hasChange = true;
            if (intent.hasExtra(EXTRA_SYNCED)) {
                onCardsSynced(intent.<Booking>getParcelableArrayListExtra(EXTRA_SYNCED));
                hasChange = true;
            }
            if (intent.hasExtra(EXTRA_REMOVED)) {
                onCardsRemoved(intent.<Booking>getParcelableArrayListExtra(EXTRA_REMOVED));
                hasChange = true;
            }
            // Clearing does not set hasChange, so a clear-all intent on its own does not call
            // onCardsChanged.
            if (intent.hasExtra(EXTRA_CLEAR_ALL)) {
                onCardsCleared();
            }

            if (hasChange)
                onCardsChanged();
        }
    }

    public enum OpenStatus {
        ALL_DOORS_IN_RANGE_HAVE_FAILED,
        NO_DOORS_IN_RANGE,
        INCOMPLETE,
        COMPLETED,
        FAILED
    }

    public interface RangeListener {
        void onRangeChanged(boolean inRange);
    }

    public interface OpenCallback {
        void onOpenResult(String cardReference, OpenStatus status, SiteOpenResponse.ResponseCode outcome);
    }

    public interface AccessListener {
        void onAccessResult(boolean isGranted);
    }

    public final void setRangeListener(RangeListener listener) {
        mRangeListener = listener;
    }

    interface CardListener {
        void onCardAdded(DeviceInfo device);

        void onCardRemoved(DeviceInfo device);
    }

    public enum ScanMode {
        STAY_SCANNING,
        SCAN_WHEN_OPENING
    }

    /**
     * Wires the scanner callbacks to this controller's range flag and reader list.
     */
    private DoorController(Activity activity, final ScanMode scanMode) {
        mScanMode = scanMode;
        mInRange = false;

        mScanner = new LockScanner(activity);
        mScanner.setCountListener(new LockScanner.CountListener() {
            @Override
            public void onCountChanged(int readerCount) {
                // Only transitions between zero and non-zero readers count: going from 2 to 3
                // readers changes nothing, while going from 1 to 0 reports out of range. The flag
                // is updated in both modes, but the listener hears only in STAY_SCANNING.
                boolean changed = mInRange != readerCount > 0;
                mInRange = readerCount > 0;
                if (changed && mRangeListener != null && scanMode == ScanMode.STAY_SCANNING)
                    mRangeListener.onRangeChanged(mInRange);
            }
        });
        mScanner.setDeviceListener(new LockScanner.DeviceListener() {
            @Override
            public void onDeviceFound(DeviceInfo device) {
                // Replaces any entry with the same address, so a rediscovered reader keeps a
                // single entry holding its latest data.
                synchronized (mCards) {
                    DeviceInfo duplicate = null;
                    for (DeviceInfo mCard : mCards)
                        if (mCard.getAddress().equals(device.getAddress())) {
                            duplicate = mCard;
                            break;
                        }

                    if (duplicate != null)
                        mCards.remove(duplicate);

                    mCards.add(device);
                }

                // The listener is called after the lock is released.
                if (mCardListener != null)
                    mCardListener.onCardAdded(device);
            }

            @Override
            public void onDeviceLost(DeviceInfo device) {
                synchronized (mCards) {
                    DeviceInfo duplicate = null;
                    for (DeviceInfo mCard : mCards)
                        if (mCard.getAddress().equals(device.getAddress())) {
                            duplicate = mCard;
                            break;
                        }

                    if (duplicate != null)
                        mCards.remove(duplicate);
                }

                if (mCardListener != null)
                    mCardListener.onCardRemoved(device);
            }
        });
    }

    /**
     * SCAN_WHEN_OPENING controllers always report ready because openDoor starts their scan;
     * STAY_SCANNING controllers need a reader in range.
     */
    public final boolean isReady() {
        return mInRange || mScanMode == ScanMode.SCAN_WHEN_OPENING;
    }

    /**
     * Does nothing in SCAN_WHEN_OPENING mode, where openDoor starts the scan itself.
     */
    public final void startScanning() {
        if (mScanMode == ScanMode.STAY_SCANNING)
            mScanner.setupScanning();
    }

    public final boolean isScanning() {
        return mScanner.isScanning();
    }

    public final void stopScanning() {
        mScanner.stopScanning();
    }

    /**
     * Stops scanning, then connects by name using the card's stored OTA key. Both failures become
     * IllegalArgumentException thrown on the calling thread, which in openDoor is the worker
     * thread.
     */
    private void sendOpenRequest(final Context context, final Booking card, final FirmwareInfo userFirmwareParams, final FirmwareInfo factoryFirmwareParams, final FirmwareFiles.UpdateListener updateListener, final FirmwareFiles.StateCallback stateCallback) {
        SiteDatabase db = new SiteDatabase(context.getApplicationContext());

        stopScanning();

        try {
            String ota_key = db.getOtaKey(card);
            mScanner.connectByName(ota_key, userFirmwareParams, factoryFirmwareParams, updateListener, stateCallback);
        } catch (NotificationSupport.TokenException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        } finally {
            db.close();
        }
    }

    /**
     * Firmware-path open: keeps the screen on, restarts the scan, waits on a worker thread for a
     * reader, then calls sendOpenRequest. It returns at once, and the outcome arrives through
     * stateCallback.
     */
    public final void openDoor(final Activity activity, final Booking card, final FirmwareInfo userFirmwareParams, final FirmwareInfo factoryFirmwareParams, final FirmwareFiles.UpdateListener updateListener, final FirmwareFiles.StateCallback stateCallback) {
        ensureInitialized(activity);

        // Keep the screen on while the door is being opened.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        final long startTime = System.currentTimeMillis();

        // Wraps the caller's callback so that the keep-screen-on flag is cleared before each
        // result is forwarded.
        final FirmwareFiles.StateCallback callbackWithWakeLock = new FirmwareFiles.StateCallback() {
            @Override
            public void onResult(ActionTask.ActionOutcome outcome, LockResult lockResult) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                stateCallback.onResult(outcome, lockResult);
            }
        };

        // Reset so that the wait below ends only on a count reported by this fresh scan.
        mInRange = false;
        mScanner.setupScanning();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait
                try {
                    // Example timeline: if a reader is counted 1200 ms after startTime, polling
                    // exits by about 1300 ms, the extra 500 ms pause follows, and the request goes
                    // out near 1800 ms. With no reader, it goes out at about 8000 ms anyway. An
                    // interrupt here is logged and ignored, while one inside the loop ends polling
                    // early.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (!mInRange && System.currentTimeMillis() < (startTime + SCAN_TIMEOUT_MS)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }

                // Wait a little longer if the timeout has not been reached yet.
                if (System.currentTimeMillis() < (startTime + SCAN_TIMEOUT_MS)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                sendOpenRequest(activity, card, userFirmwareParams, factoryFirmwareParams, updateListener, callbackWithWakeLock);
            }
        }).start();
    }

    /**
     * Connects with the card's stored credentials. In STAY_SCANNING mode the scan is restarted
     * when the connection finishes, before the caller is told the result.
     */
    private void openDoorWithCallback(final Context context, Booking card, final OpenCallback callback) {
        SiteDatabase db = new SiteDatabase(context.getApplicationContext());

        try {
            SiteCredentials siteCredentials = db.getSiteCredentials(card);
            if (siteCredentials != null) {
                mScanner.connect(siteCredentials, new LockScanner.ConnectCallback() {
                    @Override
                    public void onConnectResult(String cardReference, DoorController.OpenStatus status, SiteOpenResponse.ResponseCode outcome) {
                        if (mScanMode == ScanMode.STAY_SCANNING)
                            mScanner.setupScanning();

                        // The status is mapped by ordinal into OpenStatus; since it is the same
                        // enum, this yields the same constant.
                        callback.onOpenResult(cardReference, OpenStatus.values()[status.ordinal()], outcome);
                    }
                });
            } else throw new IllegalArgumentException("Could not find card on DB");
        } catch (NotificationSupport.TokenException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        } finally {
            db.close();
        }
    }

    /**
     * Refuses to open while the card's plan is still pending: it starts the download and throws
     * IllegalStateException. STAY_SCANNING controllers, already scanning, connect straight away.
     * Otherwise the same wait-for-range sequence as the firmware openDoor runs on a worker thread
     * first.
     */
    public final void openDoor(final Context context, final Booking card, final OpenCallback callback) {
        ensureInitialized(context);

        SiteDatabase db = new SiteDatabase(context.getApplicationContext());

        try {
            Site site = db.getSite(card);
            if (site != null) {
                if (!site.getHasLoadedCrossScript() && site.getCrossScriptLink() != null) {
                    downloadCardImage(context, site);
                    throw new IllegalStateException("Some of the data required to use this door is still been downloaded. Try again later");
                }
            } else throw new IllegalArgumentException("Could not find card on DB");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        } finally {
            db.close();
        }

        if (mScanMode == ScanMode.STAY_SCANNING)
            openDoorWithCallback(context, card, callback);
        else {
            final long startTime = System.currentTimeMillis();

            // As in the other openDoor, the flag is cleared so that only this scan can end the
            // wait.
            mInRange = false;
            mScanner.setupScanning();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    while (!mInRange && System.currentTimeMillis() < (startTime + SCAN_TIMEOUT_MS)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Wait a little longer if the timeout has not been reached yet.
                    if (System.currentTimeMillis() < (startTime + SCAN_TIMEOUT_MS)) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    openDoorWithCallback(context, card, callback);
                }
            }).start();
        }
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate while scanner callbacks keep
     * changing mCards.
     */
    private ArrayList<DeviceInfo> copyCards() {
        ArrayList<DeviceInfo> devices = new ArrayList<>();

        synchronized (mCards) {
            for (DeviceInfo device : mCards)
                devices.add(device);
        }

        return devices;
    }

    /**
     * Refreshes the log flags on every call; the rest runs only for the first caller. If a
     * notification token exists and the stored month stamp is missing, unparsable or more than one
     * calendar month old, it asks the server for a last-activity update. It then uploads pending
     * openings.
     */
    private static void ensureInitialized(final Context context) {
        LogWriter.refreshFlags(context);

        boolean alreadyInitialized = false;
        // The check and the set happen under one lock, so two concurrent first calls cannot both
        // pass.
        synchronized (initialized) {
            if (initialized.get())
                alreadyInitialized = true;
            else
                initialized.set(true);
        }

        if (alreadyInitialized)
            return;

        String lastDateStr = TokenStore.getLastUpdateDate(context);

        boolean hasToken = TokenStore.getNotificationToken(context) != null;
        // Without a notification token, no update request is sent at all.
        boolean needsUpdate = hasToken;

        if (needsUpdate && lastDateStr != null) {
            synchronized (DATE_FORMAT) {
                try {
                    Date date = DATE_FORMAT.parse(lastDateStr);
                    Calendar lastDate = Calendar.getInstance();
                    lastDate.setTime(date);
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(new Date());

                    int diffYear = currentDate.get(Calendar.YEAR) - lastDate.get(Calendar.YEAR);
                    // Only year and month are compared; days are ignored. Calendar months count
                    // from zero: a stamp in month 10 of last year with the current month 0 gives
                    // 12 + 0 - 10 = 2, which is over 1 and triggers the request. A stamp in month
                    // 11 gives 1, which does not.
                    int diffMonth = diffYear * 12 + currentDate.get(Calendar.MONTH) - lastDate.get(Calendar.MONTH);

                    needsUpdate = diffMonth > 1;
                } catch (ParseException e) {
                    // A stamp that cannot be parsed leaves needsUpdate true, so the request is
                    // sent.
                    e.printStackTrace();
                }
            }
        }

        if (needsUpdate) {
            new LastActivityRequest(context) {
                @Override
                protected final void onPostExecute(JSONObject response) {
                    if (this.isSuccess(response)) {
                        String currentDate;
                        synchronized (DATE_FORMAT) {
                            // The stamp is saved only on success, so a failed request is tried
                            // again the next time this setup body runs.
                            currentDate = DATE_FORMAT.format(new Date());
                        }
                        TokenStore.saveLastUpdateDate(context, currentDate);
                    }

                    synchronized (initialized) {
                        initialized.set(true);
                    }
                }
            }.execute();
        } else
            synchronized (initialized) {
                initialized.set(true);
            }

        // Runs whether or not the update request was sent.
        OpeningsRequest.uploadPending(context);
    }
}
