/*
 * Dialog button listener that keeps a reference to the activity; its click handler takes no
 * action.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final CalculAct activity;

    CancelDialogListener(CalculAct act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	}
}
