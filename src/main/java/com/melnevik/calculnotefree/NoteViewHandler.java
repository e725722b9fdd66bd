/*
 * Dismisses the view's progress dialog, then goes to the previous, next or a newly added page
 * according to the button hit on touch-down, and redraws.
 */
package com.melnevik.calculnotefree;

import android.os.Handler;
import android.os.Message;

class NoteViewHandler extends Handler {
	private final NoteView view;
	NoteViewHandler(final NoteView view) { this.view = view; }

	@Override
	public void handleMessage(Message msg) {
		view.progressDialog.dismiss();
		if (view.buttonHit == NoteView.constants.PREV_PAGE) {
			view.previousPage();
		} else if (view.buttonHit == NoteView.constants.NEXT_PAGE) {
			view.nextPage();
		} else if (view.buttonHit == NoteView.constants.ADD_PAGE) {
			view.addPage();
		}
		view.invalidate();
	}
}
