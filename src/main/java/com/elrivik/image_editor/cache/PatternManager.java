package com.elrivik.image_editor.cache;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.elrivik.boilerplate.util.FileSystem;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.pattern.QuoteCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton holding the background pattern (quote) categories read from the bundled
 * asset configuration.
 */
public class PatternManager {

	public Context context;
	ArrayList<QuoteCategory> patterns = new ArrayList<>();
	public static PatternManager instance = null;

	private PatternManager(Context context) {
		if (context instanceof Activity)
			context = context.getApplicationContext();
		this.context = context;

		// Extraction runs before the config is loaded, so the pattern files are on disk when
		// categories are built from the config.
		extractPatternsIfNeeded();
		loadPatternsFromConfig();
	}

	public static PatternManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new PatternManager(context);

		return instance;
	}

	/**
	 * Parses a JSON array to a list of {@link QuoteCategory}s
	 */
	private ArrayList<QuoteCategory> parsePatterns(JSONArray jsonPatterns) {
		ArrayList<QuoteCategory> patternCategories = new ArrayList<>();

		for (int i = 0; i < jsonPatterns.length(); i++) {
			try {
				JSONObject patternJson = jsonPatterns.getJSONObject(i);
				QuoteCategory category = QuoteCategory.fromJson(patternJson);

				patternCategories.add(category);
			} catch (JSONException jExp) {
				jExp.printStackTrace();
			}
		}
		return patternCategories;
	}

	/**
	 * Get a pattern category by its id
	 */
	public QuoteCategory getPatternById(long id) {
		for (QuoteCategory pc : patterns) {
			if (pc.getId() == id) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * Extract pattern files from assets if needed
	 */
	public void extractPatternsIfNeeded() {
		// Unzip patterns in assets if needed
		File patternsDirectory = FileSystem.getBackgroundPatternsDirectory();
		try {
			// The flag is only read here, never set in this class; unless set elsewhere,
			// extraction repeats each time the singleton is created.
			if (!Utils.getBooleanPreference(context,
					"IS_BACKGROUND_PATTERNS_EXTRACTED_FOR_PATTERNS_MANAGER", false)) {
				// File.delete removes only an empty directory, so existing pattern files remain
				// and are overwritten by the extraction.
				patternsDirectory.delete();
				// Extract all patterns into patterns directory
				FileSystem.extractBackgroundPatternsFromAssets(context);
			}
		} catch (Exception e) {

		}
	}



	public void logMessage(String message) {
		Utils.logEvent(getClass().getSimpleName(), new String[]{message});
	}

	/**
	 * As with clip arts, the listener gets the loaded patterns, whether or not a check was recorded
	 * within 24 hours and whatever skipCheck is.
	 */
	public void getLatestPatterns(boolean skipCheck,
								  final PatternsListener listener) {
		if (!skipCheck) {
			if (isPatternsCheckedRecently()) {
				logMessage("getLatestPatternCategoriesFromServerIfRequired : Checked already true");
			}
		}
		listener.onPatternsLoaded(patterns);
	}

	// Read and parse config at loading time
	public void loadPatternsFromConfig() {
		if (patterns == null) {
			patterns = new ArrayList<>();
		}
		patterns.clear();

		String configJson = Utils
				.readAssetToString(context, "editor" + File.separator + "patterns" +
						File.separator + "configuration.json");
		Utils.setStringPreference(context, "PATTERNS_DATA_JSON_SHARED_PREFS", configJson);
		try {
			JSONArray configData = new JSONArray(configJson);
			patterns.addAll(parsePatterns(configData));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<QuoteCategory> getPatterns() {

		return patterns;
	}

	public boolean isPatternsCheckedRecently() {
		long timeStamp = Utils.getLongPreference(context,
				"LATEST_PATTERNS_VERSION_LAST_CHECKED_AT_1", 0L);
		// The "_1" key is separate from any other patterns timestamp, and
		// 0 means never checked.
		return timeStamp != 0 && new Date().getTime() - timeStamp <= DateUtils.DAY_IN_MILLIS;
	}

	public interface PatternsListener {
		void onPatternsLoaded(ArrayList<QuoteCategory> patterns);
	}

}
