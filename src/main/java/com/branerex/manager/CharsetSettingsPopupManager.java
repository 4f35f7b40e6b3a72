/*
 * Builds a full-width popup that lists a fixed set of charset names as radio buttons, checks and
 * highlights the bookmark's current charset, and scrolls so that entry sits near the popup's
 * middle. Choosing another button writes its name into the BookMarkDetails and passes it to the
 * listener. The constructor fills the list once, and each popupWindow call inflates a new layout,
 * rebuilds every button and replaces the inherited popUp field.
 */
package com.branerex.manager;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.BookActivity;
import com.branerex.bookmark.BookMarkDetails;

import java.util.ArrayList;
import java.util.List;

public class CharsetSettingsPopupManager extends CommonPopupManager<View> {
	
	public interface OnCharsetChangedListener {
		public void onCharsetChanged(String charset);
	}
	
	private static final String TAG = CharsetSettingsPopupManager.class.getName();
	/**
	 * Shared between the button loop and the posted scroll task; it is assigned only on a match,
	 * so it otherwise keeps its earlier value.
	 */
	private int scrollByIndex = 0;
	private List<String> charsetList = new ArrayList<String>();
	
	/**
	 * The order of additions sets both the order of the buttons and the index used to compute the
	 * scroll offset.
	 */
	public CharsetSettingsPopupManager(BookActivity activity, View view) {
		super(activity, view);
		charsetList.add("UTF-8");
		charsetList.add("UTF-16");
		charsetList.add("UTF-16BE");
		charsetList.add("UTF-16LE");
		charsetList.add("GBK");
		charsetList.add("HZ-GB-2312");
		charsetList.add("Big5");
		charsetList.add("Shift_JIS");
		charsetList.add("EUC-JP");
		charsetList.add("ISO-2022-JP");
		charsetList.add("EUC-KR");
		charsetList.add("macintosh");
		charsetList.add("ISO-8859-1");
		charsetList.add("ISO-8859-2");
		charsetList.add("ISO-8859-3");
		charsetList.add("ISO-8859-4");
		charsetList.add("ISO-8859-5");
		charsetList.add("ISO-8859-6");
		charsetList.add("ISO-8859-7");
		charsetList.add("ISO-8859-8");
		charsetList.add("ISO-8859-9");
		charsetList.add("ISO-8859-10");
		charsetList.add("ISO-8859-11");
		charsetList.add("ISO-8859-13");
		charsetList.add("ISO-8859-14");
		charsetList.add("ISO-8859-15");
		charsetList.add("ISO-8859-16");
		charsetList.add("windows-1250");
		charsetList.add("windows-1251");
		charsetList.add("windows-1252");
		charsetList.add("windows-1253");
		charsetList.add("windows-1254");
		charsetList.add("windows-1255");
		charsetList.add("windows-1256");
		charsetList.add("windows-1257");
		charsetList.add("windows-1258");
	}
	
	public PopupWindow popupWindow(final BookMarkDetails bookMarkDetails, final OnCharsetChangedListener onCharsetChangedListener) {
		final View layout = inflater.inflate(R.layout.charset, null, true);
		final RadioGroup charsetRadios = (RadioGroup)layout.findViewById(R.id.charsetRadioGroup);
		
		int i=0;
		for (i=0; i<charsetList.size(); i++) {
			RadioButton radioButton = new RadioButton(activity);
			radioButton.setText(charsetList.get(i));
			radioButton.setTextColor(Color.WHITE);
			radioButton.setMinimumWidth(200);
			radioButton.setButtonDrawable(2130837612);
			charsetRadios.addView(radioButton);
			// Exact, case-sensitive match against the bookmark's charset; a charset not in the
			// list leaves no button checked.
			if(charsetList.get(i).equals(bookMarkDetails.getCharset())) {
				radioButton.setChecked(true);
				radioButton.setTextColor(0xFFFF9900);
				scrollByIndex = i;
			}
		}
		
		// Attached after the loop, so the setChecked call for the current charset does not write
		// back to the bookmark or fire the listener.
		charsetRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Resetting every button to white first leaves only the newly checked one
            	// highlighted.
            	for(int i=0; i<group.getChildCount(); i++) {
            		RadioButton radioButton = (RadioButton)group.getChildAt(i);
            		radioButton.setTextColor(Color.WHITE);
            	}
            	RadioButton currentSelectedRadioButton = (RadioButton)layout.findViewById(checkedId);
            	currentSelectedRadioButton.setTextColor(0xFFFF9900);
            	// The bookmark is updated before the listener runs, so the listener sees the new
            	// charset already stored.
            	bookMarkDetails.setCharset(currentSelectedRadioButton.getText().toString());
            	onCharsetChangedListener.onCharsetChanged(currentSelectedRadioButton.getText().toString());
            }
        });
		
		// Scroll so that the selected charset ends up around the middle of the popup
		final ScrollView scrollView = (ScrollView)charsetRadios.getParent();
		// Posting defers the scroll until after layout, when the row and anchor heights are
		// measured rather than zero.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Example: with index 10, rows 48 px tall and an anchor 800 px tall, this scrolls
				// by 10*48 - 400 = 80 px down.
				scrollView.scrollBy(0, scrollByIndex*charsetRadios.getChildAt(0).getHeight() - view.getHeight()/2);
			}
		});
		
		// The popup is focusable and takes the anchor view's height.
		popUp = new PopupWindow(layout, LayoutParams.MATCH_PARENT, view.getHeight(), true);
		// A non-null background lets the outside-touch setting below take effect.
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources)null));
		popUp.setOutsideTouchable(true);
		popUp.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		return popUp;
	}
}
