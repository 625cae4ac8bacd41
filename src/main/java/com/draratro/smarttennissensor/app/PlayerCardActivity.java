/*
 * Builds a shareable player card. The user picks one of four templates in an action-bar spinner
 * and supplies a photo from PlayerCardCameraActivity or the system picker, while
 * PlayerCardFragment previews and saves the card. A picked image may first be copied into a temp
 * folder; the system crop activity then writes a square JPEG whose Uri is kept in cropUri until
 * the crop result returns. When the fragment reports a saved photo, it is sent with ACTION_SEND,
 * and the activity finishes once sharing returns. Temp copies are cleared on create, after each
 * crop and after sharing; the crop file is removed after sharing and on destroy.
 */
package com.draratro.smarttennissensor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.fragment.PlayerCardFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.SensorStatusBarActivity;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.MediaScanUtil;
import com.draratro.smarttennissensor.view.util.FontUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PlayerCardActivity extends SensorStatusBarActivity implements PlayerCardFragment.PlayerCardListener {

    private static final String TAG = "PlayerCardActivity";
    private static final String CROP_DIR_NAME = "crop";
    /**
     * Request codes that onActivityResult routes on; they must stay distinct, and the camera code
     * is public.
     */
    private static final int ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE = 1;
    private static final int ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE_UP4 = 2;
    private static final int ACTIVITY_INTENT_REQUEST_CODE_CROP = 3;
    private static final int ACTIVITY_INTENT_REQUEST_CODE_SHARE = 4;
    public static final int CAMERA_INTENT_REQUEST_CODE_PLAYER_CARD = 5;
    /**
     * Used for both output size and aspect ratio, so the crop is a 380 by 380 square.
     */
    private final int cropSize = 380;
    /**
     * Output file of the current or last crop; at most one exists, because startCrop deletes the
     * previous one.
     */
    private Uri cropUri = null;

    private Spinner templateSpinner;
    private TemplateAdapter templateAdapter;
    /**
     * Date strings from the launching intent, passed to both the card fragment and the camera
     * activity; null when the extra is absent.
     */
    private String year;
    private String month;
    private String day;

    /**
     * Folder for copies of picked images; set in onCreate before any use.
     */
    private String tempDirPath;
    PlayerCardFragment cardFragment;

    /**
     * Deletes each file directly inside tempDirPath and tells the media scanner about it. Does
     * nothing when the path is unset or is not a directory, and does not descend into subfolders.
     */
    private void dismissCancelDialog() {
        AppLogger.logDebug(TAG, "[deleteTempFile] called.");
        File dir;
        if (tempDirPath != null && ((dir = new File(tempDirPath)).exists() && dir.isDirectory())) {
            File[] tmps = dir.listFiles();
            if (tmps != null) {
                File[] files = tmps;
                int count = tmps.length;

                for (int index = 0; index < count; ++index) {
                    File file = files[index];
                    if (file.exists()) {
                        file.delete();
                        MediaScanUtil.scanDelete(this.getApplicationContext(), file.getPath());
                    }
                }
            }
        }

    }

    /**
     * Plain OK dialog with no callback, shown when the device has no camera; the activity stays
     * open.
     */
    private void cancelSync() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        String msg = this.getResources().getString(R.string.video_not_use_camera);
        dialog.setMessage(msg);
        dialog.setPositiveResource(R.string.common_ok);
        dialog.showDialog(this.getSupportFragmentManager());
    }

    /**
     * Copies the content at uri into a new, uniquely named .jpg in tempDirPath, clearing the
     * folder first so only the newest copy remains. Returns the copy's path, or null on an
     * IOException.
     */
    private String saveUriToTempFile(Uri uri) {

        String ret = null;

        dismissCancelDialog();

        FileOutputStream out = null;
        BufferedInputStream input = null;
        try {
            FileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();

            File dir = new File(tempDirPath);
            dir.mkdirs();
            File tmp = new File(dir,AppPaths.createUniqueFileName(getApplicationContext(),tempDirPath,".jpg"));
            input = new BufferedInputStream(new FileInputStream(fd));
            out = new FileOutputStream(tmp);

            byte[] buff = new byte[4096];
            int len = 0;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while(true) {
                len = input.read(buff);
                if(len <= 0) {
                    break;
                }
                out.write(buff, 0 ,len);
            }
            out.flush();
            ret = tmp.getPath();
        } catch (IOException e) {
        } finally {
            try{
                if(out != null) out.close();
                if(input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Launches the system crop activity on uri and records the new output file in cropUri, so the
     * CROP branch of onActivityResult can read it.
     */
    private void startCrop(Uri uri) {
        AppLogger.logDebug(TAG, "called requestCrop() : " + uri.toString());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("outputX", cropSize);
        intent.putExtra("outputY", cropSize);
        intent.putExtra("aspectX", cropSize);
        intent.putExtra("aspectY", cropSize);
        intent.putExtra("crop", true);
        intent.putExtra("scaleUpIfNeeded",true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        File outputFile;
        File dir = new File(AppPaths.getPlayerCardTempDir(this.getApplicationContext()));
        dir.mkdirs();
        // Removes the previous crop output so only one crop file is kept.
        if(cropUri != null) {
            outputFile = new File(cropUri.getPath());
            outputFile.delete();
        }

        outputFile = new File(dir,AppPaths.createUniqueFileName(PlayerCardActivity.this,dir.getPath(),".jpg"));//JPEG
        cropUri = Uri.fromFile(outputFile);
        // The crop app writes its result to this file Uri.
        intent.putExtra("output", cropUri);
        // Flag value 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the crop app read the
        // source uri.
        intent.addFlags(1);
        this.startActivityForResult(intent, ACTIVITY_INTENT_REQUEST_CODE_CROP);
    }

    /**
     * Makes a private copy of uri and returns a Uri for it. On API 24 and up this is a
     * FileProvider content Uri, because file Uris handed to other apps throw
     * FileUriExposedException there; below that it is a plain file Uri.
     */
    public Uri toShareableUri(Uri uri) {
        String tempFile = saveUriToTempFile(uri);
        // If saving failed, tempFile is null and no uri is returned.
        if (tempFile == null) {
            return null;
        }
        File fileTemp = new File(tempFile);
        Uri ret = null;
        if (Build.VERSION.SDK_INT >= 24) {
            ret = FileProvider.getUriForFile(this.getApplicationContext(), "com.draratro.smarttennissensor.provider", fileTemp);
        } else {
            ret = Uri.fromFile(fileTemp);
        }
        return ret;
    }


/* Communication with PlayerCardFragment */

    @Override
    public void onPhotoSaved(Uri imageUri) {
        AppLogger.logDebug(TAG, "[onOverlayImage] imageUri="+imageUri);
        // Buttons stay disabled while sharing runs; onResume enables them again.
        if(cardFragment != null){
            cardFragment.disableButtons();
        }

        // Upload log
        ServerAccessManager.getInstance(getApplicationContext()).uploadShareType();

        Uri inetntUri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            inetntUri = FileProvider.getUriForFile(this, "com.draratro.smarttennissensor.provider", new File(imageUri.getPath()));
        } else {
            inetntUri = imageUri;
        }

        // The result comes back under the SHARE code, which finishes the activity and clears the
        // temp and crop files.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpg");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.photo_share_text));
        share.putExtra(Intent.EXTRA_STREAM, inetntUri);
        this.startActivityForResult(share, ACTIVITY_INTENT_REQUEST_CODE_SHARE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.logDebug(TAG, "called onActivityResult() , requestCode : " + requestCode + " , resultCode : " + resultCode);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                // ACTION_GET_CONTENT result: the picked Uri goes straight to the crop activity.
                case ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE:
                    startCrop(data.getData());
                    break;
                // ACTION_OPEN_DOCUMENT result: the image is copied and exposed through
                // toShareableUri first; if copying fails, nothing is cropped.
                case ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE_UP4:
                    Uri shareableUri = toShareableUri(data.getData());
                    if (shareableUri != null) {
                        startCrop(shareableUri);
                    }
                    break;
                // Shows the cropped file, then deletes the temp copy it was made from; the crop
                // file itself is kept until sharing or destroy.
                case ACTIVITY_INTENT_REQUEST_CODE_CROP:
                    cardFragment.setPreviewImage(cropUri.getPath());
                    dismissCancelDialog();
                    break;
                // Finishes only on RESULT_OK; the cleanup below runs whatever result sharing
                // returns.
                case ACTIVITY_INTENT_REQUEST_CODE_SHARE:
                    finish();
                    break;
                case CAMERA_INTENT_REQUEST_CODE_PLAYER_CARD:
                    // Select the template selected in camera
                    int selectedTemplateId = data.getIntExtra("KEY_TEMPLATE_TYPE", 0);
                    // The template id is used as the spinner position. This works because the
                    // adapter adds ids 0 to 3 in order; a missing extra falls back to the first
                    // template. Moving to a new position also fires onItemSelected, which forwards
                    // the id to the fragment.
                    templateSpinner.setSelection(selectedTemplateId);
                    // Set preview image
                    String filePath = data.getStringExtra("KEY_CAMERA_IMAGE_PATH");
                    cardFragment.setPreviewImage(filePath);
                    break;
                default:
                    AppLogger.logError(TAG, "onActivityResult : requestCode is invalid.");
                    break;
            }
        }
        // remove the crop file & tmp file
        if(requestCode == ACTIVITY_INTENT_REQUEST_CODE_SHARE) {
            dismissCancelDialog();
            if (cropUri != null) {
                new File(cropUri.getPath()).delete();
                cropUri = null;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen with the action bar overlaying the content
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // requestWindowFeature must be called before any content is set, so all window setup comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Setup tempdir and delete file
        tempDirPath = AppPaths.getTempDir(this) + CROP_DIR_NAME;
        // Clears copies left over from an earlier run.
        dismissCancelDialog();
        // Themed context so the spinner matches the action bar style.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.AriakeActionBarTheme);
        templateSpinner = new Spinner(wrapper);
        templateAdapter = new TemplateAdapter(this);
        templateSpinner.setAdapter(templateAdapter);
        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the id from the selected item rather than using the position. cardFragment
                // is assigned later in onCreate, before any user selection can arrive.
                TemplateAdapter.TemplateItem item = (TemplateAdapter.TemplateItem) templateSpinner.getSelectedItem();
                cardFragment.selectTemplate(item.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Installs the spinner as the action bar's custom view.
        getSupportActionBar().setCustomView(templateSpinner);

        cardFragment = new PlayerCardFragment();
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        year = intent.getStringExtra("Year");
        month = intent.getStringExtra("Month");
        day = intent.getStringExtra("Day");
        bundle.putString("Year", year);
        bundle.putString("Month", month);
        bundle.putString("Day", day);
        // The action bar height is passed along because the bar overlays the full-screen content.
        bundle.putInt("KEY_ACTIONBAR_HEIGHT", getActionBarHeight());
        cardFragment.setArguments(bundle);
        setContent2(cardFragment);

        // Upload log
        ServerAccessManager.getInstance(getApplicationContext()).uploadCurrentPrevious("PhotoShare", " ");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove crop file
        if (cropUri != null) {
            new File(cropUri.getPath()).delete();
            cropUri = null;
        }
    }

    @Override
    protected void onResume(){
        // Re-enables the buttons that were disabled before the camera, picker or share intent was
        // launched.
        super.onResume();
        if (cardFragment!=null) {
            cardFragment.enableButtons();
        }
    }

    @Override
    public void onLeftButtonClick() {
        AppLogger.logDebug(TAG, "onCameraButtonClick");
        boolean isCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!isCamera) {
            this.cancelSync();
        } else {
            if (cardFragment!=null) {
                cardFragment.disableButtons();
            }
            
            Intent i = new Intent(this.getApplicationContext(), PlayerCardCameraActivity.class);
            i.putExtra("Year", year);
            i.putExtra("Month", month);
            i.putExtra("Day", day);
            // Pass the template selected on the application
            i.putExtra("KEY_TEMPLATE_TYPE", ((TemplateAdapter.TemplateItem)templateSpinner.getSelectedItem()).id);
            this.startActivityForResult(i, CAMERA_INTENT_REQUEST_CODE_PLAYER_CARD);
        }
    }

    @Override
    public void onRightButtonClick() {
        AppLogger.logDebug(TAG, "onAlbumButtonClick");
        if (cardFragment!=null) {
            cardFragment.disableButtons();
        }

        Intent i = new Intent();
        i.setType("image/*");
        if (Build.VERSION.SDK_INT >= 19) {
            i.setAction(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            this.startActivityForResult(i, ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE_UP4);
        } else {
            i.setAction(Intent.ACTION_GET_CONTENT);
            this.startActivityForResult(i, ACTIVITY_INTENT_REQUEST_CODE_LOAD_IMAGE);
        }
    }

/* Communication with PlayerCardFragment-End */


    public class TemplateAdapter extends ArrayAdapter<PlayerCardActivity.TemplateAdapter.TemplateItem> {
        /**
         * Used to inflate rows and read resources.
         */
        Context context;

        public class TemplateItem {
            public int id;
            public String label;
            public TemplateItem(int id, String label) {
                super();
                this.id= id;
                this.label = label;
            }
        }

        /**
         * Adds the four templates with ids 0 to 3 in order, so each id equals its adapter
         * position; onActivityResult relies on this when it selects the spinner by id.
         */
        public TemplateAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            this.context = context;
            this.add(new TemplateItem(0, context.getResources().getString(R.string.photo_share_total_shots)));
            this.add(new TemplateItem(1, context.getResources().getString(R.string.photo_share_fastest_serve)));
            this.add(new TemplateItem(2, context.getResources().getString(R.string.photo_share_calories)));
            this.add(new TemplateItem(3, context.getResources().getString(R.string.photo_share_summary)));
        }

        /**
         * Shared by the closed spinner and its dropdown; reuses convertView when given and
         * restyles it on every call.
         */
        private View getTemplateView(int position, View convertView, boolean isDropDown) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setText(this.getItem(position).label);
            tv.setTextColor(this.context.getResources().getColor(R.color.black));
            tv.setTypeface(FontUtil.getTypeface(this.context, FontUtil.FontFace.ROMAN));
            int textSizeRes;
            // Dropdown rows get the title text size and a white background; the closed spinner
            // uses the spinner size on a single line.
            if(isDropDown) {
                textSizeRes = R.dimen.actionbar_textsize_title;
                view.setBackgroundColor(Color.WHITE);
            } else {
                textSizeRes = R.dimen.actionbar_textsize_spiner;
                tv.setSingleLine();
            }
            // getDimension already returns pixels, hence COMPLEX_UNIT_PX.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(textSizeRes));

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return this.getTemplateView(position, convertView, true);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            return this.getTemplateView(position, convertView, false);
        }
    }
}
