/*
 * Rebuilds Parcelable objects from a Parcel, picking the class to build from an integer code fixed
 * at construction, and also writes one of those classes back out. createFromParcel and newArray
 * both switch on the same code: codes 0 through 28 each name one class, and every other value
 * falls to the last branch. Most read branches share one loop. It reads where the object ends,
 * then reads a header int for each field, dispatches on the header's low 16 bits as a field id,
 * and reads or skips that field until the end position, before calling the target constructor.
 * Four branches instead hand the whole Parcel to a constructor. writeGetServiceRequest produces
 * the field layout that branch 17 reads.
 */
package app.parcel2;

import android.accounts.Account;
import android.app.PendingIntent;
import android.database.CursorWindow;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.internal.BinderWrapper;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.internal.zax;
import com.google.android.gms.common.internal.zzak;
import com.google.android.gms.common.internal.zzk;
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;
import com.google.android.gms.common.server.converter.StringToIntConverter;
import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.converter.zac;
import com.google.android.gms.common.zzq;
import com.google.android.gms.common.zzs;
import com.selrovio.chizroid.DrawerLayout2$SavedState;
import com.selrovio.chizroid.Storage$AutoLoadTrackInfo;

import java.util.ArrayList;

import store.CacheStore;
import bookmark.BookmarkFactory;

