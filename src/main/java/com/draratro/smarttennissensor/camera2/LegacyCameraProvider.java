/*
 * Camera1-based provider: findCamera finds a camera id by facing and briefly opens that camera to
 * read its Parameters. It then fills a LegacyCameraInfo with supported video sizes, the preview
 * fps range with the highest maximum, zoom limits, preview sizes, a focus mode and fixed auto
 * scene and white-balance settings, and releases the camera. Video sizes come from the camera's
 * list matched against known Resolution constants, with the CamcorderProfile fallback when that
 * yields nothing; unlike the Camera2 provider, no encoder check is applied.
 */
package com.draratro.smarttennissensor.camera2;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

final class LegacyCameraProvider extends CameraProvider {

    LegacyCameraProvider(Context context) {
        super(context);
    }

    private LegacyCameraInfo chooseFpsRange(
            LegacyCameraInfo info, List<int[]> intList) {

        CameraInfo.Dimension fps = info.new Dimension();

        // Camera1 reports fps times 1000, so [15000, 30000] becomes 15..30. Entries shorter than
        // two values are skipped, the highest maximum wins and ties go to the higher minimum; with
        // no usable entry the Dimension is stored as created, without an error.
        for(int[] integers: intList) {
            if (integers.length >= 2) {
                // 一番大きいを選ぶ
                if ((fps.height == integers[1] / 1000
                        && fps.width < integers[0] / 1000) ||
                        fps.height < integers[1] / 1000) {
                    fps.width = integers[0] / 1000;
                    fps.height = integers[1] / 1000;
                }
            }
        }

        info.setSensorSize(fps);
        return info;
    }

    private String chooseFocusMode(List<String> focusModes) {
        String focusMode = null;
        // The preference order is continuous video, then continuous picture, then auto; null is
        // returned when the camera offers none of them.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return focusMode;
    }

    private List<CameraInfo.Resolution> getVideoSizes(Camera.Parameters parameters) {

        List<CameraInfo.Resolution> resolutionList = new ArrayList<>();
        List<Camera.Size> cameraList = parameters.getSupportedVideoSizes();
        // A null list from the platform becomes an empty list, which makes findCamera use the
        // CamcorderProfile fallback.
        if (cameraList == null) {
            return resolutionList;
        }

        // 録画可能なサイズから登録
        for (Camera.Size size : cameraList) {
            for (CameraInfo.Resolution one : CameraInfo.Resolution.values()) {
                if (size.width == one.getWidth() &&
                        size.height == one.getHeight()) {
                    resolutionList.add(one);
                }
            }
        }
        return resolutionList;
    }

    private int findCameraId(CameraInfo.Facing cameraFace) {
        int numCameras = Camera.getNumberOfCameras();
        // Unlike the Camera2 provider, the first camera with the requested facing is returned for
        // both front and back; -1 means none matches.
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if ((cameraFace == CameraInfo.Facing.Front) &&
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                return i;
            } else
            if ((cameraFace == CameraInfo.Facing.Back) &&
                    (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected CameraInfo findCamera(CameraInfo.Facing cameraFace) {
        int cameraId = findCameraId(cameraFace);

        LegacyCameraInfo info = null;
        if (cameraId != -1) {
            info = new LegacyCameraInfo(cameraFace, cameraId);
        } else {
            return null;
        }

        Camera camera = null;
        try {
            // The camera is opened only to read its parameters; a failure to open, for example
            // when the camera is in use, is treated as if the camera did not exist.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // カメラが開けない場合には対応するカメラはないとする
            return null;
        }
        if (camera == null) {
            // If open returns null, the info is returned with only its facing and id set.
            return info;
        }

        // 情報の取得
        Camera.Parameters parameters = camera.getParameters();

        // 録画可能な動画の一覧
        List<CameraInfo.Resolution> videoSize = getVideoSizes(parameters);

        // NGの場合には、標準の一覧を使う
        info.setSupportedResolutions(videoSize.isEmpty() ?
                getSupportedVideoSizes() : videoSize);

        // フレームレートの選択
        List<int[]> fpsRangeList = parameters.getSupportedPreviewFpsRange();
        info = chooseFpsRange(info, fpsRangeList);

        // カメラのズーム倍率の取得
        info.setMaxZoom(parameters.getMaxZoom());
        info.setSmoothZoomSupported(parameters.isSmoothZoomSupported());

        // プレビュー
        info.setSupportedSizes(parameters.getSupportedPreviewSizes());

        // Focus
        List<String> focusModes = parameters.getSupportedFocusModes();
        info.setFocusMode(chooseFocusMode(focusModes));
        info.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        info.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        // Released before returning, so this lookup does not keep the device open.
        camera.release();

        return info;
    }

    // Factory Method
    @Override
    public CameraController createController(Context context) {
        return new CamcorderV1Recorder(context);
    }

}
