package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for play-services location's update call (an obfuscated class of another release than
 * the served one): the operation (1 add), the request, where results go (listener, callback binder
 * or PendingIntent), the binder that hears the outcome, and the listener's tag.
 */
public final class zzei implements Parcelable {
    public final int operation;
    public final zzeg request;
    public final IBinder listener;
    public final IBinder callback;
    public final PendingIntent pendingIntent;
    public final IBinder resultCallback;
    public final String tag;

    public zzei(int operation, zzeg request, IBinder listener, IBinder callback, PendingIntent pendingIntent,
                IBinder resultCallback, String tag) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
        this.pendingIntent = pendingIntent;
        this.resultCallback = resultCallback;
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Plain sequential writes in this stub, where Play services' own class writes a
        // SafeParcelWriter object with numbered fields.
        dest.writeInt(operation);
        dest.writeParcelable(request, flags);
        dest.writeStrongBinder(listener);
        dest.writeStrongBinder(callback);
        dest.writeParcelable(pendingIntent, flags);
        dest.writeStrongBinder(resultCallback);
        dest.writeString(tag);
    }
}
