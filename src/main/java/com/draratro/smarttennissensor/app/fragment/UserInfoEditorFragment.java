/*
 * Lets the user edit a player profile on one scrolling screen: photo, nickname, birth date,
 * weight, height, gender, country, area of residence and dominant hand. Changes are written into a
 * shared PlayerProfile and passed, with the current photo bitmap, to the registered
 * OnUserInfoChangedListener. onCreateView picks the profile (set from outside, loaded through
 * DataAccessManager, or created fresh in setup mode), fills the views and wires this fragment in
 * as click, text and menu listener. Taps open DialogBuilder dialogs whose results return through
 * the listener interfaces, tagged with mode constants that route them to setters. Photos go from
 * the camera or the document picker through the system crop activity, with request codes tying
 * each onActivityResult call to its step.
 */
package com.draratro.smarttennissensor.app.fragment;

import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment.DialogCallback;
import com.draratro.smarttennissensor.app.dialog.DatePickerDialog;
import com.draratro.smarttennissensor.app.dialog.DatePickerDialog.DateSetListener;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.app.dialog.FeetInchPickerDialog;
import com.draratro.smarttennissensor.app.dialog.FeetInchPickerDialog.FeetInchListener;
import com.draratro.smarttennissensor.app.dialog.NumberPickerDialog;
import com.draratro.smarttennissensor.app.dialog.NumberPickerDialog.NumberPickerListener;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment;
import com.draratro.smarttennissensor.app.dialog.SingleChoiceDialogFragment.ChoiceSelectListener;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment;
import com.draratro.smarttennissensor.app.setup.AlertDialogFragment.AlertDialogListener;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.Country.DistanceUnit;
import com.draratro.smarttennissensor.data.Country.WeightUnit;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.PlayerProfile.GenderType;
import com.draratro.smarttennissensor.data.PlayerProfile.HandPreference;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.BirthDate;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.DateFormatter;
import com.draratro.smarttennissensor.util.UnitConverter;
import com.draratro.smarttennissensor.view.parts.AriakeTextView;
import com.draratro.smarttennissensor.view.util.FontUtil;
import com.draratro.smarttennissensor.view.util.FontUtil.FontFace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;

