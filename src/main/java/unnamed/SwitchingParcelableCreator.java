/*
 * Rebuilds the Parcelable types imported above from a Parcel, through one Parcelable.Creator whose
 * type byte, fixed at construction, picks one of twenty-nine decoders in createFromParcel and the
 * matching array class in newArray. Every decoder runs the same loop:
 * ParcelFieldReader.validateObjectHeader gives the end position, each field header is read and
 * dispatched on its field number into a local, unknown numbers are skipped, and
 * ParcelFieldReader.ensureAtEnd is called before the target constructor runs. A field that never
 * appears keeps the value its local was given before the loop, so those initializers act as the
 * defaults. A few decoders do more after reading: DataHolder gets a column table and window
 * offsets, GoogleSignInOptions gets an extension map, GoogleMapOptions is filled member by member,
 * and SafeParcelResponse receives a sub-parcel copied out of the input.
 */
package unnamed;

import android.accounts.Account;
import android.app.PendingIntent;
import android.database.CursorWindow;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.zab;
import com.google.android.gms.common.internal.zaw;
import com.google.android.gms.common.internal.zay;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.zac;
import com.google.android.gms.common.server.response.FastJsonResponse$Field;
import com.google.android.gms.common.server.response.SafeParcelResponse;
import com.google.android.gms.common.server.response.zal;
import com.google.android.gms.common.server.response.zam;
import com.google.android.gms.common.server.response.zan;
import com.google.android.gms.common.stats.WakeLockEvent;
import com.google.android.gms.internal.location.zzd;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.zzac;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.StampStyle;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zai;
import com.google.android.gms.signin.internal.zak;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance decodes exactly one target class, chosen by its type byte; createFromParcel and
 * newArray switch on the same byte, so a number added to or changed in one switch must map to the
 * same class in the other, or arrays and decoded objects would disagree.
 */
public final class SwitchingParcelableCreator implements Parcelable.Creator {
	/**
	 * Selects the decoder: 0 through 28 each name a class, and any other value, including
	 * negatives since byte is signed, falls to the default branch, which builds StyleSpan.
	 */
	public final byte type;

	/**
	 * Stores the selector without any check, so an out-of-range byte does not fail here but
	 * quietly selects the StyleSpan decoder in both methods.
	 */
	public SwitchingParcelableCreator(byte type) {
		this.type = type;
	}
	