// typeの値で生成するParcelableクラスを切り替える共用Creator
public final class MultiParcelCreator implements Parcelable.Creator {
    /**
     * Selector shared by createFromParcel and newArray. It is final, so one instance always builds
     * the same class. Any value outside 0 to 28, negatives included, selects the default branch in
     * both methods.
     */
    public final int type;
    /**
     * Each class handled here needs its own instance. For example, new MultiParcelCreator(3) reads
     * and allocates Status objects.
     */
    public MultiParcelCreator(int i) {
        this.type = i;
    }
    /**
     * Builds one object starting at the parcel's current position. In the field-by-field branches,
     * fields absent from the parcel keep the local defaults set at the top of the branch. Ids a
     * branch does not list go to CacheStore.skipField instead of ending the read, so extra fields
     * are stepped over. After the loop, the cursor sits wherever the last field read left it.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Shared by every branch that walks fields. It holds the parcel position at which the
        // current object's data stops, as returned by CacheStore.readObjectEnd.
        int end;
        // Must map each code to the same class as newArray does. Otherwise, storing an object
        // built here into an array from newArray would fail with an ArrayStoreException.
        switch (type) {
            case 0: {
                // Consumes the object header and yields the end position. The loop below compares
                // dataPosition against it, so this call has to come before any field header is
                // read.
                end = CacheStore.readObjectEnd(parcel);
                boolean flag = false;
                String str = null;
                int first = 0;
                int second = 0;
                // Each pass consumes one field: a header int, then that field's payload, read by
                // the CacheStore call chosen for the id.
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    // The cast keeps only the low 16 bits of the header as the field id, while the
                    // full header is still passed to each CacheStore reader. For example, a header
                    // whose low 16 bits are 3 selects case 3 whatever its upper bits hold.
                    switch ((char) readInt) {
                        case 1:
                            flag = CacheStore.readBoolean(parcel, readInt);
                            break;
                        case 2:
                            str = CacheStore.readString(parcel, readInt);
                            break;
                        case 3:
                            first = CacheStore.readInt(parcel, readInt);
                            break;
                        case 4:
                            second = CacheStore.readInt(parcel, readInt);
                            break;
                        default:
                            // Ids this branch does not know are handed to skipField, so the loop
                            // can move on to the next header instead of stopping.
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                // Receives end after the loop exits, so any check on where the cursor finished
                // happens before the object is constructed.
                CacheStore.ensureAtEnd(parcel, end);
                // Constructor order differs from id order: the ints of ids 3 and 4 come first,
                // then the string of id 2, then the boolean of id 1.
                return new zzq(first, second, str, flag);
            }
            case 1: {
                end = CacheStore.readObjectEnd(parcel);
                // Same loop as case 0 but with a binder at id 2. Absent ids leave the binder and
                // string null and both booleans false.
                IBinder iBinder = null;
                String str = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            str = CacheStore.readString(parcel, readInt);
                            break;
                        case 2:
                            iBinder = CacheStore.readBinder(parcel, readInt);
                            break;
                        case 3:
                            firstFlag = CacheStore.readBoolean(parcel, readInt);
                            break;
                        case 4:
                            secondFlag = CacheStore.readBoolean(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments follow id order: string id 1, binder id 2, then the booleans of ids 3
                // and 4.
                return new zzs(str, iBinder, firstFlag, secondFlag);
            }
            case 2: {
                end = CacheStore.readObjectEnd(parcel);
                String str = null;
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            value = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            str = CacheStore.readString(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Scope takes the string of id 2 before the int of id 1. A parcel without id 1
                // yields 0 for the int.
                return new Scope(str, value);
            }
            case 3: {
                end = CacheStore.readObjectEnd(parcel);
                String str = null;
                PendingIntent pendingIntent = null;
                ConnectionResult connectionResult = null;
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            value = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            str = CacheStore.readString(parcel, readInt);
                            break;
                        case 3:
                            // Nested Parcelables are read through the target class's own CREATOR,
                            // so their inner layout is decided by that creator rather than by this
                            // class.
                            pendingIntent = (PendingIntent) CacheStore.readParcelable(parcel, readInt, PendingIntent.CREATOR);
                            break;
                        case 4:
                            connectionResult = (ConnectionResult) CacheStore.readParcelable(parcel, readInt, ConnectionResult.CREATOR);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Status receives ids 1 to 4 in order. An unread PendingIntent or ConnectionResult
                // stays null.
                return new Status(value, str, pendingIntent, connectionResult);
            }
            case 4: {
                end = CacheStore.readObjectEnd(parcel);
                ParcelFileDescriptor parcelFileDescriptor = null;
                int first = 0;
                int second = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    // In this and the other if-else chains, the test c != N sends every remaining
                    // id to skipField. So the final else runs only for id N, here id 3.
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        parcelFileDescriptor = (ParcelFileDescriptor) CacheStore.readParcelable(parcel, readInt, ParcelFileDescriptor.CREATOR);
                    } else if (c != 3) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        second = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the int of id 1, the descriptor of id 2 and the int of id 3, in
                // that order.
                return new BitmapTeleporter(first, parcelFileDescriptor, second);
            }
            case 5: {
                String[] columns = null;
                int size;
                int position;
                end = CacheStore.readObjectEnd(parcel);
                CursorWindow[] windows = null;
                Bundle bundle = null;
                int code = 0;
                int version = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            // Id 1 is read by hand: the payload size comes from the header, and
                            // the string array is read straight from the parcel.
                            size = CacheStore.readFieldSize(parcel, readInt);
                            // Start of the payload, saved so the cursor can be placed after the
                            // array by its declared size rather than by however far
                            // createStringArray moved it.
                            position = parcel.dataPosition();
                            // A size of 0 means no payload follows. In that case columns stays
                            // null and nothing is read.
                            if (size != 0) {
                                columns = parcel.createStringArray();
                                // Forces the cursor to position + size. For example, a payload
                                // starting at 100 and declared as 48 bytes leaves the cursor at
                                // 148 for the next header, whatever the array read consumed.
                                parcel.setDataPosition(position + size);
                            } else {
                                columns = null;
                            }
                            break;
                        case 2:
                            windows = (CursorWindow[]) CacheStore.readTypedArray(parcel, readInt, CursorWindow.CREATOR);
                            break;
                        case 3:
                            code = CacheStore.readInt(parcel, readInt);
                            break;
                        case 4:
                            bundle = CacheStore.readBundle(parcel, readInt);
                            break;
                        // Id 1000 is an ordinary case label. The char cast keeps values up to
                        // 65535, so a header whose low 16 bits equal 1000 reaches it.
                        case 1000:
                            version = CacheStore.readInt(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // DataHolder takes the id 1000 int first, then ids 1, 2, 3 and 4 in order.
                DataHolder dataHolder = new DataHolder(version, columns, windows, code, bundle);
                // After construction, v0 gets a fresh Bundle that maps each name in the holder's
                // u0 array to its index. For example, names {"a","b"} give a to 0 and b to 1. A
                // repeated name keeps its later index, because putInt replaces the earlier entry.
                dataHolder.v0 = new Bundle();
                int column = 0;
                // Stops when column reaches u0.length. An empty array leaves v0 empty.
                while (true) {
                    String[] names = dataHolder.u0;
                    if (column >= names.length) {
                        break;
                    }
                    dataHolder.v0.putInt(names[column], column);
                    column++;
                }
                // z0 gets one slot per window in w0, holding the running row count at which that
                // window begins.
                CursorWindow[] cursorWindows = dataHolder.w0;
                dataHolder.z0 = new int[cursorWindows.length];
                int rowOffset = 0;
                for (int index = 0; index < cursorWindows.length; index++) {
                    // Stores the count before adding this window, so the first window's slot is
                    // always 0.
                    dataHolder.z0[index] = rowOffset;
                    // Adds the window's rows minus (rowOffset minus its start position), so rows
                    // overlapping the running count are counted once. Windows at 0 with 10 rows
                    // and at 10 with 5 rows give z0 {0, 10} and a total of 15. If the second
                    // window started at 8, the total would be 10 + (5 - 2) = 13. A start of 12
                    // after a count of 10 adds 5 + 2 = 7.
                    rowOffset += cursorWindows[index].getNumRows() - (rowOffset - cursorWindows[index].getStartPosition());
                }
                // Returned with v0 and z0 already filled, unlike the other branches, which return
                // the constructor's result directly.
                return dataHolder;
            }
            case 6: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                String str = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            value = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            str = CacheStore.readString(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // ClientIdentity takes the string of id 2 before the int of id 1.
                return new ClientIdentity(str, value);
            }
            case 7: {
                end = CacheStore.readObjectEnd(parcel);
                ArrayList list = null;
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c != 2) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        // List elements are built with MethodInvocation.CREATOR. Without id 2 the
                        // list stays null.
                        list = CacheStore.readTypedList(parcel, readInt, MethodInvocation.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the int of id 1, then the list of id 2.
                return new TelemetryData(value, list);
            }
            case 8: {
                end = CacheStore.readObjectEnd(parcel);
                int field1 = 0;
                int field2 = 0;
                int field3 = 0;
                long field4 = 0;
                long field5 = 0;
                String field6 = null;
                String field7 = null;
                int field8 = 0;
                // The only default here that is not 0 or null. A parcel without id 9 builds the
                // object with -1 in the last position.
                int field9 = -1;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            field1 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 4:
                            field4 = CacheStore.readLong(parcel, readInt);
                            break;
                        case 5:
                            field5 = CacheStore.readLong(parcel, readInt);
                            break;
                        case 6:
                            field6 = CacheStore.readString(parcel, readInt);
                            break;
                        case 7:
                            field7 = CacheStore.readString(parcel, readInt);
                            break;
                        case 8:
                            field8 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 9:
                            field9 = CacheStore.readInt(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are ids 1 through 9 in order.
                return new MethodInvocation(field1, field2, field3, field4, field5, field6, field7, field8, field9);
            }
            case 9: {
                end = CacheStore.readObjectEnd(parcel);
                Account account = null;
                GoogleSignInAccount googleSignInAccount = null;
                int first = 0;
                int second = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        account = (Account) CacheStore.readParcelable(parcel, readInt, Account.CREATOR);
                    } else if (c == 3) {
                        second = CacheStore.readInt(parcel, readInt);
                    } else if (c != 4) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        googleSignInAccount = (GoogleSignInAccount) CacheStore.readParcelable(parcel, readInt, GoogleSignInAccount.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are ids 1 to 4 in order. The Account and GoogleSignInAccount stay null
                // when their ids are absent.
                return new zat(first, account, second, googleSignInAccount);
            }
            case 10: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                IBinder iBinder = null;
                ConnectionResult connectionResult = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        iBinder = CacheStore.readBinder(parcel, readInt);
                    } else if (c == 3) {
                        connectionResult = (ConnectionResult) CacheStore.readParcelable(parcel, readInt, ConnectionResult.CREATOR);
                    } else if (c == 4) {
                        firstFlag = CacheStore.readBoolean(parcel, readInt);
                    } else if (c != 5) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        secondFlag = CacheStore.readBoolean(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are ids 1 to 5 in order: int, binder, ConnectionResult, then two
                // booleans.
                return new zav(value, iBinder, connectionResult, firstFlag, secondFlag);
            }
            case 11: {
                end = CacheStore.readObjectEnd(parcel);
                Scope[] scopes = null;
                int first = 0;
                int second = 0;
                int third = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        second = CacheStore.readInt(parcel, readInt);
                    } else if (c == 3) {
                        third = CacheStore.readInt(parcel, readInt);
                    } else if (c != 4) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        // Id 4 is read as a Scope array through Scope.CREATOR.
                        scopes = (Scope[]) CacheStore.readTypedArray(parcel, readInt, Scope.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the ints of ids 1 to 3, then the Scope array of id 4.
                return new zax(first, second, third, scopes);
            }
            case 12: {
                end = CacheStore.readObjectEnd(parcel);
                int first = 0;
                int second = 0;
                int third = 0;
                boolean firstFlag = false;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        firstFlag = CacheStore.readBoolean(parcel, readInt);
                    } else if (c == 3) {
                        secondFlag = CacheStore.readBoolean(parcel, readInt);
                    } else if (c == 4) {
                        second = CacheStore.readInt(parcel, readInt);
                    } else if (c != 5) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        third = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Argument order differs from id order: id 1, then ids 4 and 5, then the booleans
                // of ids 2 and 3.
                return new RootTelemetryConfiguration(first, second, third, firstFlag, secondFlag);
            }
            case 13: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    // Only id 1 is known here. Every other header is skipped, and without id 1 the
                    // value stays 0.
                    if (((char) readInt) != 1) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        value = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzak(value);
            }
            case 14: {
                // Delegates all reading to a constructor that takes the parcel. No end position is
                // read here, so where the cursor finishes depends on that constructor.
                return new BinderWrapper(parcel);
            }
            case 15: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                Bundle bundle = null;
                Feature[] features = null;
                ConnectionTelemetryConfiguration connectionTelemetryConfiguration = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        bundle = CacheStore.readBundle(parcel, readInt);
                    } else if (c == 2) {
                        features = (Feature[]) CacheStore.readTypedArray(parcel, readInt, Feature.CREATOR);
                    } else if (c == 3) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c != 4) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        connectionTelemetryConfiguration = (ConnectionTelemetryConfiguration) CacheStore.readParcelable(parcel, readInt, ConnectionTelemetryConfiguration.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the bundle of id 1, the Feature array of id 2, the int of id 3 and
                // the configuration of id 4.
                return new zzk(bundle, features, value, connectionTelemetryConfiguration);
            }
            case 16: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                RootTelemetryConfiguration rootTelemetryConfiguration = null;
                boolean firstFlag = false;
                // Two int arrays (ids 4 and 6) and two booleans (ids 2 and 3), defaulting to null
                // and false.
                int[] firstArray = null;
                boolean secondFlag = false;
                int[] secondArray = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            rootTelemetryConfiguration = (RootTelemetryConfiguration) CacheStore.readParcelable(parcel, readInt, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            firstFlag = CacheStore.readBoolean(parcel, readInt);
                            break;
                        case 3:
                            secondFlag = CacheStore.readBoolean(parcel, readInt);
                            break;
                        case 4:
                            firstArray = CacheStore.readIntArray(parcel, readInt);
                            break;
                        case 5:
                            value = CacheStore.readInt(parcel, readInt);
                            break;
                        case 6:
                            secondArray = CacheStore.readIntArray(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments follow ids 1 to 6 in order.
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, firstFlag, secondFlag, firstArray, value, secondArray);
            }
            case 17: {
                end = CacheStore.readObjectEnd(parcel);
                // Defaults differ from the other branches. The scopes and both feature arrays
                // start as the static arrays on GetServiceRequest, and the bundle starts as a new
                // empty Bundle. So a parcel lacking ids 6, 7, 10 or 11 supplies these instead of
                // null.
                Scope[] scopes = GetServiceRequest.H0;
                int field1 = 0;
                Bundle bundle = new Bundle();
                Feature[] field11Features = GetServiceRequest.I0;
                // Ids 10 and 11 start as the same I0 array object. Each is replaced only if its
                // own id appears.
                Feature[] field10Features = field11Features;
                int field2 = 0;
                int field3 = 0;
                int field13 = 0;
                Account account = null;
                IBinder iBinder = null;
                String field15 = null;
                String field4 = null;
                boolean field12 = false;
                boolean field14 = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    // Id 9 has no label, so a header carrying it falls to skipField.
                    // writeGetServiceRequest never writes it.
                    switch ((char) readInt) {
                        case 1:
                            field1 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            field2 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 3:
                            field3 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 4:
                            field4 = CacheStore.readString(parcel, readInt);
                            break;
                        case 5:
                            iBinder = CacheStore.readBinder(parcel, readInt);
                            break;
                        case 6:
                            scopes = (Scope[]) CacheStore.readTypedArray(parcel, readInt, Scope.CREATOR);
                            break;
                        case 7:
                            bundle = CacheStore.readBundle(parcel, readInt);
                            break;
                        case 8:
                            account = (Account) CacheStore.readParcelable(parcel, readInt, Account.CREATOR);
                            break;
                        case 10:
                            field10Features = (Feature[]) CacheStore.readTypedArray(parcel, readInt, Feature.CREATOR);
                            break;
                        case 11:
                            field11Features = (Feature[]) CacheStore.readTypedArray(parcel, readInt, Feature.CREATOR);
                            break;
                        case 12:
                            field12 = CacheStore.readBoolean(parcel, readInt);
                            break;
                        // '\r' is char 13, so this label matches id 13.
                        case '\r':
                            field13 = CacheStore.readInt(parcel, readInt);
                            break;
                        case 14:
                            field14 = CacheStore.readBoolean(parcel, readInt);
                            break;
                        case 15:
                            field15 = CacheStore.readString(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments follow ids 1 to 8, then 10 to 15.
                return new GetServiceRequest(field1, field2, field3, field4, iBinder, scopes, bundle, account, field10Features, field11Features, field12, field13, field14, field15);
            }
            case 18: {
                // Branches 18 and 19, like 14 and 26, pass the whole parcel to a constructor and
                // read no end position here.
                return new DrawerLayout2$SavedState(parcel);
            }
            case 19: {
                return new Storage$AutoLoadTrackInfo(parcel);
            }
            case 20: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        flag = CacheStore.readBoolean(parcel, readInt);
                    } else if (c != 2) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        value = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Takes the int of id 2 before the boolean of id 1.
                return new ModuleAvailabilityResponse(value, flag);
            }
            case 21: {
                end = CacheStore.readObjectEnd(parcel);
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    if (((char) readInt) != 1) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        // Only id 1 is read. Without it, the PendingIntent stays null.
                        pendingIntent = (PendingIntent) CacheStore.readParcelable(parcel, readInt, PendingIntent.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ModuleInstallIntentResponse(pendingIntent);
            }
            case 22: {
                end = CacheStore.readObjectEnd(parcel);
                boolean flag = false;
                int value = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c != 2) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        flag = CacheStore.readBoolean(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the int of id 1, then the boolean of id 2.
                return new ModuleInstallResponse(value, flag);
            }
            case 23: {
                end = CacheStore.readObjectEnd(parcel);
                Long firstLong = null;
                Long secondLong = null;
                int first = 0;
                int second = 0;
                int third = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    switch ((char) readInt) {
                        case 1:
                            first = CacheStore.readInt(parcel, readInt);
                            break;
                        case 2:
                            second = CacheStore.readInt(parcel, readInt);
                            break;
                        case 3:
                            // Ids 3 and 4 are read as boxed Long values, so when absent they reach
                            // the constructor as null rather than 0.
                            firstLong = CacheStore.readLongObject(parcel, readInt);
                            break;
                        case 4:
                            secondLong = CacheStore.readLongObject(parcel, readInt);
                            break;
                        case 5:
                            third = CacheStore.readInt(parcel, readInt);
                            break;
                        default:
                            CacheStore.skipField(parcel, readInt);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are ids 1 to 5 in order.
                return new ModuleInstallStatusUpdate(first, second, firstLong, secondLong, third);
            }
            case 24: {
                end = CacheStore.readObjectEnd(parcel);
                ArrayList list = null;
                String secondStr = null;
                String firstStr = null;
                boolean flag = false;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        // List elements are built with Feature.CREATOR.
                        list = CacheStore.readTypedList(parcel, readInt, Feature.CREATOR);
                    } else if (c == 2) {
                        flag = CacheStore.readBoolean(parcel, readInt);
                    } else if (c == 3) {
                        firstStr = CacheStore.readString(parcel, readInt);
                    } else if (c != 4) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        secondStr = CacheStore.readString(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the list of id 1 and the flag of id 2, then the string of id 3
                // before the string of id 4.
                return new ApiFeatureRequest(list, flag, firstStr, secondStr);
            }
            case 25: {
                end = CacheStore.readObjectEnd(parcel);
                int first = 0;
                String str = null;
                int second = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        str = CacheStore.readString(parcel, readInt);
                    } else if (c != 3) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        second = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are ids 1 to 3 in order.
                return new FavaDiagnosticsEntity(first, str, second);
            }
            case 26: {
                return new ParcelImpl(parcel);
            }
            case 27: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                StringToIntConverter stringToIntConverter = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c != 2) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        // The nested converter is built by StringToIntConverter.CREATOR, which
                        // decides its inner layout.
                        stringToIntConverter = (StringToIntConverter) CacheStore.readParcelable(parcel, readInt, StringToIntConverter.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the int of id 1, then the converter of id 2.
                return new zaa(value, stringToIntConverter);
            }
            case 28: {
                end = CacheStore.readObjectEnd(parcel);
                int value = 0;
                ArrayList list = null;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        value = CacheStore.readInt(parcel, readInt);
                    } else if (c != 2) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        // List elements are built with zac.CREATOR. The default branch below
                        // builds zac objects from the same ids 1 to 3.
                        list = CacheStore.readTypedList(parcel, readInt, zac.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments are the int of id 1, then the list of id 2.
                return new StringToIntConverter(value, list);
            }
            // Any type other than 0 to 28 reaches this branch. It builds zac from the int of id 1,
            // the string of id 2 and the int of id 3.
            default: {
                int first = 0;
                end = CacheStore.readObjectEnd(parcel);
                String str = null;
                int second = 0;
                while (parcel.dataPosition() < end) {
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        first = CacheStore.readInt(parcel, readInt);
                    } else if (c == 2) {
                        str = CacheStore.readString(parcel, readInt);
                    } else if (c != 3) {
                        CacheStore.skipField(parcel, readInt);
                    } else {
                        second = CacheStore.readInt(parcel, readInt);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zac(first, str, second);
            }
        }
    }
    /**
     * Allocates an array of the class that createFromParcel builds for the same code, with every
     * slot null. Each case here must match the same-numbered case there. The default gives zac
     * arrays, matching the default read branch.
     */
    @Override
    public final Object[] newArray(int i) {
        switch (type) {
            case 0:
                return new zzq[i];
            case 1:
                return new zzs[i];
            case 2:
                return new Scope[i];
            case 3:
                return new Status[i];
            case 4:
                return new BitmapTeleporter[i];
            case 5:
                return new DataHolder[i];
            case 6:
                return new ClientIdentity[i];
            case 7:
                return new TelemetryData[i];
            case 8:
                return new MethodInvocation[i];
            case 9:
                return new zat[i];
            case 10:
                return new zav[i];
            case 11:
                return new zax[i];
            case 12:
                return new RootTelemetryConfiguration[i];
            case 13:
                return new zzak[i];
            case 14:
                return new BinderWrapper[i];
            case 15:
                return new zzk[i];
            case 16:
                return new ConnectionTelemetryConfiguration[i];
            case 17:
                return new GetServiceRequest[i];
            case 18:
                return new DrawerLayout2$SavedState[i];
            case 19:
                return new Storage$AutoLoadTrackInfo[i];
            case 20:
                return new ModuleAvailabilityResponse[i];
            case 21:
                return new ModuleInstallIntentResponse[i];
            case 22:
                return new ModuleInstallResponse[i];
            case 23:
                return new ModuleInstallStatusUpdate[i];
            case 24:
                return new ApiFeatureRequest[i];
            case 25:
                return new FavaDiagnosticsEntity[i];
            case 26:
                return new ParcelImpl[i];
            case 27:
                return new zaa[i];
            case 28:
                return new StringToIntConverter[i];
            default:
                return new zac[i];
        }
    }

