/*
 * Reads video metadata through MediaMetadataRetriever and derives names and paths for output
 * files. getRotation and getWidthAndHeigth are static and open a new retriever on each call,
 * passing failures on unchanged through sneakyThrow. The one piece of instance state is filePath:
 * getFilePath derives it from the first file it is given unless setFilePath has set it.
 */
package com.galrerel.mp4parser;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class VideoManager {
	private String filePath;

	/**
	 * Returns the rotation from the metadata, or 0 below API 17 or when the value is missing or
	 * not a number.
	 */
	@SuppressLint("NewApi") public static int getRotation(String fileIn) {
		try {
			int rotation = 0;
			if (Build.VERSION.SDK_INT >= 10) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(fileIn);

				if (Build.VERSION.SDK_INT >= 17) {
					String rot = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
					try {
						rotation = Integer.parseInt(rot);
					} catch (NumberFormatException | NullPointerException e) {
						// missing or malformed rotation: keep 0
					}
				}
				retriever.release();
			}

			return rotation;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Builds the output name from the input name, creates an empty file in outputFilePath if none
	 * exists, and returns its absolute path; createNewFile throws IOException if the directory is
	 * missing.
	 */
	public String createOutputFile(String mInputFile, String outputFilePath)
			throws Exception {
		String fileName = createOuputFileName(mInputFile);
		File outFile = new File(outputFilePath, fileName);
		if (!outFile.exists()) {
			outFile.createNewFile();
		}
		return outFile.getAbsolutePath();
	}

	public String createOutputFile(String outputFile) throws Exception {
		File outFile = new File(outputFile);
		if (!outFile.exists()) {
			outFile.createNewFile();
		}
		return outFile.getAbsolutePath();
	}

	/**
	 * Returns {width, height}, or zeros below API 14; unlike getRotation, a missing value is not
	 * caught, so parseInt's NumberFormatException propagates.
	 */
	@SuppressLint("NewApi") public static int[] getWidthAndHeigth(String fileIn) {
		try {
			int width = 0;
			int height = 0;
			if (Build.VERSION.SDK_INT >= 10) {

				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(fileIn);
				if (Build.VERSION.SDK_INT >= 14) {
					String w = retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String h = retriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					width = Integer.parseInt(w);
					height = Integer.parseInt(h);
				}
				retriever.release();
			}

			return new int[] { width, height };
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Replaces the extension with "_out.mp4": "/sdcard/clip.mov" gives "clip_out.mp4", "clip"
	 * gives "clip_out.mp4", and empty input gives "". With no separator, lastIndexOf is -1, so +1
	 * keeps the whole string.
	 */
	public static String createOuputFileName(String file) {
		String fileName = "";
		if (!TextUtils.isEmpty(file)) {
			String[] splitByDot = file.substring(file.lastIndexOf(File.separator)+1).split("\\.");
			String ext = "";
			if (splitByDot != null && splitByDot.length > 1) {
				ext = splitByDot[splitByDot.length-1];
			}
			fileName = file.substring(file.lastIndexOf(File.separator)+1, file.length());
			if (ext.length() > 0) {
				fileName = fileName.replace("."+ext, "_out.mp4");
			} else {
				fileName = fileName.concat("_out.mp4");
			}
		}
		return fileName;
	}

	/**
	 * Returns the part before the last separator, or null for empty input or a bare file name.
	 */
	private String createDefaultFilePath(String file) {
		String path = null;
		if (!TextUtils.isEmpty(file) && file.lastIndexOf(File.separator) >= 0) {
			path = file.substring(0, file.lastIndexOf(File.separator));
		}
		return path;
	}

	/**
	 * Caches the directory from the first call; later arguments are ignored until setFilePath
	 * replaces it.
	 */
	public String getFilePath(String file) {
		if (filePath == null) {
			filePath = createDefaultFilePath(file);
		}
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	// Rethrows any throwable unchanged, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
