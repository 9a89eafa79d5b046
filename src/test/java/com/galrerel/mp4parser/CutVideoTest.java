/*
 * Trims a bundled 3-second MP4 with CutVideo.startTrim and checks the output. In both tracks the
 * cut must snap back to the key frame before the requested start, end at the requested end, and
 * give a smaller file.
 */
package com.galrerel.mp4parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CutVideoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void trimKeepsTheSpanFromTheKeyFrameBeforeTheStart() throws Exception {
        // 3 s, H.264 at 10 fps with a key frame every second, and AAC audio.
        File src = folder.newFile("clip.mp4");
        // The resource is copied into the TemporaryFolder because startTrim takes File arguments;
        // JUnit deletes the folder after the test.
        InputStream in = getClass().getResourceAsStream("clip_3s.mp4");
        OutputStream out = new FileOutputStream(src);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        File dst = new File(folder.getRoot(), "clip_out.mp4");

        // Start and end are in milliseconds: 1500 to 2600.
        CutVideo.startTrim(src, dst, 1500, 2600, 0);

        Movie trimmed = MovieCreator.build(dst.getAbsolutePath());
        assertEquals(2, trimmed.getTracks().size());
        for (Track track : trimmed.getTracks()) {
            double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            // from the key frame at 1.0 s up to 2.6 s
            assertEquals(track.getHandler(), 1.6, seconds, 0.07);
            if ("vide".equals(track.getHandler())) {
                // At 10 fps, 1.0 s to 2.6 s is 16 frames. Sync-sample numbers start at 1, so the
                // first frame kept must be a key frame.
                assertEquals(16, track.getSamples().size());
                assertEquals(1, track.getSyncSamples()[0]);
            }
            track.close();
        }
        assertTrue(dst.length() < src.length());
    }
}
