/*
 * Draws a count as white bold text inside a pill-shaped badge whose size follows the text.
 * setStyle picks the text size and setNum picks the text; both ask for a new measure and a redraw.
 * onMeasure then takes the badge size from the current text size and text.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velnevel.iVMS.R;

/**
 * A round badge with a count in it. Style 0 is the small title bar badge, style 1 the menu row badge.
 */
public class NumberIndicatorsView extends View {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";

    public NumberIndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(getResources().getColor(R.color.main_badge));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        setStyle(0);
    }

    public void setStyle(int style) {
        float density = getResources().getDisplayMetrics().density;
        // 10 dp text for style 0, and 13 dp for any other value.
        textPaint.setTextSize((style == 0 ? 10 : 13) * density);
        requestLayout();
        invalidate();
    }

    public void setNum(int num) {
        // Counts above 99 show as 99+, and the same text becomes the content description.
        text = num > 99 ? "99+" : String.valueOf(num);
        setContentDescription(text);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored. Height is 1.6 × the text size. Width is the text
        // width plus 0.6 × height, but never less than the height, so a single digit gives a
        // circle. For example, text size 20 gives height 32, and a 40 px text gives width 59.
        int height = (int) (textPaint.getTextSize() * 1.6f);
        int width = Math.max(height, (int) (textPaint.measureText(text) + height * 0.6f));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(bounds, radius, radius, badgePaint);
        // A radius of half the height makes the ends fully round, and the baseline centres the
        // text vertically.
        float baseline = radius - (textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
