// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.GeoPoint: a point in
// microdegrees.
package com.google.android.maps;

public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = Math.max(-80000000, Math.min(80000000, latitudeE6));
        mLongitudeE6 = longitudeE6 >= -180000000 && longitudeE6 <= 180000000 ? longitudeE6
                : (int) (((longitudeE6 + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L);
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).mLatitudeE6 == mLatitudeE6
                && ((GeoPoint) o).mLongitudeE6 == mLongitudeE6;
    }

    @Override
    public int hashCode() {
        return mLatitudeE6 * 31 + mLongitudeE6;
    }

    @Override
    public String toString() {
        return mLatitudeE6 + "," + mLongitudeE6;
    }
}
