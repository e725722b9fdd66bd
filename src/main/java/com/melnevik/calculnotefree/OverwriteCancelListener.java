/*
 * Cancel button of the overwrite prompt; its click does nothing, so no export runs and the
 * existing file stays.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class OverwriteCancelListener implements DialogInterface.OnClickListener {
    final ExportClickListener parent;

    OverwriteCancelListener(ExportClickListener listener) {
        parent = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    }
}
