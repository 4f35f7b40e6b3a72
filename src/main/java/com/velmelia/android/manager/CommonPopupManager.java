/*
 * Abstract base for popup helpers that stores the host Activity or Context, an optional view of
 * type T and a LayoutInflater taken from that host's system service; these constructors never
 * assign the popUp field, which is left to subclasses.
 */
package com.velmelia.android.manager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * @param <T> type of the view held by the popup manager
 */
public abstract class CommonPopupManager<T extends View> {

    /**
     * Set only by the Context constructors; the Activity constructors leave it null, and the
     * reverse holds for activity.
     */
    protected Context context;

    protected Activity activity;

    protected T view;

    protected PopupWindow popUp;

    protected LayoutInflater inflater;

    public CommonPopupManager(Activity activity) {
        this(activity, null);
    }

    public CommonPopupManager(Activity activity, T view) {
        this.activity = activity;
        this.view = view;
        inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    public CommonPopupManager(Context context) {
        this(context, null);
    }

    public CommonPopupManager(Context context, T view) {
        this.context = context;
        this.view = view;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
