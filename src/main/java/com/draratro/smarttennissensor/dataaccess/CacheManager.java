/*
 * Keeps per-day shot and play-minute records and running month, year and overall totals in
 * serialized files, with static in-memory copies of the totals. addShots groups incoming shots by
 * UTC day and merges them into that day's two string sets, one of shot keys and one of minute
 * buckets, stored in a folder named year_month_day that uses Calendar's zero-based month. It then
 * passes each day's newly added counts to updateMonth, updateYear and updateTotal, which rewrite
 * the summary files. removeDay subtracts a day's counts the same way, and rebuildCaches recomputes
 * the summaries from the day folders. The readers reopen the day sets or return the lazily loaded
 * summaries; the single instance comes from getInstance, and resetCache wipes the caches.
 */
package com.draratro.smarttennissensor.dataaccess;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Summary;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * キャッシュを操作するクラス。 日・月・年・総計のShotCountとPlayTimeをファイルにキャッシュする。
 */
final class CacheManager {

    private static final String TAG = "ChacheManager";
    /** 現在のキャッシュバージョン */
    private static final int CURRENT_VERSION = 2;
    /** 有効にすると計測ログが出力される */
    private static final boolean PERF_ENABLED = AriakeApplication.DEBUG;

    /** 月別集計キャッシュ */
    private static Map<String, Summary> monthCache = null;

    /** 年別集計キャッシュ */
    private static Map<String, Summary> yearCache = null;

    /** 総計キャッシュ */
    private static Summary totalCache = null;

    /**
     * Singleton created by the first getInstance call that has a non-null context; nothing here
     * clears it, not even resetCache.
     */
    private static CacheManager instance = null;

    /**
     * Context from the first getInstance call; every file path in this class is derived from it
     * through AppPaths.
     */
    private Context context = null;

    /**
     * ChacheManager初期化処理
     * 
     * @param _context
     *            使用するアプリケーションコンテキスト
     */
    private CacheManager(Context _context){
        context = _context;

        // キャッシュフォルダが存在しない場合は作成する。
        File fileDir = new File(AppPaths.getDayDir(context));
        // mkdirs returns false when the folder already exists; the result is not needed because
        // the listings below decide what happens next.
        fileDir.mkdirs();
        File summaryDir = new File(AppPaths.getSummaryDir(context));
        summaryDir.mkdirs();

        // Both directories are empty (or cannot be listed) after a fresh install or a cache delete.
        if ((fileDir.list() == null || fileDir.list().length == 0)
                && (summaryDir.list() == null || summaryDir.list().length == 0)){
            // 新規インストールもしくはキャッシュ削除だった場合、常に対応版Verとする。
            AppPreferences.putIntPref(context,
                    AppPreferences.PreferenceKey.PreferencesCacheManagerVersion, CURRENT_VERSION);
        } else {
            // キャッシュフォルダ更新が必要か確認する。
            int cacheversion = AppPreferences.getIntPref(context,
                    AppPreferences.PreferenceKey.PreferencesCacheManagerVersion, 1);

            // The stored version defaults to 1 when it was never written, so folders created
            // before versioning are rebuilt; the new version is stored only after rebuildCaches
            // returns, so a rebuild cut short by process death runs again on the next start.
            if (cacheversion != CURRENT_VERSION){
                // 対応版Ver未対応データなので再構築する。
                rebuildCaches(cacheversion, CURRENT_VERSION);
                AppPreferences.putIntPref(context,
                        AppPreferences.PreferenceKey.PreferencesCacheManagerVersion, CURRENT_VERSION);
            }
        }
    }

    /**
     * ChacheManagerのインスタンスを生成する。 既に生成済みの場合はそのインスタンスを返す。(Singleton)
     * 
     * @param context
     *            使用するアプリケーションコンテキスト
     * @return ChacheManagerインスタンス
     */
    public static synchronized CacheManager getInstance(Context context){

        // A null context logs an error and returns null without creating the instance; once the
        // instance exists, later contexts are ignored and the first one stays in use.
        CacheManager retInstance = null;
        if (context != null){
            if (instance == null){
                instance = new CacheManager(context);
            }
            retInstance = instance;
        } else {
            AppLogger.logError(TAG, "invalid param.");
        }
        return retInstance;
    }

