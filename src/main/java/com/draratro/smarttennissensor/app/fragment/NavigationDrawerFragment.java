/*
 * Builds the navigation drawer's view and relays its events to the hosting activity, which must
 * implement DrawerListener. The view holds a profile header (the profile's last name and a
 * circle-cropped picture) and one DrawerItemView per DrawerItem constant except ServerSync.
 * DataAccessManager change callbacks, registered from attach to detach, refresh the header.
 * Between onResume and onPause a Handler exists: sensor-service binder callbacks post messages to
 * it, and onServiceReady registers the status listener only while it is non-null. A
 * background-image flow runs camera or picker, then a crop activity, then stores the cropped path
 * in the profile and uploads it; the activity must call setUp before setDrawerEnabled.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.widget.DrawerItemView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements AriakeApplication.ServiceListener,
    DataAccessManager.DataChangedCallback {

  /**
   * Each constant carries its normal and disabled icon resources, its title resource and an
   * enabled flag; onCreateView adds item views in declaration order. Enum constants are single
   * shared instances, so writing the public fields affects every user of the constant.
   */
  public enum DrawerItem {

    TimeLine(R.drawable.drawer_activity_log_normal, R.drawable.drawer_activity_log_disable, R.string.drawer_title_home, true),
    MOVIES(R.drawable.drawer_video_normal, R.drawable.drawer_video_disable, R.string.drawer_title_video, true),
    Progress(R.drawable.drawer_progress_normal, R.drawable.drawer_progress_disable, R.string.drawer_title_progress, true),
    Web(R.drawable.drawer_web_normal, R.drawable.drawer_web_disable, R.string.drawer_title_web, true),
    ServerSync(R.drawable.drawer_server_sync_normal, R.drawable.drawer_server_sync_disable, R.string.drawer_title_server_sync, true),
    Support(R.drawable.drawer_support_normal, R.drawable.drawer_support_disable, R.string.drawer_title_support, true),
    Settings(R.drawable.drawer_settings_normal, R.drawable.drawer_settings_disable, R.string.drawer_title_settings, true);

    public int normalIconRes;
    public int disabledIconRes;
    public int titleRes;
    public boolean enabled;

    /**
     * 
     * @param normalIconRes
     *          Rescource ID of icon for normal.
     * @param disabledIconRes
     *          Rescource ID of icon for disabled.
     * @param titleRes
     *          Rescource ID of title.
     * @param enabled
     *          Initial state of enabling.
     */
    private DrawerItem(int normalIconRes, int disabledIconRes, int titleRes, boolean enabled) {
      this.normalIconRes = normalIconRes;
      this.disabledIconRes = disabledIconRes;
      this.titleRes = titleRes;
      this.enabled = enabled;
    }
  }

  /**
   * A callback interface that all activities containing this fragment must implement. This mechanism allows activities to be notified of item
   * selections.
   */
  public static interface DrawerListener {
    /**
     * Called when an item in the drawer is selected.
     */
    void onDrawerItemSelected(DrawerItem item);

    /**
     * Called when either the profile picture or the profile name view is tapped.
     */
    void onProfileClicked();
  }

  private final String TAG = "NavigationDrawerFragment";

  /**
   * Taken from the host activity in onAttach and cleared in onDetach; the click handlers call it
   * without a null check, so they rely on the fragment being attached.
   */
  private DrawerListener listener;
  /**
   * Assigned in onServiceReady and not reset here, so onPause can still use it to unregister the
   * status listener.
   */
  private IAriakeService sensorService;
  /**
   * Exists only from onResume to onPause; null means "not resumed". Binder callbacks drop events
   * while it is null, and onServiceReady and onPause touch it under synchronized(this).
   */
  private Handler handler;

  /**
   * Helper component that ties the action bar to the navigation drawer.
   */
  private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

  /**
   * Drawer layout.
   */
  private DrawerLayout drawerLayout;

  /**
   * updateOnlineState checks this for null before applying the guest/online highlight.
   */
  private DrawerItemView drawerItemAdapter; // To change item color

  private ImageView profileImage;
  private TextView profileName;
  /**
   * Reloaded by updateUserInfo; the crop result (request code 4) writes into it without a null
   * check, so a profile must have been loaded by then.
   */
  private PlayerProfile userProfile = null;
  /**
   * Keeps the uncropped picture; the image view shows a circle-cropped copy made from it.
   */
  private Bitmap profileBitmap = null;

  // Background of profile
  private ImageView profileBackgroundImage;
  private android.widget.PopupMenu backgroundMenu;
  /**
   * Set in onCreateView; camera output, crop output and deleteTempFiles all use it. File names are
   * appended by plain concatenation, so the path must already end with a separator.
   */
  private String tempDirPath = null;
  private Bitmap backgroundBitmap = null;

  /**
   * Output file handed to the camera app; read back when request code 1 returns.
   */
  private Uri cameraImageUri = null;
  /**
   * Output file handed to the crop activity; its path is stored in the profile when request code 4
   * returns.
   */
  private Uri cropImageUri = null;

  /**
   * Local copy of a document picked on KitKat or later; deleteTempFiles resets it to null.
   */
  private String pickedImagePath = null;

  /**
   * Returns a copy of the bitmap cropped to a circle.
   */
  private Bitmap circleCrop(Bitmap sourceBitmap) {
    // Draws an anti-aliased circle into a transparent bitmap of the same size, then draws the
    // source with SRC_IN so only pixels inside the circle keep their colour. Centre and radius use
    // integer halves of the size; for a 200x100 source the circle at (100,50) with radius 100 runs
    // past the top and bottom edges, so only the left and right sides come out rounded.
    Bitmap destBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(destBitmap);
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    canvas.drawCircle(sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, sourceBitmap.getWidth() / 2, paint);
    // SRC_IN keeps source pixels only where the destination (the circle) is opaque; everything
    // outside becomes transparent.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(sourceBitmap, rect, rect, paint);
    return destBitmap;
  }

  /**
   * Reads the profile again and fills the header. Because it writes to profileName and
   * profileImage, it must run after onCreateView has assigned them. It is called from onCreateView
   * and from onDataChanged.
   */
  private void updateUserInfo() {
    AppLogger.logDebug(TAG, "[updateUserInfo] called.");
    // Update UserProfile
    DataAccessManager manager = DataAccessManager.getInstance(getActivity());
    userProfile = manager.getProfile();

    if (userProfile != null) {
      // Update user's name.
      profileName.setText(userProfile.getLastName());
    }

    // Update user's image.
    profileBitmap = null;
    // The picture path comes from getPhoneNumber; a null profile, null path, missing file or
    // failed decode all fall through to the default drawable below.
    if (userProfile != null) {
      String picturePath = userProfile.getPhoneNumber();
      if (picturePath != null) {
        File pictureFile = new File(picturePath);

        // Decoding is attempted only for an existing regular file, so a directory or a stale path
        // is skipped.
        if (pictureFile.exists() && pictureFile.isFile()) {
          profileBitmap = BitmapFactory.decodeFile(picturePath);
        }
      }
    }

    if (profileBitmap == null) {
      profileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.drawer_profile_person_default);
    }
    profileImage.setImageBitmap(circleCrop(profileBitmap));
  }

  /**
   * 
   * Request cropping of image.
   * 
   */
  private void requestCrop(final Uri src) {
    AppLogger.logDebug(TAG, "[requestCrop] called. uri=" + src);
    // Uses the crop intent action; the result returns to onActivityResult with request code 4.
    Intent intent = new Intent("com.android.camera.action.CROP");
    int pictSizeXpx = getResources().getDimensionPixelSize(R.dimen.drawer_image_trim_width);
    int pictSizeYpx = getResources().getDimensionPixelSize(R.dimen.drawer_image_trim_height);
    AppLogger.logDebug(TAG, "[requestCrop] pictSizeXpx:" + pictSizeXpx);
    AppLogger.logDebug(TAG, "[requestCrop] pictSizeYpx:" + pictSizeYpx);

    intent.setDataAndType(src, "image/*");
    // Output size comes from dimension resources. The aspect extras get the same pixel values, so
    // the enforced ratio matches the output, e.g. 300x200 gives 3:2.
    intent.putExtra("outputX", pictSizeXpx);
    intent.putExtra("outputY", pictSizeYpx);
    intent.putExtra("aspectX", pictSizeXpx);
    intent.putExtra("aspectY", pictSizeYpx);
    intent.putExtra("crop", true);
    intent.putExtra("scaleUpIfNeeded", true);
    intent.putExtra("noFaceDetection", true);
    intent.putExtra("scale", true);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

    // Create a temp file
    new File(tempDirPath).mkdirs();
    // The timestamp has one-second resolution, so two crops within the same second get the same
    // name and the second overwrites the first.
    String fileName = createTimestampFileName();
    cropImageUri = Uri.fromFile(new File(tempDirPath + fileName));
    // The crop app writes its result to this file instead of returning data in the intent.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);

    startActivityForResult(intent, 4);
  }

  /**
   * Scans a media file.
   * 
   * 
   * @param filePath
   *          File path.
   */
  private void scanMediaFile(String filePath) {
    // Submits the file to the media scanner as image/jpeg through the application context; the
    // completion callback does nothing, so the scan result is not awaited.
    AppLogger.logDebug(TAG, "[createTempFile] called. path=" + filePath);

    String[] targetFiles = { filePath };
    String[] targetMimeTypes = { "image/jpeg" };

    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), targetFiles, targetMimeTypes,
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, Uri uri) {

          }
        });
  }

  /**
   * First clears the temp directory, then opens the URI read-only through the content resolver. It
   * copies the bytes in 1 KB chunks into a uniquely named .jpg in the background-picture directory
   * and returns the full path, or null on IOException.
   */
  private String saveImageFromUri(Uri srcUri) {
    AppLogger.logDebug(TAG, "[createTempFile] called. uri=" + srcUri);

    String imageFilePath = null;
    deleteTempFiles();

    BufferedInputStream in = null;
    FileOutputStream out = null;

    try {
      FileDescriptor fd = getActivity().getContentResolver().openFileDescriptor(srcUri, "r").getFileDescriptor();
      final String bgPictureDir = AppPaths.getCurrentProfileBgPictureDir(getActivity());
      final String fileName = AppPaths.createUniqueFileName(getActivity(), bgPictureDir, ".jpg");

      File dir = new File(bgPictureDir);
      if (dir != null) {
        dir.mkdirs();
      }

      out = new FileOutputStream(bgPictureDir + fileName);
      int len;
      byte buf[] = new byte[1024];
      in = new BufferedInputStream(new FileInputStream(fd));
      // read returns -1 at end of stream; with a 1024-byte buffer it never returns 0 before that,
      // so the loop copies every byte.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      out.flush();
      // The path is set only after the whole copy and flush succeed, so a failure part-way leaves
      // the result null.
      imageFilePath = (bgPictureDir + fileName);
    } catch (IOException e) {
      imageFilePath = null;
      AppLogger.logError("" + e.getMessage());
    } finally {
      // Both streams are closed in finally so they are released on every path; errors from close
      // are ignored.
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }

      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    return imageFilePath;
  }

  /**
   * Deletes temp files.
   */
  private void deleteTempFiles() {
    AppLogger.logDebug(TAG, "[deleteTempFile] called.");

    // If the directory does not exist, nothing is deleted, but pickedImagePath is still reset at
    // the end.
    File directory = new File(tempDirPath);

    // check if there is the target directory in local storage
    if (directory.exists() && directory.isDirectory()) {
      // get all files in local storage
      File[] tempFileList = directory.listFiles();

      // The stored background name is read once and compared against each file name, not its full
      // path. When the preference is absent it is null, equals returns false, and every file is
      // deleted.
      if (tempFileList != null && tempFileList.length > 0) {

        // read the stored background photo path
        String backgroundPhotoPref = AppPreferences.getStringPref(getActivity(),
            AppPreferences.PreferenceKey.PreferencesBackgroundPhotoPath, null);

        for (File tempFile : tempFileList) {

          // delete every file except the stored background photo
          if (tempFile.exists() && !tempFile.getName().equals(backgroundPhotoPref)) {
            if (tempFile.delete() == false) {
              AppLogger.logError(TAG, "[deleteTempFile] failed. targetFileName:" + tempFile.getName());
            }
          }
        }
      }
    }
    // Reset regardless of what was deleted, so later code sees no picked image.
    pickedImagePath = null;
  }

  /**
   * Opens image source.
   * 
   * @param imageSource
   *          Image source.
   */
  private void openImageSource(int imageSource) {
    // 0 opens the camera, 1 the gallery; any other value, such as -1 for an unmatched menu item,
    // does nothing.
    switch (imageSource) {
      case 0: // Camera
        new File(tempDirPath).mkdirs();
        // A unique name inside the temp directory; the file is created by the camera app when it
        // writes its output.
        String fileName = AppPaths.createUniqueFileName(getActivity(), tempDirPath, ".jpg");
        cameraImageUri = Uri.fromFile(new File(tempDirPath + fileName));
        Intent takeIntent = new Intent();
        takeIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(takeIntent, 1);
        break;
      case 1: // Gallery
        Intent choiceIntent = new Intent();
        choiceIntent.setType("image/*");
        // On KitKat and later the document picker is used (request 3), and its result is copied to
        // a local file before cropping. Older versions use GET_CONTENT (request 2), and that URI
        // goes straight to the crop activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          choiceIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
          choiceIntent.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(choiceIntent, 3);
        } else {
          choiceIntent.setAction(Intent.ACTION_GET_CONTENT);
          startActivityForResult(choiceIntent, 2);
        }
        break;
    }
  }

  /**
   * The Handler binds to the looper of the thread that creates it; onResume runs on the main
   * thread, so binder callbacks reach the UI there. Message 0 refreshes sensor state and 1 only
   * logs. Returning false lets Handler.handleMessage run afterwards.
   */
  private Handler createSensorHandler() {
    return new Handler(new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {

        switch (msg.what) {
          case 0: // sensor state changed
            updateSensorDrawerItemIcon();
            break;
          case 1: // sensor notification
            AppLogger.logDebug("NavigationDrawerFragment", "EV_SENSOR_NOTIFY");

            break;
          default:
            break;
        }

        return false;
      }

    });
  }

  private void updateOnlineState() {
    if (drawerItemAdapter != null) {
      // Highlighting is on for a signed-in account and off for a guest.
      drawerItemAdapter.applyHighlight(!AccountHelper.isGuest(getActivity().getApplicationContext()));
    }
  }

  private void updateSensorDrawerItemIcon() {
    // Skipped until onServiceReady has supplied the service.
    if (sensorService != null) {
      try {
        sensorService.isActive();
      } catch (RemoteException e) {
        AppLogger.logError(TAG, "[updateSensorDrawerItemIcon] Exception occur in isSensorOnline");
      }
    }
  }

  /**
   * Binder callbacks run off the main thread, so each only posts a message. State and sensor-info
   * changes post what=0 and status changes post what=1; events arriving while paused (handler
   * null) are dropped.
   */
  private SensorStateListener sensorStateListener = new SensorStateListener.Stub() {
    @Override
    public void onStateChanged(int newState) {
      if (handler != null) {
        handler.obtainMessage(0).sendToTarget();
      }
    }

    @Override
    public void onSensorInfoUpdated(SensorInfo info) {
      if (handler != null) {
        handler.obtainMessage(0).sendToTarget();
      }
    }

    @Override
    public void onStatusChanged(int newStatus) {
      if (handler != null) {
        handler.obtainMessage(1).sendToTarget();
      }
    }
  };

  /**
   * Creates TimeStamped file name.
   * 
   * @return FileName.
   */
  private String createTimestampFileName() {

    // Seconds since the epoch plus ".jpg", e.g. 1234567890123 ms gives "1234567890.jpg".
    return String.valueOf(System.currentTimeMillis() / 1000L) + ".jpg";
  }

  @Override
  public void onDataChanged(int type) {
    AppLogger.logDebug(TAG, "[onUpdateData] called.");
    // Only change type 0 refreshes the profile header; other types are ignored.
    if (type == 0) {
      updateUserInfo();
    }
  }

  /**
   * Set up
   * 
   * @param activity
   *          Target activity that uses this class.
   * @param fragmentId
   *          The layout that shows the drawer.
   * @param drawerLayout
   *          The layout of drawer.
   */
  public void setUp(Activity activity, int fragmentId, DrawerLayout drawerLayout) {
    // Must be called by the host activity before setDrawerEnabled, which uses drawerToggle without
    // a null check. onConfigurationChanged and onOptionsItemSelected skip their toggle handling
    // until this has run.
    AppLogger.logDebug(TAG, "[setUp] called.");
    final Context context = activity.getApplicationContext();

    this.drawerLayout = drawerLayout;

    // Both accessibility descriptions use R.string.nul. Opening the drawer once sets
    // InformDrawerPresenceFlag to false, and nothing in this class sets it back.
    drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(activity, this.drawerLayout, R.string.nul, R.string.nul) {
      @Override
      public void onDrawerClosed(View drawerView) {
      }

      @Override
      public void onDrawerOpened(View drawerView) {
        // Stop informing the user about the drawer
        AppPreferences.putBooleanPref(context, AppPreferences.PreferenceKey.InformDrawerPresenceFlag, false);
      }
    };

    // Deferred until the drawer layout has been laid out
    this.drawerLayout.post(new Runnable() {
      @Override
      public void run() {
        drawerToggle.syncState();
      }
    });

    // Set the drawer toggle as the DrawerListener
    this.drawerLayout.setDrawerListener(drawerToggle);
  }

  @Override
  public void onServiceReady(IAriakeService service) {
    // Stored before the lock so onPause can unregister later even when registration is skipped
    // below.
    sensorService = service;

    // Shares the lock with onPause. Registration happens only while the handler exists, so a
    // listener is never added after onPause has torn it down.
    synchronized (this) {
      if (handler != null) {
        try {
          sensorService.addStatusListener(sensorStateListener);
          // Posts an immediate state refresh instead of waiting for the first callback.
          handler.obtainMessage(0).sendToTarget();
        } catch (RemoteException e) {
          AppLogger.logError(TAG, "[onServiceConnected] Exception occurs in addSensorStateListener.");
        }
      }
    }

  }

  public void setDrawerEnabled(boolean enabled) {
    drawerToggle.setDrawerIndicatorEnabled(enabled);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needed so this fragment receives onOptionsItemSelected for the home button.
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    AppLogger.logDebug(TAG, "[onActivityResult] requestCode=" + requestCode + ", resultCode:" + resultCode);
    // Cancelled or failed results are ignored. The chain is: 1 (camera) then scan and crop; 2
    // (older picker) then crop; 3 (document picker) then copy and crop; 4 (crop done) then store,
    // persist, clean up and upload.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 2) { // image chosen before KitKat
        requestCrop(data.getData());
      } else if (requestCode == 4) { // cropped image
        AppLogger.logDebug(TAG, "mCropPhotoUri.getPath() : " + cropImageUri.getPath());
        // The cropped file path is stored through setEmailAddress and then saved with
        // onUpdateData.
        userProfile.setEmailAddress(cropImageUri.getPath());
        DataAccessManager manager = DataAccessManager.getInstance(getActivity());
        manager.onUpdateData(userProfile, null, null);
        // Runs after the profile update; it removes every file in the temp directory whose name
        // differs from the stored background preference.
        deleteTempFiles();

        ServerAccessManager.getInstance(getActivity()).uploadCurrentPrevious("SaveProfileBGImage", " ");

      } else if (requestCode == 1) { // photo taken
        if (resultCode == Activity.RESULT_OK) {
          scanMediaFile(cameraImageUri.getPath()); // Make it visible in the gallery
          requestCrop(cameraImageUri);
        }
      } else if (requestCode == 3) { // image chosen on KitKat or later
        if (resultCode == Activity.RESULT_OK) {
          pickedImagePath = saveImageFromUri(data.getData());
          if (pickedImagePath != null) {
            requestCrop(Uri.fromFile(new File(pickedImagePath)));
          }
        }
      } else {
        AppLogger.logError(TAG, "[onActivityResult] invalid requestCode : " + requestCode);
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    AppLogger.logDebug(TAG, "[onAttach] called.");
    super.onAttach(activity);
    // Throws ClassCastException if the activity does not implement DrawerListener.
    listener = (DrawerListener) activity;

    DataAccessManager accessor = DataAccessManager.getInstance(activity);
    // Paired with removeDataChangedCallback in onDetach so the manager stops calling a detached
    // fragment.
    accessor.addDataChangedCallback(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    AppLogger.logDebug(TAG, "[onConfigurationChanged] called.");

    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggls
    if (drawerToggle != null) {
      // The toggle must see configuration changes to keep its indicator in sync.
      drawerToggle.onConfigurationChanged(newConfig);
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching to the container; the layout's root must be a LinearLayout or the
    // cast fails.
    LinearLayout drawerViewGroup = (LinearLayout) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

    /* Temp dir for BackGround */
    tempDirPath = AppPaths.getCurrentProfileBgPictureDir(getActivity());

    profileBackgroundImage = (ImageView) drawerViewGroup.findViewById(R.id.drawer_profile_background_image);
    profileBackgroundImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

    // Suppresses the click sound for the background image.
    profileBackgroundImage.setSoundEffectsEnabled(false);

    // Create background image menu.
    backgroundMenu = new PopupMenu(getActivity(), profileBackgroundImage);
    backgroundMenu.getMenuInflater().inflate(R.menu.drawer_background_popup, backgroundMenu.getMenu());
    backgroundMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Choosing any menu entry also clears the drawer-presence hint flag.
        AppPreferences.putBooleanPref(getActivity(), AppPreferences.PreferenceKey.InformDrawerPresenceFlag, false);
        // -1 covers any unlisted menu item, and openImageSource treats it as a no-op.
        int imageSource = -1;
        switch (item.getItemId()) {
          case R.id.drawer_background_take_photo:
            imageSource = 0;
            break;
          case R.id.drawer_background_choose_image:
            imageSource = 1;
            break;
        }

        openImageSource(imageSource);

        return false;
      }
    });

    /* end temp dir for BackGround */

    profileImage = (ImageView) drawerViewGroup.findViewById(R.id.drawer_photo);
    profileImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onProfileClicked();
      }
    });
    profileName = (TextView) drawerViewGroup.findViewById(R.id.drawer_profile_name);
    profileName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onProfileClicked();
      }
    });

    // Get User's info and set to each view.
    updateUserInfo();

    // Drawer entries are added to this container below the header.
    LinearLayout itemContainer = (LinearLayout) drawerViewGroup.findViewById(R.id.drawer_item_container);

    // A view and click listener are built for every constant, but the switch below skips adding
    // ServerSync.
    for (DrawerItem item : DrawerItem.values()) {
      DrawerItemView itemView = new DrawerItemView(getActivity(), item);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DrawerItemView itemView = (DrawerItemView) v;
          // The item is read from the clicked view, not captured from the loop, so one listener
          // shape serves every entry.
          NavigationDrawerFragment.DrawerItem sItem = itemView.getItem();
          listener.onDrawerItemSelected(sItem);
        }
      });

      switch (item) {
        case ServerSync:
          // Not shown in the drawer
          break;
        default:
          itemContainer.addView(itemView);
          break;
      }
    }
    return drawerViewGroup;
  }

  @Override
  public void onDetach() {
    AppLogger.logDebug(TAG, "[onDetach] called.");
    super.onDetach();
    listener = null;

    DataAccessManager accessor = DataAccessManager.getInstance(getActivity());
    // Unregisters the callback added in onAttach.
    accessor.removeDataChangedCallback(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    AppLogger.logDebug(TAG, "[onOptionsItemSelected] called.");
    // The home button toggles the drawer while the indicator is shown and otherwise acts as Back;
    // either way the event is consumed.
    if (drawerToggle != null && item.getItemId() == android.R.id.home) {
      if (drawerToggle.isDrawerIndicatorEnabled()) {
        drawerToggle.onOptionsItemSelected(item);
      } else
      // Back operation
      {
        getActivity().onBackPressed();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Removing the service listener, clearing pending messages and nulling the handler under the
    // lock stops any queued or late callback from reaching a paused fragment.
    synchronized (this) {
      ((AriakeApplication) getActivity().getApplication()).removeServiceListener(this);
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }

    // Unregistered after the handler is gone, so callbacks arriving in between are dropped by the
    // null check.
    if (sensorService != null) {
      try {
        sensorService.removeStatusListener(sensorStateListener);
      } catch (RemoteException e) {
        AppLogger.logError(TAG, "[onPause] Exception occurs in removeSensorStateListener");
      }
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh handler each resume, created before service registration so onServiceReady sees it
    // non-null.
    handler = createSensorHandler();
    ((AriakeApplication) getActivity().getApplication()).addServiceListener(this);
    updateOnlineState();
  }
}
