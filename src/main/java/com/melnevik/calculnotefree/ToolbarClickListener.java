/*
 * Dispatches toolbar taps. Every button except the file button first closes an open menu, and then
 * the activity's exitTool is called before the tapped action runs. File toggles the menu, undo and
 * redo step through the stroke history, and pen and eraser pick a tool. Minus and plus change the
 * size by one within 1..99, writing it to the active width, the label and the seek bar the same
 * way SizeSeekBarListener does. An exception from an action shows the activity's warning dialog.
 */
package com.melnevik.calculnotefree;

import android.view.View;

class ToolbarClickListener implements View.OnClickListener {
    final CalculAct activity;

    ToolbarClickListener(CalculAct act) {
        activity = act;
    }
    
    @Override
    public void onClick(View v) {
		// The file button toggles the file menu itself; every other button first closes the
		// open menu.
		if (v.getId() != R.id.button_file) {
			if (activity.drawView.state.menuState == CalculAct.constants.menuOpen) {
				activity.drawView.closeMenu();
			}
		}
		
		// Called for every button, the file button included. It sits outside the try block, so an
		// exception here is not caught below.
		activity.exitTool();
		
    	try {
			switch (v.getId()) {
				case R.id.button_file:
					activity.switchMenu();
					activity.drawView.invalidate();
					break;
				case R.id.button_undo:
					activity.drawView.undo();
					activity.drawView.invalidate();
					break;
				case R.id.button_redo:
					activity.drawView.redo();
					activity.drawView.invalidate();
					break;
				case R.id.button_pen:
					activity.selectPen();
					activity.drawView.invalidate();
					break;
				case R.id.button_eraser:
					activity.selectEraser();
					activity.drawView.invalidate();
					break;
				// Stops at 1: from 1 nothing changes, and from 10 the size becomes 9 and the label
				// reads 09.
				case R.id.button_minus:
					if (activity.penSize > 1) {
						activity.penSize--;
						
						if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_PEN) {
							if (activity.drawView.state.penType == CalculAct.constants.PEN_TYPE_ALT) {
								activity.drawView.state.penWidthAlt = activity.penSize;
							} else {
								activity.drawView.state.penWidthMain = activity.penSize;
							}
						} else if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_ERASER) {
							activity.drawView.state.eraserWidth = activity.penSize;
						}

						if (activity.penSize >= 10) {
							activity.penSizeText.setText(activity.penSize + "");
						} else {
							activity.penSizeText.setText("0" + activity.penSize);
						}
						
						activity.penSeekBar.incrementProgressBy(-1);
					}
					break;
				case R.id.button_plus:
					// Stops at 99, the same ceiling the seek bar listener enforces.
					if (activity.penSize < 99) {
						activity.penSize++;
						
						if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_PEN) {
							if (activity.drawView.state.penType == CalculAct.constants.PEN_TYPE_ALT) {
								activity.drawView.state.penWidthAlt = activity.penSize;
							} else {
								activity.drawView.state.penWidthMain = activity.penSize;
							}
						} else if (activity.drawView.state.toolMode == CalculAct.constants.TOOL_ERASER) {
							activity.drawView.state.eraserWidth = activity.penSize;
						}
						
						if (activity.penSize >= 10) {
							activity.penSizeText.setText(activity.penSize + "");
						} else {
							activity.penSizeText.setText("0" + activity.penSize);
						}
						
						activity.penSeekBar.incrementProgressBy(1);
					}
					break;
			}
		} catch (Exception e) {
			activity.showWarningDialog();
		}		
	}
}
