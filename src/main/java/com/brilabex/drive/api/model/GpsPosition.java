/*
 * Immutable pair of coordinates; the constructor takes longitude before latitude.
 */
package com.brilabex.drive.api.model;

public class GpsPosition {
    public final double longitude;
    public final double latitude;

    public GpsPosition(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
