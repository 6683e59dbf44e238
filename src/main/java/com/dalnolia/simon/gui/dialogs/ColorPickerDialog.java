/*
 * Builds a grid of colour swatches in code, with no layout file. onCreate lays COLORS out in rows
 * of COLUMNS. The swatch equal to the initial colour gets a thicker outline. A tap passes that
 * swatch's colour to the listener and then dismisses the dialog.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Palette of colour swatches for the drawing screens; tapping one reports it through
 * OnColorChangedListener and closes the dialog. The current colour is outlined.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * With 16 colours, 4 columns give 4 full rows.
	 */
	private static final int COLUMNS = 4;
	private static final int[] COLORS = {
		Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
		Color.RED, 0xFF800000, 0xFFFF8000, Color.YELLOW,
		Color.GREEN, 0xFF008000, Color.CYAN, Color.BLUE,
		0xFF000080, Color.MAGENTA, 0xFF800080, 0xFF804000
	};

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Sizes are given in dp and converted to pixels. For example, at density 2 a swatch is 96
		// px with 8 px margins.
		float density = getContext().getResources().getDisplayMetrics().density;
		int size = (int) (48 * density);
		int margin = (int) (4 * density);

		LinearLayout grid = new LinearLayout(getContext());
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setPadding(margin, margin, margin, margin);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// A new row starts at every multiple of COLUMNS; index 0 creates the first row, so row
			// is never null when used below.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				grid.addView(row);
			}
			final int color = COLORS[i];
			GradientDrawable swatch = new GradientDrawable();
			swatch.setColor(color);
			// The match is exact on the full ARGB value, so a colour differing only in alpha gets
			// no highlight. The highlighted swatch gets a light-gray stroke as wide as the margin;
			// the others get a 1 px black stroke.
			swatch.setStroke(color == mInitialColor ? margin : 1, color == mInitialColor ? Color.LTGRAY : Color.BLACK);
			View view = new View(getContext());
			view.setBackground(swatch);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called before dismiss, so it receives the colour while the
					// dialog is still showing.
					mListener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			row.addView(view, params);
		}
		setContentView(grid);
	}
}
