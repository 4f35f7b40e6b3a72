/*
 * Shows the saved bookmarks of one book file in a list, and lets the user add a bookmark for the
 * current reading position, open an existing one or delete it. onCreate reads the book details,
 * chapter, description and percentage from the launching intent. It then loads the file's
 * bookmarks through ManualBookmarkDatabase into a list that the inner adapter shares by reference.
 * Adding and deleting both change the database first, then change that shared list in place, then
 * call notifyDataSetChanged. The static addBookmark methods build a ManualBookmark from the
 * details and store it, and onDestroy closes the database opened in onCreate.
 */
package com.branerex.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.branerex.BraneRexApplication;
import com.branerex.bookmark.ManualBookmark.HighlightStyle;
import com.branerex.manager.ApplicationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ManualBookmarkActivity extends Activity {
	private static final String TAG = ManualBookmarkActivity.class.getName();

	/**
	 * Holds the same list object that the adapter holds, so it must be changed in place rather
	 * than reassigned once the adapter exists.
	 */
	private List<ManualBookmark> manualBookmarkLst = new ArrayList<ManualBookmark>();
	private BookMarkDetails bookMarkDetails;	
	private String fileFormat;
	private ManualBookMarkListAdapter adapter;
	private ManualBookmarkDatabase database;
	private String chapter;
	private String description;
	private String percentage;
	
	public ManualBookmarkActivity() {
		manualBookmarkLst = new ArrayList<ManualBookmark>();
	}
	
	// Called when the activity is first created.
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.manual_bookmark);        
        
        Button backButton = (Button) this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ManualBookmarkActivity.this.finish();
			}
        });
              
        // get data via the key
        Intent intent = getIntent();
               
        // The launching intent must carry extras with a serializable "bookMarkDetails" and the
        // strings "chapter", "description" and "percentage". The percentage must parse as a number
        // once any "%" is removed.
        this.bookMarkDetails = (BookMarkDetails)intent.getExtras().getSerializable("bookMarkDetails");
        // One format serves every row, because all listed bookmarks share this file path.
        this.fileFormat = bookMarkDetails.getFileExtension();
        this.chapter = intent.getExtras().getString("chapter");
        this.description = intent.getExtras().getString("description");
        this.percentage = intent.getExtras().getString("percentage");
        
        database = new ManualBookmarkDatabase();
        // Replaces the empty list from the constructor before the adapter is built around it.
        this.manualBookmarkLst = database.selectAllBookmarkByFilePath(this.bookMarkDetails.getFilePath());
        ListView bookmarkListView = (ListView) this.findViewById(R.id.bookMarkListView);
        
        adapter = new ManualBookMarkListAdapter(this.getApplicationContext(), R.layout.manual_bookmark_list_item, this.manualBookmarkLst);
        bookmarkListView.setAdapter(adapter);
        bookmarkListView.setOnItemClickListener(new BookmarkOnItemClickListener());
        
        Button addBookmarkButton = (Button) this.findViewById(R.id.saveBookmarkButton);
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
    			// A false result means nothing was inserted, either because a plain bookmark at
    			// this percentage already exists or because the insert failed, so only a toast is
    			// shown.
    			if(!addBookmark(description, chapter, bookMarkDetails, percentage, database)){
    				Toast.makeText(ManualBookmarkActivity.this, v.getResources().getString(R.string.bookmark_has_added), Toast.LENGTH_SHORT).show();
    			} else{
    				// Clears the shared list and refills it from the database, keeping the
    				// adapter's reference valid and picking up the new row in percentage order.
    				manualBookmarkLst.removeAll(manualBookmarkLst);
    				manualBookmarkLst.addAll(database.selectAllBookmarkByFilePath(bookMarkDetails.getFilePath()));
    				adapter.notifyDataSetChanged();
    			}
			}
        });
	}

	// Keeps up to four non-blank lines (stops after 200 characters read), prefixed by the chapter title if any.
	private static String adjustDescription(String description, String chapter) {
		while (description.startsWith("\r") || description.startsWith("\n")) {
			description = description.substring(1, description.length());
		}
    	// The buffer size must be positive, so an empty description reads as no lines.
    	BufferedReader bufferReader = new BufferedReader(new StringReader(description), description.length() + 1);
    	String line;
    	String tempDescription = "";
    	int num = 0;
    	int total = 0;
    	try {
			while ((line = bufferReader.readLine()) != null && num < 4 && total < 200) {
				if(line.trim().length() > 0) {
					tempDescription += line + "\n";
					num++;
				}
				// Blank lines count toward the 200-character total even though they are not kept.
				total += line.length();
			}
		} catch (IOException e) {
			Trace.e(TAG, "Trim description error.", e);
		}
    	
    	// No chapter header is added when the chapter is null, empty, equal to the first_page
    	// string or equal to "CONTENTS".
    	if(chapter != null && !"".equals(chapter) && !chapter.equals(BraneRexApplication.getContext().getString(R.string.first_page)) && !chapter.equals("CONTENTS")){
    		tempDescription = "\u2022 " + chapter.replaceAll("\n", "").replaceAll("\r", "") + "\n" + tempDescription;
		}
    	return tempDescription;
	}
	
    /**
     * Creates a plain position bookmark. Zero offsets mark it as plain, which makes the database
     * reject a second plain bookmark at the same percentage in the same file.
     */
    public static boolean addBookmark(String description, String chapter, BookMarkDetails bookMarkDetails, String percentage, ManualBookmarkDatabase database) {
    	return addBookmark(description, chapter, bookMarkDetails, percentage, 0, 0, 0, HighlightStyle.None, database);
    }
    
    /**
     * Returns whatever insertBookmark returns: true only when a row was written.
     */
    public static boolean addBookmark(String description, String chapter, BookMarkDetails bookMarkDetails, String percentage, int fromOffset, int endOffset, int colour, HighlightStyle highlightStyle, ManualBookmarkDatabase database) {
    	ManualBookmark bookmark = new ManualBookmark();
		bookmark.setFilePath(bookMarkDetails.getFilePath());
		bookmark.setFileName(bookMarkDetails.getFileName());
		bookmark.setFileSize(bookMarkDetails.getFileSize());
		bookmark.setCharset(bookMarkDetails.getCharset());
		bookmark.setIndex(bookMarkDetails.getIndex());
		bookmark.setFileNumber(bookMarkDetails.getFileNumber());
		bookmark.setPageNumber(bookMarkDetails.getPageNumber());
		bookmark.setPageCount(bookMarkDetails.getPageCount());
		Trace.d(TAG + ".addBookmark()", "bookMarkDetails.getPageCount(): " +bookMarkDetails.getPageCount());
		bookmark.setDescription(adjustDescription(description, chapter));
		// The percentage text has its "%" removed, so "42.5%" becomes 42.5f. Text that is not a
		// number makes Float.valueOf throw NumberFormatException.
		bookmark.setPercentage(Float.valueOf(percentage.replace("%", "")));
		bookmark.setSelectStart(fromOffset);
		bookmark.setSelectEnd(endOffset);
		
		bookmark.setHighlightColour(colour);
		bookmark.setHighlightStyle(highlightStyle);
		
        return database.insertBookmark(bookmark);
    }	

    private class BookmarkOnItemClickListener implements ListView.OnItemClickListener {
    	@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    		Trace.i(TAG, "bookmarkListView: "+position + "");
    		// Picks the reader activity for the file's format and hands it the tapped bookmark,
    		// which is a BookMarkDetails. FLAG_ACTIVITY_CLEAR_TOP removes any activities above the
    		// reader if it is already in the task.
    		Intent intent = ApplicationManager.getIntentByFileFormat(ManualBookmarkActivity.this.fileFormat);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		
    		Bundle bundle = new Bundle();
    		BookMarkDetails bookMarkDetails = ManualBookmarkActivity.this.manualBookmarkLst.get(position);	
    		bundle.putSerializable("bookMarkDetails", bookMarkDetails);
    		
    		intent.putExtras(bundle);
    		startActivity(intent);
    	}
    }
    
	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onDestroy() {
		// Closes the database before the superclass teardown. Any click handler that runs after
		// this would find it closed.
		database.close();
	    super.onDestroy();
	}
	
	/**
	 * Renders each bookmark with its description, percentage and a marker for its highlight style,
	 * and offers a delete button per row.
	 */
	public class ManualBookMarkListAdapter extends ArrayAdapter<ManualBookmark> {
		private List<ManualBookmark> manualBookmarkList = new ArrayList<ManualBookmark>();
		/**
		 * These fields hold only the views of the row currently being bound, and every getView
		 * call overwrites them.
		 */
		private TextView bookmarkDescription;
		private TextView bookmarkHighlightStyle;
		private TextView bookmarkPercentage;

		public ManualBookMarkListAdapter(Context context, int textViewResourceId, List<ManualBookmark> manualBookmarkList) {
			super(context, textViewResourceId, manualBookmarkList);
			// Keeps the caller's list itself, so changes the activity makes to manualBookmarkLst
			// show up here after notifyDataSetChanged.
			this.manualBookmarkList = manualBookmarkList;
		}

		@Override
		public int getCount() {
			return this.manualBookmarkList.size();
		}

		@Override
		public ManualBookmark getItem(int index) {
			return this.manualBookmarkList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view property set in one style branch below is set again
			// in the others, to overwrite what an earlier bookmark left behind.
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.manual_bookmark_list_item, parent, false);
			}
			ManualBookmark manualBookmark = getItem(position);
			
			bookmarkDescription = (TextView) row.findViewById(R.id.bookmarkDescriptionTextView);
			bookmarkDescription.setText(manualBookmark.getDescription());
			
			bookmarkPercentage = (TextView) row.findViewById(R.id.bookmarkPercentageTextView);
			bookmarkPercentage.setText(manualBookmark.getPercentage() + "%");
			
			bookmarkHighlightStyle = (TextView) row.findViewById(R.id.bookmarkHighlightStyleTextView);

			switch (manualBookmark.getHighlightStyle()) {
			case None:
				bookmarkHighlightStyle.setText("");				
				break;
			case BgColour1:
			case BgColour2:
			case BgColour3:
				// 258C: left half block
				bookmarkHighlightStyle.setText("\u258C");
				bookmarkHighlightStyle.setTextColor(manualBookmark.getHighlightColour());
				// Stretches the half block four times horizontally to form a coloured swatch. The
				// padding is cleared because the other styles add right padding.
				bookmarkHighlightStyle.setTextScaleX(4);
				bookmarkHighlightStyle.setPadding(0, 0, 0, 0);
				break;
			case Underline:
				bookmarkHighlightStyle.setText(R.string.underline);
				bookmarkHighlightStyle.setTextColor(manualBookmark.getHighlightColour());
				bookmarkHighlightStyle.setTextScaleX(1);
				// The text-style markers get right padding of CommonUtils.getPixel(20) and an
				// unscaled glyph.
				bookmarkHighlightStyle.setPadding(0, 0, CommonUtils.getPixel(20), 0);
				break;
			case Skthrough:
				bookmarkHighlightStyle.setText("\uFFE6");
				bookmarkHighlightStyle.setTextColor(manualBookmark.getHighlightColour());
				bookmarkHighlightStyle.setTextScaleX(1);
				bookmarkHighlightStyle.setPadding(0, 0, CommonUtils.getPixel(20), 0);
				break;
			default:
				break;
			}
			ImageButton deleleBookmarkButton = (ImageButton) row.findViewById(R.id.deleleBookmarkButton);
			// The position is stored on the button and read back on click, so a recycled button
			// acts on the row it currently shows.
			deleleBookmarkButton.setTag(position);
			deleleBookmarkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int position = (Integer)v.getTag();
					
					ApplicationManager.popupQuestionDialog(ManualBookmarkActivity.this, null, 
						v.getResources().getString(R.string.delete_bookmark) + 
						"\n" + 
						manualBookmarkList.get(position).getPercentage() + "%" + " ", 
						new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		        				// The database row is deleted before the in-memory entry is
		        				// removed. The object is then removed from the activity's list,
		        				// which is the same list this adapter reads.
		        				database.deleteBookmarkByID(manualBookmarkList.get(position).getId());
		        				manualBookmarkLst.remove(manualBookmarkList.get(position));
		        				adapter.notifyDataSetChanged();
		        				
		        				// HighlightManager is told only after both the database and the
		        				// list have lost the bookmark.
		        				HighlightManager.instance().retrieveManualBookmarkList();

		        				Trace.d("ManualBookMarkListAdapter", "deleleBookmarkButton: " + position);
		        				
		        				dialog.cancel();
		    				}
		    			});
				}
			});
			
			return row;
		}
	}
}
