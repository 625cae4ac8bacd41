/*
 * Shows the videos and motion-shot photos of one sample-data day, reading them from that day's
 * directory in the sample set. newInstance stores the date in the arguments. onCreate turns that
 * date into datePath through SampleDataManager. The loader factories and directory getters all
 * build on datePath, so they rely on onCreate having run first. Opening a photo copies it to one
 * fixed temporary file and hands it to an external viewer, and onDestroy deletes that file.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.draratro.smarttennissensor.app.SampleDataPlayBackActivity;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.MotionShotEvent;
import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data.TimedRecord;
import com.draratro.smarttennissensor.data.VideoEvent;
import com.draratro.smarttennissensor.dataaccess.MotionShotLoader;
import com.draratro.smarttennissensor.dataaccess.VideoEventLoader;
import com.draratro.smarttennissensor.sampledata.SampleDataManager;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SampleDataDayMediaFragment extends DayOverViewMediaFragment {
    /**
     * Day directory returned by SampleDataManager.getDayDirByDate; it is set in onCreate and
     * joined to subfolder names by plain string concatenation.
     */
    private String datePath;

    /**
     * The keys year, month and day must match the ones onCreate reads; month is passed unchanged
     * to getDayDirByDate.
     */
    public static SampleDataDayMediaFragment newInstance(int year, int month, int day)
    {
        SampleDataDayMediaFragment instance = new SampleDataDayMediaFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The year and time range are not consulted, because the sample loader reads everything under
     * datePath. The fully qualified name picks the sampledata VideoEventLoader rather than the
     * imported dataaccess type used as the return type.
     */
    @Override
    protected VideoEventLoader createVideoLoader(int year, long start, long end) {
        return new com.draratro.smarttennissensor.sampledata.VideoEventLoader(getActivity(), datePath);
    }

    /**
     * For example, a datePath of d/ gives d/Movie/.thumb/.
     */
    @Override
    protected String getThumbDir(Context context) {
        return this.getVideoDir(context) + ".thumb/";
    }

    /**
     * Loads every shot of the UTC calendar day that contains tr's start and keeps those whose
     * impact id lies between tr's start and end, both ends inclusive. For example, with start 1000
     * and end 2000, impacts 1000 and 2000 are kept and 2001 is not. A null shot list gives an
     * empty result.
     */
    @Override
    protected List<ShotData> getShotData(TimedRecord tr) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(tr.getStartTime());
        List<ShotData> shots = SampleDataManager.getInstance(getActivity()).getShots(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        List<ShotData> ret = new ArrayList();

        if (shots != null) {
            for (ShotData shot : shots) {
                if ((tr.getStartTime() <= shot.getImpactId()) &&
                        (shot.getImpactId() <= tr.getEndTime())) {
                    ret.add(shot);
                }
            }
        }

        return ret;
    }

    /**
     * Copies the motion-shot file into SampleDataMotionShotTmp.jpeg under the user sample-data
     * directory and opens that copy with an ACTION_VIEW intent. The same name is reused, so each
     * call overwrites the previous copy.
     */
    @Override
    protected void openPhoto(MotionShotEvent motionShot) {
        InputStream in = null;
        OutputStream out = null;

        File appCacheDir = new File(AppPaths.getUserSampleDataDir(getActivity()));
        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }

        File tmpFile = new File(appCacheDir.getAbsolutePath(), "SampleDataMotionShotTmp.jpeg");

        File canonical = new File(this.getMotionShotDir(this.getContext()), motionShot.getFilePath());

        try {
            in = new FileInputStream(canonical);
            out = new FileOutputStream(tmpFile);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // On success the streams are closed and set to null, so the finally block only closes
            // what an exception left open.
            in.close();
            in = null;

            out.close();
            out = null;

        } catch (IOException e) {
            // The IOException is only printed, and the method still goes on to open tmpFile if it
            // exists, which may then hold a partial or earlier copy.
            e.printStackTrace();
        } finally {
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ( out != null ) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only an existing copy is opened, so a failed copy with no earlier temporary file ends
        // without starting any activity.
        if  (  tmpFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(tmpFile);
            if (Build.VERSION.SDK_INT >= 24)  {
                File f = new File(uri.getPath());
                uri = FileProvider.getUriForFile(getActivity().getApplicationContext() ,
                        "com.draratro.smarttennissensor.provider" , f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.setDataAndType(uri, "image/png");
            this.startActivity(intent);
        }
    }

    @Override
    protected void startPlayBack(VideoEvent vev) {
        Intent playBackIntent = new Intent(getActivity(), SampleDataPlayBackActivity.class);

        IVideoEvent iev = new IVideoEvent(datePath, vev);
        playBackIntent.putExtra("video", iev);
        playBackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(playBackIntent);
    }

    @Override
    protected MotionShotLoader createMotionShotLoader(int year, long start, long end) {
        return new com.draratro.smarttennissensor.sampledata.MotionShotEventLoader(getActivity(), datePath);
    }

    @Override
    protected String getVideoDir(Context context) {
        // datePath must end with a separator for Movie to become its subfolder; getThumbDir builds
        // on this value.
        return this.datePath + "Movie" + "/";
    }

    @Override
    protected String getMotionShotDir(Context context) {
        return this.datePath + "MotionShot" + "/";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.hideMenus();

        Bundle args = getArguments();
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");
        // Resolves the day directory once; every loader and directory getter in this class depends
        // on it.
        this.datePath = SampleDataManager.getInstance(getActivity()).getDayDirByDate(year, month, day);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the temporary photo copy made by openPhoto, using the same directory and file
        // name.
        File appCacheDir = new File(AppPaths.getUserSampleDataDir(getActivity()));
        if (appCacheDir.exists()) {
            File tmpFile = new File(appCacheDir.getAbsolutePath(), "SampleDataMotionShotTmp.jpeg");
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }
}
