// Stand-in for Google Play services' LocationRequest: the settings MyLocationModule gives.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int numUpdates = Integer.MAX_VALUE;
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** LocationManager's providers take no priority; the stand-in uses every enabled one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** LocationManager has no fastest interval; fixes arrive as its providers give them. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public long getInterval() {
        return interval;
    }
}
