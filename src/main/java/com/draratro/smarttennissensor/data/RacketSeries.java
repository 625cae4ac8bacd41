/*
 * Immutable pair of a series name and the number of models in it. Both are set in the constructor
 * and only read afterwards.
 */
package com.draratro.smarttennissensor.data;

/**
 * A series of the master racket list with the number of its models.
 */
public final class RacketSeries {

    private final String name;
    private final int modelCount;

    public RacketSeries(String name, int modelCount) {
        this.name = name;
        this.modelCount = modelCount;
    }

    public String getName() {
        return name;
    }

    public int getModelCount() {
        return modelCount;
    }
}
