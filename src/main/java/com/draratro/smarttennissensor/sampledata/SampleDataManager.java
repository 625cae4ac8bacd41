/*
 * Serves sample tennis data from an app directory. A timeline.json lists days, and each day points
 * at a subdirectory holding shotdata.json, meta.json, profile.json and Movie and MotionShot
 * metadata folders. The constructor runs through the synchronized getInstance singleton and parses
 * the timeline into the static timelineDays list; loadFromZip replaces the whole directory from an
 * archive and then rebuilds that list. Each public getter finds a TimelineDay by year, zero-based
 * month and day, then a private loader reads the matching file on every call, so only the timeline
 * is kept in memory. A day that isn't found gives an empty list, a blank DayMeta, 0, false, null
 * or an empty string.
 */
package com.draratro.smarttennissensor.sampledata;

import android.content.Context;

import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleDataManager {
	private Context context;

	/**
	 * Static, so it is shared by every instance. parseTimeline fills it in file order, and only
	 * loadFromZip empties it, just before it parses the timeline again.
	 */
	private static ArrayList<TimelineDay> timelineDays = new ArrayList<TimelineDay>();

	/**
	 * タイムラインの各日付を表す内部クラス<br>
	 *
	 */
	public class TimelineDay {
		public int year;
		/**
		 * Zero-based like Calendar.MONTH: parseTimeline subtracts one, so a JSON month of 3 is
		 * stored as 2.
		 */
		public int month;
		public int day;
		/**
		 * Set to 0 when the entry has no "shots" or "times" key.
		 */
		public int shotCount;
		public int timesCount;
		/**
		 * Day subdirectory relative to the sample-data directory; every per-day file path is built
		 * from it.
		 */
		public String path;
		/**
		 * Null when the entry has no "resource_id" key.
		 */
		public String resourceId;
	}

	/**
	 * A missing or unreadable timeline.json makes readJsonFile return null, and parseTimeline then
	 * leaves the list unchanged.
	 */
	SampleDataManager(Context context) {
		this.context = context;
		parseTimeline(readJsonFile(new File(AppPaths
				.getSampleDataDir(this.context) + "timeline.json")));
	}

	private List<ShotData> loadShots(TimelineDay day) {
		if (day == null) {
			return new ArrayList<ShotData>();
		}
		// indexOfDay returns the list size when the day is not found, so a day object that isn't
		// in the current timeline gets an empty list.
		int index = indexOfDay(day);
		if (index == timelineDays.size()) {
			return new ArrayList<ShotData>();
		}
		String path = AppPaths.getSampleDataDir(context)
				+ timelineDays.get(index).path + "/shotdata.json";
		File file = new File(path);
		// Remains null when ShotData.parseShots throws.
		List<ShotData> shots = null;
		try {
			shots = parseShots(readJsonFile(file));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shots;
	}

	/**
	 *
	 * shotdata.jsonから値を読み出す
	 */
	private List<ShotData> parseShots(JSONObject obj) throws JSONException {
		return ShotData.parseShots(obj);
	}

	/**
	 * meta.jsonから読み出された値から日付のメタ情報を作る
	 */
	private DayMeta buildMetaInfo(int year, int month, int day, JSONObject obj) {
		DayMeta meta = new DayMeta();
		// A UTC calendar with clear() puts the date at midnight UTC with zero milliseconds. For
		// example, (year, 2, 1) is the first of March, because month is zero-based.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month, day);
		meta.setDate(cal.getTimeInMillis());
		try {
			// A null obj (missing or invalid meta.json) leaves only the date set. The keys are
			// read in order, so the first missing key stops the reading and keeps the fields
			// already set.
			if (obj != null) {
				meta.setComment(obj.getString("comment"));
				meta.setCourtSurface(DayMeta.CourtSurface.fromLabel(obj.getString("surface")));
				meta.setWeather(DayMeta.Weather.fromLabel(obj.getString("weather")));
				meta.setCondition(DayMeta.Condition2.fromName(obj.getString("condition")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return meta;
	}

	private int indexOfDay(TimelineDay day) {
		// Compares with equals, which TimelineDay does not override, so only the same object taken
		// from timelineDays matches. When nothing matches it returns timelineDays.size(), for
		// example 3 for a three-day list.
		int i = 0;
		for (TimelineDay d : timelineDays) {
			if (day.equals(d)) {
				return i;
			}
			i++;
		}
		return i;
	}

	private static SampleDataManager instance = null;

	/*
	 * A static method to get the unique instance of this class
	 */
	public synchronized static SampleDataManager getInstance(Context context) {
		// A null context returns the current instance, which is null before the first call with a
		// non-null context. Once an instance exists, later contexts are ignored.
		if (context != null && instance == null) {
			instance = new SampleDataManager(context);
		}

		return instance;
	}

	/**
	 * サンプルデータを読み込む<br>
	 * 新しいデータへのPathリストはtimelineDaysに格納<br>
	 */
	public synchronized boolean loadFromZip(File file) {
		File workFile;
		File existingSampleDataDir;
		boolean result = false;
		boolean extractFailed = false;

		if (!file.exists()) {
			return false;
		}

		// Unpacking goes to a separate temp directory, so the current sample data is untouched
		// until the whole archive has been extracted.
		existingSampleDataDir = new File(AppPaths.getSampleDataDir(context));
		workFile = new File(AppPaths.getSampleDataTempDir(context));

		// ここで作るのは一時ディレクトリ
		workFile.mkdirs();

		// ZipInputStream で解凍する
		ZipInputStream inputStream = null;
		try {
			inputStream = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry;
			while ((zipEntry = inputStream.getNextEntry()) != null) {
				// This path is only logged; the file that is actually written comes from
				// resolveEntryFile.
				String path = workFile.getPath() + File.separator
						+ zipEntry.getName();
				AppLogger.logDebug("SampleDataAccessManager",
						"[loadSampleDataFromZip] path" + path);
				File entryFile = resolveEntryFile(workFile, zipEntry.getName());
				// An entry whose name resolves outside the temp directory, such as one beginning
				// with "../", is skipped and not extracted.
				if (entryFile == null) {
					inputStream.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					FileOutputStream outputStream = null;
					try {
						// Parent directories are created here because an archive may list a file
						// before its directory entry, or without one at all.
						entryFile.getParentFile().mkdirs();
						outputStream = new FileOutputStream(entryFile);
						byte[] buf = new byte[4096];
						// Copies only the current entry: ZipInputStream.read returns -1 at the end
						// of each entry, not at the end of the archive.
						while (true) {
							int len = inputStream.read(buf);
							if (len == -1) {
								break;
							}
							outputStream.write(buf, 0, len);
						}
					} finally {
						if (outputStream != null) {
							outputStream.close();
						}
					}
				}
				// Extraction stops at the first IOException; the partly extracted temp directory is
				// then discarded.
				inputStream.closeEntry();
			}
		} catch (IOException e) {
			// 解凍に失敗した場合は一時ディレクトリを破棄して終了する
			e.printStackTrace();
			extractFailed = true;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The archive is deleted whether or not extraction succeeded.
		file.delete();

		if (extractFailed) {
			AppPaths.deleteRecursively(workFile.getAbsolutePath());
			return false;
		}

		// The old sample data is moved aside before the rename and restored if the rename fails.
		File backupDir = new File(existingSampleDataDir.getParentFile(),
				existingSampleDataDir.getName() + ".old");
		// Any backup left from an earlier run is removed first, so the backup name is free for the
		// rename.
		if (backupDir.exists()) {
			AppPaths.deleteRecursively(backupDir.getAbsolutePath());
		}
		boolean hadExisting = existingSampleDataDir.exists();
		if (hadExisting && !existingSampleDataDir.renameTo(backupDir)) {
			AppPaths.deleteRecursively(workFile.getAbsolutePath());
			return false;
		}

		// The return value reflects this rename; a failed extraction has already returned false.
		result = workFile.renameTo(existingSampleDataDir);
		if (hadExisting) {
			if (result) {
				AppPaths.deleteRecursively(backupDir.getAbsolutePath());
			} else {
				backupDir.renameTo(existingSampleDataDir);
			}
		}

		// タイムラインを再構築する
		timelineDays.clear();
		parseTimeline(readJsonFile(new File(AppPaths
				.getSampleDataDir(context) + "timeline.json")));

		return result;
	}

	/**
	 * 展開先ディレクトリ内に収まるエントリのファイルを返す<br>
	 * 展開先の外を指す場合はnullを返す<br>
	 */
	private static File resolveEntryFile(File baseDir, String name) throws IOException {
		// Canonical paths resolve ".." segments and symbolic links. With base /t and name
		// "a/../../x", the target is /x, which neither equals /t nor starts with "/t/", so null is
		// returned.
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling such as /t2 from passing the prefix test for /t.
		// An IOException from getCanonicalPath ends the whole extraction in the caller.
		if (!targetPath.equals(basePath)
				&& !targetPath.startsWith(basePath + File.separator)) {
			return null;
		}
		return target;
	}

	/**
	 * Appends to timelineDays without clearing it, so any caller that rebuilds the list must clear
	 * it first, as loadFromZip does.
	 */
	private void parseTimeline(JSONObject obj) {
		if (obj != null) {
			try {
				JSONArray timeline = obj.getJSONArray("timeline");
				for (int i = 0; i < timeline.length(); i++) {
					TimelineDay timelineDay = new TimelineDay();
					JSONObject jsonObject = timeline.getJSONObject(i);
					timelineDay.year = jsonObject.getInt("year");
					timelineDay.month = jsonObject.getInt("month") - 1;
					timelineDay.day = jsonObject.getInt("day");
					// shots, times and resource_id are optional and get defaults for each entry.
					// year, month, day and path are required: a missing one ends parsing, and the
					// days already added are kept.
					try {
						timelineDay.shotCount = jsonObject.getInt("shots");
					} catch (JSONException e) {
						timelineDay.shotCount = 0;
					}
					try {
						timelineDay.timesCount = jsonObject.getInt("times");
					} catch (JSONException e) {
						timelineDay.timesCount = 0;
					}
					try {
						timelineDay.resourceId = jsonObject.getString("resource_id");
					} catch (JSONException e) {
						timelineDay.resourceId = null;
					}
					timelineDay.path = jsonObject.getString("path");
					timelineDays.add(timelineDay);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private DayMeta loadMeta(TimelineDay day) {
		if (day == null) {
			return new DayMeta();
		}
		int index = indexOfDay(day);
		if (index == timelineDays.size()) {
			return new DayMeta();
		}
		String path
			= AppPaths.getSampleDataDir(context) + timelineDays.get(index).path + "/meta.json";
		File file = new File(path);
		// The date comes from the caller's day and the other fields from meta.json, so a missing
		// file gives a DayMeta with only the date set.
		return buildMetaInfo(day.year, day.month, day.day, readJsonFile(file));
	}

	/**
	 * JSONファイルを読み込む<br>
	 */
	private JSONObject readJsonFile(File file) {
		// Returns null for a missing file, a read error, or text that isn't a JSON object; every
		// caller treats null as absent data.
		if (!file.exists())
			return null;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte buf[] = new byte[in.available()];
			in.read(buf);
			in.close();
			// Decoded with the platform default charset.
			String str = new String(buf);
			return new JSONObject(str);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * meta.jsonからtagsのパースを行う
	 */
	private List<Tag> parseTags(JSONObject obj) {
		List<Tag> tags = new ArrayList<Tag>();
		if (obj != null) {
			try {
				// A missing "tags" key or an entry that isn't a number stops parsing, and the tags
				// built so far are kept.
				JSONArray array = obj.getJSONArray("tags");
				for (int i = 0; i < array.length(); i++) {

					Tag tag = new Tag();
					// The type is the tag's one-based position in the array: the first id gets
					// type 1, the second type 2.
					tag.setType(i + 1);

					tag.setTagId(array.getLong(i));
					tags.add(tag);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tags;
	}

	private List<Tag> loadTags(TimelineDay day) {
		if (day == null) {
			return new ArrayList<Tag>();
		}
		int index = indexOfDay(day);
		if (index == timelineDays.size()) {
			return new ArrayList<Tag>();
		}
		String path = AppPaths.getSampleDataDir(context)
				+ timelineDays.get(index).path + "/meta.json";
		File file = new File(path);
		return parseTags(readJsonFile(file));
	}

	/**
	 * 本体読み込み(動画音声)<br>
	 */
	private List<VideoEvent> loadVideoEvents(TimelineDay day) {
		List<VideoEvent> result = new ArrayList<VideoEvent>();
		// Uses day.path directly, without checking that the day is in timelineDays.
		if (day != null) {
			String path = AppPaths.getSampleDataDir(context)
					+ day.path + "/Movie/meta";
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				String[] files = file.list();
				if (files != null) {
					// Files that don't load as an event are skipped. File.list gives no guaranteed
					// order, so the order of the result isn't guaranteed either.
					for (String string : files) {
						VideoEvent event = VideoEvent.loadFromFile(file + "/" + string);
						if (event != null) {
							result.add(event);
						}
					}
				}
			}
		}
		return result;
	}

	private List<MotionShotEvent> loadMotionShotEvents(TimelineDay day) {
		List<MotionShotEvent> result = new ArrayList<MotionShotEvent>();
		// Same scan as loadVideoEvents, over the MotionShot/meta folder.
		if (day != null) {
			String path = AppPaths.getSampleDataDir(context)
					+ day.path + "/MotionShot/meta";
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				String[] files = file.list();
				if (files != null) {
					for (String string : files) {
						MotionShotEvent event = MotionShotEvent.loadFromFile(file + "/" + string);
						if (event == null) {
							continue;
						}
						result.add(event);
					}
				}
			}
		}
		return result;
	}

	/**
	 *
	 * profile.json のパスをもとにread
	 */
	private int readProfileWeight(TimelineDay day) {
		// A day that isn't found gives 0. A known day with no profile.json, or no "weight" key,
		// gives DEFAULT_PROFILE_WEIGHT (65) through readWeight.
		if (day == null)
			return 0;

		int index = indexOfDay(day);
		if (index == timelineDays.size()) {
			return 0;
		}

		String path = AppPaths.getSampleDataDir(context)
				+ timelineDays.get(index).path + "/profile.json";
		JSONObject obj = readJsonFile(new File(path));

		return readWeight(obj);
	}

	private int readWeight(JSONObject obj) {
		int weight = DEFAULT_PROFILE_WEIGHT;
		try {
			if (obj != null) {
				weight = obj.getInt("weight");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return weight;
	}

	private static final int DEFAULT_PROFILE_WEIGHT = 65;
	private static final String DOMINANT_ARM_RIGHT = "right";

	private boolean isLeftHanded(TimelineDay day) {
		boolean result = false;
		if (day == null)
			return result;

		int index = indexOfDay(day);
		if (index == timelineDays.size()) {
			return result;
		}

		String path = AppPaths.getSampleDataDir(context)
				+ timelineDays.get(index).path + "/profile.json";
		JSONObject obj = readJsonFile(new File(path));

		String dominantArm = parseDominantArm(obj);
		// Any value other than exactly "right" counts as left-handed, for example "left" or
		// "Right". Without a profile or the key, the default "right" gives false.
		result = (!dominantArm.equals(DOMINANT_ARM_RIGHT));
		return result;
	}

	private String parseDominantArm(JSONObject obj) {

		String arm = DOMINANT_ARM_RIGHT;
		try {
			if (obj != null) {
				arm = obj.getString("dominant_arm");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return arm;
	}

	private TimelineDay getNextDay(TimelineDay day) {
		if (day != null) {
			int currentIndex = indexOfDay(day);
			int maxIndex = timelineDays.size() - 1;

			// With 3 days, maxIndex is 2: the last day (index 2) and a day that isn't found (index
			// 3) both give null.
			if (maxIndex > currentIndex) {
				return timelineDays.get(currentIndex + 1);
			}
		}
		return null;
	}

	private TimelineDay getPreviousDay(TimelineDay day) {
		if (day != null) {
			int currentIndex = indexOfDay(day);

			// Excludes index 0, the first day, and the size value that indexOfDay returns for a
			// day it can't find.
			if (currentIndex != 0 && currentIndex != timelineDays.size()){
				return timelineDays.get(currentIndex - 1);
			}
		}
		return null;
	}

	/**
	 * リソースのパスを読み込む<br>
	 * 日付が見つからない場合はnullを返す<br>
	 */
	private String getResourceDir(TimelineDay day) {
		if (day == null || indexOfDay(day) == timelineDays.size()) {
			return null;
		}
		// Built from resourceId rather than path.
		return AppPaths.getSampleDataDir(context)
				+ day.resourceId + "/";
	}

	/**
	 * 年、月、日からTimelineDayを取得する
	 */
	public synchronized TimelineDay findDay(int year, int month, int day) {
		// month must be zero-based to match the stored value. If the timeline repeats a date, the
		// first match wins.
		for (TimelineDay d : timelineDays) {
			if (d.year == year && d.month == month && d.day == day) {
				return d;
			}
		}
		return null;
	}

	/**
	 * 日付のディレクトリのパスを取得する
	 */
	public synchronized String getDayDir(TimelineDay day) {
		// Empty string for a null day or one that isn't found; otherwise the day's directory with
		// a trailing slash.
		return (day == null) ? "" : (indexOfDay(day) == timelineDays.size()) ?
				"" : AppPaths.getSampleDataDir(context)+ day.path + "/";
	}

	public synchronized List<TimelineDay> getDays() {
		// Returns the shared static list itself, not a copy.
		return timelineDays;
	}


	//***年、月、日からGET Method ***********
	/**
	 * 年、月、日からth path取得
	 */
	public synchronized String getDayDirByDate(int year, int month, int day) {
		return getDayDir(findDay(year, month, day));
	}

	/**
	 * 年、月、日から{@link com.draratro.smarttennissensor.data.ShotData}を取得する
	 */
	public synchronized List<ShotData> getShots(int year, int month, int day) {
		return loadShots(findDay(year, month, day));
	}

	/**
	 * 年、月、日からthの前日取得
	 */
	public synchronized TimelineDay getPreviousDayByDate(int year, int month, int day) {
		return getNextDay(findDay(year, month, day));
	}

	/**
	 * 次の日取得
	 */
	public synchronized TimelineDay getNextDayByDate(int year, int month, int day) {
		return getPreviousDay(findDay(year, month, day));
	}


	/**
	 * メタ情報の取得
	 */
	public synchronized DayMeta getMeta(int year, int month, int day) {
		return loadMeta(findDay(year, month, day));
	}

	/**
	 * 年、月、日からタグ情報を取得する
	 */
	public synchronized List<Tag> getTags(int year, int month, int day) {
		return loadTags(findDay(year, month, day));
	}

	/**
	 * 本体読み込み(動画音声)<br>
	 */
	public synchronized List<VideoEvent> getVideoEvents(int year, int month, int day) {
		return loadVideoEvents(findDay(year, month, day));
	}

	/**
	 * 年、月、日からMotionShotEventを取得する
	 */
	public synchronized List<MotionShotEvent> getMotionShotEvents(int year, int month, int day) {
		return loadMotionShotEvents(findDay(year, month, day));
	}

	/**
	 * 体重の取得
	 */
	public synchronized int getWeight(int year, int month, int day) {
		return readProfileWeight(findDay(year, month, day));
	}

	/**
	 *
	 * 利き手から左利きか右利きかをBoolで取得する<br>
	 */
	public synchronized boolean isLeftHandedByDate(int year, int month, int day) {
		return isLeftHanded(findDay(year, month, day));
	}

	/**
	 * リソースのパスを読み込む<br>
	 * 日付が見つからない場合はnullを返す<br>
	 */
	public synchronized String getResourceDirByDate(int year, int month, int day) {
		return getResourceDir(findDay(year, month, day));
	}

}
