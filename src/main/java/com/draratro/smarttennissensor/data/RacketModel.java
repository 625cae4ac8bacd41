/*
 * Immutable record of one master-list racket model. Fields are set once in the constructor and
 * read through getters. Its displayed name is built from label1 and label2 rather than from a
 * stored name string.
 */
package com.draratro.smarttennissensor.data;

/**
 * One racket model of the master racket list (a MasterRackets row).
 */
public final class RacketModel {

    private final String modelId;
    private final String iconUrl;
    private final String gripSize;
    private final String seriesName;
    private final String productName;
    private final String label1;
    private final String label2;
    private final LocalizedText manufacturer;

    public RacketModel(String modelId, String modelName, String iconUrl, String gripSize, String seriesName, String productName, String label1, String label2, LocalizedText manufacturer) {
        this.modelId = modelId;
        this.iconUrl = iconUrl;
        this.gripSize = gripSize;
        this.seriesName = seriesName;
        this.productName = productName;
        this.label1 = label1;
        this.label2 = label2;
        this.manufacturer = manufacturer;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelName() {
        // Delegates to getName, so both methods return the same joined labels.
        return getName();
    }

    /** The model's name as the master racket list gives it: its two labels. */
    public String getName() {
        // The labels are joined with one space and then trimmed; for example, "Tour" and "100"
        // give "Tour 100". The trim removes the stray space when either label is blank.
        return (label1 + " " + label2).trim();
    }

    public LocalizedText getManufacturer() {
        return manufacturer;
    }
}
