/* Stand-in for Google Play services' maps TileOverlay (not available here): a tile layer kept in
 * the map stand-in's list with its provider and z-index; remove() takes it off the map. No tiles
 * are fetched or cached. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private float zIndex;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.tileProvider = options.tileProvider;
    }

    public void clearTileCache() {
        // nothing is cached by the stand-in
    }

    public void remove() {
        map.removeItem(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Test hook: the provider given in the options. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
