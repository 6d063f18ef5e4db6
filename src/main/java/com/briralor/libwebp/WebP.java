package com.briralor.libwebp;

import android.graphics.Bitmap;

import com.elrivik.boilerplate.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class WebP {
	static boolean libraryLoaded;

	/**
	 * Returns null on success, or a message describing the failure. The first pass encodes at
	 * quality 95. Further passes lower the quality until the file is at most 100 KB; a file still
	 * above that after the pass at quality 0 is reported as a failure.
	 */
	public static String compressToWebP(Bitmap bitmap, File extFile)
			throws FileNotFoundException
	{
		if (bitmap == null) {
			return "Failed to init bitmap";
		}

		loadLibrary();

		if (!libraryLoaded) {
			return "Failed to load native library";
		}

		// This throws FileNotFoundException to the caller if the file cannot be opened. The
		// earlier checks return messages instead of throwing.
		FileOutputStream outFile = new FileOutputStream(extFile);

		int quality = 95;

		log("Compressing Native : " + quality);

		try {
			// A failed encode is only logged. The file may then be empty, which the final size
			// check reports.
			outFile.write(encode(bitmap, quality));
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		try {
			outFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// bytes above the 100 KB limit
		long extraFileSize = extFile.length() - 102400L;

		log("compressed native extraFileSize  : " + extraFileSize);

		if (extraFileSize > 0) {

			if (extraFileSize > 50 * 1024L) {
				quality = 65;
			} else if (extraFileSize > 25 * 1024L) {
				quality = 70;
			} else {
				quality = 75;
			}
		}

		// Each pass rewrites the file from scratch, because a new FileOutputStream truncates it.
		while (extraFileSize > 0 && quality >= 0) {
			outFile = new FileOutputStream(extFile);

			log("Compressing loop : (extraFileSize : " + extraFileSize
					+ ") " + quality);

			try {
				outFile.write(encode(bitmap, quality));
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			extraFileSize = extFile.length() - 102400L;

			// Truncating the cast drops the quality step by step, for example 65, 52, 41, 32. After
			// the pass at quality 0 it becomes -1, which ends the loop.
			quality = quality > 0 ? (int) (quality * 0.8) : -1;

			try {
				outFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (extraFileSize > 0) {
			return "Converted file size is too large "
					+ Utils.formatFileSize(extFile.length());
		}

		// if less than 1kb then it is an error
		if (extFile.length() < 1024) {
			return "Converted file size is too small "
					+ Utils.formatFileSize(extFile.length());
		}

		return null;

	}

	/**
	 * Only a successful load sets the flag, so a failed load is retried on the next call.
	 */
	public static void loadLibrary() {
		if (!libraryLoaded) {

			try {
				log("Loading library start");
				System.loadLibrary("webpjni");
				log("Loading library done");
				libraryLoaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				Utils.writeLog("Loading library failed Exception : ",
						e.toString());
			} catch (Error e) {
				e.printStackTrace();
				Utils.writeLog("Loading library failed Error : ",
						e.toString());
			}
		}
	}

	public static native byte[] encode(Bitmap bitmap, int quality);

	private static void log(String msg) {
		Utils.logEvent(WebP.class.getSimpleName(), new String[]{msg});
	}
}
