// Stand-in for the android-ffmpeg library's org.ffmpeg.android.ShellUtils: the callback that
// receives a command's output lines and its exit value.
package org.ffmpeg.android;

public final class ShellUtils {

    public interface ShellCallback {

        void shellOut(String shellLine);

        void processComplete(int exitValue);
    }

    private ShellUtils() {
    }
}
