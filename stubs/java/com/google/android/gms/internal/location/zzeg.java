package com.google.android.gms.internal.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

/**
 * Stand-in for play-services location's internal request (an obfuscated class of another release
 * than the served one): the app's LocationRequest with the clients it is made for, four flags and
 * an expiry time.
 */
public final class zzeg implements Parcelable {
    public final LocationRequest request;
    public final List<?> clients;
    public final boolean[] flags;
    public final long expireAt;

    public zzeg(LocationRequest request, List<?> clients, boolean hideFromAppOps, boolean forceCoarse,
                boolean exemptFromThrottle, boolean bypass, long expireAt) {
        this.request = request;
        this.clients = clients;
        this.flags = new boolean[] {hideFromAppOps, forceCoarse, exemptFromThrottle, bypass};
        this.expireAt = expireAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Plain sequential writes in this stub, where Play services' own class writes a
        // SafeParcelWriter object with numbered fields.
        dest.writeParcelable(request, flags);
        dest.writeList(clients);
        dest.writeBooleanArray(this.flags);
        dest.writeLong(expireAt);
    }
}
