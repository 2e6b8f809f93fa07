/*
 * Stores one opening response per site in its own table, stamped with the time the report was
 * built. toJson turns it into JSON holding the site id, a UTC timestamp string and the response
 * bytes as hex. SiteDatabase creates, lists and deletes these rows.
 */
package app.booking;

import encoding.HexUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = SiteOpeningReport.TABLE_NAME)
class SiteOpeningReport {
	static final String TABLE_NAME = "DatabaseSiteOpeningReports";
	/**
	 * Formats the timestamp in UTC with a literal Z. toJson locks on it because SimpleDateFormat
	 * is not thread-safe.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static final String ID_COLUMN = "id";
	static final String SITE_ID_COLUMN = "site_id";
	static final String TIMESTAMP_COLUMN = "Timestamp";
	static final String OPEN_RESPONSE_DATA_COLUMN = "OpenResponseData";
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+0"));
	}
	static final String SITE_ID_JSON_KEY = "SiteID";
	static final String TIMESTAMP_JSON_KEY = TIMESTAMP_COLUMN;
	static final String OPENINGS_DATA_JSON_KEY = "OpeningsData";
	@DatabaseField(columnName = ID_COLUMN, generatedId = true)
	private int id;
	@DatabaseField(canBeNull = false, columnName = SITE_ID_COLUMN)
	private String siteId;
	@DatabaseField(canBeNull = false, columnName = TIMESTAMP_COLUMN, dataType = DataType.DATE_LONG)
	private Date timestamp;
	@DatabaseField(columnName = OPEN_RESPONSE_DATA_COLUMN, dataType = DataType.BYTE_ARRAY)
	private byte[] openResponseData;
	@Deprecated
	SiteOpeningReport() {}
	/**
	 * The timestamp is taken here, so it records when the report was built, not when it was saved.
	 */
	SiteOpeningReport(String siteId, SiteOpenResponse response) {
		this.siteId = siteId;
		this.timestamp = new Date();
		this.openResponseData = response.toByteArray();
	}
	JSONObject toJson() {
		JSONObject info = new JSONObject();
		try {
			info.put(SITE_ID_JSON_KEY, siteId);
			synchronized (DATE_FORMAT) {
				info.put(TIMESTAMP_JSON_KEY, DATE_FORMAT.format(timestamp));
			}
			info.put(OPENINGS_DATA_JSON_KEY, HexUtils.toHexString(openResponseData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
