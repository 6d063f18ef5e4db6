/*
 * Runs the panel for adding text to an image or editing an existing TextLayer, in a language
 * picked from a spinner. beginEditing needs the views that onCreateView builds: it stores the mode
 * and EditCallback, then sets the header, the visible buttons and the text field for that mode.
 * Every language change goes through refreshInputType, which swaps the input flags and starts or
 * stops the shared Transliterator. A font picked in the font dialog waits in pendingFont until a
 * commit applies it. Insert, update, delete and cancel each report through the callback, call
 * onEditFinished and set the mode back to NONE.
 */
package com.elrivik.image_editor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrivik.boilerplate.base.BaseViewFragment;
import com.elrivik.boilerplate.util.Utils;
import com.elrivik.image_editor.font.CustomFont;
import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.font.Transliterator;
import com.elrivik.image_editor.layer.TextLayer;
import com.elrivik.wasticker.R;

import java.util.ArrayList;

public class AddOrEditTextFragment extends BaseViewFragment {

    TextView headerText;
    public EditText textContent;

    LinearLayout suggestionsLayout;

    View transliterationOptions;
    View moveLeftButton;
    View moveRightButton;
    CheckBox transliterateCheckBox;

    private View backButton;
    private View cancelButton;
    private View doneButton;

    private View insertButton;
    private View updateButton;
    private View deleteButton;

    private View fontButton;

    /**
     * NONE means no edit is active. handleBackPress then lets the host handle back, and
     * refreshInputType does not pop up the keyboard.
     */
    public enum EditMode {
        INSERT, UPDATE, NONE
    }

    /**
     * Each commit or cancel calls one of the first four methods and then onEditFinished. Insert
     * passes only the trimmed text and language; update and delete pass the layer being edited.
     */
    public interface EditCallback {
        void onTextInserted(String textContent, FontLanguage language);

        void onTextUpdated(TextLayer updatedTextLayer);

        void onTextDeleted(TextLayer deletedTextLayer);

        void onEditCancelled();

        void onEditFinished();
    }

    /**
     * Shared by every instance of the fragment. It is non-null while a dialog is open, which is
     * how showFontDialog opens at most one; FontDialogListener resets it on dismiss or selection.
     */
    static FontFamilyDialog fontDialog;

    /**
     * Set by FontDialogListener. It is read only when the user commits, so picking a font alone
     * changes nothing visible.
     */
    CustomFont pendingFont;
    EditCallback callback;
    EditMode mode;

    FontLanguage selectedLanguage;
    Transliterator.TransliterationListener transliterationCallback;

    /**
     * Mirrors the transliterate check box, which setupTextInput starts checked to match this
     * initial true.
     */
    protected boolean transliterationEnabled = true;
    /**
     * The layer under update. showInsertMode sets it to null, and doUpdate and doDelete act on it.
     */
    private TextLayer editedText;

    ArrayAdapter<FontLanguage> languageAdapter;
    Spinner languageSpinner;

    /**
     * Hides all three action buttons first so only the ones the mode re-shows stay visible. Mode
     * NONE leaves them all hidden and the fields untouched.
     */
    private void applyMode(TextLayer layer) {
        insertButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        switch (mode) {
            case INSERT:
                showInsertMode();
                break;
            case UPDATE:
                showUpdateMode(layer);
                break;
        }
    }

    /**
     * Every language change, from the spinner or from code, passes through here so the hint, input
     * flags and transliteration follow the selection.
     */
    private void setSelectedLanguage(FontLanguage language) {
        logMessage("setSelectedLanguage : " + language);
        this.selectedLanguage = language;

        refreshInputType();
    }

    private void selectDefaultLanguage() {
        setSelectedLanguage(FontLanguage.getDefault());
    }

    /**
     * Opens nothing if a dialog is already showing. The dialog is built from the current
     * language's native name and font key.
     */
    private void showFontDialog() {
        if (fontDialog == null) {
            fontDialog = FontFamilyDialog.newInstance(
                    selectedLanguage,
                    selectedLanguage.getNativeName(),
                    selectedLanguage.getFontKey(),
                    new FontDialogListener());

            fontDialog.show(getActivity().getSupportFragmentManager(), "fragment_select_font_family_direct");
        }
    }

    private void clearText() {
        textContent.setText("");
    }

    private void doCancel() {
        logMessage("doCancel");

        // Cached transliteration words are saved even on cancel, before the callback fires. A
        // font picked for the cancelled edit is dropped.
        Transliterator.getInstance(getActivity()).saveCachedWords();
        pendingFont = null;
        callback.onEditCancelled();
        callback.onEditFinished();
        mode = EditMode.NONE;
    }

