/*
 * Keeps one BookMarkDetails per book file, newest first, in a single lazily created instance, and
 * saves the whole list to the default SharedPreferences as one Base64 string. The constructor
 * loads that string, and every add or remove rewrites it. Removing a book also deletes its manual
 * bookmarks and, for cached formats, its data directory; the purge in addBookMark deletes only .sp
 * files of older cached books and keeps their entries.
 */
package com.branerex.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.common.io.FileFormat;
import com.velmelia.common.io.FileUtils;
import com.velmelia.common.utils.CustomBase64;
import com.branerex.BraneRexApplication;
import com.branerex.book.BookFile;
import com.branerex.mobi.MobiFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Stack;

public final class BookMarkManager {
	
    private final static String TAG = BookMarkManager.class.getName();
    
    private static BookMarkManager bookMarkManager = null;
	
	/**
	 * Used as a list in which index 0 is the most recently added book.
	 */
	private Stack<BookMarkDetails> bookMarkDetailsList;
	
	private Context context; 

	public Stack<BookMarkDetails> getBookMarkDetailsList() {
		return bookMarkDetailsList;
	}
	
	/**
	 * The empty stack is created before loadBookMarks, so it stays the list when nothing is stored
	 * or decoding fails.
	 */
	private BookMarkManager(Context context) {
		this.context = context;
		this.bookMarkDetailsList = new Stack<BookMarkDetails>();
		loadBookMarks();
	}
	
	/**
	 * Built on first call with the application context; the null check has no locking.
	 */
	public static BookMarkManager getInstance() {
		if (bookMarkManager == null)
		    bookMarkManager = new BookMarkManager(BraneRexApplication.getContext()); 	
		
	  	return bookMarkManager;
	}
	
	/**
	 * Moves the entry for this path to the front, replacing any existing one, then stamps the date
	 * and saves the list.
	 */
	public void addBookMark(BookMarkDetails bookMarkDetails, boolean doPurge) {
		BookMarkDetails currentBookMarkDetails = getBookMarkDetails(bookMarkDetails.getFilePath());
		
		if(currentBookMarkDetails == null) {
			bookMarkDetailsList.add(0, bookMarkDetails);
		} else {
			bookMarkDetailsList.remove(currentBookMarkDetails);
			bookMarkDetailsList.add(0, bookMarkDetails);
		}
		
		if (doPurge) {
		    int count = 0;
		    for (BookMarkDetails v: bookMarkDetailsList) {
		        // count rises only for cached-file entries, because && short-circuits; with
		        // doPurge, the 13th and later cached books in list order lose their .sp files but
		        // keep their entries.
		        if (v.isCachedFile() && ++count > 12) {
		            purgeBookMark(v);
		        }
		    }
		}
		
		// Set before persistBookMarks, so the saved data includes the date.
		bookMarkDetails.setLastReadingDate(new Date());
		
		persistBookMarks();
		
		Trace.d(TAG, "saved Bookmarks");
	}
	
	public void removeBookMark(BookMarkDetails bookMarkDetails) {
        bookMarkDetailsList.remove(bookMarkDetails);
        
        //delete manual bookmarks
        ManualBookmarkDatabase manualBookmarkDatabase = new ManualBookmarkDatabase();
        manualBookmarkDatabase.deleteBookmarkByFilePath(bookMarkDetails.getFilePath());
        manualBookmarkDatabase.close();
        
        persistBookMarks();

        // Only cached formats have a data directory; it is deleted asynchronously after the list
        // is saved.
        if (BookFile.isCachedFile(bookMarkDetails.getFileExtension())) {
            CommonUtils.deleteDirectoryAsync(BookFile.populateFileDataDirectory(bookMarkDetails.getFilePath()));
        }
	}
	
