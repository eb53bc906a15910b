/*
 * Rebuilds Google Play services location, activity-recognition, sleep, sign-in and connection
 * objects from a Parcel. One creator class serves 29 numbered type indexes plus a default. The
 * index fixed at construction picks the same target class in both newArray and createFromParcel,
 * so one instance always yields arrays and objects of a single class. Each createFromParcel branch
 * follows one pattern: CacheStore.validateObjectHeader gives an end position, then a loop reads an
 * int header per field and dispatches on its low 16 bits, handing unknown ids to
 * CacheStore.skipUnknownField. After that, CacheStore.ensureAtEnd is called with the end, and only
 * then is the constructor given the collected values.
 */
package app.parcel;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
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
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.common.zzo;
import com.google.android.gms.internal.location.zze;
import com.google.android.gms.internal.location.zzek;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SleepClassifyEvent;
import com.google.android.gms.location.SleepSegmentEvent;
import com.google.android.gms.location.SleepSegmentRequest;
import com.google.android.gms.location.zzal;
import com.google.android.gms.location.zzas;
import com.google.android.gms.location.zzb;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zai;
import com.google.android.gms.signin.internal.zak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.CacheStore;

// Shared Parcelable.Creator for several Play services types; the type index picks which one.
public final class ParcelableCreators implements Parcelable.Creator {
    /**
     * Selects the target class for both creator methods. Because it is final, the choice cannot
     * change after construction. Indexes 0 to 28 each name one class, and every other int,
     * negative values included, falls to the zzo branch in both switches.
     */
    public final int type;

    /**
     * Stores the index without any range check, so an out-of-range value is not rejected but
     * selects the zzo default branches.
     */
    public ParcelableCreators(int i) {
        this.type = i;
    }

    /**
     * Returns a typed array whose element class matches what createFromParcel builds for the same
     * index; for example, index 3 gives LocationSettingsStates[] here and a LocationSettingsStates
     * object there. The two switches must be edited together. If a case number is added or moved
     * in only one, the array and object types for that index stop agreeing, and storing such an
     * object into the array would throw ArrayStoreException. A negative length throws
     * NegativeArraySizeException from the allocation itself.
     */
    @Override
    public final Object[] newArray(int i) {
        switch (type) {
            case 0:
                return new LocationResult[i];
            case 1:
                return new LocationSettingsRequest[i];
            case 2:
                return new LocationSettingsResult[i];
            case 3:
                return new LocationSettingsStates[i];
            case 4:
                return new zzal[i];
            case 5:
                return new SleepClassifyEvent[i];
            case 6:
                return new SleepSegmentEvent[i];
            case 7:
                return new SleepSegmentRequest[i];
            case 8:
                return new zzas[i];
            case 9:
                return new zzb[i];
            case 10:
                return new ActivityRecognitionResult[i];
            case 11:
                return new ActivityTransition[i];
            case 12:
                return new ActivityTransitionEvent[i];
            case 13:
                return new ActivityTransitionRequest[i];
            case 14:
                return new ActivityTransitionResult[i];
            case 15:
                return new CurrentLocationRequest[i];
            case 16:
                return new DetectedActivity[i];
            case 17:
                return new DeviceOrientation[i];
            case 18:
                return new DeviceOrientationRequest[i];
            case 19:
                return new GeofencingRequest[i];
            case 20:
                return new GoogleSignInAccount[i];
            case 21:
                return new GoogleSignInOptions[i];
            case 22:
                return new GoogleSignInOptionsExtensionParcelable[i];
            case 23:
                return new zaa[i];
            case 24:
                return new zag[i];
            case 25:
                return new zai[i];
            case 26:
                return new zak[i];
            case 27:
                return new ConnectionResult[i];
            case 28:
                return new Feature[i];
            // Reached by any index outside 0 to 28, matching the default branch of
            // createFromParcel, which builds zzo.
            default:
                return new zzo[i];
        }
    }

