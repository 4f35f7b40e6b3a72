/*
 * Builds a full-screen popup over the reading view with a search box at the top and a position
 * seek bar pinned to the bottom. The seek bar starts from either a percentage or the bookmark's
 * index, and each progress change and end of drag goes straight to the jump listener. A search
 * runs from the keyboard's search key or the button: it hides the keyboard, keeps the text in a
 * static field shared by every instance, and hands it to the search listener. Using one panel
 * hides the other, and tapping the empty background dismisses the popup.
 */
package com.branerex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.listener.OnJumpToProgressChangedListener;
import com.branerex.view.BookView;

public class JumpToPopupManager extends CommonPopupManager<BookView> {

	private BookMarkDetails bookMarkDetails;
	/**
	 * Static, so the last submitted search outlives this popup and this instance and is put back
	 * into the box each time popupWindow runs.
	 */
	private static String SEARCH_TEXT;
	/**
	 * Measured height of the bottom panel, filled in by the global layout listener once the panel
	 * has been laid out.
	 */
	private int indexLocationBarPanelHight;
	private OnJumpToProgressChangedListener jumpToProgressChangedListener;
	private OnSearchListener searchListener;
	private EditText searchEditText;
	
	public JumpToPopupManager(Activity activity, BookView bookView, BookMarkDetails bookMarkDetails,
			OnJumpToProgressChangedListener jumpToProgressChangedListener, OnSearchListener searchListener) {
		super(activity, bookView);
		this.bookMarkDetails = bookMarkDetails;
		this.jumpToProgressChangedListener = jumpToProgressChangedListener;
		this.searchListener = searchListener;
	}

