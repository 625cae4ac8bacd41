/*
 * Holds per-camera metadata shared by both camera back ends: facing, maximum zoom, sorted
 * supported resolutions and sensor size. Camera2Info and LegacyCameraInfo extend it with the
 * identifiers and settings of their own camera API. Setters are package-private and final, so only
 * this package fills an instance, while getters are public.
 */
package com.draratro.smarttennissensor.camera2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class CameraInfo {
    private Facing facing;
    /**
     * Stays 0 until setMaxZoom runs, which isZoomSupported treats as no zoom.
     */
    private float maxZoom;
    private List<Resolution> supportedResolutions;
    private Dimension sensorSize;

    /**
     * Non-static inner class, so a Dimension can only be created with an enclosing CameraInfo.
     */
    class Dimension{
        int width;
        int height;
    }

    public enum Facing {
        Front,
        Back,
    }

    /**
     * Declared from largest to smallest; the sort in setSupportedResolutions relies on this order.
     */
    public enum Resolution{
        Type1920_1088(1920, 1088),
        Type1920_1080(1920, 1080),
        Type1280_720 (1280, 720 ),
        Type720_480  (720,  480 ),
        Type704_480  (704,  480 ),
        Type640_480  (640,  480 ),
        Type480_320  (480,  320 ),
        Type320_240  (320,  240 );

        private int width;
        private int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return this.width + "x" + this.height;
        }
    }

    CameraInfo(Facing facing) {
        this.facing = facing;
    }

    public Facing getFacing() {
        return facing;
    }

    final void setMaxZoom(float zoom){
        maxZoom = zoom;
    }

    final void setSensorSize(Dimension size){
        sensorSize = size;
    }

    final void setSupportedResolutions(List<Resolution> supportedResolutions) {
        // Sorts the caller's list in place by declaration order, so for example 1280x720 ends up
        // ahead of 640x480, and then keeps that same list instance.
        Collections.sort( supportedResolutions, new Comparator() {
            public int compareResolutions(Resolution left, Resolution right) {
                return  left.ordinal()-right.ordinal();
            }

            @Override
            public int compare(Object left, Object right) {
                return compareResolutions((Resolution) left, (Resolution)right);
            }
        });
        this.supportedResolutions = supportedResolutions;
    }

    public List<Resolution> getSupportedResolutions() {
        return supportedResolutions;
    }

    /**
     * True for any maxZoom of 1 or more; the default 0 means unsupported.
     */
    public boolean isZoomSupported(){
        return this.maxZoom >= 1.f;
    }

    public float getMaxZoom() {
        return maxZoom;
    }
}
