/*
 * Shows one dictionary's definition of one word by inflating a layout, filling in the word, the
 * dictionary name and the definition text, then styling the definition. Text size, line spacing
 * and colour come from static fields that are read from ApplicationManager when the class loads,
 * so every instance shares them. The constructor runs initialise, which calls createView and
 * assigns definitionText. The configure methods and setOnSelectionChangedListener need that field,
 * so they work only after construction finishes.
 */
package com.velmelia.dict;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmelia.common.utils.StringUtils;
import com.branerex.BookActivity.ColorType;
import com.branerex.listener.OnSelectionChangedListener;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.ExplanationPopupManager;
import com.branerex.view.TapView;

/**
 * The view of a word definition.
 */
public class WordDefinitionView extends LinearLayout {
	/**
	 * The data object of this word definition view.
	 */
	private WordDefinition wordDefinition;
	/**
	 * The dictionary name identity of this word definition view.
	 */
	private String dictionaryName;
	
	/**
	 * The definition text custom text view.
	 */
	private TapView definitionText;
	/**
	 * Use for initialising the view object.
	 */
	private LayoutInflater inflater;
	
	/**
	 * One shared instance is passed to addView for every view.
	 */
	private static final LayoutParams DEFAULT_LAYOUT_PARAMS = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	
	public WordDefinitionView(Context context, WordDefinition wordDefinition, String dictionaryName) {
		super(context);
		this.wordDefinition = wordDefinition;
		this.dictionaryName = dictionaryName;
		this.initialise();
	}
	
	/**
	 * Initialise the new instance of WordDefinitionView.
	 */
	private void initialise() {
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// createView receives the inflater as a parameter; the field keeps it for later use.
		addView(createView(inflater), DEFAULT_LAYOUT_PARAMS);
	}
	
	public View createView(LayoutInflater inflater){
		// With a null parent, the attach flag has no effect and the inflated root itself is
		// returned.
		View rootLayout = inflater.inflate(R.layout.word_definition, null, true);
		((LinearLayout)rootLayout.findViewById(R.id.headerLayout)).setBackgroundResource(R.drawable.headerbg_short);
		TextView wordText = (TextView)rootLayout.findViewById(R.id.wordText);
		wordText.setText(wordDefinition.getWord());
		TextView dictionaryNameText = (TextView)rootLayout.findViewById(R.id.dictionaryNameText);
		dictionaryNameText.setText(dictionaryName+" ");
		definitionText = (TapView)rootLayout.findViewById(R.id.definitionText);
		definitionText.setTypeface(ExplanationPopupManager.FONT);
		// Definitions recognised as markup are rendered as HTML, with
		// DictionaryManager.IMG_REMOVER passed as the image getter; plain text is set unchanged.
		if(StringUtils.isXml(wordDefinition.getDefinition())){
			definitionText.setText(Html.fromHtml(wordDefinition.getDefinition(), DictionaryManager.IMG_REMOVER,null));
		}else{
			definitionText.setText(wordDefinition.getDefinition());
		}
		this.configureTextSizeAndLineSpacing();
		this.configureColor(ColorType.Text, TEXT_COLOR);
		// Carriage return characters in the definition are not displayed.
		definitionText.setTransformationMethod(new HideReturnsTransformationMethod());
		return rootLayout;
	}
	
	/**
	 * These shared values are set once in the static block and change only when the initial
	 * methods below are called again.
	 */
	private static int LINE_SPACING;
	private static int TEXT_COLOR;
	private static int TEXT_SIZE;
	static{
		initialTextSizeAndLineSpacing();
		initialColor();
	}
	
	/**
	 * Refreshes the shared values for views created later and for later configure calls; views
	 * already on screen keep their old size until configureTextSizeAndLineSpacing runs on them.
	 */
	public static void initialTextSizeAndLineSpacing(){
		TEXT_SIZE = ApplicationManager.getDefinitionTextSize();
		LINE_SPACING = ApplicationManager.getDefinitionLineSpacing();
	}
	
	public static void initialColor(){
		TEXT_COLOR = ApplicationManager.getDefinitionDisplayColor(ColorType.Text);
	}
	
	public void configureTextSizeAndLineSpacing(){
		definitionText.setTextSize(TEXT_SIZE);
		// LINE_SPACING is extra space added between lines, with a multiplier of 1, so the normal
		// height is kept.
		definitionText.setLineSpacing(LINE_SPACING, 1);
	}
	
	public void configureColor(final ColorType colorType, final int color){
		// Only the Text case is handled; any other ColorType leaves the view unchanged.
		switch(colorType){
		case Text:
			definitionText.setTextColor(color);
		}
	}
	
	public void setOnSelectionChangedListener(final OnSelectionChangedListener onSelectionChangedListener){
		definitionText.setOnSelectionChangedListener(onSelectionChangedListener);
	}
}
