/*
 * Appends timestamped lines to one text file through a single process-wide instance whose writers
 * live in static fields. getInstance must run first: it opens the file, truncating it once it has
 * reached the size limit, and writes a start banner. Log then adds one flushed line per call.
 * closeLogFile releases the writers so that the next getInstance reopens the file.
 */
package de.nortaria.smack;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogWriter {
	private static String LOG_PATH;
	private static File LogFile;
	private static FileWriter fileWriter;
	private static BufferedWriter outLog;
	private static SimpleDateFormat LogTimeFormatter;
	static{
		// Day, month and time to the millisecond, with no year, in the device's default locale.
		LogTimeFormatter = new SimpleDateFormat ( "dd-MM' 'HH:mm:ss.SSS", Locale.getDefault () );
	}

	static String SINGLE_LINE_SEP = "\n";
	static String DOUBLE_LINE_SEP= "\n\n";

	private static LogWriter _logWriter = null;

	public static synchronized LogWriter getInstance(String path) {
		try {
			if (_logWriter == null) {
				_logWriter = new LogWriter();
				// The file name is appended directly, so path must already end with a separator.
				LOG_PATH = path + "cn.txt";
				LogFile = new File(LOG_PATH);
				// Start a fresh file once the log grows too large
				if (LogFile.length() < 500000) {
					// A missing file reports length 0, so it is created and opened for append.
					fileWriter = new FileWriter(LogFile, true);
				} else {
					fileWriter = new FileWriter(LogFile, false);
				}
				outLog = new BufferedWriter(fileWriter);

				Date now = new Date();
				outLog.write("*************************************************");
				outLog.write(SINGLE_LINE_SEP);
				outLog.write("* LOG STARTED AT " + now.toString());
				outLog.write(SINGLE_LINE_SEP);
				outLog.write("*************************************************");
				outLog.write(SINGLE_LINE_SEP);
				outLog.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An IOException is only printed, so the instance is still returned and kept after a
		// failed open, and later calls do not retry the open.
		return _logWriter;
	}

	public synchronized void Log(String area, String log) {
		try {
			if (fileWriter == null){
				fileWriter = new FileWriter(LogFile, true);
			}
			outLog = new BufferedWriter(fileWriter);
			outLog.write(getLogTime() + " --- " + area + " - " + log + SINGLE_LINE_SEP);
			// Flushing after each line keeps the file current without closeLogFile being called.
			outLog.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}

	public static void closeLogFile(){
		try {
			outLog.close();
			if (fileWriter != null)
				fileWriter.close();
			fileWriter = null;
			// Clearing the instance makes the next getInstance reopen the file and write a fresh
			// banner.
			_logWriter = null;
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}

	}

	private static String getLogTime(){
		return LogTimeFormatter.format ( new Date () ) ;
	}
}
