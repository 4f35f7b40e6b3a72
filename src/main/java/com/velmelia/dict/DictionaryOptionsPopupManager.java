/*
 * Builds and shows a centered popup for one row of DictionarySettingsActivity, titled with the
 * row's description and listing the dictionary's version, word count and data file, read from its
 * info file through StarDictionary. The move-to-top and move-to-bottom buttons call back into that
 * activity with the row's list position and then dismiss the popup; cancel only dismisses. The
 * popup is kept in the inherited popUp field, which the click handlers read when they run, after
 * it has been assigned.
 */
package com.velmelia.dict;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.appcompat.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmelia.android.manager.CommonPopupManager;

public class DictionaryOptionsPopupManager extends CommonPopupManager<View> {

    public DictionaryOptionsPopupManager(Activity activity) {
        super(activity);
    }

    /**
     * The activity given to the constructor must be a DictionarySettingsActivity, since both move
     * buttons cast to it; position is an index into that activity's list and is passed on
     * unchecked.
     */
    public PopupWindow popupWindow(DictionarySettings dictionarySettings, StarDictionaryManifest starDictionaryManifest, final int position) {

        View popupView = inflater.inflate(R.layout.dictionary_options, null, true);

        final LinearLayout rootLayout = (LinearLayout) popupView.findViewById(R.id.rootLayout);

        StarDictionaryInfo starDictionaryInfo = StarDictionary.getDictionaryInfo(starDictionaryManifest.getInfoFilePath());
        // Prefers the plain dict file path and falls back to the dz path only when the dict path
        // is null.
        String fileName = starDictionaryManifest.getDictFilePath() == null ? starDictionaryManifest.getDzFilePath() : starDictionaryManifest.getDictFilePath();
        String dictionaryOptionsText = ("VERSION: " + starDictionaryInfo.getVersion() + "\n" + "WORD COUNT: " + starDictionaryInfo.getWordCount() + "\n" +  "FILE: " + fileName);

        TextView titleTextView = (TextView) rootLayout.findViewById(R.id.titleTextView);
        titleTextView.setText(dictionarySettings.getDescription());
        TextView messageTextView = (TextView) rootLayout.findViewById(R.id.messageTextView);
        messageTextView.setText(dictionaryOptionsText);

        ImageButton moveToTopButton = (ImageButton) rootLayout.findViewById(R.id.moveToTopButton);
        moveToTopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((DictionarySettingsActivity) activity).moveDictionaryToTop(position);
                popUp.dismiss();
            }
        });

        ImageButton moveToBottomButton = (ImageButton) rootLayout.findViewById(R.id.moveToBottomButton);
        moveToBottomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((DictionarySettingsActivity) activity).moveDictionaryToBottom(position);
                popUp.dismiss();
            }
        });


        Button cancelButton = (Button) rootLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                popUp.dismiss();
            }
        });

        int width = LayoutParams.FILL_PARENT;
        int height = LayoutParams.WRAP_CONTENT;
        boolean focusable = true;
        // Full width and content height; focusable so the popup takes input focus while open.
        popUp = new PopupWindow(popupView, width, height, focusable);

        // An empty BitmapDrawable gives the window a background that draws nothing.
        popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));
        popUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        return popUp;
    }
}
