/*
 * Dialog click handler that deletes the selected note, toasts success or failure, then sets the
 * page view's state to 1 and redraws it.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener{
	final LoadClickListener owner;
	DeleteClickListener(LoadClickListener owner) {this.owner = owner;}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ten thumbnails per page: page 2, slot 3 gives index 23.
		String name = owner.activity.pageView.thumbPaths[owner.activity.pageView.selectedIndex+owner.activity.pageView.pageIndex*10];
		if (!owner.activity.pageView.deleteNote(name)) {
			owner.activity.showToast(R.string.fail_del,1);
		} else {
			owner.activity.showToast(R.string.success_del,1);
		}
		owner.activity.pageView.state = 1;
		owner.activity.pageView.invalidate();
	}
}
