/*
 * Shows a popup of radio buttons at the top of the screen, one per time format in the enum, each
 * labelled with the current time in that format. The button matching the format TimeView reports
 * is preselected, and picking another stores the matching format through TimeView.
 */
package com.branerex.manager;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.BookActivity;
import com.branerex.view.TimeView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeOptionsPopupManager extends CommonPopupManager<View> {

	private static final String TAG = TimeOptionsPopupManager.class.getName();

	public TimeOptionsPopupManager(BookActivity activity, View headerView) {
		super(activity, headerView);
	}

	/**
	 * Patterns follow SimpleDateFormat: hh is the 12-hour clock, a is the AM/PM marker and kk is
	 * the 1 to 24 hour. At 14:05, "hh:mm" shows 02:05 and "kk:mm" shows 14:05.
	 */
	public enum TimeFormat {

		HH_MM_SS("hh:mm:ss", ""), HH_MM_A("hh:mm a", ""), HH_MM("hh:mm", ""), KK_MM("kk:mm", "(24 hrs format)");

		TimeFormat(String format, String description) {
			this.format = format;
			this.description = description;
		}

		private String format;
		private String description;

		public String getFormat() {
			return format;
		}

		public String getDescription() {
			return description;
		}
	}

	public PopupWindow popupWindow() {
		final View layout = inflater.inflate(R.layout.time_options, null, true);
		final String currentTimeFormat = TimeView.getTimeFormat();

		RadioGroup formatOptionsRadios = (RadioGroup) layout.findViewById(R.id.timeRadioGroup);

		for (TimeFormat aDateTimeFormat : TimeFormat.values()) {
			RadioButton radioButton = new RadioButton(activity);
			SimpleDateFormat dateFormatter = new SimpleDateFormat(aDateTimeFormat.getFormat());
			// The description follows a space, so labels with an empty description end in a
			// trailing space.
			radioButton.setText(dateFormatter.format(Calendar.getInstance().getTime()) + " "
					+ aDateTimeFormat.getDescription());
			formatOptionsRadios.addView(radioButton);
			if (aDateTimeFormat.getFormat().equals(currentTimeFormat)) {
				// The button is checked before the change listener is attached, so preselecting
				// does not store the format again.
				radioButton.setChecked(true);
			}
		}

		formatOptionsRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				View radioButton = radioGroup.findViewById(checkedId);
				// The child index maps to the enum by position, which holds only while the group
				// contains just these buttons, added in values() order.
				int index = radioGroup.indexOfChild(radioButton);
				TimeView.persistTimeFormat(TimeFormat.values()[index]);
			}
		});

		popUp = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));
		popUp.setOutsideTouchable(true);
		popUp.showAtLocation(layout, Gravity.TOP, 0, 0);

		return popUp;
	}

}
