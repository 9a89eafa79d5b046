/*
 * Activity that plays the video whose URI arrives as the intent's data, in a VideoView. Playback
 * starts on every resume, pauses when the activity pauses and stops on destroy. Pressing back
 * returns RESULT_OK with an empty intent and finishes. A boolean "preview" extra is read into a
 * field, defaulting to false.
 */
package com.galrerel.geeveeapp.ui.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.galrerel.geeveeapp.R;

public class ComponentVideoPlayer extends Activity {

    private VideoView view;
    private boolean _isPlaying = true;
    private Uri m_imageURI;
    public final static String PREVIEW_MODE = "preview";
    private boolean m_isPreviewMode = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_components_videoplayer);

        view = (VideoView) findViewById(R.id.video_view);

        Intent intent = getIntent();
        // read preview flag and video URI from the intent
        m_isPreviewMode = intent.getBooleanExtra(PREVIEW_MODE, false/*default*/);
        m_imageURI = intent.getData();
        view.setVideoURI(m_imageURI);
    }

    protected void onResume() {
        super.onResume();
        // Runs on the first show and after each return, so paused playback continues from where it
        // stopped.
        view.start();

    }

    protected void onPause() {
        super.onPause();
        view.pause();
    }

    protected void onDestroy() {
        super.onDestroy();

        // stop playback and release resources
        if (_isPlaying) {
            view.stopPlayback();
        }
    }

    /**
     * Finishes with RESULT_OK when the back key is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tests the event's own key code, and acts only on the press, not the release.
        if ((KeyEvent.KEYCODE_BACK) == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        }
        // The event is still passed to the superclass after finishing.
        return super.onKeyDown(keyCode, event);
    }
}
