/*
 * Invalidates the shelf view for any message it receives, so a delayed empty message makes the
 * view redraw later.
 */
package com.melnevik.calculnotefree;

import android.os.Handler;
import android.os.Message;

class RedrawHandler extends Handler
{
	final ThumbnailShelfView shelf;
	
	RedrawHandler(ThumbnailShelfView shelf){
		super();
		this.shelf = shelf;
	}
	
	@Override	
	public void handleMessage(Message msg){
		super.handleMessage(msg);
		shelf.invalidate();
	}
}
