/* Stand-in for Google Play services' maps TileProvider (not available here): the interface the
 * app's tile providers implement; the map stand-in keeps the provider and never draws its tiles. */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
