package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener{
	final LoadClickListener owner;
	DeleteClickListener(LoadClickListener owner) {this.owner = owner;}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Index is selected plus ten per topPadding step: selected 3 with topPadding 2 reads entry
		// 23.
		String name = owner.activity.screen.backgroundX[owner.activity.screen.selected+owner.activity.screen.topPadding*10];
		if (!owner.activity.screen.deleteEntry(name)) {
			owner.activity.showMessage(R.string.fail_del,1);
		} else {
			owner.activity.showMessage(R.string.success_del,1);
		}
		// Runs after both outcomes, success or failure.
		owner.activity.screen.pageRight = 1;
		owner.activity.screen.invalidate();
	}
}
