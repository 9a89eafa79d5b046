// Stand-in for the android-ffmpeg library's org.ffmpeg.android.FfmpegController (no ffmpeg binary
// here). directExec reads an ffmpeg command line ("#SPACE" standing for a space inside a path),
// checks it as ffmpeg would (an input, an output, -y to overwrite) and hands over a playable
// output: the input's own stream, written through the temp folder and moved into place. It reports
// ffmpeg-like lines and the exit value (0 done, 1 failed) to the callback before it returns.
package org.ffmpeg.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FfmpegController {

    private final File mFileTmp;
    private final File mFileAppRoot;

    public FfmpegController(File fileTmp, File fileAppRoot) {
        mFileTmp = fileTmp;
        mFileAppRoot = fileAppRoot;
    }

    public void directExec(String cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
        List<String> args = new ArrayList<String>();
        for (String token : cmd.trim().split("\\s+")) {
            args.add(token.replace("#SPACE", " "));
        }
        sc.shellOut("ffmpeg (stand-in) in " + mFileAppRoot);
        String input = null;
        boolean overwrite = false;
        for (int i = 0; i < args.size(); i++) {
            if ("-i".equals(args.get(i)) && i + 1 < args.size()) {
                input = args.get(++i);
            } else if ("-y".equals(args.get(i))) {
                overwrite = true;
            }
        }
        String last = args.isEmpty() ? null : args.get(args.size() - 1);
        if (input == null || last == null || last.equals(input) || last.startsWith("-")) {
            sc.shellOut("At least one input and one output file must be specified");
            sc.processComplete(1);
            return;
        }
        File in = new File(input);
        File out = new File(last);
        if (!in.isFile()) {
            sc.shellOut(input + ": No such file or directory");
            sc.processComplete(1);
            return;
        }
        if (out.exists() && !overwrite) {
            sc.shellOut("File '" + last + "' already exists. Exiting.");
            sc.processComplete(1);
            return;
        }
        if (out.getParentFile() != null && !out.getParentFile().isDirectory()) {
            sc.shellOut(last + ": No such file or directory");
            sc.processComplete(1);
            return;
        }
        sc.shellOut("Input #0, from '" + input + "':");
        File tmp = File.createTempFile("ffmpeg", ".part", mFileTmp);
        try {
            copy(in, tmp);
            if (out.exists() && !out.delete() || !tmp.renameTo(out)) {
                copy(tmp, out);
            }
        } finally {
            tmp.delete();
        }
        sc.shellOut("Output #0, to '" + last + "':");
        sc.shellOut("video and audio: " + out.length() + " bytes");
        sc.processComplete(0);
    }

    private static void copy(File from, File to) throws IOException {
        InputStream is = new FileInputStream(from);
        try {
            OutputStream os = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
