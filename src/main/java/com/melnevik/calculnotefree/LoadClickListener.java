/*
 * Handles taps on the load screen's buttons, chosen by view id: one closes the activity, two ask
 * for confirmation before loading or deleting the selected file, and two step between pages of
 * thumbnails. The selected file's position is pageIndex×10 + selectedIndex, and a dialog opens
 * only when that position is below thumbCount. The dialog listeners receive this object so they
 * can reach the activity.
 */
package com.melnevik.calculnotefree;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

// click event handler
class LoadClickListener implements View.OnClickListener{
	// shared data
	final LoadActivity activity;
	/**
	 * One-based page number shown in the label; it stays 0 until the first page step.
	 */
	int pageNumber;
	
	// set parent
	LoadClickListener(LoadActivity parent){
		activity = parent;
		pageNumber=0;
	}
	
	// handle all button actions
	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored.
		switch(v.getId()){
		case R.id.ldbutton1:
			activity.finish();
			break;
			
		case R.id.ldbutton2:
			if(activity.pageView.thumbCount>0){
				// For example, page 1 and selection 3 give position 13; with thumbCount 12 no file
				// is there, so a toast appears instead of a dialog.
				if(((activity.pageView.pageIndex*10)+activity.pageView.selectedIndex)>=activity.pageView.thumbCount){
					activity.showToast(R.string.no_file, 1);
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
					builder.setTitle(R.string.mtext_12);
					builder.setMessage(R.string.load_file);
					builder.setIcon(R.drawable.ic_launcher);
					// Confirming hands off to LoadConfirmListener, which returns thumbPaths at
					// this same position as the activity result.
					builder.setPositiveButton(R.string.mtext_11, new LoadConfirmListener(this)).setNegativeButton(R.string.mtext_7, new IgnoreClickListener(this));
					builder.show();
				}
			}
			break;
			
		case R.id.ldbutton4:
			if(activity.pageView.thumbCount>0){
				if(((activity.pageView.pageIndex*10)+activity.pageView.selectedIndex)>=activity.pageView.thumbCount){
					activity.showToast(R.string.no_file, 1);
				}
				else{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
					builder.setTitle(R.string.mtext_13);
					builder.setMessage(R.string.del_file);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setPositiveButton(R.string.mtext_13, new DeleteClickListener(this)).setNegativeButton(R.string.mtext_7, new DismissListener(this));
					builder.show();
				}
			}
			break;
			
		case R.id.ldbutton6:
			activity.pageView.pageIndex--;
			// Clamps at the first page, so tapping back on page 0 just reloads page 0.
			if(activity.pageView.pageIndex<0) activity.pageView.pageIndex=0;
			activity.pageText = (TextView) activity.findViewById(R.id.page);
			pageNumber = activity.pageView.pageIndex + 1;
			// Shows the one-based number followed by "P", so pageIndex 2 shows "3P".
			activity.pageText.setText(pageNumber+"P");
			activity.pageView.loadPage(0);
			activity.pageView.invalidate();
			break;
			
		case R.id.ldbutton7:
			activity.pageView.pageIndex++;
			// Clamps at maxPageIndex, so a forward tap on the last page only reloads it.
			if(activity.pageView.pageIndex>activity.pageView.maxPageIndex) activity.pageView.pageIndex=activity.pageView.maxPageIndex;
			activity.pageText = (TextView) activity.findViewById(R.id.page);
			pageNumber = activity.pageView.pageIndex + 1;
			activity.pageText.setText(pageNumber+"P");
			activity.pageView.loadPage(0);
			activity.pageView.invalidate();
			break;
		}
		
	}
	
}
