/*
 * Dialog button listener whose click tells the activity's drawing view to save and close.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final CalculAct activity;

    ConfirmDialogListener(CalculAct act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	activity.drawView.saveAndClose();
    }
}
