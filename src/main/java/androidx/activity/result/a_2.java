/*
 * Turns Parcel data back into objects for thirty result types. The int given to the constructor
 * chooses which type one instance reads, and the same int chooses the array type newArray builds.
 * Selectors 0–2 and 14–16 hand the parcel to the target's own Parcel constructor, and 4–13 cast
 * the object returned by GeoJSONObject.b. Selectors 3, 17–28 and every other value read a
 * field-tagged record through CacheStore into local variables, then call the target's constructor.
 * In those records each field starts with an int header whose low 16 bits pick the field; fields
 * may come in any order, and a field that never appears keeps its starting value.
 */
package androidx.activity.result;

import android.app.PendingIntent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;
import android.support.v4.os.ResultReceiver;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.GeometryCollection;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.PositionList;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.internal.location.zze;
import com.google.android.gms.internal.location.zzee;
import com.google.android.gms.internal.location.zzeg;
import com.google.android.gms.internal.location.zzei;
import com.google.android.gms.internal.location.zzek;
import com.google.android.gms.internal.location.zzem;
import com.google.android.gms.internal.location.zzh;
import com.google.android.gms.internal.location.zzj;
import com.google.android.gms.internal.location.zzl;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.zzad;
import com.google.android.gms.location.zzal;

import java.util.ArrayList;
import java.util.List;

import o1.CacheStore;

/**
 * One creator class serves many Parcelable types. Any selector outside 0–28, negative ones
 * included, falls into the default branch of both switches and yields a LocationRequest or a
 * LocationRequest array.
 */
public final class a_2 implements Parcelable.Creator {
    /**
     * Selector fixed at construction. Both createFromParcel and newArray switch on it, so a value
     * must map to the same type in both switches, or callers get an array whose element type
     * differs from the objects created.
     */
    public final int a;

    /**
     * Stores the selector as given with no range check, so an unexpected value only shows up later
     * as the default LocationRequest type.
     */
    public a_2(int a) {
        this.a = a;
    }

