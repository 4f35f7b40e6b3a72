/*
 * Splits a book's split HTML files into screen-sized pages and hands them one at a time to a
 * BookView. pageSplittedFile must be overridden, since the base version throws. pageSplittedHtml
 * takes one file's HTML, lays it out with a StaticLayout that matches the view, and stores the
 * resulting page list in cache under the file number. nextPage and prevPage move the shared
 * position (currentSplittedFileNumber, currentPageNumber) through cache, and they cross into a
 * neighbouring file only when its pages are already cached; cachePages fills those neighbours
 * ahead of time. Images are empty, correctly sized placeholders while paging and are decoded only
 * when a page is returned, through restoreImageSpan.
 */
package com.branerex.book;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.appcompat.R;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;

import com.velmelia.android.Trace;
import com.branerex.BraneRexApplication;
import com.branerex.exception.ApplicationException;
import com.branerex.manager.PageChangingAnimationManager;
import com.branerex.utils.GraphUtils;
import com.branerex.view.BookView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to manage the functionality of book
 *
 * @param <T>
 */
public class BookManager<T extends BookFile<? extends BookInfo>> {
	
	/** The TAG. */
	private final static String TAG = BookManager.class.getName();
	
    /** The number of page currently open. 0 index based */
    public int currentPageNumber = -1;

	/**
	 * Index of the split file being read, used as the key into cache for the current page list;
	 * currentPageNumber indexes within that list.
	 */
	public int currentSplittedFileNumber;	
	 
    /** The book. */
    private T bookFile;
    
    /** The book view. */
    protected BookView bookView;
    
    /**
     * Second view, passed together with bookView to PageChangingAnimationManager.flip on each page
     * turn.
     */
    protected BookView dummyBookView;
    
    /** The caching. */
    protected boolean caching;

    /** Pages of all splitted html files. Key is the split file number(0 based). */
    public HashMap<Integer, List<SpannableString>> cache = new HashMap<Integer, List<SpannableString>>();

    /** The lineSpacingadd. */
    protected int lineSpacingadd;
    
    /** The imgPlaceHolder. */
    protected Html.ImageGetter imgPlaceHolder;
    
