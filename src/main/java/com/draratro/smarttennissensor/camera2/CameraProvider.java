/*
 * Entry point for camera discovery: create picks the Camera1-based LegacyCameraProvider on SDK 21
 * and below and Camera2CameraProvider above, and each subclass supplies findCamera and a matching
 * CameraController through createController. getCameras asks for the back camera first and then
 * the front one, so a found back camera comes first in the list. getSupportedVideoSizes derives a
 * fallback size list from CamcorderProfile for subclasses whose camera reports no usable sizes.
 */
package com.draratro.smarttennissensor.camera2;

import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Build;

import com.draratro.smarttennissensor.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * カメラ静的操作プロバイダ.
 * <p>
 * カメラの機能やデータの取得を行うためのロジックを定義するクラスです。
 */
public abstract class CameraProvider {
    protected CameraProvider(Context context) {
        // do nothing
    }

    /**
     * CameraProvideを作成
     * @param context コンテキスト
     * @return CameraProvide
     */
    public static CameraProvider create(Context context) {
        // LOLLIPOP以下ではCamera1を使う
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            // SDK_INT <= LOLLIPOP means API 21 and earlier get Camera1, while Camera2 is used from
            // API 22, which matches the provider's TargetApi.
            return new LegacyCameraProvider(context);
        } else {
            return new Camera2CameraProvider(context);
        }
    }

    /**
     * バージョンの関係でCamera1を使う場合
     */
    public static CameraProvider createLegacy(Context context) {
        return new LegacyCameraProvider(context);
    }

    protected abstract CameraInfo findCamera(CameraInfo.Facing facing);

    /**
     * インストールされているカメラの利用状況を取得する
     *
     * @return カメラ情報
     */
    public List<CameraInfo> getCameras() {
        List<CameraInfo> cameras = new ArrayList<>();

        CameraInfo backCamera = findCamera(CameraInfo.Facing.Back);
        if (backCamera != null) {
            cameras.add(backCamera);
        }

        CameraInfo frontCamera = findCamera(CameraInfo.Facing.Front);
        if (frontCamera != null) {
            cameras.add(frontCamera);
        }
        return cameras;
    }

    /**
     * 録画可能な画質の一覧を取得します。（動画のSIZE）
     *
     * @return 録画可能な動画のsize
     */
    protected List<CameraInfo.Resolution> getSupportedVideoSizes() {

        List<CameraInfo.Resolution> videoSizes = new ArrayList<CameraInfo.Resolution>();

        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {

            CamcorderProfile profile = CamcorderProfile
                    .get(CamcorderProfile.QUALITY_480P);
            AppLogger.logDebug("CamcorderManager", "480p video frame width:"
                    + profile.videoFrameWidth);
            AppLogger.logDebug("CamcorderManager", "480p video frame height:"
                    + profile.videoFrameHeight);

            // A 480p profile with a height of 480 is matched by its width: 640 and 704 map to
            // their own constants, and any other width maps to 720x480.
            if (profile.videoFrameHeight == 480) {
                switch (profile.videoFrameWidth) {
                    case 640:
                        videoSizes.add(CameraInfo.Resolution.Type640_480);
                        break;
                    case 704:
                        videoSizes.add(CameraInfo.Resolution.Type704_480);
                        break;
                    default:
                        videoSizes.add(CameraInfo.Resolution.Type720_480);
                        break;
                }
            } else {
                // 逆さになっているときがある
                switch (profile.videoFrameHeight) {
                    // A profile reported rotated is matched by its height instead, e.g. 480x640
                    // yields Type640_480; a height other than 640 or 704 falls back to 720x480.
                    case 640:
                        videoSizes.add(CameraInfo.Resolution.Type640_480);
                        break;
                    case 704:
                        videoSizes.add(CameraInfo.Resolution.Type704_480);
                        break;
                    default:
                        videoSizes.add(CameraInfo.Resolution.Type720_480);
                        break;
                }
            }

        }
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            // 720p is added on the profile's presence alone, without reading its frame size.
            videoSizes.add(CameraInfo.Resolution.Type1280_720);
        }


        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
            CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            // A 1080p profile with any height other than 1080 is recorded as 1920x1088. The list
            // is ordered 480p, 720p, 1080p, and it is empty when none of these profiles exists.
            if (cp.videoFrameHeight == 1080) {
                videoSizes.add(CameraInfo.Resolution.Type1920_1080);
            } else {
                // 1088の場合があるので補正
                videoSizes.add(CameraInfo.Resolution.Type1920_1088);
            }
        }
        return videoSizes;
    }

    // Factory Method
    public abstract CameraController createController(Context context);


    public boolean isCamera2() {
        return this instanceof Camera2CameraProvider;
    }
}
