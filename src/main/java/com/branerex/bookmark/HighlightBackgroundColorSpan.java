/*
 * A background-colour highlight span that carries its ManualBookmark, so code finding the span can
 * reach that bookmark through HighlightSpan.
 */
package com.branerex.bookmark;

import android.text.style.BackgroundColorSpan;

public class HighlightBackgroundColorSpan extends BackgroundColorSpan implements HighlightSpan {

    private ManualBookmark manualBookmark;
    
    public HighlightBackgroundColorSpan(int color, ManualBookmark manualBookmark) {
        super(color);
        this.manualBookmark = manualBookmark;
    }
    
    @Override
    public ManualBookmark getManualBookmark() {
        return manualBookmark;
    }

}
