/* Stand-in for Google Play services' maps TileOverlayOptions (not available here): keeps the tile
 * provider for GoogleMap.addTileOverlay. */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        if (tileProvider == null) throw new NullPointerException("tileProvider must not be null.");
        this.tileProvider = tileProvider;
        return this;
    }
}
