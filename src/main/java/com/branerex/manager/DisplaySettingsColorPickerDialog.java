/*
 * Opens with the stored text and background colors of one display mode; each picker change goes
 * into the text or background field, chosen by the radio group, and is sent to mListener for a
 * live preview. OK writes the fields to default SharedPreferences under keys for that mode and
 * then tells the confirm listener. Cancel sends the stored colors back through mListener instead
 * of the edited ones. Both listeners are read only when events happen, so they can be set after
 * construction.
 */
package com.branerex.manager;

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

import com.branerex.BookActivity;
import com.branerex.BraneRexApplication;
import com.branerex.perferences.BraneRexPreferences.DisplayMode;

/**
 * Edits the text and background colors of one display mode with a live preview. OK persists the
 * colors, and Cancel (or the back key, or a touch outside) restores the stored ones.
 */
public class DisplaySettingsColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {
	
	public interface OnTextBackgroundColorChangedListener {
		void onTextBackgroundColorChanged(BookActivity.ColorType currentSelectedColorType, int color);
	}
	
	public interface OnTextBackgroundColorChangeConfirmedListener {
		void onTextBackgroundColorConfirmed(DisplayMode displayMode);
	}
	
	private OnTextBackgroundColorChangedListener mListener;
	private OnTextBackgroundColorChangeConfirmedListener changeConfirmedListener;
	private ColorPickerView mColorPicker;

	private DisplayMode displayMode;
	/**
	 * Starts as Text to match the radio button checked in setUp.
	 */
	private BookActivity.ColorType selectedColorType = BookActivity.ColorType.Text;
	/**
	 * Working copies that the picker edits; the stored values change only on OK.
	 */
	private int textColor;
	private int backgroundColor;

	public DisplaySettingsColorPickerDialog(Context context, DisplayMode displayMode) {
		super(context);
		this.displayMode = displayMode;
		textColor = ApplicationManager.getDisplayColor(displayMode, BookActivity.ColorType.Text);
		backgroundColor = ApplicationManager.getDisplayColor(displayMode, BookActivity.ColorType.Background);
		init(textColor, backgroundColor);
	}

	private void init(int initialTextColor, int initialBackgroundColor) {
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setUp();
	}

	private void setUp() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.display_settings_color_picker, null);
		setView(layout);
		setIcon(0);

		RadioGroup textOrBackgroundRadioGroup = (RadioGroup) layout.findViewById(R.id.textOrBackgroundRadioGroup);
		// Checked before the change listener is attached, so no callback runs here; the picker
		// gets its starting color further down.
		textOrBackgroundRadioGroup.check(R.id.textColorSettingsRadioButton);
		// Light paper mode edits only the text color; INVISIBLE keeps the hidden button's space in
		// the layout, and OK saves no background key for this mode.
		if (DisplayMode.LightPagerMode.equals(displayMode)) {
			RadioButton v = (RadioButton)layout.findViewById(R.id.backgroundColorSettingsRadioButton);
			v.setVisibility(View.INVISIBLE);
		}
		textOrBackgroundRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int checkedRadioButton = group.getCheckedRadioButtonId();
				switch (checkedRadioButton) {
				case R.id.textColorSettingsRadioButton:
					selectedColorType = BookActivity.ColorType.Text;
					// Switching the choice loads that type's working color into the picker, so
					// edits resume from where they left off.
					mColorPicker.setColor(textColor, true);
					break;
				case R.id.backgroundColorSettingsRadioButton:
					selectedColorType = BookActivity.ColorType.Background;
					mColorPicker.setColor(backgroundColor, true);
					break;
				default:
					break;
				}
			}
		});

		// The radio listener above uses mColorPicker only on a user change, which comes after this
		// assignment.
		mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
		mColorPicker.setOnColorChangedListener(this);
		mColorPicker.setSliderTrackerColor(0xFFCECECE);
		mColorPicker.setColor(textColor, true);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the confirm listener below can read the new
				// values at once.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext()).edit();
				switch (displayMode) {
				case DayMode:
					editor.putInt("DAY_MODE_TEXT_COLOR", textColor);
					editor.putInt("DAY_MODE_BACKGROUND_COLOR", backgroundColor);
					break;
				case NightMode:
					editor.putInt("NIGHT_MODE_TEXT_COLOR", textColor);
					editor.putInt("NIGHT_MODE_BACKGROUND_COLOR", backgroundColor);
					break;
				case LightPagerMode:
					editor.putInt("LIGHT_PAPER_MODE_TEXT_COLOR", textColor);
					break;
				default:
					break;
				}
				editor.commit();
				
				// Called only after the preferences are written.
				if (changeConfirmedListener != null) {
					changeConfirmedListener.onTextBackgroundColorConfirmed(displayMode);
				}
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Restore the stored colors on cancel
				if (mListener != null) {
					// Reads the stored colors rather than the edited fields, undoing the preview;
					// background is restored only for modes that can edit it.
					mListener.onTextBackgroundColorChanged(BookActivity.ColorType.Text, ApplicationManager.getDisplayColor(displayMode, BookActivity.ColorType.Text));
					if (!DisplayMode.LightPagerMode.equals(displayMode))
						mListener.onTextBackgroundColorChanged(BookActivity.ColorType.Background, ApplicationManager.getDisplayColor(displayMode, BookActivity.ColorType.Background));
				}
				dialog.dismiss();
			}
		});
		// The back key and a touch outside restore the stored colors as Cancel does.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Routes back and outside touches through the Cancel handler so both paths restore
				// the same colors.
				getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
		});

	}

	public void setOnTextBackgroundColorChangedListener(OnTextBackgroundColorChangedListener listener) {
		mListener = listener;
	}
	
	public void setOnTextBackgroundColorChangeConfirmedListener(OnTextBackgroundColorChangeConfirmedListener listener) {
		changeConfirmedListener = listener;
	}

	@Override
	public void onColorChanged(int color) {
		// Example: with Background selected, a picked color updates only backgroundColor and
		// textColor stays as it was.
		switch (selectedColorType) {
		case Text:
			textColor = color;
			break;
		case Background:
			backgroundColor = color;
			break;
		default:
			break;
		}
		// Every picker change is forwarded, so the preview follows the picker before anything is
		// saved.
		if (mListener != null)
			mListener.onTextBackgroundColorChanged(selectedColorType, color);
	}
}
