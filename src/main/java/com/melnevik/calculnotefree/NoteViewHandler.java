package com.melnevik.calculnotefree;

import android.os.Handler;
import android.os.Message;

/**
 * Dismisses progressDialog, which must be set, then performs the page move stored in buttonHit and
 * redraws.
 */
class NoteViewHandler extends Handler {
	private final NoteView view;
	NoteViewHandler(final NoteView view) { this.view = view; }

	@Override
	public void handleMessage(Message msg) {
		NoteView noteView = view;
		noteView.progressDialog.dismiss();
		if (noteView.buttonHit == NoteView.constants.PREV_PAGE) {
			noteView.previousPage();
		} else if (noteView.buttonHit == NoteView.constants.NEXT_PAGE) {
			noteView.nextPage();
		} else if (noteView.buttonHit == NoteView.constants.ADD_PAGE) {
			noteView.addPage();
		}
		noteView.invalidate();
	}
}