/**
 * The fragment itself implements every listener interface it needs, so the views, the pop-up menu
 * and all DialogBuilder dialogs report straight back to its own methods.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class UserInfoEditorFragment extends Fragment implements TextWatcher, OnClickListener, OnMenuItemClickListener,
        DialogCallback, ChoiceSelectListener, DateSetListener, FeetInchListener,
        NumberPickerListener {

    /**
     * Receives the same profile object the editor mutates, plus the photo bitmap, which may be
     * null when no photo has been loaded or chosen.
     */
    public interface OnUserInfoChangedListener extends EventListener {
        void onUserInfoChanged(PlayerProfile profile, Bitmap photo);
    }

    /**
     * Intent action sent to the system crop activity by cropImage.
     */
    private static final String CROP_ACTION = "com.android.camera.action.CROP";

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     * GALLERY_REQUESTCODE is the ACTION_GET_CONTENT path and GALLERY_REQUESTCODE2 the
     * ACTION_OPEN_DOCUMENT path.
     */
    private static final int GALLERY_REQUESTCODE = 1;
    private static final int CROP_IMAGE = 2;
    private static final int CAMERA_REQUESTCODE = 3;
    private static final int GALLERY_REQUESTCODE2 = 4;
    /**
     * Codes passed to requestPermissions and checked in onRequestPermissionsResult to decide
     * whether to start the camera or the image picker.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 4;
    private static final int REQUEST_PERMISSION_STORAGE = 5;

    /**
     * Mode values handed to DialogBuilder and echoed back by the dialogs; onChoiceSelected and
     * onNumberSelected switch on them, while the date and feet/inch callbacks receive no mode.
     */
    private static final int UI_USER_INFO_DATEPICKER_MODE = 0;
    private static final int UI_USER_INFO_COUNTRY_MODE = 1;
    private static final int UI_USER_INFO_RESIDENCE_MODE = 2;
    private static final int UI_USER_INFO_HANDEDNESS_MODE = 3;
    private static final int UI_USER_INFO_WEIGHT_MODE = 4;
    private static final int UI_USER_INFO_HEIGHT_MODE = 5;
    private static final int UI_USER_INFO_HEIGHT_FEET_INCH_MODE = 6;

    private EditText nicknameEdit;
    private ImageView photoView;
    private RelativeLayout dateOfBirthArea;
    private AriakeTextView dateOfBirthText;
    private RelativeLayout weightArea;
    private AriakeTextView weightText;
    private RelativeLayout heightArea;
    private AriakeTextView heightText;
    private ImageView maleButton;
    private ImageView femaleButton;
    private RelativeLayout countryArea;
    private AriakeTextView countryText;
    private RelativeLayout residenceArea;
    private AriakeTextView residenceText;
    private RelativeLayout handedArea;
    private AriakeTextView handedText;
    private PopupMenu photoPopupMenu;
    /**
     * Path of a temporary photo file; deleteTempPhoto removes that file and resets this to null.
     */
    private String tempPhotoPath = null;
    /**
     * The profile being edited; every setter in this class writes into it, so it must be non-null
     * before any view callback fires.
     */
    private PlayerProfile profile = null;
    private OnUserInfoChangedListener listener = null;
    /**
     * Bitmap currently shown in photoView and passed to the listener; replaced after a crop and
     * recycled in onDestroyView.
     */
    private Bitmap photo = null;
    /**
     * Decides in onCreateView whether a missing profile is loaded from storage (false) or created
     * new (true).
     */
    private boolean setupMode = false;
    /**
     * Country whose areas and names drive the country and residence rows; chosen in onCreateView
     * and changed by setCountryFromIndex.
     */
    private Country country;
    /**
     * Side length handed to the crop activity for both output size and aspect, so the result is
     * square.
     */
    private final int outputSize = 380;

    /**
     * True only when onCreateView created the profile itself in setup mode; it decides whether
     * stored values or defaults and presetData fill the views.
     */
    private boolean isNewProfile = false;

    /**
     * file: URI the camera writes to; it is also stored in the arguments under "requestUri", and
     * the camera result reads it from there.
     */
    private Uri requestUri = null;

    /**
     * Target of the running crop; set by cropImage just before launch and read when the CROP_IMAGE
     * result arrives.
     */
    private Uri outputUri = null;

    /**
     * Directory for captured and cropped photos; filled in onCreateView, so launchCamera and
     * cropImage rely on the view having been created.
     */
    private String photoDir = "";

    /**
     * Read only in onCreateView, and only for a new profile, to seed the birth date and country.
     */
    private BirthDate presetData = null;

    /**
     * Completion callback for MediaScannerConnection.scanFile; it does nothing with the result.
     */
    private OnScanCompletedListener scanListener = new OnScanCompletedListener() {
        public void onScanCompleted(final String path, final Uri uri) {
        }
    };

    /**
     * Linear search comparing with equals and returning the first matching position, or -1 for a
     * null list or no match. Example: list [A, B, B] and "B" give 1. Each element must be
     * non-null, since equals is called on it.
     */
    private int indexOf(final List<String> list, final String str) {
        int result = -1;

        if (null != list) {
            int index = 0;
            for (String s : list) {
                if (s.equals(str)) {
                    result = index;
                    break;
                }
                index++;
            }
        }

        return result;
    }

    /**
     * Builds the height label, reading the unit preference on each call (default METER) and taking
     * centimetres as input. A value of zero or less yields a placeholder such as the height label
     * with the unit in brackets. Otherwise metric rounds, so 172.4 shows "172 cm". Imperial uses
     * cmToFeetInches, feet at index 0 and inches at index 1, with each unit string appended
     * directly.
     */
    private String formatHeight(float heightNumber) {
        String result;

        final String heightUnit = AppPreferences.getStringPref(getActivity(),
                PreferenceKey.PreferencesUnitOfHeight,
                Country.DistanceUnit.METER.name());

        // Any stored preference other than the METER name falls into the feet/inch branch.
        if (heightUnit.equals(DistanceUnit.METER.name())) {
            if (heightNumber <= 0.0f) {
                result = getString(R.string.profile_height) + " (" + getString(R.string.common_cm) + ")";
            } else {
                final String unitStr = getResources().getString(R.string.common_cm);
                result = Integer.toString(Math.round(heightNumber)) + " " + unitStr;
            }
        } else {
            if (heightNumber <= 0.0f) {
                result = getString(R.string.profile_height) + " (" + getString(R.string.profile_feet) + "/"
                        + getString(R.string.profile_inches) + ")";
            } else {
                final int[] tmp = UnitConverter.cmToFeetInches(heightNumber);
                result = Integer.toString(tmp[0]) + getString(R.string.profile_feet)
                        + " " + Integer.toString(tmp[1]) + getString(R.string.profile_inches);
            }
        }

        return result;
    }

    /**
     * Only RIGHT_HAND maps to the right label; every other value, null included, shows the left
     * label.
     */
    private String describeHandedness(final HandPreference pref) {
        return (pref == HandPreference.RIGHT_HAND)
                ? getResources().getString(R.string.profile_right)
                : getResources().getString(R.string.profile_left);
    }

    /**
     * The picker value is taken as centimetres, because HEIGHT_MODE is only used by the metric
     * picker; the label is rebuilt from what the profile stored.
     */
    private void setHeightFromPicker(final int num) {
        profile.setHeight((float) num);
        heightText.setText(formatHeight(profile.getHeight()));
        notifyProfileChanged();
    }

    /**
     * Sends an image to the crop activity and has the square JPEG result written to a new unique
     * file in photoDir. originalUri is read through getPath as a file path, which fits the camera
     * and document callers, as both pass file: URIs. From Android N on, file: URIs may not leave
     * the app, so the file is wrapped in a FileProvider content URI.
     */
    private void cropImage(final Uri originalUri) {
        final Intent intent = new Intent(CROP_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File fromFile = new File(originalUri.getPath());
            final Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    "com.draratro.smarttennissensor.provider", fromFile);
            intent.setDataAndType(uri, "image/*");
        } else {
            intent.setDataAndType(originalUri, "image/*");
        }

        // The next four extras request a square output of outputSize pixels and an equal aspect.
        intent.putExtra("outputX", outputSize);

        intent.putExtra("outputY", outputSize);

        intent.putExtra("aspectX", outputSize);

        intent.putExtra("aspectY", outputSize);

        intent.putExtra("crop", true);

        intent.putExtra("scaleUpIfNeeded", true);

        intent.putExtra("noFaceDetection", true);

        intent.putExtra("scale", true);

        intent.putExtra("outputFormat", CompressFormat.JPEG.name());

        // The directory is created before a unique name is generated in it; the output URI is kept
        // in outputUri so the CROP_IMAGE result can find the file.
        File dirFile = new File(photoDir);
        dirFile.mkdirs();
        final String fileName = AppPaths.createUniqueFileName(getActivity(),
                photoDir, ".jpg");

        outputUri = Uri.fromFile(new File(photoDir + fileName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // Lets the crop activity read the content URI passed on Android N and later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * Builds the weight label from a kilogram value, reading the unit preference each call. Zero
     * or less gives the placeholder with the unit name. Otherwise kilograms are rounded, for
     * example 72.6 gives "73 kg", and for pounds the value is first converted with kgToPounds and
     * then rounded.
     */
    private String formatWeight(float weightNumber) {
        String result;

        final String weightUnit = AppPreferences.getStringPref(getActivity(),
                PreferenceKey.PreferencesUnitOfWeight,
                Country.WeightUnit.KILOGRAM.name());

        if (weightUnit.equals(WeightUnit.KILOGRAM.name())) {
            if (weightNumber <= 0.0f) {
                result = getString(R.string.profile_weight) + " (" + getResources().getString(R.string.common_kg)
                        + ")";
            } else {
                final String unitStr = getResources().getString(R.string.common_kg);
                result = Integer.toString(Math.round(weightNumber)) + " " + unitStr;
            }
        } else {
            if (weightNumber <= 0.0f) {
                result = getString(R.string.profile_weight) + " (" + getResources().getString(R.string.common_lbs)
                        + ")";
            } else {
                final String unitStr = getResources().getString(R.string.common_lbs);
                result = Integer.toString(Math.round(UnitConverter.kgToPounds(weightNumber)))
                        + " " + unitStr;
            }
        }

        return result;
    }

    /**
     * Copies the bytes behind a picker URI into a new unique .jpg in the current picture
     * directory, so cropImage can be given a file path. Returns the full path of the copy, or null
     * when an IOException occurs.
     */
    private String copyImageToFile(Uri tempUri) {
        ParcelFileDescriptor parcelDescriptor = null;
        String resultString = null;
        // Clears any earlier temporary photo before a new copy is made.
        deleteTempPhoto();
        BufferedInputStream bufferedInputStream = null;
        FileDescriptor imageSource = null;
        FileOutputStream fileOutputStream = null;
        try {
            // Opens the URI read-only through the content resolver; the descriptor is wrapped in a
            // FileInputStream below.
            parcelDescriptor = getActivity().getContentResolver().openFileDescriptor(tempUri, "r");
            imageSource = parcelDescriptor.getFileDescriptor();
            String path = AppPaths.getCurrentPictureDir(getActivity());
            String fileName = AppPaths.createUniqueFileName(getActivity(), path, ".jpg");
            File dirFile = new File(path);
            if (dirFile != null) {
                dirFile.mkdirs();
            }
            fileOutputStream = new FileOutputStream(path + fileName);
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            bufferedInputStream = new BufferedInputStream(new FileInputStream(imageSource));
            // read returns -1 at end of stream, so the loop stops there; data is moved in
            // 4096-byte chunks.
            while ((bytesRead = bufferedInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            fileOutputStream.flush();
            // Set only after the whole copy is written and flushed, so a failure part way through
            // returns null.
            resultString = path + fileName;
        } catch (IOException e) {
            AppLogger.logError("" + e.getMessage());
        } finally {
            // Both streams are closed whether or not the copy succeeded; close errors are ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Pass
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    // Pass
                }
            }
        }
        return resultString;
    }

    /**
     * The picker value is in the displayed unit; anything other than KILOGRAM is treated as pounds
     * and converted back, so the profile always holds kilograms.
     */
    private void setWeightFromPicker(final int num) {
        final String weightUnit = AppPreferences.getStringPref(getActivity(),
                PreferenceKey.PreferencesUnitOfWeight,
                Country.WeightUnit.KILOGRAM.name());

        float targetWeightKg = num;
        if (!weightUnit.equals(WeightUnit.KILOGRAM.name())) {
            targetWeightKg = UnitConverter.poundsToKg(num);
        }

        profile.setWeight(targetWeightKg);

        weightText.setText(formatWeight(profile.getWeight()));

        notifyProfileChanged();
    }

    /**
     * Stores the date, then formats it from the profile's getters so the label shows what the
     * profile actually kept.
     */
    private void setBirthDate(final int year, final int month, final int day) {
        profile.setBirthDate(year, month, day);
        dateOfBirthText.setText(formatBirthDate(profile.getBirthYear(),
                profile.getBirthMonth(), profile.getBirthDay()));
        notifyProfileChanged();
    }

    /**
     * Shows an explanation dialog; only its OK button goes on to request the given permissions
     * with the given code, while cancelling or the negative button requests nothing.
     */
    private void showMessage(String message, final String[] permissions, final int requestCode) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setMessage(message);
        alertDialogFragment.setPositiveResource(R.string.common_ok);
        alertDialogFragment.setCallback(new AlertDialogListener() {
            @Override
            public void onPositiveClick() {
                // The result arrives in onRequestPermissionsResult under the code passed in here.
                requestPermissions(permissions, requestCode);
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onCancelled() {
            }
        });
        alertDialogFragment.showDialog(getFragmentManager());
    }

    /**
     * Delegates to DateFormatter's long date format for the activity's locale.
     */
    private String formatBirthDate(final int year, final int month, final int day) {
        return DateFormatter.formatLongDate(getActivity(), year, month, day);
    }

    /**
     * Required by TextWatcher; the nickname is handled in onTextChanged alone.
     */
    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    /**
     * Safe to call with no temporary photo; the file is deleted only if it exists, and the path is
     * cleared either way.
     */
    private void deleteTempPhoto() {
        if (tempPhotoPath != null) {
            File file = new File(tempPhotoPath);
            if (file.exists()) {
                file.delete();
            }
            tempPhotoPath = null;
        }
    }

    /**
     * Passes the live profile object and the current bitmap, which may be null.
     */
    private void notifyProfileChanged() {
        if (listener != null) {
            listener.onUserInfoChanged(profile, photo);
        }
    }

    /**
     * The dialog index is mapped with HandPreference.fromCode, so the list order built in onClick
     * (right, then left) must match the enum codes.
     */
    private void setHandednessFromIndex(final int index) {
        profile.setDominantHand(HandPreference.fromCode(index));
        handedText.setText(describeHandedness(profile.getDominantHand()));
        notifyProfileChanged();
    }

    /**
     * Does nothing if the chosen country equals the current one. Otherwise the residence is reset:
     * a country with exactly one area has it chosen automatically and the row hidden, while any
     * other count shows the prompt and clears the area code. The height and weight labels are
     * rebuilt afterwards.
     */
    private void setCountryFromIndex(final int index) {
        final Country selectedCountry = Country.fromIndex(index);
        if (!selectedCountry.equals(country)) {
            // Update country
            country = selectedCountry;

            // Update residence
            List<String> residenceNames = country.getCodeList(getActivity());
            // GONE removes the row from the layout, unlike the INVISIBLE used in onCreateView.
            if (residenceNames.size() == 1) {
                residenceArea.setVisibility(View.GONE);
                profile.setAreaCode(residenceNames.get(0));
            } else {
                residenceArea.setVisibility(View.VISIBLE);
                final String tmpString = getString(R.string.profile_area_of_residence);
                residenceText.setText(tmpString);
                // Clearing the code makes onCreateView treat the area as unset the next time the
                // view is built.
                profile.setAreaCode(null);
            }

            notifyProfileChanged();

            // The listener was already told of the change before the labels are updated.
            countryText.setText(country.getCountryName(getActivity()));

            // Update height
            heightText.setText(formatHeight(profile.getHeight()));

            // Update weight
            weightText.setText(formatWeight(profile.getWeight()));
        }
    }

    /**
     * A null code from the country leaves the profile and label unchanged, but the listener is
     * still notified.
     */
    private void setResidenceFromIndex(final int index) {
        final String selectedResidenceCode = country.getCodeAt(getActivity(), index);
        // The same index gives both the stored code and the shown state name, so the two lists
        // must line up.
        if (selectedResidenceCode != null) {
            profile.setAreaCode(selectedResidenceCode);
            residenceText.setText(country.getStateNameAt(getActivity(), index));
        }
        notifyProfileChanged();
    }

    /**
     * Must run before onCreateView, which uses setupMode to decide between loading the stored
     * profile and creating a new one.
     */
    public void setSetupMode() {
        setupMode = true;

        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        // When the fragment has arguments, onCreateView re-reads setupMode from this "setup_mode"
        // key, defaulting to false.
        args.putBoolean("setup_mode", setupMode);
    }

    /**
     * Only the three single-choice modes are handled; other modes are ignored.
     */
    @Override
    public void onChoiceSelected(final int mode, final int selected) {
        switch (mode) {
        case UI_USER_INFO_COUNTRY_MODE:
            setCountryFromIndex(selected);
            break;

        case UI_USER_INFO_RESIDENCE_MODE:
            setResidenceFromIndex(selected);
            break;

        case UI_USER_INFO_HANDEDNESS_MODE:
            setHandednessFromIndex(selected);
            break;

        default:
            break;
        }
    }

    @Override
    public void onDateSet(final int year, final int month, final int day) {
        setBirthDate(year, month, day);
    }

    /**
     * The listener is called after each edit; with none set, edits still go into the profile.
     */
    public void setListener(final OnUserInfoChangedListener l) {
        listener = l;
    }

    /**
     * A profile set before onCreateView is used as is, so it is neither loaded from storage nor
     * created, and isNewProfile stays false.
     */
    public void setProfile(final PlayerProfile p) {
        profile = p;
    }

    /**
     * presetData takes effect only when the profile is created in onCreateView, meaning setup mode
     * with a null profile here.
     */
    public void setProfileAndPreset(final PlayerProfile p, final BirthDate presetData) {
        setProfile(p);
        this.presetData = presetData;
    }

    /**
     * Registers the captured picture with the media scanner as image/jpeg.
     */
    void scanMediaFile(final String path) {
        final String[] paths = { path };
        final String[] mimeTypes = { "image/jpeg" };
        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), paths, mimeTypes, scanListener);
    }

    public PlayerProfile getProfile() {
        return profile;
    }

    /**
     * Feet and inches are converted to centimetres before storing, keeping the profile in metric
     * like the metric picker.
     */
    @Override
    public void onFeetInchSelected(final int feet, final int inch) {
        final float cm = UnitConverter.feetInchesToCm(feet, inch);
        profile.setHeight(cm);
        heightText.setText(formatHeight(profile.getHeight()));
        notifyProfileChanged();
    }

    /**
     * Creates a unique .jpg in photoDir and asks the camera app to write its picture there. The
     * file URI is placed in the fragment arguments, and onActivityResult reads it back from there
     * to crop it. From Android N on, the camera receives a FileProvider content URI with write
     * permission rather than the file: URI.
     */
    void launchCamera() {

        File file = new File(photoDir);
        file.mkdirs();
        file = new File(file, AppPaths.createUniqueFileName(getActivity(),
                photoDir, ".jpg"));
        file.getParentFile().mkdirs();
        requestUri = Uri.fromFile(file);

        // Existing arguments are reused so keys such as "setup_mode" are kept alongside
        // "requestUri".
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("requestUri", requestUri);
        setArguments(args);

        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    "com.draratro.smarttennissensor.provider", file);

        } else {
            uri = requestUri;
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Write permission is needed because the camera app writes into this app's file through
        // the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_REQUESTCODE);

    }

    @Override
    public void onNegativeClick(final int mode) {
    }

    /**
     * Height arrives here only from the metric picker, while weight arrives in whichever unit was
     * shown.
     */
    @Override
    public void onNumberSelected(final int mode, final int num) {
        switch (mode) {
        case UI_USER_INFO_HEIGHT_MODE:
            setHeightFromPicker(num);
            break;

        case UI_USER_INFO_WEIGHT_MODE:
            setWeightFromPicker(num);
            break;

        default:
            break;
        }
    }

    /**
     * Both actions end in onActivityResult, where the document result is first copied to a file
     * and the GET_CONTENT result is passed straight to cropImage.
     */
    void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");

        // Check version to determine desired action
        // If it's KitKat or newer OpenDocument is recommended
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, GALLERY_REQUESTCODE2);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, GALLERY_REQUESTCODE);
        }
    }

    @Override
    public void onPositiveClick(final int mode) {
        // nop
    }

    @Override
    public void onCancelled(final int mode) {
        // nop
    }

    /**
     * Drives the photo chain: camera and picker results lead to cropImage, and the crop result
     * becomes the new photo. Any result other than RESULT_OK is ignored, so cancelling a step
     * leaves the profile and photo untouched.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode) {
            // Sends the content URI directly to cropImage.
            if (requestCode == GALLERY_REQUESTCODE) {
                final Uri originalUri = data.getData();
                cropImage(originalUri);
            } else if (requestCode == CROP_IMAGE) {
                // The cropped file is decoded into the bitmap, and its path is stored on the
                // profile and reported to the listener.
                deleteTempPhoto();
                photo = BitmapFactory.decodeFile(outputUri.getPath());
                // The profile's phone number field holds the photo path; onCreateView reads it
                // back through getPhoneNumber to show the picture.
                profile.setPhoneNumber(outputUri.getPath());
                photoView.setImageBitmap(photo);
                photoView.setVisibility(View.VISIBLE);
                photoView.invalidate();
                if (listener != null) {
                    listener.onUserInfoChanged(profile, photo);
                }
            } else if (requestCode == CAMERA_REQUESTCODE) {
                if (resultCode == RESULT_OK) {
                    // The URI comes from the arguments written by launchCamera, not from the
                    // intent, because the camera was told where to write.
                    Uri uri = getArguments().getParcelable("requestUri");
                    if (uri != null) {
                        scanMediaFile(uri.getPath());
                        cropImage(uri);
                    }
                }
            } else if (requestCode == GALLERY_REQUESTCODE2) {
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();

                    // A failed copy returns null, which stops the chain with no crop.
                    String resultString = copyImageToFile(uri);
                    if (resultString != null) {
                        cropImage(Uri.fromFile(new File(resultString)));
                    }
                }
            } else {
                AppLogger.logError("UserInfoEditor",
                        "onActivityResult : requestCode is invalid.");
            }
        }

    }

    /**
     * One handler for every clickable view, dispatched on view id; each branch either opens a
     * dialog whose answer returns through a callback or changes the profile directly.
     */
    @Override
    public void onClick(final View v) {

        // The nickname cursor is hidden on any tap and shown again only when the nickname field
        // itself is tapped.
        nicknameEdit.setCursorVisible(false);
        switch (v.getId()) {
        case R.id.user_info_editor_photo:
            photoPopupMenu.show();
            break;

        case R.id.user_info_editor_nickname:
            nicknameEdit.setCursorVisible(true);
            break;

        case R.id.user_info_editor_date_of_birth_area:
            int year;
            int month;
            int day;
            // A birth date counts as set only when both year and day are nonzero; otherwise the
            // picker opens at year 1994, month value 0, day 1.
            if ((profile.getBirthYear() != 0) && (profile.getBirthDay() != 0)) {
                year = profile.getBirthYear();
                month = profile.getBirthMonth();
                day = profile.getBirthDay();
            } else {
                year = 1994;
                month = 0;
                day = 1;
            }

            final DatePickerDialog datePickerDialog = (new DialogBuilder(this, UI_USER_INFO_DATEPICKER_MODE))
                    .setYear(year)
                    .setMonth(month)
                    .setDay(day)
                    .setPositiveButtonRes(R.string.common_ok)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .buildDatePickerDialog();
            datePickerDialog.show(getChildFragmentManager(), datePickerDialog.getDialogTag());
            break;

        case R.id.user_info_editor_weight_area:
            float weightNumDefault;
            // With no weight stored the picker starts at 60 kg and runs from 10 to 750 kg.
            if (profile.getWeight() == 0.0f) {
                weightNumDefault = 60.0f;
            } else {
                weightNumDefault = profile.getWeight();
            }
            float maxNum = 750.0f;
            float minNum = 10.0f;

            final String weightUnit = AppPreferences.getStringPref(getActivity(),
                    PreferenceKey.PreferencesUnitOfWeight,
                    Country.WeightUnit.KILOGRAM.name());

            // Only the PUND preference switches to pounds: the default and the maximum are
            // converted, while the minimum is fixed at 22.
            if (weightUnit.equals(WeightUnit.PUND.name())) {
                weightNumDefault = UnitConverter.kgToPounds(weightNumDefault);
                maxNum = UnitConverter.kgToPounds(maxNum);
                minNum = 22.0f;
            }

            // The maximum is rounded and the minimum truncated to whole numbers for the picker.
            final NumberPickerDialog numberPickerDialogWeight = (new DialogBuilder(this,
                    UI_USER_INFO_WEIGHT_MODE))
                    .setTitleRes(R.string.profile_weight)
                    .setPositiveButtonRes(R.string.common_ok)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .setPickerMax(Math.round(maxNum))
                    .setPickerMin((int) minNum)
                    .setPickerValue(Math.round(weightNumDefault))
                    .buildNumberPickerDialog();
            numberPickerDialogWeight.show(getFragmentManager(), numberPickerDialogWeight.getDialogTag());
            break;

        case R.id.user_info_editor_height_area:
            float heightNumDefault;
            // With no height stored the picker starts at 165 cm; the metric picker covers 30 to
            // 300 cm.
            if (profile.getHeight() == 0.0f) {
                heightNumDefault = 165.0f;
            } else {
                heightNumDefault = profile.getHeight();
            }

            final String heightUnit = AppPreferences.getStringPref(getActivity(),
                    PreferenceKey.PreferencesUnitOfHeight,
                    Country.DistanceUnit.METER.name());

            if (heightUnit.equals(DistanceUnit.METER.name())) {
                final NumberPickerDialog numberPickerDialogHeight = (new DialogBuilder(this,
                        UI_USER_INFO_HEIGHT_MODE))
                        .setTitleRes(R.string.profile_height)
                        .setPositiveButtonRes(R.string.common_ok)
                        .setNegativeButtonRes(R.string.common_cancel)
                        .setPickerMax(300)
                        .setPickerMin(30)
                        .setPickerValue(Math.round(heightNumDefault))
                        .buildNumberPickerDialog();
                numberPickerDialogHeight.show(getFragmentManager(), numberPickerDialogHeight.getDialogTag());
            } else {
                // For feet and inches the starting value and the feet upper bound both come from
                // cmToFeetInches, the bound from 300 cm, and feet start at 1.
                final int[] initVal = UnitConverter.cmToFeetInches(heightNumDefault);

                final int[] maxVal = UnitConverter.cmToFeetInches(300.0f);

                // Show feet/inches picker.
                final FeetInchPickerDialog feetInchPickerDialog = (new DialogBuilder(this,
                        UI_USER_INFO_HEIGHT_FEET_INCH_MODE))
                        .setTitleRes(R.string.profile_height)
                        .setPositiveButtonRes(R.string.common_ok)
                        .setNegativeButtonRes(R.string.common_cancel)
                        .setFeetRange(1, maxVal[0])
                        .setFeetInchValue(initVal[0], initVal[1])
                        .buildFeetInchPickerDialog();
                feetInchPickerDialog.show(getFragmentManager(), feetInchPickerDialog.getDialogTag());
            }
            break;

        // The two gender buttons act as a pair: selecting one deselects the other before the
        // profile is updated.
        case R.id.user_info_editor_male:
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
            profile.setGender(GenderType.MALE);
            notifyProfileChanged();
            break;

        case R.id.user_info_editor_female:
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
            profile.setGender(GenderType.FEMALE);
            notifyProfileChanged();
            break;

        case R.id.user_info_editor_handed_area:
            // Labels are built with describeHandedness in right, left order, so index 0 is right
            // and index 1 left, as setHandednessFromIndex expects.
            final String[] choices = {
                    describeHandedness(HandPreference.RIGHT_HAND),
                    describeHandedness(HandPreference.LEFT_HAND),
            };

            final SingleChoiceDialogFragment rightOrLeftDialog = (new DialogBuilder(this,
                    UI_USER_INFO_HANDEDNESS_MODE))
                    .setItemsList(Arrays.asList(choices))
                    .setDefaultIndex(profile.getDominantHand().getCode())
                    .setTitleRes(R.string.profile_dominant_arm)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .buildSingleChoiceDialog();
            rightOrLeftDialog.show(getFragmentManager(), rightOrLeftDialog.getDialogTag());
            break;

        case R.id.user_info_country_area:
            final List<String> countryList = Country.getCountryNames(getActivity());

            // Set current country as default
            final int defaultCountryIndex = (country != null) ? country.ordinal() : -1;
            // The current country's ordinal, or -1 when none is set, is the default index, so the
            // country names list must follow enum order for fromIndex to return the chosen entry.
            final SingleChoiceDialogFragment countryDialog = (new DialogBuilder(this,
                    UI_USER_INFO_COUNTRY_MODE))
                    .setItemsList(countryList)
                    .setDefaultIndex(defaultCountryIndex)
                    .setTitleRes(R.string.profile_country)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .buildSingleChoiceDialog();
            countryDialog.show(getFragmentManager(), countryDialog.getDialogTag());
            break;

        case R.id.user_info_editor_area:
            // Names come from the state name list while the default index comes from the code
            // list, so both lists must share one order; an unset or unknown area code gives -1.
            final List<String> areaOfResidenceList = country.getStateNameList(getActivity());

            // Set current area as default
            int defaultAreaIndex = indexOf(country.getCodeList(getActivity()),
                    profile.getAreaCode());
            if (defaultAreaIndex < 0) {
                // -1 means no area has been selected yet
            }
            final SingleChoiceDialogFragment areaDialog = (new DialogBuilder(this,
                    UI_USER_INFO_RESIDENCE_MODE))
                    .setItemsList(areaOfResidenceList)
                    .setDefaultIndex(defaultAreaIndex)
                    .setTitleRes(R.string.profile_area_of_residence)
                    .setNegativeButtonRes(R.string.common_cancel)
                    .buildSingleChoiceDialog();
            areaDialog.show(getFragmentManager(), areaDialog.getDialogTag());
            break;

        default:
            break;
        }
    }

    /**
     * Steps run in a fixed order: choose the profile, inflate, read photoDir, then fill each row.
     * The country row must be resolved before residence, and the height and weight labels come
     * last.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            setupMode = args.getBoolean("setup_mode", false);
        }

        // Outside setup mode a missing profile is loaded from DataAccessManager; in setup mode a
        // new one is created and marked with isNewProfile.
        if (!setupMode) {
            if (profile == null) {
                DataAccessManager dataAccessManager = DataAccessManager.getInstance(getActivity().getApplicationContext());
                profile = dataAccessManager.getProfile();
            }
        } else {
            if (profile == null) {
                profile = new PlayerProfile();
                isNewProfile = true;
            }
        }

        // Get view and variables.
        final ScrollView v = (ScrollView) inflater.inflate(R.layout.user_info_editor, null);

        photoView = (ImageView) v.findViewById(R.id.user_info_editor_photo);
        photoView.setOnClickListener(this);

        // Set here, before any camera or crop request can start, since both build file paths from
        // it.
        photoDir = AppPaths.getCurrentProfilePictureDir(getActivity());

        String photoPath;
        // The photo path is read from the phone number field; the bitmap is decoded only when that
        // path is an existing regular file.
        if (profile != null) {
            photoPath = profile.getPhoneNumber();
        } else {
            photoPath = null;
        }
        File photoFile = null;
        if (photoPath != null) {
            photoFile = new File(photoPath);
            if (photoFile.exists() && photoFile.isFile()) {
                photo = BitmapFactory.decodeFile(photoPath);
                photoView.setImageBitmap(photo);
            }
        }

        nicknameEdit = (EditText) v.findViewById(R.id.user_info_editor_nickname);
        nicknameEdit.setTypeface(FontUtil.getTypeface(getActivity(), FontFace.LIGHT));

        // The nickname is kept as the profile's last name; a missing one is replaced by the sample
        // nickname and written back.
        String lastName = profile.getLastName();
        if (lastName == null) {
            lastName = getString(R.string.Profile_sample_data_nickname);
            profile.setLastName(lastName);
        }
        nicknameEdit.setText(lastName);
        nicknameEdit.setCursorVisible(false);
        nicknameEdit.addTextChangedListener(this);
        nicknameEdit.setOnClickListener(this);

        dateOfBirthArea = (RelativeLayout) v.findViewById(R.id.user_info_editor_date_of_birth_area);
        dateOfBirthArea.setOnClickListener(this);

        dateOfBirthText = (AriakeTextView) v.findViewById(R.id.user_info_editor_date_of_birth);
        // Existing profiles show their stored date; new ones take the preset date only when year,
        // month and day are all different from -1, otherwise the layout's text stays.
        if (!isNewProfile) {
            dateOfBirthText.setText(formatBirthDate(profile.getBirthYear(),
                    profile.getBirthMonth(), profile.getBirthDay()));
        } else {
            if (presetData != null) {
                if (presetData.getYear() != -1 &&
                        presetData.getMonth() != -1 &&
                        presetData.getDay() != -1) {
                    profile.setBirthDate(presetData.getYear(), presetData.getMonth(), presetData.getDay());
                    dateOfBirthText.setText(formatBirthDate(profile.getBirthYear(),
                            profile.getBirthMonth(), profile.getBirthDay()));
                }
            }
        }

        weightArea = (RelativeLayout) v.findViewById(R.id.user_info_editor_weight_area);
        weightArea.setOnClickListener(this);

        weightText = (AriakeTextView) v.findViewById(R.id.user_info_editor_weight_text);

        heightArea = (RelativeLayout) v.findViewById(R.id.user_info_editor_height_area);
        heightArea.setOnClickListener(this);

        heightText = (AriakeTextView) v.findViewById(R.id.user_info_editor_height_text);

        maleButton = (ImageView) v.findViewById(R.id.user_info_editor_male);
        maleButton.setOnClickListener(this);

        femaleButton = (ImageView) v.findViewById(R.id.user_info_editor_female);
        femaleButton.setOnClickListener(this);

        // An existing profile selects female for any gender other than MALE; a new profile starts
        // as MALE and has that written into it.
        if (!isNewProfile) {
            if (profile.getGender() == GenderType.MALE) {
                maleButton.setSelected(true);
                femaleButton.setSelected(false);
            } else {
                maleButton.setSelected(false);
                femaleButton.setSelected(true);
            }
        } else {
            // set male
            maleButton.setSelected(true);
            // Writing the default keeps the profile consistent with the selected button even if
            // the user never taps it.
            femaleButton.setSelected(false);
            profile.setGender(GenderType.MALE);
        }

        countryArea = (RelativeLayout) v.findViewById(R.id.user_info_country_area);
        countryArea.setOnClickListener(this);

        countryText = (AriakeTextView) v.findViewById(R.id.user_info_country_area_text);

        residenceArea = (RelativeLayout) v.findViewById(R.id.user_info_editor_area);
        residenceArea.setOnClickListener(this);

        residenceText = (AriakeTextView) v.findViewById(R.id.user_info_editor_area_text);

        // An existing profile gets its country from the stored country code only when an area code
        // is present; a new profile takes the preset's country.
        if (!isNewProfile) {
            if (profile.getAreaCode() != null) {
                country = Country.fromCode(profile.getCountryCode());
            }
        } else {
            if (presetData != null) {
                country = presetData.getCountry();
            }
        }

        // If country is invalid, use current locale setting
        if (country == null) {
            // Falls back to the device locale when no country was found; if that gives nothing
            // too, the else branch hides the residence row.
            country = Country.fromLocale(getResources().getConfiguration().locale);
        }

        if (country != null) {

            final String countryName = country.getCountryName(getActivity());
            countryText.setText(countryName);

            // If residence is invalid, use default setting
            if (profile.getAreaCode() != null) {
                // With an area set, a country having exactly one area just hides the row;
                // otherwise the stored code's name is shown, or an error is logged when the code
                // is not found.
                List<String> residenceNames = country.getCodeList(getActivity());
                if (residenceNames.size() != 1) {
                    final String tmpString = country.getStateNameByCode(getActivity(), profile.getAreaCode());
                    if (tmpString != null) {
                        residenceText.setText(tmpString);
                    } else {
                        AppLogger.logError("UserInfoEditor", "invalid area residence code. country:"
                                + country.getCountryName(getActivity()) + " residence code:" + profile.getAreaCode());
                    }
                } else {
                    // INVISIBLE keeps the row's space in the layout.
                    residenceArea.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no area set, a single-area country has that area stored automatically, so
                // only countries with several areas need a choice.
                List<String> residenceNames = country.getCodeList(getActivity());
                if (residenceNames.size() == 1) {
                    profile.setAreaCode(country.getCodeAt(getActivity(), 0));
                    residenceArea.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            countryText.setText(R.string.profile_country);
            residenceArea.setVisibility(View.INVISIBLE);
        }

        handedArea = (RelativeLayout) v.findViewById(R.id.user_info_editor_handed_area);
        handedArea.setOnClickListener(this);

        handedText = (AriakeTextView) v.findViewById(R.id.user_info_editor_handed_text);

        // New profiles keep the layout's default handedness text until a choice is made.
        if (!isNewProfile) {
            handedText.setText(describeHandedness(profile.getDominantHand()));
        }

        // Create pop-up menu.
        photoPopupMenu = new PopupMenu(getActivity(), photoView);
        // The pop-up is anchored to the photo and shown by onClick; its items are handled in
        // onMenuItemClick.
        final MenuInflater menuInflater = photoPopupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.user_info_editor_popup, photoPopupMenu.getMenu());
        photoPopupMenu.setOnMenuItemClickListener(this);

        // Written for every profile; zero values show the placeholder labels from formatHeight and
        // formatWeight.
        heightText.setText(formatHeight(profile.getHeight()));
        weightText.setText(formatWeight(profile.getWeight()));

        return v;
    }

    /**
     * The text watcher is removed so later text changes no longer write to the profile.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        nicknameEdit.removeTextChangedListener(this);

        // The bitmap is recycled along with the view; the next onCreateView decodes it again from
        // the stored path.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
    }

    /**
     * Taking a photo needs both CAMERA and WRITE_EXTERNAL_STORAGE; choosing an image needs
     * READ_EXTERNAL_STORAGE. When they are missing, the request result later starts the same
     * action through onRequestPermissionsResult.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.user_info_editor_take_phont:
            if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)) {
                launchCamera();
            } else {
                // If a rationale should be shown, the message is displayed first and its OK makes
                // the permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CAMERA)) {
                    showMessage(getResources().getString(R.string.permission_request_camera_message), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessage(getResources().getString(R.string.permission_request_external_storage_message), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
                } else {
                    // No rationale is due, so the system permission dialog is shown straight away.
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
                }
                break;
            }
            break;

        case R.id.user_info_editor_choose_image:
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showMessage(getResources().getString(R.string.permission_request_external_storage_message), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_STORAGE);
                }
            }
            break;

        default:
            break;
        }
        // Returns false in every case.
        return false;
    }

    /**
     * Continues only when the result list is non-empty and every permission in it was granted; an
     * empty list or a single denial makes it return with nothing started.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        } else {
            return;
        }
        // The camera or the image picker is started, depending on which request was granted.
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            launchCamera();
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            pickImage();
        }

    }

    /**
     * Each edit stores the full text as the last name and notifies the listener, so the profile
     * tracks the field on every keystroke.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        profile.setLastName(nicknameEdit.getText().toString());
        notifyProfileChanged();
    }

}
