/*
 * On confirm, saves the current page bitmap and its thumbnail under the note's start time and the
 * current page id. It then switches the menu, records that start time as the last saved id and
 * resets the page.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class SaveDialogListener implements DialogInterface.OnClickListener {
    final CalculAct activity;

    SaveDialogListener(CalculAct act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	activity.drawView.pageStorage.savePage(activity.drawView.state.bitmap, activity.drawView.state.startTime, activity.drawView.state.pageIds[activity.drawView.state.pageIndex]);
    	activity.drawView.pageStorage.saveThumbnail(activity.drawView.state.bitmap, activity.drawView.state.startTime, activity.drawView.state.pageIds[activity.drawView.state.pageIndex]);
    	activity.switchMenu();
		activity.drawView.state.lastSavedId = activity.drawView.state.startTime;
		activity.drawView.resetPage();
    }
}
