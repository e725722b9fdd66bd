package com.melnevik.calculnotefree;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class CanvasClearer {
	// shared data
	DrawingCanvas view;
	
	// set parent
	public CanvasClearer(DrawingCanvas parent) {
		view = parent;
	}
	
	// clear the canvas
	public void clearCanvas(){
		//set the transparent paint
		Paint transPaint = new Paint();
		// CLEAR makes every pixel transparent instead of filling a colour.
		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		view.canvas.drawPaint(transPaint);
		// reset paths
		view.drawPath = new Path();
		view.previewPath = new Path();	
	}

	
}
