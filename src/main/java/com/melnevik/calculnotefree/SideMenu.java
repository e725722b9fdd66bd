/*
 * Draws and hit-tests the background picker: a bar of cover tab, divider and page tab above four
 * of eight thumbnail items, chosen by mode. In mode 1 items 4 to 7 are shown and a tap sets
 * state.backgroundId; in mode 0 items 0 to 3 are shown and a tap sets state.backgroundPrev. load
 * must run before draw or hitTest because it sets scale and every position, and a tab tap switches
 * mode and reloads the bar images.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class SideMenu {

	static final Config constants = new Config();
	DrawingCanvas state; 
	Context context;
	PageStorage storage;
	
	Bitmap background;
	float backgroundX, backgroundY;
	private float scale;
	int itemWidth, itemHeight, barHeight;
	float itemY, barY;
	final int stateNormal = 0, stateRed = 1;
	/**
	 * 0 while the page tab is selected, 1 for the cover tab; only hitTest changes it.
	 */
	int mode = 0;
	Bitmap[] itemBitmaps = new Bitmap[8];
	float[] itemX = new float[8];
	Bitmap[] barBitmaps = new Bitmap[3];
	int[] barWidths = new int[3];
	float[] barX = new float[3];
	
	public SideMenu(DrawingCanvas drawState, PageStorage ps) {
		super();
		state = drawState;
		storage = ps;
		context = state.context;
	}
	

	/**
	 * Returns menuIdBase + index + mode * 4 for an item, coverTabId or pageTabId for a bar part, or 0
	 * when nothing is hit. An item tap also stores the id in backgroundId (mode 1) or
	 * backgroundPrev (mode 0).
	 */
	public int hitTest(float x, float y) {
		int response = 0;
		
		for (int i = 0; i < 4; i++) {
			if (x > itemX[i] && x < itemX[i] + itemWidth && y > itemY && y < itemY + itemHeight) {
				((CalculAct)state.context).playClickSound();
				// For example, a tap in column 2 while mode is 1 returns menuIdBase + 6, matching
				// the item drawn from itemBitmaps[6].
				response = constants.menuIdBase + i + mode * 4;
				if (mode == 1)
					state.backgroundId = response;
				else
					state.backgroundPrev = response;
			}
		}

		// Index 1 is the divider and never a tab; a bar hit, checked after the items, replaces any
		// item response.
		for (int i = 0; i < 3; i++) {
			if (i != 1) {
				// hit area is widened by a margin around each bar button
				if (x > barX[i] - 5.0f * state.scale * scale && x < barX[i] + barWidths[i] + 5.0f * state.scale * scale && y > barY - 10.0f * state.scale * scale && y < barY + barHeight + 10.0f * state.scale * scale) {
					((CalculAct)state.context).playClickSound();
					if (i == 0) {
						response = constants.coverTabId;
						mode = 1;
					} else {
						response = constants.pageTabId;
						mode = 0;
					}
					// Runs on every tab tap, even when the mode did not change.
					loadBars();
				}
			}
		}
		
		return response;
	}
	
	
	/**
	 * Sizes the menu from view.scale (design units times scale*1.1, the 58-unit bar capped at
	 * 57dp), centres it under the top edge, loads the eight thumb_<n>.png items (slot k shares
	 * the column of k % 4, so onTouch's itemX[0..3] hit the drawn items) and the bar.
	 */
	public void load() {
		scale = state.scale * 1.1f;
		// For example, if state.scale is 3 and dpToPx(57.0) returns 114, then 58 × 3.3 = 191.4
		// exceeds it, so scale becomes 114 / 58 ≈ 1.97.
		if (58 * scale > ((CalculAct)state.context).dpToPx(57.0)) {
			scale = ((CalculAct)state.context).dpToPx(57.0) / 58.0f;
		}
		itemWidth = (int)(96 * scale);
		itemHeight = (int)(171 * scale);
		// Centres the 482-unit panel; a 1080px view at scale 2 gives (1080 − 964) / 2 = 58.
		backgroundX = (state.viewWidth - 482 * scale) / 2;
		backgroundY = 15 * scale;
		itemY = backgroundY + 108 * scale;
		for (int i = 0; i < 8; i++) {
			itemBitmaps[i] = storage.loadImage("thumb_" + (i + 1) + ".png", 1);
			// createScaledBitmap needs a non-null source, so each thumb file must already be in
			// the background folder.
			itemBitmaps[i] = Bitmap.createScaledBitmap(itemBitmaps[i], itemWidth, itemHeight, true);
			// For example, slot 5 sits in column 1, at backgroundX + 30·scale + itemWidth +
			// 12·scale.
			itemX[i] = backgroundX + (30 * scale) + (i % 4) * (itemWidth + 12 * scale);
		}
		loadBars();
	}
	
	
	/**
	 * Decodes and scales the three bar parts and gives the selected tab its _r image: mode 0 pairs
	 * smenu_cover with smenu_bg_r, and mode 1 pairs smenu_cover_r with smenu_bg.
	 */
	public void loadBars() {
		if (mode == 0) {
			barBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.smenu_cover);
			barWidths[0] = (int)(138 * scale);
			barHeight = (int)(58 * scale);
			barBitmaps[0] = Bitmap.createScaledBitmap(barBitmaps[0], barWidths[0], barHeight, true);
				
			barBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.smenu_bg_r);
			barWidths[2] = (int)(268 * scale);
			barHeight = (int)(58 * scale);
			barBitmaps[2] = Bitmap.createScaledBitmap(barBitmaps[2], barWidths[2], barHeight, true);
		} else {
			barBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.smenu_cover_r);
			barWidths[0] = (int)(138 * scale);
			barHeight = (int)(58 * scale);
			barBitmaps[0] = Bitmap.createScaledBitmap(barBitmaps[0], barWidths[0], barHeight, true);
				
			barBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.smenu_bg);
			barWidths[2] = (int)(268 * scale);
			barHeight = (int)(58 * scale);
			barBitmaps[2] = Bitmap.createScaledBitmap(barBitmaps[2], barWidths[2], barHeight, true);				
		}
		
		barBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.smenu_line1);
		barWidths[1] = (int)(16 * scale);
		barHeight = (int)(58 * scale);
		barBitmaps[1] = Bitmap.createScaledBitmap(barBitmaps[1], barWidths[1], barHeight, true);
		
		// Parts sit edge to edge; at scale 1 the divider starts 138 units and the page tab 154
		// units past barX[0].
		barX[0] = backgroundX + (30.0f * scale);
		barX[1] = barX[0] + barWidths[0];
		barX[2]  = barX[1] + barWidths[1];
		barY = backgroundY + (30.0f * scale);
	}
	

	public void draw(Canvas canvas) {
		if (background != null) {
			canvas.drawBitmap(background, backgroundX, backgroundY, null);
		}
		for (int i = 0; i < 4; i++) {
			if (itemBitmaps[mode * 4 + i] != null) {
				canvas.drawBitmap(itemBitmaps[mode * 4 + i], itemX[mode * 4 + i], itemY, null);					
			}
		}
		for (int i = 0; i < 3; i++) {
			if (barBitmaps[i] != null) {
				canvas.drawBitmap(barBitmaps[i], barX[i], barY, null);					
			}
		}
	}	
	

	/**
	 * Frees and nulls every menu bitmap; draw then shows nothing until load runs again.
	 */
	public void recycleBitmaps() {
		if (background != null) {
			if(background instanceof Bitmap) {
				background.recycle();
			}
			background = null;
		}
		for (int i = 0; i < 8; i++) {
			if (itemBitmaps[i] != null) {
				if (itemBitmaps[i] instanceof Bitmap) {
					itemBitmaps[i].recycle();
				}
				itemBitmaps[i] = null;
			}
		}
		for (int i = 0; i < 3; i++) {
			if (barBitmaps[i] != null) {
				if (barBitmaps[i] instanceof Bitmap) {
					barBitmaps[i].recycle();
				}
				barBitmaps[i] = null;
			}
		}
	}

}
