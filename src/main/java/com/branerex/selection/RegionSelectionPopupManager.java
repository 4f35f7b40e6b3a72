/*
 * Shows a popup over a BookView text selection, with two draggable handles and an options panel
 * for copying, bookmarking with a highlight style and colour, translating, looking up a definition
 * and editing translation settings. popupWindow builds the whole view tree and wires its
 * listeners. The handle touch listeners rewrite startOffset and endOffset and report each change
 * through OnSelectionChangedListener. positionOptionsPanel places the panel from those offsets and
 * from the panel size measured in a global layout callback. Bookmark saves and deletes go out
 * through BookmarkChangeListener, and dismissPopup removes the selection span before closing the
 * popup.
 */
package com.branerex.selection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.appcompat.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.velmelia.android.Trace;
import com.velmelia.android.common.utils.CommonUtils;
import com.velmelia.android.manager.CommonPopupManager;
import com.branerex.BookActivity;
import com.branerex.bookmark.ManualBookmark;
import com.branerex.bookmark.ManualBookmark.HighlightStyle;
import com.branerex.listener.ButtonOnTouchListener;
import com.branerex.manager.ApplicationManager;
import com.branerex.manager.ExplanationPopupManager;
import com.branerex.misc.HideUnreadableCharacterTransformationMethod;
import com.branerex.perferences.PreferencesSpinner;
import com.branerex.perferences.BraneRexPreferences;
import com.branerex.view.BookView;

/**
 * Builds on CommonPopupManager and uses the activity, view, inflater and popUp members it
 * inherits; each popupWindow call replaces the panel views held in fields, so the private helpers
 * act on the most recently built popup.
 */
public class RegionSelectionPopupManager extends CommonPopupManager<BookView> {
    
    private static final String TAG = RegionSelectionPopupManager.class
            .getName();
    
    /**
     * Vertical distance kept between the panel and the selection, from CommonUtils.getPixel(100);
     * positionOptionsPanel uses it both above the start line and below the end line.
     */
    private static final int OPTIONS_PANEL_VERTICAL_GAP = CommonUtils
            .getPixel(100);
    
    /**
     * Current selection as text offsets into view.getText(); the handle drags keep startOffset no
     * greater than endOffset by swapping, which getSelectedText relies on for subSequence.
     */
    private int startOffset;
    private int endOffset;
    /**
     * Panel size measured in onGlobalLayout; both stay 0 until the first layout pass, so
     * positionOptionsPanel must not run before that callback.
     */
    private int optionsPanelWidth;
    private int optionsPanelHight;
    /**
     * Intrinsic size of the handle drawable; half the width is subtracted so a handle is centred
     * on its character's x position.
     */
    private int handlerWidth;
    private int handlerHight;
    private int adjustedHeight; // screen height not covered by the view
    private LinearLayout optionsPanel;
    private LinearLayout bookMarkEditLinearLayout;
    /**
     * Style and colour that a save will store; they start from the persisted defaults, are
     * overwritten by an existing bookmark and change with the radio buttons and colour picker.
     */
    private ManualBookmark.HighlightStyle selectedHighlightStyle = ManualBookmark.HighlightStyle.None;
    private int selectedHighlightColour;
    /**
     * Non-null only when the selection belongs to an existing bookmark; this switches the panel
     * into edit mode, shows the delete button and makes save update rather than add.
     */
    private ManualBookmark manualBookmark;
    private EditText bookMarkEditText;
    private LinearLayout settingsLinearLayout;
    
    /**
     * Reads the persisted style and its colour as defaults, and takes the uncovered screen height
     * from the view's height at the time of construction, not at show time.
     */
    public RegionSelectionPopupManager(Activity activity, BookView view) {
        super(activity, view);
        this.selectedHighlightStyle = ApplicationManager.getHighlightStyle();
        this.selectedHighlightColour = ApplicationManager.getHighlightColour(selectedHighlightStyle);
        this.adjustedHeight = CommonUtils.getScreenHeight() - view.getHeight();
    }
    
