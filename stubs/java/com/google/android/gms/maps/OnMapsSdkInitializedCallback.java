/* Stand-in for Google Play services' maps OnMapsSdkInitializedCallback (not available here):
 * told by MapsInitializer which renderer is in use. */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
