/*
 * Builds a card showing one dictionary definition: it inflates the word_definition layout, fills
 * in the dictionary name and the definition, and adds the result as a child. When
 * StringUtils.isXml reports markup, the definition is rendered with Html.fromHtml using
 * DictionaryManager.IMG_REMOVER as the image getter; otherwise it is shown as plain text. Text
 * size and line spacing come from static fields loaded from ApplicationManager when the class
 * loads. initialTextSizeAndLineSpacing refreshes those fields, and configureTextSizeAndLineSpacing
 * applies them to a view that already exists.
 */
package com.branerex.vocabulary;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmelia.common.utils.StringUtils;
import com.velmelia.dict.DictionaryManager;
import com.velmelia.dict.WordDefinition;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.ExplanationPopupManager;

public class VocabularyWordDefinitionView extends LinearLayout {

    private static final LinearLayout.LayoutParams DEFAULT_LAYOUT_PARAMS = new LinearLayout.LayoutParams(
            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    private TextView definitionText;
    private LayoutInflater inflater;
    private String dictionaryName;
    private WordDefinition wordDefinition;
    /**
     * Shared by every instance and filled by the static block on first use of the class.
     */
    private static int TEXT_SIZE;
    private static int LINE_SPACING;

    static {
        initialTextSizeAndLineSpacing();
    }

    public VocabularyWordDefinitionView(final Context context, final WordDefinition wordDefinition, final String dictionaryName) {
        super(context);
        this.wordDefinition = wordDefinition;
        this.dictionaryName = dictionaryName;
        // Runs after both fields are assigned because createView reads them.
        initialise();
    }

    private void initialise() {

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Eight pixels of bottom padding separate stacked definition cards.
        setPadding(0, 0, 0, 8);
        addView(createView(inflater), DEFAULT_LAYOUT_PARAMS);
    }

    public View createView(final LayoutInflater inflater) {

        // create parsed definition
        View rootLayout = inflater.inflate(R.layout.word_definition, null, true);
        // With a null root the attach flag has no effect, so the caller must add the returned view
        // itself, as initialise does.
        rootLayout.setBackgroundResource(2130837696);

        LinearLayout layout = (LinearLayout) rootLayout.findViewById(R.id.headerLayout);
        TextView wordText = (TextView) rootLayout.findViewById(R.id.wordText);
        // The header shows only the dictionary name; the word label is blanked.
        wordText.setText("");
        TextView dictionaryNameText = (TextView) rootLayout.findViewById(R.id.dictionaryNameText);
        dictionaryNameText.setText(dictionaryName + " ");
        // Kept in a field so the text can be restyled later; each createView call replaces it, so
        // it refers to the most recently built layout.
        definitionText = (TextView) rootLayout.findViewById(R.id.definitionText);

        definitionText.setTypeface(ExplanationPopupManager.FONT);
        definitionText.setTextColor(0xFF111111);
        definitionText.setBackgroundColor(getResources().getColor(2131230724));

        if (StringUtils.isXml(wordDefinition.getDefinition())) {
            definitionText.setText(Html.fromHtml(wordDefinition.getDefinition(), DictionaryManager.IMG_REMOVER, null));
        } else {
            definitionText.setText(wordDefinition.getDefinition());
        }
        // Must come after definitionText is assigned above.
        configureTextSizeAndLineSpacing();
        return rootLayout;
    }

    /**
     * Only the shared statics change; existing views keep their old styling until
     * configureTextSizeAndLineSpacing is called on them.
     */
    public static void initialTextSizeAndLineSpacing() {
        TEXT_SIZE = ApplicationManager.getDefinitionTextSize();
        LINE_SPACING = ApplicationManager.getDefinitionLineSpacing();
    }

    public void configureTextSizeAndLineSpacing() {
        definitionText.setTextSize(TEXT_SIZE);
        // Adds LINE_SPACING pixels to each line with a multiplier of 1, so a value of 4 gives the
        // normal line height plus 4 px.
        definitionText.setLineSpacing(LINE_SPACING, 1);
    }
}
