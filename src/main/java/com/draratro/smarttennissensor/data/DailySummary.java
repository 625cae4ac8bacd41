package com.draratro.smarttennissensor.data;

import android.content.Context;

import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

/**
 * Lazily links a summary to a database row. The value -1 means the row or record ID has not been
 * resolved yet.
 */
public class DailySummary {

	protected int rowId;
	protected long recordId;
	private long timestamp;

	public DailySummary(long timestamp) {
		rowId = -1;
		recordId = -1L;
		this.timestamp = timestamp;
	}

	/**
	 * The first call with a context inserts a record and caches its row ID, so later calls never
	 * insert again. Without a context, an unresolved ID gives 0.
	 */
	public int getRowId(Context context) {
		int _rowId = 0;
		if((context != null) && (rowId == -1)) {
			_rowId = DataAccessManager.getInstance(context).insertRecord(this);
			rowId = _rowId;
		} else if(rowId != -1) {
			_rowId = rowId;
		}
		return _rowId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Looks up the record ID and caches it. Without a context, an unresolved ID returns 0.
	 */
	public long getRecordId(Context context) {
		long _recordId = 0L;
		if((context != null) && (recordId == -1L)) {
			DataAccessManager _m = DataAccessManager.getInstance(context);
			_recordId = _m.getRecordId(this);
			recordId = _recordId;
		} else if(recordId != -1) {
			_recordId = recordId;
		}
		return _recordId;
	}
}
