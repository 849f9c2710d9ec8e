package com.brilabex.drive.api.model;

/**
 * A point of interest; x and y are longitude and latitude in degrees times 100000.
 */
public class Poi {
    public final String category;
    public final String name;
    public final int x;
    public final int y;

    public Poi(String category, String name, int x, int y) {
        this.category = category;
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
