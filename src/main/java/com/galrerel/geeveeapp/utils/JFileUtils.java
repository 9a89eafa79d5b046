/*
 * File helpers for chat attachments: classifying a file by extension, formatting sizes and audio
 * lengths, choosing transfer paths and turning Uris into file paths. getPath and
 * getRealPathFromURI both end in getDataColumn, which queries one column of a content provider and
 * returns its first row. needCompress combines determineFileType with getFileSize to decide
 * whether a video must be shrunk. getFilenameForFiletransfer and isMediaInGVDirectory both work on
 * the two transfer directories of GalreRelApplication. All methods are static and keep no state.
 */
package com.galrerel.geeveeapp.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.galrerel.geeveeapp.GalreRelApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class JFileUtils {

	private static final String LOG_TAG = JFileUtils.class.getSimpleName();

	/**
	 * Videos larger than this are trimmed and compressed before they are sent.
	 */
	private static final long MAX_VIDEO_SIZE_WITHOUT_COMPRESSION = 5 * 1024 * 1024;

	/**
	 * Copies in to out until the end of in. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Reads in 8 KB chunks and flushes the output once at the end, not after each chunk.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * "Picture", "Video", "Audio", "Contact" by the file's extension (the same table as
	 * ChatUtils.getFileType), or "Unknown".
	 */
	public static String determineFileType(String filename) {
		if (filename == null) {
			return "Unknown";
		}
		// Takes everything after the last dot, upper-cased with Locale.US. With no dot,
		// lastIndexOf gives -1, so the whole name is used: "clip" gives "CLIP" and then "Unknown".
		String extension = filename.substring(filename.lastIndexOf('.') + 1).toUpperCase(Locale.US);
		if (extension.equals("JPG") || extension.equals("JPEG") || extension.equals("PNG") || extension.equals("BMP")
				|| extension.equals("GIF")) {
			return "Picture";
		} else if (extension.equals("AVI") || extension.equals("MPG") || extension.equals("MP4") || extension.equals("3GP")
				|| extension.equals("MOV")) {
			return "Video";
		} else if (extension.equals("WAV") || extension.equals("MP3") || extension.equals("AMR") || extension.equals("3GPP")
				|| extension.equals("AIFF")) {
			return "Audio";
		} else if (extension.equals("VCF")) {
			return "Contact";
		}
		return "Unknown";
	}

	/**
	 * Size for display: "512 B", "1.5 KB", "2.25 MB", "1.1 GB".
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		// Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives 1.5 KB and
		// 2359296 gives 2.25 MB. Beyond TB the number simply grows.
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// "#.##" keeps at most two decimals and drops trailing zeros, so 2.0 prints as "2"; the
		// decimal separator follows the default locale.
		return new DecimalFormat("#.##").format(value) + " " + units[unit];
	}

	/**
	 * Length of an audio file as the chat shows it ("m:ss ", like TimeUtils.formatMinutes), or ""
	 * when it cannot be read.
	 */
	public static String getAudioFileDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (duration == null) {
				return "";
			}
			// Milliseconds are truncated to whole seconds: 125400 gives 125, printed as "2:05 "
			// with its trailing space.
			long seconds = Long.parseLong(duration) / 1000;
			return String.format(Locale.US, "%d:%02d ", seconds / 60, seconds % 60);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "getAudioFileDuration " + path + ": " + e.toString());
			// An unreadable source or non-numeric metadata ends here with "".
			return "";
		} finally {
			try {
				// The retriever is released on every path, including the early returns above.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bytes, or 0 for a missing file.
	 */
	public static long getFileSize(String path) {
		if (path == null) {
			return 0;
		}
		// File.length returns 0 for a path that does not exist.
		return new File(path).length();
	}

	/**
	 * A new, unused path in the transfer directory (the private one when isPrivate) with the
	 * source's extension, for a copy of the source made to send it (trimmed or compressed video).
	 */
	public static String getFilenameForFiletransfer(String path, boolean isPrivate) {
		String dir = isPrivate ? GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR : GalreRelApplication.FILES_TRANSFER_DIR;
		String extension = "";
		String name = new File(path).getName();
		int point = name.lastIndexOf('.');
		if (point >= 0) {
			// The extension keeps its dot and is lower-cased: "Clip.MP4" gives ".mp4". A name
			// without a dot gets no extension.
			extension = name.substring(point).toLowerCase(Locale.US);
		}
		long stamp = System.currentTimeMillis();
		// The stamp is joined to the directory string with no separator added.
		File out = new File(dir + stamp + extension);
		// On a clash the stamp goes up by one until no file has that name. Nothing is created
		// here; the caller writes the file.
		while (out.exists()) {
			stamp++;
			out = new File(dir + stamp + extension);
		}
		return out.getAbsolutePath();
	}

	/**
	 * File path of a content or file Uri, read from the given column (such as
	 * MediaStore.Images.Media.DATA). Null when the provider has no such column or row.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri, String column) {
		if (contentUri == null) {
			return null;
		}
		// A file Uri already holds its path, so only other schemes reach the content resolver.
		if ("file".equalsIgnoreCase(contentUri.getScheme())) {
			return contentUri.getPath();
		}
		return getDataColumn(context, contentUri, column, null, null);
	}

	/**
	 * File path of a Uri, also for the document providers of API 19 (external storage, downloads,
	 * media). Null when it has none.
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// Document Uris carry a document id, which each known authority below turns into a path or
		// a provider query.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// A docId such as "primary:DCIM/a.jpg" gives the external storage directory plus
				// "/DCIM/a.jpg". Other volumes fall through to null.
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					// The downloads document id is a row number appended to the public downloads
					// Uri; a non-numeric id returns null.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, MediaStore.MediaColumns.DATA, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42" selects the images table and queries the row with _id 42. An unknown
				// type or a missing id returns null.
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null || split.length < 2) {
					return null;
				}
				return getDataColumn(context, contentUri, MediaStore.MediaColumns.DATA, "_id=?", new String[] { split[1] });
			}
			// Document Uris of any other authority, or of a non-primary volume, get no path.
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, MediaStore.MediaColumns.DATA, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			// Only the first row is read; a null cursor, an empty result or a missing column gives
			// null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			// Query failures, such as a SecurityException from the provider, are logged and turn
			// into null.
			Logger.e(LOG_TAG, "getDataColumn " + uri + ": " + e.toString());
		} finally {
			// The cursor is closed on every path, including the return of the value from inside
			// the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * True for a file in the app's own transfer directories (public or private).
	 */
	public static boolean isMediaInGVDirectory(String path) {
		if (path == null) {
			return false;
		}
		// A plain prefix test on the path string; a directory that is still null is skipped rather
		// than matched.
		return (GalreRelApplication.FILES_TRANSFER_DIR != null && path.startsWith(GalreRelApplication.FILES_TRANSFER_DIR))
				|| (GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR != null && path.startsWith(GalreRelApplication.FILES_TRANSFER_PRIVATE_DIR));
	}

	/**
	 * True for a video file too large to be sent as it is.
	 */
	public static boolean needCompress(String path) {
		// The file must be a video by extension and larger than 5 * 1024 * 1024 = 5242880 bytes; a
		// missing file has size 0 and never needs compression.
		return path != null && "Video".equals(determineFileType(path)) && getFileSize(path) > MAX_VIDEO_SIZE_WITHOUT_COMPRESSION;
	}
}
