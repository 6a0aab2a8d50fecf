/*
 * An ImageView that draws its content description as a centred, shadowed label over its image,
 * shrinking the text so it fits the inner width.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image button that writes its content description over its image; dimmed while disabled. */
public class LabelImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// This runs on every drawable state change, so the image alpha follows the enabled state:
		// 255 when enabled, 80 when not.
		setImageAlpha(isEnabled() ? 255 : 80);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getContentDescription() == null)
			return;
		String word = getContentDescription().toString();
		// Leaves 1 px free on each side inside the padding.
		float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2;
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		// The text starts at 12 sp and only ever shrinks. With 80 px free and a word 100 px wide,
		// the size becomes 0.8 × 12 sp, while a narrower word keeps 12 sp.
		paint.setTextSize(Math.min(1f, width / paint.measureText(word)) * paint.getTextSize());
		paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
		// The baseline is chosen so that the middle of the glyphs sits at the view's vertical
		// centre.
		canvas.drawText(word, getPaddingLeft() + 1 + width / 2,
				(getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}
}
