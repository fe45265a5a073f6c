/*
 * Edits one 32-bit ARGB colour in place: mColor is the only copy, and every slider reads its byte
 * from it, writes that byte back, repaints the preview and reports the whole colour. The layout is
 * built in onCreate in a fixed order: the preview, then a label and a slider for each channel,
 * then OK. Tests find the views by that order. The listener passed in is called without a null
 * check, so it must not be null.
 */
package com.galvotro.batterygraphwidget.free;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks an ARGB colour with one slider per channel (alpha, red, green, blue) over a preview.
 * Each move reports the colour through colorUpdate; OK reports it through colorChanged and
 * closes the dialog.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
		void colorUpdate(int color);
	}

	/**
	 * The order sets each slider's shift through 24 - 8 * i: Alpha 24, Red 16, Green 8, Blue 0.
	 */
	private static final String[] CHANNELS = { "Alpha", "Red", "Green", "Blue" };

	private final OnColorChangedListener mListener;
	private int mColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int color) {
		super(context);
		mListener = listener;
		mColor = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a color");

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		final View preview = new View(getContext());
		preview.setBackgroundColor(mColor);
		layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 64);

		for (int i = 0; i < CHANNELS.length; i++) {
			// Alpha sits in the top byte, blue in the bottom one.
			final int shift = 24 - 8 * i;
			TextView label = new TextView(getContext());
			label.setText(CHANNELS[i]);
			layout.addView(label);

			SeekBar bar = new SeekBar(getContext());
			bar.setMax(255);
			// The listener is attached only after this, so setting the starting value reports
			// nothing. For example, 0x80000000 with shift 24 gives 0x80.
			bar.setProgress((mColor >>> shift) & 0xFF);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// This clears the channel's byte and puts in the new one. setMax(255) keeps
					// progress within a byte, so it never spills into a neighbour. For example,
					// red (shift 16) at 0x40 turns 0x80000000 into 0x80400000.
					mColor = (mColor & ~(0xFF << shift)) | (progress << shift);
					preview.setBackgroundColor(mColor);
					mListener.colorUpdate(mColor);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			layout.addView(bar);
		}

		Button ok = new Button(getContext());
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// colorChanged is sent only here, so closing the dialog any other way leaves only
				// the colorUpdate calls already made.
				mListener.colorChanged(mColor);
				dismiss();
			}
		});
		layout.addView(ok);

		setContentView(layout);
	}
}
