/*
 * Appends timestamped messages to a log file on external storage and drops any whose level is
 * below minLevel. write is the only entry point, and it swallows every failure while opening or
 * writing the file.
 */
package com.teltanor.etrade.th.common;

import android.os.Environment;

import com.teltanor.core.time.DateTime;

import java.io.File;
import java.io.FileOutputStream;

public final class Logger {
	public static char[] levelLetters = new char[] { 'D', 'I', 'W', 'E', 'F' };
	public static int levelDebug = 0;
	public static int levelInfo = 1;
	public static int levelWarn = 2;
	public static int levelError = 3;
	public static int levelFatal = 4;

	/**
	 * Starts at debug (0), so only negative levels are filtered out.
	 */
	private static int minLevel = Logger.levelDebug;

	public static void write(String message, int level) {
		if (level < minLevel) {
			return;
		}

		DateTime timestamp = new DateTime();
		String path = Environment.getExternalStorageDirectory().getPath() + "/MarketApp/log.txt";

		File file = new File(path);
		try {
			// Cuts the absolute path at its last '/' to get the folder, which mkdirs creates if it
			// is missing.
			File dir = new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf("/")));
			dir.mkdirs();

			// Header line with time and level letter, the message follows on its own line
			FileOutputStream stream = new FileOutputStream(file, true);
			// Levels above fatal print '?'. The trailing empty argument leaves a space at the end
			// of the header, as in "<time> [W] ".
			stream.write(String.format("%s [%c] %s", new Object[] { timestamp.toString(),
					Character.valueOf(level <= levelFatal ? levelLetters[level] : '?'), "" })
					.getBytes());
			stream.write("\r\n".getBytes());
			stream.write(message.getBytes());
			stream.write("\r\n\r\n".getBytes());
			stream.close();
		} catch (Exception ex) {
		}
	}
}
