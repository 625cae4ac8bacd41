/*
 * Exports every day's shots, tags and video events as one CSV file on a background thread. run
 * writes the header to a file in the cache temp directory, appends a block of timestamp-sorted
 * rows for each daily summary, then copies the file into the current data directory and passes its
 * path to MediaScanUtil. The temp directory is deleted before the header is written and again in
 * run's finally block. Progress, completion and failure are reported through ExportListener, and
 * interrupting the thread stops the row loop, skips the copy and suppresses onFinished. All fields
 * are set in the constructor and shared by every step.
 */
package com.draratro.smarttennissensor.app.settings.developertools;

import android.content.Context;
import android.text.format.DateFormat;

import com.draratro.smarttennissensor.data.DailySummary;
import com.draratro.smarttennissensor.data.RacketModel;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.Tag;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.MediaScanUtil;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ExportCsvThread extends Thread {
    private Context context;
    private File tempFile;
    private File outputFile;
    private ExportListener listener;
    /**
     * Racket models keyed by the shot's racket model value, kept for the whole export so each key
     * is queried once. A null lookup result is also stored, so containsKey stays true and a
     * missing racket is not queried again.
     */
    private Map<String, RacketModel> userCache = new HashMap<>();
    /**
     * Read once in the constructor, so the header units and every row's speeds use the same
     * setting even if the preference changes during the export.
     */
    boolean useImperialUnits;
    // Export the database into CSV.
    public ExportCsvThread(Context context, ExportListener listener) {
        this.context = context;
        this.listener = listener;

        // The name is the local start time as 14 digits plus ".csv". Temp and output files share
        // it, so a second export started in the same second fails in writeHeader because the
        // output file already exists.
        final String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".csv";
        tempFile = new File(AppPaths.getCacheTempDir(this.context), fileName);
        outputFile = new File(AppPaths.getCurrentDataDir(this.context), fileName);
        useImperialUnits = ShotDataUtil.isMphUnit(context);
    }

    // Collects the shot, tag and video rows of one day, sorted by timestamp.
    private List<CsvRow> collectRows(long startDateTime) {
        // The day window is inclusive at both ends and computed in UTC: end = start plus one
        // calendar day minus 1 ms. For example, a start of 0 gives an end of 86,399,999.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(startDateTime);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long endDateTime = calendar.getTimeInMillis() -1;
        final List<CsvRow> resultList = new ArrayList<CsvRow>();
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        for (final ShotData shotData : dataAccessManager.getShotData(startDateTime, endDateTime)) {
            // A swing code outside 0..7 gives null, and the whole shot is left out of the CSV.
            final SwingType swingType = SwingType.fromCode(shotData.getSwingType());
            if (swingType == null) {
                continue; // skip this row.
            }
            final CsvRow rowData = new CsvRow();
            rowData.timestamp = shotData.getImpactId();
            // The same UTC calendar is reused to format each row, so displayTime is rendered in
            // UTC.
            calendar.setTimeInMillis(rowData.timestamp);
            rowData.displayTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();
            RacketModel racketModel = null;
            if (userCache.containsKey(shotData.getRacketModel())) {
                racketModel = userCache.get(shotData.getRacketModel());
            } else {
                racketModel = dataAccessManager.getTagById(shotData.getRacketModel());
                userCache.put(shotData.getRacketModel(), racketModel);
            }
            // A shot of an unknown racket keeps the empty manufacturer and racket name.
            if (racketModel != null) {
                rowData.manufacturer = racketModel.getManufacturer().getText();
                rowData.racketName = racketModel.getModelName();
            }
            rowData.swingType = swingType.label;
            rowData.impactPosition = String.valueOf(shotData.getImpactPoint());
            if (useImperialUnits) {
                // In the else branch the stored values are written under the km/h header
                // unchanged. Here they are converted to miles and rounded to a whole number, e.g.
                // 100.0 becomes about 62.
                rowData.ballSpeed = String.valueOf(Math.round(ShotDataUtil.kmToMiles(shotData.getHitballSpeed())));
                rowData.swingSpeed = String.valueOf(Math.round(ShotDataUtil.kmToMiles(shotData.getSwingSpeed())));
            } else {
                rowData.ballSpeed = String.valueOf(Math.round(shotData.getHitballSpeed()));
                rowData.swingSpeed = String.valueOf(Math.round(shotData.getSwingSpeed()));
            }
            // The spin is quantized with a step of 1 and then truncated to a long, so no decimal
            // point appears in the column.
            rowData.ballSpin = String.valueOf((long) ShotDataUtil.quantizeSpin(shotData.getSpin(), 1L));
            resultList.add(rowData);
        }
        // Tags are numbered 1, 2, 3 in the order getTags returns them, so tag_id restarts at 1 on
        // each day and is not the stored tag id.
        int counter = 0;
        for (final Tag tag : dataAccessManager.getTags(startDateTime, endDateTime)) {
            counter++;
            final CsvRow rowData = new CsvRow();
            rowData.timestamp= tag.getTagId();
            calendar.setTimeInMillis(rowData.timestamp);
            rowData.displayTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();
            rowData.tagId = String.valueOf(counter);
            resultList.add(rowData);
        }
         // A video event row carries only its time and its label, which goes in the video_filename
         // column.
         for (final VideoEvent tag : dataAccessManager.getVideoEvents(startDateTime, endDateTime)) {
            final CsvRow rowData = new CsvRow();
            rowData.timestamp = tag.getStartTime();
            calendar.setTimeInMillis(rowData.timestamp);
             rowData.displayTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar).toString();
             rowData.videoFilename = tag.getLabel();
            resultList.add(rowData);
        }
        // Collections.sort is stable, so rows with equal timestamps keep their insertion order:
        // shots, then tags, then videos.
        Collections.sort(resultList);
        return resultList;
    }

    /**
     * Starts a fresh export by clearing the temp directory, refusing an existing output file, and
     * creating the temp file holding only the header and a CRLF. writeRows appends to this file,
     * so both must use the same Shift-JIS encoding.
     */
    private void writeHeader() throws IOException{
        AppLogger.logDebug("ExportCsvThread","[preOperation] called.");
        cleanUp();
        if (outputFile.exists()) {
            throw new IOException("Already exists " + outputFile.getPath());
        }
        // cleanUp removed the temp directory itself, so it has to be recreated before the file can
        // be opened.
        tempFile.getParentFile().mkdirs();
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tempFile), "Shift-JIS");
            final String unitStr = useImperialUnits? "mph":"km/h";
            // Both format arguments are unitStr, so the ball and swing speed columns always share
            // one unit. The column order must match CsvRow.toCsvLine.
            final String headerStr = String.format("\"timestamp\",\"manufacturer_name\",\"racket_name\",\"swing_type\",\"impact_position\",\"ball_speed[%1$s]\",\"ball_spin\",\"swing_speed[%2$s]\",\"tag_id\",\"video_filename\"", unitStr, unitStr);
            writer.write(headerStr);
            writer.write("\r\n");
            writer.flush();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Appends rows one day at a time and calls onProgress once per summary, even for a day with no
     * rows. For 3 summaries the calls are (1, 3), (2, 3), (3, 3). On interrupt the inner break
     * ends the current day, that day's progress is still reported, and the outer check then stops
     * the loop.
     */
    private void writeRows() throws IOException{
        AppLogger.logDebug("ExportCsvThread","[operation] called.");
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        List<DailySummary> summaries = dataAccessManager.getAllRecords(true);

        OutputStreamWriter writer = null;
        try {
            // Append mode keeps the header written by writeHeader.
            writer = new OutputStreamWriter(new FileOutputStream(tempFile, true), "Shift-JIS");
            int progress = 1;
            for (final DailySummary summary : summaries) {
                if (isInterrupted()) {
                    break;
                }
                for (final CsvRow rowData : collectRows(summary.getTimestamp())) {
                    AppLogger.logDebug("ExportCsvThread", "write rowData:" + rowData.toCsvLine());
                    writer.write(rowData.toCsvLine());
                    writer.write("\r\n");
                    // Each row is flushed right away, so the rows written before a break or an
                    // exception are already in the file.
                    writer.flush();
                    if (isInterrupted()) {
                        break;
                    }
                }
                if (listener != null) {
                    listener.onProgress(progress, summaries.size());
                }
                progress++;
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Returning early on interrupt keeps a partial export out of the data directory. Close errors
     * on the source channel are only printed, while those on the destination channel propagate to
     * run as IOException.
     */
    private void copyToOutput() throws IOException {
        AppLogger.logDebug("ExportCsvThread","[postOperation] called.");
        if (isInterrupted()) {
            // Do nothing.
            return;
        }
        outputFile.getParentFile().mkdirs();
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            srcChannel = new FileInputStream(tempFile.getPath()).getChannel();
            dstChannel = new FileOutputStream(outputFile.getPath()).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
        } finally {
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            if (dstChannel != null) {
                dstChannel.close();
            }
        }
        MediaScanUtil.scanFile(context, outputFile.getPath());
    }

    /**
     * Deletes the whole cache temp directory, not only this export's file; run calls it at the
     * start and in its finally block.
     */
    private void cleanUp() {
        AppPaths.deleteRecursively(tempFile.getParentFile().getPath());
    }

    /**
     * An IOException from any step is logged and reported through onRightButtonClick, and other
     * exceptions are not caught here. cleanUp always runs, and the elapsed milliseconds are logged
     * afterwards.
     */
    @Override
    public void run() {
        final long startTime = System.currentTimeMillis();
        try {
            writeHeader();
            writeRows();
            copyToOutput();
            if (listener != null && !isInterrupted()) {
                listener.onFinished(outputFile.getName());
            }
        } catch (IOException e) {
            AppLogger.logError("ExportCsvThread", e.getMessage());
            if (listener != null) {
                listener.onRightButtonClick();
            }
        } finally {
            cleanUp();
        }
        AppLogger.logDebug("ExportCsvThread","[run] PERFORMANCE:" + String.valueOf(System.currentTimeMillis() - startTime));
    }

    /**
     * All three callbacks are called on the export thread.
     */
    public interface ExportListener {
        void onProgress(int current, int max);
        void onFinished(String fileName);
        void onRightButtonClick();
    }

    /**
     * Maps the stored swing code 0..7 to the label written in the swing_type column.
     */
    private enum SwingType {
        ForehandStroke(0, "FOREHAND_SPIN_FLAT"),
        ForehandSlice(1, "FOREHAND_SLICE"),
        ForehandVolley(2, "FOREHAND_VOLLEY"),
        BackhandStroke(3, "BACKHAND_SPIN_FLAT"),
        BackhandSlice(4, "BACKHAND_SLICE"),
        BackhandVolley(5, "BACKHAND_VOLLEY"),
        OverhandSmash(6, "SMASH"),
        OverhandServe(7, "SERVE"),
        ;
        int code;
        String label;
        SwingType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * A linear search over the constants that returns null for an unknown code; collectRows
         * relies on that null to skip the shot.
         */
        static SwingType fromCode(int code) {
            SwingType ret = null;
            for (SwingType s : SwingType.values()) {
                if (s.code == code) {
                    ret = s;
                    break;
                }
            }
            return ret;
        }
    }

    @SuppressWarnings("rawtypes")
    private class CsvRow implements Comparable {
        long timestamp;
        String displayTime = "";
        String manufacturer = "";
        String racketName = "";
        String swingType = "";
        String impactPosition = "";
        String ballSpeed = "";
        String ballSpin = "";
        String swingSpeed = "";
        String tagId = "";
        String videoFilename = "";

        /**
         * Uses explicit comparisons instead of subtracting the longs, which could overflow an int
         * result.
         */
        public int compareByTimestamp(CsvRow another) {
            if (timestamp < another.timestamp) {
                return -1;
            }
            if (timestamp == another.timestamp) {
                return 0;
            }
            return 1;
        }

        /**
         * Writes ten quoted fields in header order. The raw timestamp is used only for sorting,
         * and the first column is displayTime.
         */
        String toCsvLine() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\"").append(displayTime).append("\",");
            stringBuilder.append("\"").append(manufacturer).append("\",");
            stringBuilder.append("\"").append(racketName).append("\",");
            stringBuilder.append("\"").append(swingType).append("\",");
            stringBuilder.append("\"").append(impactPosition).append("\",");
            stringBuilder.append("\"").append(ballSpeed).append("\",");
            stringBuilder.append("\"").append(ballSpin).append("\",");
            stringBuilder.append("\"").append(swingSpeed).append("\",");
            stringBuilder.append("\"").append(tagId).append("\",");
            stringBuilder.append("\"").append(videoFilename).append("\"");
            return stringBuilder.toString();
        }

        /**
         * The cast requires that only CsvRow objects are compared, which holds for the list built
         * in collectRows.
         */
        @Override public int compareTo(Object another) {
            return compareByTimestamp((CsvRow) another);
        }
    }
}
