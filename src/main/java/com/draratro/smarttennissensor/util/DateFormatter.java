/*
 * Turns calendar fields into localized display strings. Each format method builds a Date from
 * year, zero-based month and day in UTC and formats it with a formatter also set to UTC, so the
 * shown date matches the fields in any device zone. The month-year and month-day forms follow the
 * element order from DateFormat.getDateFormatOrder and join parts with single spaces. getMonthName
 * instead reads one of twelve string resources.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.draratro.smarttennissensor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date format utility.
 */
public class DateFormatter {

	/**
	 * Get month name.
	 *
	 * @param context context
	 * @param month   month
	 * @return month name string
	 */
	public static String getMonthName(
			Context context,
			int month ) {

		// check parameter
		if( context == null ){
			// A null context yields null here, while the format methods below throw
			// NullPointerException instead.
			AppLogger.logError( "DateConvert",
					"invalid param. context is null." );
			return null;
		}

		String monthName = null;
		// -1 marks a month outside Calendar.JANUARY to DECEMBER (0 to 11). It skips the resource
		// lookup, so the method returns null.
		int id = -1;

		// get month id.
		switch( month ){
			case Calendar.JANUARY:
				id = R.string.photo_share_month_01;
				break;
			case Calendar.FEBRUARY:
				id = R.string.photo_share_month_02;
				break;
			case Calendar.MARCH:
				id = R.string.photo_share_month_03;
				break;
			case Calendar.APRIL:
				id = R.string.photo_share_month_04;
				break;
			case Calendar.MAY:
				id = R.string.photo_share_month_05;
				break;
			case Calendar.JUNE:
				id = R.string.photo_share_month_06;
				break;
			case Calendar.JULY:
				id = R.string.photo_share_month_07;
				break;
			case Calendar.AUGUST:
				id = R.string.photo_share_month_08;
				break;
			case Calendar.SEPTEMBER:
				id = R.string.photo_share_month_09;
				break;
			case Calendar.OCTOBER:
				id = R.string.photo_share_month_10;
				break;
			case Calendar.NOVEMBER:
				id = R.string.photo_share_month_11;
				break;
			case Calendar.DECEMBER:
				id = R.string.photo_share_month_12;
				break;
			default:
				AppLogger.logError( "DateConvert",
						"invalid param. month:" + month );
				break;
		}

		// get string from month id
		if( id != -1 ){
			monthName = context.getResources().getString( id );
		}

		return monthName;
	}

	/**
	 * パラメータで指定された年、月を、システムロケールの日付順に従った文字列に変換する。
	 *
	 * @param context 変換に使うandroid.content.Context
	 * @param year    年
	 * @param month   月
	 * @return 印字用の文字列
	 */
	public static String formatMonthYear( Context context,
	                                      int year,
	                                      int month ) {

		if( context == null ){
			throw new NullPointerException();
		}

		// Element order of the user's date format, e.g. d, M, y or y, M, d. Only M and y are used
		// here.
		char[] order = DateFormat.getDateFormatOrder( context );
		SimpleDateFormat dateFormat = (SimpleDateFormat) java.text.DateFormat.getInstance();
		SimpleDateFormat orderFormat = null;
		String monthYear = "";

		// パラメータの日時を、java.util.Dateオブジェクトに変換
		Calendar calendar =
				Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );

		// Clearing removes the current time fields. Day 1 is fixed because only month and year are
		// printed.
		calendar.clear();
		calendar.set( year, month, 1 );
		Date date = calendar.getTime();

		// システムロケールから取得したフォーマットで、順に文字列を追加
		for( char ch : order ){
			// For year 2024 and month 0 in an English locale, order d, M, y gives January 2024 and
			// order y, M, d gives 2024 January.
			switch( ch ){
				case 'M':
					// A space goes in only before the second part, so the result never starts with
					// one.
					if( !monthYear.isEmpty() ){
						monthYear += " ";
					}

					orderFormat = new SimpleDateFormat( "MMMM" );
					// The formatter zone must match the calendar's UTC. Otherwise a zone west of
					// UTC would show the previous month, and for January the previous year.
					orderFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					monthYear += orderFormat.format( date );

					break;
				case 'y':
					if( !monthYear.isEmpty() ){
						monthYear += " ";
					}

					orderFormat = new SimpleDateFormat( "yyyy" );
					orderFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					monthYear += orderFormat.format( date );

					break;
				default:
					break;
			}
		}

		return monthYear;
	}

	/**
	 * Get LongDateFormat.<br>
	 * ex) January 1, 1970
	 *
	 * @param context context
	 * @param year    year
	 * @param month   month
	 * @param day     day
	 * @return long date format
	 */
	public static String formatLongDate(
			Context context,
			int year,
			int month,
			int day ) {

		if( context == null ){
			throw new NullPointerException();
		}

		java.text.DateFormat format =
				DateFormat.getLongDateFormat( context );
		// Same UTC pairing as above. For example, 1970, 0, 1 formats as January 1, 1970 in a US
		// English locale instead of a day earlier.
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		// パラメータの日時を、java.util.Dateオブジェクトに変換
		Calendar calendar =
				Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );

		calendar.clear();
		calendar.set( year, month, day );
		Date date = calendar.getTime();

		return format.format( date );
	}

	/**
	 * Get MediumDateFormat.<br>
	 * ex) Jan 1, 1970
	 *
	 * @param context context
	 * @param year    year
	 * @param month   month
	 * @param day     day
	 * @return medium date format
	 */
	public static String formatMediumDate(
			Context context,
			int year,
			int month,
			int day ) {

		if( context == null ){
			throw new NullPointerException();
		}

		java.text.DateFormat format =
				DateFormat.getMediumDateFormat( context );
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

		// パラメータの日時を、java.util.Dateオブジェクトに変換
		Calendar calendar =
				Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );

		calendar.clear();
		// Out-of-range fields roll over under the lenient default calendar, e.g. day 32 of January
		// becomes February 1.
		calendar.set( year, month, day );
		Date date = calendar.getTime();

		return format.format( date );
	}

	/**
	 * formatMonthDay
	 *
	 * @param context context
	 * @param year    year
	 * @param month   month
	 * @param day     day
	 * @return formatted string
	 */
	public static String formatMonthDay(
			Context context,
			int year,
			int month,
			int day ) {

		if( context == null ){
			throw new NullPointerException();
		}

		char[] order = DateFormat.getDateFormatOrder( context );
		SimpleDateFormat dateFormat = (SimpleDateFormat) java.text.DateFormat.getInstance();
		SimpleDateFormat orderFormat = null;
		String monthDay = "";

		// パラメータの日時を、java.util.Dateオブジェクトに変換
		Calendar calendar =
				Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );

		calendar.clear();
		calendar.set( year, month, day );
		Date date = calendar.getTime();

		// システムロケールから取得したフォーマットで、順に文字列を追加
		for( char ch : order ){
			// MMM gives the short month name and d gives the day without padding, e.g. Jan 5 for
			// order M, d, y or 5 Jan for d, M, y.
			switch( ch ){
				case 'M':
					if( !monthDay.isEmpty() ){
						monthDay += " ";
					}

					orderFormat = new SimpleDateFormat( "MMM" );
					orderFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					monthDay += orderFormat.format( date );

					break;
				case 'd':
					if( !monthDay.isEmpty() ){
						monthDay += " ";
					}

					orderFormat = new SimpleDateFormat( "d" );
					orderFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
					monthDay += orderFormat.format( date );

					break;
				default:
					break;
			}
		}

		return monthDay;
	}
}
