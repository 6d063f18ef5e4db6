/*
 * Process-wide holder of clip art categories, built once by getInstance from the bundled
 * configuration.json asset and backed by clip art files extracted to storage on first use. The
 * constructor parses the configuration before it checks the extraction directory. Callers read the
 * list through getClipArts, getClipArtById or the getLatestClipArts listener.
 */
package com.elrivik.image_editor.cache;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.ClipArtCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClipArtManager {

	public Context context;

	ArrayList<ClipArtCategory> clipArts;
	public static ClipArtManager instance = null;
	public static boolean initialized = false;

	private ClipArtManager(Context context) {

		// Keeps the application context so the singleton does not hold on to an Activity.
		if (context instanceof Activity)
			context = context.getApplicationContext();
		this.context = context;

		clipArts = new ArrayList<>();

		clipArts.addAll(loadConfiguration());

		extractAssetsIfNeeded();

	}

	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static ClipArtManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new ClipArtManager(context);

		return instance;
	}

	private ArrayList<ClipArtCategory> parseClipArts(JSONArray jsonArray) {
		ArrayList<ClipArtCategory> clipArtCategories = new ArrayList<>();

		// A malformed entry is logged and skipped, so one bad category does not drop the others.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject clipArtJson = jsonArray.getJSONObject(i);
				ClipArtCategory category =
						ClipArtCategory.fromJson(clipArtJson);

				clipArtCategories.add(category);
			} catch (JSONException jExp) {
				jExp.printStackTrace();
			}
		}
		return clipArtCategories;
	}

	private ArrayList<ClipArtCategory> loadConfiguration() {
		// Read and parse config at loading time

		String configJson = Utils
				.readAssetToString(context, "editor" +
						File.separator + "clipArts" + File.separator + "configuration.json");
		// The raw configuration text is saved to preferences before parsing, even if it then fails
		// to parse.
		Utils.setStringPreference(context, "CLIP_ART_CATEGORIES_JSON_SHARED_PREFS", configJson);
		try {
			JSONArray configData = new JSONArray(configJson);
			return parseClipArts(configData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached when the text is not a JSON array, which gives an empty category list.
		return new ArrayList<>();
	}

	/**
	 * Linear scan that returns the first category with that id, or null when none matches.
	 */
	public ClipArtCategory getClipArtById(long id) {
		for (ClipArtCategory pc : clipArts) {
			if (pc.getId() == id) {
				return pc;
			}
		}
		return null;
	}

	public ArrayList<ClipArtCategory> getClipArts() {

		return clipArts;
	}

	public void logMessage(String message) {
		Utils.logEvent(getClass().getSimpleName(), new String[]{message});
	}

	/**
	 * The listener gets the loaded clip arts, whether or not a check happened within the last 24
	 * hours and whatever skipCheck is.
	 */
	public void getLatestClipArts(boolean skipCheck, ClipArtsListener listener) {

		// This check only logs; no refresh follows from it.
		if (!skipCheck) {
			if (isClipArtsCheckedRecently()) {
				logMessage("getLatestClipArtDataFromServer: Checked already true");
			}
		}
		listener.onClipArtsLoaded(clipArts);
	}

	protected boolean extractAssetsIfNeeded() {

		String[] clipArtsInDirectory =
				FileSystem.getClipArtsDirectory().list();
		// list returns null when the directory is missing or unreadable. Either that or an empty
		// directory triggers extraction, and the true result reports that extraction ran.
		if (clipArtsInDirectory == null || clipArtsInDirectory.length == 0) {

			FileSystem.extractClipArtsFromAssets(context);
			return true;
		}
		return false;
	}

	/**
	 * Example: a timestamp from 23 hours ago is within DAY_IN_MILLIS and gives true, while one
	 * from 25 hours ago gives false.
	 */
	public boolean isClipArtsCheckedRecently() {
		long timeStamp = Utils.getLongPreference(context,
				"LATEST_CLIP_ARTS_VERSION_LAST_CHECKED_AT",
				0L);
		// A stored 0 means the check never happened.
		return timeStamp != 0 && new Date().getTime() - timeStamp <= DateUtils.DAY_IN_MILLIS;
	}

	public interface ClipArtsListener {
	 void onClipArtsLoaded(ArrayList<ClipArtCategory> clipArtCategories);
	}
}
