/*
 * Catalogs the supported countries, each carrying its two- and three-letter country codes, string
 * and array resource ids for its display name, region codes and region names, an age threshold
 * with its dialog text, and the units used to show speed, calories, weight and distance. Static
 * lookups find a constant by ordinal, by code or by a Locale's country, and instance methods
 * resolve the resource ids through a Context. The region code array and the region name array are
 * read as parallel lists, so getStateNameByCode turns a code's position in one into the name at
 * the same position in the other.
 */
package com.draratro.smarttennissensor.data;

import android.content.Context;

import com.draratro.smarttennissensor.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Constant order matters because fromIndex and getCountryNames both follow declaration order.
 * Inserting or moving a constant shifts which constant each index or name-list position maps to.
 */
public enum Country {
	JAPAN("JP", "JPN",
			R.string.country_jp,
			R.array.jp_code_list,
			R.array.jp_state_list,
			0, 0,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	/**
	 * A positive age, 13 here, makes isCoppaRequired true and pairs with a dialog string. Entries
	 * with age 0 also carry 0 as their dialog resource.
	 */
	USA("US", "USA",
			R.string.country_us,
			R.array.us_code_list,
			R.array.us_state_list,
			13, R.string.common_coppa_dialog_us,
			SpeedUnit.MPH, CalorieUnit.LARGE_CAL, WeightUnit.PUND, DistanceUnit.YARD),
	CANADA("CA", "CAN",
			R.string.country_ca,
			R.array.ca_code_list,
			R.array.ca_state_list,
			0, 0,
			SpeedUnit.KPH, CalorieUnit.LARGE_CAL, WeightUnit.PUND, DistanceUnit.YARD),
	UK("GB", "GBR",	// GB is a code of United Kingdom.
			R.string.country_uk,
			R.array.uk_code_list,
			R.array.uk_state_list,
			13, R.string.common_coppa_dialog_uk,
			SpeedUnit.MPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.YARD),
	ITALY("IT", "ITA",
			R.string.country_it,
			R.array.it_code_list,
			R.array.it_state_list,
			18, R.string.common_coppa_dialog_it,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	SPAIN("ES", "ESP",
			R.string.country_es,
			R.array.es_code_list,
			R.array.es_state_list,
			14, R.string.common_coppa_dialog_es,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	IRELAND("IE", "IRL",
			R.string.country_ie,
			R.array.ie_code_list,
			R.array.ie_state_list,
			17, R.string.common_coppa_dialog_ie,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	FRANCE("FR", "FRA",
			R.string.country_fr,
			R.array.fr_code_list,
			R.array.fr_state_list,
			18, R.string.common_coppa_dialog_fr,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	GERMANY("DE", "DEU",
			R.string.country_de,
			R.array.de_code_list,
			R.array.de_state_list,
			15, R.string.common_coppa_dialog_de,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	SWITZER("CH", "CHE",
			R.string.country_ch,
			R.array.ch_code_list,
			R.array.ch_state_list,
			18, R.string.common_coppa_dialog_ch,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	AUSTRIA("AT", "AUT",
			R.string.country_at,
			R.array.at_code_list,
			R.array.at_state_list,
			18, R.string.common_coppa_dialog_at,
			SpeedUnit.KPH, CalorieUnit.K_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	AUSTRALIA("AU", "AUS",
			R.string.country_au,
			R.array.au_code_list,
			R.array.au_state_list,
			0, 0,
			SpeedUnit.KPH, CalorieUnit.LARGE_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	NEWZEALAND("NZ", "NZL",
			R.string.country_nz,
			R.array.nz_code_list,
			R.array.nz_state_list,
			0, 0,
			SpeedUnit.KPH, CalorieUnit.LARGE_CAL, WeightUnit.KILOGRAM, DistanceUnit.METER),
	;

	/**
	 * Each unit enum holds only the string resource used to label values shown in that unit.
	 */
	public enum DistanceUnit {
		METER(R.string.common_cm),
		YARD(R.string.common_feet_and_inches),
		;

		public int nameRes;

		DistanceUnit(int nameRes) {
			this.nameRes = nameRes;
		}
	}

	public enum WeightUnit {
		KILOGRAM(R.string.common_kg),
		PUND(R.string.common_lbs),
		;

		public int nameRes;

		WeightUnit(int nameRes) {
			this.nameRes = nameRes;
		}
	}

	public enum CalorieUnit {
		K_CAL(R.string.common_cal_unit),
		LARGE_CAL(R.string.common_large_cal_unit),
		;

		public int nameRes;

		CalorieUnit(int nameRes) {
			this.nameRes = nameRes;
		}
	}

	public enum SpeedUnit {
		KPH(R.string.common_km),
		MPH(R.string.common_mph),
		;

		public int nameRes;

		SpeedUnit(int nameRes) {
			this.nameRes = nameRes;
		}
	}

	/**
	 * Two-letter code that fromCode and fromLocale match ignoring case.
	 */
	public final String code;
	/**
	 * Three-letter form of the code; none of the lookups in this enum match on it.
	 */
	public final String code3;
	public final int nameRes;
	public final int codeListRes;
	public final int stateListRes;
	/**
	 * Zero means no age check applies; see isCoppaRequired.
	 */
	public final int coppaAge;
	public final int coppaDialogRes;
	public final DistanceUnit distanceUnit;
	public final WeightUnit weightUnit;
	public final CalorieUnit calorieUnit;
	public final SpeedUnit speedUnit;

	/**
	 * The parameters list the units as speed, calorie, weight, distance, which differs from the
	 * field order above. A new constant must pass its units in this parameter order.
	 */
	Country(String paramCode, String paramCode3, int paramNameRes, int paramCodeListRes, int paramStateListRes, int paramCoppaAge, int paramCoppaDialogRes,
			SpeedUnit paramSpeedUnit, CalorieUnit paramCalorieUnit, WeightUnit paramWeightUnit, DistanceUnit paramDistanceUnit) {
		code = paramCode;
		code3 = paramCode3;
		nameRes = paramNameRes;
		codeListRes = paramCodeListRes;
		stateListRes = paramStateListRes;
		coppaAge = paramCoppaAge;
		coppaDialogRes = paramCoppaDialogRes;
		distanceUnit = paramDistanceUnit;
		weightUnit = paramWeightUnit;
		calorieUnit = paramCalorieUnit;
		speedUnit = paramSpeedUnit;
	}

	/**
	 * Maps a position in values(), such as a list row, back to a constant: 0 gives JAPAN and 1
	 * gives USA. An index at or past the number of constants raises InvalidParameterException.
	 */
	public static Country fromIndex(int paramIndex) {
		Country[] _values = values();
		if(paramIndex >= _values.length) {
			throw new InvalidParameterException("invalid index. index:" + paramIndex);
		}
		return _values[paramIndex];
	}

	/**
	 * Returns the first constant whose two-letter code equals the argument ignoring case, so both
	 * "us" and "US" give USA. An unknown code gives null, while a null argument throws
	 * NullPointerException.
	 */
	public static Country fromCode(String paramCode) {
		if(paramCode == null) {
			throw new NullPointerException();
		}
		for(Country _country : values()) {
			if(_country.code.compareToIgnoreCase(paramCode) == 0) {
				return _country;
			}
		}
		return null;
	}

	/**
	 * Matches the same way as fromCode, but on Locale.getCountry(). A locale for Great Britain
	 * reports "GB" and resolves to UK; a country code not listed here yields null.
	 */
	public static Country fromLocale(Locale paramLocale) {
		if (paramLocale == null) {
			throw new NullPointerException();
		}
		for (Country _country : values()) {
			if (_country.code.compareToIgnoreCase(paramLocale.getCountry()) == 0) {
				return _country;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh list of localized names in declaration order, so position i names
	 * fromIndex(i).
	 */
	public static List<String> getCountryNames(Context paramContext) {
		if (paramContext == null) {
			throw new NullPointerException();
		}
		List<String> _countryNames = new ArrayList<String>();
		for(Country _country : values()) {
			_countryNames.add(paramContext.getResources().getString(_country.nameRes));
		}
		return _countryNames;
	}

	/**
	 * Reads the whole code array on every call and returns the entry at the index. An index at or
	 * beyond the array length throws InvalidParameterException.
	 */
	public String getCodeAt(Context paramContext, int paramIndex) {
		if (paramContext == null) {
			throw new NullPointerException();
		}
		String[] _codes = paramContext.getResources().getStringArray(codeListRes);
		if (paramIndex >= _codes.length) {
			throw new InvalidParameterException();
		}
		return _codes[paramIndex];
	}

	public String getCountryName(Context paramContext)
	{
		if(paramContext == null) {
			throw new NullPointerException();
		}
		return paramContext.getResources().getString(nameRes);
	}

	public List<String> getStateNameList(Context paramContext)
	{
		if(paramContext == null) {
			throw new NullPointerException();
		}
		return Arrays.asList(paramContext.getResources().getStringArray(stateListRes));
	}

	/**
	 * True only for a positive age: false for JAPAN (0) and true for USA (13).
	 */
	public boolean isCoppaRequired()
	{
		return coppaAge > 0;
	}


	/**
	 * Uses the same indexing rule as getCodeAt, but over the name array, which getStateNameByCode
	 * treats as aligned with the code array.
	 */
	public String getStateNameAt(Context paramContext, int paramIndex)
	{
		if(paramContext == null) {
			throw new NullPointerException();
		}
		String[] _states = paramContext.getResources().getStringArray(stateListRes);
		if(paramIndex >= _states.length) {
			throw new InvalidParameterException();
		}
		return _states[paramIndex];
	}

	public List<String> getCodeList(Context paramContext) {
		if(paramContext == null) {
			throw new NullPointerException();
		}
		return Arrays.asList(paramContext.getResources().getStringArray(codeListRes));
	}

	/**
	 * Finds the code's position with List.indexOf, which uses equals and so is case-sensitive,
	 * unlike fromCode. It then returns the name at that same position; a code absent from the list
	 * yields null.
	 */
	public String getStateNameByCode(Context paramContext, String paramCode) {
		if(paramContext == null || paramCode == null) {
			throw new NullPointerException();
		}
		int _indexOf = getCodeList(paramContext).indexOf(paramCode);
		if(_indexOf != -1) {
			return getStateNameAt(paramContext, _indexOf);
		}
		return null;
	}
}
