/*
 * Sends every trace message to the Android log and, when file logging is switched on, also appends
 * it to one of two text files kept for each tag. The five level helpers all pass through trace.
 * trace picks the logcat priority, counts the lines in the first file to choose where to append,
 * and then rotates the pair when the second file is full. deleteJavaLog and extractJavaLog build
 * the same file names to remove or copy those files. The shared static flag and folder control all
 * file work.
 */
package com.almevel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbstractTrace
{
	/**
	 * This is the line limit for each file; with two files, a tag keeps at most about twice this
	 * many lines on disk.
	 */
	private static final int NB_MAX_LINES = 10000;
	
	/**
	 * trace writes files only when this is true and LogFolder is non-null and non-empty; logcat
	 * output does not depend on either.
	 */
	protected static Boolean isLogActivate = false;
	protected static String LogFolder = null;
	
	/**
	 * Returns the application's data directory with the tmp subfolder appended, and creates the
	 * folder tree if it does not exist yet.
	 */
	protected static String GetApplicationLogFolder(Context context) 
	{		
		String destFolder = null;

		destFolder = AbstractTrace.GetApplicationDataFolder(context);
		if (destFolder != null) {
			destFolder = destFolder + "/"+ DEFAULT_FOLDER_LOG;
		}
		
		File folder = new File(destFolder);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		
	
		return destFolder;
	}
	
	/**
	 * Resolves the app's private data directory through its own PackageInfo; returns null when the
	 * context is null or the lookup fails.
	 */
	private static String GetApplicationDataFolder(Context context) {		

		PackageManager manager = null;		
		String packageName = null;
		
		String destFolder = null;

		if (context != null)
		{
			manager = context.getPackageManager();
			packageName = context.getPackageName();
			try 
			{
				destFolder = manager.getPackageInfo(packageName, 0).applicationInfo.dataDir;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
		}

		return destFolder;
	}
	
	private static final String DEFAULT_FOLDER_LOG = "tmp";
	
	protected static void e(String tag, String srcFilename, String fctName,String msg) {
		trace(tag, srcFilename, fctName,"ERROR",msg);
	}
	
	protected static void w(String tag, String srcFilename, String fctName,String msg) {
		trace(tag, srcFilename, fctName,"WARNING",msg);
	}
	
	protected static void i(String tag, String srcFilename, String fctName,String msg) {
		trace(tag, srcFilename, fctName,"INFO",msg);
	}
	
	protected static void d(String tag, String srcFilename, String fctName,String msg) {
		trace(tag, srcFilename, fctName,"DEBUG",msg);
	}
	
	protected static void v(String tag, String srcFilename, String fctName,String msg) {
		trace(tag, srcFilename, fctName,"VERBOSE",msg);
	}
	
	/**
	 * Levels are matched without regard to case, so "error" and "ERROR" both go to Log.e; an
	 * unrecognised level is logged at debug priority but its own text is still written to the
	 * file.
	 */
	protected static void trace(String tag, String srcFilename, String fctName, String level,String msg) {
		String logFilenameCurrent;
		int nbLine;
		
		if (level.equalsIgnoreCase("ERROR"))
		{
			Log.e(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}
		else if (level.equalsIgnoreCase("WARNING"))
		{
			Log.w(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}
		else if (level.equalsIgnoreCase("INFO"))
		{
			Log.i(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}
		else if (level.equalsIgnoreCase("DEBUG"))
		{
			Log.d(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}
		else if (level.equalsIgnoreCase("VERBOSE"))
		{
			Log.v(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}
		else
		{
			Log.d(tag, "Util::trace " + level + " from["+srcFilename+"] fct["+fctName+"] msg="+msg);
		}



		if(isLogActivate && (LogFolder != null && !LogFolder.isEmpty())) {

			String logFilename_1 = LogFolder + "/java_" + tag + "_1.txt";
			String logFilename_2 = LogFolder + "/java_" + tag + "_2.txt";

			// The first file takes lines until it reaches the limit, and after that lines go to
			// the second file; the whole file is read again on every call to count its lines.
			nbLine = count(logFilename_1);

			if (nbLine < NB_MAX_LINES) {
				logFilenameCurrent = logFilename_1;
			} else {
				logFilenameCurrent = logFilename_2;
			}

			File logFile = new File(logFilenameCurrent);

			if(logFile != null) {
				try {
					// The stream is opened in append mode and closed after each message; failures
					// to open or write are caught and ignored, so tracing never throws to the
					// caller.
					FileOutputStream fOut = new FileOutputStream(logFile, true);
					if (fOut != null) {

						SimpleDateFormat logFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.ENGLISH);
						Date date = new Date();
						// Each line is a timestamp, the level, srcFilename::fctName and the
						// message, ended by a newline.
						String ligne = logFormat.format(date) + " " + level + " " + srcFilename + "::" + fctName + " " + msg + "\n";

						fOut.write(ligne.getBytes());
						fOut.flush();
						fOut.close();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}

			// Example: file 1 already holds 10000 lines, so this message went to file 2; once file
			// 2 also reaches 10000, file 1 is replaced by a copy of it and file 2 is deleted, so
			// the next messages again go to a fresh file 2.
			nbLine = count(logFilename_2);

			// Second file full: it becomes the first one and a new second file starts
			if (nbLine >= NB_MAX_LINES) {
				File destinationFile_1 = new File(logFilename_1);
				destinationFile_1.delete();
				IOUtils.copyFile(logFilename_2, logFilename_1);
				File destinationFile_2 = new File(logFilename_2);
				destinationFile_2.delete();
			}
		}

	}

	/**
	 * Deletes both files for the given tag using the same name pattern as trace, so the argument
	 * must be the tag that was passed to trace.
	 */
	protected static void deleteJavaLog(String androidTrace) {
		String logFilename_1 = LogFolder + "/java_" + androidTrace + "_1.txt";
		File logFile_1 = new File(logFilename_1);
		if (logFile_1.exists()) {
			logFile_1.delete();
		}

		String logFilename_2 = LogFolder + "/java_" + androidTrace + "_2.txt";
		File logFile_2 = new File(logFilename_2);
		if (logFile_2.exists()) {
			logFile_2.delete();
		}

	}

	/**
	 * Copies whichever of the tag's two files exist into nextFolder under the same names and logs
	 * each copy; the original files stay in place.
	 */
	protected static void extractJavaLog(String androidTrace, String nextFolder) {
		String logFilename_1 = LogFolder + "/java_" + androidTrace + "_1.txt";
		File logFile_1 = new File(logFilename_1);
		String destinationFilename_1 = nextFolder + "/java_" + androidTrace + "_1.txt";
		File destinationFile_1 = new File(destinationFilename_1);
		if (logFile_1.exists()) {
			IOUtils.copyFile(logFile_1, destinationFile_1);
			Log.d("AbstractTrace", "extract JavaLog " + logFile_1.getAbsolutePath() + " " + destinationFile_1.getAbsolutePath());
		}

		String logFilename_2 = LogFolder + "/java_" + androidTrace + "_2.txt";
		File logFile_2 = new File(logFilename_2);
		String destinationFilename_2 = nextFolder + "/java_" + androidTrace + "_2.txt";
		File destinationFile_2 = new File(destinationFilename_2);
		if (logFile_2.exists()) {
			IOUtils.copyFile(logFile_2, destinationFile_2);
			Log.d("AbstractTrace", "extract JavaLog " + logFile_2.getAbsolutePath() + " " + destinationFile_2.getAbsolutePath());
		}

	}

	// Counts the lines of a file, 0 if it can't be read
	private static int count(String filename) {
		int count = 0;
		
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(filename));
			byte[] c = new byte[1024];
			int readChars = 0;

			while ((readChars = is.read(c)) != -1) {
				for (int i = 0; i < readChars; ++i) {
					// Only newline bytes are counted, read in chunks of 1024, so a last line
					// without a trailing newline is not counted.
					if (c[i] == '\n')
						++count;

				}
			}

			is.close();
		} 
		catch (FileNotFoundException e) {
		} 
		catch (IOException e) {
		}
		return count;
	}
}
