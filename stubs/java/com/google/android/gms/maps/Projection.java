/* Stand-in for Google Play services' maps Projection (not available here): a Web-Mercator
 * projection of the camera at the time it was made (target at the centre of the padded view,
 * 256 dp per world at zoom 0, rotated by the bearing; tilt is ignored). */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double targetX;
    private final double targetY;
    private final double worldSize;
    private final double bearing;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, int width, int height, Rect padding, float density) {
        targetX = x(camera.target.longitude);
        targetY = y(camera.target.latitude);
        worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        bearing = Math.toRadians(camera.bearing);
        centreX = padding.left + (width - padding.left - padding.right) / 2.0;
        centreY = padding.top + (height - padding.top - padding.bottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - targetX;
        dx -= Math.rint(dx); // the shorter way round the world
        double dy = y(location.latitude) - targetY;
        double sx = (dx * Math.cos(-bearing) - dy * Math.sin(-bearing)) * worldSize;
        double sy = (dx * Math.sin(-bearing) + dy * Math.cos(-bearing)) * worldSize;
        return new Point((int) Math.round(centreX + sx), (int) Math.round(centreY + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = (point.x - centreX) / worldSize;
        double sy = (point.y - centreY) / worldSize;
        double dx = sx * Math.cos(bearing) - sy * Math.sin(bearing);
        double dy = sx * Math.sin(bearing) + sy * Math.cos(bearing);
        return new LatLng(latitude(targetY + dy), (targetX + dx) * 360.0 - 180.0);
    }

    /** Mercator x of a longitude, 0 at -180 and 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 at the north edge and 1 at the south edge. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Latitude of a Mercator y. */
    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
