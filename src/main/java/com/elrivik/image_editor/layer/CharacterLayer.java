/*
 * Implements a text layer that shows one character drawn in a category's font, chosen from a
 * picker dialog rather than typed. The category picks the font through FontManager, is written
 * into the configuration under "characterLayerType" and is read back from the saved state by the
 * JSON constructor. Dragging the resize handles steps the text size between 40 and 280 instead of
 * changing the box, and the width and height handles stay hidden. The picker callback swaps
 * category, font and text together so the view and the saved configuration agree.
 */
package com.elrivik.image_editor.layer;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.image_editor.font.FontLanguage;
import com.elrivik.image_editor.font.FontManager;
import com.elrivik.image_editor.fragments.CharacterPickerDialog;
import com.elrivik.wasticker.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This creates an editable layer which allows changing the font and the text at runtime, and saving
 * and restoring layerConfiguration.
 *
 * @see TextLayer
 */
public class CharacterLayer extends TextLayer {

    /**
     * The JSON constructor reads it back from "characterLayerType", which buildConfiguration writes.
     */
    CharacterCategory category;

    public CharacterLayer(LayerEditor editor, String textContent, int textColor, int textSize,
                          CharacterCategory category, LayerListener listener) {
        // Both the text and its display form get textContent, and the font is the category's
        // default.
        super(editor, textContent, textContent, textColor, textSize,
                FontManager.getInstance(editor.context, category.toFontLanguage()).getDefaultFont(), listener);
        this.category = category;
    }

    public CharacterLayer(LayerEditor editor, JSONObject configuration, JSONObject savedInstanceState,
                          LayerListener listener) {
        super(editor, configuration, savedInstanceState, listener);
        // A missing key makes valueOf throw IllegalArgumentException, so a saved state must carry
        // a category name.
        category = CharacterCategory.valueOf(savedInstanceState.optString("characterLayerType"));
    }


    private void showCharacterPicker() {
        // The dialog opens on the first character of textContentUnicode, so the layer's text must
        // not be empty here.
        CharacterPickerDialog.newInstance(category, textContentUnicode.charAt(0), new CharacterPickerListener()).show(editor.activity.getSupportFragmentManager(),
                "fragment_select_character");


    }

    class CharacterPickerListener implements CharacterPickerDialog.OnCharacterSelectedListener {


        @Override
        public void onCharacterSelected(CharacterCategory cat, Character ch) {
            // Category is updated first so a later buildConfiguration saves the new one, and the
            // font is fetched before setTypeface reads it.
            category = cat;
            customFont = FontManager.getInstance(context, cat.toFontLanguage()).getDefaultFont();
            setTextContent("" + ch, "" + ch);
            textView.setText("" + ch);
            textView.setTypeface(customFont.getTypeface(context));
        }
    }


    @Override
    protected void createContent() {
        super.createContent();
    }


    @Override
    protected int getMinTextSize() {
        // Lower bound of the clamp in setDimensions.
        return 40;
    }

    @Override
    protected int getMaxTextSize() {
        // Upper bound of the clamp in setDimensions.
        return 280;
    }

    @Override
    protected void initControls() {
        super.initControls();
        // The character is changed only through the picker, so the typed-text button is hidden.
        changeTextButton.setVisibility(View.GONE);
    }

    @Override
    protected void addDuplicateInsidePopupButton() {
        super.addDuplicateInsidePopupButton();
        duplicateInsidePopupButton.setVisibility(View.VISIBLE);
        duplicateButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void createCommonOptionsPopup() {
        super.createCommonOptionsPopup();
        fullSizeOptionsView.setVisibility(View.GONE);
        fullSizeOptionsView.setVisibility(View.GONE);
    }

    @Override
    protected void addHandles() {
        super.addHandles();
        // Wrap content lets the text view grow and shrink with textSize instead of keeping a fixed
        // box.
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getTextView().setLayoutParams(layoutParams);
    }

    @Override
    protected void showSelectionHandles() {
        super.showSelectionHandles();
        // Width and height handles stay hidden whether the layer is selected or not, so only the
        // size steps remain.
        heightResizeButton.setVisibility(View.GONE);
        widthResizeButton.setVisibility(View.GONE);

    }

    @Override
    protected void hideSelectionHandles() {
        super.hideSelectionHandles();
        heightResizeButton.setVisibility(View.GONE);
        widthResizeButton.setVisibility(View.GONE);
    }


    @Override
    protected void addTextOptionsControls() {
        super.addTextOptionsControls();

    }

    @Override
    protected void addAdvancedOptionsControls() {
        super.addAdvancedOptionsControls();

    }


    @Override
    protected JSONObject buildConfiguration() throws JSONException {
        JSONObject configuration = super.buildConfiguration();

        // The enum is stored as an object; when the JSON is written it goes out through toString,
        // which gives the constant name that valueOf reads back.
        configuration.put("characterLayerType", category);

        return configuration;
    }

    @Override
    protected boolean handleOptionClick(View view) {
        // Clicks the base class has handled are not looked at here.
        if (super.handleOptionClick(view)) {
            return true;
        }
        switch (view.getId()) {
            case R.id.llLayerInlineCenteredButton_changeCharacter:
                showCharacterPicker();

                break;


            default:
                // Other views return false so the caller can handle them.
                return false;
        }
        return true;
    }

    /**
     * Resizing grows or shrinks the text size in steps of 3 along the dominant drag direction.
     */
    @Override
    protected void setDimensions(int width, int height) {
        // Example: textSize 100 with width 10 and height 4 gives 103; width 2 and height -5 uses
        // height and turns 41 into 38, which the clamp raises to 40. Equal magnitudes use height,
        // and moves from -1 to 1 keep the size.
        float newSize = textSize;
        if (Math.abs(width) > (Math.abs(height))) {
            if (width > 1) {
                newSize = textSize + 3;
            } else if (width < -1) {
                newSize = textSize - 3;
            }
        } else {
            if (height > 1) {
                newSize = textSize + 3;
            } else if (height < -1) {
                newSize = textSize - 3;
            }
        }
        if (newSize < getMinTextSize()) {
            newSize = getMinTextSize();
        } else if (newSize > getMaxTextSize()) {
            newSize = getMaxTextSize();
        }
        // The clamped size is applied in dip before beforeLayoutChange runs.
        textSize = (int) newSize;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        beforeLayoutChange();
    }


    public enum CharacterCategory {

        EMOTICON, MEME, VALENTINE, ANIMAL, ARROW, BUBBLE, GENERAL, HUMAN, SIGN;

        /**
         * Each category maps to the FontLanguage of the same name; the default branch is not
         * reached by these nine constants.
         */
        public FontLanguage toFontLanguage() {
            switch (this) {
                case ANIMAL:
                    return FontLanguage.ANIMAL;

                case ARROW:
                    return FontLanguage.ARROW;

                case BUBBLE:
                    return FontLanguage.BUBBLE;

                case EMOTICON:
                    return FontLanguage.EMOTICON;

                case GENERAL:
                    return FontLanguage.GENERAL;

                case HUMAN:
                    return FontLanguage.HUMAN;

                case MEME:
                    return FontLanguage.MEME;

                case SIGN:
                    return FontLanguage.SIGN;

                case VALENTINE:
                    return FontLanguage.VALENTINE;

                default:
                    return null;

            }
        }

        @Override
        public String toString() {
            // Constant names are already upper case, so this equals name() and keeps the value
            // written by buildConfiguration readable by valueOf.
            return name().toUpperCase();
        }

    }


}