	/**
	 * A negative percentage selects the bookmark-based scale, and zero or more selects a 0 to 100
	 * scale. Each call creates, shows and returns a new popup and stores it in popUp.
	 */
	public PopupWindow popupWindow(float percentage) {
		final RelativeLayout layout = new RelativeLayout(activity);

		final LinearLayout searchPanel = (LinearLayout) inflater.inflate(R.layout.search, null, true);
		final LinearLayout indexLocationBarPanel = (LinearLayout) inflater.inflate(R.layout.jump_to, null, true);

		RelativeLayout.LayoutParams searchLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchPanel.setLayoutParams(searchLayoutParams);
		layout.addView(searchPanel);
		searchPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the search panel hides the seek bar panel, so only the search box stays
				// visible.
				indexLocationBarPanel.setVisibility(LinearLayout.INVISIBLE);
			}
		});
		searchEditText = (EditText) searchPanel.findViewById(R.id.searchEditText);
		searchEditText.setText(SEARCH_TEXT);
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// With right 600, a drawable 48 wide and right padding 16, the band below runs
					// from 600 - (48 + 32) = 520 to 600 - 16 + 5 = 589, so a release at x 530
					// clears the box.
					int x = (int) event.getX();
					int y = (int) event.getY();
					// a touch on the right compound drawable clears the text
					if (x >= (searchEditText.getRight() - (searchEditText.getCompoundDrawables()[2]
							.getIntrinsicWidth() + (searchEditText.getPaddingRight() * 2)))
							&& x <= (searchEditText.getRight() - searchEditText.getPaddingRight()) + 5) {
						searchEditText.setText("");
					}
					// After any release the cursor is shown and moved to the end of whatever text
					// remains.
					searchEditText.setCursorVisible(true);
					searchEditText.setSelection(searchEditText.getText().length());
				}
				indexLocationBarPanel.setVisibility(LinearLayout.INVISIBLE);
				// Returning false lets the EditText run its own touch handling as well, so focus
				// and the keyboard still come up.
				return false;
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView searchEditText, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						searchText(searchEditText.getText().toString());
						break;

					default:
						break;
				}
				// Returns true for every action id, so the editor consumes the search key and all
				// other actions and skips their default handling.
				return true;
			}
		});

		searchEditText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The text options dialog handles only option 0 here: it pastes into the box,
				// moves the cursor to the end of the pasted text and hides the seek bar panel.
				ApplicationManager.showWordTextOptionsDialog(activity, searchEditText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
								case 0:{
								final String text = CommonUtils.pasteText(searchEditText);
									searchEditText.setSelection(text.length());
									indexLocationBarPanel.setVisibility(LinearLayout.INVISIBLE);									
									break;
								}
								}

							}
						});
				return true;
			}
		});

		final ImageButton searchButton = (ImageButton) searchPanel.findViewById(R.id.searchButton);
		searchButton.setOnTouchListener(new ButtonOnTouchListener());
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText(searchEditText.getText().toString());
				indexLocationBarPanel.setVisibility(LinearLayout.INVISIBLE);
			}
		});

		final SeekBar indexLocationBar = (SeekBar) indexLocationBarPanel.findViewById(R.id.indexLocationBar);
		final RelativeLayout.LayoutParams indexLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		indexLocationBarPanel.setLayoutParams(indexLayoutParams);
		layout.addView(indexLocationBarPanel);
		@SuppressWarnings("deprecation")
		ViewTreeObserver viewTreeObserver = indexLocationBarPanel.getViewTreeObserver();
		// The panel's height is unknown until layout. This listener reads it and sets a top margin
		// of screen height minus that height, so 1920 minus 120 gives 1800, pinning the panel to
		// the bottom. It keeps running while the height is 0 and removes itself after the first
		// positive height.
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				indexLocationBarPanelHight = indexLocationBarPanel.getHeight();
				indexLayoutParams.setMargins(0, CommonUtils.getScreenHeight() - indexLocationBarPanelHight, 0, 0);
				indexLocationBarPanel.setLayoutParams(indexLayoutParams);
				if (indexLocationBarPanelHight > 0) {
					indexLocationBarPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		// With percentage 37.8 the bar runs from 0 to 100 at progress 37, because the cast drops
		// the fraction. Otherwise the file size and the index are cast to int and used as max and
		// progress.
		if (percentage >= 0) {
			indexLocationBar.setMax(100);
			indexLocationBar.setProgress((int) percentage);
		} else {
			indexLocationBar.setMax((int) bookMarkDetails.getFileSize());
			indexLocationBar.setProgress((int) bookMarkDetails.getIndex());
		}
		indexLocationBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPanel.setVisibility(LinearLayout.INVISIBLE);
			}
		});
		indexLocationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress and release events go unchanged to the jump listener, which is called
				// without a null check, so it must be supplied.
				jumpToProgressChangedListener.onStopTrackingTouch(seekBar);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Starting a drag hides the search panel, so the seek bar is used on its own.
				searchPanel.setVisibility(LinearLayout.INVISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				jumpToProgressChangedListener.onProgressChanged(seekBar, progress, fromUser);
			}
		});

		// Only clicks that reach the root layout, outside both panels, close the popup.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissPopup();
			}
		});

		popUp = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popUp.setBackgroundDrawable(new BitmapDrawable(activity.getResources()));
		popUp.setOutsideTouchable(true);
		popUp.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
		return popUp;
	}
	
	private void searchText(String inputedText){
		// Empty text is ignored: the keyboard stays up, the saved text is unchanged and no
		// listener is called.
		if (inputedText.length() != 0) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
			// The text is saved before the listener is notified, so the next popup reopens with
			// it. A null search listener is allowed and is simply skipped.
			SEARCH_TEXT = inputedText;
			if(searchListener!= null){
				searchListener.onSearch(inputedText);
			}
		}
	}

	/**
	 * Receives each non-empty search string submitted from the box.
	 */
	public interface OnSearchListener{
		public void onSearch(String searchText);
	}
	
	/**
	 * Closes the popUp that popupWindow last created, so popupWindow must have run first.
	 */
	private void dismissPopup() {
		popUp.dismiss();
	}
}