	public void purgeBookMark(BookMarkDetails bookMarkDetails) {
	    if (BookFile.isCachedFile(bookMarkDetails.getFileExtension())) {
	        CommonUtils.deleteFilesAsync(BookFile.populateFileDataDirectory(bookMarkDetails.getFilePath()), new FilenameFilter() {
                
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".sp");
                }
            });
	    }
	}
	
	/**
	 * Returns the first entry whose path matches after stripping, so /mnt/sdcard/a.epub matches
	 * /sdcard/a.epub; returns null when none does.
	 */
	public BookMarkDetails getBookMarkDetails(String filePath) {
		BookMarkDetails bookMarkDetails = null;
		
		for(BookMarkDetails currentBookMarkDetails: bookMarkDetailsList) {
		  // compare paths without the leading "/mnt"
		  filePath = removeMNTFromFilePath(filePath);
		  String currentFilePath = removeMNTFromFilePath(currentBookMarkDetails.getFilePath());
			
		  if(filePath.equals(currentFilePath)) {
				bookMarkDetails = currentBookMarkDetails;
				break;
			}
		}
		
		return bookMarkDetails;
	}
	
	private String removeMNTFromFilePath(String filePath) {
		if(filePath.startsWith("/mnt")) {
			// Drops the four characters of /mnt and keeps the slash that followed them.
			return filePath.substring(4);
		}
		
		return filePath;
	}

	@SuppressWarnings("unchecked")
	protected void loadBookMarks()  {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		String bookMarkData = preferences.getString("BookMarks", "");
		
		try {
			if(!"".equals(bookMarkData)) {
				// Replaces the empty stack only when decoding succeeds; on either exception the
				// error is logged and the list stays empty.
				bookMarkDetailsList = (Stack<BookMarkDetails>) CustomBase64.decodeToObject(bookMarkData);	
			} 
		} catch (IOException e) {
			Trace.e("Error", e.getMessage());
		} catch (ClassNotFoundException e) {
			Trace.e("Error", e.getMessage());
		}
    }

	/**
	 * Persist BookMark data.
	 */
	protected void persistBookMarks()  {
		final SharedPreferences.Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();

		try {
			// The whole list is encoded each time under BookMarks; if encoding fails nothing is
			// put, and the commit leaves the stored value as it was.
			prefsPrivateEditor.putString("BookMarks", CustomBase64.encodeObject(bookMarkDetailsList));
		} catch (IOException e) {
			Trace.e("Error", e.getMessage());
		}
		
		// commit writes synchronously and returns false on failure, which is only logged.
		if (!prefsPrivateEditor.commit()) {
			Trace.e(TAG, "persist Bookmarks Error");
		}
	}

	/**
	 * Replaces only the stored value with an empty list; bookMarkDetailsList in memory keeps its
	 * entries.
	 */
	public void purgeBookMarks() {
	  final SharedPreferences.Editor prefsPrivateEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();

      try {
          prefsPrivateEditor.putString("BookMarks", CustomBase64.encodeObject(new Stack<BookMarkDetails>()));
      } catch (IOException e) {
          Trace.e("Error", e.getMessage());
      }
      
      prefsPrivateEditor.commit();
	}

    /**
     * Returns the stored entry for the file if one exists, otherwise a new entry that is not added
     * to the list here.
     */
    public static BookMarkDetails createBookMarkDetails(File selectedFile) {
        // Create a BookMark Details for the book being read
        final String filePath = selectedFile.getAbsolutePath();
        BookMarkDetails bookMarkDetails = getInstance().getBookMarkDetails(filePath);

        if (bookMarkDetails == null) {
            bookMarkDetails = new BookMarkDetails();
            bookMarkDetails.setFilePath(selectedFile.getAbsolutePath());
            bookMarkDetails.setFileName(selectedFile.getName());
            bookMarkDetails.setFileSize(selectedFile.length());
            // The charset is chosen by extension: TXT is detected from the file, UMD uses
            // UTF-16BE, and every other format uses UTF-8.
            if (FileFormat.TXT.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {
                try {
                    bookMarkDetails.setCharset(FileUtils.detectCharsetName(selectedFile));
                } catch (IOException e) {
                    // If detection throws, no charset is set here.
                    e.printStackTrace();
                }
                Trace.d(TAG, "Charset: " + bookMarkDetails.getCharset());
            } else if (FileFormat.EPUB.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {
                bookMarkDetails.setCharset("UTF-8"); // Force always UTF-8 for EPUB File Format
            } else if (MobiFile.isMobiFormat(bookMarkDetails.getFileExtension())) {
                bookMarkDetails.setCharset("UTF-8");
            } else if (FileFormat.UMD.equalsIgnoreCase(bookMarkDetails.getFileExtension())) {
                bookMarkDetails.setCharset("UTF-16BE");
            } else {
                bookMarkDetails.setCharset("UTF-8");
            }
        }
        
        return bookMarkDetails;
    }

}
