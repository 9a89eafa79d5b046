/*
 * Trims an MP4 file with mp4parser. startTrim loads every track and moves the start time back to a
 * key frame of the first video track that has sync samples. It then maps the time span to a sample
 * range per track by summing sample durations, wraps each range in a CroppedTrack and writes the
 * new movie to dst. The range loop and syncSampleTimeAtOrBefore both convert track time to
 * microseconds with the track's timescale. The source tracks are closed in the finally block
 * whether writing succeeds or fails.
 */
package com.galrerel.mp4parser;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a span out of an MP4 file without re-encoding: every track keeps the samples between the
 * two times, and the start is moved back to the video's sync sample (key frame) at or before it,
 * since decoding can only begin there.
 */
public class CutVideo {

    /**
     * Writes src's span from startMs to endMs (milliseconds) to dst. A rotation of 90, 180 or 270
     * degrees is set on the video tracks of the result.
     */
    public static void startTrim(File src, File dst, int startMs, int endMs, int rotation)
            throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        try {
            // Long arithmetic avoids int overflow, e.g. 3,000,000 ms times 1000 exceeds the int
            // range.
            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            for (Track track : tracks) {
                // Only the first video track with sync samples moves the start; if no track
                // qualifies, startUs stays as given and every track is cut at the exact time.
                long[] syncSamples = track.getSyncSamples();
                if ("vide".equals(track.getHandler()) && syncSamples != null
                        && syncSamples.length > 0) {
                    startUs = syncSampleTimeAtOrBefore(track, startUs);
                    break;
                }
            }

            Movie result = new Movie();
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                long timescale = track.getTrackMetaData().getTimescale();
                // samples that start in [startUs, endUs)
                long fromSample = -1;
                long toSample = durations.length;
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    // Multiplying before dividing keeps precision, e.g. time 45000 at timescale
                    // 90000 gives 500000 µs.
                    long timeUs = time * 1000000L / timescale;
                    // fromSample is the first sample starting at or after startUs, and toSample
                    // the first one starting at or after endUs; it is left out. With 100 ms
                    // samples, a start of 250 ms and an end of 500 ms, the samples starting at 300
                    // ms and 400 ms are kept: fromSample 3, toSample 5.
                    if (fromSample < 0 && timeUs >= startUs) {
                        fromSample = i;
                    }
                    if (timeUs >= endUs) {
                        toSample = i;
                        break;
                    }
                    time += durations[i];
                }
                // Tracks with no sample starting in the span are left out of the result.
                if (fromSample < 0 || fromSample >= toSample) {
                    continue;
                }
                if (rotation != 0 && "vide".equals(track.getHandler())) {
                    // The matrix is set on the source track's metadata before the track is wrapped
                    // for the result.
                    track.getTrackMetaData().setMatrix(rotationMatrix(rotation));
                }
                result.addTrack(new CroppedTrack(track, fromSample, toSample));
            }

            Container out = new DefaultMp4Builder().build(result);
            // The output stream is closed even when writing the container throws.
            FileOutputStream fos = new FileOutputStream(dst);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
        } finally {
            for (Track track : tracks) {
                track.close();
            }
        }
    }

    /** Start time, in microseconds, of the last sync sample that starts at or before timeUs. */
    private static long syncSampleTimeAtOrBefore(Track track, long timeUs) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        // found starts at 0, so when no sync sample starts at or before timeUs, the cut begins at
        // the start of the movie.
        long found = 0;
        long time = 0;
        int sync = 0;
        // Sync sample numbers are matched in list order while samples are walked, so the list must
        // be ascending. With sync samples {1, 31}, 1-second samples and timeUs at 45 s, sample
        // number 31 starts at 30 s and becomes the result.
        for (int i = 0; i < durations.length && sync < syncSamples.length; i++) {
            long sampleUs = time * 1000000L / timescale;
            if (sampleUs > timeUs) {
                break;
            }
            // sync sample numbers start at 1
            if (syncSamples[sync] == i + 1) {
                found = sampleUs;
                sync++;
            }
            time += durations[i];
        }
        return found;
    }

    private static Matrix rotationMatrix(int rotation) {
        // Values other than 90, 180 and 270 give the unrotated matrix.
        switch (rotation) {
        case 90:
            return Matrix.ROTATE_90;
        case 180:
            return Matrix.ROTATE_180;
        case 270:
            return Matrix.ROTATE_270;
        default:
            return Matrix.ROTATE_0;
        }
    }
}