    /**
     * Builds and shows the popup for one selection and returns it. The selection offsets and
     * handle positions are read first, then the panel is inflated and its buttons are wired, then
     * the handles are created, and finally the popup is shown at the view's size.
     */
    public PopupWindow popupWindow(
            SelectionRegion selectionRegion,
            final OnSelectionChangedListener listener,
            final BookmarkChangeListener onAddBookmarkListener) {
        
        this.startOffset = selectionRegion.getStart();
        this.endOffset = selectionRegion.getEnd();
        
        // Screen positions of both ends, used only for the first placement of the two handles;
        // later placement is recomputed from the offsets.
        int startX = (int) view.getXByOffset(startOffset);
        int startY = view.getYByOffset(startOffset);
        int endX = (int) view.getXByOffset(endOffset);
        int endY = view.getYByOffset(endOffset);
        
        manualBookmark = selectionRegion.getManualBookmark();
        // An existing bookmark's own style and colour override the persisted defaults before the
        // radio buttons are checked further down.
        if (manualBookmark != null) {
            selectedHighlightStyle = manualBookmark.getHighlightStyle();
            selectedHighlightColour = manualBookmark.getHighlightColour();
        }
        
        final RelativeLayout layout = new RelativeLayout(activity);
        
        optionsPanel = (LinearLayout) inflater.inflate(
                R.layout.selection_options, null, true);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = -250;
        layoutParams.rightMargin = -250;
        optionsPanel.setLayoutParams(layoutParams);
        
        // The panel has no size until it is laid out, so its width and height are captured in a
        // global layout callback instead of being read here.
        ViewTreeObserver viewTreeObserver = optionsPanel.getViewTreeObserver();
        
        viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                // Width and height are stored first because positionOptionsPanel reads them for
                // centring and clamping.
                optionsPanelWidth = optionsPanel.getWidth();
                optionsPanelHight = optionsPanel.getHeight();
                
                // When editing a bookmark, the panel opens already expanded to full width with the
                // editor filled in and the cursor placed at the end of the text.
                if (manualBookmark != null) {
                    bookMarkEditLinearLayout.setVisibility(View.VISIBLE);
                    optionsPanel.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    
                    bookMarkEditText.setText(manualBookmark.getDescription());
                    bookMarkEditText.setSelection(bookMarkEditText.getText().length());
                } else {
                    positionOptionsPanel();
                }
                
                // The listener is removed only once a non-zero width has been measured, so it
                // keeps firing and repositioning until the panel really has a size.
                if (optionsPanelWidth > 0)
                    optionsPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            
        });
        
        layout.addView(optionsPanel);
        // A no-op click listener makes the panel consume its own clicks, so taps on empty parts of
        // the panel do not reach the layout's click listener, which dismisses the popup.
        optionsPanel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // do nothing
            }
            
        });
        
        Button copyButton = (Button) layout.findViewById(R.id.copyButton);
        copyButton.setOnTouchListener(new ButtonOnTouchListener());
        copyButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Collapses any open sub-panel and hides the keyboard before copying, so the panel
                // returns to its compact form.
                restoreAndPostionOptionsPanel();
                CommonUtils.copyText(getSelectedText());
            }
        });
        
        // Must be looked up before updateHighlightStyleButtons runs below, because that method
        // finds the radio buttons through this layout.
        bookMarkEditLinearLayout = (LinearLayout) layout
                .findViewById(R.id.bookMarkEditLinearLayout);
        
        bookMarkEditText = (EditText) layout.findViewById(R.id.bookMarkEditText);
        
        // The same instance is used by the save button, which reads its text as the bookmark
        // description.
        bookMarkEditText.setTransformationMethod(new HideUnreadableCharacterTransformationMethod());
        bookMarkEditText.addTextChangedListener(new TextWatcher() {

            View maximumTextInfoTextView;
            
            {
                // Runs in the anonymous class's instance initializer, so the info view is looked
                // up once when the watcher is created.
                maximumTextInfoTextView = layout.findViewById(R.id.maximumTextInfoTextView);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                Trace.d(TAG, "onTextChanged: " + s.length());
                
                // maximum bookmark text length reached
                if (s.length() == 200) {
                    maximumTextInfoTextView.setVisibility(View.VISIBLE);
                } else {
                    maximumTextInfoTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
            
        });
        
        Button bookMarkButton = (Button) layout.findViewById(R.id.bookMarkButton);
        bookMarkButton.setOnTouchListener(new ButtonOnTouchListener());
        bookMarkButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // restoreAndPostionOptionsPanel sets compact layout params, so the full-width
                // params set next must come after it or they would be overwritten.
                restoreAndPostionOptionsPanel();
                
                LayoutParams layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                optionsPanel.setLayoutParams(layoutParams);
                bookMarkEditLinearLayout.setVisibility(View.VISIBLE);
                
                // Prefills the description with the currently selected span, which is the range
                // between startOffset and endOffset after any handle drags.
                bookMarkEditText.setText(view.getText().subSequence(startOffset, endOffset).toString());
                bookMarkEditText.setSelection(bookMarkEditText.getText().length());
            }
        });
        
        // The two radio groups act as one choice: background colours in the first group, and none,
        // underline and the strike style in the second.
        final RadioGroup highlightStyle1RadioGroup = (RadioGroup) layout
                .findViewById(R.id.highlightStyle1RadioGroup);
        
        updateHighlightStyleButtons();
        
        final RadioGroup highlightStyle2RadioGroup = (RadioGroup) layout
                .findViewById(R.id.highlightStyle2RadioGroup);
        
        // Initial checks are made before the change listeners are attached below, so they mark the
        // current style without running the listeners; an enum value with no case here throws.
        switch(selectedHighlightStyle) {
            case None:
                highlightStyle2RadioGroup.check(R.id.noneRadioButton);
                break;
            case BgColour1:
                highlightStyle1RadioGroup.check(R.id.bgColour1RadioButton);
                break;
            case BgColour2:
                highlightStyle1RadioGroup.check(R.id.bgColour2RadioButton);
                break;
            case BgColour3:
                highlightStyle1RadioGroup.check(R.id.bgColour3RadioButton);
                break;
            case Underline:
                highlightStyle2RadioGroup.check(R.id.underlineRadioButton);
                break;
            case Skthrough:
                highlightStyle2RadioGroup.check(R.id.strikethroughRadioButton);
                break;
            default:
                throw new IllegalStateException("Highlight style not found.");
        }
        
        // Picking a background colour sets the style and its persisted colour, then clears the
        // other group with check(-1).
        highlightStyle1RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) group.findViewById(checkedId);
                // Ignores a callback for a button that reports itself unchecked. When the other
                // group clears this one, the checked id is -1, which matches no case, so the
                // current selection is left unchanged.
                if (rd != null && rd.isChecked() == false) return;
                
                switch(group.getCheckedRadioButtonId()) {
                    case R.id.bgColour1RadioButton:
                        selectedHighlightStyle = HighlightStyle.BgColour1;
                        selectedHighlightColour = ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour1);
                        highlightStyle2RadioGroup.check(-1);
                        break;
                    case R.id.bgColour2RadioButton:
                        selectedHighlightStyle = HighlightStyle.BgColour2;
                        selectedHighlightColour = ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour2);
                        highlightStyle2RadioGroup.check(-1);
                        break;
                    case R.id.bgColour3RadioButton:
                        selectedHighlightStyle = HighlightStyle.BgColour3;
                        selectedHighlightColour = ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour3);
                        highlightStyle2RadioGroup.check(-1);
                        break;
                }
            }
        });
        
        // Mirror of the first group's listener; choosing none changes only the style and leaves
        // selectedHighlightColour at its previous value.
        highlightStyle2RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rd = (RadioButton) group.findViewById(checkedId);
                if (rd != null && rd.isChecked() == false) return;
                
                switch(group.getCheckedRadioButtonId()) {
                    case R.id.underlineRadioButton:
                        selectedHighlightStyle = HighlightStyle.Underline;
                        selectedHighlightColour = ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.Underline);
                        highlightStyle1RadioGroup.check(-1);
                        break;
                    case R.id.strikethroughRadioButton:
                        selectedHighlightStyle = HighlightStyle.Skthrough;
                        selectedHighlightColour = ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.Skthrough);
                        highlightStyle1RadioGroup.check(-1);
                        break;
                    case R.id.noneRadioButton:
                        selectedHighlightStyle = HighlightStyle.None;
                        highlightStyle1RadioGroup.check(-1);
                        break;
                }
            }
        });
        
        Button highlightSettingsButton = (Button) layout.findViewById(R.id.highlightSettingsButton);
        highlightSettingsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The picker opens for the style selected at click time; each colour change
                // updates selectedHighlightColour at once, whether or not it is later confirmed.
                HighlightColorPickerDialog colorPickerDialog = new HighlightColorPickerDialog(activity, selectedHighlightStyle);
                colorPickerDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                colorPickerDialog.getWindow().setGravity(Gravity.CENTER);
                
                colorPickerDialog.setOnColorChangedListener(new HighlightColorPickerDialog.OnColorChangedListener() {
                    
                    @Override
                    public void onColorChanged(int color) {
                        Trace.d(TAG, "Color: " + Integer.toHexString(color));
                        selectedHighlightColour = color;
                    }
                    
                });
                
                colorPickerDialog.setOnColorChangeConfirmedListener(new HighlightColorPickerDialog.OnColorChangeConfirmedListener() {

                    @Override
                    public void onColorConfirmed(HighlightStyle highlightStyle) {
                        // On confirmation the radio button text colours are refreshed from
                        // ApplicationManager, so they show the persisted colour for each style.
                        updateHighlightStyleButtons();
                    }
                    
                });
                
                colorPickerDialog.show();
            }
        });
        
        
        Button saveBookmarkButton = (Button) layout.findViewById(R.id.saveBookmarkButton);
        saveBookmarkButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The chosen style is persisted as the new default even when the empty-text check
                // below stops the save.
                ApplicationManager.persistHighlightStyle(selectedHighlightStyle);
                
                String bookmarkText = RegionSelectionPopupManager.this.bookMarkEditText.getText().toString();
                // An empty description saves nothing and leaves the popup open.
                if (bookmarkText.length() == 0) {
                    Trace.d(TAG, "bookmarkText: " + bookmarkText.length());
                    return;
                }
                
                // A new selection is sent as text, offsets, colour and style to onAddBookmark; an
                // existing bookmark is changed in place and passed to onUpdateBookmark.
                if (manualBookmark == null) {
                    onAddBookmarkListener.onAddBookmark(
                            RegionSelectionPopupManager.this.bookMarkEditText.getText().toString(),
                            startOffset, endOffset, selectedHighlightColour, selectedHighlightStyle);
                } else {
                    manualBookmark.setDescription(RegionSelectionPopupManager.this.bookMarkEditText.getText().toString());
                    manualBookmark.setHighlightColour(selectedHighlightColour);
                    manualBookmark.setHighlightStyle(selectedHighlightStyle);
                    onAddBookmarkListener.onUpdateBookmark(manualBookmark);
                }
                
                dismissPopup();
            }
        });
        
        Button deleteBookmarkButton = (Button) layout.findViewById(R.id.deleteBookmarkButton);
        deleteBookmarkButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Reachable only for an existing bookmark, because the button is hidden below when
                // manualBookmark is null.
                onAddBookmarkListener.onDeleteBookmark(manualBookmark);
                dismissPopup();
            }
        });
        
        if (manualBookmark == null) {
            // INVISIBLE rather than GONE keeps the button's space, so the other bookmark buttons
            // stay where they are.
            deleteBookmarkButton.setVisibility(View.INVISIBLE);
        }
        
        Button cancelBookmarkButton = (Button) layout.findViewById(R.id.cancelBookmarkButton);
        // Cancel collapses the editor back to the compact panel without dismissing the popup.
        cancelBookmarkButton.setOnClickListener(onCancelOrCloseClickListener);
        
        Button translateButton = (Button) layout.findViewById(R.id.translateButton);
        translateButton.setOnTouchListener(new ButtonOnTouchListener());
        translateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                restoreAndPostionOptionsPanel();
                
                // Source and target language codes come from ApplicationManager and are put
                // unencoded into the query; only the selected text is passed through Uri.encode.
                String sl = ApplicationManager.getGoogleTranslateFromLanguage();
                String tl = ApplicationManager.getGoogleTranslateToLanguage();
                Uri uriUrl = Uri.parse("http://translate.google.com/m/translate?sl=" + sl + "&tl=" + tl + "&twu=1&q=" + 
                        Uri.encode(getSelectedText().toString().replace((char) 65532, (char) 65279).trim())); // 0xfffc -> 0xfeff
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
            }
        });
        
        Button definitionButton = (Button) layout.findViewById(R.id.definitionButton);
        definitionButton.setOnTouchListener(new ButtonOnTouchListener());
        definitionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Hands the trimmed selection and the y position of its start to a new explanation
                // popup, then closes this popup, which also removes the selection span.
                new ExplanationPopupManager(activity, view).popupWindow
                (
                        getSelectedText().toString().trim(),
                        view.getYByOffset(startOffset)
                );
                
                dismissPopup();
            }
        });
        
        settingsLinearLayout = (LinearLayout) layout.findViewById(R.id.settingsLinearLayout);
        
        Button settingsButton = (Button) layout.findViewById(R.id.settingsButton);
        settingsButton.setOnTouchListener(new ButtonOnTouchListener());
        settingsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opens the activity's options menu and also expands the settings section of the
                // panel.
                activity.openOptionsMenu();
                
                restoreAndPostionOptionsPanel();
                
                // Same ordering as the bookmark button: the full-width params are applied after
                // the restore call, which resets them.
                LayoutParams layoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                optionsPanel.setLayoutParams(layoutParams);
                settingsLinearLayout.setVisibility(View.VISIBLE);
                
                // Google translate from settings
                PreferencesSpinner translateFromSpinner = (PreferencesSpinner) layout.findViewById(R.id.translateFromSpinner);
                // The spinners are filled only once per popup, because a configured spinner no
                // longer returns null entry values, so later clicks skip this block.
                if (translateFromSpinner.getEntryValues() == null) {
                    
                    // Entries and values are parallel arrays indexed by i; an enum constant named
                    // A_B, for example, shows as "A B" and stores its getCode() value.
                    String[] translateFromEntries = new String[GoogleTranslateFromLanguage.values().length];
                    String[] translateFromValues = new String[GoogleTranslateFromLanguage.values().length];
                    
                    int i = 0;
                    
                    for (GoogleTranslateFromLanguage language : GoogleTranslateFromLanguage.values()) {
                        translateFromEntries[i] = language.name().replace("_", " ");
                        translateFromValues[i] = language.getCode();
                        
                        i++;
                    }
                    
                    // Binds the spinner to the named preference key with its default; the
                    // translate button reads these choices through ApplicationManager.
                    translateFromSpinner.configure(
                            translateFromEntries, translateFromValues,
                            "GOOGLE_TRANSLATE_FROM_LANGUAGE",
                            BraneRexPreferences.DEFAULT_GOOGLE_TRANSLATE_FROM_LANGUAGE
                    );
                    
                    // Google translate to settings
                    PreferencesSpinner translateToSpinner = (PreferencesSpinner) layout.findViewById(R.id.translateToSpinner);
                    
                    String[] translateToEntries = new String[GoogleTranslateToLanguage.values().length];
                    String[] translateToValues = new String[GoogleTranslateToLanguage.values().length];
                    
                    i = 0;
                    
                    for (GoogleTranslateToLanguage language : GoogleTranslateToLanguage.values()) {
                        translateToEntries[i] = language.name().replace("_", " ");
                        translateToValues[i] = language.getCode();
                        
                        i++;
                    }
                    
                    translateToSpinner.configure(
                            translateToEntries, translateToValues,
                            "GOOGLE_TRANSLATE_TO_LANGUAGE",
                            BraneRexPreferences.DEFAULT_GOOGLE_TRANSLATE_TO_LANGUAGE
                    );
                }
            }
        });
        
        final ImageView startHandler = new ImageView(activity);
        startHandler.setImageResource(R.drawable.handler);
        
        // Measured from the drawable before it is laid out; both handles use the same drawable, so
        // these values serve both.
        handlerWidth = startHandler.getDrawable().getIntrinsicWidth();
        handlerHight = startHandler.getDrawable().getIntrinsicHeight();
        LayoutParams startHandlerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // For example, with a handle 40 wide and startX 120, the left margin is 100, which centres
        // the handle on the character.
        startHandlerParams.leftMargin = startX - handlerWidth / 2;
        startHandlerParams.topMargin = startY;
        startHandlerParams.bottomMargin = -250;
        startHandlerParams.rightMargin = -250;
        startHandler.setLayoutParams(startHandlerParams);
        layout.addView(startHandler);
        
        final ImageView endHandler = new ImageView(activity);
        endHandler.setImageResource(R.drawable.handler);
        LayoutParams endHandlerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        endHandlerParams.leftMargin = endX - handlerWidth / 2;
        endHandlerParams.topMargin = endY;
        endHandlerParams.bottomMargin = -250;
        endHandlerParams.rightMargin = -250;
        endHandler.setLayoutParams(endHandlerParams);
        layout.addView(endHandler);
        
        // Dragging the start handle: on down the panel is hidden, on move the handle follows the
        // finger and the selection is recomputed, and on up the handle snaps to a character and
        // the panel returns.
        startHandler.setOnTouchListener(new View.OnTouchListener() {
            
            // State kept between events of a gesture; startHandlerOffset also persists across
            // gestures, so after the first drag a plain tap re-snaps to the last dragged offset.
            int clickDistanceY;
            LayoutParams layoutParams;
            
            int startHandlerOffset = -1;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        layoutParams = (LayoutParams) startHandler.getLayoutParams();
                        // Remembers how far below the handle's top the finger touched, so the
                        // handle does not jump vertically. For example, a touch at raw y 500 on a
                        // handle at top 420 gives 80, and a move to 560 puts the top at 480.
                        clickDistanceY = (int) event.getRawY()
                                - layoutParams.topMargin;
                        
                        optionsPanel.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        // startHandlerOffset stays -1 if no move happened, so a plain tap leaves the handle
                        // where it is. After a drag the handle snaps to the exact character
                        // position of the last offset.
                        if (startHandlerOffset >= 0) {
                            layoutParams.leftMargin = (int) view.getXByOffset(startHandlerOffset);
                            layoutParams.leftMargin -= handlerWidth / 2;
                            layoutParams.topMargin = view.getYByOffset(startHandlerOffset);
                            startHandler.setLayoutParams(layoutParams);
                        }
                        
                        restoreAndPostionOptionsPanel();
                        optionsPanel.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The handle is centred horizontally on the finger; its offset is found
                        // from the raw finger x and the handle's top, not the finger's y.
                        layoutParams.leftMargin = (int) event.getRawX() - handlerWidth / 2;
                        layoutParams.topMargin = (int) event.getRawY() - clickDistanceY;
                        startHandler.setLayoutParams(layoutParams);
                        
                        startHandlerOffset = view.getOffset(event.getRawX(),
                                layoutParams.topMargin);
                        
                        LayoutParams endHandlerParams = (LayoutParams) endHandler
                                .getLayoutParams();
                        
                        // The other handle's offset is recovered from its margins by adding back
                        // half the handle width, which reverses how it was placed.
                        int endHandlerOffset = view.getOffset(endHandlerParams.leftMargin
                                + handlerWidth / 2, endHandlerParams.topMargin);
                        
                        // The guard keeps charAt(endHandlerOffset - 1) from reading before the start of the
                        // text.
                        if (endHandlerOffset > 0)
                            Trace.d(TAG, "raw endHandlerOffset: " + endHandlerOffset + ", charAt: "
                                    + view.getText().charAt(endHandlerOffset - 1)
                                    + ", handlerWidth: " + handlerWidth
                                    + ", endHandlerParams.leftMargin: "
                                    + endHandlerParams.leftMargin + ", event.getRawX(): "
                                    + event.getRawX());
                        
                        // Equal offsets change nothing, so a drag never reports an empty
                        // selection. When the handles cross the offsets are swapped, for example
                        // start 30 with end 10 becomes 10 to 30, so the listener always gets start
                        // before end.
                        if (endHandlerOffset != startHandlerOffset) {
                            if (endHandlerOffset > startHandlerOffset) {
                                RegionSelectionPopupManager.this.startOffset = startHandlerOffset;
                                RegionSelectionPopupManager.this.endOffset = endHandlerOffset;
                            } else {
                                RegionSelectionPopupManager.this.startOffset = endHandlerOffset;
                                RegionSelectionPopupManager.this.endOffset = startHandlerOffset;
                            }
                            listener.onSelectionChanged(
                                    RegionSelectionPopupManager.this.startOffset,
                                    RegionSelectionPopupManager.this.endOffset);
                        }
                        break;
                }
                return true;
            }
        });
        
        // Same drag logic as the start handle with the roles reversed; the dragged offset is taken
        // from the finger and the start offset from the start handle's margins.
        endHandler.setOnTouchListener(new View.OnTouchListener() {
            
            int clickDistanceY;
            LayoutParams layoutParams;
            
            int endHandlerOffset = -1;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        layoutParams = (LayoutParams) endHandler.getLayoutParams();
                        clickDistanceY = (int) event.getRawY()
                                - layoutParams.topMargin;
                        
                        optionsPanel.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (endHandlerOffset >= 0) {
                            // Snaps the end handle to the exact position of its last dragged
                            // offset, centred by half the handle width.
                            layoutParams.leftMargin = (int) view.getXByOffset(endHandlerOffset);
                            layoutParams.leftMargin -= handlerWidth / 2;
                            layoutParams.topMargin = view.getYByOffset(endHandlerOffset);
                            Trace.i(TAG, "endHandler topMargin: " + layoutParams.topMargin);
                            endHandler.setLayoutParams(layoutParams);
                        }
                        
                        restoreAndPostionOptionsPanel();
                        optionsPanel.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        layoutParams.leftMargin = (int) event.getRawX() - handlerWidth / 2;
                        layoutParams.topMargin = (int) event.getRawY() - clickDistanceY;
                        endHandler.setLayoutParams(layoutParams);
                        
                        endHandlerOffset = view.getOffset(event.getRawX(),
                                layoutParams.topMargin);
                        
                        LayoutParams startHandlerParams = (LayoutParams) startHandler
                                .getLayoutParams();
                        
                        int startHandlerOffset = view.getOffset(startHandlerParams.leftMargin
                                + handlerWidth / 2, startHandlerParams.topMargin);
                        
                        // Uses the same ordering and swap rule as the start handle, so either
                        // handle can be dragged past the other.
                        if (endHandlerOffset != startHandlerOffset) {
                            if (endHandlerOffset > startHandlerOffset) {
                                RegionSelectionPopupManager.this.startOffset = startHandlerOffset;
                                RegionSelectionPopupManager.this.endOffset = endHandlerOffset;
                            } else {
                                RegionSelectionPopupManager.this.startOffset = endHandlerOffset;
                                RegionSelectionPopupManager.this.endOffset = startHandlerOffset;
                            }
                            listener.onSelectionChanged(
                                    RegionSelectionPopupManager.this.startOffset,
                                    RegionSelectionPopupManager.this.endOffset);
                        }
                        break;
                }
                return true;
            }
        });
        
        // Taps on the layout outside the panel and handles dismiss the whole popup.
        layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });
        
        // Keeps the panel drawn above the handles, which were added to the layout after it.
        optionsPanel.bringToFront();

        // The popup has the view's size and is focusable, so the bookmark editor can take keyboard
        // input.
        popUp = new PopupWindow(layout, view.getWidth(), view.getHeight(), true);
        // A background drawable is set so the popup reacts to outside touches as set on the next
        // line.
        popUp.setBackgroundDrawable(new BitmapDrawable((Resources) null));
        popUp.setOutsideTouchable(true);
        // Shifted down by the screen height the view does not cover; for example, with a screen
        // 1920 high and a view 1800 high the popup starts at y 120.
        popUp.showAtLocation(layout, Gravity.NO_GRAVITY, 0, adjustedHeight);
        
        return popUp;
    }
    
    /**
     * Depends on startOffset not being greater than endOffset, which the handle listeners keep by
     * swapping.
     */
    private CharSequence getSelectedText() {
        return view.getText().subSequence(startOffset, endOffset);
    }
    
    /**
     * Places the compact panel centred over the selection and kept inside the view; when the view
     * is not wider than the panel, the panel width is limited to the view width.
     */
    private void positionOptionsPanel() {
        LayoutParams layoutParams;
        if (this.view.getWidth() > this.optionsPanelWidth) {
            layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LayoutParams(this.view.getWidth(),
                    LayoutParams.WRAP_CONTENT);
        }
        
        int startX = (int) this.view.getXByOffset(this.startOffset);
        // Centre between the two ends minus half the panel width, then clamped to the view. For
        // example, with a view 1000 wide, a panel 400 wide and ends at 900 and 980, 940 - 200
        // gives 740, which is clamped to 600.
        int leftMargin = startX + ((int) this.view.getXByOffset(this.endOffset) - startX) / 2 - this.optionsPanelWidth / 2;
        if (leftMargin > this.view.getWidth() - this.optionsPanelWidth)
            leftMargin = this.view.getWidth() - this.optionsPanelWidth;
        if (leftMargin < 0)
            leftMargin = 0;
        layoutParams.leftMargin = leftMargin;

        int endY = this.view.getYByOffset(this.endOffset);
        int startY = this.view.getYByOffset(this.startOffset);
        
        // The panel goes above the first selected line by default.
        int topMargin = startY - OPTIONS_PANEL_VERTICAL_GAP;
        
        // If it does not fit above, it goes below the end line when there is room under it;
        // otherwise it is centred vertically between the start and end lines.
        if (topMargin < 0) {
            if (endY < this.view.getHeight() - OPTIONS_PANEL_VERTICAL_GAP - this.optionsPanelHight / 2) {
                // below the bottom of region
                topMargin = endY + OPTIONS_PANEL_VERTICAL_GAP - optionsPanelHight + handlerHight / 2;
            } else {
                // half way down the background area
                topMargin = startY + (endY - startY) / 2 - this.optionsPanelHight / 2;
            }
        }
        
        layoutParams.topMargin = topMargin;
        
        layoutParams.bottomMargin = -250;
        layoutParams.rightMargin = -250;
        
        Trace.i(TAG, "positionOptionsPanel, leftMargin: " + layoutParams.leftMargin
                + ", topMargin: " + layoutParams.topMargin
                + ", height: " + this.optionsPanelHight);
        
        this.optionsPanel.setLayoutParams(layoutParams);
    }
    
    /**
     * Shared reset used before most actions: it hides the bookmark editor and settings, places the
     * compact panel again and closes the soft keyboard through the editor's window token.
     */
    private void restoreAndPostionOptionsPanel() {
        bookMarkEditLinearLayout.setVisibility(View.GONE);
        this.settingsLinearLayout.setVisibility(View.GONE);
        
        positionOptionsPanel();
        
        InputMethodManager inputMethodManager =
                (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.
            hideSoftInputFromWindow(bookMarkEditText.getWindowToken(), 0);
    }
    
    /**
     * Colours each style button's text with its persisted highlight colour; the radio buttons are
     * looked up inside the bookmark edit layout, so that field must already be set.
     */
    private void updateHighlightStyleButtons() {
        ((RadioButton) bookMarkEditLinearLayout.findViewById(R.id.bgColour1RadioButton))
                .setTextColor(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour1));
        ((RadioButton) bookMarkEditLinearLayout.findViewById(R.id.bgColour2RadioButton))
                .setTextColor(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour2));
        ((RadioButton) bookMarkEditLinearLayout.findViewById(R.id.bgColour3RadioButton))
                .setTextColor(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.BgColour3));
        
        ((RadioButton) bookMarkEditLinearLayout.findViewById(R.id.underlineRadioButton))
                .setTextColor(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.Underline));
        ((RadioButton) bookMarkEditLinearLayout.findViewById(R.id.strikethroughRadioButton))
                .setTextColor(ApplicationManager.getHighlightColour(ManualBookmark.HighlightStyle.Skthrough));
    }
    
    /**
     * Removes the selection span from the book text before closing, so the highlight does not stay
     * behind after the popup is gone.
     */
    private void dismissPopup() {
        view.getText().removeSpan(BookActivity.SELECTED_REGION_SPAN);
        popUp.dismiss();
    }
    
    /**
     * Receives each handle move that changes the ordered selection, always with startOffset less
     * than endOffset.
     */
    public interface OnSelectionChangedListener {
        public void onSelectionChanged(int startOffset, int endOffset);
    }
    
    /**
     * Initialised as an instance field, so it exists before popupWindow attaches it to the cancel
     * button.
     */
    private OnClickListener onCancelOrCloseClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            restoreAndPostionOptionsPanel();
        }
    };
    
    /**
     * Owner of bookmark storage; the popup calls exactly one of these methods per save or delete
     * and then dismisses itself.
     */
    public interface BookmarkChangeListener {
        public boolean onAddBookmark(String text, int start, int end, int highlightColour, HighlightStyle highlightStyle);
        public boolean onUpdateBookmark(ManualBookmark manualBookmark);
        public boolean onDeleteBookmark(ManualBookmark manualBookmark);
    }
    
}
