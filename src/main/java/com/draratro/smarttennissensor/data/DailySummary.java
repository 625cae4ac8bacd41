package com.draratro.smarttennissensor.data;

import android.content.Context;

import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

/**
 * A day's shot count and play time, read lazily. The value -1 means it has not been read yet.
 */
public class DailySummary {

	protected int shotCount;
	protected long playTime;
	private long timestamp;

	public DailySummary(long timestamp) {
		shotCount = -1;
		playTime = -1L;
		this.timestamp = timestamp;
	}

	/**
	 * The first call with a context reads the day's shot count and caches it, so later calls never
	 * read again. Without a context, an unread count gives 0.
	 */
	public int getShotCount(Context context) {
		int _shotCount = 0;
		if((context != null) && (shotCount == -1)) {
			_shotCount = DataAccessManager.getInstance(context).getDayShotCount(this);
			shotCount = _shotCount;
		} else if(shotCount != -1) {
			_shotCount = shotCount;
		}
		return _shotCount;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Looks up the day's play time in minutes and caches it. Without a context, an unread value
	 * returns 0.
	 */
	public long getPlayTime(Context context) {
		long _playTime = 0L;
		if((context != null) && (playTime == -1L)) {
			DataAccessManager _m = DataAccessManager.getInstance(context);
			_playTime = _m.getDayPlayTime(this);
			playTime = _playTime;
		} else if(playTime != -1) {
			_playTime = playTime;
		}
		return _playTime;
	}
}
