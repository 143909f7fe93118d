/* Stand-in for Google Play services' maps CameraUpdateFactory (not available here): makes camera
 * updates. newLatLngBounds centres the bounds and picks the Web-Mercator zoom at which they fit
 * the given box less its padding (tilt and bearing back to 0). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Objects;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        Objects.requireNonNull(cameraPosition, "cameraPosition must not be null");
        return new CameraUpdate((current, density) -> cameraPosition);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        Objects.requireNonNull(latLng, "latLng must not be null");
        return new CameraUpdate((current, density) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        Objects.requireNonNull(bounds, "bounds must not be null");
        return new CameraUpdate((current, density) -> {
            double spanX = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
            if (spanX < 0) spanX += 1; // bounds across the 180th meridian
            double southY = Projection.y(bounds.southwest.latitude);
            double northY = Projection.y(bounds.northeast.latitude);
            double tile = 256.0 * density;
            double zoomX = Math.log(Math.max(1, width - 2 * padding) / (tile * spanX)) / Math.log(2);
            double zoomY = Math.log(Math.max(1, height - 2 * padding) / (tile * (southY - northY))) / Math.log(2);
            LatLng centre = new LatLng(Projection.latitude((southY + northY) / 2),
                    bounds.southwest.longitude + spanX * 180.0);
            return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), 0, 0);
        });
    }
}