    /**
     * Reads one object at the parcel's current position and returns it. The concrete type depends
     * only on the selector, never on the parcel contents.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.a) {
            case 0:
                // Cases 0 to 2 leave all reading to the target type's Parcel constructor, so the
                // byte layout for them is defined by those classes, not here.
                return new ActivityResult(parcel);
            case 1:
                return new IntentSenderRequest(parcel);
            case 2:
                return new ResultReceiver(parcel);
            // Tagged record: the value returned by validateObjectHeader is used as the end
            // position, and the loop keeps reading field headers until the position reaches it.
            // With ids 1 to 4 accepted in any order, a parcel holding only field 2 yields version
            // 0, width 0 and height 0 along with the decoded Uri.
            case 3: {
                int end = CacheStore.validateObjectHeader(parcel);
                Uri uri = null;
                int versionCode = 0;
                int width = 0;
                int height = 0;
                // Every branch in this loop must move the position past the field it handles,
                // skipped ones included. A branch that read nothing would leave the position below
                // end, and the loop would never finish.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting the header to char keeps its low 16 bits as the field id; for
                    // example a header of 0x00040002 gives id 2. The whole header, not just the
                    // id, is still passed to the reader.
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // A repeated id overwrites the earlier value, so the last occurrence of a
                        // field wins.
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        uri = (Uri) CacheStore.createParcelable(parcel, header, Uri.CREATOR);
                    } else if (fieldId == 3) {
                        width = CacheStore.readInt(parcel, header);
                    } else if (fieldId != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        height = CacheStore.readInt(parcel, header);
                    }
                }
                // Called once the loop has stopped and before the object is built, with the same
                // end value that bounded the loop.
                CacheStore.ensureAtEnd(parcel, end);
                return new WebImage(versionCode, uri, width, height);
            }
            // Cases 4 to 13 all read through GeoJSONObject.b and differ only in the cast. If the
            // returned object is not of the cast type, the cast throws ClassCastException; case 6
            // returns it with no cast.
            case 4:
                return (Feature) GeoJSONObject.b(parcel);
            case 5:
                return (FeatureCollection) GeoJSONObject.b(parcel);
            case 6:
                return GeoJSONObject.b(parcel);
            case 7:
                return (GeometryCollection) GeoJSONObject.b(parcel);
            case 8:
                return (LineString) GeoJSONObject.b(parcel);
            case 9:
                return (MultiLineString) GeoJSONObject.b(parcel);
            case 10:
                return (MultiPoint) GeoJSONObject.b(parcel);
            case 11:
                return (MultiPolygon) GeoJSONObject.b(parcel);
            case 12:
                return (Point) GeoJSONObject.b(parcel);
            case 13:
                return (Polygon) GeoJSONObject.b(parcel);
            case 14:
                // Cases 14 to 16 again delegate all reading to the target types' Parcel
                // constructors.
                return new Position(parcel);
            case 15:
                return new PositionList(parcel);
            case 16:
                return new Ring(parcel);
            // Accepts ids 1, 2, 3, 4 and 6. Id 5 has no branch, so it goes to skipUnknownField
            // like any unknown id, and any field that is absent reaches the constructor as 0 or
            // null.
            case 17: {
                int end = CacheStore.validateObjectHeader(parcel);
                int code = 0;
                PendingIntent pendingIntent = null;
                String tag = null;
                IBinder binder = null;
                IBinder otherBinder = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        code = CacheStore.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        // Ids 2 and 3 both hold binders. They are kept in separate locals because
                        // the constructor takes the id-2 binder before the id-3 binder.
                        binder = CacheStore.readIBinder(parcel, header);
                    } else if (fieldId == 3) {
                        otherBinder = CacheStore.readIBinder(parcel, header);
                    } else if (fieldId == 4) {
                        pendingIntent = (PendingIntent) CacheStore.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 6) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        tag = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzee(code, binder, otherBinder, pendingIntent, tag);
            }
            // Same record scheme written as a switch on the field id, with default skipping
            // unknown ids. Ids 2, 3, 4, 6, 7 and 10 have no case and are skipped.
            case 18: {
                int end = CacheStore.validateObjectHeader(parcel);
                LocationRequest locationRequest = null;
                ArrayList clientIdentities = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                boolean fourthFlag = false;
                // Starts at Long.MAX_VALUE rather than 0, and keeps that value when id 14 is
                // absent.
                long timeLimit = Long.MAX_VALUE;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting to char inside the switch gives the same 16-bit id that the if
                    // chains compute in the other records.
                    switch ((char) header) {
                        case 1:
                            locationRequest = (LocationRequest) CacheStore.createParcelable(parcel, header, LocationRequest.CREATOR);
                            break;
                        case 5:
                            // The list stays null, not empty, when id 5 is absent.
                            clientIdentities = CacheStore.createTypedList(parcel, header, ClientIdentity.CREATOR);
                            break;
                        case 8:
                            firstFlag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 9:
                            secondFlag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 11:
                            thirdFlag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 12:
                            fourthFlag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 13:
                            // The string under id 13 is read so the position moves past it, but
                            // the result is dropped and never reaches the constructor.
                            CacheStore.createString(parcel, header);
                            break;
                        case 14:
                            timeLimit = CacheStore.readLong(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The four flags are passed in id order 8, 9, 11 and 12, after the request and the
                // identity list.
                return new zzeg(locationRequest, clientIdentities, firstFlag, secondFlag, thirdFlag, fourthFlag, timeLimit);
            }
            // The version starts at 1 rather than 0 when id 1 is absent. The nested object under
            // id 2 is decoded with zzeg.CREATOR.
            case 19: {
                int end = CacheStore.validateObjectHeader(parcel);
                String tag = null;
                PendingIntent pendingIntent = null;
                IBinder firstBinder = null;
                IBinder secondBinder = null;
                IBinder thirdBinder = null;
                zzeg request = null;
                int version = 1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            version = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            request = (zzeg) CacheStore.createParcelable(parcel, header, zzeg.CREATOR);
                            break;
                        case 3:
                            firstBinder = CacheStore.readIBinder(parcel, header);
                            break;
                        case 4:
                            pendingIntent = (PendingIntent) CacheStore.createParcelable(parcel, header, PendingIntent.CREATOR);
                            break;
                        case 5:
                            secondBinder = CacheStore.readIBinder(parcel, header);
                            break;
                        case 6:
                            thirdBinder = CacheStore.readIBinder(parcel, header);
                            break;
                        case 8:
                            tag = CacheStore.createString(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Argument order differs from id order: the id-5 binder is passed before the
                // PendingIntent from id 4, and the id-6 binder follows it. Swapping locals here
                // would pair values with the wrong parameters.
                return new zzei(version, request, firstBinder, secondBinder, pendingIntent, thirdBinder, tag);
            }
            // The option from id 9 starts at -1 while every other number starts at 0, so a parcel
            // without id 9 yields -1 there.
            case 20: {
                int end = CacheStore.validateObjectHeader(parcel);
                String id = null;
                short shortValue = 0;
                double firstCoordinate = 0.0d;
                double secondCoordinate = 0.0d;
                float floatValue = 0.0f;
                long time = 0;
                int firstOption = 0;
                int secondOption = 0;
                int thirdOption = -1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            id = CacheStore.createString(parcel, header);
                            break;
                        case 2:
                            time = CacheStore.readLong(parcel, header);
                            break;
                        case 3:
                            // This field is read inline. The header's size is checked against 4
                            // bytes before readInt, and the int is then narrowed to short, keeping
                            // its low 16 bits, so 65537 becomes 1 and 40000 becomes -25536.
                            CacheStore.ensureSize(parcel, header, 4);
                            shortValue = (short) parcel.readInt();
                            break;
                        case 4:
                            // Ids 4 and 5 are doubles, read the same inline way after an 8-byte
                            // size check.
                            CacheStore.ensureSize(parcel, header, 8);
                            firstCoordinate = parcel.readDouble();
                            break;
                        case 5:
                            CacheStore.ensureSize(parcel, header, 8);
                            secondCoordinate = parcel.readDouble();
                            break;
                        case 6:
                            floatValue = CacheStore.readFloat(parcel, header);
                            break;
                        case 7:
                            firstOption = CacheStore.readInt(parcel, header);
                            break;
                        case 8:
                            secondOption = CacheStore.readInt(parcel, header);
                            break;
                        case 9:
                            thirdOption = CacheStore.readInt(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The option from id 7 is passed second, ahead of the short from id 3, and the
                // time from id 2 comes after the float. The order follows the constructor's
                // parameters, not the ids.
                return new zzek(id, firstOption, shortValue, firstCoordinate, secondCoordinate, floatValue, time, secondOption, thirdOption);
            }
            // Unlike the other records, the string starts as "" rather than null, so without id 3
            // the constructor still gets a non-null string.
            case 21: {
                int end = CacheStore.validateObjectHeader(parcel);
                String tag = "";
                ArrayList ids = null;
                PendingIntent pendingIntent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        // Id 1 is read as a list of strings and stays null when absent.
                        ids = CacheStore.createStringList(parcel, header);
                    } else if (fieldId == 2) {
                        pendingIntent = (PendingIntent) CacheStore.createParcelable(parcel, header, PendingIntent.CREATOR);
                    } else if (fieldId != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        tag = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzem(ids, pendingIntent, tag);
            }
            // Accepts ids 1, 3, 4, 6, 7 and 8, so ids 2 and 5 are skipped. The id-8 test is
            // written as the character '\b', which is the value 8.
            case 22: {
                int end = CacheStore.validateObjectHeader(parcel);
                ArrayList features = null;
                zze nested = null;
                String firstText = null;
                String secondText = null;
                String thirdText = null;
                int versionCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        versionCode = CacheStore.readInt(parcel, header);
                    } else if (fieldId == 3) {
                        firstText = CacheStore.createString(parcel, header);
                    } else if (fieldId == 4) {
                        secondText = CacheStore.createString(parcel, header);
                    } else if (fieldId == 6) {
                        thirdText = CacheStore.createString(parcel, header);
                    } else if (fieldId == 7) {
                        // Id 7 decodes another object of the same type through zze.CREATOR, so
                        // these records can contain one another.
                        nested = (zze) CacheStore.createParcelable(parcel, header, zze.CREATOR);
                    } else if (fieldId != '\b') {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        // The list elements use the com.google.android.gms.common Feature class,
                        // named in full because the imported Feature name refers to the GeoJSON
                        // type.
                        features = CacheStore.createTypedList(parcel, header, com.google.android.gms.common.Feature.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The texts are passed in id order 3, 4, 6. The list from id 8 then comes before
                // the nested object from id 7.
                return new zze(versionCode, firstText, secondText, thirdText, features, nested);
            }
            // The starting values come from static fields x0 and w0 of zzh. A parcel without id 1
            // or id 2 passes those shared values to the new object instead of null.
            case 23: {
                int end = CacheStore.validateObjectHeader(parcel);
                DeviceOrientationRequest orientationRequest = zzh.x0;
                String tag = null;
                List clients = zzh.w0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        orientationRequest = (DeviceOrientationRequest) CacheStore.createParcelable(parcel, header, DeviceOrientationRequest.CREATOR);
                    } else if (fieldId == 2) {
                        clients = CacheStore.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    } else if (fieldId != 3) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        tag = CacheStore.createString(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzh(orientationRequest, clients, tag);
            }
            // The version defaults to 1. The nested object under id 2 is decoded through
            // zzh.CREATOR, which is the same type that case 23 constructs.
            case 24: {
                int end = CacheStore.validateObjectHeader(parcel);
                int version = 1;
                zzh request = null;
                IBinder binder = null;
                IBinder otherBinder = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        version = CacheStore.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        request = (zzh) CacheStore.createParcelable(parcel, header, zzh.CREATOR);
                    } else if (fieldId == 3) {
                        binder = CacheStore.readIBinder(parcel, header);
                    } else if (fieldId != 4) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        otherBinder = CacheStore.readIBinder(parcel, header);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzj(version, request, binder, otherBinder);
            }
            // Only id 1 is kept and every other id is skipped. A parcel without it passes a null
            // Status to the constructor.
            case 25: {
                int end = CacheStore.validateObjectHeader(parcel);
                Status status = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if ((char) header != 1) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        status = (Status) CacheStore.createParcelable(parcel, header, Status.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzl(status);
            }
            // The long from id 1 starts at Long.MAX_VALUE, so an empty record passes that rather
            // than 0. Id 4 has no branch and is skipped.
            case 26: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean flag = false;
                int mode = 0;
                zze clientSource = null;
                long maxTime = Long.MAX_VALUE;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        maxTime = CacheStore.readLong(parcel, header);
                    } else if (fieldId == 2) {
                        mode = CacheStore.readInt(parcel, header);
                    } else if (fieldId == 3) {
                        flag = CacheStore.readBoolean(parcel, header);
                    } else if (fieldId != 5) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        clientSource = (zze) CacheStore.createParcelable(parcel, header, zze.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Arguments follow the constructor: the long from id 1 first, then the mode, the
                // flag and the nested object from id 5.
                return new LastLocationRequest(maxTime, mode, flag, clientSource);
            }
            // Starting values are 1000, 1, 0 and 1, each kept when its id is missing. The boolean
            // under id 6 is read only to move past it and does not reach the constructor.
            case 27: {
                int end = CacheStore.validateObjectHeader(parcel);
                int statusCode = 1000;
                int firstCount = 1;
                long time = 0;
                int secondCount = 1;
                zzal[] entries = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstCount = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            secondCount = CacheStore.readInt(parcel, header);
                            break;
                        case 3:
                            time = CacheStore.readLong(parcel, header);
                            break;
                        case 4:
                            statusCode = CacheStore.readInt(parcel, header);
                            break;
                        case 5:
                            // Id 5 is read as a typed array via zzal.CREATOR and cast to zzal[].
                            // It stays null when absent.
                            entries = (zzal[]) CacheStore.createTypedArray(parcel, header, zzal.CREATOR);
                            break;
                        case 6:
                            CacheStore.readBoolean(parcel, header);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // The status code from id 4 is passed first, ahead of the counts from ids 1 and 2,
                // and the time from id 3 comes before the array.
                return new LocationAvailability(statusCode, firstCount, secondCount, time, entries);
            }
            // Two fields only: a boolean at id 1 and a nested object at id 2, decoded through
            // zze.CREATOR as in case 22.
            case 28: {
                int end = CacheStore.validateObjectHeader(parcel);
                boolean flag = false;
                zze clientSource = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        flag = CacheStore.readBoolean(parcel, header);
                    } else if (fieldId != 2) {
                        CacheStore.skipUnknownField(parcel, header);
                    } else {
                        clientSource = (zze) CacheStore.createParcelable(parcel, header, zze.CREATOR);
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                return new zzad(flag, clientSource);
            }
            // Reached for any selector not listed above, so it builds a LocationRequest. Starting
            // values apply when an id is absent: a record holding only id 1 yields interval
            // 3600000, fastestInterval 600000, maxCount Integer.MAX_VALUE and lastTime -1 along
            // with the read priority.
            default: {
                int end = CacheStore.validateObjectHeader(parcel);
                int priority = 102;
                long interval = 3600000;
                long fastestInterval = 600000;
                int firstMode = 0;
                int secondMode = 0;
                boolean flag = false;
                long endTime = Long.MAX_VALUE;
                long lastTime = -1;
                long duration = Long.MAX_VALUE;
                int maxCount = Integer.MAX_VALUE;
                float distance = 0.0f;
                zze clientSource = null;
                // A new WorkSource is created on every call and replaced only if id 16 is present.
                // Without id 16 the constructor gets an empty WorkSource instead of null.
                WorkSource workSource = new WorkSource();
                long delay = 0;
                boolean secondFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Ids 4 and 14 have no case and fall to default, which skips them.
                    switch ((char) header) {
                        case 1:
                            priority = CacheStore.readInt(parcel, header);
                            break;
                        case 2:
                            interval = CacheStore.readLong(parcel, header);
                            break;
                        case 3:
                            fastestInterval = CacheStore.readLong(parcel, header);
                            break;
                        case 5:
                            endTime = CacheStore.readLong(parcel, header);
                            break;
                        case 6:
                            maxCount = CacheStore.readInt(parcel, header);
                            break;
                        case 7:
                            distance = CacheStore.readFloat(parcel, header);
                            break;
                        case 8:
                            delay = CacheStore.readLong(parcel, header);
                            break;
                        case 9:
                            flag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 10:
                            duration = CacheStore.readLong(parcel, header);
                            break;
                        case 11:
                            lastTime = CacheStore.readLong(parcel, header);
                            break;
                        case 12:
                            firstMode = CacheStore.readInt(parcel, header);
                            break;
                        case 13:
                            secondMode = CacheStore.readInt(parcel, header);
                            break;
                        case 15:
                            secondFlag = CacheStore.readBoolean(parcel, header);
                            break;
                        case 16:
                            workSource = (WorkSource) CacheStore.createParcelable(parcel, header, WorkSource.CREATOR);
                            break;
                        case 17:
                            clientSource = (zze) CacheStore.createParcelable(parcel, header, zze.CREATOR);
                            break;
                        default:
                            CacheStore.skipUnknownField(parcel, header);
                            break;
                    }
                }
                CacheStore.ensureAtEnd(parcel, end);
                // Argument order differs from id order. The delay from id 8 is fourth, right after
                // the two intervals, and the duration from id 10 comes before maxCount from id 6.
                // lastTime from id 11 follows the id-9 flag.
                return new LocationRequest(priority, interval, fastestInterval, delay, endTime, duration, maxCount, distance, flag, lastTime, firstMode, secondMode, secondFlag, workSource, clientSource);
            }
        }
    }

    /**
     * Builds an empty array of the type that createFromParcel returns for the same selector. A
     * negative length i makes Java throw NegativeArraySizeException.
     */
    @Override
    public final Object[] newArray(int i) {
        switch (this.a) {
            case 0:
                return new ActivityResult[i];
            case 1:
                return new IntentSenderRequest[i];
            case 2:
                return new ResultReceiver[i];
            case 3:
                return new WebImage[i];
            // For selectors 4 to 13 the element type is the cast type used in createFromParcel.
            // Selector 6 gives GeoJSONObject, matching the uncast return there.
            case 4:
                return new Feature[i];
            case 5:
                return new FeatureCollection[i];
            case 6:
                return new GeoJSONObject[i];
            case 7:
                return new GeometryCollection[i];
            case 8:
                return new LineString[i];
            case 9:
                return new MultiLineString[i];
            case 10:
                return new MultiPoint[i];
            case 11:
                return new MultiPolygon[i];
            case 12:
                return new Point[i];
            case 13:
                return new Polygon[i];
            case 14:
                return new Position[i];
            case 15:
                return new PositionList[i];
            case 16:
                return new Ring[i];
            case 17:
                return new zzee[i];
            case 18:
                return new zzeg[i];
            case 19:
                return new zzei[i];
            case 20:
                return new zzek[i];
            case 21:
                return new zzem[i];
            // Selectors 22 to 28 follow the same mapping as createFromParcel; any new selector
            // must get matching cases in both switches.
            case 22:
                return new zze[i];
            case 23:
                return new zzh[i];
            case 24:
                return new zzj[i];
            case 25:
                return new zzl[i];
            case 26:
                return new LastLocationRequest[i];
            case 27:
                return new LocationAvailability[i];
            case 28:
                return new zzad[i];
            // Matches the default branch of createFromParcel, so every unlisted selector yields
            // LocationRequest arrays.
            default:
                return new LocationRequest[i];
        }
    }
}
