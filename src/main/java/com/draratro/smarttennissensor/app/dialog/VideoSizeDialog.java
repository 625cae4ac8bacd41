/*
 * Lists the offered video resolutions, preselects the one stored for the current camera facing,
 * and saves and reports the one the user picks. onCreateDialog reads the facing preference and the
 * per-facing size preference, defaulting to Back and Type1920_1080. It builds the item list from
 * videoSizes, so setVideoSizes must be called before the dialog is created. onItemPicked looks up
 * the choice by position in that same list, writes it to the front or back size key, and notifies
 * listener2; cancelling calls onCancelled.
 */
package com.draratro.smarttennissensor.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.setup.ItemChoiceDialog;
import com.draratro.smarttennissensor.camera2.CameraInfo;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * Video size pick dialog.
 */
public class VideoSizeDialog extends ItemChoiceDialog {
    /**
     * Event listener interface for VideoSizeDialog.
     */
    public interface VideoSizeListener extends EventListener {
        void onVideoSizeSelected(final CameraInfo.Resolution size);

        void onCancelled();
    }

    /**
     * This is set only through setListener; while it is null, picks are neither saved nor
     * reported.
     */
    private VideoSizeListener listener2;

    private List<CameraInfo.Resolution> videoSizes;

    public VideoSizeDialog() {
    }

    /**
     * set event listener.
     *
     * @param listener2 event listener
     */
    public void setListener(final VideoSizeListener listener2) {
        this.listener2 = listener2;
    }

    /**
     * Set the list of video size selectable in the dialog.
     *
     * @param videoSizes set of video size
     */
    public void setVideoSizes(final List<CameraInfo.Resolution> videoSizes) {
        this.videoSizes = videoSizes;
    }

    @Override
    protected void onItemPicked(final int position) {
        super.onItemPicked(position);

        // The position indexes videoSizes directly because the items were built from it in the
        // same order.
        final CameraInfo.Resolution size = this.videoSizes.get(position);

        // Read the current camera facing
        final String cameraSettingStr = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.CameraFaceSetting, CameraInfo.Facing.Back.name());
        // valueOf needs the stored string to be an exact Facing constant name; any other string
        // makes it throw IllegalArgumentException.
        final CameraInfo.Facing cameraSetting = CameraInfo.Facing.valueOf(cameraSettingStr);

        // Save as preference and notify value selected
        if (listener2 != null) {
            // Only Front writes the front-camera key; any other facing writes the back-camera key.
            if (cameraSetting == CameraInfo.Facing.Front) {
                AppPreferences.putStringPref(getActivity(), AppPreferences.PreferenceKey.FrontCameraSize, size.name());
            } else {
                AppPreferences.putStringPref(getActivity(), AppPreferences.PreferenceKey.BackCameraSize, size.name());
            }
            listener2.onVideoSizeSelected(size);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener2 != null) {
            listener2.onCancelled();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set title
        setTitleResource(R.string.video_size_select);

        // Make the list of items
        final String cameraSettingStr = AppPreferences.getStringPref(getActivity(), AppPreferences.PreferenceKey.CameraFaceSetting, CameraInfo.Facing.Back.name());
        final CameraInfo.Facing cameraSetting = CameraInfo.Facing.valueOf(cameraSettingStr);

        final CameraInfo.Resolution current;
        if (cameraSetting == CameraInfo.Facing.Front) {
            final String preferenceSettingStr = AppPreferences.getStringPref(this.getActivity(), AppPreferences.PreferenceKey.FrontCameraSize, CameraInfo.Resolution.Type1920_1080.name());
            current = CameraInfo.Resolution.valueOf(preferenceSettingStr);
        } else {
            final String preferenceSettingStr = AppPreferences.getStringPref(this.getActivity(), AppPreferences.PreferenceKey.BackCameraSize, CameraInfo.Resolution.Type1920_1080.name());
            current = CameraInfo.Resolution.valueOf(preferenceSettingStr);
        }


        final ArrayList<String> items = new ArrayList<>();
        // This stays 0 when the stored size is not in the list, so the first item is preselected.
        // For example, with sizes [A, B, C] and B stored, index 1 is selected.
        int selectedItem = 0;
        for (int index = 0; index < videoSizes.size(); index ++) {
            final CameraInfo.Resolution value = videoSizes.get(index);
            items.add(value.toString());
            if (value == current) {
                selectedItem = index;
            }
        }
        setItems(items, selectedItem);

        // Set negative-button resource.
        setNegativeResource(R.string.common_cancel);

        return super.onCreateDialog(savedInstanceState);
    }
}