    /**
     * Writes a GetServiceRequest in the layout branch 17 reads: ids 1 to 8, then 10 to 15, in
     * ascending order, with nothing for 9. beginObjectHeader returns a start position that
     * finishObjectHeader needs after the last field, so new fields belong between the two calls.
     * The i argument is passed on to each nested Parcelable and typed-array write.
     */
    public static void writeGetServiceRequest(GetServiceRequest getServiceRequest, Parcel parcel, int i) {
        int headerStart = BookmarkFactory.beginObjectHeader(parcel, 20293);
        // Each primitive field is a header built from its id and 4, followed by the raw int. The
        // reader's readInt calls for ids 1, 2, 3 and 13 consume these.
        BookmarkFactory.writeHeader(parcel, 1, 4);
        parcel.writeInt(getServiceRequest.t0);
        BookmarkFactory.writeHeader(parcel, 2, 4);
        parcel.writeInt(getServiceRequest.u0);
        BookmarkFactory.writeHeader(parcel, 3, 4);
        parcel.writeInt(getServiceRequest.v0);
        // Strings, the binder, arrays, the bundle and the account go through BookmarkFactory
        // helpers that take the id themselves, with no separate writeHeader call.
        BookmarkFactory.writeString(parcel, 4, getServiceRequest.w0);
        BookmarkFactory.writeBinder(parcel, 5, getServiceRequest.x0);
        BookmarkFactory.writeTypedArray(parcel, 6, getServiceRequest.y0, i);
        BookmarkFactory.writeBundle(parcel, 7, getServiceRequest.z0);
        BookmarkFactory.writeParcelable(parcel, 8, getServiceRequest.A0, i);
        // Ids 10 and 11 land in field10Features and field11Features when branch 17 reads them
        // back.
        BookmarkFactory.writeTypedArray(parcel, 10, getServiceRequest.B0, i);
        BookmarkFactory.writeTypedArray(parcel, 11, getServiceRequest.C0, i);
        BookmarkFactory.writeHeader(parcel, 12, 4);
        // Booleans are stored as the ints 1 or 0, which readBoolean for ids 12 and 14 in branch 17
        // reads back.
        parcel.writeInt(getServiceRequest.D0 ? 1 : 0);
        BookmarkFactory.writeHeader(parcel, 13, 4);
        parcel.writeInt(getServiceRequest.E0);
        // F0 is copied to a local before its header is written. The int written under id 14 is the
        // same either way.
        boolean z = getServiceRequest.F0;
        BookmarkFactory.writeHeader(parcel, 14, 4);
        parcel.writeInt(z ? 1 : 0);
        BookmarkFactory.writeString(parcel, 15, getServiceRequest.G0);
        // Closes the object with the start position returned by beginObjectHeader.
        BookmarkFactory.finishObjectHeader(parcel, headerStart);
    }
}
