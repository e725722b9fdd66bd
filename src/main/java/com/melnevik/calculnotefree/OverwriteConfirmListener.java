/*
 * Confirm button of the overwrite prompt: it reaches the activity through its ExportClickListener
 * and runs the export over the existing file.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {
    final ExportClickListener parent;

    OverwriteConfirmListener(ExportClickListener listener) {
        parent = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            parent.activity.exportFile();
    }
}
