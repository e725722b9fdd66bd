package com.melnevik.calculnotefree;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes pages startPage up to endPage, exclusive, into one PDF on a worker thread. running
 * becomes false when done so the handler can close the dialog.
 */
public class PdfExporter {
	// shared data
	DrawingCanvas view;
	PageStorage storage;
	
	// thread data
	ExportThread worker;
	ExportHandler handler = new ExportHandler(this);
	boolean running = true;
	
	// temporary options
	ProgressDialog progressDialog;
	int startPage;
	int endPage;
	String fileName;
	boolean failed;
	
	// system constants
	static final Config constants = new Config();
	
	// set parent
	public PdfExporter(DrawingCanvas parent, PageStorage pageStorage) {
		view = parent;
		storage = pageStorage;
	}

	
	//process exporting procedure as a thread method
	public void exportPdf(){
		// Unsaved edits are written first so the current page on disk matches the screen before
		// pages are read back.
		if(view.dirty){
			storage.savePage(view.bitmap, view.startTime, view.pageIds[view.pageIndex]);
			storage.saveThumbnail(view.bitmap, view.startTime, view.pageIds[view.pageIndex]);
			
			view.dirty = false;
		}
		
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String folderPath = root+constants.exportPath;
		
		// The folder is only created while storage is mounted. Otherwise the FileOutputStream
		// below throws and the outer catch ends the export.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dataFolder = new File(folderPath);
			
			// if folder does not exist
			if (!dataFolder.isDirectory()) {
				dataFolder.mkdirs();
			}
		}
		// fileName is used verbatim, so an existing PDF with the same name is overwritten.
		String filePath = folderPath+"/"+fileName+".pdf";
		
		try{
			Document doc = new Document();
			PdfWriter.getInstance(doc, new FileOutputStream(filePath));
			doc.open();
		
			try {
				//loop for the pages
				for(int curPage = startPage;curPage<endPage;curPage++) {
					// temporarily change the current page index before loading the paper bitmap
					int tmpPageIndex = view.pageIndex;
					// For page 0, pageIndex is forced to 0 during composition and restored right
					// after.
					if(curPage==0) view.pageIndex = 0;
					Bitmap bmp = storage.composeBackground(storage.loadPageBitmap(view.startTime, view.pageIds[curPage], 1), curPage);
					if(curPage==0) view.pageIndex = tmpPageIndex;
					if(bmp != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The bitmap is re-encoded as JPEG at quality 100 so OpenPDF can build an
						// Image from the bytes.
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						Image img = Image.getInstance(baos.toByteArray());
						
						float documentRatio = doc.getPageSize().getWidth()/doc.getPageSize().getHeight();
						float imageRatio = img.getWidth()/img.getHeight();
						boolean fitWidth = false;
						float scalePercent=100;
						// A relatively wider page fits the image by height. For example, a page
						// 842 high with 36+36 margins and an image 1600 high gives 770/1600*100,
						// about 48%.
						if (documentRatio >= imageRatio) {  // scale height
						    fitWidth=true;
						    scalePercent = 
						    (doc.getPageSize().getHeight()-doc.topMargin()-doc.bottomMargin()-0) / img.getHeight() 
						    * 100;
						} else {    //scale width
						    scalePercent = 
						    (doc.getPageSize().getWidth()-doc.leftMargin()-doc.rightMargin()-0) / img.getWidth() 
						    * 100;
						}
						
						img.scalePercent(scalePercent);
						// After the percentage scale, the image is also capped to the full page
						// size.
						img.scaleToFit(doc.getPageSize().getWidth(), doc.getPageSize().getHeight());
						if(fitWidth){
						    // A height-fitted image is centred horizontally at the bottom. A
						    // width-fitted image is centred vertically at the left.
						    img.setAbsolutePosition(((doc.getPageSize().getWidth()-img.getScaledWidth())/2),0);
						}
						else {
						    img.setAbsolutePosition(0,(doc.getPageSize().getHeight()-img.getScaledHeight())/2);
						}
						doc.add(img);
						
						// No new page follows the last one, which avoids a trailing blank page. A
						// null bitmap adds no page.
						if((endPage-1)!=curPage) doc.newPage();
					}
					else{
						Log.v("CALCUL", "null");
					}
				}
			} 
			catch (Exception iae) {
				// Any page error still closes the document, and the export is reported as failed.
				iae.printStackTrace();
				failed = true;
				running = false;
			}
		
			doc.close();
			
			
			
		}
		catch (Exception e){
			e.printStackTrace();
			failed = true;
			running = false;
		}
		
		// running always ends false, whatever path was taken, which stops the handler's polling.
		running = false;
	}
	
	// setup thread workload
	public void setExportParams(int startPageIn, int endPageIn, String fileNameIn){
		startPage=startPageIn;
		endPage=endPageIn;
		fileName=fileNameIn;
		failed=false;
	}
	
	// start the actual thread
	public void startExport(){
		// The dialog is created on the calling thread before the worker starts. ExportHandler
		// dismisses it.
		progressDialog = new ProgressDialog(view.context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Saving page");
		progressDialog.show();
		
		//create the thread and message system
		worker = new ExportThread(this);
		worker.start();
	}
	
	
}
