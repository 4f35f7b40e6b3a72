/*
 * Lets the user choose the text and background colors of the word definition display with one
 * color picker, using a radio group to switch which color is being edited. Each picker change
 * updates the in-memory color for the selected type and is passed to a change listener as a live
 * preview. OK saves both colors to the default shared preferences, then calls
 * WordDefinitionView.initialColor and the confirm listener. Reset saves fixed defaults instead.
 * Cancel sends the saved colors back to the change listener and writes nothing.
 */
package com.branerex.definition;

import afzkl.development.mColorPicker.views.ColorPickerView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.velmelia.dict.WordDefinitionView;
import com.branerex.BookActivity;
import com.branerex.BraneRexApplication;
import com.branerex.manager.ApplicationManager;

public class DefinitionColorPickerDialog extends android.app.AlertDialog
		implements
			ColorPickerView.OnColorChangedListener
{

	private ColorPickerView mColorPicker;

	private OnTextBackgroundColorChangedListener mListener;

	/**
	 * Picker changes apply to this color type. It starts as Text to match the radio button that
	 * setUp checks first.
	 */
	private BookActivity.ColorType selectedColorType = BookActivity.ColorType.Text;

	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * both colors already hold the saved values when setUp first loads the text color into the
	 * picker.
	 */
	private int textColor = ApplicationManager
			.getDefinitionDisplayColor(BookActivity.ColorType.Text);
	private int backgroundColor = ApplicationManager
			.getDefinitionDisplayColor(BookActivity.ColorType.Background);

	private View rootLayout;
	
	private OnTextBackgroundColorChangeConfirmedListener changeConfirmedListener;

	/**
	 * Creates the dialog, starting from the saved definition text and
	 * background colors.
	 * 
	 * @param context
	 *            android context.
	 */
	public DefinitionColorPickerDialog(final Context context)
	{
		super(context);
		init(textColor, backgroundColor);
	}

	private void init(final int initialTextColor, final int initialBackgroundColor)
	{
		// Asks for a 32-bit RGBA window surface, so the picker's gradients are drawn with full
		// 8-bit channels.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setUp();
	}

	private void setUp()
	{

		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootLayout = inflater.inflate(R.layout.display_settings_color_picker, null);
		this.setView(rootLayout);
		this.setIcon(0);

		final RadioGroup textOrBackgroundRadioGroup = (RadioGroup) rootLayout
				.findViewById(R.id.textOrBackgroundRadioGroup);
		// The radio button is checked before the listener is attached, so no change callback fires
		// here while mColorPicker is still null.
		textOrBackgroundRadioGroup.check(R.id.textColorSettingsRadioButton);
		textOrBackgroundRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(final RadioGroup group, final int checkedId)
					{
						final int checkedRadioButton = group.getCheckedRadioButtonId();

						switch (checkedRadioButton)
						{

							case R.id.textColorSettingsRadioButton:
								selectedColorType = BookActivity.ColorType.Text;
								// Switching type reloads that type's in-progress color into the
								// picker, so unsaved edits to the other color are kept.
								mColorPicker.setColor(textColor, true);
								mColorPicker.setVisibility(View.VISIBLE);
								break;
							case R.id.backgroundColorSettingsRadioButton:
								selectedColorType = BookActivity.ColorType.Background;
								mColorPicker.setColor(backgroundColor, true);
								mColorPicker.setVisibility(View.VISIBLE);
								break;
						}
					}
				});

		// This is assigned after the radio listener is registered. That listener only reads
		// mColorPicker when the user later switches type, and by then it is set.
		mColorPicker = (ColorPickerView) rootLayout.findViewById(R.id.color_picker_view);

		mColorPicker.setOnColorChangedListener(this);
		mColorPicker.setSliderTrackerColor(0xFFCECECE);
		mColorPicker.setColor(textColor, true);

		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources()
				.getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{

				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						BraneRexApplication.getContext()).edit();
				editor.putInt("DEFINITION_TEXT_COLOR", textColor);
				editor.putInt("DEFINITION_BACKGROUND_COLOR",
						backgroundColor);
				// commit writes synchronously, so both values are stored before initialColor and
				// the confirm listener run.
				editor.commit();
				
				WordDefinitionView.initialColor();
				
				if (changeConfirmedListener != null){
					changeConfirmedListener.onTextBackgroundColorConfirmed();
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(
				R.string.reset), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{

				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						BraneRexApplication.getContext()).edit();
				// Fixed defaults are opaque light gray text on a near-black background. Only the
				// preferences and the change listener receive them.
				editor.putInt("DEFINITION_TEXT_COLOR", 0xFFCCCCCC);
				editor.putInt("DEFINITION_BACKGROUND_COLOR",
						0xFF111111);
				editor.commit();
				
				WordDefinitionView.initialColor();

				if (mListener != null)
				{
					mListener.onTextBackgroundColorChanged(BookActivity.ColorType.Text,
							0xFFCCCCCC);
					mListener.onTextBackgroundColorChanged(
							BookActivity.ColorType.Background, 0xFF111111);
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(
				android.R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// Undoes any live preview by resending the colors last saved, as read through
				// ApplicationManager. Nothing is written to preferences.
				if (mListener != null)
				{
					mListener.onTextBackgroundColorChanged(BookActivity.ColorType.Text,
							ApplicationManager
									.getDefinitionDisplayColor(BookActivity.ColorType.Text));
					mListener
							.onTextBackgroundColorChanged(
									BookActivity.ColorType.Background,
									ApplicationManager
											.getDefinitionDisplayColor(BookActivity.ColorType.Background));
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Set a OnTextBackgroundColorChangedListener to get notified when the
	 * text or background color has changed.
	 * 
	 * @param listener
	 *            the listener to notify.
	 */
	public void setOnTextBackgroundColorChangedListener(
			final OnTextBackgroundColorChangedListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onColorChanged(final int color)
	{
		// Example: with Background selected, a drag to 0xFF003300 replaces only backgroundColor,
		// and the listener receives (Background, 0xFF003300) so the view can preview it before OK.
		switch (selectedColorType)
		{

			case Text:
				textColor = color;
				break;
			case Background:
				backgroundColor = color;
				break;
		}

		if (mListener != null)
		{
			mListener.onTextBackgroundColorChanged(selectedColorType, color);
		}
	}

	/**
	 * Interface definition for a callback to be invoked when the text or
	 * background color changes.
	 */
	public interface OnTextBackgroundColorChangedListener
	{
		/**
		 * Called on each picker change, and by Reset and Cancel once for each color type.
		 */
		void onTextBackgroundColorChanged(BookActivity.ColorType type, int color);
	}
	
	/**
	 * Interface definition for a callback to be invoked when the color is confirmed.
	 */
	public interface OnTextBackgroundColorChangeConfirmedListener{
		
		/**
		 * Called only from the OK button, after both colors have been committed.
		 */
		void onTextBackgroundColorConfirmed();
	}

}
