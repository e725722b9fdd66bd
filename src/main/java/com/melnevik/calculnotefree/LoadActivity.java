/*
 * Shows a full-screen picker: a ThumbnailShelfView of saved pages inside the LinearLayoutl02
 * container, with five buttons that all route to one LoadClickListener. onCreate creates the shelf
 * view before setContentView, so the page label can already read its pageIndex, then wires the
 * buttons and attaches the view. onDestroy releases the shelf's bitmaps once the screen closes.
 */
package com.melnevik.calculnotefree;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoadActivity extends Activity
{
	AudioManager audioManager; 
	int savedVolume;
	ThumbnailShelfView pageView; 
	TextView pageText;
	private LinearLayout layout; 
	
	View.OnClickListener clickListener = new LoadClickListener(this);
	
	/**
	 * Clears the container first, so only the one shelf view is attached.
	 */
	private void setupPageView()
	{
		if(layout == null)  // if the view is not initialized yet
			layout = (LinearLayout)findViewById(R.id.LinearLayoutl02);  
		
		if(layout.getChildCount() > 0)
			layout.removeAllViews();
			
		layout.addView(pageView);
	}

	public void playClickSound()
	{
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
	
	/**
	 * A type of 0 or 1 becomes the toast duration directly, and any other value gives a short
	 * toast.
	 */
	public void showToast(int msgId, int type)  // type = 0 -> short, = 1 -> long
	{  
		switch(type)  
		{  
			case 0: if(type == 0 || type == 1) { Toast.makeText(this, msgId, type).show(); } break; //Toast.LENGTH_SHORT  = 0, Toast.LENGTH_LONG = 1  
			case 1: if(type == 0 || type == 1) { Toast.makeText(this, msgId, type).show(); } break;  
			
			default: Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();  
		} 
	} 
	
    @Override
    public void onCreate(Bundle savedInstanceState)  
    { 
    	super.onCreate(savedInstanceState);  
    	
    	// Must come before setContentView, or the window feature request fails.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
		savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		pageView = new ThumbnailShelfView(this);  
		setContentView(R.layout.s_load);

		pageText = (TextView)findViewById(R.id.page);
		// The label is one-based, e.g. pageIndex 0 shows "1P".
		pageText.setText((pageView.pageIndex + 1) + "P");
		
		findViewById(R.id.ldbutton1).setOnClickListener(clickListener);
		findViewById(R.id.ldbutton2).setOnClickListener(clickListener);
		findViewById(R.id.ldbutton4).setOnClickListener(clickListener);
		findViewById(R.id.ldbutton6).setOnClickListener(clickListener);
		findViewById(R.id.ldbutton7).setOnClickListener(clickListener);
		  
		setupPageView(); 
    } 
    
    @Override
    protected void onDestroy()  
    {		  
    	super.onDestroy();
    	
    	pageView.releaseBitmaps();
    } 
}
