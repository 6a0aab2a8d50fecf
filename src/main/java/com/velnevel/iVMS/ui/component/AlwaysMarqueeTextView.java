/*
 * A TextView held to one line that scrolls its text as an endless marquee.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text that scrolls when too long, even without focus.
 */
public class AlwaysMarqueeTextView extends TextView {

    public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever.
        setMarqueeRepeatLimit(-1);
    }

    /**
     * A TextView only runs its marquee while focused, so always reporting focus keeps the text
     * scrolling.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
