// Stand-in for the Google Maps add-on's (Maps v1) com.google.android.maps.MapView (no map service
// here): a plain map area with the Web Mercator tile grid of its zoom level, its overlays drawn on
// top, optional zoom buttons, and touches and taps handed to the overlays, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final int LAND = Color.rgb(0xEA, 0xE6, 0xDF);
    private static final int GRID = Color.rgb(0xD0, 0xCB, 0xC0);

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = MIN_ZOOM;
    private boolean mBuiltInZoomControls;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setClickable(true);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
        invalidate();
    }

    void setCenter(GeoPoint center) {
        mCenter = center;
        invalidate();
    }

    void setZoom(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        invalidate();
    }

    /** The projection of the map as it is now: 256 dp tiles at the zoom level, the centre mid-view. */
    public Projection getProjection() {
        final double worldSize = 256.0 * getResources().getDisplayMetrics().density * Math.pow(2, mZoom);
        final double centerX = worldX(mCenter, worldSize);
        final double centerY = worldY(mCenter, worldSize);
        final int width = getWidth();
        final int height = getHeight();
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                double dx = worldX(in, worldSize) - centerX;
                if (dx > worldSize / 2) {
                    dx -= worldSize;
                } else if (dx < -worldSize / 2) {
                    dx += worldSize;
                }
                p.set((int) Math.round(dx + width / 2.0), (int) Math.round(worldY(in, worldSize) - centerY + height / 2.0));
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                double wx = x - width / 2.0 + centerX;
                double wy = Math.max(0, Math.min(worldSize, y - height / 2.0 + centerY));
                double lon = wx / worldSize * 360.0 - 180.0;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
                return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
            }
        };
    }

    private static double worldX(GeoPoint p, double worldSize) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
    }

    private static double worldY(GeoPoint p, double worldSize) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(LAND);
        float density = getResources().getDisplayMetrics().density;
        double tile = 256.0 * density;
        double worldSize = tile * Math.pow(2, mZoom);
        double originX = getWidth() / 2.0 - worldX(mCenter, worldSize);
        double originY = getHeight() / 2.0 - worldY(mCenter, worldSize);
        mPaint.setColor(GRID);
        mPaint.setStrokeWidth(Math.max(1f, density));
        for (double x = originX - Math.ceil(originX / tile) * tile; x <= getWidth(); x += tile) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), mPaint);
        }
        for (double y = originY - Math.ceil(originY / tile) * tile; y <= getHeight(); y += tile) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, mPaint);
        }
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        if (mBuiltInZoomControls) {
            drawZoomButton(canvas, zoomInButton(), true);
            drawZoomButton(canvas, zoomOutButton(), false);
        }
    }

    private RectF zoomInButton() {
        float density = getResources().getDisplayMetrics().density;
        float size = 40 * density;
        float margin = 8 * density;
        return new RectF(getWidth() - margin - 2 * size, getHeight() - margin - size,
                getWidth() - margin - size, getHeight() - margin);
    }

    private RectF zoomOutButton() {
        RectF in = zoomInButton();
        in.offset(in.width(), 0);
        return in;
    }

    private void drawZoomButton(Canvas canvas, RectF button, boolean plus) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(button, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(button, mPaint);
        float arm = button.width() / 4;
        canvas.drawLine(button.centerX() - arm, button.centerY(), button.centerX() + arm, button.centerY(), mPaint);
        if (plus) {
            canvas.drawLine(button.centerX(), button.centerY() - arm, button.centerX(), button.centerY() + arm, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    tap(overlays, event.getX(), event.getY());
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void tap(List<Overlay> overlays, float x, float y) {
        if (mBuiltInZoomControls && zoomInButton().contains(x, y)) {
            mController.zoomIn();
        } else if (mBuiltInZoomControls && zoomOutButton().contains(x, y)) {
            mController.zoomOut();
        } else {
            GeoPoint point = getProjection().fromPixels((int) x, (int) y);
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, this)) {
                    return;
                }
            }
        }
    }
}
