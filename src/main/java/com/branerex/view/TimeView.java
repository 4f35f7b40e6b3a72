/*
 * Shows the current time in a TextView, refreshed once a second by a Runnable that reposts itself
 * on a Handler bound to the thread that built the view. The pattern is read from the default
 * SharedPreferences under TIME_FORMAT and compiled into one static formatter shared by all
 * instances. persistTimeFormat saves a new pattern and rebuilds that formatter, so running clocks
 * switch on their next tick.
 */
package com.branerex.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branerex.BraneRexApplication;
import com.branerex.manager.TimeOptionsPopupManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeView extends TextView {

    /**
     * Built when the class loads, so the application context must be available by then. The
     * default kk:mm gives a 24-hour clock with hours 1 to 24.
     */
    public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(getTimeFormat());

    private Handler handler;
    private Runnable timeUpdateThread;


    public TimeView(Context context) {
        super(context);
        init();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        handler = new Handler();
        timeUpdateThread = new Runnable() {

            @Override
            public void run() {
                // Reposting before setText keeps the loop going. The first run comes from the post
                // in init, so the time appears without waiting a second.
                handler.postDelayed(timeUpdateThread, 1 * 1000);
                setText(DATE_FORMATTER.format(Calendar.getInstance().getTime()));
            }

        };

        handler.post(timeUpdateThread);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the one-second loop, which would otherwise keep this view and its context alive.
        handler.removeCallbacks(timeUpdateThread);
        super.onDetachedFromWindow();
    }

    public static String getTimeFormat() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
        return preferences.getString("TIME_FORMAT", "kk:mm");
    }

    public static void persistTimeFormat(TimeOptionsPopupManager.TimeFormat timeFormat) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BraneRexApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TIME_FORMAT", timeFormat.getFormat());
        editor.commit();

        // Reads the pattern back through getTimeFormat after the synchronous commit, so the
        // formatter matches what is stored.
        DATE_FORMATTER = new SimpleDateFormat(getTimeFormat());
    }
}