    /**
     * Reads one object of the selected class starting at the parcel's current position. Each
     * branch keeps its values in locals initialised to defaults and overwrites them as matching
     * fields are found. The object is built only after the loop, so a constructor never sees a
     * partly read field block. Fields may arrive in any order, and a field id that appears twice
     * simply overwrites the earlier value, so the last one wins. A field that never appears keeps
     * the branch's initial value.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (type) {
            case 0: {
                // The loop below treats the value returned here as the position where this
                // object's fields stop. Every branch reads only up to it, so the bytes that
                // follow, such as the next object in the same parcel, are left for the caller.
                int end = CacheStore.validateObjectHeader(parcel);
                // When no field with id 1 arrives, the list held in LocationResult.u0 is what
                // reaches the constructor.
                List locations = LocationResult.u0;
                // Runs while the position is before end. Each pass relies on the CacheStore reader
                // or skipUnknownField it calls to move the position forward; a call that left it
                // unchanged would keep the loop from finishing.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting the header to char keeps its low 16 bits as the field id. For
                    // example, a header of 0x00100001 gives id 1, while the whole int, not just
                    // the id, is still passed to the reader.
                    if (((char) header) != 1) {
                        // Every id except 1 is skipped, so this branch only ever fills the
                        // location list, built with Location.CREATOR.
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        locations = CacheStore.createTypedList(parcel, header, Location.CREATOR);
                    }
                }
                // Called with the same end the loop used, and before the constructor. This order
                // holds in every branch, so whatever this check does happens before any object is
                // created.
                CacheStore.ensureAtEnd(parcel, end);
                return new LocationResult(locations);
            }
            // LocationSettingsRequest: id 1 is a list of LocationRequest, and ids 2 and 3 are
            // booleans that stay false when absent. The list stays null if id 1 never appears.
            // Constructor arguments follow id order.
            case 1: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean alwaysShow = false;
                boolean needBle = false;
                ArrayList requests = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            requests = CacheStore.createTypedList(parcel, header, LocationRequest.CREATOR);
                            break;
                        case 2:
                            alwaysShow = CacheStore.readBoolean(parcel, header);
                            break;
                        case 3:
                            needBle = CacheStore.readBoolean(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new LocationSettingsRequest(requests, alwaysShow, needBle);
            }
            // Two nested parcelables, each read with its own CREATOR: a Status at id 1 and a
            // LocationSettingsStates at id 2. Either one stays null when its field is missing.
            case 2: {
                int end = CacheStore.validateObjectHeader(parcel);
                LocationSettingsStates locationSettingsStates = null;
                Status status = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            status = (Status) CacheStore.createParcelable(parcel, header, Status.CREATOR);
                            break;
                        case 2:
                            locationSettingsStates = (LocationSettingsStates) CacheStore.createParcelable(parcel, header, LocationSettingsStates.CREATOR);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new LocationSettingsResult(status, locationSettingsStates);
            }
            // Six boolean fields with ids 1 to 6, each defaulting to false. The constructor takes
            // them positionally in id order, so swapping two arguments would silently mix up flags
            // of the same type without any compile error.
            case 3: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean gpsUsable = false;
                boolean networkLocationUsable = false;
                boolean bleUsable = false;
                boolean gpsPresent = false;
                boolean networkLocationPresent = false;
                boolean blePresent = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            gpsUsable = CacheStore.readBoolean(parcel, header);
                            break;
                        case 2:
                            networkLocationUsable = CacheStore.readBoolean(parcel, header);
                            break;
                        case 3:
                            bleUsable = CacheStore.readBoolean(parcel, header);
                            break;
                        case 4:
                            gpsPresent = CacheStore.readBoolean(parcel, header);
                            break;
                        case 5:
                            networkLocationPresent = CacheStore.readBoolean(parcel, header);
                            break;
                        case 6:
                            blePresent = CacheStore.readBoolean(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new LocationSettingsStates(gpsUsable, networkLocationUsable, bleUsable, gpsPresent, networkLocationPresent, blePresent);
            }
            // zzal reads two ints (ids 1 and 2) and two longs (ids 3 and 4). Unlike most branches,
            // the ints start at 1 and the longs at -1, so a block with none of these fields yields
            // zzal(1, 1, -1, -1).
            case 4: {
                int end = CacheStore.validateObjectHeader(parcel);
                int firstStatus = 1;
                int secondStatus = 1;
                long firstTimestamp = -1;
                long secondTimestamp = -1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        firstStatus = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        secondStatus = CacheStore.readInt(parcel, header);
                    } else if (c == 3) {
                        firstTimestamp = CacheStore.readLong(parcel, header);
                    } else if (c != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        secondTimestamp = CacheStore.readLong(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzal(firstStatus, secondStatus, firstTimestamp, secondTimestamp);
            }
            // SleepClassifyEvent has nine fields: ids 1 to 7 and 9 are ints, and id 8 is the only
            // boolean. Every value defaults to 0 or false, and the constructor takes them in id
            // order.
            case 5: {
                int end = CacheStore.validateObjectHeader(parcel);
                int timestampSec = 0;
                int confidence = 0;
                int motion = 0;
                int light = 0;
                int noise = 0;
                int lightDiff = 0;
                int nightness = 0;
                boolean trainingData = false;
                int presenceConfidence = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            timestampSec = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            confidence = CacheStore.readInt(parcel, header);
                            break;
                        case 3:
                            motion = CacheStore.readInt(parcel, header);
                            break;
                        case 4:
                            light = CacheStore.readInt(parcel, header);
                            break;
                        case 5:
                            noise = CacheStore.readInt(parcel, header);
                            break;
                        case 6:
                            lightDiff = CacheStore.readInt(parcel, header);
                            break;
                        case 7:
                            nightness = CacheStore.readInt(parcel, header);
                            break;
                        case 8:
                            trainingData = CacheStore.readBoolean(parcel, header);
                            break;
                        case 9:
                            presenceConfidence = CacheStore.readInt(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new SleepClassifyEvent(timestampSec, confidence, motion, light, noise, lightDiff, nightness, trainingData, presenceConfidence);
            }
            // Read order differs from constructor order here. Ids 1 and 2 are longs and ids 3 to 5
            // are ints, but the constructor takes the three ints first and the two longs last.
            case 6: {
                int end = CacheStore.validateObjectHeader(parcel);
                int status = 0;
                int missingData = 0;
                int confidence = 0;
                long startTimeMillis = 0;
                long endTimeMillis = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        startTimeMillis = CacheStore.readLong(parcel, header);
                    } else if (c == 2) {
                        endTimeMillis = CacheStore.readLong(parcel, header);
                    } else if (c == 3) {
                        status = CacheStore.readInt(parcel, header);
                    } else if (c == 4) {
                        missingData = CacheStore.readInt(parcel, header);
                    } else if (c != 5) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        confidence = CacheStore.readInt(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Worked example: a block carrying only id 1 = 1000, id 2 = 5000 and id 3 = 2
                // produces SleepSegmentEvent(2, 0, 0, 1000, 5000).
                return new SleepSegmentEvent(status, missingData, confidence, startTimeMillis, endTimeMillis);
            }
            // Id 1 is a list built with zzas.CREATOR and id 2 is an int. The list stays null and
            // the int stays 0 when absent.
            case 7: {
                int end = CacheStore.validateObjectHeader(parcel);
                ArrayList sleepWindows = null;
                int requestType = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        sleepWindows = CacheStore.createTypedList(parcel, header, zzas.CREATOR);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        requestType = CacheStore.readInt(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The constructor takes the int from id 2 before the list from id 1, the reverse
                // of the id order.
                return new SleepSegmentRequest(requestType, sleepWindows);
            }
            // Four int fields with ids 1 to 4, each defaulting to 0 and passed to zzas in id
            // order.
            case 8: {
                int end = CacheStore.validateObjectHeader(parcel);
                int startHour = 0;
                int startMinute = 0;
                int endHour = 0;
                int endMinute = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        startHour = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        startMinute = CacheStore.readInt(parcel, header);
                    } else if (c == 3) {
                        endHour = CacheStore.readInt(parcel, header);
                    } else if (c != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        endMinute = CacheStore.readInt(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzas(startHour, startMinute, endHour, endMinute);
            }
            // zzb has nine fields of mixed kinds: longs at ids 1 and 8, booleans at 2 and 6,
            // strings at 4, 7 and 9, a WorkSource parcelable at 3 and an int array at 5. Reference
            // fields default to null and numbers to 0, and the constructor takes all nine in id
            // order.
            case 9: {
                int end = CacheStore.validateObjectHeader(parcel);
                long intervalMillis = 0;
                boolean triggerUpdate = false;
                WorkSource workSource = null;
                String tag = null;
                int[] activityTypes = null;
                boolean requestSensorData = false;
                String accountName = null;
                long timestamp = 0;
                String attributionTag = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            intervalMillis = CacheStore.readLong(parcel, header);
                            break;
                        case 2:
                            triggerUpdate = CacheStore.readBoolean(parcel, header);
                            break;
                        case 3:
                            workSource = (WorkSource) CacheStore.createParcelable(parcel, header, WorkSource.CREATOR);
                            break;
                        case 4:
                            tag = CacheStore.createString(parcel, header);
                            break;
                        case 5:
                            activityTypes = CacheStore.createIntArray(parcel, header);
                            break;
                        case 6:
                            requestSensorData = CacheStore.readBoolean(parcel, header);
                            break;
                        case 7:
                            accountName = CacheStore.createString(parcel, header);
                            break;
                        case 8:
                            timestamp = CacheStore.readLong(parcel, header);
                            break;
                        case 9:
                            attributionTag = CacheStore.createString(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzb(intervalMillis, triggerUpdate, workSource, tag, activityTypes, requestSensorData, accountName, timestamp, attributionTag);
            }
            // Id 1 is a list of DetectedActivity, ids 2 and 3 are longs, 4 is an int and 5 is a
            // Bundle read through createBundle. A missing list or bundle stays null, and the
            // arguments follow id order.
            case 10: {
                int end = CacheStore.validateObjectHeader(parcel);
                long timeMillis = 0;
                long elapsedRealtimeMillis = 0;
                int detectorInfoId = 0;
                Bundle extras = null;
                ArrayList probableActivities = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        probableActivities = CacheStore.createTypedList(parcel, header, DetectedActivity.CREATOR);
                    } else if (c == 2) {
                        timeMillis = CacheStore.readLong(parcel, header);
                    } else if (c == 3) {
                        elapsedRealtimeMillis = CacheStore.readLong(parcel, header);
                    } else if (c == 4) {
                        detectorInfoId = CacheStore.readInt(parcel, header);
                    } else if (c != 5) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        extras = CacheStore.createBundle(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ActivityRecognitionResult(probableActivities, timeMillis, elapsedRealtimeMillis, detectorInfoId, extras);
            }
            // ActivityTransition: two int fields, ids 1 and 2, each defaulting to 0.
            case 11: {
                int end = CacheStore.validateObjectHeader(parcel);
                int activityType = 0;
                int transitionType = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        activityType = CacheStore.readInt(parcel, header);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        transitionType = CacheStore.readInt(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ActivityTransition(activityType, transitionType);
            }
            // ActivityTransitionEvent: two ints at ids 1 and 2 and a long at id 3; any absent
            // field leaves 0.
            case 12: {
                int end = CacheStore.validateObjectHeader(parcel);
                int activityType = 0;
                int transitionType = 0;
                long elapsedRealtimeNanos = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        activityType = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        transitionType = CacheStore.readInt(parcel, header);
                    } else if (c != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        elapsedRealtimeNanos = CacheStore.readLong(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ActivityTransitionEvent(activityType, transitionType, elapsedRealtimeNanos);
            }
            // Two typed lists, id 1 built with ActivityTransition.CREATOR and id 3 with
            // ClientIdentity.CREATOR, plus strings at ids 2 and 4. The constructor follows ids 1
            // to 4, although the locals are declared in a different order.
            case 13: {
                int end = CacheStore.validateObjectHeader(parcel);
                String tag = null;
                ArrayList clientIdentities = null;
                String attributionTag = null;
                ArrayList transitions = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        transitions = CacheStore.createTypedList(parcel, header, ActivityTransition.CREATOR);
                    } else if (c == 2) {
                        tag = CacheStore.createString(parcel, header);
                    } else if (c == 3) {
                        clientIdentities = CacheStore.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    } else if (c != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        attributionTag = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ActivityTransitionRequest(transitions, tag, clientIdentities, attributionTag);
            }
            // A list of ActivityTransitionEvent at id 1 and a Bundle at id 2; each stays null when
            // its field is missing.
            case 14: {
                int end = CacheStore.validateObjectHeader(parcel);
                ArrayList events = null;
                Bundle extras = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        events = CacheStore.createTypedList(parcel, header, ActivityTransitionEvent.CREATOR);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        extras = CacheStore.createBundle(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ActivityTransitionResult(events, extras);
            }
            // CurrentLocationRequest reads longs at ids 1 and 4, ints at 2, 3 and 7, a boolean at
            // 5, and parcelables at 6 and 9. Several defaults here are not zero, so a block that
            // omits fields still produces the values set just below rather than 0 or null.
            case 15: {
                int end = CacheStore.validateObjectHeader(parcel);
                // A fresh WorkSource is made on every read, so a block without id 6 still passes a
                // non-null, empty WorkSource to the constructor.
                WorkSource workSource = new WorkSource();
                zze impersonation = null;
                // Both durations start at Long.MAX_VALUE and the priority at 102 when ids 1, 4 and
                // 3 are absent.
                long maxUpdateAgeMillis = Long.MAX_VALUE;
                int granularity = 0;
                long durationMillis = Long.MAX_VALUE;
                boolean bypass = false;
                int priority = 102;
                int throttleBehavior = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            maxUpdateAgeMillis = CacheStore.readLong(parcel, header);
                            break;
                        case 2:
                            granularity = CacheStore.readInt(parcel, header);
                            break;
                        case 3:
                            priority = CacheStore.readInt(parcel, header);
                            break;
                        case 4:
                            durationMillis = CacheStore.readLong(parcel, header);
                            break;
                        case 5:
                            bypass = CacheStore.readBoolean(parcel, header);
                            break;
                        case 6:
                            workSource = (WorkSource) CacheStore.createParcelable(parcel, header, WorkSource.CREATOR);
                            break;
                        case 7:
                            throttleBehavior = CacheStore.readInt(parcel, header);
                            break;
                        // Id 9 follows id 7 directly. There is no case for id 8, so such a field
                        // goes to the default branch and is skipped like any unknown id.
                        case 9:
                            impersonation = (zze) CacheStore.createParcelable(parcel, header, zze.CREATOR);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Argument order is ids 1 to 5, then 7, then 6, then 9, so workSource sits after
                // throttleBehavior even though its id is smaller.
                return new CurrentLocationRequest(maxUpdateAgeMillis, granularity, priority, durationMillis, bypass, throttleBehavior, workSource, impersonation);
            }
            // DetectedActivity: two int fields, ids 1 and 2, each defaulting to 0.
            case 16: {
                int end = CacheStore.validateObjectHeader(parcel);
                int activityType = 0;
                int confidence = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        activityType = CacheStore.readInt(parcel, header);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        confidence = CacheStore.readInt(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new DetectedActivity(activityType, confidence);
            }
            // DeviceOrientation reads a float array at id 1, floats at 4, 5, 8 and 9, a long at 6
            // and a byte at 7. Ids 2 and 3 have no case and are skipped. The constructor arguments
            // follow id order: 1, 4, 5, 6, 7, 8, 9.
            case 17: {
                int end = CacheStore.validateObjectHeader(parcel);
                long elapsedRealtimeNanos = 0;
                float[] attitude = null;
                float heading = 0.0f;
                float headingError = 0.0f;
                float headingErrorKappa = 0.0f;
                float conservativeHeadingErrorKappa = 0.0f;
                byte fieldFlags = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        // Float array field: a zero size means no array was written.
                        int size = CacheStore.readSize(parcel, header);
                        // The position is saved before the array is read so that the cursor can be
                        // set to exactly dataPosition + size afterwards, whatever createFloatArray
                        // consumed. For example, size 20 at position 200 leaves the cursor at 220.
                        int dataPosition = parcel.dataPosition();
                        if (size == 0) {
                            attitude = null;
                        } else {
                            attitude = parcel.createFloatArray();
                            parcel.setDataPosition(dataPosition + size);
                        }
                    } else if (c == 4) {
                        heading = CacheStore.readFloat(parcel, header);
                    } else if (c == 5) {
                        headingError = CacheStore.readFloat(parcel, header);
                    } else if (c == 6) {
                        elapsedRealtimeNanos = CacheStore.readLong(parcel, header);
                    } else if (c == 7) {
                        // Byte stored as a 4-byte int field.
                        CacheStore.checkFieldSize(parcel, header, 4);
                        // The cast keeps only the low 8 bits of the int. For example, 0x41 becomes
                        // 65 and 0x1FF becomes -1.
                        fieldFlags = (byte) parcel.readInt();
                    } else if (c == 8) {
                        headingErrorKappa = CacheStore.readFloat(parcel, header);
                    } else if (c != 9) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        conservativeHeadingErrorKappa = CacheStore.readFloat(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new DeviceOrientation(attitude, heading, headingError, elapsedRealtimeNanos, fieldFlags, headingErrorKappa, conservativeHeadingErrorKappa);
            }
            // Only ids 2 and 6 are recognised: a long that defaults to 0 and a boolean that
            // defaults to false. Every other id is skipped, and the arguments follow id order.
            case 18: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean flag = false;
                long samplingPeriodMicros = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 2) {
                        samplingPeriodMicros = CacheStore.readLong(parcel, header);
                    } else if (c != 6) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        flag = CacheStore.readBoolean(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new DeviceOrientationRequest(samplingPeriodMicros, flag);
            }
            // A list built with zzek.CREATOR at id 1, an int at id 2 and a string at id 4. Id 3
            // has no case and is skipped.
            case 19: {
                int end = CacheStore.validateObjectHeader(parcel);
                String tag = null;
                ArrayList geofences = null;
                int initialTrigger = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        geofences = CacheStore.createTypedList(parcel, header, zzek.CREATOR);
                    } else if (c == 2) {
                        initialTrigger = CacheStore.readInt(parcel, header);
                    } else if (c != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        tag = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The constructor takes (initialTrigger, tag, list), which is ids 2, 4 and 1
                // rather than id order.
                return new GeofencingRequest(initialTrigger, tag, geofences);
            }
            // GoogleSignInAccount: an int at id 1, strings at ids 2 to 5, 7, 9, 11 and 12, a Uri
            // at 6, a long at 8 and a Scope list at 10. The constructor follows id order, with
            // versionCode first although it is declared last. Missing strings, Uri and list stay
            // null, and the long and int stay 0.
            case 20: {
                int end = CacheStore.validateObjectHeader(parcel);
                String id = null;
                String idToken = null;
                String email = null;
                String displayName = null;
                Uri photoUrl = null;
                String serverAuthCode = null;
                String obfuscatedIdentifier = null;
                ArrayList grantedScopes = null;
                String givenName = null;
                String familyName = null;
                long expirationTimeSecs = 0;
                int versionCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            versionCode = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            id = CacheStore.createString(parcel, header);
                            break;
                        case 3:
                            idToken = CacheStore.createString(parcel, header);
                            break;
                        case 4:
                            email = CacheStore.createString(parcel, header);
                            break;
                        case 5:
                            displayName = CacheStore.createString(parcel, header);
                            break;
                        case 6:
                            photoUrl = (Uri) CacheStore.createParcelable(parcel, header, Uri.CREATOR);
                            break;
                        case 7:
                            serverAuthCode = CacheStore.createString(parcel, header);
                            break;
                        case 8:
                            expirationTimeSecs = CacheStore.readLong(parcel, header);
                            break;
                        case 9:
                            obfuscatedIdentifier = CacheStore.createString(parcel, header);
                            break;
                        case 10:
                            grantedScopes = CacheStore.createTypedList(parcel, header, Scope.CREATOR);
                            break;
                        case 11:
                            givenName = CacheStore.createString(parcel, header);
                            break;
                        case 12:
                            familyName = CacheStore.createString(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new GoogleSignInAccount(versionCode, id, idToken, email, displayName, photoUrl, serverAuthCode, expirationTimeSecs, obfuscatedIdentifier, grantedScopes, givenName, familyName);
            }
            // GoogleSignInOptions: an int at id 1, a Scope list at 2, an Account at 3, booleans at
            // 4 to 6, strings at 7, 8 and 10, and a list of extension parcelables at 9. The
            // extension list is not passed as read but turned into a map after the loop.
            case 21: {
                int end = CacheStore.validateObjectHeader(parcel);
                int versionCode = 0;
                String serverClientId = null;
                String hostedDomain = null;
                String logSessionId = null;
                ArrayList scopes = null;
                ArrayList<GoogleSignInOptionsExtensionParcelable> extensions = null;
                Account account = null;
                boolean idTokenRequested = false;
                boolean serverAuthCodeRequested = false;
                boolean forceCodeForRefreshToken = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            versionCode = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            scopes = CacheStore.createTypedList(parcel, header, Scope.CREATOR);
                            break;
                        case 3:
                            account = (Account) CacheStore.createParcelable(parcel, header, Account.CREATOR);
                            break;
                        case 4:
                            idTokenRequested = CacheStore.readBoolean(parcel, header);
                            break;
                        case 5:
                            serverAuthCodeRequested = CacheStore.readBoolean(parcel, header);
                            break;
                        case 6:
                            forceCodeForRefreshToken = CacheStore.readBoolean(parcel, header);
                            break;
                        case 7:
                            serverClientId = CacheStore.createString(parcel, header);
                            break;
                        case 8:
                            hostedDomain = CacheStore.createString(parcel, header);
                            break;
                        case 9:
                            extensions = CacheStore.createTypedList(parcel, header, GoogleSignInOptionsExtensionParcelable.CREATOR);
                            break;
                        case 10:
                            logSessionId = CacheStore.createString(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Extensions are handed over keyed by their type.
                HashMap extensionMap = new HashMap();
                // A missing extension list still gives the constructor an empty map rather than
                // null. If two extensions yield the same key, HashMap.put keeps the one that comes
                // later in the list.
                if (extensions != null) {
                    for (GoogleSignInOptionsExtensionParcelable extension : extensions) {
                        extensionMap.put(extension.u0, extension);
                    }
                }
                // The arguments follow id order, with the map standing in id 9's place and
                // logSessionId from id 10 last.
                return new GoogleSignInOptions(versionCode, scopes, account, idTokenRequested, serverAuthCodeRequested, forceCodeForRefreshToken, serverClientId, hostedDomain, extensionMap, logSessionId);
            }
            // GoogleSignInOptionsExtensionParcelable: two ints at ids 1 and 2 and a Bundle at id
            // 3, read through createBundle. The bundle stays null when absent.
            case 22: {
                int end = CacheStore.validateObjectHeader(parcel);
                Bundle bundle = null;
                int versionCode = 0;
                int extensionType = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        extensionType = CacheStore.readInt(parcel, header);
                    } else if (c != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        bundle = CacheStore.createBundle(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new GoogleSignInOptionsExtensionParcelable(versionCode, extensionType, bundle);
            }
            // zaa: ints at ids 1 and 2 and an Intent at id 3, read with Intent.CREATOR. The
            // constructor takes them in id order, and the Intent stays null when missing.
            case 23: {
                int end = CacheStore.validateObjectHeader(parcel);
                int versionCode = 0;
                Intent resolutionIntent = null;
                int resultCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        resultCode = CacheStore.readInt(parcel, header);
                    } else if (c != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        resolutionIntent = (Intent) CacheStore.createParcelable(parcel, header, Intent.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zaa(versionCode, resultCode, resolutionIntent);
            }
            // zag reads id 1 through createStringList, a plain list of strings rather than a typed
            // list, and id 2 as a single string. Both stay null when absent.
            case 24: {
                int end = CacheStore.validateObjectHeader(parcel);
                ArrayList grantedScopes = null;
                String token = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        grantedScopes = CacheStore.createStringList(parcel, header);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        token = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zag(grantedScopes, token);
            }
            // zai: an int at id 1 and, at id 2, a zat parcelable read with zat.CREATOR, which
            // stays null when missing.
            case 25: {
                int end = CacheStore.validateObjectHeader(parcel);
                int versionCode = 0;
                zat accountRequest = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (c != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        accountRequest = (zat) CacheStore.createParcelable(parcel, header, zat.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zai(versionCode, accountRequest);
            }
            // zak: an int at id 1, a ConnectionResult at id 2 and a zav at id 3, each nested value
            // read through its own CREATOR. Either parcelable stays null when its field is absent.
            case 26: {
                int end = CacheStore.validateObjectHeader(parcel);
                int versionCode = 0;
                ConnectionResult connectionResult = null;
                zav accountResponse = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        connectionResult = (ConnectionResult) CacheStore.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    } else if (c != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        accountResponse = (zav) CacheStore.createParcelable(parcel, header, zav.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zak(versionCode, connectionResult, accountResponse);
            }
            // ConnectionResult: ints at ids 1 and 2, a PendingIntent at id 3 and a string at id 4,
            // passed in id order. The PendingIntent and the string default to null.
            case 27: {
                int end = CacheStore.validateObjectHeader(parcel);
                PendingIntent pendingIntent = null;
                String message = null;
                int versionCode = 0;
                int statusCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (c == 2) {
                        statusCode = CacheStore.readInt(parcel, header);
                    } else if (c == 3) {
                        pendingIntent = (PendingIntent) CacheStore.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (c != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        message = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new ConnectionResult(versionCode, statusCode, pendingIntent, message);
            }
            // Feature: a string at id 1, an int at id 2 and a long at id 3. The long defaults to
            // -1 and the int to 0, so a block carrying only a name yields Feature(name, 0, -1).
            case 28: {
                int end = CacheStore.validateObjectHeader(parcel);
                int oldVersion = 0;
                long version = -1;
                String name = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char c = (char) header;
                    if (c == 1) {
                        name = CacheStore.createString(parcel, header);
                    } else if (c == 2) {
                        oldVersion = CacheStore.readInt(parcel, header);
                    } else if (c != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        version = CacheStore.readLong(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new Feature(name, oldVersion, version);
            }
            // Reached for any index outside 0 to 28. It builds zzo from a string at id 1, booleans
            // at ids 2, 3, 5 and 6, and an IBinder at id 4 read with readIBinder. Strings and the
            // binder stay null and the booleans stay false when absent.
            default: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean allowTestKeys = false;
                IBinder certificateBinder = null;
                String packageName = null;
                boolean ignoreTestKeysOverride = false;
                boolean chimeraPackage = false;
                boolean includeHashes = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            packageName = CacheStore.createString(parcel, header);
                            break;
                        case 2:
                            allowTestKeys = CacheStore.readBoolean(parcel, header);
                            break;
                        case 3:
                            ignoreTestKeysOverride = CacheStore.readBoolean(parcel, header);
                            break;
                        case 4:
                            certificateBinder = CacheStore.readIBinder(parcel, header);
                            break;
                        case 5:
                            chimeraPackage = CacheStore.readBoolean(parcel, header);
                            break;
                        case 6:
                            includeHashes = CacheStore.readBoolean(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The six values are passed in id order, 1 through 6.
                return new zzo(packageName, allowTestKeys, ignoreTestKeysOverride, certificateBinder, chimeraPackage, includeHashes);
            }
        }
    }
}
