/*
 * Stores tracking events in one SQLite table and reads them back, with the caller supplying the
 * SQLiteDatabase on every call and the class keeping no state beyond constants. add hands an event
 * to insert, which maps its fields to columns, and then writes the generated row id back as the
 * event's sequence number. loadAll rebuilds events from up to a limit of rows with those sequence
 * numbers set, so that deleteEvents can later remove exactly those rows; deleteAll empties the
 * table. createTable builds the full current schema, while updateTable, updateTable1, updateTable2
 * and updateTable3 add later columns to an older table. The column constants, COLUMNS, createTable
 * and the upgrade methods must stay in step, because loadAll looks up every column by name.
 */
package com.cybeto.sdk.common.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class TrackingEventTable {

	/**
	 * Tag passed to Logger by add for its debug messages.
	 */
	private static final String TAG = TrackingEventTable.class.getName();

	/**
	 * Table name shared by every statement in this class, including the ALTER TABLE upgrades.
	 */
	private static final String TABLE_NAME = "trackingevent";
	private static final String COLUMN_SEQUENCE_NUMBER = "seqnum";
	private static final String COLUMN_NETWORK = "network";
	private static final String COLUMN_ROOTED = "rooted";
	private static final String COLUMN_TIMESTAMP = "ts";
	private static final String COLUMN_GROUP_ID = "gid";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_PLATFORM = "platform";
	private static final String COLUMN_ADVERTISING_ID = "advertisingId";
	private static final String COLUMN_PUBLISHER_ID = "publisherId";
	private static final String COLUMN_ADVERTISER_ID = "advertiserId";
	private static final String COLUMN_PARAM_5 = "p5";
	private static final String COLUMN_DATA = "data";

	private static final String COLUMN_REPORTING_ID = "reportingId";
	private static final String COLUMN_APP_ID = "appId";
	private static final String COLUMN_APP_VERSION = "appV";
	private static final String COLUMN_LV = "lv";
	private static final String COLUMN_OSV = "osv";
	private static final String COLUMN_DM = "dm";
	private static final String COLUMN_PARAM_1 = "p1";
	private static final String COLUMN_PARAM_2 = "p2";
	private static final String COLUMN_PARAM_3 = "p3";
	private static final String COLUMN_PARAM_4 = "p4";
	private static final String COLUMN_PARAM_6 = "p6";

	private static final String COLUMN_SERVING_ID = "servingId";
	private static final String COLUMN_CAMPAIGN_ID = "campaignId";

    private static final String COLUMN_LO = "lo";
    private static final String COLUMN_LU = "lu";
    private static final String COLUMN_LX = "lx";
    private static final String COLUMN_LY = "ly";

    private static final String COLUMN_ADUNITID = "adUnitId";
    private static final String COLUMN_PT = "pt";

	/**
	 * Projection used by loadAll. It includes seqnum, which insert never writes because the
	 * AUTOINCREMENT key assigns it.
	 */
	private static final String[] COLUMNS = new String[]{
        COLUMN_SEQUENCE_NUMBER,
        COLUMN_NETWORK,
        COLUMN_ROOTED,
        COLUMN_TIMESTAMP,
        COLUMN_GROUP_ID,
        COLUMN_TYPE,
        COLUMN_PLATFORM,
        COLUMN_ADVERTISING_ID,
        COLUMN_PUBLISHER_ID,
        COLUMN_ADVERTISER_ID,
        COLUMN_PARAM_5,
        COLUMN_DATA,

        COLUMN_REPORTING_ID,
        COLUMN_APP_ID,
        COLUMN_APP_VERSION,
        COLUMN_LV,
        COLUMN_OSV,
        COLUMN_DM,
        COLUMN_PARAM_1,
        COLUMN_PARAM_2,
        COLUMN_PARAM_3,
        COLUMN_PARAM_4,
        COLUMN_PARAM_6,
        COLUMN_SERVING_ID,
        COLUMN_CAMPAIGN_ID,
        COLUMN_LO,
        COLUMN_LU,
        COLUMN_LX,
        COLUMN_LY,
        COLUMN_ADUNITID,
        COLUMN_PT
    };

	public TrackingEventTable() {
		super();
	}

	/**
	 * Requires a non-null event whose sequence number is still null, meaning it has not been
	 * stored yet, so the same object is not inserted twice under one sequence number.
	 */
	public void add(SQLiteDatabase db, TrackingEvent event) {
		Assert.notNull(event, "event must not be null");
		Assert.isTrue(event.getSequenceNumber() == null, "event.sequenceNumber must be null");
		long id = insert(db, event);
		// SQLiteDatabase.insert reports failure as -1 instead of throwing. In that case the event
		// keeps a null sequence number, and the failure is only logged at debug level.
		if (id == -1L) {
			Logger.debug(TAG, "New event cannot be added; {0}", event);
		} else {
			event.setSequenceNumber(Long.valueOf(id));
			Logger.debug(TAG, "New event added; {0}", event);
		}
	}

	/**
	 * Network, rooted, timestamp, groupId and type are always written. Most optional text columns
	 * are written only when the getter returns non-null, so a missing value stays SQL NULL. How
	 * loadAll maps that NULL differs by column: null, "", 0 or -1.
	 */
	private long insert(SQLiteDatabase db, TrackingEvent event) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NETWORK, event.getNetwork());
		// The boolean is stored as 1 or 0, and loadAll turns it back with 1 == value.
		values.put(COLUMN_ROOTED, event.isRooted() ? 1 : 0);
		values.put(COLUMN_TIMESTAMP, event.getTimestamp());
		values.put(COLUMN_GROUP_ID, event.getGroupId());
		values.put(COLUMN_TYPE, event.getType());

		if (event.getPlatform() != null) {
			values.put(COLUMN_PLATFORM, event.getPlatform());
		}

		if (event.getAdvertisingId() != null) {
			values.put(COLUMN_ADVERTISING_ID, event.getAdvertisingId());
		}

		if (event.getPublisherId() != null) {
			values.put(COLUMN_PUBLISHER_ID, event.getPublisherId());
		}

		if (event.getAdvertiserId() != null) {
			values.put(COLUMN_ADVERTISER_ID, event.getAdvertiserId());
		}

		if (event.getParameter5() != null) {
			values.put(COLUMN_PARAM_5, event.getParameter5());
		}

		if(event.getData() != null) {
			values.put(COLUMN_DATA, event.getData());
		}

		if(event.getReportingId() != null) {
			values.put(COLUMN_REPORTING_ID, event.getReportingId());
		}

		if(event.getAppId() != null) {
			values.put(COLUMN_APP_ID, event.getAppId());
		}

		if(event.getAppVersion() != null) {
			values.put(COLUMN_APP_VERSION, event.getAppVersion());
		}

		if(event.getLv() != null) {
			values.put(COLUMN_LV, event.getLv());
		}
		if(event.getOsv() != null) {
			values.put(COLUMN_OSV, event.getOsv());
		}

		if(event.getDm() != null) {
			values.put(COLUMN_DM, event.getDm());
		}

		if(event.getParameter1() != null) {
			values.put(COLUMN_PARAM_1, event.getParameter1());
		}
		if(event.getParameter2() != null) {
			values.put(COLUMN_PARAM_2, event.getParameter2());
		}
		// Parameter 3 and 4 are put unconditionally, whatever their getters return, unlike the
		// text parameters around them.
		values.put(COLUMN_PARAM_3, event.getParameter3());
		values.put(COLUMN_PARAM_4, event.getParameter4());

		if(event.getParameter6() != null ) {
			values.put(COLUMN_PARAM_6, event.getParameter6());
		}

		if(event.getServingId() != null) {
			values.put(COLUMN_SERVING_ID, event.getServingId());
		}
		// The campaign id is also put unconditionally, and loadAll reads a NULL here as 0.
		values.put(COLUMN_CAMPAIGN_ID, event.getCampaignId());

        // The four lo/lu/lx/ly values are written without null checks, and loadAll maps a stored
        // NULL to -1.
        values.put(COLUMN_LO, event.getLo());
        values.put(COLUMN_LU, event.getLu());
        values.put(COLUMN_LX, event.getLx());
        values.put(COLUMN_LY, event.getLy());

        if(event.getAdunitId() != null){
            values.put(COLUMN_ADUNITID, event.getAdunitId());
        }
        if(event.getPt() != null){
            values.put(COLUMN_PT, event.getPt());
        }

		// Passing null as nullColumnHack is fine here, because values always holds at least the
		// five unconditional columns.
		return db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Returns null, not an empty list, when the cursor is null, when the table has no rows, or
	 * when anything throws. That includes getColumnIndexOrThrow on a table still missing an
	 * upgraded column. The limit is passed as text, so 50 becomes LIMIT 50, and SQLite treats a
	 * negative limit as no limit. Without an ORDER BY, row order is whatever SQLite returns.
	 */
	public List<TrackingEvent> loadAll(SQLiteDatabase db, int limit) {
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null, String.valueOf(limit));
		if (cursor == null) {
			return null;
		}

		try {
			// An empty result returns null, and the finally block still closes the cursor.
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Look up the index of all columns.
			int indexSeqNumber = cursor.getColumnIndexOrThrow(COLUMN_SEQUENCE_NUMBER);
			int indexNetwork = cursor.getColumnIndexOrThrow(COLUMN_NETWORK);
			int indexRooted = cursor.getColumnIndexOrThrow(COLUMN_ROOTED);
			int indexTimestamp = cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP);
			int indexGroupId = cursor.getColumnIndexOrThrow(COLUMN_GROUP_ID);
			int indexType = cursor.getColumnIndexOrThrow(COLUMN_TYPE);
			int indexPlatform = cursor.getColumnIndexOrThrow(COLUMN_PLATFORM);
			int indexAdvertisingId = cursor.getColumnIndexOrThrow(COLUMN_ADVERTISING_ID);
			int indexPublisherId = cursor.getColumnIndexOrThrow(COLUMN_PUBLISHER_ID);
			int indexAdvertiserId = cursor.getColumnIndexOrThrow(COLUMN_ADVERTISER_ID);
			int indexParameter5 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_5);
			int indexData = cursor.getColumnIndexOrThrow(COLUMN_DATA);

			int indexReportingId = cursor.getColumnIndexOrThrow(COLUMN_REPORTING_ID);
			int indexAppId = cursor.getColumnIndexOrThrow(COLUMN_APP_ID);
			int indexAppVersion = cursor.getColumnIndexOrThrow(COLUMN_APP_VERSION);
			int indexLv = cursor.getColumnIndexOrThrow(COLUMN_LV);
			int indexOsv = cursor.getColumnIndexOrThrow(COLUMN_OSV);
			int indexDm = cursor.getColumnIndexOrThrow(COLUMN_DM);
			int indexParameter1 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_1);
			int indexParameter2 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_2);
			int indexParameter3 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_3);
			int indexParameter4 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_4);
			int indexParameter6 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_6);
			int indexServingId = cursor.getColumnIndexOrThrow(COLUMN_SERVING_ID);
			int indexCampaignId = cursor.getColumnIndexOrThrow(COLUMN_CAMPAIGN_ID);

            int indexLo = cursor.getColumnIndexOrThrow(COLUMN_LO);
            int indexLu = cursor.getColumnIndexOrThrow(COLUMN_LU);
            int indexLx = cursor.getColumnIndexOrThrow(COLUMN_LX);
            int indexLy = cursor.getColumnIndexOrThrow(COLUMN_LY);

            int indexAdUnitId = cursor.getColumnIndexOrThrow(COLUMN_ADUNITID);
            int indexPT = cursor.getColumnIndexOrThrow(COLUMN_PT);

			// Column indexes are resolved once above, so each loop pass only reads values by
			// position.
			List<TrackingEvent> events = new LinkedList<TrackingEvent>();
			do {
				long sequenceNumberValue = cursor.getLong(indexSeqNumber);
				int networkValue = cursor.getInt(indexNetwork);
				boolean rootedValue = 1 == cursor.getInt(indexRooted);
				long timestampValue = cursor.getLong(indexTimestamp);
				String groupIdValue = cursor.getString(indexGroupId);
				String typeValue = cursor.getString(indexType);
				// For platform through data, SQL NULL comes back as Java null, matching how insert
				// skips these when they are null.
				String platformValue = cursor.isNull(indexPlatform) ? null : cursor.getString(indexPlatform);
				String advertisingIdValue = cursor.isNull(indexAdvertisingId) ? null : cursor.getString(indexAdvertisingId);
				String publisherIdValue = cursor.isNull(indexPublisherId) ? null : cursor.getString(indexPublisherId);
				String advertiserIdValue = cursor.isNull(indexAdvertiserId) ? null : cursor.getString(indexAdvertiserId);
				String parameter5Value = cursor.isNull(indexParameter5) ? null : cursor.getString(indexParameter5);
				String dataValue = cursor.isNull(indexData) ? null : cursor.getString(indexData);
				// From reportingId on, SQL NULL becomes "" instead of null. A row stored before
				// updateTable added these columns, or with a null getter value, therefore comes
				// back with "" rather than its original null.
				String reportingIdValue = cursor.isNull(indexReportingId) ? "" : cursor.getString(indexReportingId);
				String appIdValue = cursor.isNull(indexAppId) ? "" : cursor.getString(indexAppId);
				String appVersionValue = cursor.isNull(indexAppVersion) ? "" : cursor.getString(indexAppVersion);
				String lvValue = cursor.isNull(indexLv) ? "" : cursor.getString(indexLv);
				String osvValue = cursor.isNull(indexOsv) ? "" : cursor.getString(indexOsv);
				String dmValue = cursor.isNull(indexDm) ? "" : cursor.getString(indexDm);
				String parameter1Value = cursor.isNull(indexParameter1) ? "" : cursor.getString(indexParameter1);
				String parameter2Value = cursor.isNull(indexParameter2) ? "" : cursor.getString(indexParameter2);
				// Integer parameters 3 and 4 and the campaign id default to 0 when the column is
				// NULL.
				long parameter3Value = cursor.isNull(indexParameter3) ? 0 : cursor.getLong(indexParameter3);
				long parameter4Value = cursor.isNull(indexParameter4) ? 0 : cursor.getLong(indexParameter4);
				String parameter6Value = cursor.isNull(indexParameter6) ? "" : cursor.getString(indexParameter6);
				String servingIdValue = cursor.isNull(indexServingId) ? "" : cursor.getString(indexServingId);
                long campaignIdValue = cursor.isNull(indexCampaignId) ? 0 : cursor.getLong(indexCampaignId);

                // The location-style integers use -1 rather than 0 as their NULL default, so a
                // stored 0 can be told apart from a missing value.
                int loValue = cursor.isNull(indexLo) ? -1 : cursor.getInt(indexLo);
                int luValue = cursor.isNull(indexLu) ? -1 : cursor.getInt(indexLu);
                int lxValue = cursor.isNull(indexLx) ? -1 : cursor.getInt(indexLx);
                int lyValue = cursor.isNull(indexLy) ? -1 : cursor.getInt(indexLy);

                String adUnitIdValue = cursor.isNull(indexAdUnitId) ? "" : cursor.getString(indexAdUnitId);
                String ptValue = cursor.isNull(indexPT) ? "" : cursor.getString(indexPT);


				// Arguments are positional and many share the String type, so swapping two of them
				// still compiles but silently stores values in the wrong fields. The order must
				// match the TrackingEvent constructor exactly.
				TrackingEvent event = new TrackingEvent(networkValue, rootedValue, timestampValue, groupIdValue, typeValue,
						platformValue, advertisingIdValue, publisherIdValue, advertiserIdValue, parameter5Value, dataValue
						, reportingIdValue, appIdValue, appVersionValue, lvValue, osvValue, dmValue, parameter1Value, parameter2Value,
                        parameter3Value, parameter4Value, parameter6Value, servingIdValue, campaignIdValue, loValue, luValue, lxValue, lyValue
                        , adUnitIdValue, ptValue);
				// The row id is attached after construction, which is what lets deleteEvents
				// target this exact row later.
				event.setSequenceNumber(sequenceNumberValue);
				events.add(event);
			} while (cursor.moveToNext());

			return events;
		} catch (Throwable ex) {
			return null;
		} finally {
			// Runs on every path, including the early returns and the catch, so the cursor is
			// always released.
			cursor.close();
		}
	}

	/**
	 * Removes every row. Under AUTOINCREMENT, SQLite still will not reuse earlier sequence numbers
	 * for new rows.
	 */
	public void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * A null or empty list returns without running any statement.
	 */
	public void deleteEvents(SQLiteDatabase db, List<TrackingEvent> events) {
		if (events == null || events.size() == 0) {
			return;
		}

		// Create comma separated list from all ids (sequence numbers).
		StringBuffer ids = new StringBuffer();
		for (int i = 0; i < events.size(); ++i) {
			// The separator is skipped for the first element. For events with sequence numbers 3,
			// 7 and 9, the loop builds "3,7,9" and the delete runs with seqnum IN (3,7,9). An
			// event whose sequence number is null appends the text null, and that element matches
			// no row.
			String separator = i == 0 ? "" : ",";
			ids.append(separator).append(events.get(i).getSequenceNumber());
		}

		// "DELETE FROM trackingevent WHERE seqnum IN (<ids>)"
		db.delete(TABLE_NAME, COLUMN_SEQUENCE_NUMBER + " IN (" + ids.toString() + ")", null);
	}

	/**
	 * Create the tracking event SQL table.
	 *
	 * @param db SQLiteDatabase used to create the table.
	 */
	public void createTable(SQLiteDatabase db) {
		// Builds the full current schema in one CREATE TABLE. Network, rooted, ts and type are NOT
		// NULL, so an event with a null type makes insert return -1, and add then only logs it.
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ");
		sb.append(TABLE_NAME).append(" ");
		sb.append("(");
        // AUTOINCREMENT makes seqnum the row id that insert returns and that add copies into the
        // event.
        sb.append(COLUMN_SEQUENCE_NUMBER).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(COLUMN_NETWORK).append(" INTEGER NOT NULL, ");
        sb.append(COLUMN_ROOTED).append(" INTEGER NOT NULL, ");
        sb.append(COLUMN_TIMESTAMP).append(" INTEGER NOT NULL, ");
        sb.append(COLUMN_GROUP_ID).append(" TEXT, ");
        sb.append(COLUMN_TYPE).append(" TEXT NOT NULL, ");
        sb.append(COLUMN_PLATFORM).append(" TEXT, ");
        sb.append(COLUMN_ADVERTISING_ID).append(" TEXT, ");
        sb.append(COLUMN_PUBLISHER_ID).append(" TEXT, ");
        sb.append(COLUMN_ADVERTISER_ID).append(" TEXT, ");
        sb.append(COLUMN_PARAM_5).append(" TEXT, ");

		sb.append(COLUMN_DATA).append(" TEXT,");

        sb.append(COLUMN_REPORTING_ID).append(" TEXT,");
        sb.append(COLUMN_APP_ID).append(" TEXT,");
        sb.append(COLUMN_APP_VERSION).append(" TEXT,");
        sb.append(COLUMN_LV).append(" TEXT,");
        sb.append(COLUMN_OSV).append(" TEXT,");
        sb.append(COLUMN_DM).append(" TEXT,");
        sb.append(COLUMN_PARAM_1).append(" TEXT,");
        sb.append(COLUMN_PARAM_2).append(" TEXT,");
        sb.append(COLUMN_PARAM_3).append(" INTEGER,");
        sb.append(COLUMN_PARAM_4).append(" INTEGER,");
        sb.append(COLUMN_PARAM_6).append(" TEXT,");
        sb.append(COLUMN_SERVING_ID).append(" TEXT,");
        sb.append(COLUMN_CAMPAIGN_ID).append(" INTEGER,");

        sb.append(COLUMN_LO).append(" INTEGER,");
        sb.append(COLUMN_LU).append(" INTEGER,");
        sb.append(COLUMN_LX).append(" INTEGER,");
        sb.append(COLUMN_LY).append(" INTEGER, ");

        sb.append(COLUMN_ADUNITID).append(" TEXT, ");
        // This is the last column, so it closes the parenthesis instead of adding a comma.
        sb.append(COLUMN_PT).append(" TEXT)");

        // There is no IF NOT EXISTS, so execSQL throws if the table is already there. It must only
        // run on a database that lacks it.
        db.execSQL(sb.toString());
	}

	/**
	 * Joins thirteen "name TYPE" definitions and splits them on commas. This works only while no
	 * definition contains a comma. Each one is issued as its own ALTER TABLE ADD, since SQLite
	 * adds one column per statement. If a column already exists, execSQL throws, and the ALTERs
	 * before it stay applied unless the caller wraps the call in a transaction.
	 */
	public void updateTable(SQLiteDatabase db) {
		String[] strColumn = (COLUMN_REPORTING_ID + " TEXT," + COLUMN_APP_ID + " TEXT," + COLUMN_APP_VERSION + " TEXT," +
				COLUMN_LV + " TEXT," + COLUMN_OSV + " TEXT," + COLUMN_DM + " TEXT," + COLUMN_PARAM_1 + " TEXT," +
				COLUMN_PARAM_2 + " TEXT," + COLUMN_PARAM_3 + " INTEGER," + COLUMN_PARAM_4 + " INTEGER," +
				COLUMN_PARAM_6 + " TEXT," + COLUMN_SERVING_ID + " TEXT," + COLUMN_CAMPAIGN_ID + " INTEGER").split(",");
		for(String column : strColumn) {
			// Each element looks like "reportingId TEXT", so the statement reads ALTER TABLE
			// trackingevent ADD reportingId TEXT.
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + column);
		}
	}

    /**
     * Adds the four lo, lu, lx and ly integer columns the same way as updateTable, one ALTER per
     * column.
     */
    public void updateTable1(SQLiteDatabase db) {
        String[] strColumn = (COLUMN_LO + " INTEGER," + COLUMN_LU + " INTEGER," + COLUMN_LX + " INTEGER," + COLUMN_LY + " INTEGER").split(",");
        for(String column : strColumn) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + column);
        }
    }

    /**
     * Adds the adUnitId text column. Like the other upgrades, it throws if the column already
     * exists.
     */
    public void updateTable2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ADUNITID + " TEXT");
    }

    /**
     * Adds the pt text column. The four upgrades together add exactly the columns createTable
     * defines after data, so a table that createTable just built must not go through any of them.
     */
    public void updateTable3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PT + " TEXT");
    }
}
