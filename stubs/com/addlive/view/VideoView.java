// Stand-in for the AddLive SDK's com.addlive.view.VideoView (no video decoding here): renders the
// stream of its sink as a plain frame, sized to the stream's resolution and centred, with the sink
// id in it, while started and not paused; black otherwise.
package com.addlive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class VideoView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mSinkId;
    private boolean mStarted;
    private boolean mPaused;
    private int mFrameWidth = 640;
    private int mFrameHeight = 480;

    public VideoView(Context context) {
        super(context);
        mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setSinkId(String sinkId) {
        mSinkId = sinkId;
        invalidate();
    }

    public String getSinkId() {
        return mSinkId;
    }

    public void start() {
        mStarted = true;
        invalidate();
    }

    public void stop() {
        mStarted = false;
        invalidate();
    }

    public void onResume() {
        mPaused = false;
        invalidate();
    }

    public void onPause() {
        mPaused = true;
        invalidate();
    }

    public boolean isRendering() {
        return mStarted && !mPaused && mSinkId != null && mSinkId.length() > 0;
    }

    /** The stream's frames are now width x height. */
    public void resolutionChanged(int width, int height) {
        if (width > 0 && height > 0) {
            mFrameWidth = width;
            mFrameHeight = height;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (!isRendering() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / mFrameWidth, (float) getHeight() / mFrameHeight);
        float w = mFrameWidth * scale;
        float h = mFrameHeight * scale;
        RectF frame = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawRect(frame, mPaint);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawText(mSinkId, frame.left + mPaint.getTextSize(), frame.bottom - mPaint.getTextSize(), mPaint);
    }
}
