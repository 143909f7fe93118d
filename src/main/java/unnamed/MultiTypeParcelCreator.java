/*
 * Rebuilds one of 29 Parcelable model types from an Android Parcel, and the byte fixed at
 * construction chooses which one. Most branches take a bound from pa3.C0, then loop reading int
 * headers whose low 16 bits give a field id, storing each value in a local that already holds a
 * default. After the loop, each of those branches passes the same bound to pa3.K and builds the
 * object from the locals. newArray switches on the same byte to allocate the matching array type,
 * so the two switches must map every number to the same class. An instance holds no mutable state,
 * only the selector.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BinderWrapper;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.zzj;
import com.google.android.gms.internal.location.zzd;
import com.google.android.gms.internal.location.zzed;
import com.google.android.gms.internal.location.zzef;
import com.google.android.gms.internal.location.zzeh;
import com.google.android.gms.internal.location.zzej;
import com.google.android.gms.internal.location.zzel;
import com.google.android.gms.internal.location.zzg;
import com.google.android.gms.internal.location.zzi;
import com.google.android.gms.internal.location.zzk;
import com.google.android.gms.internal.measurement.zzlh;
import com.google.android.gms.internal.measurement.zzlj;
import com.google.android.gms.internal.measurement.zzll;
import com.google.android.gms.internal.measurement.zzln;
import com.google.android.gms.internal.measurement.zzlq;
import com.google.android.gms.internal.measurement.zzls;
import com.google.android.gms.internal.measurement.zzlu;
import com.google.android.gms.internal.measurement.zzlw;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.FeatureLayerOptions;
import com.google.android.gms.maps.model.FeatureStyle;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * Parcelable creator shared by several parcelable types; {@link #type} selects which one is read.
 */
public final class MultiTypeParcelCreator implements Parcelable.Creator {
    /**
     * Read by both createFromParcel and newArray. The values 0 to 28 select the numbered cases,
     * and any other byte, including a negative one, falls to the default branch in both methods
     * and so means zzlw.
     */
    public final byte type;

    /**
     * Stores the selector without a range check. For example, index 40 builds a creator whose
     * createFromParcel returns zzlw and whose newArray returns zzlw arrays, the same as any other
     * out-of-range byte.
     */
    public MultiTypeParcelCreator(byte index) {
        this.type = index;
    }

