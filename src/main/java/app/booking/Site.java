/*
 * Maps one site row of the "sites" table through ORMLite and keeps it in step with site JSON
 * messages. The JSON constructor and updateFromJson copy fields from a message and report whether
 * any stored value changed. needsUpdate uses the stored full and partial timestamps to decide
 * whether a message is newer than the row. A new logo or user plan id starts a download through
 * DoorController, which receives this object. SiteDatabase shares the column-name constants for
 * its queries and schema upgrades.
 */
package app.booking;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = Site.TABLE_NAME)
public class Site {
	/**
	 * These column names must match the literal columnName values in the annotations below,
	 * because SiteDatabase builds its queries and ALTER TABLE statements from them.
	 */
	static final String TABLE_NAME = "sites";
	static final String ID_COLUMN = "id";
	static final String REMOTE_ID_COLUMN = "remote_id";
	static final String OVERRIDDEN_NAME_COLUMN = "overridden_name";
	static final String HIDDEN_COLUMN = "hidden";
	static final String OTA_KEY_COLUMN = "ota_key";
	static final String CROSS_SCR_COLUMN = "cross_scr";
	static final String CROSS_SCRIPT_LINK_COLUMN = "crossScriptLink";
	static final String HAS_LOADED_CROSS_SCRIPT_COLUMN = "hasLoadedCrossScript";
	static final String DELETED_COLUMN = "deleted";
	static final String FULL_NOTIFICATION_TIMESTAMP_COLUMN = "full_notification_timestamp";
	static final String PARTIAL_NOTIFICATION_TIMESTAMP_COLUMN = "partial_notification_timestamp";
	private static final String SITE_ID_KEY = "site_id";
	private static final String CARD_INFO_KEY = "card_info";
	private static final String END_DATE_JSON_KEY = "end_date";
	private static final String START_DATE_JSON_KEY = "start_date";
	private static final String API_KEY_KEY = "key";
	private static final String USER_NAME_KEY = "user_name";
	private static final String HEADER_LOGO_KEY = "header_logo";
	private static final String NAME_KEY = "name";
	private static final String HAS_LOADED_HEADER_LOGO_KEY = "has_loaded_header_logo";
	private static final String TYPE_KEY = "type";
	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String CLEAN_DB_KEY = "clean_db";
	private static final String USER_PLAN_ID_KEY = "user_plan_id";
	private static final String OTA_KEY_KEY = "ota_key";
	private static final String SITE_LOGO_KEY = "site_logo";
	private static final String CARD_NAME_KEY = "card_name";
	private static final String END_DATE_KEY = "end_date";
	private static final String START_DATE_KEY = "start_date";
	private static final String TESA_KEY_KEY = "tesa_key";
	private static final String SITE_NAME_KEY = "site_name";
	private static final String APP_ID_KEY = "app_id";
	private static final String USERNAME_KEY = "username";
	static final int VERSION_OTA_KEY = 2;
	static final int VERSION_CROSS_SCR = 3;
	/**
	 * Parses start_date and end_date in UTC with the same pattern as the DATE_STRING columns.
	 * SimpleDateFormat is not thread-safe, so each parse locks on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	@DatabaseField(canBeNull = false, columnName = "remote_id", unique = true)
	private String remoteId;
	@DatabaseField(canBeNull = false, columnName = "name")
	private String siteName;
	@DatabaseField(canBeNull = true, columnName = "overridden_name")
	private String overriddenName;
	@DatabaseField(canBeNull = true, columnName = "header_logo")
	private String headerLogo;
	@DatabaseField(canBeNull = false, columnName = "has_loaded_header_logo", defaultValue = "false")
	private Boolean hasLoadedHeaderLogo;
	@DatabaseField(canBeNull = false, columnName = "hidden", defaultValue = "false")
	private Boolean hidden;
	@DatabaseField(canBeNull = false, columnName = "deleted", defaultValue = "false")
	private Boolean deleted;

	/**
	 * Zero means no message of that kind has been applied yet, and needsUpdate always accepts a
	 * message when the stored value is zero.
	 */
	@DatabaseField(columnName = "full_notification_timestamp", canBeNull = true, defaultValue = "0")
	private long fullNotificationTimestamp;
	@DatabaseField(columnName = "partial_notification_timestamp", canBeNull = true, defaultValue = "0")
	private long partialNotificationTimestamp;

