/*
 * Adapts a Marker to the MarkerWrapper interface, mostly by calling the marker's delegate
 * directly. Each property call casts the delegate to MarkerProxy, fills a parcel from obtainData
 * and sends it with a fixed transaction code. Getters use transact, read one value from the reply
 * and recycle it; setters use transactVoid. A RemoteException goes to RemoteCallErrors.handle, and
 * if that returns, getters fall back to 0 or false. Position, title, snippet and showInfoWindow go
 * through the Marker's own methods instead. The anchor is cached here because it is never read
 * back from the marker, and sprites have no counterpart.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import unnamed.Checks;
import unnamed.IconDescriptor;
import unnamed.IconDescriptorFactory;
import unnamed.Marker;
import unnamed.MarkerDelegate;
import unnamed.MarkerProxy;
import unnamed.ParcelUtil;
import unnamed.RemoteCallErrors;
import unnamed.RemoteHandle;
import unnamed.WrappedException;

/**
 * A thin wrapper around a marker implementation that simplifies cross-API
 * development.
 */
public class GoogleMarkerWrapper extends MarkerWrapper {
    /**
     * Every method dereferences this marker or its delegate, so it must be non-null before any
     * call.
     */
    private Marker mMarker;
    /**
     * Cached anchor that getAnchorU and getAnchorV return instead of querying the marker. It holds
     * 0.5 and 1.0 until setAnchor runs, and these defaults are never sent to the marker on their
     * own.
     */
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;

    /**
     * Routes the option anchor through setAnchor so the cache and the marker get the same pair.
     * For example, options giving 0.5 and 0.5 set both fields to 0.5 and send both floats in one
     * transaction.
     */
    public GoogleMarkerWrapper(Marker marker, MarkerOptionsWrapper markerOptions) {
        mMarker = marker;
        this.setAnchor(markerOptions.getAnchorU(), markerOptions.getAnchorV());
    }

    /**
     * Leaves the cached anchor at its defaults and sends nothing to the marker.
     */
    public GoogleMarkerWrapper(Marker marker) {
        mMarker = marker;
    }

    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public float getAlpha() {
        // Sends an empty parcel and reads a single float from the reply, recycling the reply
        // before returning. After a handled RemoteException the result is 0.
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 26);
            float alpha = reply.readFloat();
            reply.recycle();
            return alpha;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return 0.0f;
        }
    }

    @Override
    public float getAnchorU() {
        return mAnchorU;
    }

    @Override
    public float getAnchorV() {
        return mAnchorV;
    }

    @Override
    public boolean getFlat() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 21);
            // Booleans come back as an int, and any non-zero value counts as true.
            boolean flat = reply.readInt() != 0;
            reply.recycle();
            return flat;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
    }

    @Override
    public boolean getInfoWindowShown() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 13);
            boolean shown = reply.readInt() != 0;
            reply.recycle();
            return shown;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
    }

    @Override
    public LatLng getPosition() {
        return mMarker.getPosition();
    }

    @Override
    public float getRotation() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 23);
            float rotation = reply.readFloat();
            reply.recycle();
            return rotation;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return 0.0f;
        }
    }

    @Override
    public String getSnippet() {
        return mMarker.getSnippet();
    }

    @Override
    public String getSprite() {
        // Sprite name and size are fixed constants here and never reflect the marker.
        return "";
    }

    @Override
    public int getSpriteHeight() {
        return 0;
    }

    @Override
    public int getSpriteWidth() {
        return 0;
    }

    @Override
    public String getTitle() {
        return mMarker.getTitle();
    }

    @Override
    public boolean getVisibility() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 15);
            boolean visible = reply.readInt() != 0;
            reply.recycle();
            return visible;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
    }

    @Override
    public float getZIndex() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 28);
            float zIndex = reply.readFloat();
            reply.recycle();
            return zIndex;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return 0.0f;
        }
    }

    @Override
    public void hideInfoWindow() {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            // Sends an empty parcel through transactVoid and reads nothing back.
            proxy.transactVoid(proxy.obtainData(), 12);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            data.writeFloat(alpha);
            proxy.transactVoid(data, 25);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setAnchor(float anchorU, float anchorV) {
        // The cache is updated before the transaction. If the call then fails, getAnchorU and
        // getAnchorV already report the new values.
        mAnchorU = anchorU;
        mAnchorV = anchorV;
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            // U is written before V, and parcels are read back in write order, so swapping these
            // two writes would swap the axes.
            data.writeFloat(anchorU);
            data.writeFloat(anchorV);
            proxy.transactVoid(data, 19);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setFlat(boolean isFlat) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            // Booleans are sent as 1 or 0.
            data.writeInt(isFlat ? 1 : 0);
            proxy.transactVoid(data, 20);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setIcon(Bitmap icon) {
        // A null bitmap is ignored and the current icon stays.
        if (icon != null) {
            try {
                Marker marker = mMarker;
                // The bitmap becomes an IconDescriptor, and its remoteHandle is written into the
                // parcel as a strong interface.
                IconDescriptor descriptor = IconDescriptorFactory.fromBitmap(icon);
                MarkerDelegate delegate = marker.delegate;
                try {
                    RemoteHandle handle = descriptor.remoteHandle;
                    MarkerProxy proxy = (MarkerProxy) delegate;
                    Parcel data = proxy.obtainData();
                    ParcelUtil.writeStrongInterface(data, handle);
                    proxy.transactVoid(data, 18);
                } catch (RemoteException e) {
                    // The RemoteException is wrapped and rethrown, then caught by the outer
                    // handler along with any failure from building the descriptor. As a result,
                    // setIcon never throws and RemoteCallErrors is not used here.
                    throw new WrappedException(e, (byte) 6);
                }
            } catch (Exception e) {
                // failures while setting the icon are ignored
            }
        }
    }

    @Override
    public void setPosition(LatLng position) {
        // A non-null position is written as a Parcelable and the method returns. A null position
        // sends nothing and reaches Checks.nullArgument with the message below.
        if (position != null) {
            try {
                MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
                Parcel data = proxy.obtainData();
                ParcelUtil.writeParcelable(data, position);
                proxy.transactVoid(data, 3);
            } catch (RemoteException e) {
                RemoteCallErrors.handle(e);
            }
            return;
        }
        Checks.nullArgument("latlng cannot be null - a position is required.");
    }

    @Override
    public void setRotation(float rotation) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            data.writeFloat(rotation);
            proxy.transactVoid(data, 22);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setSnippet(String snippet) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            // Parcel.writeString accepts null, so a null snippet is sent rather than refused here.
            data.writeString(snippet);
            proxy.transactVoid(data, 7);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setSprite(String sprite, int cacheKey, int lightKey) {
        // not implemented
    }

    @Override
    public void setTitle(String title) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            data.writeString(title);
            proxy.transactVoid(data, 5);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            data.writeInt(visible ? 1 : 0);
            proxy.transactVoid(data, 14);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setZIndex(float zIndex) {
        try {
            MarkerProxy proxy = (MarkerProxy) mMarker.delegate;
            Parcel data = proxy.obtainData();
            data.writeFloat(zIndex);
            proxy.transactVoid(data, 27);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void showInfoWindow() {
        // Goes through the Marker's own method, unlike hideInfoWindow, which sends its transaction
        // directly.
        mMarker.showInfoWindow();
    }
}
