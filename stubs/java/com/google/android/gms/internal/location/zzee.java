package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services location's receiver description (an obfuscated class of another
 * release than the served one): where results go, as a listener binder (replacing an older one) or
 * a PendingIntent, with a tag naming the listener.
 */
public final class zzee implements Parcelable {
    public final int type;
    public final IBinder previous;
    public final IBinder listener;
    public final PendingIntent pendingIntent;
    public final String tag;

    public zzee(int type, IBinder previous, IBinder listener, PendingIntent pendingIntent, String tag) {
        this.type = type;
        this.previous = previous;
        this.listener = listener;
        this.pendingIntent = pendingIntent;
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in plain order with no header or field ids, where Play services' own class
        // writes a SafeParcelWriter object with numbered fields.
        dest.writeInt(type);
        dest.writeStrongBinder(previous);
        dest.writeStrongBinder(listener);
        dest.writeParcelable(pendingIntent, flags);
        dest.writeString(tag);
    }
}
