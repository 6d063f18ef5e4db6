package com.elrivik.boilerplate.util;

import android.os.Environment;

import java.io.File;

/**
 * Paths as the folder lists show them.
 */
public class PathUtils {

	private static final int MAX_SHORT_PATH_LENGTH = 30;

	/**
	 * The path below the external storage root, e.g. /storage/emulated/0/DCIM gives /DCIM; other
	 * paths stay as they are.
	 */
	public static String formatPath( String pPath ) {
		String aRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if ( pPath.equals( aRoot ) )
			return File.separator;
		// Compared with the separator, so a sibling such as /storage/emulated/01 is not cut.
		if ( pPath.startsWith( aRoot + File.separator ) )
			return pPath.substring( aRoot.length() );
		return pPath;
	}

	/**
	 * The formatted path, cut at the front when it is long, e.g. ../Media/WhatsApp Images.
	 */
	public static String shortenPath( String pPath ) {
		String aPath = formatPath( pPath );
		if ( aPath.length() > MAX_SHORT_PATH_LENGTH ) {
			// Keeps the last 28 characters after "..", 30 in all.
			aPath = ".." + aPath.substring( aPath.length() - ( MAX_SHORT_PATH_LENGTH - 2 ) );
		}
		return aPath;
	}
}
