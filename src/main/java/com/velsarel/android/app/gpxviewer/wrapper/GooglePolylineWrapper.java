/*
 * Adapts a Polyline to PolylineWrapper. Width, colour, dash pattern, visibility, clickability,
 * geodesic mode and points go straight to the polyline's delegate as PolylineProxy transactions. A
 * RemoteException is passed to RemoteCallErrors.handle, and if that returns, getters fall back to
 * 0 or false. Outline, the base z-index and highlight state live only in fields. The z-index
 * actually sent adds a fixed offset while highlighted, which ties setZIndex and setHighlighted
 * together. The outline check and the dynamic flag have no effect for this type.
 */
package com.velsarel.android.app.gpxviewer.wrapper;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.Arguments;
import unnamed.Polyline;
import unnamed.PolylineProxy;
import unnamed.RemoteCallErrors;

/**
 * A thin wrapper around a polyline implementation that simplifies cross-API
 * development.
 */
public class GooglePolylineWrapper extends PolylineWrapper {
    private static final int ZINDEX_BASE_NORMAL = 0;

    private Polyline mPolyline;
    /**
     * Base z-index without the highlight offset. getZIndex returns this value, never the one sent
     * to the polyline.
     */
    private int mZIndex = ZINDEX_BASE_NORMAL;
    /**
     * Only recorded; no transaction is ever sent for the outline.
     */
    private boolean mOutline = false;
    private boolean mHighlighted = false;

    public GooglePolylineWrapper(Polyline polyline, PolylineOptionsWrapper polylineOptions) {
        mPolyline = polyline;

        // setZIndex runs while mHighlighted is still false, so the first value sent is the options
        // z-index itself. The cast truncates it, so 2.9 becomes 2.
        setOutline(polylineOptions.getOutline());
        setZIndex((int) polylineOptions.getZIndex());
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    @Override
    public boolean getVisibility() {
        return mPolyline.isVisible();
    }

    @Override
    public int getWidth() {
        float width;
        // The reply holds a float that is truncated toward zero on return, so 3.8 gives 3. A
        // failed call gives 0.
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 6);
            width = reply.readFloat();
            reply.recycle();
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return 0;
        }
        return (int) width;
    }

    @Override
    public int getColor() {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 8);
            int color = reply.readInt();
            reply.recycle();
            return color;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return 0;
        }
    }

    @Override
    public boolean getDash() {
        List<PatternItem> pattern;
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 26);
            ArrayList<PatternItem> items = reply.createTypedArrayList(PatternItem.CREATOR);
            reply.recycle();
            pattern = PatternItem.a(items);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
        // Any non-null result counts as dashed, whatever the pattern items are; only a null result
        // gives false.
        return pattern != null;
    }

    @Override
    public boolean getOutline() {
        return mOutline;
    }

    @Override
    public int getZIndex() {
        return mZIndex;
    }

    @Override
    public boolean getHighlighted() {
        return mHighlighted;
    }

    @Override
    public PolylineOptionsWrapper.OutlineEnabledCheck getOutlineEnabledCheck() {
        // not applicable
        return null;
    }

    @Override
    public void setVisibility(boolean visible) {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeInt(visible ? 1 : 0);
            proxy.transactVoid(data, 11);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setWidth(int width) {
        // The int is widened to float for the parcel, and getWidth truncates it back, so whole
        // widths round-trip unchanged.
        float widthValue = width;
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeFloat(widthValue);
            proxy.transactVoid(data, 5);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setColor(int color) {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeInt(color);
            proxy.transactVoid(data, 7);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setDash(boolean dash) {
        // True sends the shared dash pattern from PolylineOptionsWrapper. False sends a null list,
        // which Parcel.writeTypedList encodes as length -1.
        List<PatternItem> pattern = dash ? PolylineOptionsWrapper.getGoogleDashPattern() : null;
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeTypedList(pattern);
            proxy.transactVoid(data, 25);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setOutline(boolean on) {
        // Stored only; it takes effect wherever the rest of the program reads getOutline.
        mOutline = on;
    }

    @Override
    public void setZIndex(int zIndex) {
        mZIndex = zIndex;
        float highlightZIndex = 9500;

        // The base is kept unchanged and the offset is added only to the value sent. For example,
        // base 3 while highlighted sends 9503.0 and getZIndex still returns 3; after
        // unhighlighting, 3.0 is sent.
        float zIndexValue = mZIndex + (mHighlighted ? highlightZIndex : 0);
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeFloat(zIndexValue);
            proxy.transactVoid(data, 9);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // This flag must be assigned before the stored base is reapplied, because setZIndex reads
        // it to decide whether to add the offset.
        mHighlighted = highlighted;

        // re-set z-index to update polyline
        setZIndex(mZIndex);
    }

    @Override
    public void setOutlineEnabledCheck(PolylineOptionsWrapper.OutlineEnabledCheck outlineEnabledCheck) {
        // not applicable
    }

    @Override
    public boolean getClickable() {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 18);
            boolean clickable = reply.readInt() != 0;
            reply.recycle();
            return clickable;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeInt(clickable ? 1 : 0);
            proxy.transactVoid(data, 17);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public boolean getGeodesic() {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel reply = proxy.transact(proxy.obtainData(), 14);
            boolean geodesic = reply.readInt() != 0;
            reply.recycle();
            return geodesic;
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
            return false;
        }
    }

    @Override
    public void setGeodesic(boolean geodesic) {
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            data.writeInt(geodesic ? 1 : 0);
            proxy.transactVoid(data, 13);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    @Override
    public void setPoints(List<LatLng> latLngs) {
        // The null check runs before any parcel is built; an empty list passes and is still sent.
        Arguments.checkNotNull(latLngs, "points must not be null");
        try {
            PolylineProxy proxy = (PolylineProxy) mPolyline.delegate;
            Parcel data = proxy.obtainData();
            // All points go in a single typed-list write and one transaction.
            data.writeTypedList(latLngs);
            proxy.transactVoid(data, 3);
        } catch (RemoteException e) {
            RemoteCallErrors.handle(e);
        }
    }

    public boolean getDynamic() {
        // not applicable
        return false;
    }

    public void setDynamic(boolean dynamic) {
        // not applicable
    }
}
