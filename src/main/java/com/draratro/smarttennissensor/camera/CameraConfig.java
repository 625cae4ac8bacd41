/*
 * Deprecated recording settings expressed as three enums: Resolution ties a fixed index and frame
 * size to an EncodingPreset and its Camera2 CameraInfo.Resolution counterpart, EncodingPreset
 * groups bitrate figures, and CameraFacing maps front and back to CameraInfo.Facing. Stored index
 * numbers are turned back into constants by the fromIndex lookups, which scan values() and return
 * null for an unknown index. The public videoSize and facing fields are the link to the camera2
 * package.
 */
package com.draratro.smarttennissensor.camera;

import com.draratro.smarttennissensor.camera2.CameraInfo;

/**
 * 動画撮影の設定関係のパラメータを保持するクラス。
 */
@Deprecated
public class CameraConfig {
    /**
     * 動画の解像度
     */
    @Deprecated
    public enum Resolution {
        /**
         * Index numbers run 0 to 7 in declaration order, but fromIndex matches on the stored index
         * rather than the ordinal, so a new constant needs its own unique index; the 1080p, 480p
         * and 360p presets are each shared by more than one size.
         */
        Type1920_1080(0, 1920, 1080, EncodingPreset.TypeNormal_1080p, CameraInfo.Resolution.Type1920_1080),
        Type1280_720(1, 1280, 720, EncodingPreset.TypeNormal_720p, CameraInfo.Resolution.Type1280_720),
        Type720_480(2, 720, 480, EncodingPreset.TypeNormal_480p, CameraInfo.Resolution.Type720_480),
        Type640_480(3, 640, 480, EncodingPreset.TypeNormal_480p, CameraInfo.Resolution.Type640_480),
        Type480_320(4, 480, 320, EncodingPreset.TypeNormal_360p, CameraInfo.Resolution.Type480_320),
        Type320_240(5, 320, 240, EncodingPreset.TypeNormal_360p, CameraInfo.Resolution.Type320_240),
        Type1920_1088(6, 1920, 1088, EncodingPreset.TypeNormal_1080p, CameraInfo.Resolution.Type1920_1088),
        Type704_480(7, 704, 480, EncodingPreset.TypeNormal_480p, CameraInfo.Resolution.Type704_480),
        ;

        /**
         * インデックス番号
         */
        private int index;

        /**
         * 動画横サイズ
         */
        private int width;

        /**
         * 動画縦サイズ
         */
        private int height;

        /**
         * プリセット
         */
        private EncodingPreset preset;

        /**
         * Camera2用
         */
        public CameraInfo.Resolution videoSize;

        Resolution(int index, int width, int height, EncodingPreset preset, CameraInfo.Resolution videoSize) {
            this.index = index;
            this.width = width;
            this.height = height;
            this.preset = preset;
            this.videoSize = videoSize;
        }

        /**
         * 解像度を選択。
         *
         * @param index インデックス
         * @return 解像度
         */
        public static Resolution fromIndex(int index) {
            // Linear scan over all constants; if two constants shared an index the first declared
            // would win, and an index outside 0..7 yields null, which callers must handle.
            for (Resolution one : Resolution.values()) {
                if (one.getIndex() == index) {
                    return one;
                }
            }
            return null;
        }

        /**
         * インデックス番号を返却する。
         *
         * @return インデックス
         */
        public int getIndex() {
            return index;
        }

        /**
         * 動画サイズを "横サイズx縦サイズ"の文字列形式で返す。
         *
         * @return "横サイズx縦サイズ"
         */
        @Override
        public String toString() {
            // Joins width and height with 'x', e.g. Type1280_720 gives "1280x720"; the leading
            // empty string makes the expression string concatenation rather than integer addition.
            return "" + width + "x" + height;
        }
    }

    /**
     * 録画の品質設定のプリセット。
     */
    @Deprecated
    public enum EncodingPreset {
        // 通常画質
        TypeNormal_1080p(0, 8000 * 1024, 384 * 1024),
        /**
         * Bitrates are written as a figure times 1024, so 5000 * 1024 evaluates to 5,120,000 and
         * the 1080p entry to 8,192,000.
         */
        TypeNormal_720p(1, 5000 * 1024, 384 * 1024),
        TypeNormal_480p(2, 2500 * 1024, 128 * 1024),
        TypeNormal_360p(3, 1000 * 1024, 128 * 1024),
        ;

        // 画質インデックス
        private int index;

        // ビットレート
        private int bitRate;

        // 音声ビットレート
        private int bufferSize;

        EncodingPreset(int index, int bitRate, int bufferSize) {
            this.index = index;
            this.bitRate = bitRate;
            this.bufferSize = bufferSize;
        }
    }

    /**
     * カメラの前面／背面
     */
    @Deprecated
    public enum CameraFacing {
        // 前面
        FRONT(0, CameraInfo.Facing.Front),

        // 背面
        BACK(1, CameraInfo.Facing.Back),
        ;

        private final int index;

        /**
         * Camera2用
         */
        public final CameraInfo.Facing facing;

        private CameraFacing(int index, CameraInfo.Facing facing) {
            this.index = index;
            this.facing = facing;
        }

        /**
         * カメラを選択する。
         *
         * @param index インデックス
         * @return 設定
         */
        public static CameraFacing fromIndex(int index) {
            // Same null-on-miss scan as Resolution.fromIndex: 0 gives FRONT, 1 gives BACK,
            // anything else null.
            for (CameraFacing one : CameraFacing.values()) {
                if (one.getIndex() == index) {
                    return one;
                }
            }
            return null;
        }

        /**
         * インデックス番号を取得する
         *
         * @return インデックス
         */
        public int getIndex() {
            return this.index;
        }
    }
}
