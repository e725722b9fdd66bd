package com.melnevik.calculnotefree;

import android.os.Handler;
import android.os.Message;

// thread handler
class ExportHandler extends Handler{
	// shared data
	final PdfExporter exporter;
	
	// set parent
	ExportHandler(PdfExporter parent){
		exporter = parent;
	}
	
	// listen for incoming message from running thread
	@Override
	public void handleMessage(Message msg) {
		// Re-polls every 10 ms while the export runs. Once running is false, it closes the dialog
		// and shows the warning if the export failed, otherwise the success message.
		if(exporter.running){
			exporter.handler.sendEmptyMessageDelayed(0, 10);
		}
		else{
			exporter.progressDialog.dismiss();
			if(exporter.failed) ((CalculAct)exporter.view.context).showWarningDialog();
			else ((CalculAct)exporter.view.context).showMessage("Export Success!", 1);
		}
		
	}
	
}
