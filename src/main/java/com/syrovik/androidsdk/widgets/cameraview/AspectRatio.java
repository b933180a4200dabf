/*
 * Holds a width:height ratio reduced by its greatest common divisor, so ratios built from
 * different sizes of the same shape compare, hash and print alike. New values come from of(), from
 * inverse(), which swaps an already reduced pair, and from the parcel creator, which goes back
 * through of().
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Immutable width:height ratio, always kept reduced: {@code of(1920, 1080)} is 16:9.
 */
public class AspectRatio implements Parcelable {

    public static final AspectRatio RATIO_1_1 = of(1, 1);

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @throws IllegalArgumentException when either side is 0 or negative
     */
    @NonNull
    public static AspectRatio of(int x, int y) {
        // Zero or negative sides are rejected here, so gcd never sees a zero divisor and toFloat
        // never divides by zero.
        if (x <= 0 || y <= 0) {
            throw new IllegalArgumentException("Both sides of a ratio must be positive: " + x + ":" + y);
        }
        // Euclid's loop: for 1920 and 1080 the pairs go 1080:840, 840:240, 240:120, 120:0, giving
        // 120 and so 16:9.
        int gcd = gcd(x, y);
        return new AspectRatio(x / gcd, y / gcd);
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** x / y, e.g. 1.777 for 16:9 */
    public float toFloat() {
        return (float) x / y;
    }

    /** The same ratio turned sideways: 16:9 gives 9:16. */
    @NonNull
    public AspectRatio inverse() {
        return new AspectRatio(y, x);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AspectRatio)) {
            return false;
        }
        AspectRatio ratio = (AspectRatio) o;
        // Matching fields is enough only because every instance is reduced: of(32, 18) and of(16,
        // 9) both hold 16 and 9.
        return x == ratio.x && y == ratio.y;
    }

    @Override
    public int hashCode() {
        // Swaps x's two 16-bit halves, then XORs in y: for 16:9 that is (16 << 16) ^ 9 = 1048585.
        return y ^ ((x << (Integer.SIZE / 2)) | (x >>> (Integer.SIZE / 2)));
    }

    @NonNull
    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so x and y are read in the order
            // writeToParcel wrote them.
            return of(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