	/**
	 * The column named type holds the app id from the message, not the message type.
	 */
	@DatabaseField(columnName = "type")
	private Integer appId;
	@DatabaseField(canBeNull = true, columnName = "user_name")
	private String userName;
	@DatabaseField(columnName = "start_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
	private Date startDate;
	@DatabaseField(columnName = "end_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm")
	private Date endDate;
	@DatabaseField(canBeNull = true, columnName = "card_info")
	private String cardInfo;
	@DatabaseField(canBeNull = true, columnName = "key")
	private String apiKey;
	@DatabaseField(canBeNull = true, columnName = "ota_key")
	private String otaKey;
	@DatabaseField(canBeNull = true, columnName = "cross_scr", dataType = DataType.BYTE_ARRAY)
	private byte[] crossScr;
	@DatabaseField(canBeNull = true, columnName = "crossScriptLink")
	private String crossScriptLink;
	@DatabaseField(canBeNull = false, columnName = "hasLoadedCrossScript", defaultValue = "false")
	private Boolean hasLoadedCrossScript;
	/**
	 * ORMLite builds rows loaded from the database through this no-argument constructor.
	 */
	@Deprecated
	Site() {}
	/**
	 * Runs the normal update with cleanDb false. Both stored timestamps start at zero, so a
	 * message with a non-negative timestamp is not rejected, site_id and site_name must be
	 * present, and deleted starts false.
	 */
	Site(Context context, JSONObject object) throws JSONException {
		updateFromJson(context, object, false);
	}
	static String getSiteId(JSONObject json) throws JSONException {
		return json.getString(SITE_ID_KEY);
	}
	/**
	 * Requires both keys that updateFromJson reads with getString whenever a message is not
	 * rejected.
	 */
	static boolean isValidSiteJson(JSONObject json) {
		return json.has(SITE_ID_KEY) && json.has(SITE_NAME_KEY);
	}
	/**
	 * Returns false when clean_db is absent, false, or not convertible to a boolean; a conversion
	 * error is only printed.
	 */
	static boolean shouldCleanDb(JSONObject json) {
		try {
			return json.has(CLEAN_DB_KEY) && json.getBoolean(CLEAN_DB_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * queryPendingCrossScriptSite in SiteDatabase selects rows where this flag is false and a link
	 * exists, so setting it true removes the site from that query.
	 */
	public void setHasLoadedCrossScript(Boolean value) {
		this.hasLoadedCrossScript = value;
	}
	void setOverriddenName(String name) {
		this.overriddenName = name;
	}
	/**
	 * Once marked loaded, later messages carrying the same logo skip the download in
	 * updateFromJson.
	 */
	void setHeaderLogoLoaded(boolean loaded) {
		this.hasLoadedHeaderLogo = loaded;
	}
	public void setCrossScr(byte[] crossScr) {
		this.crossScr = crossScr;
	}
	boolean isDeleted() {
		return deleted;
	}
	/**
	 * Copies a message into this site and returns true when any stored value changed, so the
	 * caller knows whether to save. Timestamps are recorded first. A stale message skips the
	 * identity, app id, logo and card name steps, but the full-notification block still runs. Type
	 * "0" takes the full path, which replaces the user, dates, keys and plan link. cleanDb instead
	 * marks the site deleted and wipes those fields. A missing timestamp is only printed, and the
	 * remaining steps still run.
	 */
	boolean updateFromJson(Context context, JSONObject json, boolean cleanDb) throws JSONException {
		boolean result = false;
		boolean fullNotification = json.has(TYPE_KEY) && json.getString(TYPE_KEY).equals("0");
		boolean needRejectNotification = false;
		try {
			// Worked example: with a stored full timestamp of 100 and partial of 200, a full
			// message at 150 gives 200 > 150 and 100 < 150, so it is rejected, and both stored
			// timestamps become 150.
			long timestamp = json.getLong(TIMESTAMP_KEY);
			// a full update older than the last partial one but newer than the last full one only refreshes the details
			if (fullNotification || cleanDb) {
				needRejectNotification = partialNotificationTimestamp > timestamp && fullNotificationTimestamp < timestamp;
				fullNotificationTimestamp = timestamp;
			}
			// Every message with a timestamp, full or partial, overwrites the partial timestamp,
			// even with a smaller value, as in the example above.
			partialNotificationTimestamp = timestamp;
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!needRejectNotification) {
			// A site built from JSON starts with deleted null. Setting it here also counts as a
			// change, so the new row is saved.
			if (deleted == null) {
				deleted = false;
				result = true;
			}
			// cleanDb true marks the site deleted instead of removing the row, and a later call
			// with cleanDb false marks it active again.
			if (deleted != cleanDb) result = true;
			deleted = cleanDb;
			if (!json.getString(SITE_ID_KEY).equals(remoteId)) {
				result = true;
				remoteId = json.getString(SITE_ID_KEY);
			}
			// A new name from the server discards any local override set through
			// setOverriddenName.
			if (!json.getString(SITE_NAME_KEY).equals(siteName)) {
				result = true;
				siteName = json.getString(SITE_NAME_KEY);
				overriddenName = null;
			}
			try {
				Integer oldAppId = appId;
				// An absent, null or -1 app_id keeps the stored value, so the comparison below
				// sees a change only when a real id differs. For example, stored 3 and incoming 5
				// sets appId to 5 and result to true.
				if (json.has(APP_ID_KEY) && !json.isNull(APP_ID_KEY) && (json.getInt(APP_ID_KEY) != -1)) {
					appId = json.has(APP_ID_KEY) ? json.getInt(APP_ID_KEY) : null;
				}
				if ((
						(oldAppId == null && appId != null) ||
								(oldAppId != null && appId == null) ||
								(oldAppId != null && !oldAppId.equals(appId)))) {
					result = true;
				}
			} catch (NumberFormatException e) {
				if (appId != null) result = true;
				appId = null;
			}
		}
		// Only a full message without cleanDb rewrites these fields, and this block runs even when
		// the message was rejected above.
		if (fullNotification && !cleanDb) {
			if (json.has(USERNAME_KEY)) {
				// A present but null username clears the stored one; an absent key leaves it
				// untouched.
				if (!json.isNull(USERNAME_KEY)) {
					result |= !json.getString(USERNAME_KEY).equals(userName);
					userName = json.getString(USERNAME_KEY);
				}
				else {
					result |= userName != null;
					userName = null;
				}
			}
			// isNull is also true for a missing key, so a full message without start_date clears
			// the stored date. An unparseable date keeps the old value and flags no change.
			if (!json.isNull(START_DATE_KEY)) {
				Date newStartDate = null;
				synchronized (DATE_FORMAT) {
					try {
						newStartDate = DATE_FORMAT.parse(json.getString(START_DATE_KEY));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (newStartDate != null) {
					// Dates are compared by epoch milliseconds, so an equal parsed time is not a
					// change.
					result |= startDate == null || startDate.getTime() != newStartDate.getTime();
					startDate = newStartDate;
				}
			} else {
				result |= startDate != null;
				startDate = null;
			}
			if (!json.isNull(END_DATE_KEY)) {
				Date newEndDate = null;
				synchronized (DATE_FORMAT) {
					try {
						newEndDate = DATE_FORMAT.parse(json.getString(END_DATE_KEY));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (newEndDate != null) {
					result |= endDate == null || endDate.getTime() != newEndDate.getTime();
					endDate = newEndDate;
				}
			} else {
				result |= endDate != null;
				endDate = null;
			}
			// tesa_key is stored as the apiKey that SiteDatabase puts into SiteCredentials; a
			// missing or null key clears it.
			if (!json.isNull(TESA_KEY_KEY)) {
				result |= !(json.getString(TESA_KEY_KEY).equals(apiKey));
				apiKey = json.getString(TESA_KEY_KEY);
			} else {
				result |= apiKey != null;
				apiKey = null;
			}
			if (json.has(OTA_KEY_KEY)) {
				boolean otaKeyChanged = otaKey == null || !otaKey.equals(json.getString(OTA_KEY_KEY));
				result |= otaKeyChanged;
				otaKey = json.getString(OTA_KEY_KEY);
			} else {
				result |= otaKey != null;
				otaKey = null;
			}
			// Any present plan id clears the stored cross script, marks it not loaded and starts a
			// card image download, even when the link is unchanged. That reset alone does not flag
			// a change; only a different link does.
			if (json.has(Site.USER_PLAN_ID_KEY) && !json.isNull(Site.USER_PLAN_ID_KEY)) {
				String newCrossScriptLink = json.getString(Site.USER_PLAN_ID_KEY);
				boolean crossScriptLinkChanged = crossScriptLink == null || !crossScriptLink.equals(newCrossScriptLink);
				result |= crossScriptLinkChanged;
				crossScriptLink = newCrossScriptLink;
				hasLoadedCrossScript = false;
				crossScr = null;
				DoorController.downloadCardImage(context, this);
			} else {
				// Only a stored cross script counts as a change here; clearing a link when no
				// script is stored does not.
				result |= crossScr != null;
				crossScr = null;
				crossScriptLink = null;
				hasLoadedCrossScript = false;
			}
		} else if (cleanDb) {
			startDate = null;
			endDate = null;
			apiKey = null;
			otaKey = null;
			crossScr = null;
			crossScriptLink = null;
			hasLoadedCrossScript = false;
		}
		if (!needRejectNotification) {
			if (json.has(SITE_LOGO_KEY) && !json.isNull(SITE_LOGO_KEY)) {
				String newLogo = json.getString(SITE_LOGO_KEY);
				// newLogo is never null here, so this is true exactly when the stored logo equals
				// it. A different logo, or the same one not loaded yet, is stored, marked not loaded
				// and downloaded.
				boolean headerLogoLoadedOld = ((headerLogo == null || newLogo == null) && (headerLogo == null && newLogo == null) || (headerLogo != null && newLogo != null && headerLogo.equals(newLogo)));
				hasLoadedHeaderLogo = headerLogoLoadedOld && hasLoadedHeaderLogo;
				// headerLogo is replaced and a download started only when the logo is new or not
				// yet loaded, and each such case counts as a change.
				if (!hasLoadedHeaderLogo) {
					headerLogo = newLogo;
					DoorController.downloadLogo(context, this);
					result = true;
				}
			} else {
				result |= headerLogo != null;
				headerLogo = null;
			}
			// card_name is stored as cardInfo. A present value is compared with the stored text,
			// and an absent key clears it.
			if (json.has(CARD_NAME_KEY)) {
				boolean cardNameChanged = cardInfo == null || !cardInfo.equals(json.getString(CARD_NAME_KEY));
				result |= cardNameChanged;
				cardInfo = json.getString(CARD_NAME_KEY);
			} else {
				result |= cardInfo != null;
				cardInfo = null;
			}
		}
		// The hidden and logo-loaded columns are non-null, so a new site gets false before saving.
		if (hidden == null) hidden = false;
		if (hasLoadedHeaderLogo == null) hasLoadedHeaderLogo = false;
		return result;
	}
	public String getRemoteId() {
		return remoteId;
	}
	public int getId() {
		return id;
	}
	public Boolean getHasLoadedCrossScript() {
		return hasLoadedCrossScript;
	}
	void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}
	public void setName(String siteName) {
		this.siteName = siteName;
	}
	String getOverriddenName() {
		return overriddenName;
	}
	public void setHeaderLogo(String headerLogo) {
		this.headerLogo = headerLogo;
	}
	Boolean getHidden() {
		return hidden;
	}
	public void setCrossScriptLink(String crossScriptLink) {
		this.crossScriptLink = crossScriptLink;
	}
	/**
	 * Picks the stored timestamp by message kind: type "0" compares with the full timestamp, any
	 * other type with the partial one. A missing timestamp counts as 0, so it passes only while
	 * the stored value is 0, and an unreadable one returns false. Example: a stored partial
	 * timestamp of 200 gives false for 200 and true for 201.
	 */
	boolean needsUpdate(JSONObject json) {
		long timestampOld = 0;
		long timestampNew = 0;
		try {
			if (json.has(TYPE_KEY) && json.getString(TYPE_KEY).equals("0")) {
				timestampOld = fullNotificationTimestamp;
			} else {
				timestampOld = partialNotificationTimestamp;
			}
			if (json.has(TIMESTAMP_KEY)) timestampNew = json.getLong(TIMESTAMP_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return timestampOld == 0 || (timestampNew > timestampOld);
	}
	public String getName() {
		return siteName;
	}
	String getHeaderLogo() {
		return headerLogo;
	}
	Integer getAppId() {
		return appId;
	}
	public String getCrossScriptLink() {
		return crossScriptLink;
	}
	String getApiKey() {
		return apiKey;
	}
	public byte[] getCrossScr() {
		return crossScr;
	}
	Date getStartDate() {
		return startDate;
	}
	Date getEndDate() {
		return endDate;
	}
	String getUserName() {
		return userName;
	}
	String getCardInfo() {
		return cardInfo;
	}
	boolean isHeaderLogoLoaded() {
		return hasLoadedHeaderLogo;
	}
	String getOtaKey() {
		return otaKey;
	}
}
