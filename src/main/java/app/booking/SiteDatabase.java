/*
 * Opens the SQLite database lockDB.db through ORMLite and stores sites and opening reports in it.
 * Each static helper opens a fresh helper, runs one operation and closes it, so callers need no
 * instance. The instance methods expect an open helper and throw SQLException. syncSites handles
 * site messages: it finds the row by remote id, uses the message type and app_id to create, update
 * or skip it, saves it, and returns a Booking for the saved site. onUpgrade adds each schema
 * version's columns in order.
 */
package app.booking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SiteDatabase extends OrmLiteSqliteOpenHelper {
	/**
	 * The report is returned even if saving failed; in that case its generated id stays 0.
	 */
	static SiteOpeningReport insertReport(Context context, String siteId, SiteOpenResponse response) {
		SiteDatabase database = new SiteDatabase(context);
		SiteOpeningReport siteOpeningReport = new SiteOpeningReport(siteId, response);
		try {
			database.getReportDao().createOrUpdate(siteOpeningReport);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		database.close();
		return siteOpeningReport;
	}

	public static ArrayList<SiteOpeningReport> loadReports(Context context) {
		SiteDatabase database = new SiteDatabase(context);
		ArrayList<SiteOpeningReport> list = new ArrayList<>();
		try {
			list.addAll(database.getReportDao().queryForAll());
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		database.close();
		return list;
	}
	/**
	 * Returns at most one Booking, for the site in this message. The list is empty when nothing
	 * was saved or anything threw.
	 */
	static ArrayList<Booking> syncSites(Context context, JSONObject json) {
		SiteDatabase database = new SiteDatabase(context);
		ArrayList<Booking> result = new ArrayList<>();
		try {
			String remoteId = Site.getSiteId(json);
			Site site = database.findSiteByRemoteId(remoteId, false);
			boolean shouldSave = false;
			boolean fullNotification = false;
			boolean cleanDb = false;
			try {
				// Here type "1" sets the full flag, which is passed to updateFromJson as its
				// cleanDb argument, and type "0" below sets the clean flag.
				if (json.has("type") && !json.isNull("type"))
					fullNotification = json.getString("type").equals("1");
			} catch (Exception e) {
				// ignored
			}
			try {
				if (json.has("type") && !json.isNull("type"))
					cleanDb = json.getString("type").equals("0");
			} catch (Exception e) {
				// ignored
			}
			boolean fullRemoval = false;
			// An app_id whose string form is "-1" marks a full removal. For example, such a
			// message for a site with no stored row returns an empty list without creating one.
			try {
				fullRemoval = json.getString("app_id").equals("-1");
			} catch (Exception e) {
				// a missing app id counts as a removal
				fullRemoval = true;
			}
			// An unknown site is created only from a message whose type is not "1" and that is not
			// a removal; a type "1" message for an unknown site saves nothing.
			if (site == null) {
				if (!fullNotification) {
					if (!fullRemoval) {
						site = new Site(context, json);
						shouldSave = true;
					} else {
						database.close();
						return result;
					}
				}
			} else if (site.needsUpdate(json)) {
				// A message that needsUpdate finds stale is skipped, and a deleted site is revived
				// only by a type "0" message that is not a removal.
				if (!site.isDeleted() || (cleanDb && !fullRemoval))
					shouldSave = site.updateFromJson(context, json, fullNotification);
			}
			// A type "0" message saves and unhides any site that is still active after the update,
			// even when nothing changed, so that site appears in the result.
			if (site != null && ((cleanDb && !site.isDeleted()) || shouldSave)) {
				if (cleanDb) site.setHidden(false);
				database.getSiteDao().createOrUpdate(site);
				Booking booking = new Booking(site);
				result.add(booking);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		database.close();
		return result;
	}

	/**
	 * Deletion stops at the first failure, and reports deleted before it are not restored.
	 */
	public static void deleteReports(Context mContext, ArrayList<SiteOpeningReport> values) {
		SiteDatabase database = new SiteDatabase(mContext);
		try {
			for (SiteOpeningReport value : values) {
				database.getReportDao().delete(value);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		database.close();
	}

	/**
	 * Returns null both when no site is pending and when the query fails; the helper is closed in
	 * either case.
	 */
	public static Site getPendingCrossScriptSite(Context context) {
		SiteDatabase database = new SiteDatabase(context);
		try {
			return database.queryPendingCrossScriptSite();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			database.close();
		}
		return null;
	}

	private static final String DATABASE_NAME = "lockDB.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 6;
	/**
	 * Each constant is the schema version that introduced a change. onUpgrade runs the step for
	 * every constant above the stored version, so a new step needs a new constant no greater than
	 * DATABASE_VERSION.
	 */
	private static final int VERSION_OTA_KEY = 2;
	private static final int VERSION_CROSS_SCR = 3;
	private static final int VERSION_CROSS_SCRIPT_LINK = 4;
	private static final int VERSION_REPORTS = 5;
	private static final int VERSION_DELETED = 6;
	// the DAO object we use to access the Site table
	private Dao<Site, Integer> siteDao = null;
	/**
	 * getSiteDao and getReportDao fetch both DAOs lazily, and close drops them, so a closed helper
	 * fetches them again on next use.
	 */
	private Dao<SiteOpeningReport, Integer> reportDao = null;
	public SiteDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public final void close() {
		siteDao = null;
		reportDao = null;
		super.close();
	}
	public final Site findActiveSiteByRemoteId(String remoteId) throws SQLException {
		return findSiteByRemoteId(remoteId, true);
	}
	/**
	 * Returns the first row with this remote id. With isActiveOnly, a row marked deleted is
	 * excluded and null is returned instead.
	 */
	final Site findSiteByRemoteId(String remoteId, boolean isActiveOnly) throws SQLException {
		Where<Site, Integer> where = getSiteDao().queryBuilder().limit(1L).where().eq(Site.REMOTE_ID_COLUMN, remoteId);
		if (isActiveOnly) {
			where = where.and().eq(Site.DELETED_COLUMN, false);
		}
		List<Site> sites = where.query();
		if (sites.size() > 0) return sites.get(0); else return null;
	}
	/**
	 * Looks up by the local generated id from the Booking, not by remote id, and returns null when
	 * the row is gone.
	 */
	final SiteCredentials getSiteCredentials(Booking booking) throws SQLException {
		List<Site> sites = getSiteDao().queryBuilder().limit(1L).where().eq(Site.ID_COLUMN, booking.getBoxedId()).query();
		if (sites.size() > 0) {
			return new SiteCredentials(sites.get(0).getRemoteId(), sites.get(0).getApiKey(), sites.get(0).getCrossScr());
		} else return null;
	}
	/**
	 * Deleted rows are filtered in SQL and hidden ones in Java; getHidden is unboxed, which relies
	 * on the non-null hidden column.
	 */
	final ArrayList<Booking> getActiveSites() throws SQLException {
		ArrayList<Booking> result = new ArrayList<>();
		for (Site site :
		getSiteDao().queryBuilder().where().eq(Site.DELETED_COLUMN, false).query()) {
			if (!site.getHidden()) {
				Booking booking = new Booking(site);
				result.add(booking);
			}
		}
		return result;
	}
	private Site queryPendingCrossScriptSite() throws SQLException {
		List<Site> sites = getSiteDao().queryBuilder().limit(1L).where()
				.eq(Site.HAS_LOADED_CROSS_SCRIPT_COLUMN, false)
				.and().isNotNull(Site.CROSS_SCRIPT_LINK_COLUMN).query();
		if (sites.size() > 0) return sites.get(0); else return null;
	}
	public final void saveSite(Site site) {
		try {
			getSiteDao().createOrUpdate(site);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * This is called when the database is first created. This is where we use the
	 * {@link TableUtils} class to create the tables in the database.
	 */
	@Override
	public final void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Site.class);
			TableUtils.createTable(connectionSource, SiteOpeningReport.class);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * This is called when the stored database has an older version number. This adds the columns and tables
	 * of each newer version.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Steps are cumulative: upgrading from version 4 runs only the reports-table step and the
		// deleted and timestamp columns, while upgrading from version 1 runs all five steps in
		// order.
		if (oldVersion < newVersion) {
			if (oldVersion < VERSION_OTA_KEY) {
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.OTA_KEY_COLUMN + " TEXT DEFAULT NULL");
			}
			if (oldVersion < VERSION_CROSS_SCR) {
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.CROSS_SCR_COLUMN + " BLOB DEFAULT NULL");
			}
			if (oldVersion < VERSION_CROSS_SCRIPT_LINK) {
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.CROSS_SCRIPT_LINK_COLUMN + " TEXT DEFAULT NULL");
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.HAS_LOADED_CROSS_SCRIPT_COLUMN + " INTEGER DEFAULT 0");
			}
			// A failure to create the reports table is only printed, so the later step still runs
			// and the stored version is still raised.
			if (oldVersion < VERSION_REPORTS) {
				try {
					TableUtils.createTable(connectionSource, SiteOpeningReport.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < VERSION_DELETED) {
				// Existing rows get 0 here, so they count as not deleted and as never having
				// received a message, and needsUpdate accepts their next message.
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.DELETED_COLUMN + " INTEGER DEFAULT 0");
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.FULL_NOTIFICATION_TIMESTAMP_COLUMN + " INTEGER DEFAULT 0");
				database.execSQL("ALTER TABLE " + Site.TABLE_NAME + " ADD COLUMN " + Site.PARTIAL_NOTIFICATION_TIMESTAMP_COLUMN + " INTEGER DEFAULT 0");
			}
		}
	}
	private Dao<Site, Integer> getSiteDao() throws SQLException {
		if (siteDao == null) {
			siteDao = getDao(Site.class);
		}
		return siteDao;
	}
	private Dao<SiteOpeningReport, Integer> getReportDao() throws SQLException {
		if (reportDao == null) {
			reportDao = getDao(SiteOpeningReport.class);
		}
		return reportDao;
	}
	final String getOtaKey(Booking booking) throws SQLException {
		List<Site> result = getSiteDao().queryBuilder().limit(1L).where().eq(Site.ID_COLUMN, booking.getBoxedId()).query();
		if (result.size() > 0) return result.get(0).getOtaKey(); else return null;
	}
	/**
	 * Same filter as getActiveSites, plus a non-null OTA key.
	 */
	final ArrayList<Booking> getSitesWithOtaKey() throws SQLException {
		ArrayList<Booking> result = new ArrayList<Booking>();
		for (Site site :
		getSiteDao().queryBuilder().where().eq(Site.DELETED_COLUMN, false).query()) {
			if (!site.getHidden() && site.getOtaKey() != null) {
				Booking booking = new Booking(site);
				result.add(booking);
			}
		}
		return result;
	}
	final Site getSite(Booking booking) throws SQLException {
		List<Site> result = getSiteDao().queryBuilder().limit(1L).where().eq(Site.ID_COLUMN, booking.getBoxedId()).query();
		if (result.size() > 0) return result.get(0); else return null;
	}
	/**
	 * Stored tokens are cleared only when both tables were emptied, because a failure skips that
	 * call.
	 */
	final void clearAll(Context context) {
		try {
			TableUtils.clearTable(getSiteDao().getConnectionSource(), Site.class);
			TableUtils.clearTable(getReportDao().getConnectionSource(), SiteOpeningReport.class);
			TokenStore.clearStoredTokens(context);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
