/*
 * Ends the drawing view's current gesture when a hover pointer enters or leaves the view.
 * Returning false leaves the event unconsumed for other handlers.
 */
package com.melnevik.calculnotefree;

import android.view.MotionEvent;
import android.view.View;

class HoverListener implements View.OnHoverListener {
    final CalculAct activity;

    HoverListener(CalculAct act) {
        activity = act;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
	   	switch(event.getAction()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				activity.drawView.finishGesture();
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				activity.drawView.finishGesture();
				break;
		}
		
		return false;
    }
}
