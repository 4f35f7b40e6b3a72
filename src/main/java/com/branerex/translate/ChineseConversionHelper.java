/*
 * Asks the user to confirm converting a book between simplified and traditional Chinese. On
 * confirmation it runs ChineseConversionTask behind a loading dialog and reports success in a
 * dialog.
 */
package com.branerex.translate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.appcompat.R;

import com.branerex.bookmark.BookMarkDetails;
import com.branerex.manager.ApplicationManager;

public class ChineseConversionHelper
{
	private Activity activity;
	
	public ChineseConversionHelper(Activity activity)
	{
		this.activity = activity;
	}
	
	public void convertChineseBook(final ChineseTranslater.ChineseCharacter chineseCharacter, final BookMarkDetails bookMarkDetails, final DialogInterface.OnClickListener onPositiveButtonClickedListener) 
	{
		// The confirmation text matches the target script; any value other than Simplified gets
		// the traditional message.
		final int messageResId = chineseCharacter.equals(ChineseTranslater.ChineseCharacter.Simplified) ? R.string.convert_to_simplified_chinese : R.string.convert_to_traditional_chinese;
		ApplicationManager.popupQuestionDialog(
				activity, R.string.chinese_conversion, 
				messageResId, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final ProgressDialog loadingDialog = ApplicationManager.showLoadingDialog(activity, "", activity.getResources().getString(R.string.in_progress)
								+ " ...");
						loadingDialog.setIcon(android.R.drawable.ic_popup_sync);
						
						// The task shows its own error dialog on failure. So this listener only
						// cancels the loading dialog and, on success, shows the completion dialog,
						// whose button invokes the caller's listener.
						new ChineseConversionTask().execute(activity, bookMarkDetails, chineseCharacter, new ChineseConversionTask.onConversionCompleteListener() {
							@Override
							public void onConversionComplete(BookMarkDetails bookMarkDetails, boolean result) {
								loadingDialog.cancel();
								if(result)
									ApplicationManager.popupInformDialog(activity, activity.getResources().getString(R.string.completed), activity.getResources().getString(R.string.convert_succeed), onPositiveButtonClickedListener);
							}
						});
					}
				});
	}
}
