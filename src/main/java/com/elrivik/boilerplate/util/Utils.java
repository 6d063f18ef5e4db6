/*
 * Static helpers shared across the app: reading and writing the default SharedPreferences, packing
 * and unpacking RGB colors, handling file names and extensions, copying streams and Uri content
 * into files, turning a content or file Uri into a filesystem path, and launching share, browser,
 * store and settings intents along with toasts and dialogs. The class keeps no state of its own.
 * getPathFromUri drives getDataColumn, getFileNameFromUri and copyUriToFile, and copyUriToFile in
 * turn relies on copyStream. Most preference helpers use the application context when they are
 * given a null context.
 */
package com.elrivik.boilerplate.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.elrivik.boilerplate.base.FbbApplication;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Utils {
	/**
	 * Accepts only entries named .nomedia, in any letter case; hasNoMediaMarker uses it to list a
	 * directory's marker files.
	 */
	static class NoMediaFilter implements FilenameFilter {
		@Override
		public boolean accept( final File dir, final String filename ) {
			return filename.equalsIgnoreCase( ".nomedia" );
		}
	}

	/**
	 * Fetches the float value from the preference name passed
	 * 
	 * @param pKey
	 *            - The name of the preference
	 * @param pDefaultValue
	 * @return - the value as a float
	 */
	public static float getFloatPreference( Context pContext, final String pKey, final float pDefaultValue ) {
		// Reads from the default SharedPreferences, and a null context falls back to the
		// application context.
		return PreferenceManager.getDefaultSharedPreferences( pContext != null ? pContext : FbbApplication.getAppContext() )
				.getFloat( pKey, pDefaultValue );
	}

	public static int getRed( int pColorAsInt ) {
		// The shift binds tighter than the mask, so this is (color >> 16) & 0xFF: 0xFF336699 gives
		// 0x33, which is 51.
		return pColorAsInt >> 16 & 0xFF;
	}

	public static int randomInt( int pMin, int pMax ) {
		// Both ends are inclusive because nextInt(pMax - pMin + 1) yields 0 to pMax - pMin, so
		// randomInt(3, 5) returns 3, 4 or 5. If pMax is below pMin the bound is not positive and
		// nextInt throws IllegalArgumentException.
		return new Random().nextInt( pMax - pMin + 1 ) + pMin;
	}

	public static int argb( int red, int green, int blue ) {
		// Alpha is always 0xFF and each channel is masked to its low 8 bits, so argb(51, 102, 153)
		// gives 0xFF336699 and a channel value of 256 wraps to 0.
		return 0xFF << 24 | ( red & 0xFF ) << 16 | ( green & 0xFF ) << 8 | ( blue & 0xFF ) << 0;
	}

	public static int dpToPx( Context pContext, float pDpSize ) {
		DisplayMetrics metrics = pContext.getResources().getDisplayMetrics();
		// applyDimension multiplies by the display density and the cast truncates, so at density
		// 1.5, 10 dp gives 15 px and 3 dp gives 4 px (4.5 truncated).
		return (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, pDpSize, metrics );
	}

	public static String getFileExtension( File pFile ) {
		return extractExtension( pFile.getName() );
	}

	public static String extractExtension( String pFileName ) {
		// A null or empty name gives an empty string. Otherwise the result is the text after the
		// last dot, lower-cased with the fixed English locale: "Photo.Backup.JPG" gives "jpg",
		// "archive." gives "" and a name without a dot gives "".
		if ( TextUtils.isEmpty( pFileName ) )
			return "";
		int aDotPosition = pFileName.lastIndexOf( "." );
		if ( aDotPosition == -1 )
			return "";
		return pFileName.substring( aDotPosition + 1 ).toLowerCase( getLocale() );
	}

	public static int copyStream( InputStream pStream, OutputStream pBuffer ) throws IOException {
		// Copies in 2 KB chunks until read returns -1 and returns the total byte count. The
		// finally block closes both streams the caller passed in, so the output cannot take more
		// data after this call.
		int aBufferSize = 1024 * 2;
		byte[] aBytes = new byte[ aBufferSize ];
		int aTotalBytes = 0;
		BufferedInputStream aSourceStream = new BufferedInputStream( pStream, aBufferSize );
		BufferedOutputStream aOutputStream = new BufferedOutputStream( pBuffer, aBufferSize );
		try {
			while ( true ) {
				int aByteCount = aSourceStream.read( aBytes, 0, aBufferSize );
				if ( aByteCount == -1 )
					break;
				aOutputStream.write( aBytes, 0, aByteCount );
				aTotalBytes += aByteCount;
			}
		}
		finally {
			// Each close is guarded on its own, so an error while closing the output still lets
			// the input be closed.
			try {
				// Closing the buffered output first flushes any bytes still held in its buffer and
				// then closes the caller's stream.
				aOutputStream.close();
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
			try {
				aSourceStream.close();
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		aOutputStream.flush();
		try {
			aSourceStream.close();
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		return aTotalBytes;
	}

	public static Bitmap drawableToBitmap( Drawable pDrawable, boolean pResizeBitmap ) {
		// A BitmapDrawable hands back its own bitmap unless resizing is asked for; any other
		// drawable is drawn onto a new ARGB_8888 bitmap of its intrinsic size. When pResizeBitmap
		// is set, both paths end in a 200 by 200 bitmap that is stretched without keeping the
		// aspect ratio.
		if ( pDrawable == null )
			return null;
		Bitmap aOut = null;
		logDebug( "convertDrawableToBitmap : withCompress - " + pResizeBitmap );
		if ( pDrawable instanceof BitmapDrawable ) {
			aOut = ( (BitmapDrawable)pDrawable ).getBitmap();
			if ( pResizeBitmap ) {
				aOut = Bitmap.createScaledBitmap( aOut, 200, 200, false );
			}
			return aOut;
		}
		// A drawable with no intrinsic size reports -1, which createBitmap rejects with
		// IllegalArgumentException.
		aOut = Bitmap.createBitmap( pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
		Canvas aCanvas = new Canvas( aOut );
		// The bounds must cover the canvas, because draw() paints into the drawable's current
		// bounds, which may be empty.
		pDrawable.setBounds( 0, 0, aCanvas.getWidth(), aCanvas.getHeight() );
		pDrawable.draw( aCanvas );

		if ( pResizeBitmap ) {
			aOut = Bitmap.createScaledBitmap( aOut, 200, 200, false );
		}
		return aOut;
	}

	public static boolean hasNoMediaMarker( File pFile ) {

		// Any path segment that starts with a dot counts as hidden, so /sdcard/.thumbs/a.jpg
		// returns true without touching the disk.
		if ( pFile.getAbsolutePath().indexOf( File.separator + "." ) != -1 )
			return true;
		if ( pFile.getParentFile() != null ) {
			// Otherwise a .nomedia file in the same directory marks the file. listFiles returns
			// null when the parent cannot be listed, and that counts as no marker.
			File[] aMarkerFiles = pFile.getParentFile().listFiles( new NoMediaFilter() );
			if ( aMarkerFiles != null && aMarkerFiles.length > 0 )
				return true;
		}
		return false;
	}

	public static AlertDialog.Builder createAlertDialog( Activity pContext, String pTitle, String pMessage, boolean pShouldAllowCancel,
			String pPostivieButtonTitle, final DialogInterface.OnClickListener pPositiveButtonListener, String pNegativeButtonTitle,
			final DialogInterface.OnClickListener pNegativeButtonListener ) {

		// Returns the builder without showing it, so callers can add more before calling show(). A
		// button is added only when its title is not empty, and the wrapper listeners allow a null
		// listener; clicking such a button still dismisses the dialog.
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder( pContext, R.style.AlertDialogTheme );
		aDialogBuilder.setTitle( pTitle );
		aDialogBuilder.setMessage( pMessage );
		aDialogBuilder.setCancelable( pShouldAllowCancel );
		if ( !TextUtils.isEmpty( pPostivieButtonTitle ) )
			aDialogBuilder.setPositiveButton( pPostivieButtonTitle, new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( pPositiveButtonListener != null )
						pPositiveButtonListener.onClick( dialog, which );
				}
			} );
		if ( !TextUtils.isEmpty( pNegativeButtonTitle ) )
			aDialogBuilder.setNegativeButton( pNegativeButtonTitle, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( pNegativeButtonListener != null )
						pNegativeButtonListener.onClick( dialog, which );
				}
			} );
		return aDialogBuilder;
	}

	public static String formatFileSize( long pFileSizeInBytes ) {
		// Zero or negative sizes give an empty string. Values under 1024 KB are shown in KB and
		// larger ones in MB, with at most two decimals: 1536 bytes gives "1.5 KB" and 5,242,880
		// bytes gives "5 MB". The decimal separator follows the default locale.
		if ( pFileSizeInBytes <= 0 )
			return "";
		DecimalFormat aNewFormater = new DecimalFormat( "#.##" );
		double aFileSizeInKilos = pFileSizeInBytes / 1024d;
		if ( aFileSizeInKilos < 1024 ) {
			return aNewFormater.format( aFileSizeInKilos ) + " KB";
		}
		return aNewFormater.format( aFileSizeInKilos / 1024d ) + " MB";
	}

	public static String formatGigabytes( long pBytes ) {
		DecimalFormat aFormatter = new DecimalFormat( "#.##" );
		// Divides by 2^30 and adds no unit, so 1,610,612,736 bytes gives "1.5".
		return aFormatter.format( pBytes / 1073741824d );
	}

	/**
	 * Resolves a file path for the uri; when none is found, its content is copied into the cache directory
	 */
	@TargetApi ( Build.VERSION_CODES.KITKAT )
	public static String getPathFromUri( Context pContext, Uri pUri ) {

		String returnFilePath = null;
		try {
			// Document Uris from the three system providers are resolved by their authority. Other
			// content Uris are queried for their _data column, and file Uris use their path
			// directly.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri( pContext, pUri ) ) {
				if ( isExternalStorageDocument( pUri ) ) {
					String docId = DocumentsContract.getDocumentId( pUri );
					// External storage ids look like "primary:DCIM/a.jpg". Only the primary volume
					// is mapped, to the external storage root plus the part after the colon, so
					// other volumes fall through to the copy below. An id without a colon throws
					// inside the try, and the method then returns null.
					String[] split = docId.split( ":" );
					String type = split[ 0 ];
					if ( "primary".equalsIgnoreCase( type ) ) {
						returnFilePath = Environment.getExternalStorageDirectory() + "/" + split[ 1 ];
					}
				}
				else if ( isDownloadsDocument( pUri ) ) {
					String id = DocumentsContract.getDocumentId( pUri );
					// Ids such as "msf:42" or "raw:/storage/..." are no row numbers; the copy below serves them
					if ( TextUtils.isDigitsOnly( id ) ) {
						Uri contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ), Long.valueOf( id ) );
						returnFilePath = getDataColumn( pContext, contentUri, null, null );
					}
				}
				else if ( isMediaDocument( pUri ) ) {
					String docId = DocumentsContract.getDocumentId( pUri );
					// Media ids look like "image:1234": the prefix picks the MediaStore table and
					// the number after the colon is the _id matched by the selection.
					String[] split = docId.split( ":" );
					String type = split[ 0 ];

					Uri contentUri = null;
					if ( "image".equals( type ) ) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					}
					else if ( "video".equals( type ) ) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					}
					else if ( "audio".equals( type ) ) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}

					String selection = "_id=?";
					String[] selectionArgs = new String[] { DocumentsContract.getDocumentId( pUri ).split( ":" )[ 1 ] };

					returnFilePath = getDataColumn( pContext, contentUri, selection, selectionArgs );
				}
			}
			else if ( "content".equalsIgnoreCase( pUri.getScheme() ) ) {
				returnFilePath = getDataColumn( pContext, pUri, null, null );
			}
			else if ( "file".equalsIgnoreCase( pUri.getScheme() ) ) {
				returnFilePath = pUri.getPath();
			}
			logDebug( "returnFilePath : " + returnFilePath );
			// A non-empty path from any branch is returned as it is; the content is copied only
			// when no path was found.
			if ( !TextUtils.isEmpty( returnFilePath ) )
				return returnFilePath;
			try {

				final String aFileName = getFileNameFromUri( pUri );
				logDebug( "fileNameFromSharedUri : " + aFileName );
				if ( TextUtils.isEmpty( aFileName ) )
					return null;
				String aFileNameWithExtension = aFileName;
				// A name without a dot gets ".png", so extractExtension reports png for the cached
				// copy.
				if ( aFileName.indexOf( "." ) == -1 )
					aFileNameWithExtension = aFileName + ".png";
				File aCacheFile = new File( FileSystem.getCacheDirectory( pContext ), aFileNameWithExtension );
				// If the copy succeeds, the cache file's absolute path is the result; if it fails,
				// null is returned.
				boolean aFailed = !copyUriToFile( pContext, pUri, aCacheFile );
				if ( aFailed ) {
					logDebug( "copy final status is false" );
				}
				else
					returnFilePath = aCacheFile.getAbsolutePath();
				if ( aFailed )
					return null;
			}
			catch ( Exception e ) {
				e.printStackTrace();
				return null;
			}

		}
		catch ( Exception e ) {
			// Any exception from the lookup branches ends up here, and the method returns whatever
			// path was already set, which is normally null.
			e.printStackTrace();
		}
		return returnFilePath;
	}

	public static String getFileNameFromUri( Uri pUri ) {
		if ( pUri == null )
			return null;
		String path = pUri.getPath();
		int lastSlash = path.lastIndexOf( '/' );

		if ( lastSlash != -1 )
			return path.substring( lastSlash + 1 );
		else
			return null;
	}

	public static String getFileNameWithoutExtension( File pFile ) {
		return removeExtension( pFile.getName() );
	}

	public static String removeExtension( String pName ) {
		// Strips from the last dot: "a.tar.gz" gives "a.tar", ".nomedia" gives "" and a name
		// without a dot comes back unchanged.
		int aDotPosition = pName.lastIndexOf( "." );
		if ( aDotPosition == -1 )
			return pName;
		return pName.substring( 0, aDotPosition );
	}

	/**
	 * Use this function to reduce title or any text size with .. If size is too long
	 */
	public static String ellipsize( String pString, final int pMaxLength ) {
		// A string longer than pMaxLength keeps pMaxLength - 3 characters plus two dots, so the
		// result is one character shorter than the limit: "abcdefghij" with 8 gives "abcde.." (7
		// characters). When the string is longer than the limit, the limit must be at least 3, or
		// substring throws.
		if ( pString.length() > pMaxLength ) {
			pString = pString.substring( 0, pMaxLength - 3 ) + "..";
		}
		return pString;
	}

	public static String colorDrawableToString( ColorDrawable pColorDrawable ) {
		int aColorInt = pColorDrawable.getColor();
		// Red, green and blue come from the packed color, and alpha comes from getAlpha as a value
		// from 0 to 255, so opaque red prints "rgba( 255, 0, 0, 255 )".
		return "rgba( " + getRed( aColorInt ) + ", " + getGreen( aColorInt ) + ", " + getBlue( aColorInt ) + ", " + pColorDrawable.getAlpha() + " )";
	}

	public static Locale getLocale() {
		// A fixed English locale keeps lower-casing independent of the device language, so "GIF"
		// becomes "gif" even on a device set to Turkish.
		return Locale.ENGLISH;
	}

	public static void openWhatsApp( Context pContext ) {

		try {
			// getLaunchIntentForPackage returns null when the package is not installed. The
			// NullPointerException that follows, like any other failure to launch, is swallowed,
			// and nothing happens.
			Intent aWhatsappIntent = pContext.getPackageManager().getLaunchIntentForPackage( "com.whatsapp" );
			aWhatsappIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			pContext.startActivity( aWhatsappIntent );
		}
		catch ( Exception pExp ) {

		}
	}

	public static void removePreference( Context pContext, final String pKey ) {
		// Unlike the other helpers, this one does not replace a null context with the application
		// context. commit() writes to disk on the calling thread before it returns.
		PreferenceManager.getDefaultSharedPreferences( pContext ).edit().remove( pKey ).commit();
	}

	/**
	 * Save the given value (int) for the key to the preferences.
	 * 
	 * @param pKey
	 * @param pValue
	 */
	public static void setIntPreference( Context pContext, final String pKey, final int pValue ) {
		// Each setter here uses commit(), so the call blocks until the value is stored.
		PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).edit().putInt( pKey, pValue ).commit();
	}

	public static void setLongPreference( Context pContext, final String pKey, final long pValue ) {
		PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).edit().putLong( pKey, pValue ).commit();
	}

	public static void setBooleanPreference( Context pContext, final String pKey, final Boolean pValue ) {
		// pValue is unboxed for putBoolean, so a null value throws NullPointerException.
		PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).edit().putBoolean( pKey, pValue )
				.commit();
	}

	/**
	 * Saves the string as a preference with the key <code>pKey</code>
	 * 
	 * @param pContext
	 * @param pKey
	 * @param pValue
	 */
	public static void setStringPreference( Context pContext, final String pKey, final String pValue ) {
		PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).edit().putString( pKey, pValue )
				.commit();
	}

	public static int getIntPreference( Context pContext, final String pKey, final int pDefaultValue ) {
		return PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).getInt( pKey, pDefaultValue );
	}

	public static long getLongPreference( Context pContext, final String pKey, final long pDefaultValue ) {
		// The fallback runs only when a non-long value is already stored, so an int 7 is returned
		// as 7L. A value that is neither long nor int makes the second lookup throw
		// ClassCastException to the caller.
		if ( pContext == null )
			pContext = FbbApplication.getAppContext();
		try {
			return PreferenceManager.getDefaultSharedPreferences( pContext ).getLong( pKey, pDefaultValue );
		}
		catch ( ClassCastException e ) {
			// the value may have been stored as an int
			return PreferenceManager.getDefaultSharedPreferences( pContext ).getInt( pKey, (int)pDefaultValue );
		}
	}

	public static Boolean getBooleanPreference( Context pContext, final String pKey, final Boolean pDefaultValue ) {
		// The Boolean default is unboxed for getBoolean, so a null default throws
		// NullPointerException.
		return PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).getBoolean( pKey, pDefaultValue );
	}

	public static String getStringPreference( Context pContext, final String pKey, final String pDefaultValue ) {
		return PreferenceManager.getDefaultSharedPreferences( pContext == null ? FbbApplication.getAppContext() : pContext ).getString( pKey, pDefaultValue );
	}

	public static void shareImage( final Context pContext, final String pImagePath, final String pProvider, final boolean pNewTask,
			final boolean pShareFromWhatsApp ) {
		try {
			Intent aShareIntent = new Intent();
			aShareIntent.setAction( Intent.ACTION_SEND );

			File aFile = new File( pImagePath );
			// The file is exposed through the FileProvider registered under the app package id
			// plus ".provider". The file must lie inside a root that this provider declares, or
			// getUriForFile throws IllegalArgumentException, which is reported like every other
			// failure here.
			Uri aUri = FileProvider.getUriForFile( pContext, AppConfig.packageId + ".provider", aFile );
			aShareIntent.putExtra( Intent.EXTRA_STREAM, aUri );
			aShareIntent.setType( "image/jpeg" );
			// With pShareFromWhatsApp set, the intent goes straight to that package without a
			// chooser, and the launch fails if the package is not installed. Otherwise pProvider
			// is used as the chooser's title.
			if ( pShareFromWhatsApp ) {
				aShareIntent.setPackage( "com.whatsapp" );
				// FLAG_ACTIVITY_NEW_TASK is needed when pContext is not an Activity; without it
				// startActivity throws.
				if ( pNewTask )
					aShareIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				pContext.startActivity( aShareIntent );
			}
			else {
				Intent chooser = Intent.createChooser( aShareIntent, pProvider );
				if ( pNewTask )
					chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				pContext.startActivity( chooser );
			}
		}
		catch ( Exception pExp ) {
			ExceptionReporter.logException( pContext, pExp, "Error showing Native Sharing Image Menu :- " + pShareFromWhatsApp );
		}
	}

	public static void shareText( final Context pSharedContext, final String pShareText, final String pProvider, final boolean pNewTask,
			final boolean pShareFromWhatsApp ) {
		try {
			Intent aShareIntent = new Intent();
			aShareIntent.setAction( Intent.ACTION_SEND );

			// The routing is the same as in shareImage, but plain text goes in EXTRA_TEXT and
			// needs no FileProvider.
			aShareIntent.putExtra( Intent.EXTRA_TEXT, pShareText );
			aShareIntent.setType( "text/plain" );
			if ( pShareFromWhatsApp ) {
				aShareIntent.setPackage( "com.whatsapp" );
				if ( pNewTask )
					aShareIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				pSharedContext.startActivity( aShareIntent );
			}
			else {
				Intent chooser = Intent.createChooser( aShareIntent, pProvider );
				if ( pNewTask )
					chooser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				pSharedContext.startActivity( chooser );
			}
		}
		catch ( Exception pExp ) {
			ExceptionReporter.logException( pSharedContext, pExp, "Error showing Native Sharing Menu :- " + pShareFromWhatsApp );
		}
	}

	public static void saveBitmap( File pFile, Bitmap pBitmap, Bitmap.CompressFormat pCompressionFormat, int pQuality ) throws IOException {
		FileOutputStream aFileOutputStream = null;
		// The file is created, or truncated if it exists. pQuality runs from 0 to 100 and is
		// ignored by lossless formats such as PNG.
		aFileOutputStream = new FileOutputStream( pFile );
		pBitmap.compress( pCompressionFormat, pQuality, aFileOutputStream );
		aFileOutputStream.close();
	}

	/**
	 * trim string if length is long
	 * 
	 * @param pFileName
	 * @return
	 */
	public static String shortenFileName( String pFileName ) {
		// Same as ellipsizeFileName with a limit of 21: a name longer than 21 characters before
		// its extension becomes 18 characters plus "..", and the extension is dropped.
		return ellipsizeFileName( pFileName, 21 );
	}

	/**
	 * Removes the extension and truncates the name if it is long
	 * 
	 * @param pFileName
	 * @param maxLength
	 * @return
	 */
	public static String ellipsizeFileName( String pFileName, int maxLength ) {
		// Only names that contain a dot are changed: "report_final_version.pdf" with 10 gives
		// "report_..". A name without a dot comes back whole, even when it is longer than
		// maxLength.
		int dotPosition = pFileName.lastIndexOf( '.' );
		if ( dotPosition != -1 ) {
			String name = pFileName.substring( 0, dotPosition );

			name = ellipsize( name, maxLength );
			return name;
		}
		return pFileName;
	}

	public static void runGarbageCollection() {
		try {
			// System.gc() is only a request, and the runtime may ignore it.
			System.gc();
		}
		catch ( Error e ) {
		}
		catch ( Exception pExp ) {
		}
		logDebug( "Triggered GC " );
	}

	public static void showShortToast( Context pContext, String pText ) {
		showToast( pContext, pText, Toast.LENGTH_SHORT );
	}

	public static void logEvent( String pTag, String... pString ) {

	}

	public static void showLongToast( Context pContext, String pText ) {
		showToast( pContext, pText, Toast.LENGTH_LONG );
	}

	public static void showToast( Context pContext, String pMessage, int pDuration ) {

		// A null context falls back to the application context. If makeText or show throws, for
		// example on a thread without a Looper, the exception is printed and no toast appears.
		Context aContext = pContext == null ? FbbApplication.getAppContext() : pContext;

		try {
			logEvent( "Showing_Toast", pMessage );
			Toast.makeText( aContext, pMessage, pDuration ).show();
		}
		catch ( Exception pE ) {
			pE.printStackTrace();
		}

	}

	private static String getDataColumn( Context context, Uri uri, String selection, String[] selectionArgs ) {
		Cursor cursor = null;
		// Only the _data column is requested, and its value is read from the first row; a null or
		// empty cursor gives null. getColumnIndexOrThrow throws IllegalArgumentException when the
		// provider lacks that column, and getPathFromUri catches it.
		final String column = "_data";
		final String[] projection = { column };

		try {
			cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );
			if ( cursor != null && cursor.moveToFirst() ) {
				final int column_index = cursor.getColumnIndexOrThrow( column );
				return cursor.getString( column_index );
			}
		}
		finally {
			// The finally block closes the cursor on every path, including the early return above.
			if ( cursor != null )
				cursor.close();
		}
		return null;
	}

	public static boolean copyUriToFile( Context pContext, Uri pUri, File pFile ) {
		try {
			// Returns false when the resolver gives no stream or when anything throws, such as
			// FileNotFoundException for a missing document. copyStream already closes both
			// streams.
			InputStream aInputStream = pContext.getContentResolver().openInputStream( pUri );
			if ( aInputStream == null )
				return false;
			OutputStream aOutputStream = new FileOutputStream( pFile );
			copyStream( aInputStream, aOutputStream );
			aInputStream.close();
			aOutputStream.close();
			return true;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isDownloadsDocument( Uri pUri ) {
		// Each of these three checks compares only the Uri's authority with a system document
		// provider's fixed name.
		return "com.android.providers.downloads.documents".equals( pUri.getAuthority() );
	}

	private static boolean isMediaDocument( Uri pUri ) {
		return "com.android.providers.media.documents".equals( pUri.getAuthority() );
	}

	private static boolean isExternalStorageDocument( Uri pUri ) {
		return "com.android.externalstorage.documents".equals( pUri.getAuthority() );
	}

	public static boolean writeStringToFile( String pOutputPath, String pContent ) {
		boolean aResult = true;
		try {
			// FileWriter creates or truncates the file and uses the platform default charset,
			// which is UTF-8 on Android. Only an IOException makes the result false.
			FileWriter aFileWriter = new FileWriter( pOutputPath );
			aFileWriter.write( pContent );
			aFileWriter.flush();
			aFileWriter.close();
		}
		catch ( IOException pIOE ) {
			logDebug( "createAndSaveFile failed : " + pOutputPath );
			pIOE.printStackTrace();
			aResult = false;
		}
		return aResult;
	}

	public static int getGreen( int pColorAsInt ) {
		// Bits 8 to 15: 0xFF336699 gives 0x66, which is 102.
		return pColorAsInt >> 8 & 0xFF;
	}

	public static int getBlue( int pColorAsInt ) {
		// The low 8 bits: 0xFF336699 gives 0x99, which is 153.
		return pColorAsInt >> 0 & 0xFF;
	}

	public static void openDeveloperSettings( Context pContext ) {
		try {
			// This is the action string of Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS.
			// NEW_TASK lets a context that is not an Activity start it, and a missing settings
			// screen is caught.
			Intent intent = new Intent( "android.settings.APPLICATION_DEVELOPMENT_SETTINGS" );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			pContext.startActivity( intent );
		}
		catch ( Exception pExp ) {
			pExp.printStackTrace();
		}
	}

	public static String readFileToString( File pFile ) {
		String result = null;

		try {
			InputStream is = new FileInputStream( pFile );
			// For a FileInputStream, available() reports the bytes left in the file, which sizes
			// the buffer for a single read. The bytes are decoded as UTF-8, and any IOException,
			// including a missing file, leaves the result null.
			int size = is.available();

			byte[] buffer = new byte[ size ];

			is.read( buffer );

			is.close();
			result = new String( buffer, "UTF-8" );
		}
		catch ( IOException pE ) {
			pE.printStackTrace();
		}
		return result;
	}

	public static void logDebug( String LogText ) {
	}

	public static boolean isPackageInstalled( Context context, String packagename ) {
		try {
			// getApplicationInfo throws NameNotFoundException for an unknown package, which maps
			// to false.
			context.getPackageManager().getApplicationInfo( packagename, 0 );
			return true;
		}
		catch ( PackageManager.NameNotFoundException e ) {
			return false;
		}
	}

	public static void writeLog( String pLogLevel, String pLogMessage ) {

		// Nothing is written while FileSystem.logFilePath is null. Otherwise each entry, headed by
		// the current date and the level, for example "[ERROR]", is appended because FileWriter is
		// opened in append mode.
		if ( FileSystem.logFilePath != null ) {
			try {
				String aLogEntryTitle = "\n @===@ " + new Date().toString() + " [" + pLogLevel + "] ======== \n" + pLogMessage + " \n\n ";

				try {

					FileWriter aLogFileWriter = new FileWriter( FileSystem.logFilePath, true );
					aLogFileWriter.write( aLogEntryTitle );

					aLogFileWriter.flush();
					aLogFileWriter.close();

				}
				catch ( IOException e ) {
					e.printStackTrace();
				}

			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	public static void openUrl( Context pContext, String pUrl ) {
		Intent aDetailsActivity = new Intent( Intent.ACTION_VIEW, Uri.parse( pUrl ) );
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the viewer out of the back stack and the
		// recents list. If no app handles the URL, startActivity throws ActivityNotFoundException
		// to the caller.
		aDetailsActivity.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
		pContext.startActivity( aDetailsActivity );
	}

	public static String readAssetToString( Context pContext, String pFileName ) {
		String result = null;

		try {
			// The file name is relative to the assets root, and the content is decoded as UTF-8. A
			// missing asset, or any other IOException, gives null.
			InputStream is = pContext.getAssets().open( pFileName );
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[ size ];
			is.read( buffer );
			is.close();
			result = new String( buffer, "UTF-8" );
		}
		catch ( IOException pE ) {
			pE.printStackTrace();
		}

		return result;
	}

	public static void openPlayStoreListing( Context pContext, String pAppPackageName ) {
		Intent aAboutApp = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + pAppPackageName ) );
		aAboutApp.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
		pContext.startActivity( aAboutApp );
		// The flag is stored only after startActivity returns, so a launch that throws leaves it
		// unset.
		setBooleanPreference( pContext, "IS_GOOGLE_PLAY_LISTING_OPENED", true );
	}

	public static boolean isAlwaysFinishActivitiesEnabled( Context pContext ) {
		// The developer option is read from Settings.System, where 1 means enabled. A missing
		// value defaults to 0, and any exception also returns false.
		int aOptionValue = 0;
		try {
			aOptionValue = Settings.System.getInt( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? pContext.getContentResolver() : pContext.getContentResolver(), "always_finish_activities",
					0 );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
		return aOptionValue == 1;
	}
}
