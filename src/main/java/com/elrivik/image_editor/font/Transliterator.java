/*
 * Watches an EditText and, after each edit, looks for finished ASCII words before the cursor. It
 * transliterates each one into the current language, either from an in-memory cache or by a form
 * POST to a web service on a background executor. It then swaps the result into the text and shows
 * up to three candidates plus the original word as clickable suggestions. getInstance builds one
 * shared instance, whose cache is filled at construction from bundled assets and saved
 * preferences; startListening attaches the watcher and stopListening detaches it. Words fetched
 * from the service are added to the cache and to newWords, which saveCachedWords writes to
 * preferences in the background.
 */
package com.elrivik.image_editor.font;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivik.boilerplate.util.ExceptionReporter;
import com.elrivik.boilerplate.util.ExecutorAsyncTask;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.wasticker.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transliterator {



    /**
     * Starts checking for words that can be Transliterated
     *
     * @param editText
     */
    public void startListening(EditText editText, LinearLayout suggestionsContainer, TransliterationListener listener, FontLanguage language) {
        // Detaches any earlier field first, so the single shared watcher is never registered on
        // two EditTexts at once and old suggestions are cleared.
        stopListening();
        log("startListening : " + editText);
        this.editText = editText;
        this.suggestionsContainer = suggestionsContainer;
        this.language = language;
        this.listener = listener;
        // textWatcher was created in init, so it already exists here; from now on every change to
        // the field calls transliterateIfRequired.
        this.editText.addTextChangedListener(textWatcher);
    }

    /**
     * Cleared by stopListening, so task callbacks test it for null before use.
     */
    TransliterationListener listener;

    /**
     * Completely stops listening
     */
    public void stopListening() {
        // A null editText means nothing is attached, so a repeated call does nothing;
        // suggestionsContainer is set together with editText in startListening.
        if (this.editText != null) {
            this.editText.removeTextChangedListener(textWatcher);
            this.editText = null;
            this.suggestionsContainer.removeAllViews();
            this.suggestionsContainer = null;
            this.listener = null;
        }
    }

    /**
     * Checks if the typed text has any word that requires Transliteration.
     * If so, starts the Async Api Request
     *
     * @param language
     */
    public void transliterateIfRequired(FontLanguage language) {
        // A null argument keeps the language already set.
        if (language != null) {
            this.language = language;
        }
        if (this.editText == null) {
            log("doTransliterateRequestIfRequired : " + "editText is null");
            return;
        }
        String textBeforeCursor = this.editText.getText().toString().substring(0, this.editText.getSelectionStart());
        log("doTransliterateRequestIfRequired : " + textBeforeCursor);
        // Nothing is requested until a space or newline lies before the cursor, so the first word
        // is left alone while it is still being typed.
        if (!TextUtils.isEmpty(textBeforeCursor) && (textBeforeCursor.contains(" ") || textBeforeCursor.contains("\n"))) {
            // Without flags, \w matches only ASCII letters, digits and underscore, so text that is
            // already transliterated is never matched again and splits words around it.
            Pattern p = Pattern.compile("\\w+");
            Matcher m = p.matcher(textBeforeCursor);
            while (m.find()) {
                String matchedWord = m.group();
                log("matchedWord : " + matchedWord);
                // Skips the word the cursor sits on, e.g. in "namaste ja" only "namaste" is
                // requested; any earlier word equal to that tail is skipped too, as in "ja ja".
                if (textBeforeCursor.endsWith(matchedWord)) {
                    continue;
                }
                if (pendingRequests.containsKey(matchedWord)) {
                    continue;
                }
                // A cache hit replaces the word at once through setText, which fires the watcher
                // again, so this method can re-enter before the loop ends.
                requestWord(matchedWord, this.language);
            }
        }
    }

    /**
     * One Time Task that does the API Request
     */
    private class TransliterateTask extends ExecutorAsyncTask {
        HttpURLConnection connection = null;
        URL url;
        String word;

        public TransliterateTask(String word) {
            this.word = word;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onRequestStarted(word);
            }
        }

        /**
         * Always returns a string: the raw body on HTTP 200, otherwise a small JSON object with
         * "error": true and an errorMessage, built for both a non-200 code and any exception, so
         * handleResponse can tell the two cases apart.
         */
        protected String executeRequest(String... params) {
            String response = "";
            try {
                // The URL comes from preferences or the default, read once and then kept in
                // cachedUrl.
                url = new URL(Transliterator.getServiceUrl(context));
                // Send data
                // Open a connection to the site.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Connect and read each give up after 30 * 1000 = 30 000 ms, which ends up in the
                // catch block and becomes an error response.
                connection.setReadTimeout(30 * 1000); // milliseconds
                connection.setConnectTimeout(30 * 1000); // milliseconds
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                BufferedWriter writer = new BufferedWriter(outputStreamWriter);
                // Every value is URL-encoded as UTF-8; only itc, from the language, and text, the
                // word, differ between requests.
                String postParameters = String.format("itc=%s&num=%s&cp=%s&cs=%s&ie=%s&oe=%s&app=%s&text=%s",
                        URLEncoder.encode(language.getTransliterationCode(), "UTF-8"),
                        URLEncoder.encode("3", "UTF-8"),
                        URLEncoder.encode("0", "UTF-8"),
                        URLEncoder.encode("0", "UTF-8"),
                        URLEncoder.encode("utf-8", "UTF-8"),
                        URLEncoder.encode("utf-8", "UTF-8"),
                        URLEncoder.encode("demopage", "UTF-8"),
                        URLEncoder.encode(word, "UTF-8"));
                Utils.logDebug("Transliterate Request : " + url + " ,, " + postParameters);
                writer.write(postParameters);
                writer.flush();
                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the reply.
                writer.close();
                outputStream.close();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    // Lines are joined with no separator, which does not matter to the JSON
                    // parser.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        response += line;
                    }
                } else {
                    // JSONObject.quote escapes the message so the built string stays valid JSON.
                    response = "{ " +
                            "\"error\": true, " +
                            "\"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }
            } catch (Exception ex) {
                Utils.logDebug("Error in ExecuteApiRequest (" + url + " - " + (-1) + ") " + ex.toString());
                response = "{ " +
                        "\"error\": true, " +
                        "\"errorMessage\" : " + JSONObject.quote(
                        ExceptionReporter.getErrorMessage(ex)) + " }";
            }
            connection = null;
            return response;
        }

        protected void handleResponse(String response) {
            Utils.logDebug("onPostExecute " + response);
            // Removed before the cancellation check, so even a cancelled word can be requested
            // again later.
            pendingRequests.remove(word);
            if (isCancelled()) {
                return;
            }
            // A body counts as a success unless it contains the quoted text "error", which both
            // built error strings do.
            if (response == null || !response.contains("\"error\"")) {
                ArrayList<String> alts = new ArrayList<>();
                String translatedWord = null;
                try {
                    JSONArray rootResponse = new JSONArray(response);
                    // Reads root[1][0][1] as the candidate list; e.g. for candidates ["a","b","c"]
                    // the chosen word is "a" and alts becomes [a, b, c].
                    JSONArray tArray = rootResponse.getJSONArray(1).getJSONArray(0).getJSONArray(1);
                    translatedWord = tArray.getString(0);
                    for (int t = 0; t < tArray.length(); t++) {
                        alts.add(tArray.get(t) + "");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if (translatedWord != null) {
                    // Same key format as requestWord, language name plus "_" plus word; candidates
                    // are comma-joined so requestWord can split them back.
                    String cacheKey = language.name() + "_" + word;
                    cachedWords.put(cacheKey, TextUtils.join(",", alts));
                    // newWords keeps only entries not yet persisted; saveCachedWords hands them to
                    // the save task and clears them.
                    newWords.put(cacheKey, TextUtils.join(",", alts));
                }
                // The cache is updated before this check, so a result that arrives after
                // stopListening is still kept.
                if (listener == null) {
                    return;
                }
                if (translatedWord != null) {
                    // The text is replaced and suggestions drawn before the listener is told.
                    replaceWord(word, translatedWord, alts);
                    listener.onSuggestions(word, translatedWord, alts);
                } else {
                    // Reached when the body is not the expected array shape, so the parse left
                    // translatedWord null.
                    listener.onError(word, "Error parsing value : " + word);
                }
            } else {
                String errorMessage = null;
                try {
                    // Error bodies are the JSON objects built in executeRequest; errorMessage
                    // stays null if the key is absent.
                    JSONObject responseJson = new JSONObject(response);
                    try {
                        if (responseJson.has("errorMessage")) {
                            errorMessage = responseJson.getString("errorMessage");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onError(word, null);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onError(word, null);
                    }
                }
                if (listener != null) {
                    listener.onError(word, errorMessage);
                }
            }
        }

        @Override
        protected Executor getExecutor() {
            // Requests and saves run on the same shared background executor.
            return ThreadPools.backgroundExecutor;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return executeRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResponse((String) result);
        }
    }

    // Singleton Instance
    private static Transliterator instance;
    // Requests that are in progress
    LinkedHashMap<String, TransliterateTask> pendingRequests;
    // The target control to listen
    EditText editText;
    // The control that shows suggestions
    LinearLayout suggestionsContainer;
    // The current typing language
    FontLanguage language;
    private static String urlKey = "TRANSLITERATION_URL";
    /**
     * Filled on the first getServiceUrl call and never reread, so a changed preference takes
     * effect only after the process restarts.
     */
    private static String cachedUrl;
    /**
     * A textwatcher that monitors character changes to the edit text
     */
    TextWatcher textWatcher;
    /**
     * Kept for the life of the singleton and used for assets, preferences and view inflation.
     */
    Context context;
    /**
     * Maps "LANGUAGE_word" to comma-separated candidates, the first being the word that gets put
     * in the text.
     */
    HashMap<String, String> cachedWords;
    public static String WORDS_CACHE_KEY = "TRANSLITERATOR_WORDS_CACHE_JSON";
    HashMap<String, String> newWords;

    /**
     * This initializes and loads cached words
     *
     * @param context
     */
    private Transliterator(Context context) {
        // Stored before init, because loadCachedWords needs it to read assets and preferences.
        this.context = context;
        init();
    }

    /**
     * initializes the Transliterator with the given context
     *
     * @param context
     * @return Transliterator instance
     */
    public static Transliterator getInstance(Context context) {
        // Only the first caller's context is used; later calls get the same instance whatever
        // context they pass.
        if (instance == null) {
            instance = new Transliterator(context);
        }
        return instance;
    }

    /**
     * Returns the cached API Url that will be used for requests
     *
     * @param context
     * @return
     */
    public static String getServiceUrl(Context context) {
        if (cachedUrl != null) {
            return cachedUrl;
        }
        String defaultUrl = "https://inputtools.google.com/request";
        // The preference, if set, overrides the default endpoint.
        cachedUrl = Utils.getStringPreference(context, urlKey, defaultUrl);
        return cachedUrl;
    }

    /**
     * Logs the given message
     *
     * @param message
     */
    public void log(String message) {
        // Tags each entry with the class's simple name.
        Utils.logEvent(getClass().getSimpleName(), new String[]{message});
    }

    private void init() {
        // Must run first: besides loading words, it creates the pendingRequests and newWords maps
        // that requests use.
        loadCachedWords();
        createTextWatcher();
    }

    /**
     * Starts a request for the given word (if its transliterable)
     *
     * @param word
     * @return A {@link TransliterateTask}  of the api request. NULL if no task was created
     */
    private TransliterateTask requestWord(String word, FontLanguage language) {
        // Words with non-ASCII characters or digits are never sent or looked up.
        if (isTransliterable(word)) {
            log("doTransliterateRequestForWord (" + word + ") : ");
            if (pendingRequests.containsKey(word)) {
                return null;
            }
            String cacheKey = language.name() + "_" + word;
            if (cachedWords.containsKey(cacheKey)) {
                String cachedValue = cachedWords.get(cacheKey);
                // A stored value "a,b,c" gives translatedWord "a" and alts [a, b, c], the same
                // shape handleResponse produces.
                String[] strings = cachedValue.split(",");
                String translatedWord = strings[0];
                ArrayList<String> alts = new ArrayList<>();
                for (String s : strings) {
                    alts.add(s + "");
                }
                replaceWord(word, translatedWord, alts);
                listener.onSuggestions(word, translatedWord, alts);
                return null;
            }
            // Registered before it starts, so a new edit while the request runs does not start a
            // second one for the same word.
            TransliterateTask task = new TransliterateTask(word);
            pendingRequests.put(word, task);
            task.executeTask(new String[0]);
            return task;
        } else {
            return null;
        }
    }

    /**
     * One instance per suggestion view; it hands the clicked view to onSuggestionClicked.
     */
    class SuggestionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            onSuggestionClicked(view);
        }

    }

    /**
     * Swaps the word shown last, held in the container's tag, for the clicked candidate in the
     * view's tag, then stores the new choice in the tag so a later click swaps it again. E.g. text
     * "ab cd " with tag "ab" and a click on "xy" gives "xy cd " and puts the cursor at 0 + 2 + 1 =
     * 3.
     */
    protected void onSuggestionClicked(View view) {
        log("suggestionItemClicked : " + view.getTag() + " ,, " + suggestionsContainer.getTag());
        // String concatenation turns a null tag into the text "null".
        String selectedString = "" + view.getTag();
        String lastTranslatedWord = "" + suggestionsContainer.getTag();
        String tempString = editText.getText().toString();
        // Only whole words match; a word that merely contains the last chosen word is left alone.
        Matcher lastWord = Pattern.compile("(?<![\\p{L}\\p{M}\\p{N}_])" + Pattern.quote(lastTranslatedWord) + "(?![\\p{L}\\p{M}\\p{N}_])").matcher(tempString);
        if (lastWord.find()) {
            // Every whole-word occurrence of the last chosen word in the text is replaced, not only
            // the one just typed.
            tempString = lastWord.replaceAll(Matcher.quoteReplacement(selectedString));
            editText.setText(tempString);
            suggestionsContainer.setTag(selectedString);
            try {
                // The +1 steps past the separator after the word; a position beyond the text makes
                // setSelection throw, which is caught.
                editText.setSelection(tempString.lastIndexOf(selectedString) + selectedString.length() + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks if the given word requires Translation
     * Basically checks that all its characters are ASCII and none is a digit
     *
     * @param word
     * @return
     */
    public boolean isTransliterable(String word) {
        // An empty word passes, as does "_"; e.g. "ab1" fails on the digit and "é" fails because
        // its code is at least 128.
        boolean transliterable = true;
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) >= 128) {
                transliterable = false;
                break;
            }
            if (word.charAt(i) >= '0' && word.charAt(i) <= '9') {
                transliterable = false;
                break;
            }
        }
        return transliterable;
    }

    /**
     * Replaces the given word with the newWord
     * The cursor is shifted by the change in length,
     * or moved to the end if it lies beyond the new text.
     *
     * @param word
     * @param newWord
     * @param alts
     */
    private void replaceWord(String word, String newWord, ArrayList<String> alts) {
        // Applies a result or a cached value to the field, and shows suggestions only if the word
        // was found in the text.
        String tempString = editText.getText().toString();
        Matcher wholeWord = Pattern.compile("(?<![\\p{L}\\p{M}\\p{N}_])" + Pattern.quote(word) + "(?![\\p{L}\\p{M}\\p{N}_])").matcher(tempString);
        if (wholeWord.find()) {
            // All whole-word occurrences are swapped, not parts of longer words; the cursor then
            // shifts by the length change, e.g. a 7-letter word becoming 5 chars moves a cursor at
            // 10 to 8.
            tempString = wholeWord.replaceAll(Matcher.quoteReplacement(newWord));
            int startingSelection = editText.getSelectionStart();
            editText.setText(tempString);
            try {
                // When the new text is shorter than the old cursor position, the cursor goes to
                // the end instead of shifting.
                if (tempString.length() >= startingSelection) {
                    editText.setSelection(startingSelection - word.length() + newWord.length());
                }
                else {
                    editText.setSelection(tempString.length());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            showSuggestions(word, alts);
        }
    }

    /**
     * Populates and shows the suggestions
     *
     * @param alternateWords
     */
    private void showSuggestions(String word, ArrayList<String> alternateWords) {
        // Old suggestions are cleared even when there is nothing new to show.
        suggestionsContainer.removeAllViews();
        if (alternateWords == null || alternateWords.size() == 0) {
            return;
        }
        // At most three candidates are shown, followed by the original word so the user can go
        // back to it; e.g. five candidates give four views.
        int limit = 3;
        int count = alternateWords.size();
        if (count > limit) {
            count = limit;
        }
        for (int i = 0; i < count; i++) {
            suggestionsContainer.addView(createSuggestionView(alternateWords.get(i)));
        }
        suggestionsContainer.addView(createSuggestionView(word));
        // The tag holds the first candidate, which matches what replaceWord put in the text, so
        // onSuggestionClicked can find it.
        suggestionsContainer.setTag(alternateWords.get(0));
    }

    /**
     * @return View from the given string
     */
    private View createSuggestionView(String suggestion) {
        // Inflated with no parent; addView in showSuggestions attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout
                .partial_ll_tranliteration_suggestion, null, false);
        // The tag carries the suggestion text that onSuggestionClicked reads back.
        view.setTag(suggestion);
        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(suggestion);
        view.setOnClickListener(new SuggestionClickListener());
        return view;
    }

    /**
     * Static, so it keeps only the context and the map it was given, not the Transliterator.
     */
    private static class SaveWordsTask extends ExecutorAsyncTask {

        Context context;
        HashMap<String, String> words;

        public SaveWordsTask(Context context, HashMap<String, String> words) {
            this.context = context;
            this.words = words;
        }

        protected String writeWords(String... params) {
            try {
                // New words are merged into the stored JSON, and a repeated key is overwritten by
                // the new value.
                String jsonString = Utils.getStringPreference(context, WORDS_CACHE_KEY, null);
                JSONObject root;
                if (TextUtils.isEmpty(jsonString)) {
                    root = new JSONObject();
                } else {
                    root = new JSONObject(jsonString);
                }
                for (String cKey : words.keySet()) {
                    root.put(cKey, words.get(cKey));
                }
                // The whole merged object is written back under WORDS_CACHE_KEY on each save.
                Utils.setStringPreference(context, WORDS_CACHE_KEY, root.toString());
                // The map passed in is a copy taken by saveCachedWords, so words added to newWords
                // meanwhile stay there for the next save.
                words.clear();
                Utils.logDebug("Saving SaveCurrentCachedWordsToSharedPrefsAsyncTaskV2 Finished");
            } catch (Exception ex) {
                // A failure is only printed, and saveCachedWords has already cleared newWords, so
                // those words are not retried.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected Executor getExecutor() {
            return ThreadPools.backgroundExecutor;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return writeWords((String[]) params);
        }

    }

    /**
     * Loads and parses the bundled and the shared preference word caches into local object
     */
    private void loadCachedWords() {
        // The maps are made here, so this must only run once, from init; calling it again would
        // drop track of running requests.
        pendingRequests = new LinkedHashMap<>();
        cachedWords = new HashMap<>();
        newWords = new HashMap<String, String>();
        try {
            // The bundled cache holds the words asset of every transliterated language; saved
            // preferences are loaded after it and win on duplicate keys.
            JSONObject json;
            for (FontLanguage wordsLanguage : FontLanguage.getSupportedLanguages()) {
                // English has no words asset and is skipped.
                if (wordsLanguage == FontLanguage.ENGLISH) {
                    continue;
                }
                // Any JSONException stops all further loading, including saved preferences, and
                // keeps only what was read so far.
                json = new JSONObject(Utils.readAssetToString(context, wordsLanguage.getWordsPath()));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = json.getString(key);
                    cachedWords.put(key, value);
                }
            }
            String jsonString = Utils.getStringPreference(context, Transliterator.WORDS_CACHE_KEY, null);
            if (!TextUtils.isEmpty(jsonString)) {
                json = new JSONObject(jsonString);
                // Saved words are put after the bundled ones, so they win on a repeated key.
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = json.getString(key);
                    cachedWords.put(key, value);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The TextWatcher that watches any character changes
     */
    private void createTextWatcher() {
        textWatcher = new TextChangeListener();
    }

    /**
     * Saves any new words to shared preferences in the background
     */
    public void saveCachedWords() {
        log("doSaveCurrentCachedWordsToSharedPrefs called : " + newWords);
        // Nothing was fetched since the last save.
        if (newWords == null || newWords.isEmpty()) {
            return;
        }
        // The copy lets newWords be cleared at once, so words fetched while the save runs are kept
        // for the next call.
        SaveWordsTask saveWordsTask = new SaveWordsTask(context, new HashMap<>(newWords));
        newWords.clear();
        saveWordsTask.executeTask(new String[0]);
    }

    /**
     * Only afterTextChanged acts; it also fires for setText calls made here, in replaceWord and
     * onSuggestionClicked.
     */
    class TextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Passes the current language, which transliterateIfRequired simply sets again.
            transliterateIfRequired(language);
        }
    }

    /**
     * onRequestStarted fires before a network request; onSuggestions fires on a cache hit or a
     * parsed reply; onError may get a null message.
     */
    public interface TransliterationListener {
        public void onSuggestions(String fromWord, String toWord, ArrayList<String> alternatives);

        public void onError(String fromWord, String error);

        public void onRequestStarted(String word);

    }

}
