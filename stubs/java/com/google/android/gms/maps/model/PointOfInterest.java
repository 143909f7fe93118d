/* Stand-in for Google Play services' maps PointOfInterest (not available here): a plain value of
 * a clicked place (position, place id, name), as GoogleMap.performPoiClick hands it on. */
package com.google.android.gms.maps.model;

public final class PointOfInterest {
    public final LatLng latLng;
    public final String placeId;
    public final String name;

    public PointOfInterest(LatLng latLng, String placeId, String name) {
        this.latLng = latLng;
        this.placeId = placeId;
        this.name = name;
    }
}
