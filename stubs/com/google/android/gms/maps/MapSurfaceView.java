// The stand-in map's view (the real one is Play services' renderer): a plain map area with the
// Web Mercator tile grid of the camera's zoom, the markers at their projected points, and zoom
// buttons; a tap on the map reports its point to the OnMapClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

final class MapSurfaceView extends View {

    private static final int LAND = Color.rgb(0xEA, 0xE6, 0xDF);
    private static final int GRID = Color.rgb(0xD0, 0xCB, 0xC0);
    private static final int MARKER = Color.rgb(0xDB, 0x44, 0x37);

    private final float mDensity;
    private final int mTouchSlop;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Drawable> mIcons = new SparseArray<Drawable>();
    private GoogleMap mMap;
    private boolean mLoaded;
    private float mDownX;
    private float mDownY;

    MapSurfaceView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    void attach(GoogleMap map) {
        mMap = map;
    }

    boolean isLoaded() {
        return mLoaded;
    }

    Projection projection() {
        return new Projection(mMap.getCameraPosition(), getWidth(), getHeight(), mDensity);
    }

    Bitmap snapshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        drawMap(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && !mLoaded) {
            mLoaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mMap.onLoaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas);
    }

    private void drawMap(Canvas canvas) {
        Projection projection = projection();
        canvas.drawColor(mMap.getMapType() == GoogleMap.MAP_TYPE_NONE ? Color.WHITE : LAND);
        if (mMap.getMapType() != GoogleMap.MAP_TYPE_NONE) {
            drawTileGrid(canvas, projection);
        }
        for (Marker marker : mMap.markers()) {
            drawMarker(canvas, projection.toScreenLocation(marker.getPosition()), marker);
        }
        if (mMap.getUiSettings().isZoomControlsEnabled()) {
            drawZoomButton(canvas, zoomInButton(), true);
            drawZoomButton(canvas, zoomOutButton(), false);
        }
    }

    private void drawTileGrid(Canvas canvas, Projection projection) {
        float zoom = mMap.getCameraPosition().zoom;
        double tile = 256.0 * mDensity * Math.pow(2.0, zoom - Math.floor(zoom));
        mPaint.setColor(GRID);
        mPaint.setStrokeWidth(Math.max(1f, mDensity));
        double left = projection.getOriginX();
        double top = projection.getOriginY();
        double bottom = top + projection.getWorldSize();
        for (double x = left - Math.ceil(left / tile) * tile; x <= getWidth(); x += tile) {
            canvas.drawLine((float) x, (float) Math.max(0, top), (float) x, (float) Math.min(getHeight(), bottom), mPaint);
        }
        for (double y = Math.max(top, top + Math.floor(-top / tile) * tile); y <= Math.min(getHeight(), bottom); y += tile) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, mPaint);
        }
    }

    /** The icon's bottom centre sits on the point. */
    private void drawMarker(Canvas canvas, Point point, Marker marker) {
        Drawable icon = marker.getIcon() == null ? null : icon(marker.getIcon().getResourceId());
        if (icon != null) {
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (32 * mDensity);
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (32 * mDensity);
            icon.setBounds(point.x - w / 2, point.y - h, point.x - w / 2 + w, point.y);
            icon.draw(canvas);
        } else {
            float r = 8 * mDensity;
            mPaint.setColor(MARKER);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y - r, r, mPaint);
        }
    }

    private Drawable icon(int resourceId) {
        Drawable icon = mIcons.get(resourceId);
        if (icon == null) {
            icon = getResources().getDrawable(resourceId, getContext().getTheme()).mutate();
            mIcons.put(resourceId, icon);
        }
        return icon;
    }

    private RectF zoomInButton() {
        float size = 40 * mDensity;
        float margin = 8 * mDensity;
        return new RectF(getWidth() - margin - size, getHeight() - margin - 2 * size,
                getWidth() - margin, getHeight() - margin - size);
    }

    private RectF zoomOutButton() {
        RectF in = zoomInButton();
        in.offset(0, in.height());
        return in;
    }

    private void drawZoomButton(Canvas canvas, RectF button, boolean plus) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(button, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(Math.max(1f, mDensity));
        canvas.drawRect(button, mPaint);
        float arm = button.width() / 4;
        canvas.drawLine(button.centerX() - arm, button.centerY(), button.centerX() + arm, button.centerY(), mPaint);
        if (plus) {
            canvas.drawLine(button.centerX(), button.centerY() - arm, button.centerX(), button.centerY() + arm, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only taps are handled here; a Google map also pans and pinch-zooms under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    tap(event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(float x, float y) {
        boolean controls = mMap.getUiSettings().isZoomControlsEnabled();
        CameraPosition camera = mMap.getCameraPosition();
        if (controls && zoomInButton().contains(x, y)) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(camera.zoom + 1), 300, null);
        } else if (controls && zoomOutButton().contains(x, y)) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(camera.zoom - 1), 300, null);
        } else {
            // A tap on a marker also lands here; on a Google map it goes to the marker, not to the
            // OnMapClickListener.
            mMap.onClick(projection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
