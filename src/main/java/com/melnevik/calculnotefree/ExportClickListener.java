/*
 * Handles the export dialog's confirm button. It takes the typed file name and rejects an empty
 * one with a message; otherwise it creates the export folder when external storage is mounted. It
 * then reads the chosen format from the dialog view. For an existing .pdf or .png file it asks
 * first, handing the answer to OverwriteConfirmListener or OverwriteCancelListener; a new file is
 * exported at once.
 */
package com.melnevik.calculnotefree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;

class ExportClickListener implements DialogInterface.OnClickListener {
    final CalculAct activity;
    private final View anchorView;
    private final EditText filenameField;

    ExportClickListener(CalculAct act, EditText text, View view) {
        activity = act;
        filenameField = text;
        anchorView = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	activity.fileName = filenameField.getText().toString();
		
		if (activity.fileName.equals("")) {
			activity.showMessage("Sorry, Invalid filename.", 1);
		} else {
			File dir = null;
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + CalculAct.constants.exportPath;
		
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dir = new File(path);
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}				
			}
			
			activity.readExportChoice(anchorView);
			File exportFile;
			
			// An exportType of 2 gives a .pdf name; any other value gives .png.
			if (activity.exportType == 2) {
				exportFile = new File(dir, activity.fileName + ".pdf"); 
			} else {
				exportFile = new File(dir, activity.fileName + ".png"); 
			}

			if (exportFile.exists()) {
				AlertDialog.Builder alertBuild = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
				
				alertBuild.setTitle(R.string.mtext_12);
				alertBuild.setMessage(R.string.export3);
				alertBuild.setIcon(R.drawable.ic_launcher);

				alertBuild.setPositiveButton(R.string.mtext_9, new OverwriteConfirmListener(this))
					.setNegativeButton(R.string.mtext_8, new OverwriteCancelListener(this));
					
				alertBuild.show();
			} else {
				activity.exportFile();
			}
		}
    }
}
