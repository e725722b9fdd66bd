/*
 * Draws and hit-tests a small pen-picker window over the page: a scaled background bitmap, two pen
 * buttons stacked on the left, and two rows of four colour dots to the right. activate runs
 * initLayout, which fixes scale, window size, origin, button boxes, dot centres and paints, and
 * must run before draw or hitTest use those fields. deactivate frees the bitmaps and returns the
 * tool state to idle. The pen choice and colour choice live in the shared DrawingCanvas state,
 * which both reads (penType, colorIndex, palette, scale, viewWidth) and writes (colorIndex,
 * toolState).
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PenWindowView {
	
	static final Config constants = new Config();
	
	/**
	 * Shared drawing state; it supplies sizes and palette and receives the chosen colour index and
	 * tool state.
	 */
	DrawingCanvas state;
	Context context;
	
	Bitmap windowBitmap;
	Bitmap[ ] buttonBitmaps = new Bitmap[2];
	
	float originX;
	float originY;
	
	int windowWidth;
	int windowHeight;
	float aspectRatio;
	
	float[ ] buttonX = new float[2];
	float[ ] buttonY = new float[2];
	int[ ] buttonWidth = new int[2];
	int[ ] buttonHeight = new int[2];
	
	float[ ] dotX = new float[8];
	float[ ] dotY = new float[8];
	int[ ] dotRadius = new int[8];
	
	Paint activePaint;
	Paint inactivePaint;
	Paint[ ] dotPaints = new Paint[8];
	
	/**
	 * Layout multiplier; every design size below is multiplied by scale and by 1.1, and initLayout
	 * may shrink it so the window fits a 120dp height.
	 */
	float scale = 1.0f;
	
	public PenWindowView(DrawingCanvas drawState)
	{
		state = drawState;
		context = state.context;
	}
	
	public int hitTest(float x, float y)
	{
		// A point outside the window returns 0 at once, so buttons and dots are only tested for
		// points inside it; all bounds are strict, so a point on an edge misses.
		if (!(x > originX && x < originX + windowWidth && y > originY && y < originY + windowHeight))
			return 0;
		
		int hit = constants.HIT_NONE;
		// The loop does not stop at a match, so if the two button boxes overlapped the higher
		// index would win.
		for (int i = 0; i < 2; i++)
		{
			if (x > buttonX[i] && x < buttonX[i] + buttonWidth[i] && y > buttonY[i]
					  && y < buttonY[i] + buttonHeight[i])
			{
				hit = constants.HIT_PEN_MAIN + i;
			}
		}
		// Dots are only tested when no button was hit; a dot hit also changes the selected colour
		// as a side effect, using the dot's square bounding box rather than its circle.
		if (hit == constants.HIT_NONE)
		{
			for (int i = 0; i < 8; i++)
			{
				if (x > dotX[i]-dotRadius[i] && x < dotX[i]+dotRadius[i] 
				    && y > dotY[i]-dotRadius[i] && y < dotY[i]+dotRadius[i])
				{
					state.colorIndex = i;
					hit = constants.HIT_COLOR;
				}
			}
		}
		
		return hit;
	}
	
	public void recycleBitmaps()
	{
		// Fields are set to null after recycling so that draw skips them until initLayout loads
		// new bitmaps.
		if (windowBitmap != null)
		{
			if (windowBitmap instanceof Bitmap)
				windowBitmap.recycle();
			windowBitmap = null;
		}
		for (int i=0; i<2; i++)
		{
			if (buttonBitmaps[i] != null)
			{
				if (buttonBitmaps[i] instanceof Bitmap)
					buttonBitmaps[i].recycle();
				buttonBitmaps[i] = null;
			}
		}
	}
	
	public void draw(Canvas canvas)
	{
		if (windowBitmap!=null)
			canvas.drawBitmap(windowBitmap, originX, originY, null);
		for (int i=0; i<2; i++)
		{
			if (buttonBitmaps[i] != null)
				canvas.drawBitmap(buttonBitmaps[i], buttonX[i], buttonY[i], null);
		}
		
		// Rings around the two buttons: the current pen gets a 44-unit ring in the active paint,
		// the other a 35-unit gray ring; the centres at 65 and 160 units match the button centres
		// set in loadButtonBitmaps.
		if (state.penType == constants.PEN_TYPE_MAIN)
		{						
			canvas.drawCircle(originX+70*scale*1.1f, 
							  originY+65*scale*1.1f,44*scale*1.1f,activePaint);
			canvas.drawCircle(originX+70*scale*1.1f, 
							  originY+160*scale*1.1f,35*scale*1.1f,inactivePaint);
		} else if (state.penType == constants.PEN_TYPE_ALT)
		{ 
			canvas.drawCircle(originX+70*scale*1.1f, 
					  originY+65*scale*1.1f,35*scale*1.1f,inactivePaint);
			canvas.drawCircle(originX+70*scale*1.1f, 
					  originY+160*scale*1.1f,44*scale*1.1f,activePaint);
		}
		
		//dots
		for (int i=0; i<8; i++)
		{
			// Each dot is filled with its palette colour and then outlined, in the active paint if
			// it is the selected colour and in gray otherwise.
			canvas.drawCircle(dotX[i], dotY[i], dotRadius[i], dotPaints[i]);
			if (state.colorIndex == i)
				canvas.drawCircle(dotX[i], dotY[i], dotRadius[i], activePaint);
			else
				canvas.drawCircle(dotX[i], dotY[i], dotRadius[i], inactivePaint);
		}
			
	}
	
	// open the window over the page
	public void activate()
	{
		// Layout runs before the tool state changes, so the window has bitmaps and positions by
		// the time it is drawn.
		initLayout();
		state.toolState = constants.PEN_WINDOW;
	}
	
	// close the window and free its bitmaps
	public void deactivate()
	{
		recycleBitmaps();
		state.toolState = constants.IDLE;
	}
	
	public void initLayout()
	{
		scale = state.scale;
		
		windowBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.pen_window);
		// At scale 1 this gives 519*1.1 = 570.9, truncated to 570, by 229*1.1 = 251.9, truncated
		// to 251, so aspectRatio is about 2.27.
		windowWidth = (int)(519*scale*1.1f);
		windowHeight = (int)(229*scale*1.1f);
		aspectRatio = (float)windowWidth/windowHeight;
		
		// If the height exceeds 120dp in pixels, height is clamped, width follows the aspect
		// ratio, and scale is worked back from the new height (for a 240-pixel limit, 240/1.1/229
		// ≈ 0.953) so buttons, dots and strokes shrink with the window.
		if (windowHeight > ((CalculAct)state.context).dpToPx(120.0))
		{
			windowHeight = ((CalculAct)state.context).dpToPx(120.0);
			windowWidth = (int)(windowHeight*aspectRatio);
			scale = windowHeight/1.1f/229.0f;
		}
		
		windowBitmap = Bitmap.createScaledBitmap(windowBitmap,windowWidth, windowHeight, true);							
		
		// Centres the window across the view, then shifts it 20 units left; the top sits 15 units
		// down.
		originX = (state.viewWidth-windowWidth)/2 - 20*scale*1.1f;
		originY = 15*scale*1.1f;
		
		// Buttons depend on originX and originY, and the dots depend on the button positions, so
		// this order must be kept.
		loadButtonBitmaps();
		
		//set dot event boundaries
		updateDotRadii();
		// The top row of dots lines up with the vertical centre of the first button and the bottom
		// row with the second; width is used as half-height because the buttons are square.
		dotY[3] = dotY[2] = dotY[1] = dotY[0] = buttonY[0]+buttonWidth[0]/2;
		dotY[7] = dotY[6] = dotY[5] = dotY[4] = buttonY[1]+buttonWidth[1]/2;
		// Dot columns sit at 190, 280, 370 and 460 units from the window's left edge.
		dotX[0] = dotX[4] = originX + 190*scale*1.1f;
		dotX[1] = dotX[5] = dotX[0]+90*scale*1.1f;
		dotX[2] = dotX[6] = dotX[1]+90*scale*1.1f;
		dotX[3] = dotX[7] = dotX[2]+90*scale*1.1f;
		
		activePaint = new Paint();
		activePaint.setColor(Color.rgb(117,162,182));
		activePaint.setStyle(Paint.Style.STROKE);
		activePaint.setDither(true);
		activePaint.setAntiAlias(true);
		activePaint.setStrokeWidth(6.0f*scale*1.1f);
		
		inactivePaint = new Paint();
		inactivePaint.setColor(Color.GRAY);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setDither(true);
		inactivePaint.setAntiAlias(true);
		inactivePaint.setStrokeWidth(1.0f*scale*1.1f);
		
		for (int i=0; i<8; i++)
		{
			dotPaints[i] = new Paint();
			dotPaints[i].setColor(state.palette[i]);
			dotPaints[i].setDither(true);
			dotPaints[i].setAntiAlias(true);
		}
	}
	
	public void loadButtonBitmaps()
	{
		for(int i=0; i<2; i++)
		{
			// The second button's image is taken from the resource id one past pen_button1.
			buttonBitmaps[i] = BitmapFactory.decodeResource(context.getResources(),R.drawable.pen_button1 + i); 
			
			// penType is compared with the button index, so the current pen's button gets the
			// larger 88-unit size; both stay centred at x = 70 units.
			if (i == state.penType )
			{
				buttonWidth[i] = (int)(88*scale*1.1f);
				buttonHeight[i] = (int)(88*scale*1.1f);
				buttonX[i] = originX + 70*scale*1.1f - 44*scale*1.1f;	
			} else
			{
				buttonWidth[i] = (int)(70*scale*1.1f);
				buttonHeight[i] = (int)(70*scale*1.1f);
				buttonX[i] = originX + 70*scale*1.1f - 35*scale*1.1f;
			}
			
			buttonBitmaps[i] = Bitmap.createScaledBitmap(buttonBitmaps[i],buttonWidth[i], buttonHeight[i], true);
		}
		
		// Each button is vertically centred at 65 or 160 units, so the larger selected button
		// extends equally above and below.
		buttonY[0] = originY + 65*scale*1.1f - buttonHeight[0]/2;
		buttonY[1] = originY + 160*scale*1.1f - buttonHeight[1]/2;
	}
	
	public void updateDotRadii()
	{
		for (int i=0; i<8; i++)
		{
			dotRadius[i] = (int)(30*scale*1.1f);
		}
		// The selected colour's dot is enlarged to 38 units; since the radius also bounds the hit
		// box in hitTest, the selected dot is easier to touch.
		dotRadius[state.colorIndex] = (int)(38*scale*1.1f);
	}
}
