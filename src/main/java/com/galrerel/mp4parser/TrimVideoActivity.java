/*
 * Lets the user choose a start and end point in a video with a two-thumb slider, preview that
 * range, and write the trimmed range to a new file whose path is returned as the activity result.
 * When JFileUtils.needCompress reports false, the original path is returned at once and no screen
 * is built. Once the VideoView is prepared, its duration sets the slider range, a worker thread
 * extracts seven thumbnail frames, and each slider change updates the time labels and a size
 * estimate. Playback starts at the left thumb, and a Handler polls the position every 50 ms until
 * the right thumb is reached. Save stops the preview and trims on a worker thread, then finishes.
 */
package com.galrerel.mp4parser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.JFileUtils;
import com.galrerel.geeveeapp.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TrimVideoActivity extends BaseActivity {

    private static final String TAG = TrimVideoActivity.class.getSimpleName();
    public static final String KEY_VIDEO_PATH = "KEY_VIDEO_PATH";
    public static final int TRIM_VIDEO = 11;
    private VideoView videoView;
    private VideoSliceSeekBar videoSliceSeekBar;
    private View btnCancel;
    private View btnVideoSave;
    private ImageView imVideoControl;
    private TextView text_from_at;
    private TextView text_video_size;
    private String pathVideo;
    private TextView textViewRight;

    /**
     * Created with the activity, so this Handler uses the looper of the constructing thread and
     * handleMessage can touch views.
     */
    private StateObserver videoStateObserver = new StateObserver();
    /**
     * Source size in bytes, the base for the proportional size estimate in
     * calculateSizeForDuration.
     */
    private long fileSize;
    /**
     * Duration in ms from the prepared player; it stays 0 until onPrepared runs.
     */
    private int videoDuration;
    /**
     * Last left thumb position, which refreshVideoPreview compares against to decide whether to
     * seek.
     */
    private int mLeftSeekPos;
    private int mRightSeekPos;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        pathVideo = getIntent().getStringExtra(KEY_VIDEO_PATH);

        // Skips the editor by returning the original path and finishing before setContentView, so
        // none of the view fields below get set on this path.
        if (!JFileUtils.needCompress(pathVideo)) {
            try {
                Intent intent = getIntent();
                intent.putExtra(KEY_VIDEO_PATH, pathVideo);
                setResult(RESULT_OK, intent);
                finish();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.layout_trim_video_activity);

        getSupportActionBar().setTitle(R.string.edit_video);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewRight = (TextView) findViewById(R.id.right_pointer);
        text_from_at = (TextView) findViewById(R.id.text_from_at);
        text_video_size = (TextView) findViewById(R.id.text_video_size);
        imVideoControl = (ImageView) findViewById(R.id.controlVideo);
        videoSliceSeekBar = (VideoSliceSeekBar) findViewById(R.id.seek_bar);
        videoView = (VideoView) findViewById(R.id.video);
        btnCancel = findViewById(R.id.video_control_btn);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnVideoSave = findViewById(R.id.saveButton);
        btnVideoSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Cut From : " + videoSliceSeekBar.getLeftProgress());
                Logger.d(TAG, "Cut To : " + videoSliceSeekBar.getRightProgress());
                // Stops the preview if it is playing, then trims using the slider values in ms.
                releaseVideo();
                executeTrimCommand(videoSliceSeekBar.getLeftProgress(), videoSliceSeekBar.getRightProgress());
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_proccessing));
        // Not cancelable, so the dialog stays up until dismissProgressDialog runs after the
        // thumbnails or the trim finish.
        progressDialog.setCancelable(false);
        initVideoView();

        // Shows the full file size until onPrepared calls refreshInfo, which replaces it with the
        // estimate for the selected range.
        File src = new File(pathVideo);
        fileSize = src.length();
        calculeSize(fileSize);
    }


    private void initVideoView() {
        // The dialog stays up from here until the thumbnail thread started in onPrepared finishes.
        showProgressDialog();
        videoSliceSeekBar.setFocusable(true);
        videoSliceSeekBar.setFocusableInTouchMode(true);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoDuration = mp.getDuration();
                // The thumbs can be no closer than a sixth of the video (60000 ms gives 10000 ms)
                // and as far apart as the whole video.
                int mindiff = videoDuration / 6;
                int maxdiff = videoDuration;

                videoSliceSeekBar.setMaxValue(videoDuration);
                // Runs while mLeftSeekPos is still 0, so refreshVideoPreview does not seek here.
                refreshInfo(0, videoDuration);
                videoSliceSeekBar.setProgressMaxDiff(maxdiff);
                videoSliceSeekBar.setProgressMinDiff(mindiff);
                videoSliceSeekBar.setLeftProgress(0);
                videoSliceSeekBar.setRightProgress(videoDuration);
                videoView.seekTo(1);

                videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                    @Override
                    public void SeekBarValueChanged(int leftSeekPos, int rightSeekPos) {
                        refreshInfo(leftSeekPos, rightSeekPos);
                    }
                });

                // Frame extraction is slow, so it runs off the UI thread; both getImagesFromVideo
                // and dismissProgressDialog post their view changes back through runOnUiThread.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        getImagesFromVideo();
                        dismissProgressDialog();
                    }
                });

                t.start();
            }
        });

        imVideoControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performVideoViewClick();
            }
        });
        // Starts asynchronous preparation, which later calls the onPrepared listener set above.
        videoView.setVideoPath(pathVideo);
    }

    /**
     * Keeps the preview position, the labels and the size estimate in step with the thumbs; for
     * example, 5000 and 65000 give the text "00:05 - 01:05".
     */
    private void refreshInfo(int leftpos, int rightPos) {
        refreshVideoPreview(leftpos, rightPos);
        String from = getTimeForTrackFormat(leftpos, true);
        String at = getTimeForTrackFormat(rightPos, true);
        textViewRight.setText(at);
        text_from_at.setText(from + " - " + at);
        calculateSizeForDuration(leftpos, rightPos);

    }

    private void releaseVideo() {
        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void refreshVideoPreview(int leftSeekPos, int rightSeekPos) {

        // Seeks only when the stored left position is non-zero and differs from the new one; while
        // the stored value is 0, a move of the left thumb does not seek.
        if (mLeftSeekPos != 0 && mLeftSeekPos != leftSeekPos) {
            videoView.seekTo(leftSeekPos);
        }
        mLeftSeekPos = leftSeekPos;
        mRightSeekPos = rightSeekPos;
    }


    /**
     * Polls playback: startVideoProgressObserving queues message 0 unless one is already pending,
     * and handleMessage moves the slider's progress thumb, then either polls again after 50 ms or
     * pauses and resets the controls.
     */
    private class StateObserver extends Handler {
        /**
         * Set when a poll is queued and cleared when it is handled, so no more than one message is
         * queued through startVideoProgressObserving.
         */
        private boolean alreadyStarted = false;

        /**
         * Posted with a delay so the next poll goes through the same guard in
         * startVideoProgressObserving.
         */
        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;

            videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition());

            // With the right thumb at 20000, a position of 19980 polls again; at 20010 playback
            // pauses and the controls reset.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
                postDelayed(observerWork, 50);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // Same reset as a manual pause in performVideoViewClick.
                imVideoControl.setImageResource(R.drawable.ic_media_play);
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            }

        }
    }

    /**
     * Converts a byte count to a label; the division is done on longs, so the fraction is lost
     * before the double conversion: 5,500,000 bytes gives "5.00MB", and 500,000 bytes gives 0 MB
     * and falls back to "488.00KB". String.format uses the default locale, so the decimal
     * separator can differ.
     */
    private void calculeSize(long size) {
        double sizeMb = (size / 1024 / 1024);
        String total = "";
        if (sizeMb <= 0) {
            sizeMb = (size / 1024);
            total = String.format("%.02f", sizeMb) + "KB";
        } else {
            total = String.format("%.02f", sizeMb) + "MB";
        }
        text_video_size.setText(total);

    }

    /**
     * Toggles playback; pausing drops any queued message 0, while playing always restarts from the
     * left thumb and begins polling.
     */
    private void performVideoViewClick() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoSliceSeekBar.setSliceBlocked(false);
            videoStateObserver.removeMessages(0);
            videoSliceSeekBar.removeVideoStatusThumb();
            imVideoControl.setImageResource(R.drawable.ic_media_play);
        } else {
            videoView.seekTo(videoSliceSeekBar.getLeftProgress());
            videoView.start();
            videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
            videoStateObserver.startVideoProgressObserving();
            imVideoControl.setImageResource(R.drawable.ic_media_pause);
        }
    }

    /**
     * Formats ms as minutes and seconds, with minutes not wrapped into hours: 125000 gives "02:05"
     * when padding is on, and 3700000 gives "61:40".
     */
    private String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {
        int minutes = timeInMills / (1000 * 60);
        int seconds = (timeInMills - (minutes * (1000 * 60))) / 1000;

        String result = display2DigitsInMinsSection && minutes < 10 ? "0" : "";
        result += minutes + ":";

        if (seconds < 10) {
            result += "0" + seconds;
        } else {
            result += seconds;
        }

        return result;
    }


    /**
     * Scales the file size by the fraction selected; the multiplication is done on longs before
     * dividing. For example, 12,000,000 bytes with 10000 to 40000 of 60000 ms gives 6,000,000
     * bytes, shown as "5.00MB".
     */
    private void calculateSizeForDuration(int from, int at) {
        long size = (fileSize * (at - from)) / (videoDuration);
        calculeSize(size);
    }


    /**
     * Extracts seven frames for the thumbnail strip on a worker thread; the ImageViews are built
     * here but only attached to the layout on the UI thread.
     */
    @SuppressLint("NewApi")
    private void getImagesFromVideo() {
        try {
            if (Build.VERSION.SDK_INT >= 10) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(pathVideo);
                int columnSize = 7;

                long frameTime = 0;
                // A 70000 ms video gives an offset of 10000, so frames are taken at 100, 10000,
                // 20000 and so on up to 60000 ms.
                long frameOffset = videoDuration / 7;

                final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_thumbs);

                frameTime = 100;

                final ArrayList<ImageView> images = new ArrayList<ImageView>();
                // The update sets the next time after i is incremented; only the first frame uses
                // the fixed 100 ms.
                for (int i = 0; i < columnSize; i++, frameTime = frameOffset * i) {
                    // Stops extracting early once the activity is finishing; the frames taken so
                    // far are still posted.
                    if (isFinishing()) {
                        break;
                    }
                    ImageView imageView = new ImageView(this);
                    // getFrameAtTime takes microseconds, hence the factor of 1000 on the ms value.
                    imageView.setImageBitmap(mediaMetadataRetriever.getFrameAtTime(frameTime * 1000));
                    imageView.setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (i > 0) {
                        imageView.setPadding(4, 0, 0, 0);
                    }
                    images.add(imageView);
                }


                // The layout may only be changed on the UI thread; it is cleared first so the
                // strip holds just this set of frames.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.removeAllViews();
                        if (images == null || images.isEmpty()) {
                            return;
                        }
                        for (ImageView im : images) {
                            linearLayout.addView(im);
                        }
                    }
                });
                // The posted runnable uses only the finished ImageViews, not the retriever, so the
                // retriever can be released right after posting.
                mediaMetadataRetriever.release();
            }
        } catch (final Throwable e) {
            // Rethrows unchanged out of run(), so on failure the dismissProgressDialog call after
            // getImagesFromVideo is not reached.
            throw sneakyThrow(e);
        }
    }

    /**
     * Trims startMs to endMs into a path from JFileUtils.getFilenameForFiletransfer, replacing any
     * file already there and passing along the source rotation. RESULT_OK with the new path is set
     * only when the trim succeeds; on any exception the error is printed and the activity still
     * finishes, so the caller gets the default RESULT_CANCELED.
     */
    private void executeTrimCommand(final int startMs, final int endMs) {
        showProgressDialog();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                String path = JFileUtils.getFilenameForFiletransfer(pathVideo, false);
                try {
                    File src = new File(pathVideo);
                    File dest = new File(path);
                    if (dest.exists()) {
                        dest.delete();
                    }
                    int rotation = VideoManager.getRotation(pathVideo);
                    CutVideo.startTrim(src, dest, startMs, endMs, rotation);
                    Intent intent = getIntent();
                    intent.putExtra(KEY_VIDEO_PATH, path);
                    setResult(RESULT_OK, intent);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                dismissProgressDialog();
                finish();
            }
        });

        t.start();
    }

    /**
     * Runs on the UI thread; does nothing once the activity is finishing or when the dialog is
     * already showing.
     */
    private void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Safe to call from worker threads because the dismissal is posted to the UI thread.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes the screen like Cancel, with no result set.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Rethrows any throwable unchanged, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
