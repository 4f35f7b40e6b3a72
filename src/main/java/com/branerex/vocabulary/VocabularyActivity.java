/*
 * Shows a saved word list as swipeable cards in a full-screen pager and lets the user remove,
 * speak, sort, export and restyle the words. Words are read from VocabularyDatabase into the
 * static words list, and the pager adapter reads that list directly for its count, card text and
 * position labels, so every change to the list must be followed by notifyDataSetChanged.
 * currentPosition, updated by the page-change listener, is the index that delete, speak and the
 * volume keys act on. Options-menu dialogs save the sort order and wallpaper choice to shared
 * preferences and then reload the words or the background. Definitions are looked up per card in a
 * background task, and export writes an HTML file from a bundled template in another task.
 */
package com.branerex.vocabulary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.utils.StreamUtils;
import com.velmelia.dict.DictionaryManager;
import com.velmelia.dict.DictionaryManager.SearchResultListener;
import com.velmelia.dict.DictionarySettingsActivity;
import com.velmelia.dict.WordDefinition;
import com.branerex.BookActivity.ColorType;
import com.branerex.BraneRexApplication;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.manager.AdManager;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.FileListPopupManager;
import com.branerex.manager.FileListPopupManager.fileSelectListener;
import com.branerex.manager.TextToSpeechManager;
import com.branerex.perferences.BraneRexPreferences.VocabularyWallpaperLocation;
import com.branerex.perferences.BraneRexPreferences.VocabularyWordSortBy;
import com.branerex.utils.Constants;
import com.branerex.utils.GraphUtils;
import com.branerex.vocabulary.VocabularyColorPickerDialog.OnTextBackgroundColorChangedListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VocabularyActivity extends FragmentActivity {
	private static final String LOG_TAG = "VocabularyActivity";
	
	/**
	 * Static, so the keep-speaking choice lasts beyond this activity instance for the life of the
	 * process; while it is true, each page change speaks the newly shown word.
	 */
	private static boolean KEEP_SPEAK;
	/**
	 * Static so the nested static MyAdapter can read it; it is the single source for the pager,
	 * and loadVocabulary clears and refills this same object rather than replacing it.
	 */
	private static List<String> words = new ArrayList<String>();

	private SharedPreferences preferences;
	private View adView;
	
	private VocabularyDatabase database;
	
	ViewPager viewPager;
	MyAdapter myAdapter;
	
	/**
	 * Name of a VocabularyWordSortBy constant, stored under VOCABULARY_WORD_SORT_BY;
	 * loadVocabulary passes it to valueOf, which needs an exact match with a constant name.
	 */
	private String preferredSortBy;
	
	private LinearLayout rootLayout;
	LinearLayout vocabularyActionLayout;
	
    /**
     * Index into words of the card on screen; it starts at 0 and only onPageSelected changes it,
     * so it stays 0 until the user first moves to another page.
     */
    private int currentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full-screen window whose layout may extend past the screen limits, so the wallpaper set
		// on rootLayout can cover the whole display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.vocabulary);

		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		
		// Load background image
		loadWallpaper();
	    // The ad view is added as the last child of rootLayout, after the content inflated from
	    // the layout.
	    adView = AdManager.createAdView(this);
	    rootLayout.addView(adView);
	    
	    // Preferences must be read before loadVocabulary, which depends on preferredSortBy; Random
	    // is used when nothing has been stored yet.
	    preferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
		preferredSortBy = preferences.getString("VOCABULARY_WORD_SORT_BY", VocabularyWordSortBy.Random.name());

		// DB
		database = new VocabularyDatabase(); // Open database
		
		// Runs after the database is opened and before the adapter is attached, so the first
		// getCount already sees the loaded words.
		loadVocabulary();

		// Add pager
		myAdapter = new MyAdapter(this);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(myAdapter);
		// Keeps currentPosition in step with the visible card for the buttons and volume keys, and
		// speaks each newly selected word while keep-speak is on.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
	            currentPosition = position;
	            if(KEEP_SPEAK) {
	            	TextToSpeechManager.speak(words.get(currentPosition));
	            }
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// nothing;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// nothing;
			}			
		});
		
		ImageButton deleteWordButton = (ImageButton) findViewById(R.id.deleteWordButton);
		deleteWordButton.setOnTouchListener(new ButtonOnTouchListener());
		deleteWordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources resources = v.getResources();

				// Captured before the dialog so the prompt names this word; on confirmation the
				// database delete uses this string, while the list removal uses currentPosition.
				final String word = words.get(currentPosition);
				
				ApplicationManager.popupQuestionDialog(VocabularyActivity.this, null,
						resources.getString(R.string.remove_word)
						+ " \"" + word + "\"?",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// After the removal, notifyDataSetChanged together with
								// getItemPosition returning POSITION_NONE makes the pager rebuild
								// every page, so labels such as 3/10 become 3/9.
								if(words.size() > 0) {
									database.deleteVocabulary(word); // remove from database
									words.remove(currentPosition); // remove from pager
									
									viewPager.getAdapter().notifyDataSetChanged();
									
									// When the last word is removed, the pager and action bar are
									// hidden and the splash text is shown instead.
									if(words.size() == 0) {
										showSplashPage();
									}
								}
								dialog.cancel();
							}
						});
			}
		});

		final ImageButton speakerButton = (ImageButton) findViewById(R.id.speakerButton);
		speakerButton.setOnTouchListener(new ButtonOnTouchListener());
		speakerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks text-to-speech before each use and then reads the current word aloud; the
				// button is tinted as selected only while keep-speak is on.
				TextToSpeechManager.checkTTS(VocabularyActivity.this);
				
				TextToSpeechManager.speak(words.get(currentPosition));
				if(KEEP_SPEAK) {
					speakerButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
				}
			}
		});

		CheckBox keepSpeak = (CheckBox) findViewById(R.id.keepSpeak);
		// The checkbox state and the speaker tint below are restored from the static flag, so a
		// new activity instance shows the choice made in an earlier one.
		keepSpeak.setChecked(KEEP_SPEAK);
		keepSpeak.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				KEEP_SPEAK = isChecked;
				if(KEEP_SPEAK) {
					TextToSpeechManager.checkTTS(VocabularyActivity.this);
					speakerButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
				} else {
					speakerButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_NOT_SELECTED));
				}
			}
		});
		
		if(KEEP_SPEAK) {
			speakerButton.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
		}

		ImageButton gotoFirstButton = (ImageButton) findViewById(R.id.gotoFirst);
		gotoFirstButton.setOnTouchListener(new ButtonOnTouchListener());
		gotoFirstButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		
		ImageButton gotoLastButton = (ImageButton) findViewById(R.id.gotoLast);
		gotoLastButton.setOnTouchListener(new ButtonOnTouchListener());
		gotoLastButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(words.size() - 1);
			}
		});
		
		vocabularyActionLayout = (LinearLayout) findViewById(R.id.vocabularyActionLayout);		
		
		// The action bar gets the same rounded background as each card, built from the stored
		// background color.
		vocabularyActionLayout.setBackgroundDrawable(createBackground(ApplicationManager
				.getVocabuaryDisplayColor(ColorType.Background)));

		// An empty word list shows the splash page at once instead of an empty pager.
		if(words.size() == 0) {
			showSplashPage();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Saves the system defaults before applying this screen's timeout, and onPause restores
		// them, so the two calls must stay paired. SCREEN_TIMEOUT is stored as a string with
		// default 120, and Integer.valueOf throws NumberFormatException if the stored text is not
		// a number.
		ApplicationManager.retainSystemDefaultSettings();

		String timeout = preferences.getString(
				"SCREEN_TIMEOUT", "120");
		ApplicationManager.setTimeout(Integer.valueOf(timeout));

		super.onResume();
	}

	@Override
	protected void onPause() {
		ApplicationManager.restoreSystemDefaultSettings(getWindow());

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 201: // TTS data check request
			// The result code is passed on so the speech engine can be created according to the
			// check's outcome; all other request codes are ignored.
			TextToSpeechManager.attemptToCreateTTS(this, resultCode, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the pager and action bar with GONE so they take no space, leaving only the splash text
	 * visible.
	 */
	private void showSplashPage() {
		findViewById(R.id.splashTextView).setVisibility(View.VISIBLE);
		findViewById(R.id.pager).setVisibility(View.GONE);
		vocabularyActionLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate; the ad view is destroyed only when it is an
		// AdView.
		database.close();
	    if (adView != null && adView instanceof AdView) {
	        ((AdView) adView).destroy();
	    }
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both volume keys are consumed. On key release each one advances one card while a later
		// card exists, and key-down events also return true, so the system volume is not changed.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if(currentPosition < words.size() - 1) {
					viewPager.setCurrentItem(currentPosition + 1);
				}
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if(currentPosition < words.size() - 1) {
					viewPager.setCurrentItem(currentPosition + 1);
				}
			}
			return true;
		} 
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * This method is called only once when the Menu button is pressed the first
	 * time. You should place all your options in the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(2131623938, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Starts as handled; only item ids not listed here fall through to the superclass, and its
		// answer is returned.
		boolean handled = true;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.exitApp:
			finish();
			break;

		case R.id.displaySettings:
			VocabularyColorPickerDialog colorPickerDialog = new VocabularyColorPickerDialog(this);
			colorPickerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			colorPickerDialog.getWindow().setGravity(Gravity.BOTTOM);
			// Applies a picked color to every page the pager currently holds as a child, not only
			// the visible one. Pages created later take their colors from getVocabuaryDisplayColor
			// in createView.
			colorPickerDialog.setOnTextBackgroundColorChangedListener(new OnTextBackgroundColorChangedListener() {					
				@Override
				public void onTextBackgroundColorChanged(ColorType colorType, int color) {
					Trace.d(LOG_TAG, "Color: " + Integer.toHexString(color) + ", viewPager.getChildCount(): " + viewPager.getChildCount());
					for(int i = 0; i < viewPager.getChildCount(); i++) {
						View currentView = viewPager.getChildAt(i);

						switch (colorType) {
						case Text:
							TextView wordView = (TextView) currentView.findViewById(R.id.wordTextView);
							wordView.setTextColor(color);
							break;
						// A background change also restyles the action bar, once for each child in
						// this loop.
						case Background:
							LinearLayout contentLayout = (LinearLayout) currentView.findViewById(R.id.contentLayout);
							contentLayout.setBackgroundDrawable(createBackground(color));
							vocabularyActionLayout.setBackgroundDrawable(createBackground(color));
							break;
						default:
							break;
						}						
					}
				}
			});
			colorPickerDialog.setOwnerActivity(this);
			colorPickerDialog.show();
			break;
			
		case R.id.dictionaries:
			intent = new Intent(this, DictionarySettingsActivity.class);
			startActivity(intent);
			break;
		
		case R.id.sortBy:
			showSortByDialog();
			break;

		case R.id.wallpaperSettings:
			showWallpaperSettingsDialog();
			break;

		case R.id.export:
			attemptToExport();
			break;
							
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void loadVocabulary() {
		// Clears and refills the shared list in place so the adapter keeps reading the same
		// object. With Random the database order is then shuffled, so a, b, c may become c, a, b.
		words.clear();
		words.addAll(database.selectAllWords(VocabularyWordSortBy.valueOf(preferredSortBy)));
		if(preferredSortBy.equals(VocabularyWordSortBy.Random.name())) {
			Collections.shuffle(words);
		}
	}

	private void showSortByDialog() {
		// Builds the choice list from all VocabularyWordSortBy constants in declaration order and
		// preselects the one whose name matches preferredSortBy; the separate counter i indexes
		// both arrays.
		final VocabularyWordSortBy[] sortByOptions = VocabularyWordSortBy.values();
		CharSequence[] sortByOptionsNames = new CharSequence[sortByOptions.length];
        int selectedIndex = 0;
        int i = 0;
    	for(final VocabularyWordSortBy sortBy : sortByOptions) {
    		sortByOptionsNames[i] = sortByOptions[i].getDescription();
        	if(preferredSortBy.equals(sortBy.name())) {
        		selectedIndex = i;
        	}
    		i++;
    	}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_sort_by_size);
        builder.setTitle(R.string.sort_by);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setSingleChoiceItems(sortByOptionsNames, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
            	// Picking an option applies it at once: the name is committed to preferences, the
            	// pager is sent to the first card, the words are reloaded in the new order and all
            	// pages are rebuilt.
            	preferredSortBy = sortByOptions[index].name();

            	SharedPreferences.Editor editor = preferences.edit();
            	editor.putString("VOCABULARY_WORD_SORT_BY", preferredSortBy);
    			editor.commit();
    			
            	viewPager.setCurrentItem(0);
            	loadVocabulary();
    				myAdapter.notifyDataSetChanged();
    				
            	Trace.d(LOG_TAG, "changed default word sort by to [" + sortByOptions[index].name() + "]");
            	
                dialog.cancel();
            }
        });
        builder.create().show();
	}

	public void showWallpaperSettingsDialog() {
		// SYSTEM is listed under its localized label and SDCARD under the stored folder path, with
		// the current location preselected; any other constant throws, so a location without a
		// label cannot be shown.
		final VocabularyWallpaperLocation currentWallpaperLocation = ApplicationManager.getVocabuaryWallpaperLocation();
		final String sdcardPath = ApplicationManager.getVocabuaryWallpaperSdcardPath();

		final VocabularyWallpaperLocation[] wallpaperLocations = VocabularyWallpaperLocation.values();
		CharSequence[] wallpaperLocationDisplays = new CharSequence[wallpaperLocations.length];
        int selectedIndex = 0;
        int i = 0;
    	for(final VocabularyWallpaperLocation wallpaperLocation : VocabularyWallpaperLocation.values()) {
        	if(wallpaperLocation.equals(currentWallpaperLocation)) {
        		selectedIndex = i;
        	}
        	
    		switch (wallpaperLocation) {
    		case SYSTEM:
    			wallpaperLocationDisplays[i] = getResources().getString(R.string.system);
    			break;
    		case SDCARD:
    			wallpaperLocationDisplays[i] = sdcardPath;
    			break;
			default:
				throw new IllegalStateException("Unhandled wallpaperLocation: " + wallpaperLocation.name());				
    		}
    		i++;
    	}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.wallpaper);

        // OK reloads the wallpaper from the saved settings, which picks a new random image from
        // the current location.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadWallpaper();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
		
        builder.setSingleChoiceItems(wallpaperLocationDisplays, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
        		// SYSTEM is saved and applied immediately. SDCARD opens a file popup that lists
        		// only directories, starting at the stored path, and the location and chosen
        		// folder are saved and applied only when a folder is selected.
        		final AlertDialog mDialog = (AlertDialog) dialog;
            	final SharedPreferences.Editor editor = preferences.edit();
            	final VocabularyWallpaperLocation selectedWallpaperLocation = wallpaperLocations[index];
        		switch (selectedWallpaperLocation) {
				case SYSTEM:
					editor.putString("VOCABULARY_WALLPAPER_LOCATION", VocabularyWallpaperLocation.SYSTEM.name());
					editor.commit();
					loadWallpaper();
					break;
				case SDCARD:
					FileListPopupManager popupManager = new FileListPopupManager(
							mDialog.getContext(), new FileFilter() {
								@Override
								public boolean accept(File file) {
									return file.isDirectory();
								}
							}, new File(sdcardPath), new fileSelectListener() {
								@Override
								public void onFileSelected(File file) {
					            						editor.putString("VOCABULARY_WALLPAPER_LOCATION",
							VocabularyWallpaperLocation.SDCARD.name());
					            						editor.putString("VOCABULARY_WALLPAPER_SDCARD_PATH", file.getAbsolutePath());
					            						
					            						editor.commit();

					            						loadWallpaper();
								}

								@Override
								public void onCancel(File file) {
								}
							}, new WallpaperFileFilter());
					popupManager.popupWindow();
					break;
				default:
					throw new IllegalStateException("Unhandled wallpaperLocation: " + selectedWallpaperLocation.name());
				}
				// The choice dialog is dismissed right after a selection; for SDCARD the folder
				// popup has already been opened and stays up on its own.
				mDialog.dismiss();
            }
        });
        
        builder.create().show();
	}
	
	/**
	 * Rounded rectangle of the given color with corner radius 5 and a 2-wide translucent dark
	 * border, both converted to pixels by CommonUtils.getPixel; it is static so MyAdapter can call
	 * it too.
	 */
	private static Drawable createBackground(int backgroundColor) {
		int radius = CommonUtils.getPixel(5);
		
		GradientDrawable background = new GradientDrawable();
		background.setColor(backgroundColor);
		background.setCornerRadius(radius);
		background.setStroke(CommonUtils.getPixel(2), 0x22111111);
		return background;
	}

	/**
	 * Reads the saved location and folder path and hands them to the two-argument overload.
	 */
	public void loadWallpaper() {
		final VocabularyWallpaperLocation currentWallpaperLocation = ApplicationManager.getVocabuaryWallpaperLocation();
		final String sdcardPath = ApplicationManager.getVocabuaryWallpaperSdcardPath();
		loadWallpaper(currentWallpaperLocation, sdcardPath);
	}

	/**
	 * Picks a random image from the given wallpaper location and uses it as background;
	 * falls back to the default background when loading fails.
	 */
	public void loadWallpaper(VocabularyWallpaperLocation wallpaperLocation, String sdcardPath) {
		Drawable wallpaper = null;
		try {
			final List<String> fileList = new ArrayList<String>();
			
			String[] files = null;
			// SYSTEM lists the bundled word_list_wallpaper assets and SDCARD the entries of the
			// given folder; File.list returns null for a folder that is missing or cannot be read.
			switch (wallpaperLocation) {
			case SYSTEM:
				files = BraneRexApplication.getContext().getAssets().list("word_list_wallpaper");
				break;
			case SDCARD:
				files = new File(sdcardPath).list();
				break;
			default:
				break;
			} 
				
			// Returning here also skips the default-background step below, so a location with no
			// files leaves the current background unchanged.
			if(files == null || files.length == 0) {
				return;
			}

			// Keeps only names whose extension matches FileFormat.JPG, FileFormat.PNG or JPEG,
			// ignoring case. If none remain, fileList.get(0) throws and the catch below leads to
			// the default background.
			for (String fileName : files) {
				String fileFormat = FileUtils.getFileExtenstion(fileName);
				if(FileFormat.JPG.equalsIgnoreCase(fileFormat) 
						|| FileFormat.PNG.equalsIgnoreCase(fileFormat) 
						|| "JPEG".equalsIgnoreCase(fileFormat)) {
					fileList.add(fileName);
				}
			}
			// Shuffling and then taking element 0 picks one image at random; with three images,
			// each is chosen with a one-in-three chance.
			Collections.shuffle(fileList);
			final String randamFileName = fileList.get(0);
			Trace.i(LOG_TAG, "randamFileName: " + randamFileName);
			
			switch (wallpaperLocation) {
			case SYSTEM:
				InputStream is = BraneRexApplication.getContext().getAssets().open("word_list_wallpaper" + File.separator + randamFileName);
				// Both branches decode the image scaled to the screen width and height through
				// GraphUtils.loadBitmap.
				wallpaper = GraphUtils.loadBitmap(is, 
						CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight());
				break;
			case SDCARD:
				wallpaper = GraphUtils.loadBitmap(sdcardPath + File.separator + randamFileName, 
						CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight());
				break;
			default:
				break;
			} 
		} catch (Throwable t) {
			// Throwable is caught, so decode failures such as running out of memory also end in
			// the default background instead of a crash.
			Trace.e(LOG_TAG, "load background image from " + sdcardPath + " error");
		}
			
		// Any failure above leaves wallpaper null, and the packaged default background resource is
		// used instead.
		if (wallpaper != null) {
			rootLayout.setBackgroundDrawable(wallpaper);
		} else {
			rootLayout.setBackgroundResource(2130837687);
		}
	}
	
	/**
	 * Asks for confirmation first; on yes the question dialog is closed and ExportTask does the
	 * work off the UI thread.
	 */
	private void attemptToExport() {					
		ApplicationManager.popupQuestionDialog(this,
				getResources().getString(R.string.export),
				getResources().getString(R.string.export_question),
				// On yes
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
				        new ExportTask().execute();
					}
				});
	}
	
	/**
	 * Loads the bundled HTML template and writes the text before its sample table row, then one
	 * generated row per word, then the text after the sample row.
	 */
	private void exportToHtml() throws IOException {
		// load html template
		String template = new String(StreamUtils.toByteArray(getClass().
				getResourceAsStream("/com/branerex/vocabulary/VocabularyTemplate.html")));
		// The split needs the template to contain exactly this sample row: index 0 is the text
		// before it and index 1 the text after it. Without a match the array has one element and
		// templateSegments[1] throws ArrayIndexOutOfBoundsException.
		String[] templateSegments = template.split("<tr><td class=\"column1\">1</td><td class=\"column2\">word</td><td>some definition<br><br></td><td><a href=\"#\">Google</a>&nbsp;&nbsp;<a href=\"#\">Baidu</a></td></tr>");
		
		// Output goes to My-WordList.html under Constants.SDCARD_DIRECTORY_PATH, replacing any
		// existing file, through an 8 KB buffer.
		BufferedWriter fileWriter = new BufferedWriter(new FileWriter(Constants.SDCARD_DIRECTORY_PATH 
				+ File.separator + "My-WordList.html"), 8 * 1024);

		fileWriter.write(templateSegments[0]);

		// write words & definitions
		int id = 1;
		// Rows are numbered from 1 in the current list order. Each row looks up the word's
		// definition synchronously, leaves the cell empty when none is found, and adds two web
		// search links built from the word.
		for (String word : words) {
			WordDefinition wordDefinition = DictionaryManager.getInstance().searchOnce(word);

			String definition;
			if(wordDefinition == null) {
				definition = "";
			} else {
				definition = wordDefinition.getDefinition();
			}
			
			fileWriter.write("<tr><td class=\"column1\">" + id + "</td><td class=\"column2\">"+ word + "</td><td>" 
					+ definition + "</td><td>" 
					+ "<a href=\"http://www.google.com/search?q="+ word + "\">Google</a>&nbsp;&nbsp;"
					+ "<a href=\"http://www.baidu.com/s?wd="+ word + "\">百度</a>"
					+ "</td></tr>");
			id++;
		}
					         
		fileWriter.write(templateSegments[1]);
		fileWriter.flush();
		fileWriter.close();
	}
	
	
	/**
	 * Supplies one page per entry in the static words list and builds each card on demand. It
	 * reports POSITION_NONE for every item, so notifyDataSetChanged rebuilds all pages and the
	 * position labels and next buttons stay current after deletes and reorders.
	 */
	public static class MyAdapter extends PagerAdapter {
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return words.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Uses the View-based PagerAdapter callbacks; the container is cast to ViewPager, so
			// the adapter must only be attached to one.
			View view = createView(container, words.get(position), position);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			Trace.d("MyAdapter", "destroyItem at [" + position + "]");
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the view itself, so comparing
			// identity is enough.
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object) {
		    return PagerAdapter.POSITION_NONE;
		}
		
   		private View createView(final View container, final String word, final int position) {
   			Trace.d("MyAdapter", "onCreateView for [" + word + "]");
   			
			View view = inflater.inflate(R.layout.vocabulary_content, null, true);

			TextView wordPositionTextView = (TextView) view.findViewById(R.id.wordPositionTextView);
		    LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
		    		    
		    // The label counts from 1: position 4 in a list of 10 words shows 5/10.
		    wordPositionTextView.setText((position + 1) + "/" + words.size());

   			final TextView wordView = (TextView) view.findViewById(R.id.wordTextView);
   			wordView.setText(word);
   			
		    wordView.setShadowLayer(0.5F, 1, 1 , 0x88000000);// #88000000
		    wordView.setTextColor(ApplicationManager.getVocabuaryDisplayColor(ColorType.Text));
			
			contentLayout.setBackgroundDrawable(createBackground(ApplicationManager.getVocabuaryDisplayColor(ColorType.Background)));
			
   			final ScrollView explanationScrollView = (ScrollView) view.findViewById(R.id.explanationScrollView);
   			final LinearLayout explanationLayout = (LinearLayout) view.findViewById(R.id.explanationLayout);
   			final LinearLayout defaultLinearLayout  = (LinearLayout) view.findViewById(R.id.defaultLinearLayout);

   			// Tapping swaps the default area for the scroll view and starts a definition search
   			// that fills explanationLayout; each tap starts a new search task.
   			Button showExplanationButton = (Button) view.findViewById(R.id.showExplanationButton);
			showExplanationButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					defaultLinearLayout.setVisibility(View.GONE);
					explanationScrollView.setVisibility(View.VISIBLE);
					new SearchDefinitionTask().execute(word, explanationLayout);
				}
			});
            
			ImageButton nextPageButton = (ImageButton) view.findViewById(R.id.nextPageButton);
		    // The last card hides its next button with INVISIBLE, so the button keeps its space in
		    // the layout.
		    if(position == words.size() - 1){
		    	nextPageButton.setVisibility(View.INVISIBLE);
		    }else{
		    	nextPageButton.setVisibility(View.VISIBLE);				
		    }
		    
		    // Advances through the pager captured when the card was built; position is fixed at
		    // that time, but pages are rebuilt on every data change.
		    nextPageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewPager) container).setCurrentItem(position + 1);
				}
		    });

			return view;
		}
		
 		/**
 		 * Searches the dictionaries on a worker thread and passes each definition to the UI thread
 		 * through publishProgress; params must be the word and then the layout to fill.
 		 */
 		public class SearchDefinitionTask extends AsyncTask<Object, Object, Boolean> {
 			LinearLayout explanationLayout;
 				
 			@Override
 			protected void onPreExecute() {
 				super.onPreExecute();
 			}
 	
 			@Override
 			protected Boolean doInBackground(Object... params) {
 				final String word = (String) params[0];
 				explanationLayout = (LinearLayout) params[1];
 
 		        // Returning !isCancelled() from the callback tells the search whether to go on, so
 		        // a cancelled task stops receiving definitions.
 		        DictionaryManager.getInstance().search(word, false, new SearchResultListener() {
 					@Override
 					public boolean foundDefinition(WordDefinition wordDefinition, String dictionaryName) {
 						Trace.d(LOG_TAG, "foundDefinition -- wordDefinition:" + wordDefinition.getWord());
						publishProgress(wordDefinition, dictionaryName);
						return !isCancelled();
 					}
 				});
 				return true;
 			}
 
 			@Override
 			protected void onProgressUpdate(Object... result) {
 				final WordDefinition wordDefinition = (WordDefinition) result[0];
 				
 				// Definitions equal to WordDefinition.UNKNOWN are skipped; each other one is
 				// inserted before the layout's last child, which therefore stays at the bottom.
 				if(!WordDefinition.UNKNOWN.equals(wordDefinition.getDefinition())) {
	 				VocabularyWordDefinitionView vocabularyWordDefinitionView = new VocabularyWordDefinitionView(
	 						context, wordDefinition, (String) result[1]);
	 				explanationLayout.addView(vocabularyWordDefinitionView, explanationLayout.getChildCount() - 1);
 				}
 			}
 
 			@Override
 			protected void onPostExecute(Boolean result) {
 				// Once the search has returned, the loading row inside explanationLayout is
 				// hidden.
 				explanationLayout.findViewById(R.id.loadingLinearLayout).setVisibility(View.GONE);
 				Trace.i("SearchExplanationTask", "======== Completed. ");
 			}
 		}
	}
    
	/**
	 * Accepts only regular files whose extension is in the list built from jpg, jpeg and png.
	 */
	static private class WallpaperFileFilter implements FileFilter {
		final private static String[] SUPPORTED_FORMATS = new String[] {"jpg", "jpeg", "png" };
		final private static List<String> SUPPORTED_FORMAT_LIST = FileUtils.toFormatList(SUPPORTED_FORMATS);

		@Override
		public boolean accept(File file) {
			return file.isFile() && SUPPORTED_FORMAT_LIST.contains(FileUtils.getFileExtenstion(file.getName()));
		}
	}

    /**
     * Shows an indeterminate progress dialog, runs exportToHtml on a worker thread, then closes
     * the dialog and reports either success with the file name or a storage error.
     */
    public class ExportTask extends AsyncTask<Void, Void, Boolean> {
    	ProgressDialog loadingDialog; 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	    	loadingDialog = ProgressDialog.show(VocabularyActivity.this, "", getResources().getString(R.string.exporting) + " ...", true);
	    	loadingDialog.setIcon(android.R.drawable.ic_menu_upload);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Only IOException turns into a false result; other exceptions are not caught here.
			boolean result = true;
			try {
				exportToHtml();
			} catch (IOException e) {
				Trace.e(LOG_TAG, e.getMessage());
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			loadingDialog.cancel();
	    	if(!result) {
	    		ApplicationManager.popupErrorDialog(VocabularyActivity.this,
	    				"Export word list error. Please insure SD Card has enough space.");
	    	} else {
				ApplicationManager.popupInformDialog(VocabularyActivity.this,
						getResources().getString(R.string.export_succeed),
						getResources().getString(R.string.export_succeed_message) + " " 
							+ "My-WordList.html");
	    	}
			Trace.i("ExportTask", "======== Completed. ");
		}
	}
}
