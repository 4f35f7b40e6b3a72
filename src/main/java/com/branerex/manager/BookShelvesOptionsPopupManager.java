/*
 * Holds the sort choices for the book shelves and the default choice stored in settings. Each
 * choice reads its label from string resources when asked.
 */
package com.branerex.manager;

import android.app.Activity;
import android.support.v7.appcompat.R;
import android.view.View;

import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.BraneRexApplication;

public class BookShelvesOptionsPopupManager extends CommonPopupManager<View> {

	@SuppressWarnings("unused")
	private static final String TAG = BookShelvesOptionsPopupManager.class.getName();
	
	public static enum SortBy {
		ReadHistory(R.string.by_read_history),
		FileNameAsc(R.string.by_file_name_asc);
		
		private int stringId;

		SortBy(int stringId) {
			this.stringId = stringId;
		}
		
		public String getDescription() {
			// Reads the label at call time, so it follows the current locale.
			return BraneRexApplication.getContext().getResources().getString(this.stringId);
		}
	}
	
	/**
	 * name() matches the form that SortBy.valueOf parses back.
	 */
	public static final String DEFAULT_BOOK_SHELVES_SORT_BY = SortBy.ReadHistory.name();
	
	protected BookShelvesOptionsPopupManager() {
		// The cast to Activity picks which superclass constructor a null argument goes to.
		super((Activity) null);
	}
	
}
