package com.raldanor.locationtracking;

/**
 * One location fix, sent to the harbor in a LOCATIONS batch.
 */
public class LocationInfo {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;

    public LocationInfo(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
