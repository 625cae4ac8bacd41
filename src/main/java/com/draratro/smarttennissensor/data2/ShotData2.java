/*
 * Holds the measurements of one shot as filled by buildShotList. The fields are declared in the
 * order of the tags A to T that set them, from timestamp for A through duration for T. A tag
 * reported as Empty leaves its field at the default given here.
 */
package com.draratro.smarttennissensor.data2;

public class ShotData2 {

    /**
     * Set from tag A, parsed as a long.
     */
    private long timestamp = 0;
    /**
     * Set from tag B, which arrives as text and is parsed with Integer.parseInt.
     */
    private int shotIndex = 0;
    private String strokeType = null;
    private String swingDirection = null;
    private String ballSpin = null;
    private String courtSide = null;
    private String racketFace = null;
    private String ballZone = null;
    /**
     * Text fields stay null when their tag is missing or empty.
     */
    private String resultNote = null;

    /**
     * Tags J to T are numeric: ints for J, Q, R, S and T, floats for K and P, and doubles for L to
     * O.
     */
    private int swingCount = 0;
    private float speed = 0;
    private double impactX = 0;
    private double impactY = 0;
    private double impactZ = 0;
    private double peakForce = 0;
    private float power = 0;
    /**
     * Starts at -1, unlike the other numeric fields, so a shot whose Q tag was Empty keeps -1
     * rather than 0.
     */
    private int score = -1;
    private int rotation = 0;
    private int height = 0;
    private int duration = 0;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setImpactX(double impactX) {
        this.impactX = impactX;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setShotIndex(int shotIndex) {
        this.shotIndex = shotIndex;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Stores the raw text from tag C without checking it against any set of values.
     */
    public void setStrokeType(String strokeType) {
        this.strokeType = strokeType;
    }

    public int getShotIndex() {
        return this.shotIndex;
    }

    public void setImpactY(double impactY) {
        this.impactY = impactY;
    }

    public void setPower(float power) {
        this.power = power;
    }

    public void setSwingCount(int swingCount) {
        this.swingCount = swingCount;
    }

    public void setSwingDirection(String swingDirection) {
        this.swingDirection = swingDirection;
    }

    public void setImpactZ(double impactZ) {
        this.impactZ = impactZ;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setBallSpin(String ballSpin) {
        this.ballSpin = ballSpin;
    }

    public void setPeakForce(double peakForce) {
        this.peakForce = peakForce;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setCourtSide(String courtSide) {
        this.courtSide = courtSide;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRacketFace(String racketFace) {
        this.racketFace = racketFace;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBallZone(String ballZone) {
        this.ballZone = ballZone;
    }

    public void setResultNote(String resultNote) {
        this.resultNote = resultNote;
    }

    public String getStrokeType() {
        return this.strokeType;
    }

    public String getSwingDirection() {
        return this.swingDirection;
    }

    public String getBallSpin() {
        return this.ballSpin;
    }

    public String getCourtSide() {
        return this.courtSide;
    }

    public String getRacketFace() {
        return this.racketFace;
    }

    public String getBallZone() {
        return this.ballZone;
    }

    public int getSwingCount() {
        return this.swingCount;
    }

    public float getSpeed() {
        return this.speed;
    }

    public double getImpactX() {
        return this.impactX;
    }

    public double getImpactY() {
        return this.impactY;
    }

    public double getImpactZ() {
        return this.impactZ;
    }

    public double getPeakForce() {
        return this.peakForce;
    }

    public float getPower() {
        return this.power;
    }

    public int getScore() {
        return this.score;
    }
}
