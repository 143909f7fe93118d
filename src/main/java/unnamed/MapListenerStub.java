/*
 * Receives map events over a binder and delivers them to one local listener object. Each
 * constructor registers a single interface descriptor with BinderStub and stores a type code.
 * onTransact switches on that code to choose how to decode the incoming parcel, which listener
 * method to call and what to write back. Within a type, the transaction code picks the method, and
 * unknown codes return false without touching the reply. Marker and polyline arguments arrive as
 * binders and are wrapped in handle objects before the listener sees them.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;
import com.velsarel.android.app.gpxviewer.adapter.GoogleMarkerInfoWindowAdapter;

import java.util.Objects;

public final class MapListenerStub extends BinderStub
{
    // Selects which listener interface the listener object implements.
    public final byte type;
    /**
     * Typed only as Object, so onTransact casts it to the interface matching type, and a
     * mismatched pair fails with ClassCastException on the first transaction.
     */
    public final Object listener;
    
    /**
     * Every handled path reads its arguments, then calls ParcelHelper.enforceNoDataAvail, then
     * invokes the listener, and writes the no-exception header only after the listener returns, so
     * an exception from the listener leaves the reply unwritten here.
     */
    @Override
    public final boolean onTransact(final int code, final Parcel data, final Parcel reply) {
        final byte type = this.type;
        final Object target = this.listener;
        switch (type) {
            // Reached for type 8, which the MapClickListener constructor sets, and for any other
            // value without its own case.
            default: {
                if (code == 1) {
                    final LatLng latLng = (LatLng)ParcelHelper.readTypedObject(data, LatLng.CREATOR);
                    ParcelHelper.enforceNoDataAvail(data);
                    ((MapClickListener)target).onMapClick(latLng);
                    reply.writeNoException();
                    return true;
                }
                return false;
            }
            case 0: {
                if (code == 1) {
                    final MarkerDelegate delegate = MarkerDelegateStub.asInterface(data.readStrongBinder());
                    ParcelHelper.enforceNoDataAvail(data);
                    // The boolean from onMarkerClick goes back after the no-exception header, as 1
                    // for true and 0 for false.
                    final boolean z = ((MarkerClickListener)target).onMarkerClick(new MarkerHandle(delegate));
                    reply.writeNoException();
                    reply.writeInt((int)(z ? 1 : 0));
                    return true;
                }
                return false;
            }
            case 1: {
                // This type reads no arguments: code 1 means finish, code 2 means cancel, and both
                // reply with only the no-exception header.
                final AnimationCallback callback = (AnimationCallback)target;
                if (code != 1) {
                    if (code != 2) {
                        return false;
                    }
                    callback.onCancel();
                }
                else {
                    callback.onFinish();
                }
                reply.writeNoException();
                return true;
            }
            case 2: {
                if (code == 1) {
                    final MarkerDelegate delegate = MarkerDelegateStub.asInterface(data.readStrongBinder());
                    ParcelHelper.enforceNoDataAvail(data);
                    ((InfoWindowClickListener)target).onInfoWindowClick(new MarkerHandle(delegate));
                    reply.writeNoException();
                    return true;
                }
                return false;
            }
            case 3: {
                final GoogleMarkerInfoWindowAdapter googleMarkerInfoWindowAdapter = (GoogleMarkerInfoWindowAdapter)target;
                // Code 1 asks for the whole window through getInfoWindow and code 2 for the
                // contents through getInfoContents; either view is wrapped and written as a strong
                // interface, with no null check on the view before wrapping.
                if (code != 1) {
                    if (code != 2) {
                        return false;
                    }
                    final MarkerDelegate delegate = MarkerDelegateStub.asInterface(data.readStrongBinder());
                    ParcelHelper.enforceNoDataAvail(data);
                    final View infoContents = googleMarkerInfoWindowAdapter.getInfoContents(new MarkerHandle(delegate));
                    final WrappedObject wrapper = new WrappedObject(infoContents);
                    reply.writeNoException();
                    ParcelHelper.writeStrongInterface(reply, wrapper);
                }
                else {
                    final MarkerDelegate delegate = MarkerDelegateStub.asInterface(data.readStrongBinder());
                    ParcelHelper.enforceNoDataAvail(data);
                    final View infoWindow = googleMarkerInfoWindowAdapter.getInfoWindow(new MarkerHandle(delegate));
                    final WrappedObject wrapper = new WrappedObject(infoWindow);
                    reply.writeNoException();
                    ParcelHelper.writeStrongInterface(reply, wrapper);
                }
                return true;
            }
            case 4: {
                if (code == 1) {
                    final IBinder binder = data.readStrongBinder();
                    final PolylineDelegate delegate;
                    // A null binder yields a null delegate, which is still wrapped in a
                    // PolylineHandle and passed on.
                    if (binder == null) {
                        delegate = null;
                    }
                    else {
                        // If the binder lives in this process and already implements
                        // PolylineDelegate, it is used directly; otherwise a proxy is built on the
                        // binder with the same descriptor.
                        final IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
                        delegate = local instanceof PolylineDelegate ? (PolylineDelegate)local
                                : new PolylineDelegateProxy(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate", (byte)1);
                    }
                    ParcelHelper.enforceNoDataAvail(data);
                    ((PolylineClickListener)target).onPolylineClick(new PolylineHandle(delegate));
                    reply.writeNoException();
                    return true;
                }
                return false;
            }
            case 5: {
                final SnapshotListener snapshotListener = (SnapshotListener)target;
                // Code 1 carries the bitmap as a parcelable, while code 2 carries a remote wrapper
                // that is unwrapped and cast to Bitmap; both end in onSnapshotReady.
                if (code != 1) {
                    if (code != 2) {
                        return false;
                    }
                    final RemoteObject remote = WrappedObject.asInterface(data.readStrongBinder());
                    ParcelHelper.enforceNoDataAvail(data);
                    snapshotListener.onSnapshotReady((Bitmap)WrappedObject.unwrap(remote));
                }
                else {
                    final Bitmap bitmap = (Bitmap)ParcelHelper.readTypedObject(data, Bitmap.CREATOR);
                    ParcelHelper.enforceNoDataAvail(data);
                    snapshotListener.onSnapshotReady(bitmap);
                }
                reply.writeNoException();
                return true;
            }
            case 6: {
                if (code == 1) {
                    final PointOfInterest pointOfInterest = (PointOfInterest)ParcelHelper.readTypedObject(data, PointOfInterest.CREATOR);
                    ParcelHelper.enforceNoDataAvail(data);
                    ((PoiClickListener)target).onPoiClick(pointOfInterest);
                    reply.writeNoException();
                    return true;
                }
                return false;
            }
            case 7: {
                // No arguments are read here, so enforceNoDataAvail is not called before
                // onCameraMove.
                if (code == 1) {
                    ((CameraMoveListener)target).onCameraMove();
                    reply.writeNoException();
                    return true;
                }
                return false;
            }
        }
    }
    
    /**
     * Every constructor passes its interface descriptor and the byte 5 to BinderStub, then fixes
     * type and listener for the object's lifetime.
     */
    public MapListenerStub(final MapController map, final CameraMoveListener listener) {
        super("com.google.android.gms.maps.internal.IOnCameraMoveListener", (byte)5);
        this.type = 7;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final MapClickListener listener) {
        super("com.google.android.gms.maps.internal.IOnMapClickListener", (byte)5);
        // Type 8 has no case of its own, so these events go through the default branch.
        this.type = 8;
        this.listener = listener;
    }
    
    /**
     * The adapter is held as its concrete class, and type 3 casts back to that class, not to an
     * interface.
     */
    public MapListenerStub(final MapController map, final GoogleMarkerInfoWindowAdapter listener) {
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter", (byte)5);
        this.type = 3;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final MarkerClickListener listener) {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener", (byte)5);
        this.type = 0;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final InfoWindowClickListener listener) {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener", (byte)5);
        this.type = 2;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final PolylineClickListener listener) {
        super("com.google.android.gms.maps.internal.IOnPolylineClickListener", (byte)5);
        this.type = 4;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final SnapshotListener listener) {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback", (byte)5);
        // Throws NullPointerException when map is null; only the snapshot and POI constructors
        // check it.
        Objects.requireNonNull(map);
        this.type = 5;
        this.listener = listener;
    }
    
    public MapListenerStub(final MapController map, final PoiClickListener listener) {
        super("com.google.android.gms.maps.internal.IOnPoiClickListener", (byte)5);
        Objects.requireNonNull(map);
        this.type = 6;
        this.listener = listener;
    }
    
    /**
     * The only constructor without a map argument.
     */
    public MapListenerStub(final AnimationCallback listener) {
        super("com.google.android.gms.maps.internal.ICancelableCallback", (byte)5);
        this.type = 1;
        this.listener = listener;
    }
}
