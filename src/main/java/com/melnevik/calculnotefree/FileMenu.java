/*
 * Draws a full-screen menu overlay on the drawing view: a translucent backdrop, five scaled button
 * bitmaps, four page thumbnails with a selection box, an optional preview of the last saved page,
 * and a title and description. loadResources must run before draw or hitTest, because it creates
 * the bitmaps, paints, positions and strings that both read. Most positions are design units times
 * view.scale times 1.1, laid out relative to the new button. hitTest turns a touch into a constant
 * code and moves selectedIndex when a thumbnail is hit, and draw then outlines that thumbnail. A
 * missing preview resets the view's shared lastSavedId to 0.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

public class FileMenu {
	// shared data
	DrawingCanvas view;
	PageStorage storage;
	Context context;
	
	// data
	Paint backgroundPaint;
	Paint textPaint;
	Paint selectPaint;
	float zoom = 1.0f;
	Bitmap newButton,exportButton,infoButton,loadButton,exitButton;
	float newX,newY;
	int newWidth,newHeight;
	float exportX,exportY;
	int exportWidth,exportHeight;
	float infoX,infoY;
	int infoWidth,infoHeight;
	float loadX,loadY;
	int loadWidth,loadHeight;
	float exitX,exitY;
	int exitWidth,exitHeight;
	/**
	 * Slot i of thumbs and thumbXs belongs to thumbnail file number THUMB_BASE_INDEX + i.
	 */
	Bitmap thumbs[] = new Bitmap[4];
	float thumbY;
	int thumbWidth,thumbHeight;
	float thumbXs[] = new float[4];
	Bitmap preview;
	float previewX,previewY;
	int previewWidth,previewHeight;
	String appTitle,appDesc;
	/**
	 * draw subtracts THUMB_BASE_INDEX to index thumbXs, so this must stay between the base and
	 * base + 3.
	 */
	int selectedIndex = constants.THUMB_BASE_INDEX;
	
	// system constants
	static final Config constants = new Config();
	
	// set parent
	public FileMenu(DrawingCanvas parent, PageStorage pageStorage) {
		view = parent;
		storage = pageStorage;
		context = view.context;
	}
	
	// load an image without suffixes (for previews)
	public Bitmap loadBitmap(String fileName){
		// Returns null when decodeFile cannot decode the file or any exception is thrown, so
		// callers must check the result; inSampleSize 1 decodes at full resolution.
		Bitmap bitmap = null;
		try {
			String root = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			String imagePath = root+constants.thumbTotalPath+fileName;
			BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
			bmpOptions.inSampleSize = 1;
			bitmap = BitmapFactory.decodeFile(imagePath, bmpOptions);
			
		} catch (Exception e) {}
		// return the loaded bitmap
		return bitmap;	
	}
	
	// force actual disposing of bitmap in memory
	public void recycleBitmaps(){
		// Each bitmap is recycled and then nulled, so draw's null checks skip it and a second call
		// does nothing.
		if(newButton!=null){
			if(newButton instanceof Bitmap) newButton.recycle();
			newButton=null;
		}
		if(exportButton!=null){
			if(exportButton instanceof Bitmap) exportButton.recycle();
			exportButton=null;
		}
		if(infoButton!=null){
			if(infoButton instanceof Bitmap) infoButton.recycle();
			infoButton=null;
		}
		if(loadButton!=null){
			if(loadButton instanceof Bitmap) loadButton.recycle();
			loadButton=null;
		}
		if(exitButton!=null){
			if(exitButton instanceof Bitmap) exitButton.recycle();
			exitButton=null;
		}
		for(int i=0;i<4;i++){
			if(thumbs[i]!=null){
				if(thumbs[i] instanceof Bitmap) thumbs[i].recycle();
				thumbs[i]=null;
			}
		}
		if(preview!=null){
			if(preview instanceof Bitmap) preview.recycle();
			preview=null;
		}
	}
	
	// render the menu
	public void draw(Canvas whichCanvas){
		// show dark translucent background
		whichCanvas.drawRect(0, 0, view.viewWidth, view.viewHeight, backgroundPaint);
		// draw buttons
		if(newButton!=null) whichCanvas.drawBitmap(newButton, newX, newY, null);
		if(exportButton!=null) whichCanvas.drawBitmap(exportButton, exportX, exportY, null);
		if(loadButton!=null) whichCanvas.drawBitmap(loadButton, loadX, loadY, null);
		if(infoButton!=null) whichCanvas.drawBitmap(infoButton, infoX, infoY, null);
		if(exitButton!=null) whichCanvas.drawBitmap(exitButton, exitX, exitY, null);
		// draw thumbnails
		for(int i=0;i<4;i++) if(thumbs[i]!=null) whichCanvas.drawBitmap(thumbs[i], thumbXs[i], thumbY, null);
		// draw preview
		if(view.lastSavedId!=0){
			// A missing preview clears lastSavedId, so later draws stop looking for it.
			if(preview!=null) whichCanvas.drawBitmap(preview, previewX, previewY, null);
			else view.lastSavedId=0;
		}
		// draw selection box
		whichCanvas.drawRect(thumbXs[selectedIndex-constants.THUMB_BASE_INDEX], thumbY , thumbXs[selectedIndex-constants.THUMB_BASE_INDEX]+thumbWidth, thumbY+thumbHeight, selectPaint);
		// draw text
		drawWrappedText(whichCanvas, appTitle, newX + (10*view.scale*1.1f), 70 * view.scale * 1.1f);
		// Both lines start 10 scaled units right of the new button's left edge; the title sits at
		// y 70 and the description at y 130, both scaled.
		drawWrappedText(whichCanvas, appDesc, newX + (10*view.scale*1.1f), 130 * view.scale * 1.1f);
	}
	
	// draw string, split into several lines if necessary
	private int drawWrappedText(Canvas whichCanvas, String text, float lineX, float lineY){
		// Splits text where the measured width since the last break exceeds 1000 scaled units.
		// breakPos holds up to three breaks and then the text's end; zero marks an unused slot.
		int pointer=0;
		// Counts the lines actually drawn and is returned; the drawing loop stops it at 2.
		int countLines=0;
		int breakPos[]=new int[4];
		// if necessary, measure and insert linebreak position
		int charCount = 0;
		int lastBreakPos = 0;
		// Measures the text from the last break up to, but not including, charCount, so a break
		// lands on the first index whose preceding run is too wide. For example, at scale 1 the
		// limit is 1100 px; with 20 px characters, 55 characters measure 1100 (not over) and 56
		// measure 1120, so the first break is at 56.
		while (charCount<text.length()) {
			String nextChars = text.substring(lastBreakPos, charCount);
			float charRectWidth = (float) Math.ceil(textPaint.measureText(nextChars));
			// The pointer<3 cap stops splitting after three breaks, which keeps the end marker
			// inside the four-slot array.
			if(charRectWidth > 1000 * view.scale * 1.1f && pointer<3){
				breakPos[pointer]=charCount;
				pointer++;
				lastBreakPos=charCount;
			}
			charCount++;
		}
		// For an empty string every slot stays 0, so the drawing loop draws nothing.
		breakPos[pointer] = text.length();
		
		// draw at most two lines
		int lastPointer=0;
		for(int i=0;i<4;i++){
			// Zero slots are skipped, and once two lines are drawn the rest of the text is
			// dropped; each drawn line moves y down 90 scaled units.
			if(breakPos[i]!=0 && countLines!=2){
				whichCanvas.drawText(text.substring(lastPointer, breakPos[i]), lineX, lineY, textPaint);
				lastPointer=breakPos[i];
				lineY = lineY + (90 * view.scale * 1.1f);
				countLines++;
			}
		}
		return countLines;
	}
	
	// bitmap targeting
	public int hitTest(float dx, float dy){
		// Stays 0 when the touch misses every target; button boxes get 10 px of unscaled slack on
		// each side.
		int result=0;
		// check the "new" button and its thumbnails
		if(dx>newX-10 && dx<newX+newWidth+10 && dy>newY-10 && dy<newY+newHeight+10){
			for(int i=0;i<4;i++){
				if(dx>thumbXs[i]-(5*view.scale*1.1f) && dx<thumbXs[i]+thumbWidth+(5*view.scale*1.1f) && dy>thumbY-(5*view.scale*1.1f) && dy<thumbY+thumbHeight+(5*view.scale*1.1f)){
					// Sets selectedIndex as a side effect, so draw moves the selection box.
					selectedIndex=constants.THUMB_BASE_INDEX+i;
					result=constants.HIT_THUMB;
				}
			}
			// A touch inside the new button that misses every thumbnail counts as the new button
			// itself.
			if(result==0) result=constants.HIT_NEW;
			return result;
		}
		// check the other buttons
		if(dx>exportX-10 && dx<exportX+exportWidth+10 && dy>exportY-10 && dy<exportY+exportHeight+10) result=constants.HIT_EXPORT;
		else if(dx>infoX-10 && dx<infoX+infoWidth+10 && dy>infoY-10 && dy<infoY+infoHeight+10) result=constants.HIT_INFO;
		else if(dx>loadX-10 && dx<loadX+loadWidth+10 && dy>loadY-10 && dy<loadY+loadHeight+10){
			// The preview lies inside the load button, so it is tested first. If no preview was
			// ever loaded, its position and size are still 0, nothing can match, and the touch
			// counts as a load.
			if(dx>previewX && dx<previewX+previewWidth && dy>previewY && dy<previewY+previewHeight) result=constants.HIT_PREVIEW;
			else result=constants.HIT_LOAD;
		}
		else if(dx>exitX-10 && dx<exitX+exitWidth+10 && dy>exitY-10 && dy<exitY+exitHeight+10) result=constants.HIT_EXIT;
		return result;
	}
	
	// load needed assets using paths from view object
	public void loadResources(){
		// load button bitmaps and set their positions
		newButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_new);
		// The casts truncate: at scale 1, 697×1.1 = 766.7 becomes 766 and 208×1.1 = 228.8 becomes
		// 228.
		newWidth = (int) ((697) * view.scale * 1.1f);
		newHeight = (int) ((208) * view.scale * 1.1f);
		newButton = Bitmap.createScaledBitmap(newButton, newWidth, newHeight, true);
		// Centres the new button horizontally; the other buttons are placed from its position.
		newX = (view.viewWidth - newWidth)/2;
		newY = 160 * view.scale * 1.1f;
		
		exportButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_export);
		exportWidth = (int) ((344) * view.scale * 1.1f);
		exportHeight = (int) ((207) * view.scale * 1.1f);
		exportButton = Bitmap.createScaledBitmap(exportButton, exportWidth, exportHeight, true);
		// Export is left-aligned with new and placed 220 scaled units below it; info goes another
		// 220 below.
		exportX = newX;
		exportY = newY + (220 * view.scale * 1.1f);

		infoButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_info);
		infoWidth = (int) ((344) * view.scale * 1.1f);
		infoHeight = (int) ((142) * view.scale * 1.1f);
		infoButton = Bitmap.createScaledBitmap(infoButton, infoWidth, infoHeight, true);
		infoX = newX;
		infoY = exportY + (220 * view.scale * 1.1f);

		loadButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_load);
		loadWidth = (int) ((350) * view.scale * 1.1f);
		loadHeight = (int) ((363) * view.scale * 1.1f);
		loadButton = Bitmap.createScaledBitmap(loadButton, loadWidth, loadHeight, true);
		// Load sits right of export at the same top. Its 363-unit height reaches about the bottom
		// of the info button, so it spans both rows.
		loadX = exportX + exportWidth;
		loadY = newY + (220 * view.scale * 1.1f);

		exitButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_exit);
		exitWidth = (int) ((695) * view.scale * 1.1f);
		exitHeight = (int) ((142) * view.scale * 1.1f);
		exitButton = Bitmap.createScaledBitmap(exitButton, exitWidth, exitHeight, true);
		// Exit is centred on its own width at a fixed y of 832 scaled units.
		exitX = (view.viewWidth - exitWidth)/2;
		exitY = 832 * view.scale * 1.1f;

		for(int i=0;i<4;i++){
			// Slot i reads thumb_(THUMB_BASE_INDEX+i).png through storage. At scale 1 each slot is
			// 88 px wide and steps 104.5 px, so slot 2 starts at newX + 176 + 209 = newX + 385.
			thumbs[i] = storage.loadImage("thumb_"+(i+constants.THUMB_BASE_INDEX)+".png", 1);
			thumbWidth = (int) ((80) * view.scale * 1.1f);
			thumbHeight = (int) ((121) * view.scale * 1.1f);
			thumbs[i] = Bitmap.createScaledBitmap(thumbs[i], thumbWidth, thumbHeight, true);
			thumbXs[i] = newX + (160 * view.scale * 1.1f) + (i*(thumbWidth+(15*view.scale*1.1f)));
			thumbY = newY + (40 * view.scale * 1.1f);
		}
		
		backgroundPaint = new Paint();
		// Paint's default colour is black, so alpha 210 of 255 gives the dark translucent backdrop
		// drawn first.
		backgroundPaint.setAlpha(210);
		
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextSize(30 * view.scale * 1.1f);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		
		selectPaint = new Paint();
		selectPaint.setColor(Color.rgb(129, 209, 102));
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setDither(true);
		selectPaint.setAntiAlias(true);
		selectPaint.setStrokeWidth(3 * view.scale * 1.1f);
		
		// If the package lookup fails, version stays null and the title reads "ver. null".
		String version = null;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		appTitle = context.getResources().getString(R.string.app_name) + " ver. " + version;
		appDesc = context.getResources().getString(R.string.app_desc);
		
		// Must run last, because it positions the preview from loadX, loadY and loadHeight set
		// above.
		loadPreview();
	}
	
	// load preview picture
	public void loadPreview(){
		// Reads "." + lastSavedId + ".png" from the thumbnail folder only when an id is recorded.
		if(view.lastSavedId!=0){
			preview = loadBitmap("."+view.lastSavedId+".png");
			// Height is 3/5 of the load button and width keeps the aspect ratio in integer
			// arithmetic. For example, loadHeight 399 gives 239, and a 600×900 source gives a
			// width of 239×600/900 = 159.
			if(preview!=null){
				previewHeight = loadHeight * 3 / 5;
				previewWidth = previewHeight * preview.getWidth()/preview.getHeight();
				preview = Bitmap.createScaledBitmap(preview, previewWidth, previewHeight, true);
				
				previewX = loadX + (40 * view.scale * 1.1f);
				previewY = loadY + (60 * view.scale * 1.1f);
			}
			else view.lastSavedId=0;
		}
	}
	
}
