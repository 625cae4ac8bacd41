/*
 * Camera2-based provider that locates a camera by facing through CameraManager and builds a
 * Camera2Info describing it. findCamera resolves the id, reads the characteristics, then fills
 * supported resolutions, the chosen fps range, the max digital zoom and the sensor orientation.
 * Resolutions are the recorder sizes that match known Resolution constants, or the
 * CamcorderProfile fallback when none match, and both are filtered by AVC encoder availability. A
 * CameraAccessException along the way, including the one thrown when no fps range qualifies, makes
 * findCamera return null.
 */
package com.draratro.smarttennissensor.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;

import com.draratro.smarttennissensor.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
final class Camera2CameraProvider extends CameraProvider {

    private CameraManager cameraManager;

    Camera2CameraProvider(Context context) {
        super(context);
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private Camera2Info chooseFpsRange(Camera2Info info, Range<Integer>[] intList)
            throws CameraAccessException {

        // Picks the range with the highest upper bound, breaking ties by the higher lower bound,
        // and stores it in a Dimension with width as the minimum fps and height as the maximum.
        CameraInfo.Dimension fps = info.new Dimension();

        for(Range<Integer> range: intList) {
            // 1000以上の場合には、1000で割る
            int divide = range.getUpper() > 1000? 1000:1;
            if ((fps.height == range.getUpper() / divide &&
                    fps.width < range.getLower() / divide) ||
                    (fps.height < range.getUpper() / divide)) {
                fps.width = range.getLower() / divide;
                fps.height = range.getUpper() / divide;
            }
        }
        // A zero bound means no usable range was seen; this is reported as a camera error, so
        // findCamera returns null.
        if ((fps.width == 0) || (fps.height == 0)) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR);
        }
        info.setSensorSize(fps);
        return info;
    }

    private List<CameraInfo.Resolution> getVideoSizes(CameraCharacteristics characteristic) {

        List<CameraInfo.Resolution> resolutionList = new ArrayList<>();

        StreamConfigurationMap map = characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return resolutionList;
        }
        android.util.Size[] cameraList = map.getOutputSizes(MediaRecorder.class);

        // 録画可能なサイズから登録
        for (android.util.Size camera : cameraList) {
            // どのサイズが対象になるか
            for (CameraInfo.Resolution one : CameraInfo.Resolution.values()) {
                // Each recorder output size is compared with every Resolution constant by exact
                // width and height; the order follows the camera's list, and sizes with no
                // matching constant are dropped.
                if (camera.getWidth() == one.getWidth() &&
                        camera.getHeight() == one.getHeight()) {
                    resolutionList.add(one);
                }
            }
        }
        return resolutionList;
    }

    private String findCameraId(CameraInfo.Facing cameraFace) {
        String cameraId = null;
        try {
            String[] idList = cameraManager.getCameraIdList();
            // A front request returns the first front-facing id in enumeration order, while a back
            // request keeps overwriting cameraId, so the last back-facing id wins.
            for (String id : idList) {
                CameraCharacteristics characteristic = cameraManager.getCameraCharacteristics(id);

                // 前面カメラは最初に見つかったものを返す
                if ((cameraFace == CameraInfo.Facing.Front) &&
                        (characteristic.get(CameraCharacteristics.LENS_FACING)
                                == CameraCharacteristics.LENS_FACING_FRONT)) {
                    return id;
                }
                // 背面カメラは最後に見つかったものを使う
                if ((cameraFace == CameraInfo.Facing.Back) &&
                        (CameraCharacteristics.LENS_FACING_BACK ==
                                characteristic.get(CameraCharacteristics.LENS_FACING))) {
                    cameraId = id;
                }
            }
        } catch (CameraAccessException e) {
            // On failure the id found so far is still returned: for a back request this may be an
            // earlier match, otherwise it is null.
            AppLogger.logError("CamcorderManagerV2", "[getCameraId] failed. cameraFace:"
                    + cameraFace.name());
        }
        return cameraId;
    }

    @Override
    protected CameraInfo findCamera(CameraInfo.Facing cameraFace) {
        String cameraId = findCameraId(cameraFace);
        if (cameraId == null) {
            return null;
        }
        Camera2Info info = new Camera2Info(cameraFace, cameraId);

        // 情報の取得
        CameraCharacteristics characteristic = null;
        try {
            characteristic = cameraManager.getCameraCharacteristics(cameraId);

            // When no recorder size matches a known constant, the CamcorderProfile-based list from
            // the base class is used instead; either list then passes through filterEncodable.
            List<CameraInfo.Resolution> videoSize = getVideoSizes(characteristic);
            // 情報を元に、MediaCodecでマッチングするものを取得する
            info.setSupportedResolutions(filterEncodable(videoSize.isEmpty() ?
                    getSupportedVideoSizes() : videoSize));

            // フレームレートの選択
            Range<Integer>[] fpsRange = characteristic.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // chooseFpsRange updates and returns the same info object, and its exception jumps to
            // the catch below.
            info = chooseFpsRange(info, fpsRange);

            // カメラのズーム倍率の取得
            info.setMaxZoom(characteristic.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
            // カメラの向き
            info.setSensorOrientation(characteristic.get(CameraCharacteristics.SENSOR_ORIENTATION));

        } catch (CameraAccessException e) {
            AppLogger.logError("CamcorderManagerV2", "[getCameraDevice] failed getCameraCharacteristics. cameraId:" + cameraId );
            e.printStackTrace();
            return null;
        }
        return info;
    }

    /**
     * エンコーダが対応している解像度のみを返す
     *
     * @param supportedSizes 候補の解像度
     * @return エンコード可能な解像度
     */
    public List<CameraInfo.Resolution> filterEncodable(List<CameraInfo.Resolution> supportedSizes) {
        List<CameraInfo.Resolution> result = new ArrayList<>();
        // A new codec list is built for every candidate; a size is kept only when some regular AVC
        // encoder accepts that width and height, and the input order is preserved.
        for(CameraInfo.Resolution size: supportedSizes) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());
            // マッチリストを作成し、候補として返す
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String encoder = codecList.findEncoderForFormat(format);
            if (encoder != null) {
                result.add(size);
            }
        }
        return result;
    }


    // Factory Method
    @Override
    public CameraController createController(Context context) {
        return new Camera2Recorder(context);
    }
}