    /**
     * Returns early on empty text without resetting anything, so the edit stays open with its
     * pending font.
     */
    private void doInsert() {
        String content = textContent.getText().toString();

        logMessage("doInsert  : " + content + " , " + selectedLanguage);

        if (!TextUtils.isEmpty(content)) {
            // Whitespace-only text such as "   " passes the empty check but fails this test, so it
            // is inserted untrimmed; "  hi " becomes "hi".
            if (content.trim().length() != 0) {
                content = content.trim();
                logMessage("Trimming text Content on Insert");
            }
            // A pending font becomes the static default for later layers. It goes to the English
            // slot when it is English, and to the Hindi slot when it is Hindi.
            if (pendingFont != null) {
                if (pendingFont.getLanguage() == FontLanguage.ENGLISH) {
                    TextLayer.fontFamily = pendingFont;
                } else if (pendingFont.getLanguage() == FontLanguage.HINDI) {
                    TextLayer.hindiFontFamily = pendingFont;
                }

            }
        } else {
            // Toasts and returns with the mode unchanged, so the user can keep typing.
            Utils.showShortToast(getActivity(), "Text can't be empty");
            return;
        }

        pendingFont = null;

        // Cached words are saved before the callback fires, as in doCancel and doUpdate.
        Transliterator.getInstance(getActivity()).saveCachedWords();
        callback.onTextInserted(content, selectedLanguage);
        callback.onEditFinished();
        mode = EditMode.NONE;
    }

    /**
     * Font rule for both branches: a pending font in the selected language wins. Otherwise, if the
     * layer's font is in another language, it gets that language's default font, and if not it
     * keeps its font. Example: a Hindi layer switched to English with no pending font gets the
     * English default font.
     */
    private void doUpdate() {
        logMessage("doUpdate");

        if (TextUtils.isEmpty(textContent.getText())) {
            Utils.showShortToast(getActivity(), "Text can't be empty");
            return;
        }

        String content = textContent.getText().toString();
        if (content.trim().length() != 0) {
            content = content.trim();
            logMessage("Trimming text Content on Update");
        }

        // The non-English branch returns early, so it saves the cached words itself.
        if (selectedLanguage != FontLanguage.ENGLISH) {
            editedText.setTextContent(content, content);
            if (pendingFont != null && pendingFont.getLanguage() == selectedLanguage) {
                // not changing language
                editedText.setFontFamily(pendingFont);
            } else if (editedText.getFontFamily().getLanguage() != selectedLanguage) {
                // changed language
                editedText.setFontFamily(FontManager.getInstance(getActivity(), selectedLanguage).getDefaultFont());
            }

            pendingFont = null;

            Transliterator.getInstance(getActivity()).saveCachedWords();
            callback.onTextUpdated(editedText);
            callback.onEditFinished();
            mode = EditMode.NONE;
            return;
        } else {
            editedText.setTextContent(content, content);
            if (pendingFont != null && pendingFont.getLanguage() == selectedLanguage) {
                // not changing language
                editedText.setFontFamily(pendingFont);
            } else if (editedText.getFontFamily().getLanguage() != selectedLanguage) {
                // changed language
                editedText.setFontFamily(FontManager.getInstance(getActivity(), selectedLanguage).getDefaultFont());
            }
        }

        Transliterator.getInstance(getActivity()).saveCachedWords();
        callback.onTextUpdated(editedText);
        callback.onEditFinished();
        mode = EditMode.NONE;
    }

    /**
     * Passes the edited layer without reading the text field or the language.
     */
    private void doDelete() {
        logMessage("doDelete");
        callback.onTextDeleted(editedText);
        callback.onEditFinished();
        mode = EditMode.NONE;
    }

    /**
     * Clears the field before selecting the default language, so the transliterator starts on
     * empty text. The spinner is then moved to the default's index so it matches selectedLanguage.
     */
    private void showInsertMode() {
        editedText = null;
        headerText.setText("Add New Text");
        insertButton.setVisibility(View.VISIBLE);

        clearText();
        selectDefaultLanguage();

        languageSpinner.setSelection(FontLanguage.getSupportedLanguages().indexOf(FontLanguage.getDefault()));
    }

    public static AddOrEditTextFragment newInstance() {
        return new AddOrEditTextFragment();
    }

    /**
     * The delete button is hidden here too, so update mode offers only update.
     */
    private void showUpdateMode(TextLayer layer) {
        editedText = layer;
        headerText.setText("Update Text");
        updateButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);

        textContent.setText(layer.getTextContent());

        // setSelectedLanguage is also called directly, because a spinner does not report a
        // selection that is already current. Without it the input type could stay on the previous
        // language.
        languageSpinner.setSelection(FontLanguage.getSupportedLanguages().indexOf(layer.getFontFamily().getLanguage()));
        setSelectedLanguage(layer.getFontFamily().getLanguage());

