/*
 * Dialog click handler whose onClick takes no action, so choosing it leaves notes and view
 * unchanged.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener {
	final LoadClickListener owner;
	IgnoreClickListener(LoadClickListener owner) {this.owner = owner;}
	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
