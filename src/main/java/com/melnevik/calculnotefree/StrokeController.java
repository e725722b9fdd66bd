package com.melnevik.calculnotefree;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Turns touch events into strokes. state goes 0 -> 1 on start, 1 or 2 -> 2 on move, and back to 0
 * on finish, so a move or finish that arrives while idle is ignored.
 */
public class StrokeController {
	// shared data
	DrawingCanvas view;
	
	// shared system constants
	static final Config constants = new Config();
	
	// other
	int state = 0; // 0=idle, 1=started, 2=continued

	// set parent
	public StrokeController(DrawingCanvas parent) {
		view = parent;
	}
	
	public void handleError(){}
	
	// end a stroke
	public void finishStroke(){
		try{
			if(state==1 || state==2){
				view.strokeActive = false;
				if(view.recordStroke){
					// undoPaths and undoPaints are parallel lists, so both must be appended
					// together to keep index i of each pointing at the same stroke.
					view.undoPaths.add(view.drawPath);
					view.undoPaints.add(view.drawPaint);
				}
			}
			
			state = 0;
		}
		catch(Exception e){
			handleError();
		}
	}

	// start a new stroke
	public void startStroke(float x, float y){
		try{
			if(state==0){
				view.dirty = true;
				if(view.strokeActive) finishStroke();
				view.strokeActive = true;
				// Marks the undo slot this stroke will take, which is the list size before the
				// stroke is recorded.
				view.undoIndex = view.undoPaths.size();
				// store the first press coordinates
				view.startX=x;
				view.startY=y;
				
				//clear draw paint before setting
				view.previewPaint = new Paint();
				view.previewPaint.setStyle(Paint.Style.STROKE);
				view.previewPaint.setDither(true);
				view.previewPaint.setAntiAlias(true);
				view.previewPaint.setStrokeJoin(Paint.Join.ROUND);
				view.previewPaint.setStrokeCap(Paint.Cap.ROUND);
				
				//set up drawing path/paint according to mode
				if(view.toolMode==constants.TOOL_PEN){
					//instantiate the paint
					view.penPaint = new Paint();
					view.penPaint.setColor(view.palette[view.colorIndex]);
					view.penPaint.setStyle(Paint.Style.STROKE);
					view.penPaint.setDither(true);
					view.penPaint.setAntiAlias(true);
					view.penPaint.setStrokeJoin(Paint.Join.ROUND);
					view.penPaint.setStrokeCap(Paint.Cap.ROUND);
					
					if(view.penType==constants.PEN_TYPE_ALT){
						view.penPaint.setStrokeWidth(view.penWidthAlt);
						// Alpha 90 out of 255 gives the alternate pen about 35% opacity.
						view.penPaint.setAlpha(90);
					}
					else{
						view.penPaint.setStrokeWidth(view.penWidthMain);
						view.penPaint.setAlpha(255);
					}
					view.drawPaint = view.penPaint;
					
					view.previewPaint.setColor(view.palette[view.colorIndex]);
					if(view.penType==constants.PEN_TYPE_ALT){
						view.previewPaint.setStrokeWidth((float) view.penWidthAlt * view.viewWidth/view.zoomWidth);
						view.previewPaint.setAlpha(90);
					}
					else{
						view.previewPaint.setStrokeWidth((float) view.penWidthMain * view.viewWidth/view.zoomWidth);
						view.previewPaint.setAlpha(255);
					}
				}
				else if(view.toolMode==constants.TOOL_ERASER){
					//instantiate the paint
					view.eraserPaint = new Paint();
					// CLEAR makes the stroke zero the pixels under it instead of painting a
					// colour.
					view.eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					view.eraserPaint.setStyle(Paint.Style.STROKE);
					view.eraserPaint.setDither(true);
					view.eraserPaint.setAntiAlias(true);
					view.eraserPaint.setStrokeJoin(Paint.Join.ROUND);
					view.eraserPaint.setStrokeCap(Paint.Cap.ROUND);
					view.eraserPaint.setStrokeWidth(view.eraserWidth);
					view.drawPaint = view.eraserPaint;
					
					view.previewPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					view.previewPaint.setStrokeWidth((float) view.eraserWidth * view.viewWidth/view.zoomWidth);
				}
				
				// previewPath keeps raw view coordinates, while drawPath below is built in bitmap
				// coordinates.
				view.previewPath.reset();
				view.previewPath.moveTo(x, y);
				view.lastRawX = x;
				view.lastRawY = y;
				
				//scale touch coordinates to current bitmap dimensions
				x = view.viewLeft + (x/view.viewWidth * view.zoomWidth);
				y = view.viewTop + (y/view.viewHeight * view.zoomHeight);
				
				// A new path each stroke: the finished one stays in undoPaths as it was drawn.
				view.drawPath = new Path();
				view.drawPath.moveTo(x, y);
				view.prevX = x;
				view.prevY = y;
				state = 1;
			}
		}
		catch(Exception e){
			handleError();
		}
	}
	
	// continue a stroke
	public void continueStroke(float x, float y){
		try{
			if(state==1 || state==2){
				
				// The previous point is the control point and the midpoint is the end point, which
				// smooths the curve. The drawn end trails the finger by half a step.
				view.previewPath.quadTo(view.lastRawX, view.lastRawY, (view.lastRawX + x)/2, (view.lastRawY + y)/2);
				view.lastRawX = x;
				view.lastRawY = y;
				
				//scale touch coordinates to current bitmap dimensions
				x = view.viewLeft + (x/view.viewWidth * view.zoomWidth);
				y = view.viewTop + (y/view.viewHeight * view.zoomHeight);
				
				float dx = Math.abs(x-view.prevX);
				float dy = Math.abs(y-view.prevY);
				// Moves below MOVE_THRESHOLD on both axes leave prevX/prevY unchanged, so small
				// moves add up until one crosses it. previewPath has no threshold.
				if(dx>=constants.MOVE_THRESHOLD || dy>=constants.MOVE_THRESHOLD){
					view.drawPath.quadTo(view.prevX, view.prevY, (view.prevX + x)/2, (view.prevY + y)/2);
					view.prevX = x;
					view.prevY = y;
				}
				
				// The state becomes 2 even when the threshold dropped the point.
				state = 2;
			}
		}
		catch(Exception e){
			handleError();
		}
	}
	
}
