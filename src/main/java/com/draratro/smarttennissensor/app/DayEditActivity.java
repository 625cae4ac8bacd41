package com.draratro.smarttennissensor.app;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.data.DayMeta;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Edits a day's notes and background photo. Extras "Year", "Month" (0-based), "Day" and
 * "Picture Url" (the day's current picture: a file path or a built-in tile key).
 */
public class DayEditActivity extends SensorStatusBarActivity {

    private static final int REQUEST_PICTURE = 1;

    private int year;
    private int month;
    private int day;
    private ImageView pictureView;
    private EditText notesText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.day_edit_title);
        year = getIntent().getIntExtra("Year", 1970);
        month = getIntent().getIntExtra("Month", 0);
        day = getIntent().getIntExtra("Day", 1);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pictureView = new ImageView(this);
        pictureView.setAdjustViewBounds(true);
        pictureView.setMinimumHeight((int) getResources().getDimension(R.dimen.timeline_item_day_height));
        showPicture(getIntent().getStringExtra("Picture Url"));
        // Tapping the picture chooses another one.
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICTURE);
            }
        });
        layout.addView(pictureView);

        notesText = new EditText(this);
        notesText.setHint(R.string.day_over_view_notes_comment_title);
        DayMeta meta = DataAccessManager.getInstance(this).getDayMeta(year, month, day);
        if (meta != null) {
            notesText.setText(meta.getComment());
        }
        layout.addView(notesText);

        Button saveButton = new Button(this);
        saveButton.setText(R.string.common_ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNotes(notesText.getText().toString());
                finish();
            }
        });
        layout.addView(saveButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        addContentView(scrollView);
    }

    private void showPicture(String url) {
        if (DayMeta.isResourceKey(url)) {
            DayMeta.CourtSurfaceInfo info = DayMeta.CourtSurfaceInfo.fromKey(url);
            if (info != null) {
                pictureView.setImageResource(info.iconRes);
            }
        } else if (!DayMeta.isEmptyPath(url)) {
            pictureView.setImageBitmap(BitmapFactory.decodeFile(url));
        }
    }

    /** Saves the notes into the day's record, creating it for a day without one. */
    private void saveNotes(String notes) {
        DataAccessManager dm = DataAccessManager.getInstance(this);
        DayMeta meta = dm.getDayMeta(year, month, day);
        if (meta == null) {
            meta = new DayMeta();
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(year, month, day);
            meta.setDate(utc.getTimeInMillis());
        }
        meta.setComment(notes);
        meta.setCommentDirty(true);
        dm.saveDayMetaRecord(meta);
    }

    /** Copies the chosen picture into the user's picture folder and makes it the day's photo. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        File dir = new File(AppPaths.getCurrentPictureDir(this));
        dir.mkdirs();
        File file = new File(dir, "day_" + year + "_" + (month + 1) + "_" + day + "_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            AppLogger.logError("DayEdit", "picture copy failed: " + e.getMessage());
            return;
        }
        DataAccessManager.getInstance(this).saveDayMeta(year, month, day, file.getPath());
        showPicture(file.getPath());
    }
}
