/*
 * Shows a dictionary lookup popup over a BookView for a tapped word. popupWindow inflates the
 * layout, wires its controls, starts a SearchDefinitionTask for the word and shows the window at
 * the screen edge away from the touch. Tapping the word box enters an edit mode, where a
 * TextWatcher restarts a SearchSuggestionTask on each change. Picking a suggestion, pressing the
 * keyboard's search key or pasting leaves that mode through resoreUIState and starts a new
 * definition search. The two AsyncTasks cancel each other in onPreExecute, share suggestionList,
 * explanationLayout and explanationView, and stream results to the UI through publishProgress.
 * Several statics, such as the height ratio, the keep-speak flag and the last searched word, are
 * shared by all instances.
 */
package com.branerex.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.appcompat.R;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.manager.CommonPopupManager;
import com.velmelia.common.utils.StringUtils;
import com.velmelia.dict.DictionaryManager;
import com.velmelia.dict.DictionarySettingsActivity;
import com.velmelia.dict.StarDictionary;
import com.velmelia.dict.WordDefinition;
import com.velmelia.dict.WordDefinitionView;
import com.branerex.BookActivity;
import com.branerex.BraneRexApplication;
import com.branerex.definition.DefinitionColorPickerDialog;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.listener.OnSelectionChangedListener;
import com.branerex.view.BookView;
import com.branerex.view.TapView;
import com.branerex.vocabulary.VocabularyDatabase;
import com.branerex.vocabulary.VocabularyWordDefinitionView;

import java.util.ArrayList;
import java.util.List;

public class ExplanationPopupManager extends CommonPopupManager<BookView> {
	/**
	 * Loaded once in the static block from the application's assets and applied to
	 * explanationView; being static, one instance serves every popup.
	 */
	public static final Typeface FONT;
	/**
	 * Fraction of view.getBottom() used as the popup height, e.g. 0.475 on an 800-pixel bottom
	 * gives 380 pixels. Zero means not yet resolved; popupWindow then reads the persisted value or
	 * a default, and dragging the adjust bar rewrites it.
	 */
	private static float CUSTOM_HEIGHT_RATIO;
	/**
	 * When true, the speak button is painted selected and the first definition found by each
	 * search is spoken; being static, the checkbox state carries over to later popups.
	 */
	private static boolean KEEP_SPEAK;
	/**
	 * Last word handed to a search; the TextWatcher does not restart suggestions while the box
	 * holds exactly this text. It is written from the suggestion task's background thread as well
	 * as from the UI thread in resoreUIState.
	 */
	private static String PRE_EDIT_WORD = null;
	/**
	 * Right-hand compound drawable shown while editing; the word box touch listener compares the
	 * current right drawable to this instance before testing for a tap on the clear icon.
	 */
	private static Drawable CLEAR_BUTTON_DRAWABLE;
	/**
	 * Chooses how performBrowserSearch builds its intent.
	 */
	static enum BrowserSearch { GoogleSearch, BaiduSearch };
	
