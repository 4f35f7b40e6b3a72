/*
 * Binds table-of-contents rows, showing each chapter name or the "content" string resource when
 * the name is empty. The selected entry is coloured deep green and all others use the secondary
 * dark text colour. Rows are recycled, so the text and colour are set on every call.
 */
package com.branerex.adapter;

import android.content.Context;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velmelia.android.Trace;
import com.branerex.book.SelectableTOCItem;

import java.util.ArrayList;
import java.util.List;

public class TocListAdapter extends ArrayAdapter<SelectableTOCItem> {

	/**
	 * The constructor swaps this for the caller's list, which getCount and getItem then read
	 * directly.
	 */
	private List<SelectableTOCItem> tocItemList = new ArrayList<SelectableTOCItem>();

	public TocListAdapter(Context context, int textViewResourceId,
			List<SelectableTOCItem> objects) {
		super(context, textViewResourceId, objects);
		this.tocItemList = objects;
	}

	@Override
	public int getCount() {
		return this.tocItemList.size();
	}

	@Override
	public SelectableTOCItem getItem(int index) {
		return this.tocItemList.get(index);
	}

	private TextView chapterNameView;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.toclist_item, parent, false);
		}

		SelectableTOCItem tocItem = getItem(position);

		chapterNameView = (TextView) row.findViewById(R.id.chapterName);
		// An empty name comes from a TOC entry stored as "[-]n", which keeps an empty first part.
		// Such an entry is shown with the generic content label.
		if (tocItem.getChapterName().length() == 0) {
			chapterNameView.setText(row.getResources().getString(
					R.string.content));
		} else {
			chapterNameView.setText(tocItem.getChapterName());
		}

		// Both branches set a colour, because a recycled row would otherwise keep the highlight of
		// the item it showed before.
		if (tocItem.isSelected()) {
			Trace.i("FileListAdapter", tocItem.getChapterName()
					+ " highlighted.");
			chapterNameView.setTextColor(row.getResources().getColor(
					R.color.deep_green));
		} else {
			chapterNameView.setTextColor(row.getResources().getColor(
					android.R.color.secondary_text_dark));
		}

		return row;
	}
}
