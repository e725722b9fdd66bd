package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

/**
 * Bottom menu bar drawn on a DrawingCanvas: a background strip and seven icons, sized from
 * 1080×236 artwork and slid vertically through screen.panY.
 */
public class MenuBar 
{
	Bitmap background;
	Bitmap [] icons = new Bitmap[7];
	int scaledWidth, scaledHeight, referenceHeight;
	boolean visible = true;
	int maxIconSize = 180;
	float scale = 1.0f, bottomMargin = 0, topPadding = 0, iconAreaHeight = 0;
	float handleLeft = 0, handleRight = 0, backgroundX = 0;
	int[]iconWidths = new int[7];
	int[]iconHeights = new int[7];
	float[]iconX = new float[7];
	float[]iconY = new float[7];
	
	DrawingCanvas screen;
	Context context;
	
	Paint paint;
	
	static final Config constants = new Config();
		
	public MenuBar(DrawingCanvas drawState)
	{
		screen = drawState;  
		context = screen.context;
	}
	
	/**
	 * Starts a new line when the measured width passes 1000 * screen.scale. It draws at most two
	 * lines, 90 * scale apart, and returns how many were drawn.
	 */
	private int drawWrappedText(Canvas canvas, String paintString, float yDraw)
	{
		float xDraw;
		int lines; 
		
		int endPoints[] = new int[4];
		
		//treat the paintText
		lines = 0;
		int lastPoint = 0; 
		float lineWidth = 0;
		for(int i = 0; i < paintString.length(); i ++)
		{ 
			lineWidth = (float)Math.ceil(paint.measureText(paintString.substring(lastPoint, i)));
			
			//break the line once it gets too wide
			if(lineWidth > 1000 * screen.scale && lines < 4)
			{
				endPoints[lines] = i;  
				lines ++;  // increase line count
				lastPoint = i; 
			}
		} 
		//read the last line
		endPoints[lines] = paintString.length();
		
		// Centres on the width of the last measured segment.
		xDraw = (screen.viewWidth - lineWidth)/2 - 16 * screen.scale;
		
		lines = 0;
		lastPoint = 0;
		for(int i = 0; (i < 4 && lines != 2); i ++)
		{
			if(endPoints[i] != 0)
			{
					canvas.drawText(paintString.substring(lastPoint, endPoints[i]),
					xDraw, yDraw, paint);
					lastPoint = endPoints[i];
					yDraw += 90 * screen.scale;
					lines ++;
			}
		}
		
		return lines;
	}
	
	/**
	 * Returns MENU_SCROLL for the top strip between handleLeft and handleRight, iconFirst + index for
	 * an icon hit (10 * scale slop), and 0 elsewhere. If slop areas overlap, the last icon wins.
	 */
	public int hitTest(float x, float y)
	{
		int result = 0;
		//the top is boundary to hit the background
		if((x > handleLeft) && (x < handleRight) 
				&& (y > (screen.panY)) && (y < (screen.panY) + iconAreaHeight + 5))  
			result = constants.MENU_SCROLL;
		else if(y > (screen.panY) + iconAreaHeight && y < (screen.panY) + scaledHeight)  
		{
			result = constants.iconArea;
			
			//check all the icons
			for(int j = 0; j < 7; j ++)
			{
				if(x > iconX[j] - 10 * screen.scale && x < iconX[j] + iconWidths[j] + 10 * screen.scale
						&& y > iconY[j] - 10 * screen.scale && y < iconY[j] + iconHeights[j] + 10 * screen.scale)
				{
					//play tick sound
					((CalculAct)screen.context).playClickSound();
					result = constants.iconFirst + j;
				}
			}
		}
		
		// A touch in the icon row that misses every icon is reported as MENU_SCROLL.
		if(result == constants.iconArea)  
			result = constants.MENU_SCROLL;
		
		return result;
	}
	
	public void recycleBitmaps()
	{		
		if(background != null)
			{
			if(background instanceof Bitmap) 
				background.recycle();
			background = null;
			}
		
		for(int i = 0; i < 7; i ++)
		{
			if(icons[i] != null)
				{
				if(icons[i] instanceof Bitmap) 
					icons[i].recycle(); 
				icons[i] = null;
				}
		}
	}
	
	/**
	 * Clamps panY between fully open, viewHeight - (scaledHeight - bottomMargin), and collapsed,
	 * where only iconAreaHeight shows. Then it recomputes icon Y from the clamped value.
	 */
	public void scroll(float amount)
	{		
		screen.panY += amount;
		
		if(screen.panY > screen.viewHeight - iconAreaHeight)  // scrolling up
			screen.panY = screen.viewHeight - iconAreaHeight;
		else if(screen.panY < screen.viewHeight - (scaledHeight - bottomMargin))  // scrolling down
			screen.panY = screen.viewHeight - (scaledHeight - bottomMargin);
				
		for(int c =0; c < 7; c++)
		{
			iconY[c] = screen.panY + (topPadding + iconAreaHeight) - iconHeights[c] - ((topPadding - (iconHeights[c]))/2);
			
			Log.v("icon", "icon_y[" + c + "]: " + iconY[c]);
		}
	}
	
