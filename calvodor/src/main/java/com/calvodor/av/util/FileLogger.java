/*
 * Appends "LOGANALYSE" analysis lines to a per-day file, rkvelog/yyyy-MM-dd.log under external
 * storage. The open stream, its date and path, the open flag and the write count are static state
 * shared by both public methods. Those methods are synchronized, so appendLine runs one call at a
 * time. appendLine opens the file when needed and reopens it when the date changes or the file is
 * deleted. It writes under a FileLock and flushes every fifth write. A failed write closes the
 * stream so the next call opens the file again.
 */
package com.calvodor.av.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileLogger {
	private static final String TAG = FileLogger.class.getSimpleName();

	private static FileOutputStream outputStream = null;
	private static boolean isOpen = false;
	private static String currentDate;
	private static String logFilePath;
	/**
	 * Counts writes since the last flush and goes back to 0 at each flush.
	 */
	private static int writeCount = 0;

	/**
	 * One SimpleDateFormat per thread, because a single instance must not be shared between
	 * threads.
	 */
	private static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected final DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	public static synchronized void logResult(String module, String caller, String callee, String extra, boolean success) {
		// LOGANALYSE module callTime caller callee extra succ/fail
		if (success) {
			// Line format: LOGANALYSE module millis caller callee extra succ|fail.
			String msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s %s\n", module, System.currentTimeMillis(), caller, callee, extra, "succ");
			appendLine(msg);
		} else {
			String msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s %s\n", module, System.currentTimeMillis(), caller, callee, extra, "fail");
			appendLine(msg);
		}
	}

	public static synchronized void logEvent(String module, String event, String eventTime, String extra) {
		// The fields are module, current millis, event, eventTime and extra.
		String msg = String.format(Locale.US, "LOGANALYSE %s %d %s %s %s\n", module, System.currentTimeMillis(), event, eventTime, extra);
		appendLine(msg);
	}

	private static void appendLine(String line) {
		byte[] buffer = null;
		try {
			buffer = line.getBytes("UTF-8");

			// The loop repeats only after closeStream for a changed date or a deleted file, and
			// the next pass reopens the file. Every other path breaks or returns.
			do {
				if (!isOpen) {
					try {
						final File dir = new File(String.format(Locale.US, "%s/rkvelog/", Environment.getExternalStorageDirectory().getAbsolutePath()));
						// If the directory or file cannot be created, or opening throws,
						// outputStream stays null and the check below drops the line.
						if (dir.exists() || dir.mkdirs()) {
							String currentDate = dateFormat.get().format(System.currentTimeMillis());
							final File file = new File(String.format(Locale.US, "%s/%s.log", dir.getAbsolutePath(), currentDate));
							Log.i(TAG, "log file path = " + file.getAbsolutePath());

							if (file.exists() || file.createNewFile()) {
								logFilePath = file.getAbsolutePath();
								FileLogger.currentDate = currentDate;
								outputStream = new FileOutputStream(file, true);
								isOpen = true;
								Log.i(TAG, "init sucess");
							}
						}
					} catch (Exception e) {
					}
				}

				if (outputStream == null) {
					isOpen = false;
					return;
				}

				// 日期变化或日志文件被删除时重新打开
				String currentDate = dateFormat.get().format(System.currentTimeMillis());
				// A stream opened on one day is closed on the first write after midnight, and the
				// loop opens the new day's file.
				if (!FileLogger.currentDate.equals(currentDate) || !new File(logFilePath).exists()) {
					closeStream();
					continue;
				}

				FileLock fileLock = null;
				FileOutputStream fos = outputStream;
				try {
					++writeCount;
					// The lock keeps other processes out of the file during the write, while
					// synchronized covers threads in this process.
					fileLock = fos.getChannel().lock();
					fos.write(buffer);
					// For example, the 5th, 10th and 15th writes flush, and the count is reset
					// each time.
					if (writeCount % 5 == 0) {
					    writeCount = 0;
					    fos.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The failed line is lost, and the next append reopens the file.
					closeStream();
				} finally {
					if (fileLock != null) {
						try {
							fileLock.release();
						} catch (IOException e) {
						}
					}
				}
				break;
			} while (true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private static void closeStream() {
		// Clearing the flag makes the next appendLine open the file again.
		isOpen = false;
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
		outputStream = null;
	}

}
