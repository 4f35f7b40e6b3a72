/*
 * Shows a small focusable popup at the top right where the user types a percentage to jump to. A
 * text watcher trims any entry that goes above 100. The Done key turns the text into a fraction
 * and reports it only when it differs from the starting value. The soft keyboard is requested once
 * the field has been laid out.
 */
package com.branerex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.appcompat.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.manager.CommonPopupManager;

public class PercentageJumpPopupManager extends CommonPopupManager<View> {

	/**
	 * The starting value on the 0 to 100 scale, shown in the box and compared against when Done is
	 * pressed.
	 */
	private float percentage;
	private EditText percentageEditText;
	private InputMethodManager inputMethodManager;
	private PercentageChangedListener percentageChangedListener;

	public PercentageJumpPopupManager(Activity activity, float percentage,
			PercentageChangedListener percentageChangedListener) {
		super(activity);
		this.percentage = percentage;
		this.percentageChangedListener = percentageChangedListener;
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public PopupWindow popupWindow() {
		final View layout = inflater.inflate(R.layout.percentage_jump_to, null, false);

		percentageEditText = (EditText) layout.findViewById(R.id.percentageEditText);
		percentageEditText.setText(percentage + "");
		// The whole initial text is selected, so 42.5 shows as "42.5" fully selected and the first
		// typed digit replaces it.
		percentageEditText.setSelection(0, (percentage + "").length());
		percentageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Trace.d("PercentageJumpPopupManager", "afterTextChanged: " + s);
				// Typing "5" after "100" gives "1005", which is over 100, so the last character is
				// dropped and the text returns to "100". That delete fires the watcher again, and
				// the check then passes. A lone "." is skipped because Float.valueOf cannot parse
				// it.
				if (s.length() != 0 && !s.toString().equals(".") && (Float.valueOf(s.toString()) > 100)) {
					s.delete(s.length() - 1, s.length());
				}
			}
		});

		percentageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						String percentageString = textView.getText().toString();
						Trace.d("PercentageJumpPopupManager", "IME_ACTION_SEARCH: " + percentageString);
						// Empty text or a lone "." leaves the popup open and the keyboard up.
						if (percentageString.length() > 0 && !percentageString.equals(".")) {
							inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
							// The listener gets a fraction, so "50" gives 0.5. It is compared with
							// the starting value divided by 100, so an unchanged value sends
							// nothing, but the popup still closes.
							float newPercentage = Float.valueOf(percentageString) / 100;
							if (newPercentage != percentage / 100) {
								percentageChangedListener.onPercentageChanged(newPercentage);
							}
							popUp.dismiss();
						}
						break;
					default:
						break;
				}
				return true;
			}
		});

		// The width is 100 converted to pixels by CommonUtils.getPixel, and the height wraps the
		// content.
		int width = CommonUtils.getPixel(100);
		popUp = new PopupWindow(layout, width, LayoutParams.WRAP_CONTENT, true);
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));

		@SuppressWarnings("deprecation")
		ViewTreeObserver viewTreeObserver = percentageEditText.getViewTreeObserver();
		// This listener is never removed, so the keyboard is requested on every layout pass of the
		// field, not only the first.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				inputMethodManager.showSoftInput(percentageEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		popUp.showAtLocation(layout, Gravity.TOP | Gravity.RIGHT, 0, 0);
		return popUp;
	}

	/**
	 * Receives the chosen position as a fraction, where 100 percent arrives as 1.
	 */
	public interface PercentageChangedListener {
		public void onPercentageChanged(float percentage);
	}

}
