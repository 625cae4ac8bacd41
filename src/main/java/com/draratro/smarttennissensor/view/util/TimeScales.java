/*
 * Defines selectable time ranges from 30 seconds to 24 hours. Each has a numeric code, a length in
 * milliseconds and a string resource for its label, and each can be looked up by code or by
 * elapsed span.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;

import com.draratro.smarttennissensor.R;

public class TimeScales {
	public enum TimeScale {
		/**
		 * Durations are computed in int arithmetic; the largest is 86,400,000 ms, and the
		 * constants are declared in ascending order.
		 */
		TimeScale30Sec	(0, 30 * 1000,					R.string.detai_data_time_range_30sec),
		TimeScale1Min	(1, 60 * 1000,					R.string.detai_data_time_range_1min),
		TimeScale3Min	(2, 60 * 1000 * 3,				R.string.detai_data_time_range_3min),
		TimeScale5Min	(3, 60 * 1000 * 5,				R.string.detai_data_time_range_5min),
		TimeScale10Min	(4, 60 * 1000 * 10,				R.string.detai_data_time_range_10min),
		TimeScale30Min	(5, 60 * 1000 * 30,				R.string.detai_data_time_range_30min),
		TimeScale1Hour	(6, 60 * 1000 * 60,				R.string.detai_data_time_range_1hours),
		TimeScale3Hour	(7, 60 * 1000 * 60 * 3,			R.string.detai_data_time_range_3hours),
		TimeScale6Hour	(8, 60 * 1000 * 60 * 6,			R.string.detai_data_time_range_6hours),
		TimeScale12Hour	(9, 60 * 1000 * 60 * 12,		R.string.detai_data_time_range_12hours),
		TimeScale24Hour	(10, 60 * 1000 * 60 * 24,		R.string.detai_data_time_range_24hours);
		
		private int code;
		private int labelResId;
		private long durationMillis;
		
		private TimeScale(int code, long durationMillis, int labelId) {
			this.code = code;
			this.durationMillis = durationMillis;
			this.labelResId = labelId;
		}
		
		public int getCode() {
			return this.code;
		}

		public String getLabel(Context context) {
			return context.getResources().getString(labelResId);
		}

		public long getDurationMillis() {
			return durationMillis;
		}
		
		/**
		 * Linear search over values(); an unknown code returns null.
		 */
		static public TimeScale fromCode(int code) {
			TimeScale ret = null;

			for (TimeScale ts : TimeScale.values()) {
				if (ts.getCode() == code) {
					ret = ts;
					break;
				}
			}

			return ret;
		}

		/**
		 * Returns the first scale whose duration is at least the span, which, given the ascending
		 * order, is the shortest scale that covers it. A 45-second span gives TimeScale1Min, a
		 * negative span gives TimeScale30Sec, and a span above 24 hours gives null.
		 */
		static public TimeScale fromSpan(long startMillis, long endMillis) {
			TimeScale ret = null;
			// The span is narrowed to int before the comparison, which holds spans up to about
			// 24.8 days.
			int span = (int) (endMillis - startMillis);
			// iterate over time scale values
			for (TimeScale ts : TimeScale.values()) {
				if (ts.getDurationMillis() >= span) {
					ret = ts;
					break;
				}
			}
			return ret;
		}
	}
}
