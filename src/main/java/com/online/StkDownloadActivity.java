/*
 * Shows preview images for the pack in AppConfig.selectedSticker and downloads it into the sticker
 * folder. On creation StickerListTask sets the icon and title, builds preview URLs and fills the
 * grid behind a modal dialog. The download button, when the pack's folder is absent and a
 * connection exists, starts PackDownloadTask for packUrl. On success that task chains
 * ZipDownloadTask for dataUrl into AppConfig.myWorksPath. That task in turn chains
 * ContentMergeTask, which appends the pack's icon.txt lines to contents.json and sets RESULT_OK.
 * Each download writes the shared zipFile, unpacks it with extractZip and drives the circular
 * progress overlay, which also blocks back presses while visible.
 */
package com.online;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StkDownloadActivity extends Activity {

	ImageView backButton, downloadButton, iconView;

	/**
	 * Created in StickerListTask.onPreExecute and dismissed both when the grid is filled and when
	 * a merge finishes.
	 */
	ProgressDialog progressDialog;
	GridView stickerGrid;
	TextView titleText, infoText;
	StickerPreviewAdapter adapter;
	/**
	 * zipFile is set by whichever download task is running; extractZip deletes it after unpacking
	 * and onCancelled deletes it on cancel.
	 */
	File zipFile, tempFile;
	CircleProgress progressView;
	ArrayList<String> fileList = new ArrayList<String>();
	RelativeLayout progressLayout;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public class ContentMergeTask extends AsyncTask {
		String folder;

		ContentMergeTask(String contentFolder) {
			folder = contentFolder;
		}

		protected Void doMerge(Void... params) {
			try {
				mergeContents(folder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void finishMerge(Void result) {

			super.onPostExecute(result);
			progressDialog.dismiss();

			setResult(RESULT_OK);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			return doMerge((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishMerge((Void) result);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public class ZipDownloadTask extends AsyncTask {

		String url;
		String folder;
		String folderName;
		boolean cancelled = false;

		public ZipDownloadTask(String fileUrl) {
			url = fileUrl;
			// For any other content type folder stays null.
			if (AppConfig.contentType.equals("sticker")) {
				folder = AppConfig.myWorksPath;
				folderName = "Stks";
			}
		}

		protected Boolean downloadZip(Void... params) {
			try {
				// Strips the extension: for ".../pack1.zip" fname is ".../pack1", and getName
				// below gives "pack1", so the file is saved as pack1.zip in folder. A URL with no
				// '.' makes substring throw, and the catch turns that into false.
				String fname = url.substring(0, url.lastIndexOf('.'));
				URL uri = new URL(url);
				URLConnection urlc = uri.openConnection();
				urlc.connect();
				// Used only as the divisor of the progress percentage.
				int fileSize = urlc.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + fileSize);

				InputStream input = new BufferedInputStream(uri.openStream());
				File extractDir = new File(folder);

				if (!extractDir.exists()) {
					extractDir.mkdirs();
				}

				File pFile = new File(fname);
				String dwnFile = pFile.getName();

				zipFile = new File(extractDir, dwnFile + ".zip");

				OutputStream output = new FileOutputStream(zipFile);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(new String[] { "" + (int) ((total * 100) / fileSize) });
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				if (!cancelled) {
					File sourceFile = new File(fname);
					// extractZip gets the directory with a trailing slash plus the bare archive
					// name, so it opens folder/pack1.zip.
					if (!extractZip(folder + "/", sourceFile.getName() + ".zip")) {
						return false;
					}
				}
			} catch (Exception e) {
				// A bad URL, an I/O error or a failed extract all report false, and no merge is
				// started.
				return false;
			}
			return true;
		}

		protected void onZipDownloaded(Boolean result) {
			super.onPostExecute(result);

			try {
				progressLayout.setVisibility(View.GONE);
				// The merge takes folderName from the shared selected item, not from this task's
				// URL.
				if (!cancelled && result) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						new ContentMergeTask(AppConfig.selectedSticker.folderName)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void[]) null);
					} else {
						new ContentMergeTask(AppConfig.selectedSticker.folderName)
								.execute((Void[]) null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Runs on the UI thread with the string the worker published, parsed back to an int for
		// the circle.
		protected void updateProgress(String... progress) {
			super.onProgressUpdate(progress);
			// setting progress percentage
			progressView.setProgress(Integer.parseInt(progress[0]));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			return downloadZip((Void[]) params);
		}

		@Override
		protected void onCancelled() {
			// when downloading is canceled, deleting the file that is
			// downloaded
			try {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				if (zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
			} catch (Exception e) {

			}
			cancelled = true;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onZipDownloaded((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			// Shows the overlay, which consumes taps and makes onBackPressed ignore the back key
			// until a result arrives.
			cancelled = false;
			progressLayout.setVisibility(View.VISIBLE);
			infoText.setText("Initializing Data...");
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// The worker publishes String arrays, so the raw Object[] is cast back to String[].
			updateProgress((String[]) values);
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public class PackDownloadTask extends AsyncTask {

		String url;
		String nextUrl;
		String folder;
		String folderName;
		boolean cancelled = false;

		public PackDownloadTask(String fileUrl, String nextData) {
			url = fileUrl;
			nextUrl = nextData;
			if (AppConfig.contentType.equals("sticker")) {
				// isDownloaded scans this same directory, so a pack unpacked here is later treated
				// as already downloaded.
				folder = AppConfig.stickerPath;
				folderName = "Stks";
			}
		}

		protected Boolean downloadPack(Void... params) {
			try {
				String fname = url.substring(0, url.lastIndexOf('.'));
				URL uri = new URL(url);
				URLConnection urlc = uri.openConnection();
				urlc.connect();
				int fileSize = urlc.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + fileSize);

				InputStream input = new BufferedInputStream(uri.openStream());
				File extractDir = new File(folder);

				if (!extractDir.exists()) {
					extractDir.mkdirs();
				}

				File pFile = new File(fname);
				String dwnFile = pFile.getName();

				zipFile = new File(extractDir, dwnFile + ".zip");

				OutputStream output = new FileOutputStream(zipFile);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress(new String[] { "" + (int) ((total * 100) / fileSize) });
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				if (!cancelled) {
					File sourceFile = new File(fname);
					if (!extractZip(folder + "/", sourceFile.getName() + ".zip")) {
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		protected void onPackDownloaded(Boolean result) {
			super.onPostExecute(result);

			try {
				progressLayout.setVisibility(View.GONE);
				// The second download starts only after this one succeeds; on failure the overlay
				// is hidden and no result is set.
				if (!cancelled && result) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						new ZipDownloadTask(nextUrl).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {
						new ZipDownloadTask(nextUrl).execute((Void[]) null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		protected void updateProgress(String... progress) {
			super.onProgressUpdate(progress);
			// setting progress percentage
			progressView.setProgress(Integer.parseInt(progress[0]));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			return downloadPack((Void[]) params);
		}

		@Override
		protected void onCancelled() {
			// when downloading is canceled, deleting the file that is
			// downloaded
			try {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				if (zipFile != null && zipFile.exists()) {
					zipFile.delete();
				}
			} catch (Exception e) {

			}
			cancelled = true;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPackDownloaded((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			cancelled = false;
			progressLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((String[]) values);
		}

	}

	@SuppressWarnings("resource")
	private boolean extractZip(String location, String zipName) {
		try {
			FileInputStream fin = new FileInputStream(location + zipName);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
					fin));
			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null) {

				String fname = ze.getName();
				File entryFile = resolveEntry(location, fname);
				// Entries that resolve outside location, such as "../x", are skipped.
				if (entryFile == null) {
					zin.closeEntry();
					continue;
				}

				if (ze.isDirectory()) {
					entryFile.mkdirs();
				} else {

					// A file entry whose parent directory does not already exist makes this throw,
					// and the whole extract returns false.
					FileOutputStream fout = new FileOutputStream(entryFile);

					byte[] buffer = new byte[1024];
					int len;

					while ((len = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}

					fout.close();
					zin.closeEntry();
				}
			}
			zipFile.delete();
			zin.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Canonicalizes both paths, which resolves "..", and keeps only targets strictly inside base.
	 * With base /a/b, "x/y.png" gives /a/b/x/y.png and is kept; "../c" gives /a/c and returns
	 * null. An entry equal to base also returns null because of the added separator.
	 */
	private static File resolveEntry(String location, String name)
			throws IOException {
		File base = new File(location).getCanonicalFile();
		File target = new File(location + name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return target;
	}

	/**
	 * Builds exactly ten URLs, s1.png to s10.png, under previewUrl, whatever the pack holds.
	 */
	public ArrayList<String> buildPreviewPaths(StickerItem sticker) {
		ArrayList<String> filePaths = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			String path = sticker.previewUrl + "/" + "s" + i + ".png";
			filePaths.add(path);
		}
		return filePaths;
	}

	/**
	 * Looks in stickerPath for an entry named exactly folderName; the directory is created first
	 * so that list has something to read.
	 */
	public boolean isDownloaded(String folderName) {
		String mainFolder = null;
		if (AppConfig.contentType.equals("sticker")) {
			mainFolder = AppConfig.stickerPath;
		}

		File check = new File(mainFolder);
		if (!check.exists()) {
			check.mkdirs();
		}

		String[] fileNames = check.list();
		boolean foundit = false;

		for (String n : fileNames) {
			if (n.equals(folderName)) {
				foundit = true;
			}
		}
		return foundit;
	}

	/**
	 * Treats contents.json as lines. It appends a comma to the third line from the end and inserts
	 * each icon.txt line just before the last two lines. It then rewrites the file with CRLF
	 * endings and deletes icon.txt.
	 */
	public void mergeContents(String folder) {
		try {
			List<String> holdList = new ArrayList<String>();
			// Sticker folder path
			File stickerFolder = new File(AppConfig.stickerPath);
			// Text File path
			File contentsFile = new File(stickerFolder + "/" + "contents.json");
			File icon = new File(AppConfig.stickerPath + "/" + folder,
					"icon.txt");
			BufferedReader br = null;
			BufferedReader br1 = null;
			BufferedWriter bw = null;
			try {
				br = new BufferedReader(new FileReader(contentsFile));

				br1 = new BufferedReader(new FileReader(icon));

				// your current file data will go to list
				String st, st1;

				while ((st = br.readLine()) != null) {
					holdList.add(st);
				}

				br.close();

				// add a comma to an end of an previous last line and update the
				// list item
				// item content is listItem and modified item saved to
				// tempListItem and set it into holdList
				String listItem = holdList.get(holdList.size() - 3).toString();
				String tempListItem = listItem + ",";
				holdList.set(holdList.size() - 3, tempListItem);

				// the picked pack's lines go in before the last two lines
				while ((st1 = br1.readLine()) != null) {
					// Inserting at size()-2 each time keeps icon lines in file order, each placed
					// before the same closing two lines.
					holdList.add(holdList.size() - 2, st1);
				}
				br1.close();
				// write into file from arraylist
				bw = new BufferedWriter(new FileWriter(contentsFile));

				for (int j = 0; j < holdList.size(); j++) {
					bw.write(holdList.get(j) + "\r\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				br.close();
				br1.close();
				bw.close();
				// after merging, delete icon.txt in the pack
				icon.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the progress overlay is visible, so a running download or extract
		// is not left by the back key.
		if (progressLayout.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_stk_download);

		backButton = (ImageView) findViewById(R.id.ivback);
		stickerGrid = (GridView) findViewById(R.id.gvdata);
		downloadButton = (ImageView) findViewById(R.id.ivdownload);
		iconView = (ImageView) findViewById(R.id.ivicon);
		titleText = (TextView) findViewById(R.id.txticon);
		infoText = (TextView) findViewById(R.id.txt_info);
		progressView = (CircleProgress) findViewById(R.id.pvdown);
		progressLayout = (RelativeLayout) findViewById(R.id.rlprogress);

		progressLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// swallows touches while the progress overlay is shown
			}
		});

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new StickerListTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new StickerListTask().execute((Void[]) null);
		}
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StkDownloadActivity.this.onBackPressed();
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StickerItem sticker = AppConfig.selectedSticker;
				// A pack counts as downloaded when stickerPath already has an entry with its
				// folderName.
				if (!isDownloaded(sticker.folderName)) {
					if (AppConfig.checkInternet()) {
						String url = sticker.packUrl;
						String nextUrl = sticker.dataUrl;

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new PackDownloadTask(url, nextUrl).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
						} else {
							new PackDownloadTask(url, nextUrl).execute((Void[]) null);
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"No Internet Connection Found", 2)
								.show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Already Downloaded..!", 2).show();
				}

			}
		});

	}

	@SuppressWarnings("rawtypes")
	public class StickerListTask extends AsyncTask {

		public StickerListTask() {
			Glide.with(getApplicationContext())
					.load(AppConfig.selectedSticker.iconUrl).placeholder(R.drawable.load_icon)
					.into(iconView);

			// Takes the text between the last underscore and the last dot of iconUrl and
			// capitalizes its first letter, so ".../icon_cats.png" gives "Cats".
			String iconFileName = AppConfig.selectedSticker.iconUrl.substring(
					AppConfig.selectedSticker.iconUrl.lastIndexOf("_") + 1,
					AppConfig.selectedSticker.iconUrl.lastIndexOf("."));
			String iconTitle = iconFileName.substring(0, 1).toUpperCase()
					+ iconFileName.substring(1);
			titleText.setText(iconTitle);

		}

		@SuppressWarnings("unused")
		protected Void loadFileNames(Void... params) {
			fileList = buildPreviewPaths(AppConfig.selectedSticker);
			return null;
		}

		@SuppressWarnings("unused")
		protected void showGrid(Void result) {
			// Built on the UI thread from the list the background step produced, then the loading
			// dialog is closed.
			adapter = new StickerPreviewAdapter(getApplicationContext(),
					fileList);
			stickerGrid.setAdapter(adapter);
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(StkDownloadActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			progressDialog.setTitle("Loading");
			progressDialog.setMessage("Please Wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			return loadFileNames((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showGrid((Void) result);
		}

	}

}
