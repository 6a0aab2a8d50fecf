/*
 * Maps each Item to the child at its ordinal, so the layout's children must come in PLAY, SOUND,
 * QUALITY, ENLARGE order. Selection and click handling are passed on to that child.
 */
package com.velnevel.iVMS.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of item buttons, one child per Item in declaration order. */
public class Toolbar extends LinearLayout {
	public enum Item {
		PLAY, SOUND, QUALITY, ENLARGE
	}

	public interface OnItemClickListener {
		void onItemClick(Item item);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public View getItemView(Item item) {
		return getChildAt(item.ordinal());
	}

	public boolean isSelected(Item item) {
		return getItemView(item).isSelected();
	}

	public void setSelected(Item item, boolean selected) {
		getItemView(item).setSelected(selected);
	}

	/**
	 * Replaces the click listener of all four item views. Each view passes its own Item to the one
	 * listener given here.
	 */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		for (final Item item : Item.values()) {
			getItemView(item).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onItemClick(item);
				}
			});
		}
	}
}
