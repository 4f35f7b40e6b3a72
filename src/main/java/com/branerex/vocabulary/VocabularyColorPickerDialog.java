/*
 * Shows a dialog where the user edits two colors, one for text and one for the background, with a
 * single color picker; a radio group chooses which color the picker edits. The textColor and
 * backgroundColor fields start from the values ApplicationManager returns and hold the working
 * copy. Each picker change goes through onColorChanged into the field for the selected type, and
 * on to the change listener for a live preview. OK writes both fields to default shared
 * preferences and then notifies the confirm listener. Reset writes fixed values and reports them
 * to the change listener. Cancel reports the ApplicationManager values back to the change listener
 * and dismisses the dialog.
 */
package com.branerex.vocabulary;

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

import com.branerex.BookActivity.ColorType;
import com.branerex.BraneRexApplication;
import com.branerex.manager.ApplicationManager;

public class VocabularyColorPickerDialog extends AlertDialog implements ColorPickerView.OnColorChangedListener {
    private ColorPickerView mColorPicker;
    private OnTextBackgroundColorChangedListener mListener;
    private View rootLayout;
    /**
     * Decides which working field onColorChanged writes; it starts as Text to match the radio
     * button checked in setUp and the picker's first color.
     */
    private ColorType selectedColorType = ColorType.Text;

    /**
     * Initializers run after super(context) returns but before the constructor body, so setUp
     * already sees these colors.
     */
    private int textColor = ApplicationManager.getVocabuaryDisplayColor(ColorType.Text);
    private int backgroundColor = ApplicationManager.getVocabuaryDisplayColor(ColorType.Background);
    private OnTextBackgroundColorChangeConfirmedListener changeConfirmedListener;

    public VocabularyColorPickerDialog(final Context context) {
        super(context);
        init(textColor, backgroundColor);
    }

    private void init(final int initialTextColor, final int initialBackgroundColor) {
        // Requests a 32-bit window surface with an alpha channel, matching the picker's visible
        // alpha slider.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setUp();
    }

    private void setUp() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = inflater.inflate(R.layout.display_settings_color_picker, null);
        setView(rootLayout);
        setIcon(0);

        RadioGroup textOrBackgroundRadioGroup = (RadioGroup) rootLayout.findViewById(R.id.textOrBackgroundRadioGroup);
        // The check happens before the listener is attached, because the listener uses
        // mColorPicker, which is only assigned further down.
        textOrBackgroundRadioGroup.check(R.id.textColorSettingsRadioButton);
        textOrBackgroundRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedRadioButton = group.getCheckedRadioButtonId();
                switch (checkedRadioButton) {
                    case R.id.textColorSettingsRadioButton:
                        selectedColorType = ColorType.Text;
                        // Switching type reloads the picker with that type's working color, so
                        // editing continues from it rather than from the other type's color.
                        mColorPicker.setColor(textColor, true);
                        mColorPicker.setVisibility(View.VISIBLE);
                        break;
                    case R.id.backgroundColorSettingsRadioButton:
                        selectedColorType = ColorType.Background;
                        mColorPicker.setColor(backgroundColor, true);
                        mColorPicker.setVisibility(View.VISIBLE);
                        break;
                    case R.id.wallpaperSettingsRadioButton:
                        // Hides the picker and leaves selectedColorType as it was.
                        mColorPicker.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

        mColorPicker = (ColorPickerView) rootLayout.findViewById(R.id.color_picker_view);
        mColorPicker.setOnColorChangedListener(this);
        mColorPicker.setSliderTrackerColor(0xFFCECECE);
        // The picker starts on the text color because the Text button was checked above.
        mColorPicker.setColor(textColor, true);

        // AlphaSlider View
        mColorPicker.setAlphaSliderVisible(true);
        mColorPicker.setAlphaSliderText("");

        // OK Button
        setButton(BUTTON_POSITIVE, getContext().getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both working colors are saved, including one the user never touched;
                        // commit writes synchronously, so the confirm listener runs after the
                        // values are stored.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext()).edit();
                        editor.putInt("VOCABULARY_WORD_COLOR", textColor);
                        editor.putInt("VOCABULARY_BACKGROUND_COLOR", backgroundColor);
                        editor.commit();
                        if (changeConfirmedListener != null) {
                            changeConfirmedListener.onTextBackgroundColorConfirmed();
                        }
                    }
                });

        // Reset Button
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.reset),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext()).edit();
                        // Fixed values go straight to preferences and the same values go to the
                        // change listener, so the preview shows what was saved.
                        editor.putInt("VOCABULARY_WORD_COLOR", -766900);
                        editor.putInt("VOCABULARY_BACKGROUND_COLOR", 1006632959);
                        editor.commit();
                        if (mListener != null) {
                            mListener.onTextBackgroundColorChanged(ColorType.Text,
                                    -766900);
                            mListener.onTextBackgroundColorChanged(ColorType.Background,
                                    1006632959);
                        }
                    }
                });

        // Cancel Button
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getResources().getString(
                android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing was persisted during editing, so sending the ApplicationManager values
                // undoes every live preview that onColorChanged sent.
                if (mListener != null) {
                    mListener.onTextBackgroundColorChanged(ColorType.Text,
                            ApplicationManager.getVocabuaryDisplayColor(ColorType.Text));
                    mListener.onTextBackgroundColorChanged(ColorType.Background,
                            ApplicationManager.getVocabuaryDisplayColor(ColorType.Background));
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * The listener receives each live change, the defaults from Reset and the restored values from
     * Cancel; it may stay null.
     */
    public void setOnTextBackgroundColorChangedListener(OnTextBackgroundColorChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onColorChanged(int color) {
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
        if (mListener != null) {
            mListener.onTextBackgroundColorChanged(selectedColorType, color);
        }
    }

    /**
     * Receives a color type and the ARGB int for it, for previewing.
     */
    public static interface OnTextBackgroundColorChangedListener {
        void onTextBackgroundColorChanged(ColorType type, int value);
    }

    /**
     * Fires once, after OK has committed both colors.
     */
    public static interface OnTextBackgroundColorChangeConfirmedListener {
        void onTextBackgroundColorConfirmed();
    }
}
