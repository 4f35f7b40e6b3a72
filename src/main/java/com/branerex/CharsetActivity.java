/*
 * Lets the user pick the text encoding for the current book and reopens the reader with it. A
 * fixed list of charset names is shown as radio buttons inside the layout's scroll view, and the
 * book's current charset is checked. Picking a button stores that name in the bookmark passed in
 * and starts the text reader action with it.
 */
package com.branerex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.branerex.bookmark.BookMarkDetails;

import java.util.ArrayList;
import java.util.List;

public class CharsetActivity extends Activity {

	public static int SELECTED_CHARSET = 200;
	
	BookMarkDetails bookMarkDetails;
	private List<String> charsetList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charset);

        Intent intent = getIntent();
        // The activity must be started with extras that hold a "bookMarkDetails" bookmark.
        bookMarkDetails = (BookMarkDetails)intent.getExtras().getSerializable("bookMarkDetails");  
        
		// The buttons appear in the order the names are added here.
		charsetList.add("UTF-8");
		charsetList.add("UTF-16");
		charsetList.add("UTF-16BE");
		charsetList.add("UTF-16LE");
        
		charsetList.add("GBK");
		charsetList.add("HZ-GB-2312");
		charsetList.add("Big5");
		
		charsetList.add("Shift_JIS");
		charsetList.add("EUC-JP");
		charsetList.add("ISO-2022-JP");
		
		charsetList.add("EUC-KR");

		charsetList.add("macintosh");
		
		charsetList.add("ISO-8859-1");
		charsetList.add("ISO-8859-2");
		charsetList.add("ISO-8859-3");
		charsetList.add("ISO-8859-4");
		charsetList.add("ISO-8859-5");
		charsetList.add("ISO-8859-6");
		charsetList.add("ISO-8859-7");
		charsetList.add("ISO-8859-8");
		charsetList.add("ISO-8859-9");
		charsetList.add("ISO-8859-10");
		charsetList.add("ISO-8859-11");
		charsetList.add("ISO-8859-12");
		charsetList.add("ISO-8859-13");
		charsetList.add("ISO-8859-14");
		charsetList.add("ISO-8859-15");
		charsetList.add("ISO-8859-16");
		
		charsetList.add("windows-1250");
		charsetList.add("windows-1251");
		charsetList.add("windows-1252");
		charsetList.add("windows-1253");
		charsetList.add("windows-1254");
		charsetList.add("windows-1255");
		charsetList.add("windows-1256");
		charsetList.add("windows-1257");
		charsetList.add("windows-1258");
		
		RadioGroup charsetRadios = new RadioGroup(this);
		for(int i=0; i<charsetList.size(); i++)
		{
			RadioButton charsetRadio = new RadioButton(this);
			charsetRadio.setText(charsetList.get(i));
			// The names are compared as exact, case-sensitive text. If the book's charset is not
			// in the list, no button starts checked.
			if(charsetList.get(i).equals(bookMarkDetails.getCharset()))
				charsetRadio.setChecked(true);
			charsetRadios.addView(charsetRadio);
		}
		
		// The listener is attached after the first check is made, so that check does not reopen
		// the reader.
		charsetRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
    	        Intent readerIntent = new Intent();
    	        readerIntent.setAction("com.branerex.action.ReadTxt");
    	        // CLEAR_TOP sends the user back to an open reader rather than stacking a new one
    	        // above this screen.
    	        readerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle extras = new Bundle();
				// The group gives each button it holds an id, so the checked id leads back to the
				// button and its charset name.
				RadioButton radio = (RadioButton)findViewById(checkedId);
				bookMarkDetails.setCharset(radio.getText().toString());
				extras.putSerializable("bookMarkDetails", bookMarkDetails);
				readerIntent.putExtras(extras);
				startActivity(readerIntent);
            }
        });
		
        ScrollView scrollableView = (ScrollView) findViewById( R.id.charsetScrollView);
        // The group is created in code and put into the scroll view, so the long list can scroll.
        scrollableView.addView(charsetRadios);
        
	}


}
