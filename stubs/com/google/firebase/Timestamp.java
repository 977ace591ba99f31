// Stand-in for com.google.firebase.Timestamp (firebase-firestore): the served firebase-common does not
// hold it and firebase-firestore is not served. A point in time as seconds and nanoseconds since the
// epoch, with the members the app and its date conversions use.
package com.google.firebase;

import java.util.Date;

public final class Timestamp implements Comparable<Timestamp> {
    private final long seconds;
    private final int nanoseconds;

    public Timestamp(long seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Timestamp(Date date) {
        long millis = date.getTime();
        this.seconds = Math.floorDiv(millis, 1000L);
        this.nanoseconds = (int) Math.floorMod(millis, 1000L) * 1_000_000;
    }

    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public long getSeconds() { return seconds; }

    public int getNanoseconds() { return nanoseconds; }

    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1_000_000);
    }

    @Override
    public int compareTo(Timestamp other) {
        if (seconds != other.seconds) return Long.compare(seconds, other.seconds);
        return Integer.compare(nanoseconds, other.nanoseconds);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && compareTo((Timestamp) other) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(seconds) + nanoseconds;
    }

    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }
}