	/**
	 * Reads one object starting at the parcel's current position. Each branch reads fields while
	 * the position is below end and then builds its result; a field number seen twice overwrites
	 * the earlier value, and the loop stops once the position reaches end.
	 */
	@Override
	public final Object createFromParcel(Parcel parcel) {
		switch (this.type) {
		case 0: {
			// end bounds every read of this object; fields are consumed only while the position is
			// below it, so a decoder never runs on into whatever the caller wrote after this
			// object. Every branch starts the same way.
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			long longField3 = 0L;
			int intField1 = 0;
			int intField4 = 0;
			boolean flag5 = false;
			String stringField2 = null;
			// The loop runs per field, not per expected field, so fields may arrive in any order
			// and any may be missing; a missing one leaves its initial value in place.
			while (parcel.dataPosition() < end) {
				// header carries the field number in its low 16 bits; the whole int is also passed
				// on to whichever reader is called for that field.
				int header = parcel.readInt();
				// Casting to char keeps only the low 16 bits, so the case labels compare against
				// the field number alone; the case 1000 label in the DataHolder branch is matched
				// the same way.
				switch ((char) header) {
				default: {
					// Field numbers this branch has no case for go to skipUnknownField together
					// with their header, so the loop moves on to the next header instead of
					// stopping or misreading the rest.
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					stringField2 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 3: {
					longField3 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 4: {
					intField4 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 5: {
					flag5 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				}
			}
			// Called only after the loop, with the same end, so it runs once the last field has
			// been consumed; every branch repeats this call before constructing its result.
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Argument order differs from field order: field 4 is passed before field 3 and the
			// string from field 2 comes after both, so a new field must be placed by constructor
			// position, not by its number.
			return new zab(intField1, intField4, longField3, stringField2, flag5);
		}
		case 1: {
			// Two-field object: field 1 goes to an int and field 2 to a boolean, which stay 0 and
			// false when the writer omitted them.
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			boolean flag2 = false;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					flag2 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new ModuleInstallResponse(intField1, flag2);
		}
		case 2: {
			// features stays null when field 1 is absent, and ApiFeatureRequest then receives null
			// rather than an empty list.
			ArrayList features = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			String stringField3 = null;
			String stringField4 = null;
			int flag2 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					features = ParcelFieldReader.createTypedList(parcel, header, Feature.CREATOR);
					continue;
				}
				case 2: {
					// The boolean is held as an int here and turned back into a boolean in the
					// constructor call; true is stored as 1, so flag2 != 0 restores it.
					flag2 = (ParcelFieldReader.readBoolean(parcel, header) ? 1 : 0);
					continue;
				}
				case 3: {
					stringField3 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 4: {
					stringField4 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new ApiFeatureRequest(features, flag2 != 0, stringField3, stringField4);
		}
		case 3: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			// versionCode comes from field 1000 rather than a low field number, and stays 0 if the
			// writer left that field out.
			int versionCode = 0;
			int intField3 = 0;
			String[] columns = null;
			CursorWindow[] windows = null;
			Bundle bundle = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					columns = ParcelFieldReader.createStringArray(parcel, header);
					continue;
				}
				case 2: {
					// The array is decoded element by element with the platform
					// CursorWindow.CREATOR; it is null when field 2 is absent.
					windows = (CursorWindow[]) ParcelFieldReader.createTypedArray(parcel, header, CursorWindow.CREATOR);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 4: {
					bundle = ParcelFieldReader.createBundle(parcel, header);
					continue;
				}
				case 1000: {
					versionCode = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// The object is built from the raw arrays first; the two tables below are then filled
			// on the new instance, so the DataHolder is returned only once both exist.
			DataHolder dataHolder = new DataHolder(versionCode, columns, windows, intField3, bundle);
			// Map each column name to its index
			dataHolder.q = new Bundle();
			// Walks p and uses each entry as a Bundle key with its index as value, so for entries
			// {a, b} q holds a to 0 and b to 1; a name repeated in p keeps the later index because
			// putInt overwrites.
			for (int column = 0; column < dataHolder.p.length; ++column) {
				dataHolder.q.putInt(dataHolder.p[column], column);
			}
			// Record the starting row of every cursor window
			dataHolder.u = new int[dataHolder.r.length];
			// totalRows carries the running row count across windows; when r is empty, u becomes
			// an empty array and the loop body never runs.
			int totalRows = 0;
			// Walks r, calling getNumRows and getStartPosition on each entry; u[index] is written
			// before that window's rows are added, so it holds the count at which the window
			// begins.
			for (int index = 0; index < dataHolder.r.length; ++index) {
				dataHolder.u[index] = totalRows;
				// Adds the window's row count minus any overlap with rows already counted.
				// Example: window 0 starts at 0 with 10 rows, giving u[0]=0 and a total of 10;
				// window 1 starts at 8 with 5 rows, so it adds 5-(10-8)=3, giving u[1]=10 and a
				// total of 13.
				totalRows += dataHolder.r[index].getNumRows() - (totalRows - dataHolder.r[index].getStartPosition());
			}
			return dataHolder;
		}
		case 4: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			int intField2 = 0;
			int intField5 = 0;
			Long longField3 = null;
			Long longField4 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					intField2 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 3: {
					// readLongObject yields a boxed Long, so fields 3 and 4 stay null when absent,
					// unlike the primitive ints beside them, which fall back to 0.
					longField3 = ParcelFieldReader.readLongObject(parcel, header);
					continue;
				}
				case 4: {
					longField4 = ParcelFieldReader.readLongObject(parcel, header);
					continue;
				}
				case 5: {
					intField5 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Arguments follow field order 1 to 5, so here each field's number matches its
			// constructor position.
			return new ModuleInstallStatusUpdate(intField1, intField2, longField3, longField4, intField5);
		}
		case 5: {
			int intField1 = 0;
			ArrayList list = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// Each element is decoded with zac.CREATOR; branch 7 of this class also builds
					// zac objects, and list stays null when field 2 is missing.
					list = ParcelFieldReader.createTypedList(parcel, header, zac.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new StringToIntConverter(intField1, list);
		}
		case 6: {
			ArrayList extensions = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			boolean flag4 = false;
			boolean flag5 = false;
			boolean flag6 = false;
			ArrayList scopes = null;
			Account account = null;
			String stringField7 = null;
			String stringField8 = null;
			String stringField10 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// Scopes are decoded as a list with Scope.CREATOR and the account with the
					// platform Account.CREATOR; both stay null when absent.
					scopes = ParcelFieldReader.createTypedList(parcel, header, Scope.CREATOR);
					continue;
				}
				case 3: {
					account = (Account) ParcelFieldReader.createParcelable(parcel, header, Account.CREATOR);
					continue;
				}
				case 4: {
					flag4 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 5: {
					flag5 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					flag6 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 7: {
					stringField7 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 8: {
					stringField8 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 9: {
					extensions = ParcelFieldReader.createTypedList(parcel, header, GoogleSignInOptionsExtensionParcelable.CREATOR);
					continue;
				}
				case 10: {
					stringField10 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Reading the creator makes sure GoogleSignInOptions is initialized
			Object creator = GoogleSignInOptions.CREATOR;
			// The map is created unconditionally, so GoogleSignInOptions receives an empty map,
			// never null, when field 9 is missing or holds no elements.
			HashMap extensionMap = new HashMap<>();
			if (extensions != null) {
				int size = extensions.size();
				for (int index = 0; index < size; ++index) {
					GoogleSignInOptionsExtensionParcelable extension = (GoogleSignInOptionsExtensionParcelable) extensions.get(index);
					// Keyed by each extension's p; when two extensions share a key, the later one
					// in the list replaces the earlier.
					extensionMap.put(extension.p, extension);
				}
			}
			// Field 9's list is not passed itself; only the map built from it reaches the
			// constructor, placed between the string from field 8 and the one from field 10.
			return new GoogleSignInOptions(intField1, scopes, account, flag4, flag5, flag6, stringField7, stringField8, extensionMap, stringField10);
		}
		case 7: {
			String stringField2 = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			int intField3 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					stringField2 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// The constructor takes field 3's int before field 2's string, the reverse of their
			// numbers.
			return new zac(intField1, intField3, stringField2);
		}
		case 8: {
			Uri uri = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			int intField3 = 0;
			int intField4 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// The Uri is read through the platform Uri.CREATOR; an absent field 2 leaves
					// uri null for WebImage.
					uri = (Uri) ParcelFieldReader.createParcelable(parcel, header, Uri.CREATOR);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 4: {
					intField4 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new WebImage(intField1, uri, intField3, intField4);
		}
		case 9: {
			ArrayList strings = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			String stringField2 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					strings = ParcelFieldReader.createStringList(parcel, header);
					continue;
				}
				case 2: {
					stringField2 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zag takes the string before the list, the reverse of their field numbers.
			return new zag(stringField2, strings);
		}
		case 10: {
			zaw payload = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// The nested object is decoded with zaw.CREATOR; branch 17 of this class also
					// builds zaw values.
					payload = (zaw) ParcelFieldReader.createParcelable(parcel, header, zaw.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zai receives the int and the nested zaw in field order; payload is null when field 2
			// is absent.
			return new zai(intField1, payload);
		}
		case 11: {
			String stringField2 = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			FastJsonResponse$Field fastJsonResponse$Field = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					stringField2 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 3: {
					fastJsonResponse$Field = (FastJsonResponse$Field) ParcelFieldReader.createParcelable(parcel, header, FastJsonResponse$Field.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new zam(intField1, stringField2, fastJsonResponse$Field);
		}
		case 12: {
			ConnectionResult connectionResult = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			zay payload = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					connectionResult = (ConnectionResult) ParcelFieldReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
					continue;
				}
				case 3: {
					// The nested object is decoded with zay.CREATOR; branch 18 of this class also
					// builds zay values.
					payload = (zay) ParcelFieldReader.createParcelable(parcel, header, zay.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zak receives the int, the ConnectionResult and the zay in field order; either object
			// is null when its field is absent.
			return new zak(intField1, connectionResult, payload);
		}
		case 13: {
			ArrayList list = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			String stringField3 = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// These branches nest: zan, built here, holds a list decoded with zal.CREATOR,
					// and zal, built in branch 14, holds a list decoded with zam.CREATOR.
					list = ParcelFieldReader.createTypedList(parcel, header, zal.CREATOR);
					continue;
				}
				case 3: {
					stringField3 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zan takes the string before the list although the string is field 3 and the list
			// field 2.
			return new zan(intField1, stringField3, list);
		}
		case 14: {
			String stringField2 = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			ArrayList list = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					stringField2 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 3: {
					list = ParcelFieldReader.createTypedList(parcel, header, zam.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new zal(intField1, stringField2, list);
		}
		case 15: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			Parcel parcel2 = null;
			zan zanValue = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					// Copy the nested parcel bytes into a parcel of their own
					int size = ParcelFieldReader.readSize(parcel, header);
					// position is read right after readSize has run, so it marks the first byte of
					// the nested data as the outer parcel sees it.
					int position = parcel.dataPosition();
					// A zero size yields no sub-parcel: SafeParcelResponse then receives null, and
					// the outer position is left where readSize put it.
					if (size == 0) {
						parcel2 = null;
						continue;
					}
					parcel2 = Parcel.obtain();
					// appendFrom copies size bytes starting at position; for a size of 24 at
					// position 100 the new parcel holds bytes 100 to 123 of the input.
					parcel2.appendFrom(parcel, position, size);
					// The outer position is moved explicitly to position + size (124 in that
					// example), so the next header is read after the nested bytes rather than
					// inside them.
					parcel.setDataPosition(position + size);
					continue;
				}
				case 3: {
					zanValue = (zan) ParcelFieldReader.createParcelable(parcel, header, zan.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new SafeParcelResponse(intField1, parcel2, zanValue);
		}
		case 16: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			// Field 9 starts at -1, not 0, so a writer that omits it yields -1 as
			// MethodInvocation's last argument.
			int intField9 = -1;
			long longField4 = 0L;
			long longField5 = 0L;
			int intField1 = 0;
			int intField2 = 0;
			int intField3 = 0;
			int intField8 = 0;
			String stringField6 = null;
			String stringField7 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					intField2 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 4: {
					longField4 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 5: {
					longField5 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 6: {
					stringField6 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 7: {
					stringField7 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 8: {
					intField8 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 9: {
					intField9 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Nine arguments in field order 1 to 9, so each field's number matches its constructor
			// position.
			return new MethodInvocation(intField1, intField2, intField3, longField4, longField5, stringField6, stringField7, intField8, intField9);
		}
		case 17: {
			Account account = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField3 = 0;
			GoogleSignInAccount googleSignInAccount = null;
			int intField1 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					account = (Account) ParcelFieldReader.createParcelable(parcel, header, Account.CREATOR);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 4: {
					googleSignInAccount = (GoogleSignInAccount) ParcelFieldReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zaw gets the Account and GoogleSignInAccount as nested objects decoded by their own
			// creators; either is null when its field is absent.
			return new zaw(intField1, account, intField3, googleSignInAccount);
		}
		case 18: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			boolean flag4 = false;
			boolean flag5 = false;
			IBinder binder = null;
			ConnectionResult connectionResult = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					binder = ParcelFieldReader.readIBinder(parcel, header);
					continue;
				}
				case 3: {
					connectionResult = (ConnectionResult) ParcelFieldReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
					continue;
				}
				case 4: {
					flag4 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 5: {
					flag5 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// zay takes the int, the binder, the ConnectionResult and the two flags in field
			// order.
			return new zay(intField1, binder, connectionResult, flag4, flag5);
		}
		case 19: {
			LatLng latLng = null;
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			float floatField3 = 0.0F;
			float floatField4 = 0.0F;
			float floatField5 = 0.0F;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 2: {
					// Field numbering starts at 2 in this branch; a field 1 would reach
					// skipUnknownField, and an absent LatLng leaves null for CameraPosition.
					latLng = (LatLng) ParcelFieldReader.createParcelable(parcel, header, LatLng.CREATOR);
					continue;
				}
				case 3: {
					floatField3 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 4: {
					floatField4 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 5: {
					floatField5 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new CameraPosition(latLng, floatField3, floatField4, floatField5);
		}
		case 20: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField1 = 0;
			int intField2 = 0;
			PendingIntent pendingIntent = null;
			String stringField4 = null;
			Integer integerField5 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					intField2 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 3: {
					pendingIntent = (PendingIntent) ParcelFieldReader.createParcelable(parcel, header, PendingIntent.CREATOR);
					continue;
				}
				case 4: {
					stringField4 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 5: {
					// readIntegerObject keeps field 5 as a boxed Integer, so ConnectionResult
					// receives null rather than 0 when it is absent.
					integerField5 = ParcelFieldReader.readIntegerObject(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new ConnectionResult(intField1, intField2, pendingIntent, stringField4, integerField5);
		}
		case 21: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			long longField2 = 0L;
			long longField8 = 0L;
			long longField16 = 0L;
			float floatField15 = 0.0F;
			int intField1 = 0;
			int intField11 = 0;
			int intField5 = 0;
			int intField14 = 0;
			boolean flag18 = false;
			String stringField4 = null;
			ArrayList strings = null;
			String stringField12 = null;
			String stringField10 = null;
			String stringField13 = null;
			String stringField17 = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					longField2 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 4: {
					stringField4 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 5: {
					intField5 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 6: {
					strings = ParcelFieldReader.createStringList(parcel, header);
					continue;
				}
				case 8: {
					longField8 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 10: {
					stringField10 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 11: {
					intField11 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 12: {
					stringField12 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 13: {
					stringField13 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 14: {
					intField14 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 15: {
					floatField15 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 16: {
					longField16 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 17: {
					stringField17 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 18: {
					flag18 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Arguments are not in field order: field 11 is passed third, field 8 after field 12,
			// and fields 10 and 13 after field 14, so check positions against the constructor
			// before changing either side. Fields 3, 7 and 9 have no case and are skipped.
			return new WakeLockEvent(intField1, longField2, intField11, stringField4, intField5, strings, stringField12, longField8, intField14, stringField10, stringField13, floatField15, longField16, stringField17, flag18);
		}
		case 22: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			// Field 4 starts at 1000 and is the only value LocationAvailability receives, so that
			// is what a writer omitting field 4 produces.
			int intField4 = 1000;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 4: {
					intField4 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 6: {
					// Field 6 is read and its value discarded; the read still moves the position
					// past it, while any other field number is skipped.
					ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new LocationAvailability(intField4);
		}
		case 23: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			float floatField2 = 0.0F;
			float floatField3 = 0.0F;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 2: {
					floatField2 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 3: {
					floatField3 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new StreetViewPanoramaOrientation(floatField2, floatField3);
		}
		case 24: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int intField2 = 0;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 2: {
					intField2 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Only field 2 is decoded; anything else in the object is skipped, and
			// StreetViewSource gets 0 when field 2 is absent.
			return new StreetViewSource(intField2);
		}
		case 25: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			// Each flag is a byte that starts at -1 and is later passed through
			// BooleanByteConverter.toBoolean, so whatever that converts -1 into is what an absent
			// field yields.
			byte flag2 = -1;
			byte flag3 = -1;
			int intField4 = 0;
			CameraPosition cameraPosition = null;
			byte flag6 = -1;
			byte flag7 = -1;
			byte flag8 = -1;
			byte flag9 = -1;
			byte flag10 = -1;
			byte flag11 = -1;
			byte flag12 = -1;
			byte flag14 = -1;
			byte flag15 = -1;
			byte flag19 = -1;
			Float floatField16 = null;
			Float floatField17 = null;
			LatLngBounds latLngBounds = null;
			Integer integerField20 = null;
			String stringField21 = null;
			int intField23 = -1;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 2: {
					flag2 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 3: {
					flag3 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 4: {
					intField4 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 5: {
					cameraPosition = (CameraPosition) ParcelFieldReader.createParcelable(parcel, header, CameraPosition.CREATOR);
					continue;
				}
				case 6: {
					flag6 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 7: {
					flag7 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 8: {
					flag8 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 9: {
					flag9 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 10: {
					flag10 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 11: {
					flag11 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 12: {
					flag12 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 14: {
					flag14 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 15: {
					flag15 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 16: {
					floatField16 = ParcelFieldReader.readFloatObject(parcel, header);
					continue;
				}
				case 17: {
					floatField17 = ParcelFieldReader.readFloatObject(parcel, header);
					continue;
				}
				case 18: {
					latLngBounds = (LatLngBounds) ParcelFieldReader.createParcelable(parcel, header, LatLngBounds.CREATOR);
					continue;
				}
				case 19: {
					flag19 = ParcelFieldReader.readByte(parcel, header);
					continue;
				}
				case 20: {
					integerField20 = ParcelFieldReader.readIntegerObject(parcel, header);
					continue;
				}
				case 21: {
					stringField21 = ParcelFieldReader.createString(parcel, header);
					continue;
				}
				case 23: {
					intField23 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Built with the no-argument constructor and then filled member by member, since every
			// decoded value is assigned directly to the options object.
			GoogleMapOptions options = new GoogleMapOptions();
			options.q = -1;
			options.B = null;
			options.C = null;
			options.D = null;
			options.F = null;
			options.G = null;
			options.H = -1;
			// Field numbers map to members in sequence: 2 and 3 to o and p, 4 to q, 5 to r, 6
			// through 12 to s through y, and 14 and 15 to z and A; field 13 has no case and is
			// skipped.
			options.o = BooleanByteConverter.toBoolean(flag2);
			options.p = BooleanByteConverter.toBoolean(flag3);
			options.q = intField4;
			options.r = cameraPosition;
			options.s = BooleanByteConverter.toBoolean(flag6);
			options.t = BooleanByteConverter.toBoolean(flag7);
			options.u = BooleanByteConverter.toBoolean(flag8);
			options.v = BooleanByteConverter.toBoolean(flag9);
			options.w = BooleanByteConverter.toBoolean(flag10);
			options.x = BooleanByteConverter.toBoolean(flag11);
			options.y = BooleanByteConverter.toBoolean(flag12);
			options.z = BooleanByteConverter.toBoolean(flag14);
			options.A = BooleanByteConverter.toBoolean(flag15);
			options.B = floatField16;
			options.C = floatField17;
			options.D = latLngBounds;
			// Field 19 sets E after the bounds in D; fields 20, 21 and 23 go to F, G and H, and
			// field 22 has no case.
			options.E = BooleanByteConverter.toBoolean(flag19);
			options.F = integerField20;
			options.G = stringField21;
			options.H = intField23;
			return options;
		}
		case 26: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			int flag1 = 0;
			zzd payload = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					// Held as an int like branch 2 and restored with flag1 != 0 in the constructor
					// call.
					flag1 = (ParcelFieldReader.readBoolean(parcel, header) ? 1 : 0);
					continue;
				}
				case 2: {
					payload = (zzd) ParcelFieldReader.createParcelable(parcel, header, zzd.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			return new zzac(flag1 != 0, payload);
		}
		case 27: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			float floatField2 = 0.0F;
			int intField3 = 0;
			int intField4 = 0;
			boolean flag5 = false;
			StampStyle stampStyle = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 2: {
					floatField2 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 3: {
					intField3 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 4: {
					intField4 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 5: {
					flag5 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 6: {
					stampStyle = (StampStyle) ParcelFieldReader.createParcelable(parcel, header, StampStyle.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// StampStyle is nested through its own CREATOR and stays null when field 6 is absent;
			// the default branch reads StrokeStyle values nested inside StyleSpan through
			// StrokeStyle.CREATOR.
			return new StrokeStyle(floatField2, intField3, intField4, flag5, stampStyle);
		}
		case 28: {
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			// workSource starts as an empty WorkSource, so LocationRequest receives a non-null one
			// even when field 16 is absent.
			WorkSource workSource = new WorkSource();
			// These initial values are what LocationRequest receives for each absent field, so
			// changing one changes what every writer that omits that field produces.
			long longField11 = -1L;
			long longField8 = 0L;
			float floatField7 = 0.0F;
			int intField6 = Integer.MAX_VALUE;
			long longField5 = Long.MAX_VALUE;
			long longField10 = Long.MAX_VALUE;
			long longField3 = 600000L;
			boolean flag9 = false;
			int intField12 = 0;
			int intField13 = 0;
			boolean flag15 = false;
			long longField2 = 3600000L;
			int intField1 = 102;
			zzd payload = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				case 1: {
					intField1 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 2: {
					longField2 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 3: {
					longField3 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 5: {
					longField5 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 6: {
					intField6 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 7: {
					floatField7 = ParcelFieldReader.readFloat(parcel, header);
					continue;
				}
				case 8: {
					longField8 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 9: {
					flag9 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 10: {
					longField10 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 11: {
					longField11 = ParcelFieldReader.readLong(parcel, header);
					continue;
				}
				case 12: {
					intField12 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 13: {
					intField13 = ParcelFieldReader.readInt(parcel, header);
					continue;
				}
				case 15: {
					flag15 = ParcelFieldReader.readBoolean(parcel, header);
					continue;
				}
				case 16: {
					workSource = (WorkSource) ParcelFieldReader.createParcelable(parcel, header, WorkSource.CREATOR);
					continue;
				}
				case 17: {
					payload = (zzd) ParcelFieldReader.createParcelable(parcel, header, zzd.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// Constructor order differs from field numbers: field 8 is passed fourth, ahead of
			// fields 5 and 10, and field 6 comes after 10. Fields 4 and 14 have no case and are
			// skipped.
			return new LocationRequest(intField1, longField2, longField3, longField8, longField5, longField10, intField6, floatField7, flag9, longField11, intField12, intField13, flag15, workSource, payload);
		}
		default: {
			// Any type value without its own case lands here, including negatives, and decodes a
			// StyleSpan, matching newArray's default.
			int end = ParcelFieldReader.validateObjectHeader(parcel);
			double doubleField3 = 0.0;
			StrokeStyle strokeStyle = null;
			while (parcel.dataPosition() < end) {
				int header = parcel.readInt();
				switch ((char) header) {
				default: {
					ParcelFieldReader.skipUnknownField(parcel, header);
					continue;
				}
				// Case 3 is listed before case 2; a switch matches by value, so source order has
				// no effect on which field is read.
				case 3: {
					doubleField3 = ParcelFieldReader.readDouble(parcel, header);
					continue;
				}
				case 2: {
					strokeStyle = (StrokeStyle) ParcelFieldReader.createParcelable(parcel, header, StrokeStyle.CREATOR);
					continue;
				}
				}
			}
			ParcelFieldReader.ensureAtEnd(parcel, end);
			// StyleSpan takes the StrokeStyle first and the double second; doubleField3 stays 0.0
			// and strokeStyle null when their fields are absent.
			return new StyleSpan(strokeStyle, doubleField3);
		}
		}
	}
	
	/**
	 * Returns an array sized i of the same class createFromParcel builds for this type, with every
	 * slot null as for any new reference array.
	 */
	@Override
	public final Object[] newArray(int i) {
		switch (this.type) {
		// Listed first but matched only by values that have no case of their own, the same set the
		// default branch of createFromParcel decodes as StyleSpan.
		default: {
			return new StyleSpan[i];
		}
		case 0: {
			return new zab[i];
		}
		case 1: {
			return new ModuleInstallResponse[i];
		}
		case 2: {
			return new ApiFeatureRequest[i];
		}
		case 3: {
			return new DataHolder[i];
		}
		case 4: {
			return new ModuleInstallStatusUpdate[i];
		}
		case 5: {
			return new StringToIntConverter[i];
		}
		case 6: {
			return new GoogleSignInOptions[i];
		}
		case 7: {
			return new zac[i];
		}
		case 8: {
			return new WebImage[i];
		}
		case 9: {
			return new zag[i];
		}
		case 10: {
			return new zai[i];
		}
		case 11: {
			return new zam[i];
		}
		case 12: {
			return new zak[i];
		}
		case 13: {
			return new zan[i];
		}
		case 14: {
			return new zal[i];
		}
		case 15: {
			return new SafeParcelResponse[i];
		}
		case 16: {
			return new MethodInvocation[i];
		}
		case 17: {
			return new zaw[i];
		}
		case 18: {
			return new zay[i];
		}
		case 19: {
			return new CameraPosition[i];
		}
		case 20: {
			return new ConnectionResult[i];
		}
		case 21: {
			return new WakeLockEvent[i];
		}
		case 22: {
			return new LocationAvailability[i];
		}
		case 23: {
			return new StreetViewPanoramaOrientation[i];
		}
		case 24: {
			return new StreetViewSource[i];
		}
		case 25: {
			return new GoogleMapOptions[i];
		}
		case 26: {
			return new zzac[i];
		}
		case 27: {
			return new StrokeStyle[i];
		}
		case 28: {
			return new LocationRequest[i];
		}
		}
	}

}