    /**
     * 指定のファイルからMap型のデータを復旧させる。
     * 
     * @param fileName
     *            復旧させたいデータを保持するファイル名
     * @return 復元したMap型のデータ
     */
    @SuppressWarnings("unchecked")
    private Map<String, Summary> loadMap(String fileName){
        // Returns null both when the file is missing and when opening or deserializing fails, so
        // getMonthCache and getYearCache fall back to an empty map in either case.
        Map<String, Summary> temp = null;

        File file = new File(fileName);

        if (file.exists()){
            // ファイルが存在しない場合はnullを返す。

            FileInputStream fis;
            ObjectInputStream in = null;
            try{
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);

                // The cast is unchecked: only the raw object is read, and the key and value types
                // of the map are not verified.
                temp = (Map<String, Summary>)in.readObject();
            } catch (FileNotFoundException e){
                e.printStackTrace();
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e1){
                        e1.printStackTrace();
                    }
                }
                return null;
            } catch (IOException e){
                e.printStackTrace();
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e1){
                        e1.printStackTrace();
                    }
                }
                return null;
            } catch (ClassNotFoundException e){
                e.printStackTrace();
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e1){
                        e1.printStackTrace();
                    }
                }
                return null;
            } finally{
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        return temp;
    }

    /**
     * 指定の月のShotCountと、PlayTimeをインクリメントする。
     * 
     * @param year
     *            対象の年
     * @param month
     *            対象の月
     * @param shotCnt
     *            インクリメントするShotCount数
     * @param playTime
     *            インクリメントするPlayTime
     */
    private void updateMonth(int year, int month, int shotCnt, long playTime){
        // The key is the year padded to four digits plus the month as passed, padded to two;
        // callers pass Calendar's zero-based month, so the first month of a year is stored with
        // suffix _00.
        String key = String.format("%04d_%02d", year, month);
        String cacheFileStr = AppPaths.getSummaryDir(context) + "MonthCache.bin";

        Map<String, Summary> monCache = getMonthCache();

        Summary tempSum = monCache.get(key);
        // A missing entry starts from a new Summary whose duration field holds the UTC millis of
        // day 0 of the month, which a lenient Calendar rolls back to the last day of the preceding
        // month.
        if (tempSum == null){
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, month, 0);
            tempSum = new Summary();
            tempSum.setTotalDuration(calendar.getTimeInMillis());
        } else{
            // The entry is taken out first so that it is put back only while its shot count is
            // non-zero; for example, 5 shots plus a delta of -5 from removeDay leaves the key
            // absent.
            monCache.remove(key);
        }

        // monCache is the static map itself, so the change is visible to getMonthSummary at once,
        // before the file write.
        tempSum.setShotCount(tempSum.getShotCount() + shotCnt);
        // Play time is accumulated in the lastShotTime field.
        tempSum.setLastShotTime(tempSum.getLastShotTime() + playTime);

        if (tempSum.getShotCount() != 0){
            monCache.put(key, tempSum);
        }

        // The whole map is rewritten on every update, not just the changed entry.
        writeMap(cacheFileStr, monCache);
    }

    /**
     * 指定の年のShotCountと、PlayTimeをインクリメントする。
     * 
     * @param year
     *            対象の年
     * @param shotCnt
     *            インクリメントするShotCount数
     * @param playTime
     *            インクリメントするPlayTime
     */
    private void updateYear(int year, int shotCnt, long playTime){
        // Year keys are only the four-digit year; otherwise this mirrors updateMonth, with day 0
        // of month 0 rolling back to the last day of the preceding year.
        String key = String.format("%04d", year);
        String cacheFileStr = AppPaths.getSummaryDir(context) + "YearCache.bin";

        Map<String, Summary> yearCache = getYearCache();

        Summary tempSum = yearCache.get(key);
        if (tempSum == null){
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year, 0, 0);
            tempSum = new Summary();
            tempSum.setTotalDuration(calendar.getTimeInMillis());
        } else{
            yearCache.remove(key);
        }

        tempSum.setShotCount(tempSum.getShotCount() + shotCnt);
        tempSum.setLastShotTime(tempSum.getLastShotTime() + playTime);

        if (tempSum.getShotCount() != 0){
            yearCache.put(key, tempSum);
        }

        writeMap(cacheFileStr, yearCache);
    }

    /**
     * 全ログのShotCountと、PlayTimeをインクリメントする。
     * 
     * @param shotCnt
     *            インクリメントするShotCount数
     * @param playTime
     *            インクリメントするPlayTime
     */
    private void updateTotal(int shotCnt, long playTime){
        // loadTotal returns the static totalCache object, so the additions below change the
        // in-memory total even if writeTotal then fails.
        Summary tempSum = loadTotal();

        tempSum.setShotCount(tempSum.getShotCount() + shotCnt);
        tempSum.setLastShotTime(tempSum.getLastShotTime() + playTime);

        writeTotal(tempSum);
    }

    /**
     * Overwrites TotalCache.bin with one serialized Summary; the summary folder is recreated first
     * in case resetCache or a manual delete removed it.
     */
    private void writeTotal(Summary total){
        // 総合計値を保存する。
        String cacheFileStr = AppPaths.getSummaryDir(context) + "TotalCache.bin";
        File file = new File(cacheFileStr);
        File fileDir = new File(AppPaths.getSummaryDir(context));
        fileDir.mkdirs();

        FileOutputStream fos;
        ObjectOutputStream out = null;
        try{
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(total);

            // The static reference is updated only after writeObject returns without an exception.
            totalCache = total;
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } finally{
            if (out != null){
                try{
                    out.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 指定のMap型のデータをファイルに保存する。
     * 
     * @param fileName
     *            データの保存先ファイル
     * @param temp
     *            保存したいMapデータ
     */
    private void writeMap(String fileName, Map<String, Summary> temp){
        // Serializes the whole map over the previous file; errors are only printed, so after a
        // failed write the in-memory map is ahead of the file.
        File file = new File(fileName);

        File fileDir = new File(AppPaths.getSummaryDir(context));
        fileDir.mkdirs();

        FileOutputStream fos;
        ObjectOutputStream out = null;
        try{
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(temp);
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } finally{
            if (out != null){
                try{
                    out.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 指定のSet型のデータをファイルに保存する。
     * 
     * @param fileName
     *            データの保存先ファイル
     * @param temp
     *            保存したいSetデータ
     */
    private void writeSet(String fileName, Set<String> temp){
        // Unlike writeMap, this does not create folders, so callers must create the day folder
        // first, as addShots does with mkdirs.
        File file = new File(fileName);

        FileOutputStream fos;
        ObjectOutputStream out = null;
        try{
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(temp);
        } catch (FileNotFoundException e){
            AppLogger.logError(TAG, "writeHashValue. " + e.getMessage());
        } catch (IOException e){
            AppLogger.logError(TAG, "writeHashValue. " + e.getMessage());
        } finally{
            if (out != null){
                try{
                    out.close();
                } catch (IOException e){
                    // 閉じるのに失敗しても何もしない。
                }
            }
        }
    }

    /**
     * 指定のファイルからSet型のデータを復旧させる。
     * 
     * @param fileName
     *            復旧させたいデータを保持するファイル名
     * @return 復元したSet型のデータ
     */
    @SuppressWarnings("unchecked")
    private Set<String> readSet(String fileName){
        // Returns null for a missing file and for every read failure; callers treat null as an
        // empty set, either by using size 0 or by starting a new HashSet.
        Set<String> temp = null;

        File file = new File(fileName);

        if (file.exists()){
            // ファイルが存在しない場合はnullを返す。

            ObjectInputStream in = null;

            try{
                in = new ObjectInputStream(new FileInputStream(file));
                temp = (Set<String>)in.readObject();
            } catch (ClassNotFoundException e){
                AppLogger.logError(TAG, "readHash. " + e.getMessage());
                temp = null;
            } catch (StreamCorruptedException e){
                AppLogger.logError(TAG, "readHash. " + e.getMessage());
                temp = null;
            } catch (FileNotFoundException e){
                AppLogger.logError(TAG, "readHash. " + e.getMessage());
                temp = null;
            } catch (IOException e){
                AppLogger.logError(TAG, "readHash. " + e.getMessage());
                temp = null;
            } finally{
                if (in != null){
                    try{
                        in.close();
                    } catch (IOException e){
                        // 閉じるのに失敗しても何もしない。
                    }
                }
            }
        }

        return temp;
    }

    /**
     * キャッシュを削除して初期状態に戻す。
     */
    synchronized static void resetCache(Context context){
        // Dropping the static references makes the next getter or loadTotal read from disk again
        // instead of serving stale totals.
        monthCache = null;
        yearCache = null;
        totalCache = null;

        AppPaths.deleteRecursively(AppPaths.getFileCacheDir(context));

        // Version 1 is written, but a later constructor run that finds both folders empty stores
        // CURRENT_VERSION instead; the existing instance is kept, and its constructor does not run
        // again in this process.
        AppPreferences.putIntPref(context,
                AppPreferences.PreferenceKey.PreferencesCacheManagerVersion, 1);

        // The day and summary folders are recreated so that later writes and listings find them.
        new File(AppPaths.getDayDir(context)).mkdirs();
        new File(AppPaths.getSummaryDir(context)).mkdirs();
    }

    /**
     * 月ごとのデータを保持するMapを取得する。
     * 
     * @return 月ごとのデータを保持するMap
     */
    private synchronized Map<String, Summary> getMonthCache() {
        // The file is read only while the reference is null; a missing or unreadable file gives an
        // empty HashMap, so this never returns null.
        if (monthCache == null) {
            monthCache = loadMap(AppPaths.getSummaryDir(context) + "MonthCache.bin");

            if (monthCache == null) {
                monthCache = new HashMap<String, Summary>();
            }
        }

        return monthCache;
    }

    /**
     * 年ごとのデータを保持するMapを取得する。
     * 
     * @return 年ごとのデータを保持するMap
     */
    private synchronized Map<String, Summary> getYearCache() {
        // Same lazy loading as getMonthCache, applied to YearCache.bin.
        if (yearCache == null) {
            yearCache = loadMap(AppPaths.getSummaryDir(context) + "YearCache.bin");

            if (yearCache == null) {
                yearCache = new HashMap<String, Summary>();
            }
        }

        return yearCache;
    }

    /**
     * 指定日のShotCount数を取得する。
     * 
     * @param day
     *            ShotCount数を取得したい日
     * @return ShotCount数
     */
    int getDayShotCount(DailySummary day){
        // The count is the size of the day's shot-key set, which holds one entry per distinct
        // sensor id and impact id pair; a missing folder or unreadable file gives 0.
        final File dayDir = new File(AppPaths.getDayDir(context)); // 日毎フォルダ

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setTimeInMillis(day.getTimestamp());

        // The key is built in UTC with the zero-based month, the same way addShots names folders,
        // so the timestamp must fall on the UTC day the shots were filed under.
        String dayKey = String.format("%04d_%02d_%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        File targetDir = new File(dayDir, dayKey); // 対象の日付
        File targetFile = new File(targetDir, "ChotCount.bin");

        Set<String> cacheShotCount = readSet(targetFile.getAbsolutePath());
        return cacheShotCount != null ? cacheShotCount.size() : 0;
    }

    /**
     * 年の集計値を取得する。
     * 
     * @param year
     *            指定年
     * @return 年の集計値
     */
    Summary getYearSummary(int year){
        // Timing is measured only when PERF_ENABLED, which follows the application's debug flag.
        long current = 0;
        if (PERF_ENABLED){
            current = System.currentTimeMillis();
        }

        Summary sum;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, 0, 0);
        // The default Summary is built before the lookup and used when no entry exists, so a year
        // without shots yields a new Summary rather than null.
        Summary tempSum = new Summary();
        tempSum.setTotalDuration(calendar.getTimeInMillis());

        Map<String, Summary> yearCache = getYearCache();
        if (yearCache == null){
            sum = tempSum;
        } else{
            Summary cached = yearCache.get(String.format("%04d", year));

            if (cached == null){
                sum = tempSum;
            } else{
                // The cached object itself is returned, not a copy, so a caller that changes it
                // also changes the shared year map.
                sum = cached;
            }
        }

        AppLogger.logDebug(TAG, "Year Summary Year:" + year + " ShotCount:" + sum.getShotCount()
                + " PlayTime:" + sum.getLastShotTime());

        if (PERF_ENABLED){
            // Logs the elapsed milliseconds under the method name of a frame taken from the
            // current stack trace.
            AppLogger.logDebug(
                    "CacheMgr_Perform",
                    Thread.currentThread().getStackTrace()[3].getMethodName() + ":"
                            + String.valueOf(System.currentTimeMillis() - current));
        }
        return sum;
    }

    /**
     * 指定の年月日のDailySummaryデータを生成する。
     * 
     * @param year
     *            DailySummaryデータを作成する年
     * @param month
     *            DailySummaryデータを作成する月
     * @param day
     *            DailySummaryデータを作成する日
     * @return 指定値のDailySummaryデータ
     */
    DailySummary makeDay(int year, int month, int day){
        long current = 0;
        if (PERF_ENABLED){
            current = System.currentTimeMillis();
        }

        // month is zero-based as in Calendar, and out-of-range values are normalized by the
        // lenient Calendar, so day 0 means the last day of the preceding month.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);

        // UTCで作成
        DailySummary ret = new DailySummary(calendar.getTimeInMillis());

        if (PERF_ENABLED){
            AppLogger.logDebug(
                    "CacheMgr_Perform",
                    Thread.currentThread().getStackTrace()[3].getMethodName() + ":"
                            + String.valueOf(System.currentTimeMillis() - current));
        }
        return ret;
    }

    /**
     * Shotが存在する日の情報リストを取得する。
     * 
     * @return Shotが存在する日の情報リスト
     */
    List<Long> listDayMillis(){
        // Each folder name is split on underscores, and its first three parts become year,
        // zero-based month and day at UTC midnight; names with fewer than three parts are skipped,
        // and the result is sorted ascending.
        final File dayDir = new File(AppPaths.getDayDir(context));
        List<Long> dateList = new ArrayList<Long>();

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // One clear is enough because each set call below replaces year, month and day together
        // while the time fields stay zero.
        calendar.clear();
        String[] datelist = dayDir.list();
        if (datelist != null){
            for (String d : datelist){
                // d は日をあらわす文字列
                String[] split = d.split("_");
                if ((split != null) && (split.length >= 3)){
                    calendar.set(Integer.valueOf(split[0]), Integer.valueOf(split[1]),
                            Integer.valueOf(split[2]));
                    dateList.add(calendar.getTimeInMillis());
                }
            }
            Collections.sort(dateList);
        }

        return dateList;
    }

    /**
     * Shotが存在する日のリストを取得する。
     * 
     * @param ascending
     *            trueなら昇順、falseなら降順
     * @return Shotが存在する日のリスト
     */
    List<DailySummary> listDaysSorted(final boolean ascending){
        // Unlike listDayMillis, this skips names that are not existing directories, so stray files
        // in the day folder are not listed.
        long current = 0;
        if (PERF_ENABLED){
            current = System.currentTimeMillis();
        }

        List<DailySummary> dateList = new ArrayList<DailySummary>();
        final File dayDir = new File(AppPaths.getDayDir(context));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        String[] datelist = dayDir.list();
        if (datelist != null){
            for (String d : datelist){
                String[] split = d.split("_");
                if ((split != null) && (split.length >= 3)){
                    calendar.set(Integer.valueOf(split[0]), Integer.valueOf(split[1]),
                            Integer.valueOf(split[2]));

                    File file = new File(dayDir, d);
                    if (file.exists() && file.isDirectory()){
                        dateList.add(new DailySummary(calendar.getTimeInMillis()));
                    }
                }
            }

            Collections.sort(dateList, new Comparator<DailySummary>() {
                @Override
                public int compare(DailySummary object_a, DailySummary object_b){
                    // flag flips the sign of the comparison: 1 sorts oldest first and -1 sorts
                    // newest first.
                    int flag = (ascending) ? 1 : -1;
                    long days_a = object_a.getTimestamp();
                    long days_b = object_b.getTimestamp();

                    return flag * Long.valueOf(days_a).compareTo(Long.valueOf(days_b));
                }
            });

            // The timing log is written only when the day folder could be listed.
            if (PERF_ENABLED){
                AppLogger.logDebug(
                        "CacheMgr_Perform",
                        Thread.currentThread().getStackTrace()[3].getMethodName() + ":"
                                + String.valueOf(System.currentTimeMillis() - current));
            }
        }

        return dateList;
    }

    /**
     * キャッシュの再構築を行う。
     * 
     * @param fromVersion
     *            更新前のキャッシュバージョン
     * @param toVersion
     *            更新後のキャッシュバージョン
     */
    void rebuildCaches(int fromVersion, int toVersion){
        // Only caches from before version 2 are rebuilt, and the summaries are recomputed from the
        // day sets. The caller stores the new version.
        if (fromVersion < 2){
            // 集計キャッシュを削除し、日毎データから再集計する。
            File fileDir = new File(AppPaths.getSummaryDir(context));

            // All summary files are deleted first, so when this runs from the constructor, before
            // any summary is loaded, updateMonth, updateYear and updateTotal start from empty maps
            // and a new total.
            File[] files = fileDir.listFiles();
            if (files != null){
                for (File sFile : files){
                    sFile.delete();
                }
            }

            fileDir = new File(AppPaths.getDayDir(context));
            File[] dates = fileDir.listFiles();
            if (dates != null){
                for (File dFile : dates){
                    int year;
                    int month;
                    try{
                        // A folder name must split into at least three parts; a non-numeric year
                        // or month throws, and the catch skips that folder.
                        String[] splitDate = dFile.getName().split("_");
                        if ((splitDate == null) || (splitDate.length < 3)){
                            continue;
                        }
                        year = Integer.valueOf(splitDate[0]);
                        month = Integer.valueOf(splitDate[1]);
                    } catch (Exception e){
                        continue;
                    }

                    int shotCnt = 0;
                    long playTime = 0;

                    // Shot count is the number of stored shot keys, and play time is the number of
                    // distinct minute buckets in the day's PlayTime set, matching how addShots
                    // counts them.
                    Set<String> shotCount = readSet(dFile + "/ChotCount.bin");
                    if (shotCount != null){
                        shotCnt = shotCount.size();
                    }
                    Set<String> playMin = readSet(dFile + "/PlayTime.bin");
                    if (playMin != null){
                        playTime = playMin.size();
                    }

                    // Days are added one folder at a time, so the month, year and total files are
                    // each rewritten once per day folder.
                    updateMonth(year, month, shotCnt, playTime);
                    updateYear(year, shotCnt, playTime);
                    updateTotal(shotCnt, playTime);
                }
            }
        }
    }

    /**
     * ShotDataをキャッシュに書き込む。
     * 
     * @param shotList
     *            新しく登録されたShot情報
     */
    void addShots(List<ShotData> shotList){
        // A null or empty list writes nothing and leaves every summary unchanged.
        if ((shotList == null) || (shotList.size() == 0)){
            return;
        }

        // This calendar is not cleared, but setTimeInMillis replaces every field, so only the UTC
        // timestamp of each shot matters.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        File writeDir = null;
        int shotCnt = 0;
        // Counts of entries newly added for the current day only; they return to zero whenever the
        // day changes.
        int playTime = 0;
        Set<String> shotCnts = null;
        Set<String> playMins = null;
        // 日付(UTC)単位でまとめて書き込む。
        String key = null;
        for (ShotData shot : shotList){
            calendar.setTimeInMillis(shot.getImpactId());
            String dayStr = String.format("%04d_%02d_%02d", calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // 既に算出フォルダが設定されているか、設定済みと一致するか確認する。
            if ((key == null) || (key.compareTo(dayStr) != 0)){
                // 前に設定したデータがあれば、保存する。
                if (shotCnts != null){
                    // When the day changes, the previous day's sets are written before its counts
                    // go to the summaries; a later run of shots for the same day then reloads the
                    // saved sets, so shots on alternating days are still deduplicated.
                    writeSet(writeDir + "/ChotCount.bin", shotCnts);
                }
                if (playMins != null){
                    writeSet(writeDir + "/PlayTime.bin", playMins);
                }

                if (key != null){
                    // ここで、月別、年別、総合計にデータを反映させる。
                    String[] splitDate = key.split("_");
                    // Year and month are parsed back from the key, so month stays zero-based,
                    // matching the key format updateMonth expects.
                    int year = Integer.valueOf(splitDate[0]);
                    int month = Integer.valueOf(splitDate[1]);

                    updateMonth(year, month, shotCnt, playTime);
                    updateYear(year, shotCnt, playTime);
                    updateTotal(shotCnt, playTime);

                    shotCnt = 0;
                    playTime = 0;
                }

                // 書き込み先を新しく設定する
                writeDir = new File(AppPaths.getDayDir(context), dayStr);
                // The folder is created here because writeSet does not create it.
                writeDir.mkdirs();

                // Existing sets are loaded so that new shots merge with earlier saves instead of
                // replacing them.
                shotCnts = readSet(writeDir + "/ChotCount.bin");
                if (shotCnts == null){
                    shotCnts = new HashSet<String>();
                }
                playMins = readSet(writeDir + "/PlayTime.bin");
                if (playMins == null){
                    playMins = new HashSet<String>();
                }
                key = dayStr;
            }

            // A shot key is the sensor id plus the impact id; only a key not already in the set is
            // counted, so sending the same shots again adds nothing.
            if (shotCnts.add(shot.getUdid() +"_"+ Long.toString(shot.getImpactId()))){
                shotCnt++;
            } else{
                AppLogger.logDebug(TAG, "already ShotCount data. SensodID:" + shot.getUdid() +" time:" + Long.toString(shot.getImpactId()));
            }

            // The impact id is treated as epoch millis and reduced to whole minutes, and play time
            // counts distinct minutes: impact ids 120000, 150000 and 185000 give buckets 2, 2 and
            // 3, so playTime grows by 2.
            long permin = shot.getImpactId() / 60 / 1000;
            if (playMins.add( Long.toString(permin) )){
                playTime++;
            } else{
                AppLogger.logDebug(TAG, "already PlayTime data. time:" + Long.toString(shot.getImpactId()) + " permin:" + permin);
            }
        }

        // データを保存する。
        writeDir = new File(AppPaths.getDayDir(context), key);
        // key is non-null here because the list held at least one shot, so this is the folder of
        // the last day processed.
        writeDir.mkdirs();

        if (shotCnts != null){
            writeSet(writeDir + "/ChotCount.bin", shotCnts);
        }
        if (playMins != null){
            writeSet(writeDir + "/PlayTime.bin", playMins);
        }

        if (key != null){
            // ここで、月別、年別、総合計にデータを反映させる。
            String[] splitDate = key.split("_");
            int year = Integer.valueOf(splitDate[0]);
            int month = Integer.valueOf(splitDate[1]);

            updateMonth(year, month, shotCnt, playTime);
            updateYear(year, shotCnt, playTime);
            updateTotal(shotCnt, playTime);
        }
    }

    /**
     * 指定の日のプレイ時間を取得する。
     * 
     * @param day
     *            指定日
     * @return プレイ時間
     */
    long getDayPlayTime(DailySummary day){
        // Play time here is the number of distinct minute buckets stored for that UTC day, not
        // milliseconds; a missing or unreadable file gives 0.
        final File dayDir = new File(AppPaths.getDayDir(context)); // 日毎フォルダ
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setTimeInMillis(day.getTimestamp());
        String dayKey = String.format("%04d_%02d_%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        File targetDir = new File(dayDir, dayKey); // 対象の日付
        File targetFile = new File(targetDir, "PlayTime.bin");

        Set<String> cacheShotCount = readSet(targetFile.getAbsolutePath());
        return cacheShotCount != null ? cacheShotCount.size() : 0;
    }

    /**
     * 総計値を取得する。
     * 
     * @return 総計値
     */
    Summary getTotalSummary(){
        // After the first load this is served from the static cache; see loadTotal.
        return loadTotal();
    }

    /**
     * 指定の年月に対する集計値を取得する。
     * 
     * @param year
     *            集計の対象となる年
     * @param month
     *            集計の対象となる月
     * @return 年月に対する集計値
     */
    Summary getMonthSummary(int year, int month){
        long current = 0;
        if (PERF_ENABLED){
            current = System.currentTimeMillis();
        }

        // month is matched as passed against keys written with zero-based months, so callers must
        // pass Calendar's month value; as with getYearSummary, a cached entry is returned as the
        // shared object.
        Summary sum;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, 0);
        Summary tempSum = new Summary();
        tempSum.setTotalDuration(calendar.getTimeInMillis());

        Map<String, Summary> monthCache = getMonthCache();
        if (monthCache == null){
            sum = tempSum;
        } else{
            Summary cached = monthCache.get(String.format("%04d_%02d", year, month));

            if (cached == null){
                sum = tempSum;
            } else{
                sum = cached;
            }
        }

        AppLogger.logDebug(TAG, "Month Summary Year:" + year + " month:" + month + " ShotCount:"
                + sum.getShotCount() + " PlayTime:" + sum.getLastShotTime());

        if (PERF_ENABLED){
            AppLogger.logDebug(
                    "CacheMgr_Perform",
                    Thread.currentThread().getStackTrace()[3].getMethodName() + ":"
                            + String.valueOf(System.currentTimeMillis() - current));
        }

        return sum;
    }

    /**
     * 指定の日のキャッシュ情報を削除する。
     * 
     * @param year
     *            キャッシュ情報を削除したい年
     * @param month
     *            キャッシュ情報を削除したい月
     * @param day
     *            キャッシュ情報を削除したい日
     */
    void removeDay(int year, int month, int day){
        long current = 0;
        if (PERF_ENABLED){
            current = System.currentTimeMillis();
        }

        // The folder name is rebuilt through a lenient Calendar, so out-of-range day or month
        // values are normalized to a real date before the lookup.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(year, month, day);

        String dayKey = String.format("%04d_%02d_%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        final File dayDir = new File(AppPaths.getDayDir(context));
        File targetDir = new File(dayDir, dayKey);

        // The counts are read through the DailySummary before the folder is deleted, and their
        // negatives are then applied to month, year and total, which can drop a month or year
        // entry whose count reaches 0.
        DailySummary targetday = makeDay(year, month, day);
        int shotcnt = targetday.getShotCount(context);
        long playTime = targetday.getPlayTime(context);

        if (targetDir.exists()){
            AppPaths.deleteRecursively(targetDir.getAbsolutePath());
        }

        // 対象の日が削除されたので月、年、全体の集計値を更新する。
        updateMonth(year, month, -shotcnt, -playTime);
        updateYear(year, -shotcnt, -playTime);
        updateTotal(-shotcnt, -playTime);

        if (PERF_ENABLED){
            AppLogger.logDebug(
                    "CacheMgr_Perform",
                    Thread.currentThread().getStackTrace()[3].getMethodName() + ":"
                            + String.valueOf(System.currentTimeMillis() - current));
        }
    }

    /**
     * 総計のキャッシュデータを復旧させる。
     * 
     * 
     * @return 復元したキャッシュデータ
     */
    synchronized Summary loadTotal(){
        // The file is read only while the static reference is null; any read failure leaves it
        // null and falls through to a new Summary.
        if (totalCache == null){

            FileInputStream fis;
            String cacheFileStr = AppPaths.getSummaryDir(context) + "TotalCache.bin";
            File file = new File(cacheFileStr);

            if (file.exists()){

                ObjectInputStream in = null;
                try{
                    fis = new FileInputStream(file);
                    in = new ObjectInputStream(fis);
                    totalCache = ((Summary)in.readObject());
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                } catch (ClassNotFoundException e){
                    e.printStackTrace();
                } finally{
                    if (in != null){
                        try{
                            in.close();
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // 一度もデータが保存されたことが無い場合だけ新規作成する。
        if (totalCache == null){
            // This new Summary stays in memory only and reaches the file on the next writeTotal.
            totalCache = new Summary();
        }
        return totalCache;
    }

}
