/*
 * Shows the user's opened books as a grid of cover images built from the bookmark list, and starts
 * a reader when a cover is tapped. onStart refills the shared bookList from BookMarkManager and
 * notifies GridViewImageAdapter, which makes one BookImageView per entry. Each view uses a cached
 * cover bitmap or loads one on a worker thread through fetchDrawableOnThread, which hands the
 * result back through a Handler. A long press opens a details dialog with format-specific
 * metadata, path and size, plus actions to remove the bookmark (optionally deleting the file) or
 * convert the book between simplified and traditional Chinese. Toolbar buttons and menu items open
 * the about screen, the vocabulary list and a file chooser by intent.
 */
package com.branerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;
import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.IOUtils;
import com.branerex.book.BookFile;
import com.branerex.bookmark.BookMarkDetails;
import com.branerex.bookmark.BookMarkManager;
import com.branerex.epub.EpubFile;
import com.branerex.epub.domain.OPF;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.manager.AdManager;
import com.branerex.manager.ApplicationManager;
import com.branerex.mobi.MobiFile;
import com.branerex.mobi.MobiInfo;
import com.branerex.shelves.BookCoverManager;
import com.branerex.translate.ChineseConversionTask;
import com.branerex.translate.ChineseTranslater.ChineseCharacter;
import com.branerex.utils.Constants;
import com.branerex.view.BookImageView;
import com.branerex.view.ShelvesGridView;
import com.branerex.vocabulary.VocabularyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Shows the bookshelf of opened books.
 */
public class BookShelvesActivity extends Activity {
	/**
	 * One static instance gives every cover cell in getView the same fixed 160x194 size, and all
	 * grid views share it.
	 */
	private static final AbsListView.LayoutParams GRID_VIEW_IMAGE_LAYOUT_PARAMS = new AbsListView.LayoutParams(160, 194);

	/**
	 * Created and attached in onCreate and released in onDestroy. The null check there covers a
	 * destroy that happens before creation finished.
	 */
	private AdView adView;

	private ShelvesGridView shelvesGridView;