	static {
		FONT = Typeface.createFromAsset(BraneRexApplication.getContext().getAssets(), "fonts/lingoes.ttf");
		CLEAR_BUTTON_DRAWABLE = BraneRexApplication.getContext().getResources().getDrawable(R.drawable.ic_edittext_clear);
	}
	private ListView suggestionListView;
	private ArrayAdapter<String> arrayAdapter;
	private ScrollView explanationScrollView;
	private LinearLayout explanationLayout;
	private LinearLayout loadingLinearLayout;
	private TapView explanationView;
	private ProgressBar loadingProgressBar;
	private EditText wordView;
	/**
	 * Most recent suggestion search; the old one is cancelled before each replacement.
	 */
	private SearchSuggestionTask searchSuggestionTask;
	/**
	 * Most recent definition search; created in popupWindow before any listener can run, so the
	 * cancel calls elsewhere find a task.
	 */
	private SearchDefinitionTask searchDefinitionTask;
	/**
	 * Text color read when the popup opens; it also tints the loading spinner during a definition
	 * search.
	 */
	private int textColor;
	/**
	 * Set by a finger-up on the word box and cleared by resoreUIState; while set, the adjust bar
	 * ignores drags.
	 */
	private boolean inImeMode = false;
	private View rootView;
	/**
	 * BOTTOM when the touch was in the upper half of the view, TOP otherwise.
	 */
	private int popupGravity = Gravity.BOTTOM;
	private AudioManager audioManager;
	/**
	 * Attached only in edit mode and detached by resoreUIState; each change that differs from
	 * PRE_EDIT_WORD cancels the running suggestion search and starts a new one for the current
	 * text.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    public void afterTextChanged(Editable editable) {
	    	String word = editable.toString();
	    	if(word.equals(PRE_EDIT_WORD) == false) {
	    		// Any text starting with a space is cleared entirely, e.g. " cat" becomes "" and
	    		// the suggestion search then runs on the empty string.
	    		if(word.startsWith(" ")) {
	    			editable.clear();
	    			word = editable.toString();
	    		}
	    		if(searchSuggestionTask != null) {
	    			searchSuggestionTask.cancel(true);
	    		}
	    		searchSuggestionTask = new SearchSuggestionTask();
				searchSuggestionTask.execute(word);
	    	}
	    }
	};

	
	/**
	 * Backing list of arrayAdapter, filled one item at a time from
	 * SearchSuggestionTask.onProgressUpdate and cleared by both tasks' onPreExecute.
	 */
	private List<String> suggestionList = new ArrayList<String>();
	/**
	 * Remembers the last word pressed in the definition texts; entry 1 of the long-press menu
	 * looks that word up.
	 */
	private SelectionChangedListenerImpl onSelectionChangedListener = new SelectionChangedListenerImpl();
	
	public ExplanationPopupManager(Activity activity, BookView parentView) {
		super(activity, parentView);
	}
	
