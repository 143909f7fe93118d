/* Stand-in for Google Play services' LocationRequest (not available here): a plain value of the
 * request the app builds; FusedLocationProviderClient hands interval and distance on to
 * android.location.LocationManager. */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;
    private final float minUpdateDistanceMeters;
    private final boolean waitForAccurateLocation;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        minUpdateIntervalMillis = builder.minUpdateIntervalMillis >= 0 ? builder.minUpdateIntervalMillis : builder.intervalMillis;
        maxUpdateDelayMillis = builder.maxUpdateDelayMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
        waitForAccurateLocation = builder.waitForAccurateLocation;
    }

    public int getPriority() { return priority; }
    public long getIntervalMillis() { return intervalMillis; }
    public long getMinUpdateIntervalMillis() { return minUpdateIntervalMillis; }
    public long getMaxUpdateDelayMillis() { return maxUpdateDelayMillis; }
    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }
    public boolean isWaitForAccurateLocation() { return waitForAccurateLocation; }

    public static final class Builder {
        private final int priority;
        private long intervalMillis;
        private long minUpdateIntervalMillis = -1;
        private long maxUpdateDelayMillis = 0;
        private float minUpdateDistanceMeters = 0;
        private boolean waitForAccurateLocation = false;

        /**
         * This builder and its setters take any value, while the Play services builder throws
         * IllegalArgumentException for a negative interval or distance.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setIntervalMillis(long intervalMillis) { this.intervalMillis = intervalMillis; return this; }
        public Builder setMinUpdateIntervalMillis(long millis) { minUpdateIntervalMillis = millis; return this; }
        public Builder setMaxUpdateDelayMillis(long millis) { maxUpdateDelayMillis = millis; return this; }
        public Builder setMinUpdateDistanceMeters(float meters) { minUpdateDistanceMeters = meters; return this; }
        public Builder setWaitForAccurateLocation(boolean wait) { waitForAccurateLocation = wait; return this; }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
