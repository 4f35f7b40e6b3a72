/*
 * Base screen for reading a book. onCreate takes the bookmark details from saved state or the
 * launching intent, binds a visible and a dummy BookView, and wires taps, swipes, long presses,
 * keys and menu items to popups, page turns and bookmark editing. Display preferences
 * (orientation, text size, line spacing, font and day or night colours) are applied to both views
 * on resume, and again when a layout key changes while the listener is registered between onResume
 * and onPause. Page turning, jumping, and image and internal-link handling are empty protected
 * hooks for subclasses. The reading position is saved through BookMarkManager on pause and before
 * instance state is saved.
 */
package com.branerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.common.utils.StringUtils;
import com.velmelia.dict.DictionarySettingsActivity;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.bookmark.HighlightManager;
import com.branerex.bookmark.ManualBookmark;
import com.branerex.bookmark.ManualBookmarkActivity;
import com.branerex.bookmark.ManualBookmarkDatabase;
import com.branerex.listener.OnLongPressedListener;
import com.branerex.listener.OnSelectionChangedListener;
import com.branerex.listener.OnTouchMovedListener;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.DisplaySettingsPopupManager;
import com.branerex.manager.ExplanationPopupManager;
import com.branerex.manager.FontManager;
import com.branerex.manager.PercentageJumpPopupManager;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.manager.TimeOptionsPopupManager;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.selection.RegionSelectionPopupManager;
import com.branerex.selection.SelectionRegion;
import com.branerex.selection.SelectionSpan;
import com.branerex.view.BookView;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Base activity for displaying a book.
 */
