/*
 * Dialog button listener whose click handler is empty, so pressing its button only closes the
 * dialog.
 */
package com.melnevik.calculnotefree;

import android.content.DialogInterface;

class DismissListener implements android.content.DialogInterface.OnClickListener 
{  
	final LoadClickListener owner;  

	DismissListener(LoadClickListener owner)  
	{
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)  
	{ 
	}
}
