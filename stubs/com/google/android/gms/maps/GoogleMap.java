// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (no map service here):
// a plain map area (MapSurfaceView) with the markers, whose camera moves and animates and whose
// projection is computed from the coordinates. It counts as loaded once its view is laid out.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {

        void onSnapshotReady(Bitmap snapshot);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final MapSurfaceView mView;
    private final UiSettings mUiSettings;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraPosition.MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mClickListener;
    private OnMapLoadedCallback mLoadedCallback;
    private ValueAnimator mAnimator;
    private CancelableCallback mAnimationCallback;
    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            mView.invalidate();
        }
    };

    GoogleMap(MapSurfaceView view) {
        mView = view;
        mUiSettings = new UiSettings(view);
        view.attach(this);
    }

    public void setMapType(int type) {
        mMapType = type;
        mView.invalidate();
    }

    public int getMapType() {
        return mMapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mRedraw);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.applyTo(mCamera));
    }

    /**
     * Moves the camera there over durationMs on the main thread; a later move or animation cancels
     * this one (callback.onCancel), otherwise callback.onFinish when it arrives.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        cancelAnimation();
        final CameraPosition from = mCamera;
        final CameraPosition to = update.applyTo(mCamera);
        double dLon = to.target.longitude - from.target.longitude;
        if (dLon > 180) {
            dLon -= 360;
        } else if (dLon < -180) {
            dLon += 360;
        }
        final double deltaLon = dLon;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                LatLng target = new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                        from.target.longitude + deltaLon * f);
                setCamera(new CameraPosition(target, from.zoom + (to.zoom - from.zoom) * f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != animator) {
                    return;
                }
                mAnimator = null;
                CancelableCallback done = mAnimationCallback;
                mAnimationCallback = null;
                setCamera(to);
                if (done != null) {
                    done.onFinish();
                }
            }
        });
        mAnimator = animator;
        mAnimationCallback = callback;
        animator.start();
    }

    public Projection getProjection() {
        return mView.projection();
    }

    /** Draws the map as it is now into a bitmap the size of its view. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = mView.snapshot();
        mView.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Called once the map is loaded, at once (on the main thread) if it already is. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        if (callback != null && mView.isLoaded()) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    onLoaded();
                }
            });
        }
    }

    List<Marker> markers() {
        return mMarkers;
    }

    void onLoaded() {
        OnMapLoadedCallback callback = mLoadedCallback;
        mLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    void onClick(LatLng point) {
        if (mClickListener != null) {
            mClickListener.onMapClick(point);
        }
    }

    private void setCamera(CameraPosition camera) {
        mCamera = camera;
        mView.invalidate();
    }

    private void cancelAnimation() {
        ValueAnimator animator = mAnimator;
        CancelableCallback callback = mAnimationCallback;
        mAnimator = null;
        mAnimationCallback = null;
        if (animator != null) {
            animator.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