	/**
	 * Builds, wires and shows the popup for word and returns it, also kept in popUp. touchedY
	 * decides both the screen edge the popup sits at and which adjust bar is shown.
	 */
	public PopupWindow popupWindow(String word, final float touchedY) {
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Hardware volume keys in this activity then control the music stream, the same stream the
		// popup's key listener adjusts.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		rootView = inflater.inflate(R.layout.explanation, null, true);
		final LinearLayout explanationRootLayout = (LinearLayout) rootView.findViewById(R.id.explanationRootLayout);
		loadingLinearLayout = (LinearLayout) rootView.findViewById(R.id.loadingLinearLayout);
		loadingProgressBar = (ProgressBar) loadingLinearLayout.findViewById(R.id.loadingProgressBar);
		
		suggestionListView = (ListView) rootView.findViewById(R.id.suggestionListView);
		// The adapter wraps suggestionList itself, so list changes show up after
		// notifyDataSetChanged.
		arrayAdapter = new ArrayAdapter<String>(activity, R.layout.suggestion_item_list, suggestionList);  
		suggestionListView.setAdapter(arrayAdapter);

		explanationScrollView = (ScrollView) rootView.findViewById(R.id.explanationScrollView);
		explanationLayout = (LinearLayout) rootView.findViewById(R.id.explanationLayout);
		// A long press on the definition area opens the option menu.
		explanationLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showOptionsDialog(activity);
				return true;
			}
		});
		wordView = (EditText)rootView.findViewById(R.id.explanationWord);
		wordView.setText(word);
		// Seeds the menu's look-up entry with the tapped word until another word is pressed.
		onSelectionChangedListener.selectedWord= word;

		explanationView = (TapView) rootView.findViewById(R.id.explanationText);
		explanationView.setOnSelectionChangedListener(onSelectionChangedListener);
		explanationView.setTextSize(ApplicationManager.getDefinitionTextSize());
		explanationView.setLineSpacing(ApplicationManager.getDefinitionLineSpacing(), 1f);
		
		textColor = ApplicationManager.getDefinitionDisplayColor(BookActivity.ColorType.Text);
		explanationView.setTextColor(textColor);
		int backgroundColor = ApplicationManager.getDefinitionDisplayColor(BookActivity.ColorType.Background);
		explanationScrollView.setBackgroundColor(backgroundColor);
		
		searchDefinitionTask = new SearchDefinitionTask();
		// Started before the listeners below are attached, so searchDefinitionTask is never null
		// when one of them cancels it.
		searchDefinitionTask.execute(word);

		ImageButton addVocabularyButton = (ImageButton)rootView.findViewById(R.id.addVocabulary);
		ImageButton browserSearchButton = (ImageButton)rootView.findViewById(R.id.searchImage);
		final int dp = CommonUtils.getDp(view.getWidth());
		addVocabularyButton.setOnTouchListener(new ButtonOnTouchListener());
		addVocabularyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addToNotebook();
			}
		});
		
		browserSearchButton.setOnTouchListener(new ButtonOnTouchListener());
		browserSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performBrowserSearch(BrowserSearch.GoogleSearch, wordView.getText() + "");
			}

		});

		ImageButton copyButton = (ImageButton)rootView.findViewById(R.id.copy);
		copyButton.setOnTouchListener(new ButtonOnTouchListener());
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.copyText(wordView.getText());
			}
		});
		// The view width in dp picks optional buttons, e.g. 420 dp shows copy but not web search;
		// below 400 both keep the visibility set in the layout.
		if(dp >= 400) {
			copyButton.setVisibility(View.VISIBLE);
		} 
		if(dp >= 480) {
			browserSearchButton.setVisibility(View.VISIBLE);
		}
		
		final ImageButton speakButton = (ImageButton)rootView.findViewById(R.id.speak);
		speakButton.setOnTouchListener(new ButtonOnTouchListener());
		speakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextToSpeechManager.checkTTS(activity);
				TextToSpeechManager.speak(wordView.getText().toString());
				// With keep-speak on, the button is repainted selected after each click.
				if(KEEP_SPEAK) {
					speakButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
				} 
			}
		});	

		CheckBox keepSpeak = (CheckBox)rootView.findViewById(R.id.keepSpeak);
		keepSpeak.setChecked(KEEP_SPEAK);
		// Toggling also runs checkTTS and repaints the speak button to match the new state.
		keepSpeak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextToSpeechManager.checkTTS(activity);
				KEEP_SPEAK = isChecked;
				if(isChecked) {
					speakButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
				} else {
					speakButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_NOT_SELECTED));
				}
			}
			  
		});
		
		// Starts the button highlighted when keep-speak carried over from an earlier popup.
		if(KEEP_SPEAK) {
			speakButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
		} 
		
		suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
				String word = suggestionList.get(position);
				// Edit mode is left before setText, so the watcher is already detached and the new
				// text does not start another suggestion search.
				resoreUIState(word);
				wordView.setText(word);
				searchDefinitionTask.cancel(true);
				searchDefinitionTask = new SearchDefinitionTask();
				searchDefinitionTask.execute(word);
			}  
		});
		
        // Resolution order: the static value, then the persisted preference, then a default.
        // Example: with height and bottom both 800, the default is 380 / 800 = 0.475; a view under
        // 480 pixels high uses 240 instead.
        if(CUSTOM_HEIGHT_RATIO == 0) {
        	CUSTOM_HEIGHT_RATIO = ApplicationManager.getExplanationWindowHeightRatio(); 
        	if(CUSTOM_HEIGHT_RATIO == 0) {
            	CUSTOM_HEIGHT_RATIO = view.getHeight() < 480 ? 240 : 380;
            	CUSTOM_HEIGHT_RATIO /= view.getBottom();
        	}
        }
		// Fills the width; the height is ratio times bottom. The true flag makes the window
		// focusable, so the word box can take input and the key listener receives keys.
		popUp = new PopupWindow(rootView, LayoutParams.FILL_PARENT, caculateHeight(CUSTOM_HEIGHT_RATIO, view.getBottom()),true); 
		// A non-null background lets the PopupWindow be dismissed by outside touches.
		popUp.setBackgroundDrawable(new BitmapDrawable((Resources)null));
		popUp.setOutsideTouchable(true);

		wordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		wordView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Trace.d("ExplanationPopupManager", "wordView.setOnTouchListener: " + event.getAction());
				// Only the finger-up event is handled. Returning false lets the EditText also
				// process every event, including placing the cursor and opening the keyboard.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					inImeMode = true;
					// Index 2 is the right-hand compound drawable.
					if(wordView.getCompoundDrawables()[2].equals(CLEAR_BUTTON_DRAWABLE)) {
						int x = (int) event.getX();
						int y = (int) event.getY();
						Trace.d("ExplanationPopupManager", CLEAR_BUTTON_DRAWABLE.getIntrinsicWidth() + " | " + CLEAR_BUTTON_DRAWABLE.getBounds().width());
						// The hit box runs from the icon's intrinsic width plus 10 pixels left of
						// the right edge up to the right padding, and vertically across the padded
						// area.
						if(x >= (wordView.getRight() - CLEAR_BUTTON_DRAWABLE.getIntrinsicWidth() - 10) 
								&& (x <= wordView.getRight() - wordView.getPaddingRight())
								&& (y >= wordView.getPaddingTop()) 
								&& (y <= wordView.getHeight() - wordView.getPaddingBottom())) {
							wordView.setText("");
							// The same event is then passed on to the EditText, so rewriting it as
							// a cancel keeps the clearing tap from also acting as a normal tap.
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
					// Edit mode starts only when suggestions are not already listed: cursor at the
					// end, clear icon shown, watcher attached and a suggestion search started for
					// the current text.
					if(suggestionListView.isShown() == false) {
						wordView.setCursorVisible(true);
						wordView.setSelection(wordView.getText().length());
						wordView.setCompoundDrawablesWithIntrinsicBounds(null,  null, CLEAR_BUTTON_DRAWABLE, null);
						wordView.addTextChangedListener(textWatcher);
						if(searchSuggestionTask != null) {
							searchSuggestionTask.cancel(true);
						}
						searchSuggestionTask = new SearchSuggestionTask();
						searchSuggestionTask.execute(wordView.getText().toString());
					}
				}
				return false;
			}
		});
		
		// Only the keyboard's search action triggers a lookup, yet every action is reported
		// handled by returning true.
		wordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView wordView, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
					Trace.d("ExplanationPopupManager", "IME_ACTION_SEARCH: " + wordView.getText());
					resoreUIState(wordView.getText().toString());
					searchDefinitionTask.cancel(true);
					searchDefinitionTask = new SearchDefinitionTask();
					searchDefinitionTask.execute(wordView.getText().toString());
					break;
				default:
					break;
				}
				return true;
			}
		});

		// Returning true consumes the long press, so the one-item paste menu replaces the
		// EditText's own text menu.
		wordView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showWordTextOptionsDialog(activity, (EditText)v);
				return true;
			}
		});
		
		explanationView.setTypeface(FONT, android.graphics.Typeface.NORMAL);
		// Carriage-return characters in the definition text are hidden rather than drawn.
		explanationView.setTransformationMethod(new HideReturnsTransformationMethod());
		explanationView.setFocusableInTouchMode(true);

		// Height of the drag bar area in pixels; it is added to or taken from heights so the
		// overlay matches the content beside the bar.
		int paddingBarHeight = CommonUtils.getPixel(15);
		
		// While the adjust bar is dragged, a dark overlay stands in for the popup. With a top-half
		// touch the popup sits at the bottom, so the overlay is bottom-aligned and the bar is on
		// top; otherwise both are mirrored.
		final LinearLayout mockLayout = new LinearLayout(activity);
		final ImageView mockImageView = new ImageView(activity);
		mockImageView.setBackgroundColor(0xDD111111);
		View adjustBar;
		if(touchedY < (view.getHeight() / 2)) {
			adjustBar = rootView.findViewById(R.id.explanationAdjustBarTop);
			mockLayout.setVerticalGravity(Gravity.BOTTOM);
		} else {
			adjustBar = rootView.findViewById(R.id.explanationAdjustBarBottom);
			mockLayout.setVerticalGravity(Gravity.TOP);
		}
		adjustBar.setVisibility(View.VISIBLE);
		adjustBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The handler consumes every touch but acts only outside edit mode.
				if(!inImeMode) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Trace.i("ExplanationPopupManager", "ACTION_DOWN " + event.getY());
						explanationRootLayout.setVisibility(View.INVISIBLE);
						// The overlay is added on each DOWN and removed on each UP, so every DOWN
						// must be followed by an UP.
						mockLayout.addView(mockImageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, popUp.getHeight() - paddingBarHeight));
						activity.addContentView(mockLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						break;
					case MotionEvent.ACTION_UP:
						Trace.i("ExplanationPopupManager", "ACTION_UP " + event.getY());
						// The final size comes from the ratio recorded during MOVE, not from the
						// overlay's last height.
						popUp.update(popUp.getWidth(), caculateHeight(CUSTOM_HEIGHT_RATIO, (view.getBottom())));
						explanationRootLayout.setVisibility(View.VISIBLE);
						mockLayout.removeView(mockImageView);
						((FrameLayout)mockLayout.getParent()).removeView(mockLayout);
						ApplicationManager.persistExplanationWindowHeightRatio(CUSTOM_HEIGHT_RATIO);
						break;
					case MotionEvent.ACTION_MOVE:
						explanationRootLayout.setVisibility(View.INVISIBLE);
						int measuredHeight = 0;
						// event.getY is relative to the bar. With the bar on top, moving up gives
						// a negative y and a taller popup, e.g. a 380-pixel popup and a finger 40
						// pixels above the bar give 420 plus the padding.
						if(touchedY < (view.getHeight() / 2)) {
							measuredHeight = popUp.getHeight() + ((int) event.getY() * -1) + paddingBarHeight;
						} else {
							measuredHeight = popUp.getHeight() + ((int) event.getY()) * 1 - paddingBarHeight;
						}
						// Heights under 100 pixels, or leaving fewer than 50 pixels of the view,
						// are ignored and the last accepted ratio stays.
						if(measuredHeight >= 100 && (measuredHeight + 50) <= view.getBottom()) {
							CUSTOM_HEIGHT_RATIO = (float)measuredHeight / view.getBottom();
							mockImageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, measuredHeight - paddingBarHeight));
						}
						break;
					}
				}
				return true;
			}
		});

		// Made visible only when a search returns false (see onPostExecute); it opens dictionary
		// settings and closes the popup.
		Button noDictionaryButton = (Button) rootView.findViewById(R.id.noDictionaryButton);
		noDictionaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, DictionarySettingsActivity.class));
				popUp.dismiss();
			}
		});
		
		if(touchedY < (view.getHeight() / 2)) {
			popupGravity = Gravity.BOTTOM;
		} else {
			popupGravity = Gravity.TOP;
		}
		popUp.showAtLocation(rootView, popupGravity, 0, 0);
		// Dismissing stops a running definition search and clears the spinner tint that search
		// applied.
		popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				searchDefinitionTask.cancel(true);
				loadingProgressBar.getIndeterminateDrawable().clearColorFilter();
			}
		});
		// The content view must be focusable to receive key events; SearchDefinitionTask also
		// requests focus on it.
		popUp.getContentView().setFocusableInTouchMode(true);
		popUp.getContentView().setOnKeyListener(new View.OnKeyListener() {	
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Trace.w("ExplanationPopupManager", "keyCode: " + keyCode);
				// Volume keys change the music volume on key-up and speak the word again; their
				// other actions and all other keys return false.
				switch (keyCode) { 
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(event.getAction() == KeyEvent.ACTION_UP) {
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);	
						TextToSpeechManager.speak(wordView.getText().toString());
						return true;
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
					if(event.getAction() == KeyEvent.ACTION_UP) {
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);	
						TextToSpeechManager.speak(wordView.getText().toString());
						return true;
					}
					break;
				} 
				return false;
			}
		});
		
		return popUp;
	}
	
	/**
	 * Leaves edit mode: detaches the watcher, records word as PRE_EDIT_WORD, hides the cursor,
	 * swaps the clear icon for the edit icon and hides the keyboard. Callers run it before
	 * changing the text or starting a definition search.
	 */
	private void resoreUIState(String word) {
		wordView.removeTextChangedListener(textWatcher);
		PRE_EDIT_WORD = word;
		wordView.setCursorVisible(false);
		wordView.setCompoundDrawablesWithIntrinsicBounds(null,  null, activity.getResources().getDrawable(R.drawable.ic_edittext_edit), null);
		
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(wordView.getWindowToken(), 0);
		inImeMode = false;
	}
	
	private void addToNotebook() {
		// An empty word box inserts nothing and shows no toast; each call opens and closes its own
		// database handle.
		if((wordView.getText() + "").length() != 0) {
			VocabularyDatabase vocabularyDatabase = new VocabularyDatabase();
			vocabularyDatabase.insertWord(wordView.getText() + "");
			vocabularyDatabase.close();
			
			Toast.makeText(BraneRexApplication.getContext(), R.string.added_to_notebook, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * GoogleSearch sends a web-search intent with the word as query; BaiduSearch opens a results
	 * URL with the word URL-encoded.
	 */
	private void performBrowserSearch(BrowserSearch browserSearch, String word) {
		switch(browserSearch) {
		case GoogleSearch:
			Intent searchGoogleIntent = new Intent(Intent.ACTION_WEB_SEARCH);
			searchGoogleIntent.putExtra(SearchManager.QUERY, word); 
			activity.startActivity(searchGoogleIntent); 
			break;
		case BaiduSearch:
			Uri uriUrl = Uri.parse("http://www.baidu.com/s?wd=" + Uri.encode(word));
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
			break;
		}
	}
	
	/**
	 * Menu indices follow the order of the items array, so adding or reordering entries requires
	 * matching changes to the switch.
	 */
	private void showOptionsDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.option);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@SuppressWarnings("boxing")
			@Override
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});
		Resources resources = activity.getResources();
		CharSequence[] items = new CharSequence[] {
				resources.getString(android.R.string.copy),
				resources.getString(R.string.look_up) + " \"" + onSelectionChangedListener.selectedWord + "\"",
				resources.getString(R.string.google_search),
				resources.getString(R.string.baidu_search),
				resources.getString(R.string.dictionary_settings), 
				resources.getString(R.string.text_size) + " ＋",
				resources.getString(R.string.text_size) + " －",
				resources.getString(R.string.text_background_color), 
				resources.getString(R.string.close) };

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@SuppressWarnings("boxing")
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 8:
					popUp.dismiss();
					break;
				case 7:
					displaySettings();
					break;
				case 6:
					changeTextAndLineSpance(false);
					break;
				case 5:
					changeTextAndLineSpance(true);
					break;
				case 4:
					Activity activity = ExplanationPopupManager.this.activity;
					Intent intent = new Intent(activity, DictionarySettingsActivity.class);
					activity.startActivity(intent);
					popUp.dismiss();
					break;
				case 3:
					performBrowserSearch(BrowserSearch.BaiduSearch, wordView.getText() + "");
					break;
				case 2:
					performBrowserSearch(BrowserSearch.GoogleSearch, wordView.getText() + "");
					break;
				// Looks up selectedWord, the last word pressed in the definitions, not the text in
				// the word box.
				case 1:
					searchDefinitionTask.cancel(true);
					searchDefinitionTask = new SearchDefinitionTask();
					searchDefinitionTask.execute(onSelectionChangedListener.selectedWord);
					dialog.cancel();
					break;
				// Copies the word box text, not the pressed word.
				case 0:
					CommonUtils.copyText(wordView.getText());
				}
			}
		});
		AlertDialog dialog = builder.create();
		// The dialog window gets the fullscreen flag, so the status bar stays hidden while it is
		// shown.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		dialog.show();
	}
	
	/**
	 * One-item menu; paste takes the text returned by CommonUtils.pasteText, leaves edit mode and
	 * starts a definition search for it.
	 */
	private void showWordTextOptionsDialog(Activity activity, final EditText editText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle(R.string.option);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@SuppressWarnings("boxing")
			@Override
			public void onClick(DialogInterface dialog, int i) {
				dialog.cancel();
			}
		});
		Resources resources = activity.getResources();
		CharSequence[] items = new CharSequence[] {
				resources.getString(android.R.string.paste) };

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@SuppressWarnings("boxing")
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					String text = CommonUtils.pasteText(editText);
					resoreUIState(text);
					searchDefinitionTask.cancel(true);
					searchDefinitionTask = new SearchDefinitionTask();
					searchDefinitionTask.execute(text);
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		dialog.show();
	}
	
	/**
	 * Text size changes in steps of 2 and line spacing in steps of 1, both stored as strings in the
	 * default preferences. Both definition view classes re-read these values. A decrease is skipped
	 * once the size is 14 or less.
	 */
	private void changeTextAndLineSpance(boolean isIncrease) {
		int textSize = ApplicationManager.getDefinitionTextSize();
		int lineSpace = ApplicationManager.getDefinitionLineSpacing();
		if(isIncrease) {
			textSize += 2;
			lineSpace += 1;
		} else {
			// Example: 18 goes to 16, then 14, after which decreases do nothing; increases have no
			// upper bound.
			if(textSize > 14) {
				textSize -= 2;
				lineSpace -= 1;
			}
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("DEFINITION_TEXT_SIZE", textSize + "");
		editor.putString("DEFINITION_LINE_SPACING", lineSpace + "");
		editor.commit();
		WordDefinitionView.initialTextSizeAndLineSpacing();
		VocabularyWordDefinitionView.initialTextSizeAndLineSpacing();
		
		explanationView.setTextSize(textSize);
		explanationView.setLineSpacing(lineSpace, 1f);
		
		// Only WordDefinitionView children are reconfigured; children of other types are skipped.
		for(int i=0; i<explanationLayout.getChildCount(); i++) {
			View view = explanationLayout.getChildAt(i);
			if(view instanceof WordDefinitionView) {
				WordDefinitionView wordDefinitionView = (WordDefinitionView) view;
				wordDefinitionView.configureTextSizeAndLineSpacing();
			}
		}
		Trace.d("ExplanationPopupManager", "DEFINITION_TEXT_SIZE changed: " + textSize + ", linespace: " + lineSpace);
	}
	
	/**
	 * The cast truncates toward zero, e.g. 0.475 × 801 = 380.475 gives 380.
	 */
	private int caculateHeight(float heightRatio, int viewHeight)	{
		return (int) (viewHeight * heightRatio);
	}
	
	private void displaySettings() {
		DefinitionColorPickerDialog colorPickerDialog = new DefinitionColorPickerDialog(activity);
		// With dimming removed and the dialog anchored at the bottom, the popup above stays
		// visible as colors change.
		colorPickerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		colorPickerDialog.getWindow().setGravity(Gravity.BOTTOM);
		colorPickerDialog.setOnTextBackgroundColorChangedListener(new DefinitionColorPickerDialog.OnTextBackgroundColorChangedListener() {
			@Override
			public void onTextBackgroundColorChanged(BookActivity.ColorType colorType, int color) {
				switch (colorType) {
				case Text:
					explanationView.setTextColor(color);
					break;
				case Background:
					explanationScrollView.setBackgroundColor(color);
					break;
				}
				for(int i=0; i<explanationLayout.getChildCount(); i++) {
					View view = explanationLayout.getChildAt(i);
					if(view instanceof WordDefinitionView) {
						WordDefinitionView wordDefinitionView = (WordDefinitionView) view;
						wordDefinitionView.configureColor(colorType, color);
					}
				}
			}
		});
		colorPickerDialog.show();
	}
	
	public class SearchSuggestionTask extends AsyncTask<String, String, List<String>> {
		/**
		 * Taken when the task object is created, so the logged time includes any wait before the
		 * task runs.
		 */
		long startTime = System.currentTimeMillis();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stops a running definition search, then hides the spinner and clears the shown
			// definitions before suggestions appear.
			searchDefinitionTask.cancel(true);
			loadingLinearLayout.setVisibility(View.GONE);
			explanationView.setText("");

			// keep the first three children and the last one
			int count = explanationLayout.getChildCount();
			Trace.i("ExplanationPopupManager", "explanationLayout count: " + count);
			// Example: with 6 children, indices 3 and 4 are removed; with exactly 4, nothing is
			// removed.
			explanationLayout.removeViews(3, count - 4);
			
			suggestionList.clear();
			arrayAdapter.notifyDataSetChanged();
			suggestionListView.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("boxing")
		@Override
		protected List<String> doInBackground(String... params) {
			PRE_EDIT_WORD = params[0];
			
			// Each suggestion is streamed through publishProgress; once cancelled, the callback
			// returns false, which tells the dictionary scan to stop.
			List<String> suggestionList = DictionaryManager.getInstance().searchSuggestions(params[0], new StarDictionary.SearchSuggestionResultListener() {
				public boolean foundSuggestion(String suggestion) {
					if(!isCancelled()) {
						publishProgress(suggestion);
					}
					return !isCancelled();
				}
			});
			
			return suggestionList;
		}

		@Override
		protected void onProgressUpdate(String... params) {
			String suggestion = params[0];
			// Null suggestions are skipped.
			if(suggestion != null) {
				suggestionList.add(suggestion);
				arrayAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(List<String> result) {
			// Only logs the elapsed time; suggestionList was already filled during
			// onProgressUpdate.
			Trace.i("SearchSuggestionTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}

	public class SearchDefinitionTask extends AsyncTask<String, Object, Boolean> {
		long startTime = System.currentTimeMillis();
		/**
		 * The first result fills explanationView; later results become separate
		 * WordDefinitionViews.
		 */
		private boolean isFirst = true;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Null when no suggestion search has run yet, as for the search started by
			// popupWindow.
			if(searchSuggestionTask != null) {
				searchSuggestionTask.cancel(true);
			}
			suggestionList.clear();
			arrayAdapter.notifyDataSetChanged();
			suggestionListView.setVisibility(View.GONE);
			explanationView.setText("");
			// Same trimming as the suggestion task: the first three children and the last one
			// stay.
			explanationLayout.removeViews(3, explanationLayout.getChildCount() - 4);
			loadingLinearLayout.setVisibility(View.VISIBLE);
			// The spinner is tinted with the text color; onPostExecute or dismissal clears the
			// tint.
			loadingProgressBar.getIndeterminateDrawable().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
			
			// Moves focus back to the content view so its key listener receives the volume keys
			// after editing.
			if(popUp != null) {
				popUp.getContentView().requestFocus();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The Boolean result reaches onPostExecute, where false shows the no-dictionary panel.
			return DictionaryManager.getInstance().search(params[0], true, new DictionaryManager.SearchResultListener() {
				public boolean foundDefinition(WordDefinition definition, String dictionaryName) {
					if(!isCancelled()) {
						publishProgress(definition, dictionaryName);
					}
					return !isCancelled();
				}
			});
		}
		
		@Override
		protected void onProgressUpdate(Object... params) {
			// A cancelled search may still have results queued; they are dropped.
			if(isCancelled()) {
				return;
			}
			final WordDefinition definition = (WordDefinition) params[0];
			if(isFirst) {
				// XML definitions are rendered as HTML with images removed by IMG_REMOVER; others
				// are shown as plain text.
				if(StringUtils.isXml(definition.getDefinition())) {
					explanationView.setText(Html.fromHtml(definition.getDefinition(), DictionaryManager.IMG_REMOVER, null));
				} else {
					explanationView.setText(definition.getDefinition());
				}
				// The box takes the definition's word in place of the typed query, with the cursor
				// moved to its end.
				wordView.setText(definition.getWord());
				wordView.setSelection(wordView.getText().length()); 
				if(KEEP_SPEAK) {
					TextToSpeechManager.speak(definition.getWord());
				}
				isFirst = false;
			} else {
				// Later results equal to UNKNOWN are skipped; the first result is shown whatever
				// it holds.
				if(WordDefinition.UNKNOWN.equals(definition.getDefinition()) == false) {
					WordDefinitionView wordDefinitionView = new WordDefinitionView(activity, definition, (String)params[1]);
					wordDefinitionView.setOnSelectionChangedListener(onSelectionChangedListener);
					// Inserted before the last child, so that child stays last, as the trimming in
					// both onPreExecute methods expects.
					explanationLayout.addView(wordDefinitionView, explanationLayout.getChildCount() - 1);
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			loadingLinearLayout.setVisibility(View.GONE);
			loadingProgressBar.getIndeterminateDrawable().clearColorFilter();
			// Here the no-dictionary panel is only made visible, never hidden.
			if(!result) {
				((LinearLayout)rootView.findViewById(R.id.noDictionaryLinearLayout)).setVisibility(View.VISIBLE);
			}
			Trace.i("SearchDefinitionTask", "======== Completed. " + (System.currentTimeMillis() - startTime) + " ms.");
		}
	}
	
	/**
	 * Shared by explanationView and each WordDefinitionView; only word presses are acted on, and
	 * the other callbacks do nothing.
	 */
	private class SelectionChangedListenerImpl implements OnSelectionChangedListener {
		public String selectedWord = "";
		
		@Override
		public void onWordPressed(String word, float touchedY) {
			Trace.i("ExplanationPopupManager", "onWordPressed: " + word);
			// Empty presses keep the previous word.
			if(word.length() > 0) {
				this.selectedWord = word;
			}
		}
		
		@Override public void onWordSelected(String text, float touchedY) {}
		@Override public void onImageSelected(String url) {}
		@Override public void onInternalLinkSelected(String url) {}
		@Override public void onEmailLinkSelected(String emailAddress) {}
	}
}