    /**
     * bookView must already have a layout here, because getLayout() is dereferenced to read the
     * extra line spacing that the placeholders and pageSplittedHtml both use.
     */
    public BookManager(T book, BookView bookView, BookView dummyBookView, Activity activity) {
        this.bookFile = book;
        this.bookView = bookView;
        this.dummyBookView = dummyBookView;
        this.lineSpacingadd = (int) bookView.getLayout().getSpacingAdd();
        // Image getter handed to Html.fromHtml during paging: it reads only the image's dimensions
        // and returns an empty BitmapDrawable with bounds fitted to the view, so layout reserves
        // the right space without holding decoded bitmaps.
        imgPlaceHolder = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
			    // The minimum placeholder size, as for a missing image, is kept when reading fails.
			    Rect bounds = new Rect(0, 0, 12, 12);
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes the decode fill only outWidth and outHeight, so no
                    // bitmap is kept here.
                    options.inJustDecodeBounds = true;
                    bookFile.getBitmapDrawable(source, options);
                    
                    // The area is the view size less padding, and the height also less
                    // lineSpacingadd, so a fitted image plus its line spacing still fits one page;
                    // the same 12 by 12 as the fallback is passed too.
                    bounds = GraphUtils.adjustImageSize(options.outWidth, options.outHeight, 
                            BookManager.this.bookView.getWidth() - BookManager.this.bookView.getPaddingLeft() - BookManager.this.bookView.getPaddingRight(), 
                            BookManager.this.bookView.getHeight() - BookManager.this.bookView.getPaddingTop() - BookManager.this.bookView.getPaddingBottom() - lineSpacingadd,
                            12, 12
                            );

                } catch (Exception e) {
                    Trace.e(TAG, source + " Not Found." + "\n" + e.getMessage());
                }
                // empty placeholder sized to the image, the real image is decoded when the page is shown
                Drawable d = new BitmapDrawable((Resources) null);
                d.setBounds(bounds);
                return d;
			}
            
        };
    }

    /**
     * Gets the book.
     * 
     * @return the book
     */
    public T getBookFile() {
        return this.bookFile;
    }
    
    /**
     * Advances one page and returns it with images decoded, animating only when flip is true. It
     * throws on the last page of the last file, a case detected only when bookInfo is set. When
     * the current file is used up and the next file is not yet cached, the position stays put and
     * the cached page is returned without a flip or image restore.
     */
    public Spanned nextPage(boolean flip) {
    	List<SpannableString> currentPageList = cache.get(currentSplittedFileNumber);
        if (getBookFile().bookInfo != null && currentSplittedFileNumber == getBookFile().bookInfo.getSplitFileCount() - 1 
                && currentPageNumber == currentPageList.size() - 1) {
            //if current page is the last page of last html file, reached last page
            throw new ApplicationException(BraneRexApplication.getContext().getString(R.string.reached_last_page));
        } else {
            // Still inside the current file, so only the page index moves.
            if (currentPageNumber < (currentPageList.size()-1)) {
                currentPageNumber++;
            } else {
                List<SpannableString> nextPageList = cache.get(currentSplittedFileNumber+1);
                if (nextPageList == null) {
                	Trace.d(TAG, "this.nextPageList.size() == 0");
                    return currentPageList.get(currentPageNumber);
                }
                // Entering the next file lands on its page 0.
                currentPageList = nextPageList;
                currentPageNumber = 0;
                currentSplittedFileNumber++;
            }
            
            if (flip) {
            	PageChangingAnimationManager.flip(bookView, dummyBookView, true);
            }
            
            return restoreImageSpan(currentPageList.get(currentPageNumber));
        }
    }
    
    /**
     * Moves one page back, always animating. It throws on the first page of file 0, and when the
     * previous file is not cached yet it returns the current page unchanged without moving.
     */
    public Spanned prevPage() {
        if (currentSplittedFileNumber == 0 && currentPageNumber == 0) {
            //if current page is the first page of html file, reached first page
            throw new ApplicationException(BraneRexApplication.getContext().getString(R.string.reached_first_page));
        } else {
            List<SpannableString> currentPageList = cache.get(currentSplittedFileNumber);
            
            if (currentPageNumber > 0) {
                currentPageNumber--;
            } else {
                List<SpannableString> prevPageList = cache.get(currentSplittedFileNumber-1);
                if (prevPageList == null) {
                	Trace.i(TAG, "this.prevPageList.size() == 0");
                    return currentPageList.get(currentPageNumber);
                }
                currentPageList = prevPageList;
                // Entering the previous file lands on its last page.
                currentPageNumber = currentPageList.size() - 1;
                currentSplittedFileNumber--;
            }
            
            PageChangingAnimationManager.flip(bookView, dummyBookView, false);
            
            return restoreImageSpan(currentPageList.get(currentPageNumber));
        }
    }
    
    /**
     * Replaces the placeholder image spans with spans holding the decoded images.
     * @param html
     * @return
     */
    protected Spanned restoreImageSpan(Spanned html) {
        // The copy gets the new spans, so the page in cache keeps its placeholders and the next
        // visit decodes again.
        final Spannable spannableHtml = new SpannableString(html);
        final Class<ImageSpan> type = ImageSpan.class;
        // Walks the text from one ImageSpan boundary to the next, checking the spans inside each
        // range [i, next).
        for (int next, i = 0; i < spannableHtml.length(); i = next) {
            next = spannableHtml.nextSpanTransition(i, spannableHtml.length(), type);
            for (final ImageSpan imageSpan : spannableHtml.getSpans(i, next, type)) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first decode reads only the dimensions, for the sample size below.
                    getBookFile().getBitmapDrawable(imageSpan.getSource(), options);
                    Rect r = imageSpan.getDrawable().getBounds();
                    options.inJustDecodeBounds = false;
                    // inSampleSize scales the decode down toward the placeholder bounds r set by
                    // imgPlaceHolder, so an image is not decoded at full size for a smaller slot.
                    options.inSampleSize = GraphUtils.calculateInSampleSize(options.outWidth, options.outHeight, r.width(), r.height());
                    Drawable d = getBookFile().getBitmapDrawable(imageSpan.getSource(), options);
                    // If decoding returns null or fails, the placeholder span stays in place.
                    if (d != null) {
                        d.setBounds(r);
                        spannableHtml.removeSpan(imageSpan);
                        // The new span keeps the placeholder's bounds and source, so the page's
                        // layout is unchanged.
                        spannableHtml.setSpan(new ImageSpan(d, imageSpan.getSource()), i, next, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, imageSpan.getSource() + " Not Found." + "\n" + e.getMessage());
                }
            }
        }
        return spannableHtml;
    }

    /**
     * Pre-pages neighbouring files after the current one (next true) or before it; i runs from 1
     * to at most 4, and the loop ends early once this call has made 10 or more pages. Files
     * already cached are skipped, a file whose paging throws is logged and skipped, and going
     * backwards does nothing from file 0.
     */
    public void cachePages(boolean next) {
        //preprocess
        if (!caching) {
            // Stops a nested call from starting a second preload while one runs; this is a plain
            // field with no locking.
            caching = true;
            
            final int MAX_CACHE_COUNT = 10;
            final int MAX_PRELOAD_FILE_COUNT = 5;
            // Counts only pages made by this call; for example, files of 6 and 5 pages reach 11
            // and end the loop after two files.
            int cacheSize = 0;
            int i = 1;
            if (next) {
                do {
                    try {
                        List<SpannableString> nextPageList = cache.get(currentSplittedFileNumber+i);
                        if (nextPageList == null) {
                            cacheSize += pageSplittedFile(currentSplittedFileNumber+i);
                        }
                    } catch (Exception e) {//skip when any exception occurs
                    	Trace.i(TAG, e.getMessage());
                    }
                    i+=1;
                } while (cacheSize < MAX_CACHE_COUNT && i < MAX_PRELOAD_FILE_COUNT);
            } else if (currentSplittedFileNumber > 0) {
                do {
                    try {
                        List<SpannableString> prevPageList = cache.get(currentSplittedFileNumber-i);
                        if (prevPageList == null) {
                            cacheSize += pageSplittedFile(currentSplittedFileNumber-i);
                        }
                    } catch (Exception e) {//skip when any exception occurs
                    	Trace.i(TAG, e.getMessage());
                    }
                    i++;
                } while (cacheSize < MAX_CACHE_COUNT && i < MAX_PRELOAD_FILE_COUNT);
            }
            
            caching = false;
        }
    }
    
    /**
     * Paging splitted file in this book.    
     * 
     * @return number of pages
     */
    public int pageSplittedFile(int fileNumber) {
        // cachePages adds the returned value to its count of new pages.
        throw new IllegalStateException("Should be overridden.");
    }
    
    /**
     * Paging splitted html in this book.
     *
     * @param html
     */
    protected int pageSplittedHtml(int fileNumber, String html) {
        long start = System.currentTimeMillis();

        // imgPlaceHolder gives each image an empty drawable with fitted bounds, so the layout
        // below accounts for image heights.
        Spanned spannedhtml = Html.fromHtml(html, imgPlaceHolder, null);
        
        Trace.d(TAG, "+++ loaded spanned html, fileNumber: " + fileNumber+ " time:" + (System.currentTimeMillis() - start) + " ms");
        // The paint and width match bookView, so StaticLayout breaks lines as the view will when
        // it shows a page.
        TextPaint paint = bookView.getPaint();
        paint.setTextSize(bookView.getTextSize());
        Layout layout = new StaticLayout(spannedhtml, paint, bookView.getWidth() - bookView.getPaddingLeft() - bookView.getPaddingRight(), 
                bookView.getLayout().getAlignment(), 
                bookView.getLayout().getSpacingMultiplier(), 
                lineSpacingadd, true);
        int top = 0;
        // Content height per page; a page is cut where a line's bottom would pass top plus this
        // height.
        int pageSize = bookView.getHeight() - bookView.getPaddingTop() - bookView.getPaddingBottom();
        Trace.d(TAG, "bookView.getHeight(): " + bookView.getHeight() + ", | " + bookView.getPaddingTop() + ", | " + bookView.getPaddingBottom());
        int lineBottom = 0;
        SpannableString pageSpannableString = new SpannableString("");
        List<SpannableString> splittedList = new ArrayList<SpannableString>();
        Trace.d(TAG, "pageSize: " + pageSize + " BookView.MAX_LINE_COUNT:"+ bookView.maxLineCount + " LineHeight:"+ bookView.getLineHeight()+" lineSpacingadd:"+ this.lineSpacingadd);
        int offset_start = 0;
        int offset_end = 0;
        int lineCount = layout.getLineCount();
        for(int i=0; i<lineCount; i++) {
            lineBottom = layout.getLineBottom(i);
            // A line taller than the page, alone at the page top, takes a page of its own.
            if ((lineBottom-top) <= pageSize || layout.getLineTop(i) == top) {
                offset_end  = layout.getLineEnd(i);
            } else {
            	// Closes the page at the end of the last line that fit.
            	pageSpannableString = new SpannableString(spannedhtml.subSequence(offset_start, offset_end));
            	// Pages holding only whitespace are dropped.
            	if (pageSpannableString.toString().trim().length() > 0) {
            	    splittedList.add(pageSpannableString);
            	}
                top = layout.getLineTop(i);
                offset_start = layout.getLineStart(i);
                offset_end = layout.getLineEnd(i);
                // Re-checks this line against the new page; it now starts at top, so the check
                // passes and the loop cannot repeat forever.
                i--;
            }    
        }
        
    	// The lines after the last cut form the final page.
    	pageSpannableString = new SpannableString(spannedhtml.subSequence(offset_start, offset_end));
    	if (pageSpannableString.toString().trim().length() > 0) {
            splittedList.add(pageSpannableString);
    	}
        
        // In case of html file is empty and we must have at least one empty page in order to display empty page.
        if (splittedList.size() == 0) {
        	splittedList.add(new SpannableString(""));
        }
        // Replaces any earlier list for this file number.
        cache.put(fileNumber, splittedList);
        Trace.d("== Inserted final page ==", offset_start+" - "+offset_end);
        
        Trace.i(TAG, "+++ fileNumber:" + fileNumber + " list size:" + splittedList.size() + " time:" + (System.currentTimeMillis() - start) + " ms");
        return splittedList.size();
    }
    
    /** Calculates the page number.The book mark page count will be same
	 *  as the curent page count only if the user has not changed the orientation.  
	 * 
	 * @param currentPageCount
	 * @param bookMarkPageCount
	 * @param bookMarkPageNumber
	 * @return
	 */
	public static int calculatePageNumber (int currentPageCount, int bookMarkPageCount, int bookMarkPageNumber) {
		
		//if not changed orientation (bookmark page count will be -1) or not book marked 
		if (bookMarkPageNumber == 0 || bookMarkPageCount == -1 
				|| bookMarkPageCount == currentPageCount) {
			// Returned unchanged when there is no bookmark, no stored count, or a matching count.
			// Otherwise the number is scaled and truncated: page 30 of 100 with 150 pages now
			// gives 45.
			return bookMarkPageNumber;
		} else {
		  //if the orientation has changed
			return (int) ((float)bookMarkPageNumber/(float)bookMarkPageCount * currentPageCount);
		}
	}

    /**
     * Looks for the page of the current file that holds character offset index, counting offsets
     * across the file's pages laid end to end.
     */
    public int calculatePageNumberByIndex(int index) {
        List<SpannableString> splittedList = cache.get(currentSplittedFileNumber);
        int startIndexOfPage = 0;
        int pageNum;
        for (pageNum = 0; pageNum<splittedList.size(); pageNum++) {
            // Page pageNum covers [startIndexOfPage, endIndexOfPage); with page lengths 500 and
            // 450, offsets 500 to 949 fall in page 1.
            int endIndexOfPage = startIndexOfPage + splittedList.get(pageNum).length();
            if (index >= startIndexOfPage && index < endIndexOfPage) {
                break;
            } else {
                startIndexOfPage = endIndexOfPage;
            }
        }
        return pageNum -1;
    }
    
    /**
     * Returns the offset where page pageNumber starts; lengths 500, 450 and 600 with pageNumber 2
     * give 950. A pageNumber outside 0 to size-1 sums every page.
     */
    public int calculateIndex(int pageNumber) {
        List<SpannableString> splittedList = cache.get(currentSplittedFileNumber);
        int index = 0;
        for (int i = 0; i < splittedList.size() && i != pageNumber; i++) {
            index+=splittedList.get(i).length();
        }
        return index;
    }
}
