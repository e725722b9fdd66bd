package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Floating eraser window drawn from a drawable and sized from view.scale; a tap on it clears
 * the page.
 */
public class PenWindow {
	// shared data
	DrawingCanvas view;
	Context context;
	
	// data
	Bitmap bitmap;
	float left, top;
	int width, height;
	float aspect;
	// general "tool" paints
	Paint paints[] = new Paint[8];
	
	// system constants
	static final Config constants = new Config();
	
	
	// set parent
	public PenWindow(DrawingCanvas parent) {
		view = parent;
		context = view.context;
	}

	// bitmap targeting
	public int hitTest(float dx, float dy){
		int result=0;
		// The comparisons are strict, so the exact edge misses. A miss returns 0.
		if(dx>left && dx<left+width && dy>top && dy<top+height) result=constants.HIT_CLEAR_PAGE;
		return result;
	}
	
	// force actual disposing of bitmap in memory
	public void releaseBitmap(){
		if(bitmap!=null){
			if(bitmap instanceof Bitmap) bitmap.recycle();
			bitmap=null;
		}
	}
	
	// render the pen window
	public void draw(Canvas whichCanvas){
		if(bitmap!=null) whichCanvas.drawBitmap(bitmap, left, top, null);
	}

	// open the window over the page
	public void activate(){
		load();
		view.toolState = constants.ERASER_WINDOW;
	}
	
	// close the window and free its bitmap
	public void deactivate(){
		releaseBitmap();
		view.toolState = constants.IDLE;
	}
	
	// setup pen window
	public void load(){
		bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pen_window1);
		
		// The 260x116 design size is scaled by scale*1.1.
		width = (int) ((260) * view.scale * 1.1f);
		height = (int) ((116) * view.scale * 1.1f);
		aspect = (float) width/ (float) height;
		// Height is capped at 57dp and width is recomputed from aspect so the image keeps its
		// proportions.
		if(height > ((CalculAct)view.context).dpToPx(57.0)){
			height = ((CalculAct)view.context).dpToPx(57.0);
			width = (int) (height * aspect);
		}

		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// The panel is centred horizontally, then shifted right by 50 scaled units.
		left = ((view.viewWidth-width)/2) + (50 * view.scale * 1.1f);
		top = 15 * view.scale * 1.1f;
		
	}
	
	
}