public class BookActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = BookActivity.class.getName();

	/**
	 * One shared span object marks the current selection, so setting it again moves it rather than
	 * adding a second one, and a single removeSpan clears it.
	 */
	public static final SelectionSpan SELECTED_REGION_SPAN = new SelectionSpan();

	/**
	 * Saved reading state; taken from the saved instance first, so a recreated activity keeps its
	 * place instead of re-reading the intent.
	 */
	protected BookMarkDetails bookMarkDetails;

	protected BookView bookView;
	/**
	 * Receives the same size, spacing, typeface and colours as bookView, and both have
	 * perferencesChanged set together.
	 */
	protected BookView dummyBookView;
	protected TextView bookTitleView;
	protected TextView percentageView;
	protected TextView timeView;

	/**
	 * Last selection popup; swipes are ignored while it is showing so that adjusting a selection
	 * does not turn the page.
	 */
	protected PopupWindow popup;
	/**
	 * Uses the English locale so the decimal separator is a point, with at most two fraction
	 * digits: 12.3456 formats as 12.35.
	 */
	public  NumberFormat numberFormat;
	protected SharedPreferences preferences;

	/**
	 * Created here so that onDestroy always has a dialog to cancel, even if showLoadingDialog was
	 * never called.
	 */
	protected ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book);

		Trace.d(TAG, "onCreate");

		numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
		numberFormat.setMaximumFractionDigits(2);

		loadingDialog = new ProgressDialog(this);

		// These window flags let the layout cover the whole screen, including under the status
		// bar.
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		if (savedInstanceState != null) {
			Trace.i(TAG, "onCreate: instance: restore savedInstance");
			bookMarkDetails = (BookMarkDetails) savedInstanceState.getSerializable("bookMarkDetails");
		} else {
			// With no saved state, the launching intent must carry bookMarkDetails in its extras.
			bookMarkDetails = (BookMarkDetails) intent.getExtras().getSerializable("bookMarkDetails");
		}
		bookView = (BookView) findViewById(R.id.includeBookView).findViewById(R.id.bookTextView);
		dummyBookView = (BookView) findViewById(R.id.includeDummyBookView).findViewById(R.id.bookTextView);

		// Binds the highlight manager to this book and view before any listener calls
		// HighlightManager.instance().
		HighlightManager.newInstance(bookMarkDetails, bookView);

		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		//Handles taps on words, images and links.
		bookView.setOnSelectionChangedListener(new OnSelectionChangedListener() {
			@Override
			public void onWordSelected(String word, float textCenterVerticalTranslation) {
				// Empty words are ignored; otherwise an explanation popup opens at the tapped
				// line's vertical position.
				if(word.length() > 0){
					Trace.i("touchedY", textCenterVerticalTranslation + "");
					Trace.i("word", word + " selected");
					new ExplanationPopupManager(BookActivity.this, bookView)
						.popupWindow(word, textCenterVerticalTranslation);
				}
			}

			@Override
			public void onWordPressed(String word, float textCenterVerticalTranslation) {

			}

			@Override
			public void onImageSelected(String source) {
				BookActivity.this.onImageSelected(source);
			}

			@Override
			public void onInternalLinkSelected(String reference) {
				BookActivity.this.onInternalLinkSelected(reference);
			}

			@Override
			public void onEmailLinkSelected(String url) {
				// Drops the mailto prefix and splits on semicolons, so mailto:A;B gives the two
				// recipients A and B.
				String emails = url.substring("mailto:".length());
				String[] emailArray = emails.split("\\;");
				String subject = "";
				String text = "";
				String bcc = "";

				ApplicationManager.sendEmail(BookActivity.this, emailArray, 
						subject, text, bcc);
			}
		});

		bookView.setOnTouchMovedListener(new OnTouchMovedListener() {
			@Override
			public void onTouchMoved(float horizontalMovement, float verticalMovement) {
				//Do not trigger when selection popup windows exists.
				if(popup == null || !popup.isShowing()) {
					// A negative horizontal movement (swipe left) goes to the next page; any other
					// value, zero included, goes back.
					if (horizontalMovement < 0) {
						nextPage(null);
					} else {
						previousPage(null);
					}
				}
			}
		});

		registerForContextMenu(bookView);
		//Add or remove bookmark
				bookView.setOnLongPressedListener(new OnLongPressedListener() {

					@Override
					public void onLongPressed(MotionEvent event) {
						Trace.d(TAG, "onLongPressed, x: " + event.getX() + 
								", padding right: " + bookView.getTotalPaddingRight());
						// Converts the press point to a text offset and expands it to a full
						// selection region around that offset.
						int pos = bookView.getOffset(
								event.getX(), event.getY());
						SelectionRegion selectionRegion = bookView.getSelectionRegion(
								pos, SelectionRegion.Options.All);
						// An empty region (end not after start) ignores the long press.
						if(selectionRegion.getEnd() > selectionRegion.getStart()){
							// For English regions whose first character is not a letter, such as a
							// leading quote, the start moves forward by one character.
							if((!StringUtils.isEnglishLetter(
									bookView.getText().charAt(selectionRegion.getStart())) 
									&& selectionRegion.isEnglish()) ){
								selectionRegion.setStart(selectionRegion.getStart() + 1);
							}

							// The selection span is added only when no existing highlight span is
							// found for the region.
							if(!HighlightManager.instance().findHighlightSpan(
									selectionRegion)){
								bookView.getText().setSpan(SELECTED_REGION_SPAN, 
										selectionRegion.getStart(), selectionRegion.getEnd(), 
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}

							popup = new RegionSelectionPopupManager(BookActivity.this, bookView
									).popupWindow(selectionRegion, 
											new RegionSelectionPopupManager.OnSelectionChangedListener(){
												@Override
												public void onSelectionChanged(int startOffset,
														int endOffset) {
													// Resizing moves the single shared span to the new
													// bounds.
													bookView.getText().setSpan(SELECTED_REGION_SPAN, 
															startOffset, endOffset, 
															Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
												}
											},
											new RegionSelectionPopupManager.BookmarkChangeListener() {
												@Override
												public boolean onAddBookmark(String text, 
														int start, int end, int highlightColour, ManualBookmark.HighlightStyle hightlightStyle) {
													//Convert character offsets to byte offsets for non-cached files.
													if(!bookMarkDetails.isCachedFile()){
														try {
															start = bookView.getText().subSequence(0,start).
																	toString().getBytes(bookMarkDetails.getCharset()).length;
															end = bookView.getText().subSequence(0,end).
																	toString().getBytes(bookMarkDetails.getCharset()).length;
														} catch (UnsupportedEncodingException e) {
															Trace.e(TAG, e.getMessage());
														}
													}

													// A database is opened for each add and closed right
													// after it, whether or not the add succeeds.
													ManualBookmarkDatabase manualBookmarkDatabase = 
															new ManualBookmarkDatabase();
													// Stores the percentage exactly as shown, including
													// the percent sign.
													String percentage = percentageView.getText().toString();
													if(ManualBookmarkActivity.addBookmark(text, null, bookMarkDetails, percentage, 
															start, end, highlightColour, hightlightStyle, 
															manualBookmarkDatabase)){
														//reload the bookmarks from the db.
														HighlightManager.instance().retrieveManualBookmarkList();

														Toast.makeText(BookActivity.this, getResources()
																.getString(R.string.bookmark_added), 
																Toast.LENGTH_SHORT).show();
													}
													manualBookmarkDatabase.close();
													// Highlights are redrawn whether or not the add
													// succeeded, and the method always reports it as
													// handled.
													HighlightManager.instance().highlight();
													return true;
												}
												@Override
												public boolean onUpdateBookmark(ManualBookmark manualBookmark) {
													HighlightManager.instance().updateHighlight(manualBookmark);
													return true;
												}
												@Override
												public boolean onDeleteBookmark (ManualBookmark manualBookmark) {
													HighlightManager.instance().deleteHighlight(manualBookmark);
													return true;
												}
											});
							popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
								public void onDismiss() {
									// Dismissing the popup by any route clears the temporary
									// selection span.
									bookView.getText().removeSpan(SELECTED_REGION_SPAN);
								}
							});
						}
					}

				});

		bookTitleView = (TextView) findViewById(R.id.bookTitle);

		percentageView = (TextView) findViewById(R.id.percentage);
		percentageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				float percentage = 0.0F;
				try {
					// Strips the percent sign and parses the rest; text that cannot be parsed is
					// logged, and no jump popup opens.
					String percentageString = percentageView.getText().toString().replace("%", "");
					percentage = Float.parseFloat(percentageString);
				} catch (NumberFormatException nfe) {
					Trace.e(TAG, "NumberFormatException", nfe);
					return;
				}

				new PercentageJumpPopupManager(BookActivity.this, percentage,
						new PercentageJumpPopupManager.PercentageChangedListener() {
							@Override
							public void onPercentageChanged(float percentage) {
								jumpTo(percentage);
							}
						}).popupWindow();
			}
		});

		timeView = (TextView) findViewById(R.id.timeView);
		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimeOptionsPopupManager(BookActivity.this, bookView).popupWindow();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Clearing the menu means the view registered for context menus shows no items; long
		// presses go to the listener above.
		menu.clear();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both volume keys are consumed on down and up, so the system volume does not change; each
		// turns to the next page only on release.
		boolean ret = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				nextPage(null);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				nextPage(null);
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		Trace.w(TAG, "keyCode: " + keyCode);
		switch (keyCode) {
		// The 4 and 6 keys mirror the left and right d-pad keys, and the search key opens the jump
		// window; other keys go to the default handling.
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			previousPage(null);
			break;
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			nextPage(null);
			break;
		case KeyEvent.KEYCODE_SEARCH:
			popupJumpToWindow();
			break;	
		default:
			ret = super.onKeyUp(keyCode, event);
			break;  
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.book_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.jumpTo:
			popupJumpToWindow();
			break;
		case R.id.favorites:
			final Intent intent = new Intent(this, BookShelvesActivity.class);
			// CLEAR_TOP brings back an existing shelves activity and finishes those above it
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		    break;
		case R.id.displaySettings:
			DisplaySettingsPopupManager brightnessPopupManager =
					new DisplaySettingsPopupManager(this, bookView);
			brightnessPopupManager.popupWindow();
			break;
		case R.id.dictionaries:
			Intent dictionaryIntent = new Intent(this, DictionarySettingsActivity.class);
			startActivity(dictionaryIntent);
			break;
		case R.id.bookSettings:  
			Intent preferenceIntent = new Intent(this, BraneRexPreferences.class);
			// Request code 100 is matched in onActivityResult to refresh the views after the
			// settings screen closes.
			startActivityForResult(preferenceIntent, 100);
			break; 
		default:
			ret = super.onOptionsItemSelected(item);
			break;  
		}
		return ret;
	}
	
	@Override
	public boolean onSearchRequested() {
		Trace.d(TAG, "onSearchRequested");
		popupJumpToWindow();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only layout-affecting keys clear the text and set perferencesChanged on both views
		// before reapplying settings; other keys are ignored.
		if(key.equals("TEXT_SIZE") ||
			key.equals("LINE_SPACING") ||
			key.equals("FONT") ||
			key.equals("FONT_STYLE")) {
			bookView.setText("");
			bookView.perferencesChanged = true;
			dummyBookView.perferencesChanged = true;
			applyPreferencesSettings();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			//The configuration has been changed.
			if(resultCode == RESULT_OK){
				bookView.setText("");
				bookView.perferencesChanged = true;
				dummyBookView.perferencesChanged = true;
				Trace.i(TAG, "orientation preferences changed");
			}
			break;
		case 201:
			// Request code 201 passes its result code to the text-to-speech manager.
			TextToSpeechManager.attemptToCreateTTS(this, resultCode, null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		//Register the OnSharedPreferenceChangeListener.
		preferences.registerOnSharedPreferenceChangeListener(this);

		applyPreferencesSettings();

		// Full screen is set again after one second, once the window has resumed.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}, 1000L);

		// The system defaults are kept before the reading-window settings are applied, and onPause
		// restores them.
		ApplicationManager.retainSystemDefaultSettings();
		ApplicationManager.applyPreferenceSettings(getWindow());

		// Existing highlights are removed before redrawing so that none are left stale or doubled.
		HighlightManager.instance().removeHighlight();
		HighlightManager.instance().highlight();

		super.onResume();
	}

	@Override
	protected void onPause() {
		Trace.d(TAG, "onPause");
		// Saves the position before unregistering, which runs on every pause.
		saveBookMark();
		//unregister the OnSharedPreferenceChangeListener.
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		ApplicationManager.restoreSystemDefaultSettings(getWindow());

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle instanceState) {
		Trace.i(TAG, "onSaveInstanceState:");
		// The bookmark manager is updated before the same details are placed in the bundle for
		// recreation.
		saveBookMark();
		instanceState.putSerializable("bookMarkDetails", bookMarkDetails);
		super.onSaveInstanceState(instanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Trace.i(TAG, "onRestoreInstanceState:");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void saveBookMark() {
		// Nothing is saved when no bookmark details were loaded.
		if(bookMarkDetails != null){
			BookMarkManager.getInstance().addBookMark(bookMarkDetails, true);
		}
	}

	protected void showLoadingDialog(){
		loadingDialog =
				ApplicationManager.showLoadingDialog(this);
	}

	protected void showLoadingDialog(String text){
		loadingDialog =
		ApplicationManager.showLoadingDialog(this, "", text);
	}

	@Override
	protected void onDestroy() {
		loadingDialog.cancel();
		super.onDestroy();
	}

	/**
	 * Default hooks do nothing; subclasses override them to move through the book.
	 */
	protected void popupJumpToWindow(){

	}
	protected void jumpTo(float percentage) {
	}

	public void applyPreferencesSettings() {
		Trace.d(TAG, "Current screen nature orientation: " + getResources().getConfiguration().orientation);
		// ORIENTATION locks the screen to landscape only when it equals landscape; any other
		// value, including the portrait default, locks portrait.
		if (preferences.getString(
				"ORIENTATION", 
				"portrait")
			.equals("landscape")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Trace.d(TAG, "isLandscape:" + preferences.getString(
				"ORIENTATION", 
				"portrait"));

		// TEXT_SIZE is stored as a string and must hold an integer; the default is 20.
		String fontSize = preferences.getString("TEXT_SIZE", "20");
		bookView.setTextSize(Integer.valueOf(fontSize));
		dummyBookView.setTextSize(Integer.valueOf(fontSize));

		// LINE_SPACING is added to each line with a multiplier of 1; the default of 0 adds
		// nothing.
		float lineSpacing = Float.valueOf(preferences.getString("LINE_SPACING", "0"));
		bookView.setLineSpacing(lineSpacing, 1f);
		dummyBookView.setLineSpacing(lineSpacing, 1f);

		bookView.setTypeface(FontManager.FONT,
				FontManager.getPreferenceFontStyle());
		dummyBookView.setTypeface(FontManager.FONT,
				FontManager.getPreferenceFontStyle());

		// Colours are applied last, using the current display mode.
		BraneRexPreferences.DisplayMode displayMode = ApplicationManager.getDisplayMode();
		changeDayNightMode(displayMode);
	}

	protected void nextPage(View v) {
	}

	protected void previousPage(View v) {
	}

	protected void onImageSelected(String source) {
	}

	protected void onInternalLinkSelected(String reference) {
	}
	
	public enum ColorType {
		Text,
		Background
	}

	public void setTitle(String title) {
		// A null title falls back to the book's name from the bookmark details.
		if(title != null) {
			bookTitleView.setText(title);
		} else {
			bookTitleView.setText(bookMarkDetails.getName());
		}
	}

	public void changeDayNightMode(BraneRexPreferences.DisplayMode displayMode) {
		bookView.setTextColor(ApplicationManager.getDisplayColor(displayMode, ColorType.Text));
		// The dummy view copies the text colours already set on the main view, so both stay
		// identical.
		dummyBookView.setTextColor(bookView.getTextColors());
		// LightPagerMode uses the pager drawable as the background; every other mode uses that
		// mode's solid background colour.
		if(BraneRexPreferences.DisplayMode.LightPagerMode.equals(displayMode)) {
			bookView.setBackgroundResource(R.drawable.pager);
			dummyBookView.setBackgroundResource(R.drawable.pager);
		} else {
			bookView.setBackgroundColor(ApplicationManager.getDisplayColor(displayMode, 
					ColorType.Background));
			dummyBookView.setBackgroundColor(ApplicationManager.getDisplayColor(displayMode, 
					ColorType.Background));
		}
	}
}
