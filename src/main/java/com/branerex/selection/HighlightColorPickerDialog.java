/*
 * Alert dialog that wraps a ColorPickerView for a single highlight style. The constructor loads
 * that style's colour from ApplicationManager and builds the view. Every picker change is stored
 * in colour and forwarded to an optional OnColorChangedListener. Only the OK button writes the
 * last picked colour to the style's preference key and then notifies an optional
 * OnColorChangeConfirmedListener; closing the dialog any other way stores nothing.
 */
package com.branerex.selection;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.branerex.BraneRexApplication;
import com.branerex.bookmark.ManualBookmark;
import com.branerex.manager.ApplicationManager;

public class HighlightColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {

	private ColorPickerView mColorPicker;

	private OnColorChangedListener mListener;
	
	/**
	 * currently chosen highlight colour
	 */
	private int colour;
	
	private int backgroundColor;
	
    private ManualBookmark.HighlightStyle highlightStyle;


	public static interface OnColorChangedListener {
		public void onColorChanged(int colour);
	}

	public static interface OnColorChangeConfirmedListener {
		public void onColorConfirmed(ManualBookmark.HighlightStyle highlightStyle);
	}

	public HighlightColorPickerDialog(Context context, ManualBookmark.HighlightStyle highlightStyle) {

		super(context);

		this.highlightStyle = highlightStyle;
        // Seeds colour before init, because setUp hands it to the picker and the OK handler saves
        // it even if the picker is never moved.
        colour = ApplicationManager.getHighlightColour(highlightStyle);

		init(colour, this.backgroundColor);
	}


	private void init(int textColor, int backgroundColor) {
		// Requests a 32-bit RGBA window surface before the content view is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setUp();
	}

	private void setUp() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.display_settings_color_picker, null);

		setView(layout);
		setIcon(0);
		
		RadioGroup textOrBackgroundRadioGroup = (RadioGroup) layout.findViewById(R.id.textOrBackgroundRadioGroup);
		// The layout's text/background switch is not used here: the text option is pre-checked and
		// both radio buttons are made INVISIBLE, so they still take up space while only the picker
		// can be used.
		textOrBackgroundRadioGroup.check(R.id.textColorSettingsRadioButton);
		((RadioButton) layout.findViewById(R.id.textColorSettingsRadioButton)).setVisibility(View.INVISIBLE);
		((RadioButton) layout.findViewById(R.id.backgroundColorSettingsRadioButton)).setVisibility(View.INVISIBLE);
		
		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);

		// The dialog listens to the picker itself, so onColorChanged can record each colour before
		// forwarding it.
		mColorPicker.setOnColorChangedListener(this);
		mColorPicker.setSliderTrackerColor(0xFFCECECE);
		
		//redraw view
		mColorPicker.setColor(colour, true);

		// OK handler: writes colour under the key for highlightStyle (for example, BgColour2 goes
		// to HIGHLIGHT_COLOUR_2), commits synchronously, then calls the confirm listener if one is
		// set. A style not listed falls to default: it writes nothing but still commits and
		// notifies.
		setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext()).edit();
                        switch (highlightStyle) {
                            case BgColour1:
                                editor.putInt("HIGHLIGHT_COLOUR_1", colour);
                                break;
                            case BgColour2:
                                editor.putInt("HIGHLIGHT_COLOUR_2", colour);
                                break;
                            case BgColour3:
                                editor.putInt("HIGHLIGHT_COLOUR_3", colour);
                                break;
                            case Underline:
                                editor.putInt("UNDERLINE_COLOUR_1", colour);
                                break;
                            case Skthrough:
                                editor.putInt("SKTHROUGH_COLOUR_1", colour);
                                break;
                            default:
                                break;
                        }
                        editor.commit();
                        if (changeConfirmedListener != null) {
                            changeConfirmedListener.onColorConfirmed(highlightStyle);
                        }
                    }
                });
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}
	
	private OnColorChangeConfirmedListener changeConfirmedListener;
	
	public void setOnColorChangeConfirmedListener(OnColorChangeConfirmedListener listener)
	{
		this.changeConfirmedListener = listener;
	}
	


	@Override
	public void onColorChanged(int colour) {
        // Stored so the OK handler saves the latest picked value; the registered listener, if any,
        // receives the same value immediately.
        this.colour = colour;
		if (mListener != null) {
			mListener.onColorChanged(colour);
		}
	}
	
}