	public void draw(Canvas canvas)
	{
		if(background != null)
			canvas.drawBitmap(background, backgroundX, screen.panY, null);
		
		//draw the icons
		for(int i = 0; i < 7; i ++)
		{
			if(icons[i] != null)
				canvas.drawBitmap(icons[i], iconX[i], iconY[i], null);
		}
		
		//draw the tips
		String tips = screen.context.getResources().getString(R.string.paid);
		drawWrappedText(canvas, tips, screen.panY + 40 * screen.scale);  // draw the dynamic tips 
	}
	
	/**
	 * Needs screen.viewWidth, viewHeight and scale to be set first. Example for a 1440 px width:
	 * height 314, topPadding 214.2, iconAreaHeight 99.8, handleLeft 572.1, handleRight 864.8.
	 */
	public void loadBitmaps()
	{
		background = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_bottom);
		
		scaledWidth = 1080;  // fixed width
		scaledHeight = 236;  // menu bar graphic height
		
		referenceHeight = 236;
		
		// This scale is the artwork's aspect ratio (236/1080 ≈ 0.2185), not screen.scale.
		scale= (float)scaledHeight/scaledWidth;  //calculate the scale
		
		scaledWidth = screen.viewWidth;
		scaledHeight = (int)(scaledWidth * scale);  // scaled the bg height
		
		topPadding = 161.0f*scaledHeight/referenceHeight;
		iconAreaHeight = scaledHeight - topPadding;
		handleLeft =  430.0f*scaledHeight/referenceHeight;
		
		handleRight = 650.0f*scaledHeight/referenceHeight;
		
		background = Bitmap.createScaledBitmap(background, scaledWidth, scaledHeight, true);  // resize the bitmap
		
		screen.panY = screen.viewHeight - (scaledHeight - topPadding);  // this shows the full icons
		
		for(int i = 0; i < 7; i ++)
		{
			iconWidths[i] = (int)(80 * screen.scale);
			iconHeights[i] = (int)(80 * screen.scale);
			iconY[i] = (screen.panY) + scaledHeight - iconHeights[i] - 15 * screen.scale;  // keep a gap at the bottom under the icons
		}

		if(iconWidths[0] > ((CalculAct)screen.context).dpToPx(45))  // if the scaled icons are bigger than 45dp
		{
			for(int i = 0; i < 7; i ++)
			{
				iconWidths[i] = ((CalculAct)screen.context).dpToPx(45);  // limit for 45dp
				iconHeights[i] = ((CalculAct)screen.context).dpToPx(45);
				iconY[i] = (screen.panY) + scaledHeight - iconHeights[i] - 15 * screen.scale;  // keep a gap at the bottom under the icons
			}
			
			// bottomMargin must be taken from the old topPadding before topPadding is replaced on
			// the next line.
			bottomMargin = topPadding - ((CalculAct)screen.context).dpToPx(54);
			topPadding = ((CalculAct)screen.context).dpToPx(54);  // for 45dp icon
		}
		
		icons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_option);
		// Icons are scaled square using their width for both sides.
		icons[2] = Bitmap.createScaledBitmap(icons[2], iconWidths[2], iconWidths[2], true);
		// The five middle icons are spaced iconWidth + 20 * scale apart around the centred icon 2;
		// icon 5 sits at a fixed left inset and icon 6 at a right inset.
		iconX[2] = (screen.viewWidth - iconWidths[2])/2;
		
		icons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_minus);
		icons[1] = Bitmap.createScaledBitmap(icons[1], iconWidths[1], iconWidths[1], true);
		iconX[1] = iconX[2] - (iconWidths[2] + 20 * screen.scale);
		
		icons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_pre);
		icons[0] = Bitmap.createScaledBitmap(icons[0], iconWidths[0], iconWidths[0], true);
		iconX[0] = iconX[2] - 2 * (iconWidths[2] + 20 * screen.scale);  
		
		icons[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_plus);
		icons[3] = Bitmap.createScaledBitmap(icons[3], iconWidths[3], iconWidths[3], true);
		iconX[3] = iconX[2] + (iconWidths[2] + 20 * screen.scale);
		
		icons[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_next);
		icons[4] = Bitmap.createScaledBitmap(icons[4], iconWidths[4], iconWidths[4], true);
		iconX[4] = iconX[2] + 2 * (iconWidths[2] + 20 * screen.scale);
		
		icons[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_calcul);
		icons[5] = Bitmap.createScaledBitmap(icons[5], iconWidths[5], iconWidths[5], true);
		iconX[5] = 30 * screen.scale;
		
		loadTypeIcon();
		
		//prepare the drawing of text
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextSize(30 * screen.scale);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
	}
	
	/**
	 * Layouts other than LAYOUT_FULL and LAYOUT_SIMPLE leave icons[6] as it was.
	 */
	public void loadTypeIcon()
	{
		if(screen.layoutType == constants.LAYOUT_FULL)
		{
			icons[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_type1);
			icons[6] = Bitmap.createScaledBitmap(icons[6], iconWidths[6], iconWidths[6], true);
			iconX[6] = screen.viewWidth - iconWidths[6] - 30 * screen.scale;
		}
		else if(screen.layoutType == constants.LAYOUT_SIMPLE)
		{
			icons[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bmenu_type2);
			icons[6] = Bitmap.createScaledBitmap(icons[6], iconWidths[6], iconWidths[6], true);
			iconX[6] = screen.viewWidth - iconWidths[6] - 30 * screen.scale;
		}
	}
}