	/**
	 * The adapter reads this exact list instance, which is passed to it on the next line.
	 * resetGridView must therefore change its contents in place; assigning a new list here would
	 * leave the adapter showing the old one.
	 */
	private List<BookMarkDetails> bookList = new ArrayList<BookMarkDetails>();
	/**
	 * Runs as a field initializer, before onCreate, with the activity as Context. The adapter only
	 * stores the context and uses it later in getView, once the activity is set up.
	 */
	private GridViewImageAdapter gridViewImageAdapter = new GridViewImageAdapter(this, bookList);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* For testing purpose*/
		boolean test = false;
		if(test) {
			try {
				FileOutputStream outputStream = new FileOutputStream(Constants.APPLICATION_DIRECTORY_PATH + File.separator + "book.txt");
				String output = "thanks for posting this, I had been wondering how to do this.\n"
								+"thanks for posting this, I had been wondering how to do this.\n"
								+"thanks for posting this, I had been wondering how to do this.\n"
								+"thanks for posting this, I had been wondering how to do this.\n"
								+"thanks for posting this, I had been wondering how to do this.\n"
								+"thanks for posting this, I had been wondering how to do this.";					
				outputStream.write(output.getBytes());
				outputStream.flush();
				outputStream.close();			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		/* End of test */
		Trace.d("BookShelvesActivity", "onCreate: ");
		// Must come before any findViewById call below, which would otherwise return null.
		setContentView(R.layout.main);

		LinearLayout layout = (LinearLayout)findViewById(R.id.main);
		// The ad view is added as the last child of the main layout, below whatever the layout
		// file already holds.
		adView = AdManager.createAdView(this);		
		layout.addView(adView);

		// Clears the window background, so only the inflated layout paints the screen.
		getWindow().setBackgroundDrawable(null);

		ImageButton aboutButton = (ImageButton)findViewById(R.id.zoIcon);
		aboutButton.setOnTouchListener(new ButtonOnTouchListener());
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// about and listFiles take a View so they can serve as click handlers. They ignore
				// it, so null is passed here.
				about(null);
			}
		});

		ImageButton wordListButton = (ImageButton)findViewById(R.id.wordListButton);
		wordListButton.setOnTouchListener(new ButtonOnTouchListener());
		wordListButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BookShelvesActivity.this, VocabularyActivity.class);
				startActivity(intent);
			}
		});

		ImageButton openBookButton = (ImageButton)findViewById(R.id.openBookButton);
		openBookButton.setOnTouchListener(new ButtonOnTouchListener());
		openBookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listFiles(null);
			}
		});

		// Needs the layout set first, because it looks up the grid by id.
		setupViews();
		// Deletes the directory at DICTIONARY_DIRECTORY_PATH, together with its contents, on every
		// create where it exists.
		File oldDictFolder = new File(Constants.DICTIONARY_DIRECTORY_PATH);
		if (oldDictFolder.exists()) {
			IOUtils.deleteDiretory(oldDictFolder);
		}

		// A missing SD card only triggers an error popup. The activity still finishes creating and
		// shows the shelf.
		boolean sdCardFound = CommonUtils.detectSdcard();
		// Display warning message
		if (!sdCardFound) {
			ApplicationManager.popupErrorDialog(this, R.string.no_sdcard_error);
		}
	}

	private void setupViews() {
		shelvesGridView = (ShelvesGridView)findViewById(R.id.grid_shelves);
		shelvesGridView.setVerticalScrollBarEnabled(false);
		// Turns on the grid's built-in text filtering. The adapter shown here does not implement
		// Filterable.
		shelvesGridView.setTextFilterEnabled(true);
		shelvesGridView.setAdapter(gridViewImageAdapter);
		shelvesGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The cast holds because getView below always returns a BookImageView.
				BookImageView bookImageView = (BookImageView) v;
				File file = new File(bookImageView.getFilePath());
				// A bookmark can outlive its file. In that case a toast is shown and no reader is
				// started.
				if(!file.exists()) {					Toast.makeText(v.getContext(), v.getResources().getString(R.string.file_not_exist_error), Toast.LENGTH_SHORT).show();
				} else {					bookImageView.setColorFilter(new ColorMatrixColorFilter(ButtonOnTouchListener.BT_SELECTED));
					readBook(bookImageView.getFilePath());				}
			}
		});
		shelvesGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				BookImageView bookImageView = (BookImageView)view;
				// The lookup is by file path, and the code below dereferences the result without a
				// null check.
				final BookMarkDetails bookMarkDetails = BookMarkManager.getInstance().getBookMarkDetails(bookImageView.getFilePath());
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				// The bookmark_dialog layout is inflated with the view found by R.id.layout_root
				// as its parent.
				View layout = inflater.inflate(R.layout.bookmark_dialog, (ViewGroup) findViewById(R.id.layout_root));

				final AlertDialog.Builder builder = new AlertDialog.Builder(BookShelvesActivity.this);
				builder.setView(layout);
				builder.setIcon(ApplicationManager.getIconIdByFileFormat(bookMarkDetails.getFileExtension()));

				// set progress
				final LinearLayout progressLinearLayout = (LinearLayout)layout.findViewById(R.id.progressLinearLayout);
				// At 0% the progress row is hidden. Otherwise the bar's value is rounded up from
				// the percentage. For example, 42.3 gives a bar value of 43, while the text view
				// below still shows "42.3%".
				if(bookMarkDetails.getPercentage() == 0) {					progressLinearLayout.setVisibility(LinearLayout.GONE);
				} else {					ProgressBar progressBar = (ProgressBar)layout.findViewById(R.id.progressBar);
					progressBar.setMax(100);
					progressBar.setProgress((int) FloatMath.ceil(bookMarkDetails.getPercentage()));
				}
				TextView progressTextView = (TextView)layout.findViewById(R.id.progressTextView);
				progressTextView.setText(bookMarkDetails.getPercentage() + "%");

				// set description text view
				final TextView textView = (TextView)layout.findViewById(R.id.textView);

				// set delete book check box
				final CheckBox deleteBookCheckBox = (CheckBox)layout.findViewById(R.id.deleteBookCheckBox);

				// The cover and the bookmark are removed before resetGridView, so the refreshed
				// list no longer holds this book. The file is deleted only if the checkbox is
				// ticked, and the result of the delete is ignored.
				builder.setPositiveButton(R.string.remove_bookmark, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BookCoverManager.removeCover(bookMarkDetails.getFilePath());
						BookMarkManager.getInstance().removeBookMark(bookMarkDetails);
						resetGridView();
						if(deleteBookCheckBox.isChecked()) {							File file = new File(bookMarkDetails.getFilePath());
							file.delete();
						}
						System.out.println("=================== remove_bookmark");
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				
				// Reads title and people from the format's own metadata. If anything throws (for
				// example, the file is gone), the title falls back to the bookmark name, and text
				// already added stays in place.
				try {
					// EPUB title, creator and publisher come from the OPF package metadata, after
					// populateOPF has parsed the file.
					if(FileFormat.EPUB.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {
						EpubFile epubFile = new EpubFile(bookMarkDetails.getFilePath());
						epubFile.populateOPF(bookMarkDetails.getFilePath());
						OPF opf = epubFile.getOPF();
						builder.setTitle(opf.getMetaData().getTitle());
						textView.setText("CREATOR: " + opf.getMetaData().getCreator()
								+ "\n");
						// MOBI reads the EXT header, which may be absent; in that case only the
						// bookmark name is used as the title. UMD reads the Title, Author and
						// Publisher keys from loadInfoProperties. Any other extension gets just
						// the bookmark name.
						textView.append("PUBLISHER: " + opf.getMetaData().getPublisher()
								+ "\n");					} else if(MobiFile.isMobiFormat(bookMarkDetails.getFileExtension())) {						MobiFile mobiFile = new MobiFile(bookMarkDetails.getFilePath());						MobiInfo.EXTHeader extHeader = mobiFile.bookInfo.getExtHeader();						if(extHeader != null) {							builder.setTitle(extHeader.getTitle());							textView.setText("AUTHOR: " + extHeader.getAuthor()
									+ "\n");							textView.append("PUBLISHER: " + extHeader.getPublisher()
									+ "\n");						} else {							builder.setTitle(bookMarkDetails.getName());						}					} else if(FileFormat.UMD.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {						@SuppressWarnings("unchecked")
						BookFile bookFile = new BookFile(bookMarkDetails.getFilePath());						Properties properties = bookFile.loadInfoProperties();						builder.setTitle(properties.getProperty("Title"));						textView.setText("AUTHOR: " + properties.getProperty("Author")
								+ "\n");						textView.append("PUBLISHER: " + properties.getProperty("Publisher")
								+ "\n");					} else {						builder.setTitle(bookMarkDetails.getName());					}
				} catch (Exception e) {					Trace.e("BookShelvesActivity", "Erorr on displaying file info: " + bookMarkDetails.getFilePath() + ", file might not exist");					builder.setTitle(bookMarkDetails.getName());
				}
				// Whatever the format, the path and size are always added after the metadata
				// block.
				textView.append("\n");
				textView.append("FILE: " + bookMarkDetails.getFilePath() + "\n");
				// Size is shown in decimal megabytes: bytes are divided by 1000 twice, with at
				// most two fraction digits in the default locale. For example, 2,345,678 bytes
				// becomes 2.35 MB.
				NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setMaximumFractionDigits(2);
				textView.append("SIZE: "
						+ numberFormat.format(bookMarkDetails.getFileSize() / 1000.0 / 1000.0)
						+ " MB\n");

				// The dialog is created before the conversion buttons are wired. Their listeners
				// capture it so it can be cancelled once a converted book is opened.
				final AlertDialog bookOptionsDialog = builder.create();

				// convert chinese book section
				Button convertToSimplifiedChineseButton = (Button)layout.findViewById(R.id.convertToSimplifiedChineseButton);
				convertToSimplifiedChineseButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						convertChineseBook(bookOptionsDialog, ChineseCharacter.Simplified, bookMarkDetails);
					}				});
				Button convertToTraditionalChineseButton = (Button)layout.findViewById(R.id.convertToTraditionalChineseButton);
				convertToTraditionalChineseButton.setOnClickListener(new OnClickListener() {					@Override
					public void onClick(View v) {
						convertChineseBook(bookOptionsDialog, ChineseCharacter.Traditional, bookMarkDetails);						
					}				});
				File bookFile = new File(bookMarkDetails.getFilePath());
				// Conversion is disabled when the file is missing or zero bytes long, since there
				// is no text to convert.
				if(!bookFile.exists() || bookFile.length() == 0) {					convertToSimplifiedChineseButton.setEnabled(false);					convertToTraditionalChineseButton.setEnabled(false);				}
				bookOptionsDialog.show();
				// Returning true consumes the long press, so the item-click listener does not also
				// open the book.
				return true;
			}	
		});
		this.registerForContextMenu(shelvesGridView);
	}

	/**
	 * removeAll with the list itself empties it; it is then refilled from the bookmark manager.
	 * This runs on every onStart and after a bookmark is removed.
	 */
	private void resetGridView() {
		bookList.removeAll(bookList);		bookList.addAll(BookMarkManager.getInstance().getBookMarkDetailsList());		gridViewImageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		Trace.i("BookShelvesActivity", "onStart");
		// Refreshing on every start means that returning from the reader or the file chooser shows
		// any bookmark changes made there.
		resetGridView();
		super.onStart();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		Trace.i("BookShelvesActivity", "onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Trace.i("BookShelvesActivity", "onDestroy");
		if (adView != null) {
			// Releases the ad view's resources together with the activity.
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * The Back key, on release, sends the user to the home screen instead of finishing this
	 * activity, and reports the key as handled. All other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}
			default:
				flag = super.onKeyUp(keyCode, event);
				break;
		}
		return flag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The action ids handled in onOptionsItemSelected come from R.menu.menu.
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Menu items reuse the toolbar actions. Unknown ids go to the superclass, whose result is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resValue = true;
		switch (item.getItemId()) {
			case R.id.about:
				about(null);
				break;
			case R.id.openBook:
				listFiles(null);
				break;
			case R.id.vocabularyNotebook: {
				Intent intent = new Intent(this, VocabularyActivity.class);
				startActivity(intent);
				break;
			}
			default:
				resValue = super.onOptionsItemSelected(item);
				break;
		}
		return resValue;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Asks for confirmation first. On yes, it shows a loading dialog and runs
	 * ChineseConversionTask. The completion listener always dismisses the loading dialog, and only
	 * on success offers to open the result. On failure, nothing further is shown.
	 */
	private void convertChineseBook(final AlertDialog bookOptionsDialog, final ChineseCharacter chineseCharacter, final BookMarkDetails bookMarkDetails) {
		// Chooses the confirmation text from the target script. Simplified gets its own string;
		// every other value gets the traditional one.
		int message = 0;
		if(chineseCharacter.equals(ChineseCharacter.Simplified)) {			message = R.string.convert_to_simplified_chinese;
		} else {			message = R.string.convert_to_traditional_chinese;
		}
		ApplicationManager.popupQuestionDialog(this, R.string.chinese_conversion, message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// show loading dialog while converting
					final ProgressDialog loadingDialog = ApplicationManager.showLoadingDialog(BookShelvesActivity.this, "", BookShelvesActivity.this.getResources().getString(R.string.in_progress) + " ...");
					loadingDialog.setIcon(android.R.drawable.ic_popup_sync);
					ChineseConversionTask task = new ChineseConversionTask();
					ChineseConversionTask.onConversionCompleteListener listener = new ChineseConversionTask.onConversionCompleteListener() {
						@Override
						public void onConversionComplete(final BookMarkDetails bookMarkDetails, boolean result) {
							loadingDialog.cancel();

							if (result) {
								ApplicationManager.popupQuestionDialog(BookShelvesActivity.this, R.string.completed, R.string.convert_succeed,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Uses the details passed to the callback, whose
											// parameter hides the outer method's argument of the
											// same name. The options dialog is closed only after
											// the reader has been started.
											readBook(bookMarkDetails);
											bookOptionsDialog.cancel();
										}
									});
							}
						}
					};
					// The task receives this activity, the book, the target script and the
					// listener. It reports back through onConversionComplete.
					task.execute(BookShelvesActivity.this, bookMarkDetails, chineseCharacter, listener);
				}
			});
	}

	/**
	 * Lets ApplicationManager choose the reader intent from the file path. The stored bookmark for
	 * that path is attached as the serializable extra "bookMarkDetails".
	 */
	public void readBook(final String filePath) {		Intent intent = ApplicationManager.getIntentByFilePath(filePath);
		Bundle extras = new Bundle();
		BookMarkDetails bookMarkDetails = BookMarkManager.getInstance().getBookMarkDetails(filePath);
		extras.putSerializable("bookMarkDetails", bookMarkDetails);
		intent.putExtras(extras);
		startActivity(intent);
	}
	
	/**
	 * Same as the path version, but it attaches the given details directly instead of looking them
	 * up by path.
	 */
	public void readBook(final BookMarkDetails bookMarkDetails) {		Intent intent = ApplicationManager.getIntentByFilePath(bookMarkDetails.getFilePath());
		Bundle extras = new Bundle();
		extras.putSerializable("bookMarkDetails", bookMarkDetails);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Sends an implicit intent with a custom action to the file chooser. With NO_HISTORY, the
	 * chooser is not kept in the back stack once the user leaves it.
	 */
	public void listFiles(final View view) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction("com.branerex.action.ListFiles");
		startActivity(intent);
	}

	public void about(View view) {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	/**
	 * Delegates entirely to the bookmark manager and does not refresh the grid itself.
	 */
	public void purgeBookMark(final View view) {
		BookMarkManager.getInstance().purgeBookMarks();
	}

	/**
	 * Loads a cover off the UI thread and applies it on the thread that called this method. Only
	 * Resources are read from the view on the worker thread; the view is updated inside the
	 * Handler.
	 */
	public static void fetchDrawableOnThread(final BookMarkDetails bookMarkDetails,
			final ImageView imageView) {

		// The Handler binds to the calling thread's Looper, so callers must be on a looper thread.
		// getView runs on the UI thread, so it meets this.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
			}
		};
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					Trace.d("BookShelvesActivity", "loading book cover: "
							+ bookMarkDetails.getFilePath());
					drawable = BookCoverManager.loadCoverImage(bookMarkDetails,
							imageView.getResources());
				} catch (Throwable t) {
					Trace.e("BookShelvesActivity", "loadCoverImage Erorr, file might not be exist." + t);
					Bitmap bitmap = BookCoverManager.createPlainCover(bookMarkDetails, imageView.getResources());
					drawable = new BitmapDrawable(imageView.getResources(), bitmap);
				}

				// The message uses what=1 and carries the drawable as obj. handleMessage ignores
				// what and casts obj back to a Drawable.
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * Reads the activity's bookList by reference, so changes made by resetGridView appear after
	 * notifyDataSetChanged.
	 */
	public class GridViewImageAdapter extends BaseAdapter {
		private Context myContext;
		private List<BookMarkDetails> bookMarkDetailsList;

		public GridViewImageAdapter(Context context, List<BookMarkDetails> bookmarkListData) {
			this.myContext = context;
			this.bookMarkDetailsList = bookmarkListData;
			Trace.d("Book Shelf", "bookmark Size:"+bookMarkDetailsList.size());
		}

		@Override
		public int getCount() {
			return this.bookMarkDetailsList.size();
		}

		/**
		 * Returns the position itself, not the BookMarkDetails, so callers cannot get the book
		 * through getItem.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ignores convertView and builds a new BookImageView on every call. It tries the cover
		 * cache first and starts a background load on a miss.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BookMarkDetails bookMarkDetails = bookMarkDetailsList.get(position);
			BookImageView imageView = new BookImageView(myContext, bookMarkDetails.getFilePath());

			String file = bookMarkDetails.getFilePath();
			Bitmap bitmap = null;
			// Cache entries are read through get(), which can yield null even when the key is
			// present. Both a missing key and a null result lead to fetchDrawableOnThread.
			if(!BookCoverManager.COVER_CACHE.containsKey(file)) {				bitmap = null;
			} else {
				bitmap = BookCoverManager.COVER_CACHE.get(file).get();
			}
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {				fetchDrawableOnThread(bookMarkDetails, imageView);
			}
			
			imageView.setLayoutParams(GRID_VIEW_IMAGE_LAYOUT_PARAMS);
			// Adds 20 pixels of top padding and 14 of bottom padding inside the fixed 194-pixel
			// cell, which leaves 160 pixels for the cover.
			imageView.setPadding(0, 20, 0, 14);
			return imageView;
		}
	}
}
