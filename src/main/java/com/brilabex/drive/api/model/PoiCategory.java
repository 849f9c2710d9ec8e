/*
 * Immutable holder of a name, bitmap path and ISO code, each set once by the constructor.
 */
package com.brilabex.drive.api.model;

public class PoiCategory {
    public final String name;
    public final String bitmapPath;
    public final String isoCode;

    public PoiCategory(String name, String bitmapPath, String isoCode) {
        this.name = name;
        this.bitmapPath = bitmapPath;
        this.isoCode = isoCode;
    }
}