    /**
     * Decodes exactly one object, starting at the Parcel's current position; the reads move that
     * position forward. Inside a record, fields may arrive in any order, because each loop
     * dispatches on the id. A repeated id simply reassigns its local, so the last occurrence wins.
     * Any id without a branch is passed, with its whole header, to pa3.v0.
     */
    @Override
    public final Object createFromParcel(Parcel in) {
        // The selector is copied once, so the whole decode follows a single branch even though the
        // field is read only here.
        byte index = this.type;
        switch (index) {
            case 0: {
                // The value from pa3.C0 bounds the loop: fields are read while the position is
                // below it. Every branch inside the loop must move the position forward, or the
                // loop would never end.
                int end = pa3.C0(in);
                String firstString = null;
                String secondString = null;
                String thirdString = null;
                ArrayList features = null;
                zzd nestedIdentity = null;
                // Stays 0 when field 1 is absent; the string, list and nested locals stay null
                // when their ids are missing.
                int number = 0;
                while (in.dataPosition() < end) {
                    // Casting the header to char keeps only its low 16 bits as the field id. For
                    // example, header 0x00100003 gives id 3. The full header, not just the id, is
                    // still handed to each reader.
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 6) {
                                    if (fieldId != 7) {
                                        if (fieldId != 8) {
                                            // Ids 2 and 5, and anything above 8, have no branch in
                                            // this record and end up here.
                                            pa3.v0(in, header);
                                        } else {
                                            features = pa3.y(in, header, Feature.CREATOR);
                                        }
                                    } else {
                                        // The nested zzd is read through zzd.CREATOR, and the
                                        // result is cast back to zzd for the constructor.
                                        nestedIdentity = (zzd) pa3.s(in, header, zzd.CREATOR);
                                    }
                                } else {
                                    thirdString = pa3.t(in, header);
                                }
                            } else {
                                secondString = pa3.t(in, header);
                            }
                        } else {
                            firstString = pa3.t(in, header);
                        }
                    } else {
                        number = pa3.n0(in, header);
                    }
                }
                // Runs only after the loop exits, that is, once the position has reached or passed
                // the bound; the same bound value is passed in.
                pa3.K(in, end);
                // The constructor order is not the id order: field 1, then fields 3, 4 and 6, then
                // the list from field 8, and the nested zzd from field 7 comes last.
                return new zzd(number, firstString, secondString, thirdString, features, nestedIdentity);
            }
            case 1: {
                int end = pa3.C0(in);
                int firstInt = 0;
                int secondInt = 0;
                // Same loop shape as above; only ids 1 and 2 are read here.
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            pa3.v0(in, header);
                        } else {
                            secondInt = pa3.n0(in, header);
                        }
                    } else {
                        firstInt = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Field 1 is passed first and field 2 second; a missing field reaches the
                // constructor as 0.
                return new ActivityTransition(firstInt, secondInt);
            }
            case 2: {
                int end = pa3.C0(in);
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                PendingIntent pendingIntent = null;
                String text = null;
                // Field 1 defaults to 0, and both binders, the PendingIntent and the text default
                // to null.
                int number = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    if (fieldId != 6) {
                                        pa3.v0(in, header);
                                    } else {
                                        // Id 5 has no branch in this record, so the text comes
                                        // from id 6.
                                        text = pa3.t(in, header);
                                    }
                                } else {
                                    pendingIntent = (PendingIntent) pa3.s(in, header, PendingIntent.CREATOR);
                                }
                            } else {
                                secondBinder = pa3.m0(in, header);
                            }
                        } else {
                            firstBinder = pa3.m0(in, header);
                        }
                    } else {
                        number = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: 1, 2, 3, 4 and then 6.
                return new zzed(number, firstBinder, secondBinder, pendingIntent, text);
            }
            case 3: {
                int end = pa3.C0(in);
                LocationRequest locationRequest = null;
                ArrayList clientIdentities = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                boolean fourthFlag = false;
                // Starts at Long.MAX_VALUE rather than 0, so a record without field 14 reaches
                // zzef with the largest long.
                long longValue = Long.MAX_VALUE;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 5) {
                            if (fieldId != 8) {
                                if (fieldId != 9) {
                                    // Ids 11 to 14 are matched in this inner switch. Each continue
                                    // jumps straight to the next iteration of the outer while
                                    // loop, past the closing else branches.
                                    switch (fieldId) {
                                        case 11:
                                            thirdFlag = pa3.h0(in, header);
                                            continue;
                                        case 12:
                                            fourthFlag = pa3.h0(in, header);
                                            continue;
                                        case 13:
                                            // read to advance past the field; the value is not used
                                            pa3.t(in, header);
                                            continue;
                                        case 14:
                                            longValue = pa3.p0(in, header);
                                            continue;
                                        default:
                                            pa3.v0(in, header);
                                            continue;
                                    }
                                } else {
                                    secondFlag = pa3.h0(in, header);
                                }
                            } else {
                                firstFlag = pa3.h0(in, header);
                            }
                        } else {
                            // The ClientIdentity list from field 5 replaces any list read earlier
                            // in the same record.
                            clientIdentities = pa3.y(in, header, ClientIdentity.CREATOR);
                        }
                    } else {
                        locationRequest = (LocationRequest) pa3.s(in, header, LocationRequest.CREATOR);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: request 1, list 5, flags 8, 9, 11 and 12, then the
                // long from 14. Field 13 is consumed but never reaches the object.
                return new zzef(locationRequest, clientIdentities, firstFlag, secondFlag, thirdFlag, fourthFlag, longValue);
            }
            case 4: {
                int end = pa3.C0(in);
                // Defaults to 1 rather than 0, so a record without field 1 still passes 1 to zzeh.
                int number = 1;
                zzef request = null;
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                PendingIntent pendingIntent = null;
                IBinder thirdBinder = null;
                String text = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    // A direct switch on the 16-bit id; each break returns to the while condition.
                    switch ((char) header) {
                        case 1:
                            number = pa3.n0(in, header);
                            break;
                        case 2:
                            // The nested request is decoded through zzef.CREATOR and cast back to
                            // zzef.
                            request = (zzef) pa3.s(in, header, zzef.CREATOR);
                            break;
                        case 3:
                            firstBinder = pa3.m0(in, header);
                            break;
                        case 4:
                            pendingIntent = (PendingIntent) pa3.s(in, header, PendingIntent.CREATOR);
                            break;
                        case 5:
                            secondBinder = pa3.m0(in, header);
                            break;
                        case 6:
                            thirdBinder = pa3.m0(in, header);
                            break;
                        // Id 7 has no branch here, so the text comes from id 8.
                        case 8:
                            text = pa3.t(in, header);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: 1, 2, 3, then the PendingIntent from 4, then binders
                // 5 and 6, then text 8. firstBinder and secondBinder come from ids 3 and 5, with
                // the PendingIntent between them.
                return new zzeh(number, request, firstBinder, secondBinder, pendingIntent, thirdBinder, text);
            }
            case 5: {
                int end = pa3.C0(in);
                // Field 9 defaults to -1, while every other numeric field defaults to 0.
                int thirdInt = -1;
                float floatValue = 0.0f;
                String text = null;
                double firstDouble = 0.0d;
                double secondDouble = 0.0d;
                int firstInt = 0;
                short shortValue = 0;
                int secondInt = 0;
                long longValue = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    switch ((char) header) {
                        case 1:
                            text = pa3.t(in, header);
                            break;
                        case 2:
                            longValue = pa3.p0(in, header);
                            break;
                        case 3:
                            // Field 3 is read as a raw int straight from the Parcel after pa3.G0
                            // is called with the header and 4. The cast keeps only the low 16
                            // bits: 70000 becomes 4464, and 65535 becomes -1.
                            pa3.G0(in, header, 4);
                            shortValue = (short) in.readInt();
                            break;
                        case 4:
                            // Fields 4 and 5 both use pa3.j0, and field 6 uses pa3.k0; the results
                            // go to the double and float locals.
                            firstDouble = pa3.j0(in, header);
                            break;
                        case 5:
                            secondDouble = pa3.j0(in, header);
                            break;
                        case 6:
                            floatValue = pa3.k0(in, header);
                            break;
                        case 7:
                            firstInt = pa3.n0(in, header);
                            break;
                        case 8:
                            secondInt = pa3.n0(in, header);
                            break;
                        case 9:
                            thirdInt = pa3.n0(in, header);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                // The constructor order differs from the id order: text 1, int 7, short 3, doubles
                // 4 and 5, float 6, long 2, then ints 8 and 9. Keep this mapping in mind when
                // adding ids.
                return new zzej(text, firstInt, shortValue, firstDouble, secondDouble, floatValue, longValue, secondInt, thirdInt);
            }
            case 6: {
                int end = pa3.C0(in);
                // Unlike the other strings in this class, this one starts non-null, and it keeps
                // its initial value when field 3 is missing.
                String text = "";
                PendingIntent pendingIntent = null;
                ArrayList strings = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                pa3.v0(in, header);
                            } else {
                                text = pa3.t(in, header);
                            }
                        } else {
                            pendingIntent = (PendingIntent) pa3.s(in, header, PendingIntent.CREATOR);
                        }
                    } else {
                        // Field 1 is read with pa3.w into an untyped ArrayList, so the element
                        // type is not checked here.
                        strings = pa3.w(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: list 1, PendingIntent 2, text 3.
                return new zzel(strings, pendingIntent, text);
            }
            case 7: {
                int secondInt = 0;
                // The bound is fetched after secondInt is declared; the order of these
                // declarations does not affect reading, because none of them touches the Parcel.
                int end = pa3.C0(in);
                long longValue = 0;
                int firstInt = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                pa3.v0(in, header);
                            } else {
                                longValue = pa3.p0(in, header);
                            }
                        } else {
                            secondInt = pa3.n0(in, header);
                        }
                    } else {
                        firstInt = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Builds the event from ints 1 and 2 and the long from field 3; each defaults to
                // 0.
                return new ActivityTransitionEvent(firstInt, secondInt, longValue);
            }
            case 8: {
                int end = pa3.C0(in);
                String firstString = null;
                String secondString = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            pa3.v0(in, header);
                        } else {
                            secondString = pa3.t(in, header);
                        }
                    } else {
                        // Field 1 maps to the first constructor argument and field 2 to the
                        // second.
                        firstString = pa3.t(in, header);
                    }
                }
                pa3.K(in, end);
                return new FeatureLayerOptions(firstString, secondString);
            }
            case 9:
                // This branch reads no bound and runs no loop; the Parcel is handed whole to the
                // BinderWrapper constructor, which does its own reading from the current position.
                return new BinderWrapper(in);
            case 10: {
                int end = pa3.C0(in);
                // Starts from the static zzg.p. If the record has no field 1, that value goes to
                // zzg unchanged.
                DeviceOrientationRequest deviceOrientationRequest = zzg.p;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    if (((char) header) != 1) {
                        pa3.v0(in, header);
                    } else {
                        // A field 1 present in the record replaces the default with the request
                        // decoded through DeviceOrientationRequest.CREATOR.
                        deviceOrientationRequest = (DeviceOrientationRequest) pa3.s(in, header, DeviceOrientationRequest.CREATOR);
                    }
                }
                pa3.K(in, end);
                return new zzg(deviceOrientationRequest);
            }
            case 11: {
                int end = pa3.C0(in);
                ArrayList transitions = null;
                String firstString = null;
                ArrayList clientIdentities = null;
                String secondString = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    pa3.v0(in, header);
                                } else {
                                    secondString = pa3.t(in, header);
                                }
                            } else {
                                clientIdentities = pa3.y(in, header, ClientIdentity.CREATOR);
                            }
                        } else {
                            firstString = pa3.t(in, header);
                        }
                    } else {
                        // The list of ActivityTransition objects is read with
                        // ActivityTransition.CREATOR.
                        transitions = pa3.y(in, header, ActivityTransition.CREATOR);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: transitions 1, string 2, identity list 3, string 4.
                return new ActivityTransitionRequest(transitions, firstString, clientIdentities, secondString);
            }
            case 12: {
                int end = pa3.C0(in);
                ArrayList events = null;
                Bundle bundle = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            pa3.v0(in, header);
                        } else {
                            // Field 2 is read with pa3.o and passed to the result as its Bundle.
                            bundle = pa3.o(in, header);
                        }
                    } else {
                        events = pa3.y(in, header, ActivityTransitionEvent.CREATOR);
                    }
                }
                pa3.K(in, end);
                // Events from field 1 and the Bundle from field 2; either is null when its id is
                // missing.
                return new ActivityTransitionResult(events, bundle);
            }
            case 13: {
                int end = pa3.C0(in);
                // Boxed types let null mean "field absent", which the constructor can tell apart
                // from an explicit 0 or 0.0f.
                Integer firstInteger = null;
                Integer secondInteger = null;
                Float firstFloat = null;
                Float secondFloat = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    pa3.v0(in, header);
                                } else {
                                    // Fields 3 and 4 both use pa3.l0, which yields the boxed Float
                                    // these locals need.
                                    secondFloat = pa3.l0(in, header);
                                }
                            } else {
                                firstFloat = pa3.l0(in, header);
                            }
                        } else {
                            secondInteger = pa3.o0(in, header);
                        }
                    } else {
                        firstInteger = pa3.o0(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order 1 to 4: the two Integers, then the two Floats.
                return new FeatureStyle(firstInteger, secondInteger, firstFloat, secondFloat);
            }
            case 14: {
                int end = pa3.C0(in);
                // Defaults to 1, as in the selector 4 record, when field 1 is missing.
                int number = 1;
                zzg request = null;
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    pa3.v0(in, header);
                                } else {
                                    secondBinder = pa3.m0(in, header);
                                }
                            } else {
                                firstBinder = pa3.m0(in, header);
                            }
                        } else {
                            // The nested zzg is decoded through zzg.CREATOR, so its own field
                            // defaults apply inside it.
                            request = (zzg) pa3.s(in, header, zzg.CREATOR);
                        }
                    } else {
                        number = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: int 1, request 2, binders 3 and 4.
                return new zzi(number, request, firstBinder, secondBinder);
            }
            case 15: {
                int end = pa3.C0(in);
                // A fresh empty WorkSource is the default, so without field 6 the request still
                // gets its own WorkSource object.
                WorkSource workSource = new WorkSource();
                // Field 3 defaults to 102 rather than 0; the code does not name what that number
                // stands for.
                int secondInt = 102;
                zzd identity = null;
                // Both long fields default to Long.MAX_VALUE, so a record that omits field 1 or
                // field 4 passes the largest long for it.
                long secondLong = Long.MAX_VALUE;
                boolean flag = false;
                int firstInt = 0;
                int thirdInt = 0;
                long firstLong = Long.MAX_VALUE;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    // Id 8 has no case here, so it is passed to pa3.v0 like any unknown id.
                    switch ((char) header) {
                        case 1:
                            firstLong = pa3.p0(in, header);
                            break;
                        case 2:
                            firstInt = pa3.n0(in, header);
                            break;
                        case 3:
                            secondInt = pa3.n0(in, header);
                            break;
                        case 4:
                            secondLong = pa3.p0(in, header);
                            break;
                        case 5:
                            flag = pa3.h0(in, header);
                            break;
                        case 6:
                            workSource = (WorkSource) pa3.s(in, header, WorkSource.CREATOR);
                            break;
                        case 7:
                            thirdInt = pa3.n0(in, header);
                            break;
                        case 9:
                            identity = (zzd) pa3.s(in, header, zzd.CREATOR);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                // Arguments mostly follow id order, but field 7 comes before field 6: long 1, ints
                // 2 and 3, long 4, flag 5, int 7, WorkSource 6, identity 9.
                return new CurrentLocationRequest(firstLong, firstInt, secondInt, secondLong, flag, thirdInt, workSource, identity);
            }
            case 16: {
                int end = pa3.C0(in);
                Bundle bundle = null;
                Feature[] features = null;
                ConnectionTelemetryConfiguration connectionTelemetryConfiguration = null;
                int number = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    pa3.v0(in, header);
                                } else {
                                    connectionTelemetryConfiguration = (ConnectionTelemetryConfiguration) pa3.s(in, header, ConnectionTelemetryConfiguration.CREATOR);
                                }
                            } else {
                                number = pa3.n0(in, header);
                            }
                        } else {
                            // pa3.x returns an array that is cast to Feature[].
                            features = (Feature[]) pa3.x(in, header, Feature.CREATOR);
                        }
                    } else {
                        bundle = pa3.o(in, header);
                    }
                }
                pa3.K(in, end);
                // zzj is built with its no-argument constructor, and its fields are then set
                // directly: o from id 1, p from id 2, q from id 3, r from id 4.
                zzj result = new zzj();
                result.o = bundle;
                result.p = features;
                result.q = number;
                result.r = connectionTelemetryConfiguration;
                return result;
            }
            case 17: {
                int secondInt = 0;
                int end = pa3.C0(in);
                int firstInt = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            pa3.v0(in, header);
                        } else {
                            secondInt = pa3.n0(in, header);
                        }
                    } else {
                        firstInt = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Ints 1 and 2 go to the constructor in id order; a missing field is 0.
                return new DetectedActivity(firstInt, secondInt);
            }
            case 18: {
                int end = pa3.C0(in);
                IBinder imageBinder = null;
                LatLng latLng = null;
                LatLngBounds latLngBounds = null;
                float firstFloat = 0.0f;
                float secondFloat = 0.0f;
                float thirdFloat = 0.0f;
                float fourthFloat = 0.0f;
                boolean firstFlag = false;
                float fifthFloat = 0.0f;
                float sixthFloat = 0.0f;
                float seventhFloat = 0.0f;
                boolean secondFlag = false;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    // Id 1 has no case in this record; ids 2 to 13 each fill one local.
                    switch ((char) header) {
                        case 2:
                            imageBinder = pa3.m0(in, header);
                            break;
                        case 3:
                            latLng = (LatLng) pa3.s(in, header, LatLng.CREATOR);
                            break;
                        case 4:
                            firstFloat = pa3.k0(in, header);
                            break;
                        case 5:
                            secondFloat = pa3.k0(in, header);
                            break;
                        case 6:
                            latLngBounds = (LatLngBounds) pa3.s(in, header, LatLngBounds.CREATOR);
                            break;
                        case 7:
                            thirdFloat = pa3.k0(in, header);
                            break;
                        case 8:
                            fourthFloat = pa3.k0(in, header);
                            break;
                        case 9:
                            firstFlag = pa3.h0(in, header);
                            break;
                        case 10:
                            fifthFloat = pa3.k0(in, header);
                            break;
                        case 11:
                            sixthFloat = pa3.k0(in, header);
                            break;
                        case 12:
                            seventhFloat = pa3.k0(in, header);
                            break;
                        case 13:
                            secondFlag = pa3.h0(in, header);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
                groundOverlayOptions.v = true;
                groundOverlayOptions.w = 0.0f;
                groundOverlayOptions.x = 0.5f;
                groundOverlayOptions.y = 0.5f;
                groundOverlayOptions.z = false;
                // Field o gets the binder from id 2, passed through xi1.J and then wrapped in a
                // new xi. This happens even when id 2 was absent and imageBinder is still null.
                groundOverlayOptions.o = new xi(xi1.J(imageBinder));
                // Later assignments map ids to fields in order: p from 3, q 4, r 5, s 6, t 7, u 8,
                // v 9, w 10, x 11, y 12, z 13. Each takes its local's value, which is null, 0.0f
                // or false when the id is missing.
                groundOverlayOptions.p = latLng;
                groundOverlayOptions.q = firstFloat;
                groundOverlayOptions.r = secondFloat;
                groundOverlayOptions.s = latLngBounds;
                groundOverlayOptions.t = thirdFloat;
                groundOverlayOptions.u = fourthFloat;
                groundOverlayOptions.v = firstFlag;
                groundOverlayOptions.w = fifthFloat;
                groundOverlayOptions.x = sixthFloat;
                groundOverlayOptions.y = seventhFloat;
                groundOverlayOptions.z = secondFlag;
                // The caller receives the GroundOverlayOptions instance that was filled in above.
                return groundOverlayOptions;
            }
            case 19: {
                int end = pa3.C0(in);
                RootTelemetryConfiguration rootTelemetryConfiguration = null;
                int[] firstInts = null;
                int[] secondInts = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                int number = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    switch ((char) header) {
                        case 1:
                            rootTelemetryConfiguration = (RootTelemetryConfiguration) pa3.s(in, header, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            firstFlag = pa3.h0(in, header);
                            break;
                        case 3:
                            secondFlag = pa3.h0(in, header);
                            break;
                        case 4:
                            // Fields 4 and 6 are both read with pa3.r as int arrays; they stay
                            // null when absent.
                            firstInts = pa3.r(in, header);
                            break;
                        case 5:
                            number = pa3.n0(in, header);
                            break;
                        case 6:
                            secondInts = pa3.r(in, header);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: configuration 1, flags 2 and 3, ints 4, int 5, ints
                // 6.
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, firstFlag, secondFlag, firstInts, number, secondInts);
            }
            case 20: {
                int end = pa3.C0(in);
                Status status = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    if (((char) header) != 1) {
                        pa3.v0(in, header);
                    } else {
                        // Only field 1 is read; the Status is decoded through Status.CREATOR.
                        status = (Status) pa3.s(in, header, Status.CREATOR);
                    }
                }
                pa3.K(in, end);
                // zzk receives null when the record carries no field 1.
                return new zzk(status);
            }
            case 21: {
                int end = pa3.C0(in);
                float[] values = null;
                long longValue = 0;
                float firstFloat = 0.0f;
                float secondFloat = 0.0f;
                byte byteValue = 0;
                float thirdFloat = 0.0f;
                float fourthFloat = 0.0f;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        // Ids 4 to 9 are handled in this inner switch, where continue goes on to
                        // the next header. Ids 2 and 3 fall to the default branch.
                        switch (fieldId) {
                            case 4:
                                firstFloat = pa3.k0(in, header);
                                continue;
                            case 5:
                                secondFloat = pa3.k0(in, header);
                                continue;
                            case 6:
                                longValue = pa3.p0(in, header);
                                continue;
                            case 7:
                                byteValue = pa3.i0(in, header);
                                continue;
                            case 8:
                                thirdFloat = pa3.k0(in, header);
                                continue;
                            case 9:
                                fourthFloat = pa3.k0(in, header);
                                continue;
                            default:
                                pa3.v0(in, header);
                                continue;
                        }
                    } else {
                        // Field 1 is decoded in place: the size comes from pa3.r0 and the position
                        // after that call is remembered as the start of the field's data.
                        int fieldSize = pa3.r0(in, header);
                        int dataPosition = in.dataPosition();
                        // A size of 0 leaves values null and reads nothing more, so the loop
                        // continues from the current position.
                        if (fieldSize == 0) {
                            values = null;
                        } else {
                            // Parcel.createFloatArray reads a length followed by that many floats.
                            float[] floatArray = in.createFloatArray();
                            // Jumps to the field's declared end rather than to wherever
                            // createFloatArray stopped. For example, data starting at 200 with
                            // size 16 means the next header is read at 216.
                            in.setDataPosition(dataPosition + fieldSize);
                            values = floatArray;
                        }
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: floats 1, floats 4 and 5, long 6, byte 7, floats 8
                // and 9.
                return new DeviceOrientation(values, firstFloat, secondFloat, longValue, byteValue, thirdFloat, fourthFloat);
            }
            case 22: {
                int end = pa3.C0(in);
                zzlq[] entries = null;
                String[] strings = null;
                int number = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    // Ids start at 2 in this record; id 1, like any other unlisted id, goes to
                    // pa3.v0.
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                pa3.v0(in, header);
                            } else {
                                strings = pa3.v(in, header);
                            }
                        } else {
                            // The array from field 3 is decoded with zzlq.CREATOR and cast to
                            // zzlq[].
                            entries = (zzlq[]) pa3.x(in, header, zzlq.CREATOR);
                        }
                    } else {
                        number = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments: int 2, array 3, strings 4. Each defaults to 0 or null.
                return new zzlh(number, entries, strings);
            }
            case 23: {
                int end = pa3.C0(in);
                String firstString = null;
                String secondString = null;
                zzlh[] entries = null;
                byte[] bytes = null;
                long longValue = 0;
                boolean flag = false;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    if (fieldId != 6) {
                                        if (fieldId != 7) {
                                            pa3.v0(in, header);
                                        } else {
                                            longValue = pa3.p0(in, header);
                                        }
                                    } else {
                                        bytes = pa3.p(in, header);
                                    }
                                } else {
                                    flag = pa3.h0(in, header);
                                }
                            } else {
                                // Field 4 holds nested zzlh objects decoded through zzlh.CREATOR
                                // and cast to zzlh[].
                                entries = (zzlh[]) pa3.x(in, header, zzlh.CREATOR);
                            }
                        } else {
                            secondString = pa3.t(in, header);
                        }
                    } else {
                        firstString = pa3.t(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order from 2 to 7: strings 2 and 3, array 4, flag 5, bytes
                // 6, long 7.
                return new zzlj(firstString, secondString, entries, flag, bytes, longValue);
            }
            case 24: {
                int end = pa3.C0(in);
                byte[] bytes = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    if (((char) header) != 2) {
                        pa3.v0(in, header);
                    } else {
                        // Only field 2 is read; a later copy of id 2 replaces the earlier bytes.
                        bytes = pa3.p(in, header);
                    }
                }
                pa3.K(in, end);
                // zzll receives null when no field 2 was present.
                return new zzll(bytes);
            }
            case 25: {
                int end = pa3.C0(in);
                byte[] bytes = null;
                byte[][] firstByteArrays = null;
                byte[][] secondByteArrays = null;
                byte[][] thirdByteArrays = null;
                byte[][] fourthByteArrays = null;
                int[] firstInts = null;
                byte[][] fifthByteArrays = null;
                int[] secondInts = null;
                byte[][] sixthByteArrays = null;
                String text = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    // Ids 4 to 7, 9 and 11 are all read with pa3.q into separate byte[][] locals;
                    // ids 8 and 10 use pa3.r.
                    switch ((char) header) {
                        case 2:
                            text = pa3.t(in, header);
                            break;
                        case 3:
                            bytes = pa3.p(in, header);
                            break;
                        case 4:
                            firstByteArrays = pa3.q(in, header);
                            break;
                        case 5:
                            secondByteArrays = pa3.q(in, header);
                            break;
                        case 6:
                            thirdByteArrays = pa3.q(in, header);
                            break;
                        case 7:
                            fourthByteArrays = pa3.q(in, header);
                            break;
                        case 8:
                            firstInts = pa3.r(in, header);
                            break;
                        case 9:
                            fifthByteArrays = pa3.q(in, header);
                            break;
                        case 10:
                            secondInts = pa3.r(in, header);
                            break;
                        case 11:
                            sixthByteArrays = pa3.q(in, header);
                            break;
                        default:
                            pa3.v0(in, header);
                            break;
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order from 2 to 11: text, bytes, then byte arrays 4 to 7,
                // ints 8, byte arrays 9, ints 10, byte arrays 11.
                return new zzln(text, bytes, firstByteArrays, secondByteArrays, thirdByteArrays, fourthByteArrays, firstInts, fifthByteArrays, secondInts, sixthByteArrays);
            }
            case 26: {
                int end = pa3.C0(in);
                String firstString = null;
                String secondString = null;
                byte[] bytes = null;
                double doubleValue = 0.0d;
                long longValue = 0;
                boolean flag = false;
                int firstInt = 0;
                int secondInt = 0;
                int thirdInt = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    // Ids 2 to 10 are matched; id 1 is not read in this record.
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    if (fieldId != 6) {
                                        if (fieldId != 7) {
                                            if (fieldId != 8) {
                                                if (fieldId != 9) {
                                                    if (fieldId != 10) {
                                                        pa3.v0(in, header);
                                                    } else {
                                                        thirdInt = pa3.n0(in, header);
                                                    }
                                                } else {
                                                    secondInt = pa3.n0(in, header);
                                                }
                                            } else {
                                                firstInt = pa3.n0(in, header);
                                            }
                                        } else {
                                            bytes = pa3.p(in, header);
                                        }
                                    } else {
                                        secondString = pa3.t(in, header);
                                    }
                                } else {
                                    doubleValue = pa3.j0(in, header);
                                }
                            } else {
                                flag = pa3.h0(in, header);
                            }
                        } else {
                            longValue = pa3.p0(in, header);
                        }
                    } else {
                        firstString = pa3.t(in, header);
                    }
                }
                pa3.K(in, end);
                // Arguments follow id order: string 2, long 3, flag 4, double 5, string 6, bytes
                // 7, ints 8 to 10.
                return new zzlq(firstString, longValue, flag, doubleValue, secondString, bytes, firstInt, secondInt, thirdInt);
            }
            case 27: {
                int end = pa3.C0(in);
                String firstString = null;
                zzlq entry = null;
                String secondString = null;
                boolean flag = false;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            if (fieldId != 4) {
                                if (fieldId != 5) {
                                    pa3.v0(in, header);
                                } else {
                                    flag = pa3.h0(in, header);
                                }
                            } else {
                                // Field 4 is a single nested zzlq decoded through zzlq.CREATOR.
                                entry = (zzlq) pa3.s(in, header, zzlq.CREATOR);
                            }
                        } else {
                            secondString = pa3.t(in, header);
                        }
                    } else {
                        firstString = pa3.t(in, header);
                    }
                }
                pa3.K(in, end);
                // The constructor takes string 3 before entry 4: strings 2 and 3, entry 4, flag 5.
                return new zzls(firstString, secondString, entry, flag);
            }
            case 28: {
                int end = pa3.C0(in);
                ArrayList entries = null;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    if (((char) header) != 2) {
                        pa3.v0(in, header);
                    } else {
                        // Field 2 is a list of zzls objects decoded with zzls.CREATOR.
                        entries = pa3.y(in, header, zzls.CREATOR);
                    }
                }
                pa3.K(in, end);
                // zzlu receives null when field 2 was absent.
                return new zzlu(entries);
            }
            // Reached for every selector outside 0 to 28, so it must stay in step with the default
            // branch of newArray.
            default: {
                int end = pa3.C0(in);
                int secondInt = 0;
                int firstInt = 0;
                while (in.dataPosition() < end) {
                    int header = in.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            pa3.v0(in, header);
                        } else {
                            secondInt = pa3.n0(in, header);
                        }
                    } else {
                        firstInt = pa3.n0(in, header);
                    }
                }
                pa3.K(in, end);
                // Fields 1 and 2 go to zzlw in id order; each defaults to 0.
                return new zzlw(firstInt, secondInt);
            }
        }
    }

    /**
     * Allocates an array of the class that the matching createFromParcel branch builds, with every
     * element null. A negative size throws NegativeArraySizeException.
     */
    @Override
    public final Object[] newArray(int size) {
        // Uses the same selector as createFromParcel, so arrays and elements always agree on type.
        byte index = this.type;
        switch (index) {
            case 0:
                return new zzd[size];
            case 1:
                return new ActivityTransition[size];
            case 2:
                return new zzed[size];
            case 3:
                return new zzef[size];
            case 4:
                return new zzeh[size];
            case 5:
                return new zzej[size];
            case 6:
                return new zzel[size];
            case 7:
                return new ActivityTransitionEvent[size];
            case 8:
                return new FeatureLayerOptions[size];
            case 9:
                // Matches the selector 9 branch, which hands the Parcel straight to BinderWrapper.
                return new BinderWrapper[size];
            case 10:
                return new zzg[size];
            case 11:
                return new ActivityTransitionRequest[size];
            case 12:
                return new ActivityTransitionResult[size];
            case 13:
                return new FeatureStyle[size];
            case 14:
                return new zzi[size];
            case 15:
                return new CurrentLocationRequest[size];
            case 16:
                return new zzj[size];
            case 17:
                return new DetectedActivity[size];
            case 18:
                // Matches the selector 18 branch, which returns a GroundOverlayOptions filled
                // field by field.
                return new GroundOverlayOptions[size];
            case 19:
                return new ConnectionTelemetryConfiguration[size];
            case 20:
                return new zzk[size];
            case 21:
                return new DeviceOrientation[size];
            case 22:
                return new zzlh[size];
            case 23:
                return new zzlj[size];
            case 24:
                return new zzll[size];
            case 25:
                return new zzln[size];
            case 26:
                return new zzlq[size];
            case 27:
                return new zzls[size];
            case 28:
                return new zzlu[size];
            // Any selector outside 0 to 28 gets zzlw arrays, the same type the default decode
            // branch returns.
            default:
                return new zzlw[size];
        }
    }
}
