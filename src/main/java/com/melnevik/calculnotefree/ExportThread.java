package com.melnevik.calculnotefree;

// data saving thread
class ExportThread extends Thread{
	// shared data
	final PdfExporter exporter;
	
	// set parent
	ExportThread(PdfExporter parent){
		// run() calls exportPdf off the UI thread, then posts one message to start the handler's
		// polling.
		exporter = parent;
	}
	
	// PDF generating thread
	@Override
	public void run() {
		// run the pdf exporting method
		exporter.exportPdf();
		
		// notify the handler of completion
		exporter.handler.sendEmptyMessageDelayed(0, 10);
	}
	
}
