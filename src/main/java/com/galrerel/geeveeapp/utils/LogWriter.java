/*
 * Writes a text log to log.txt in the app's private files directory, using only static state.
 * createFileOnDevice must run first: it sets LogFile, writes a start banner and closes its writer.
 * Log then reopens the file for appending and keeps fileWriter open between calls until
 * closeLogFile closes it. readFile returns the whole file as one string.
 */
package com.galrerel.geeveeapp.utils;

import android.os.Build;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogWriter {
	public static String LOG_PATH;
	static String SINGLE_LINE_SEP = "\n";
	static String DOUBLE_LINE_SEP = "\n\n";

	private static File LogFile;
	private static BufferedWriter out;
	private static BufferedWriter outLog;
	private static FileWriter fileWriter;
	/**
	 * 2 MiB, or 2097152 bytes; a log at or above this size is overwritten instead of appended to.
	 */
	private static int MAX_LOG_SIZE = 1024 * 1024 * 2;

	public synchronized static void createFileOnDevice() throws IOException {
		LOG_PATH = GalreRelApplication.PRIVATE_FILES_DIR + "log.txt";
		LogFile = new File(LOG_PATH);
		// A missing file has length 0, so it is appended to and gets only the banner. The device
		// section below is written only when an oversize log is truncated.
		Boolean append = LogFile.length() < MAX_LOG_SIZE;
		fileWriter = new FileWriter(LogFile, append);
		out = new BufferedWriter(fileWriter);
		Date date = new Date();

		out.write("*************************************************");
		out.write(SINGLE_LINE_SEP);
		out.write("* LOG STARTED AT " + date.toString());
		out.write(SINGLE_LINE_SEP);
		out.write("*************************************************");

		if (!append) {
			out.write(SINGLE_LINE_SEP);
			out.write("--------- Device ---------");
			out.write(SINGLE_LINE_SEP);
			out.write("Brand: ");
			out.write(Build.BRAND);
			out.write(SINGLE_LINE_SEP);
			out.write("Device: ");
			out.write(Build.DEVICE);
			out.write(SINGLE_LINE_SEP);
			out.write("Model: ");
			out.write(Build.MODEL);
			out.write(SINGLE_LINE_SEP);
			out.write("Id: ");
			out.write(Build.ID);
			out.write(SINGLE_LINE_SEP);
			out.write("Product: ");
			out.write(Build.PRODUCT);
			out.write(SINGLE_LINE_SEP);
			out.write("Manufacturer: ");
			out.write(Build.MANUFACTURER);
			out.write(SINGLE_LINE_SEP);
			out.write("----------------------------");
			out.write(SINGLE_LINE_SEP);
			out.write("--------- Firmware ---------");
			out.write(SINGLE_LINE_SEP);
			out.write("SDK: ");
			out.write(Build.VERSION.SDK);
			out.write(SINGLE_LINE_SEP);
			out.write("Release: ");
			out.write(Build.VERSION.RELEASE);
			out.write(SINGLE_LINE_SEP);
			out.write("Incremental: ");
			out.write(Build.VERSION.INCREMENTAL);
			out.write(SINGLE_LINE_SEP);
			out.write("----------------------------");
			out.write(SINGLE_LINE_SEP);
			out.write("--------- Telephony --------");
			out.write(SINGLE_LINE_SEP);
			out.write(Settings.getAppPrefs().getTelephonyData());
			out.write(SINGLE_LINE_SEP);
			out.write("----------------------------");
			out.write("App Version: "
					+ GalreRelApplication.appContext.getResources().getString(
							R.string.version_code));
			out.write(SINGLE_LINE_SEP);
			out.write(SINGLE_LINE_SEP);
			out.write("****************************");
			out.write(SINGLE_LINE_SEP);
		}
		out.flush();
		out.close();
		fileWriter.close();
		// Nulled so the first Log call opens a fresh appending writer.
		fileWriter = null;
	}

	/**
	 * If this is called before createFileOnDevice, LogFile is null and the FileWriter constructor
	 * throws NullPointerException. The trace is printed and the message is dropped. Each call
	 * flushes, so every line reaches the file at once.
	 */
	synchronized public static void Log(String TAG, String message) {
		try {
			if (fileWriter == null) {
				fileWriter = new FileWriter(LogFile, true);
			}
			outLog = new BufferedWriter(fileWriter);
			outLog.write(TimeUtils.getLogTime() + "--- TAG: " + TAG + " - "
					+ message + SINGLE_LINE_SEP);
			outLog.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * After this, the next Log call reopens the file in append mode.
	 */
	public static void closeLogFile() {
		try {
			outLog.close();
			if (fileWriter != null) {
				fileWriter.close();
			}
			fileWriter = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Lines are rejoined with \n, so the text always ends with a newline and \r\n endings become
	 * \n. On any failure, such as a missing log file, two newlines are returned instead of null.
	 */
	synchronized public static String readFile() {
		try {
			LogFile = new File(GalreRelApplication.PRIVATE_FILES_DIR, "/log.txt");
			FileReader reader = new FileReader(LogFile);
			BufferedReader buf = new BufferedReader(reader);
			String line;
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = buf.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			buf.close();
			return stringBuilder.toString();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
		return DOUBLE_LINE_SEP;

	}

}
