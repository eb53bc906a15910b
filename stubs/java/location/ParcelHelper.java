package location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services' parcel helper (internal to the library): a nullable Parcelable as a
 * presence flag and its contents.
 */
public final class ParcelHelper {
    public static void write(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }
}
