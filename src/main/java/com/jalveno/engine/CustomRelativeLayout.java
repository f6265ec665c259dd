/*
 * A RelativeLayout subclass with only the (Context, AttributeSet) constructor that the layout
 * inflater calls, so XML layouts can name it; it adds no behaviour of its own.
 */
package com.jalveno.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The game's overlay layout (game_layout's gameLayout): the GL view sits at its bottom, the input
 * field, banner and promo video on top of it.
 */
public class CustomRelativeLayout extends RelativeLayout {

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