        // Logs where the layer's font sits in the font list for its language.
        logMessage("setToUpdateMode (" + layer.getFontFamily() + ") : " + FontManager.getInstance(getActivity(), selectedLanguage).getFonts().indexOf(layer.getFontFamily()));

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_or_edit_text, container, false);
    }

    /**
     * This inflates the layout and then routes through setUp, which just calls loadData to
     * wire up views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setUp, because every setup method finds its views through
        // it.
        rootView = createView(inflater, container);
        setUp();
        return rootView;
    }

    @Override
    protected void setUp() {
        loadData();
    }

    /**
     * The mode is stored before applyMode, which switches on it. refreshInputType, reached through
     * setSelectedLanguage, also shows the keyboard only once the mode is not NONE.
     */
    public void beginEditing(EditMode mode, TextLayer layer, EditCallback callback) {
        this.mode = mode;
        this.callback = callback;
        applyMode(layer);
    }

    @Override
    protected void setupButtons() {
        backButton = rootView.findViewById(R.id.imgBackButton);
        backButton.setOnClickListener(new BackClickListener());

        doneButton = rootView.findViewById(R.id.imgDoneButton);
        doneButton.setOnClickListener(new DoneClickListener());

        insertButton = rootView.findViewById(R.id.llInsertButton);
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again inside doInsert; this outer check only stops the call early.
                if (TextUtils.isEmpty(textContent.getText())) {
                    Utils.showShortToast(getActivity(), "Text can't be empty");
                    return;
                }

                doInsert();
            }
        });
        updateButton = rootView.findViewById(R.id.llUpdateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpdate();
            }
        });

        cancelButton = rootView.findViewById(R.id.llCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        deleteButton = rootView.findViewById(R.id.llDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDelete();
            }
        });

        fontButton = rootView.findViewById(R.id.llChooseFontFamily);
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontDialog();
            }
        });
    }

    @Override
    protected void findHeaderViews() {
        headerText = (TextView) rootView.findViewById(R.id.tvHeaderDisplayName);
    }

    @Override
    public boolean handleBackPress() {
        // Returns false when idle so the caller can handle back itself; otherwise cancels the edit
        // and consumes the press.
        if (mode == EditMode.NONE) return false;
        doCancel();
        return true;
    }

    /**
     * Must run after setupTextInput, because selectDefaultLanguage leads to refreshInputType,
     * which uses textContent and the transliteration views.
     */
    protected void setupLanguageSpinner() {
        languageSpinner = (Spinner) rootView.findViewById(R.id.spLanguage);

        languageAdapter = new ArrayAdapter<FontLanguage>(
                getActivity(),
                R.layout.item_custom_font_language,
                R.id.textView,
                FontLanguage.getSupportedLanguages());

        languageSpinner.setOnItemSelectedListener(new LanguageSelectedListener());
        languageSpinner.setAdapter(languageAdapter);
        // Sets selectedLanguage at startup, so showFontDialog and the commit paths never see it
        // unset once loadData has run.
        selectDefaultLanguage();
    }

    protected void setupTextInput() {
        textContent = (EditText) rootView.findViewById(R.id.etTextContent);

        suggestionsLayout = (LinearLayout) rootView.findViewById(R.id.llTransliterationSuggestions);

        transliterationCallback = new TransliterationCallback();
        transliterationOptions = rootView.findViewById(R.id.llTransliterationOptions);

        moveLeftButton = rootView.findViewById(R.id.llMoveCursorToLeftButton);
        moveRightButton = rootView.findViewById(R.id.llMoveCursorToRightButton);
        transliterateCheckBox = (CheckBox) rootView.findViewById(R.id.chkEnableTransliteration);
        // Checked before the listener is attached, so this does not trigger refreshInputType while
        // no language is selected yet.
        transliterateCheckBox.setChecked(true);

        moveLeftButton.setOnTouchListener(new LeftTouchListener());
        moveRightButton.setOnTouchListener(new RightTouchListener());

        transliterateCheckBox.setOnCheckedChangeListener(new TransliterateToggleListener());
    }

    /**
     * Works from the selection start and collapses any selection to one caret. Returns false at
     * position 0, for example when the field is empty.
     */
    protected boolean moveCursorLeft() {
        int cursor = textContent.getSelectionStart();

        if (cursor <= 0) {
            return false;
        }

        textContent.setSelection(cursor - 1);
        return true;
    }

    /**
     * Returns false once the caret is at text length. With "abc" and the caret at 3, nothing
     * moves.
     */
    protected boolean moveCursorRight() {
        int cursor = textContent.getSelectionStart();

        if (cursor >= textContent.getText().length()) {
            return false;
        }

        textContent.setSelection(cursor + 1);
        return true;
    }

    /**
     * Saves the caret first and restores it after the input type changes, so switching language
     * keeps the typing position.
     */
    public void refreshInputType() {
        logMessage("setEtTextContentType : " + selectedLanguage);

        int oldPos = textContent.getSelectionStart();
        textContent.setHint("Type " + selectedLanguage.getLocalizedName(getActivity()) + " Here");
        switch (selectedLanguage) {
            case ENGLISH:

                // English input stops the transliterator and keeps the keyboard's own suggestions;
                // other languages turn those suggestions off and show the transliteration options.
                Transliterator.getInstance(getActivity()).stopListening();

                textContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                transliterationOptions.setVisibility(View.GONE);
                break;
            default:
                textContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                if (transliterationEnabled) {
                    // Listening is started first, and then transliterateIfRequired is called for
                    // the selected language. With the box unchecked, listening stops but the
                    // options stay visible so it can be checked again.
                    Transliterator.getInstance(getActivity()).startListening(textContent, suggestionsLayout, transliterationCallback, selectedLanguage);
                    Transliterator.getInstance(getActivity()).transliterateIfRequired(selectedLanguage);
                } else {
                    Transliterator.getInstance(getActivity()).stopListening();
                }

                transliterationOptions.setVisibility(View.VISIBLE);
                break;
        }

        // setSelection throws for a position outside the text, such as -1 when there is no
        // selection. The exception is only printed.
        try {
            textContent.setSelection(oldPos);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Language changes made during setup, while the mode is still NONE, do not pop up the
        // keyboard.
        if (mode != EditMode.NONE) {
            showKeyboard();
        }
    }

    /**
     * Acts only when the field has focus; focus is cleared before the keyboard is hidden.
     */
    public void hideKeyboard() {
        if (textContent != null) {
            if (textContent.hasFocus()) {
                textContent.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textContent.getWindowToken(), 0);
            }
        }
    }

    public void showKeyboard() {
        if (textContent != null) {
            textContent.requestFocus();
            // The 100 ms delay lets focus settle before the keyboard is asked to show. The detach
            // check avoids calling getActivity() once the fragment has left its activity.
            textContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDetachedFromActivity()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(textContent, 0);
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void loadData() {
        // The mode is set to NONE before any setup so the first refreshInputType skips the
        // keyboard. The spinner comes last because selecting its language needs the text input
        // views.
        mode = EditMode.NONE;
        findHeaderViews();
        setupButtons();
        setupTextInput();
        setupLanguageSpinner();
    }

    class LanguageSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The item is taken from the adapter, so a position maps to the same entry as
            // FontLanguage.getSupportedLanguages().
            setSelectedLanguage((FontLanguage) languageSpinner.getAdapter().getItem(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Steps one character on the press and on every move event, so holding and dragging keeps
     * moving the caret. Returning true consumes the whole gesture.
     */
    class RightTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    moveCursorRight();
                    break;
            }

            return true;
        }
    }

    /**
     * Mirror of RightTouchListener: one step left on each down or move event, and it consumes
     * every event.
     */
    class LeftTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    moveCursorLeft();
                    break;
            }

            return true;
        }
    }

    /**
     * Each toggle reapplies the input type, which starts or stops transliteration for a
     * non-English language.
     */
    class TransliterateToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            transliterationEnabled = isChecked;
            refreshInputType();
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            doCancel();
        }
    }

    /**
     * Does nothing while no edit is active.
     */
    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mode == EditMode.INSERT) {
                doInsert();
            } else if (mode == EditMode.UPDATE) {
                doUpdate();
            }
        }
    }

    /**
     * Only logs each transliteration event; the fragment takes no other action on these events.
     */
    class TransliterationCallback implements Transliterator.TransliterationListener {
        @Override
        public void onRequestStarted(String requestedWord) {
            logMessage("onStartTransliterate : " + requestedWord);
        }

        @Override
        public void onError(String requestedWord, String error) {
            logMessage("onTransliterateError : " + requestedWord + " , " + error);
        }

        @Override
        public void onSuggestions(String requestedWord, String responseWord, ArrayList<String> suggestions) {
            logMessage("onTransliterateSuccessful : " + requestedWord + "," + responseWord);
        }
    }

    /**
     * Both paths reset fontDialog so the next font button press can open a new dialog. Only a
     * selection sets pendingFont.
     */
    class FontDialogListener implements FontFamilyDialog.FontSelectionListener {
        @Override
        public void onDismissed() {
            fontDialog = null;
        }

        @Override
        public void onFontSelected(CustomFont font) {
            pendingFont = font;
            fontDialog = null;
        }
    }
}
