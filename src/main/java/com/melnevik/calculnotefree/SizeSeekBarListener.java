/*
 * Keeps the pen-size seek bar, the size label and the active tool's width in step. It clamps the
 * size to 1..99 and writes it to the alt or main pen width or to the eraser width. Touch start and
 * stop toggle the drawing state's seeking flag and redraw the view.
 */
package com.melnevik.calculnotefree;

import android.widget.SeekBar;

class SizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final CalculAct activity;
	
	SizeSeekBarListener(CalculAct act) {
		activity = act;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
		activity.penSize = pos;

		// A position of 0 is stored as 1, and the bar is set back to 1.
		if (activity.penSize > 99) {
			activity.penSize = 99;
		} else if (activity.penSize < 1) {
			activity.penSize = 1;
			activity.penSeekBar.setProgress(1);
		}

		if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_PEN) {
			if (activity.drawView.state.penType == CalculAct.constants.PEN_TYPE_ALT) {
				activity.drawView.state.penWidthAlt = activity.penSize;
			} else {
				activity.drawView.state.penWidthMain = activity.penSize;
			}
		} else if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_ERASER) {
			activity.drawView.state.eraserWidth = activity.penSize;
		}

		// Pads the label to two digits: 7 shows as 07, 12 as 12.
		if (activity.penSize >= 10) {
			activity.penSizeText.setText(activity.penSize + "");
		} else {
			activity.penSizeText.setText("0" + activity.penSize);
		}	
		
		activity.drawView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		activity.drawView.state.seeking = true;
		activity.drawView.invalidate();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.drawView.state.seeking = false;
		activity.drawView.invalidate();
	}
}
