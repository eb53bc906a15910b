/*
 * Parcelable value type built on ParcelableProto, constructed either empty or from a Parcel
 * through the CREATOR. Two instances are equal when the arrays returned by the inherited accessor
 * match element by element, and toString reports the inherited count.
 */
package com.google.vr.vrcore.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.vr.vrcore.base.api.ParcelableProto;

import java.util.Arrays;

public class RecenteredState extends ParcelableProto {
  public static final Parcelable.Creator CREATOR = new n();

  public RecenteredState() {}

  private RecenteredState(Parcel in) {
    super(in);
  }

  /**
   * The unused byte parameter gives package code, such as the creator, a way to reach the private
   * Parcel constructor.
   */
  RecenteredState(Parcel in, byte ignored) {
    this(in);
  }

  @Override
  public boolean equals(Object o) {
    boolean z = true;
    if (o == this) {
      return true;
    }
    if (!(o instanceof RecenteredState)) {
      return false;
    }
    // Compares content with Arrays.equals rather than by reference, so separately built instances
    // holding identical arrays are equal.
    if (!Arrays.equals(((RecenteredState) o).a(), a())) {
      z = false;
    }
    return z;
  }

  @Override
  public String toString() {
    // The capacity of 34 is only an initial size, and the builder grows if the text is longer.
    return new StringBuilder(34).append("RecenteredState[").append(b()).append(" bytes]").toString();
  }
}
