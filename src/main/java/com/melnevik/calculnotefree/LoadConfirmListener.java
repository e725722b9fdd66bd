package com.melnevik.calculnotefree;

import android.content.DialogInterface;
import android.content.Intent;

// confirmation of loading the selected file
class LoadConfirmListener implements DialogInterface.OnClickListener{
	// shared data
	final LoadClickListener parent;
	
	// set parent
	LoadConfirmListener(LoadClickListener parentListener){
		parent=parentListener;
	}
	
	// handle file loading
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// return the selected page id to the calling activity
		Intent intent = new Intent();
		// Uses the same slot formula as LoadClickListener, pageOffset + pageIndex*10. The receiver
		// must read the "ABC" extra and expect result code 200.
		intent.putExtra("ABC", parent.activity.pageView.thumbPaths[parent.activity.pageView.selectedIndex+(parent.activity.pageView.pageIndex*10)]);
		parent.activity.setResult(200, intent);
		parent.activity.finish();
	}
}
