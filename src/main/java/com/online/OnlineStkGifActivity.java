/*
 * Shows a searchable grid of online sticker packs and opens a download screen for the one tapped.
 * onCreate reads a saved token, picks folder names when the content type is "sticker", and starts
 * StickerLoadTask only if a connection is present. That task calls fetchStickers on a worker
 * thread and hands the result to the adapter on the UI thread. A tap stores the item in
 * AppConfig.selectedSticker before starting StkDownloadActivity with request code 1000, and that
 * screen reads its pack from that shared field. Typing filters the adapter with a lower-cased
 * query.
 */
package com.online;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivik.wasticker.R;
import com.elrivik.wasticker.config.AppConfig;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("NewApi")
public class OnlineStkGifActivity extends Activity {
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	ImageView searchIcon;
	EditText searchBox;
	GridView stickerGrid;
	ImageButton backButton;
	OnlineStickerAdapter adapter;

	/**
	 * The adapter is built over the first, empty list; the loaded list reaches the grid only
	 * through setItems.
	 */
	ArrayList<StickerItem> stickers;
	public boolean busy = false;
	TextView statusText, headerText;
	/**
	 * These stay null unless AppConfig.contentType is "sticker", since no other type sets them.
	 */
	String tokenId, storeType, workFolder, contentFolder, thumbFolder,
			zipFolder;
	int selectedPosition = 0;

	/**
	 * Runs on StickerLoadTask's worker thread with the token and the folder names set in onCreate,
	 * so it must not run before onCreate.
	 */
	public ArrayList<StickerItem> fetchStickers() {
		StickerPackFetcher packFetcher = new StickerPackFetcher();
		return packFetcher.fetchPacks(OnlineStkGifActivity.this, tokenId,
				zipFolder, thumbFolder, contentFolder, workFolder);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the code used when a grid tap starts StkDownloadActivity; the search is cleared
		// for any result, and RESULT_OK is passed on to this screen's own caller.
		if (requestCode == 1000) {
			searchBox.setText("");
			if (resultCode == RESULT_OK) {
				this.setResult(RESULT_OK);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only hides an open search box; a later press, with the box gone,
		// closes the screen.
		searchBox.setText("");
		if (searchBox.getVisibility() == View.VISIBLE) {
			searchBox.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_online_stk_gif);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		busy = false;

		prefs = OnlineStkGifActivity.this.getSharedPreferences(
				AppConfig.prefsName, MODE_PRIVATE);
		prefsEditor = prefs.edit();
		tokenId = prefs.getString("tokenid", "");

		searchIcon = (ImageView) findViewById(R.id.ivsearch);
		searchBox = (EditText) findViewById(R.id.tvsearch);

		backButton = (ImageButton) findViewById(R.id.button1_online);
		stickerGrid = (GridView) findViewById(R.id.gvonlinestk);
		statusText = (TextView) findViewById(R.id.textView1);
		headerText = (TextView) findViewById(R.id.textHeader);

		if (AppConfig.contentType.equals("sticker")) {
			headerText.setText("Sticker Store");
			storeType = "stknm";

			thumbFolder = AppConstants.thumbFolderName;
			zipFolder = AppConstants.zipFolderName;
			contentFolder = AppConstants.contentFolderName;
			workFolder = AppConstants.workFolderName;
		}

		stickers = new ArrayList<StickerItem>();
		adapter = new OnlineStickerAdapter(getApplicationContext(), stickers);
		stickerGrid.setAdapter(adapter);

		// Without a connection the load never starts, so the grid stays empty under the message.
		if (!AppConfig.checkInternet()) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("Please Connect to Internet");
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			new StickerLoadTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			new StickerLoadTask().execute((Void[]) null);
		}

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OnlineStkGifActivity.this.onBackPressed();
			}
		});

		stickerGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				selectedPosition = position;
				// The download screen reads this shared field rather than an Intent extra, so it
				// has to be set before the activity starts.
				AppConfig.selectedSticker = (StickerItem) parent
						.getItemAtPosition(position);
				Intent download = new Intent(OnlineStkGifActivity.this,
						StkDownloadActivity.class);
				startActivityForResult(download, 1000);

				searchBox.setVisibility(View.GONE);
			}

		});

		searchIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchBox.setText("");
				searchBox.setVisibility(View.VISIBLE);
				searchBox.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		});

		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering waits until the load has produced items; text typed before that does
				// not filter anything.
				if (stickers.size() > 0) {
					adapter.getFilter().filter(
							searchBox.getText().toString()
									.toLowerCase(Locale.getDefault()));
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@SuppressWarnings("rawtypes")
	public class StickerLoadTask extends AsyncTask {

		@SuppressWarnings("unchecked")
		protected Void loadStickers(Void... params) {
			// Reassigns the activity's list from the worker thread; the UI thread uses it only in
			// onPostExecute.
			stickers = fetchStickers();
			return null;
		}

		@SuppressWarnings("unused")
		protected void showStickers(Void result) {
			statusText.setVisibility(View.GONE);
			if (stickers.size() > 0 && stickers != null) {
				adapter.setItems(stickers);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			statusText.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			return loadStickers((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showStickers((Void) result);
		}

	}

}
