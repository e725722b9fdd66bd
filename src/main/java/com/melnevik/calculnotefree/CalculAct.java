/*
 * Runs a full-screen note screen: it places one NoteView in the ViewLayout container and drives it
 * from toolbar buttons, a width seek bar, dialogs and hardware keys. Toolbar and seek bar events
 * go to listener objects built from this activity, and those listeners call back into selectPen,
 * selectEraser, switchMenu and the dialog methods. The field mode is kept next to
 * drawView.state.activeTool and toolMode, and a tool is switched on only when its button is
 * pressed while mode already names it. Export settings travel through exportType and fileName, and
 * a page chosen in LoadActivity comes back through onActivityResult, which swaps it into the
 * current page.
 */
package com.melnevik.calculnotefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class CalculAct extends Activity 
{
	AudioManager audioManager; 
	int savedVolume; 
	
	/**
	 * Width shown in penSizeText and on the seek bar, for the pen or the eraser depending on the
	 * last selection.
	 */
	int penSize = 5;
	NoteView drawView;
	SeekBar penSeekBar;
	TextView penSizeText;
	static final Config constants = new Config();
	
	/**
	 * Compared in selectPen and selectEraser to tell a first press, which only selects a tool,
	 * from a second press, which turns it on.
	 */
	int mode = constants.defaultTool;  // default, pen or eraser mode
	/**
	 * Set by setupWindow from the active network state.
	 */
	boolean online;
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SizeSeekBarListener(this); 

	View.OnClickListener clickListener = new ToolbarClickListener(this);
	
	private LinearLayout viewLayout;
	ImageView fileButton, penButton, eraserButton;
	Intent loadIntent;
	
	/**
	 * Passed by exportFile as the output name for the image or PDF.
	 */
	String fileName = null;
	int exportType = 1;  // 1 = radioNone, 2 = radioWhite
	
	
	/**
	 * Maps the checked radio button to exportType; if neither known button is checked, exportType
	 * keeps its previous value.
	 */
	void readExportChoice(View dialogView)
	{
		RadioGroup group = (RadioGroup)dialogView.findViewById(R.id.radioGroup);
		int selectedId = group.getCheckedRadioButtonId();
		
		switch(selectedId)
		{
		case R.id.radioNone: exportType = 1; break;
		case R.id.radioWhite: exportType = 2; break;
		}
	}
	
	
	/**
	 * Builds a new NoteView on each call, so any earlier view and its state are dropped from the
	 * layout.
	 */
	private void setupDrawView()
	{
		drawView = new NoteView(this);  // pass the context 
		drawView.setOnHoverListener(new HoverListener(this));
		
		if(viewLayout == null)  // if the view is not initialized yet
			viewLayout = (LinearLayout)findViewById(R.id.ViewLayout); 
		
		// Clearing the container first keeps exactly one drawing view in it.
		if(viewLayout.getChildCount() > 0)
			viewLayout.removeAllViews();
			
		viewLayout.addView(drawView);  // replace the DrawingView 
	}
	
	public int dpToPx(double dp)
	{
	   float screenDensity = this.getResources().getDisplayMetrics().density;
	   // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 45 dp at density 1.5
	   // gives 67.5 + 0.5 = 68 px.
	   return (int) (dp*screenDensity + 0.5);
	} 
	
	public void playClickSound()
	{
		audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}
	
	/**
	 * A type of 0 or 1 is passed directly as the toast duration, and any other value falls back to
	 * a short toast.
	 */
	public void showToast(int msgID, int type)  // type = 0 -> short, = 1 -> long
	{
		switch(type)
		{
			case 0: if(type == 0 || type == 1) { Toast.makeText(this, msgID, type).show(); } break; //Toast.LENGTH_SHORT  = 0, Toast.LENGTH_LONG = 1
			case 1: if(type == 0 || type == 1) { Toast.makeText(this, msgID, type).show(); } break;
	
			
			default: Toast.makeText(this, msgID, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setupWindow(Context context)  
	{ 
		// The network check asks for the active network info three times and sets online only when
		// it is non-null, available and connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// Window features must be requested before setContentView, which is why onCreate calls
		// this method first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		savedVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		  
		if(connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()  
				&& connectivityManager.getActiveNetworkInfo().isConnected())  
		{ 
			// Network is available for use 
			online = true; 
		} else  
			online = false; 
	}

	/**
	 * Same duration rule as showToast, but for literal text instead of a string resource.
	 */
	public void showMessage(CharSequence text, int type)  // type = 0 -> short, = 1 -> long
	{
		switch(type)
		{
			case 0: if(type == 0 || type == 1) { Toast.makeText(this, text, type).show(); } break; //Toast.LENGTH_SHORT  = 0, Toast.LENGTH_LONG = 1
			case 1: if(type == 0 || type == 1) { Toast.makeText(this, text, type).show(); } break;

			default: Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}
	
	//alert dialog
	public void showAlert(String alert)
	{  
		// Not cancelable, so only the positive button closes it.
		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		aboutBuilder.setTitle(R.string.paid0);  
		aboutBuilder.setMessage(alert);  
		aboutBuilder.setIcon(R.drawable.ic_launcher);     
		aboutBuilder.setCancelable(false);  
		aboutBuilder.setPositiveButton(R.string.mtext_9, new InfoDialogListener(this));  
		aboutBuilder.show();
	}
	
	public void closeActivity()
	{
		finish();
	}

	/**
	 * Does nothing unless the pen or the eraser is on; otherwise it deactivates that tool and
	 * resets both activeTool and mode to the default.
	 */
	public void exitTool()
	{ 
		if(drawView.state.activeTool == constants.penMode || drawView.state.activeTool == constants.eraserMode) //exit tool
		{
			if(drawView.state.activeTool == constants.penMode) //pen mode
				drawView.penTool.deactivate();
			else if(drawView.state.activeTool == constants.eraserMode)  //eraser mode
				drawView.eraserTool.deactivate();
			
			drawView.state.activeTool = mode = constants.defaultTool;  // return to default mode
		}
	}

	/**
	 * Toggles the menu. Closing it restores the button images and widths for the last tool kept in
	 * toolMode. Opening it shows every tool button unselected and resets mode, so the next tool
	 * press only selects a tool.
	 */
	public void switchMenu()
	{
		if(drawView.state.menuState == constants.menuOpen)  // close menu
		{
			drawView.closeMenu();
			
			fileButton = (ImageView)findViewById(R.id.button_file);
			fileButton.setImageResource(R.drawable.mmenu_file);
			
			// selectPen and selectEraser turn a tool on only when mode already names it, so this
			// call mainly restores the highlight and width display.
			if(drawView.state.toolMode == constants.TOOL_PEN)  // last is pen mode
				selectPen();
			else  // last is eraser
				selectEraser();
		} 
		else  // open menu
		{
			drawView.openMenu();
		
			fileButton = (ImageView)findViewById(R.id.button_file);
			fileButton.setImageResource(R.drawable.mmenu_file_b);
			
			penButton = (ImageView)findViewById(R.id.button_pen);
			penButton.setImageResource(R.drawable.smenu_pen);
			
			eraserButton = (ImageView)findViewById(R.id.button_eraser);
			eraserButton.setImageResource(R.drawable.smenu_erase);
			
			mode = constants.defaultTool;
		}
	}
	
	/**
	 * Two-press scheme: from the default mode, a first press sets toolMode and mode to pen, and a
	 * second press, with mode already penMode, sets activeTool and activates the pen tool.
	 */
	public void selectPen()
	{
		if(mode == constants.penMode) //already in pen mode
		{
			drawView.state.activeTool = constants.penMode;  // turn the pen tool on
			drawView.penTool.activate();
		}

		drawView.state.toolMode = constants.TOOL_PEN;
		
		updatePenSize();
		
		penButton = (ImageView)findViewById(R.id.button_pen);
		penButton.setImageResource(R.drawable.smenu_pen_b);
		
		eraserButton = (ImageView)findViewById(R.id.button_eraser);
		eraserButton.setImageResource(R.drawable.smenu_erase);
		
		fileButton = (ImageView)findViewById(R.id.button_file);
		fileButton.setImageResource(R.drawable.mmenu_file);
		
		mode = constants.penMode;
	}

	/**
	 * The alt pen type and the main pen keep separate widths; the chosen one is shown with at
	 * least two digits (7 becomes "07", 12 stays "12") and copied to the seek bar.
	 */
	public void updatePenSize()
	{
		if(drawView.state.penType == constants.PEN_TYPE_ALT)  // translucent pen
			penSize = drawView.state.penWidthAlt;
		else  // main pen
			penSize = drawView.state.penWidthMain;
		
		if(penSize >= 10)
			penSizeText.setText("" + penSize);
		else
			penSizeText.setText("0" + penSize);
		
		penSeekBar.setProgress(penSize);
	}
	
	/**
	 * Same two-press scheme as selectPen; the eraser has a single width, eraserWidth.
	 */
	public void selectEraser()
	{
		if(mode == constants.eraserMode) //already in eraser mode
		{
			drawView.state.activeTool = constants.eraserMode;  // turn the eraser tool on
			drawView.eraserTool.activate();
		}

		drawView.state.toolMode = constants.TOOL_ERASER;
		
		penSize = drawView.state.eraserWidth;
		
		if(penSize >= 10)
			penSizeText.setText("" + penSize);
		else
			penSizeText.setText("0" + penSize);
		
		penSeekBar.setProgress(penSize);
		
		penButton = (ImageView)findViewById(R.id.button_pen);
		penButton.setImageResource(R.drawable.smenu_pen);
		
		eraserButton = (ImageView)findViewById(R.id.button_eraser);
		eraserButton.setImageResource(R.drawable.smenu_erase_b);
		
		fileButton = (ImageView)findViewById(R.id.button_file);
		fileButton.setImageResource(R.drawable.mmenu_file);
		
		mode = constants.eraserMode;
	}
	
	public void confirmNewProject()
	{  
		AlertDialog.Builder saveBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		saveBuilder.setTitle(R.string.mtext_3);
		saveBuilder.setMessage(R.string.new_project);  
		saveBuilder.setIcon(R.drawable.ic_launcher);   
		saveBuilder.setPositiveButton(R.string.mtext_3, new SaveDialogListener(CalculAct.this)).setNegativeButton(R.string.mtext_7, new CancelDialogListener(CalculAct.this));  
	
		saveBuilder.show();
	}

	/**
	 * Inflates the custom save layout, whose radio group readExportChoice reads later, and always
	 * returns true.
	 */
	public boolean showSaveDialog()
	{
	       LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	       View dialogView = li.inflate(R.layout.save_file_dialog,
	                (ViewGroup) findViewById(R.id.layout_root));
	         
	        AlertDialog.Builder exportBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			exportBuilder.setTitle(R.string.mtext_4);
			exportBuilder.setView(dialogView);  
			exportBuilder.setMessage(R.string.export);  
			
			EditText input = (EditText) dialogView.findViewById(R.id.input_path);
			// The default name is "Output" followed by the current Unix time in seconds.
			input.setText("Output" + System.currentTimeMillis()/1000);
		
			exportBuilder.setPositiveButton(R.string.mtext_4, new ExportClickListener(this, input, dialogView));  
			exportBuilder.setNegativeButton(R.string.mtext_7, new ExitDialogListener(this)); 
			
			AlertDialog dialog = exportBuilder.create();
			
			dialog.show();

	    return true; 
	}
	
	/**
	 * exportType 1 saves the current page bitmap as an image keyed by its page id and shows a
	 * warning dialog if that fails; 2 exports a PDF. For any value the menu is toggled afterwards.
	 */
	public void exportFile()
	{
		if(exportType == 1)
		{
			//decide which page
			if (drawView.pageStorage.saveImage(drawView.state.bitmap, fileName, drawView.state.pageIds[drawView.state.pageIndex]))
				showToast(R.string.export1, 1);
			else
				showWarningDialog();
		}
		else if(exportType == 2)
			drawView.exportPdf(fileName);
		  
		switchMenu();
	}
	
	public void showAboutDialog()
	{
		// If the package lookup fails, versionName stays null and string concatenation writes
		// "null" into the message.
		String versionName = null;
		try 
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {}
		
		String message = getResources().getString(R.string.ltext_1) + versionName;
		message += "\n\n" + getResources().getString(R.string.ltext_2);
		message += "\n" + getResources().getString(R.string.ltext_3);  
		message += "\n" + getResources().getString(R.string.ltext_4);  
		message += "\n\n" + getResources().getString(R.string.ltext_5);
		
		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		aboutBuilder.setTitle(R.string.info1);  
		aboutBuilder.setMessage(message);  
		aboutBuilder.setIcon(R.drawable.ic_launcher);     
		aboutBuilder.setCancelable(false);  
		aboutBuilder.setPositiveButton(R.string.mtext_9, new AboutDialogListener(this));  
		aboutBuilder.show();
	}

	//show paid dialog
	public void showPaidDialog()
	{
		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		aboutBuilder.setTitle(R.string.paid0);  
		aboutBuilder.setMessage(R.string.paid8);  
		aboutBuilder.setIcon(R.drawable.ic_launcher);     
		aboutBuilder.setCancelable(false);  
		aboutBuilder.setPositiveButton(R.string.mtext_9, new InfoDialogListener(this));  
		aboutBuilder.show();
	}
	
	//replace current page by the one loaded
	public void applyLoadedFile()
	{
		// The current page and its thumbnail are saved under the old startTime before startTime is
		// overwritten; reversing these steps would store them under the loaded page's id.
		drawView.pageStorage.savePage(drawView.state.bitmap, drawView.state.startTime, drawView.state.pageIds[drawView.state.pageIndex]);
		
		drawView.pageStorage.saveThumbnail(drawView.state.bitmap, drawView.state.startTime, drawView.state.pageIds[drawView.state.pageIndex]);
		
		drawView.state.previousId = drawView.state.startTime;
		// pageIdText must hold only digits, otherwise parseLong throws NumberFormatException.
		drawView.state.startTime = Long.parseLong(drawView.state.pageIdText);
	
		drawView.loadNote(drawView.state.startTime);
	}
	
	//show warning dialog
	public void showWarningDialog()
	{
		AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);  
		warningBuilder.setTitle(R.string.mtext_12);  
		warningBuilder.setMessage(R.string.ltext_13);  
		warningBuilder.setIcon(R.drawable.ic_launcher);     
		warningBuilder.setCancelable(false);  
		warningBuilder.setPositiveButton(R.string.mtext_9, new ResetDialogListener(this));  
		warningBuilder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
	 
		if(requestCode == 1001) 
		{
			// Only this result code from request 1001 triggers a reload; other results skip
			// straight to the preview refresh and redraw.
			final int RELOAD = 200;
			  
			if(resultCode == RELOAD)  
			{
				Bundle extras = intent.getExtras();
				
				String receivedMessage = extras.getString("ABC");
				
				//drop the first character and the extension
				drawView.state.pageIdText = receivedMessage.substring(1, (receivedMessage.length() - 4));  // extract only the File ID
					
				if(drawView.state.pageIdText != null)  
					applyLoadedFile();  // put file content to current page
			}
		}
	 
		// The file menu preview is refreshed whenever GlobalState.checked is set, whatever the
		// request code was.
		if(GlobalState.checked)  
			drawView.fileMenu.loadPreview();  
		
		drawView.invalidate();  
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setupWindow(this);
		
		setContentView(R.layout.activity_calcul);
		
		//setup all buttons and stuff
		setupDrawView();
		
		findViewById(R.id.button_file).setOnClickListener(clickListener);
		findViewById(R.id.button_undo).setOnClickListener(clickListener);
		findViewById(R.id.button_redo).setOnClickListener(clickListener);
		findViewById(R.id.button_pen).setOnClickListener(clickListener);
		findViewById(R.id.button_eraser).setOnClickListener(clickListener);
		findViewById(R.id.button_minus).setOnClickListener(clickListener);
		findViewById(R.id.button_plus).setOnClickListener(clickListener);
		
		penSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		// Starts at 5 to match penSize, which is also copied into penWidthMain below.
		penSeekBar.setProgress(5);  // initial width = 5
		penSeekBar.setOnSeekBarChangeListener(seekListener);
		
		penSizeText = (TextView)findViewById(R.id.pensize);
		if(penSize >= 10)
			penSizeText.setText("" + penSize);
		else
			penSizeText.setText("0" + penSize);
		
		drawView.state.penWidthMain = penSize;

		// Built once here and reused whenever the load screen is opened.
		loadIntent = new Intent(getApplicationContext(), LoadActivity.class);  // Call the second activity to open file
		
		fileButton = (ImageView)findViewById(R.id.button_file);
		fileButton.setImageResource(R.drawable.mmenu_file);
		
		//pen on mode
		penButton = (ImageView)findViewById(R.id.button_pen);
		// The pen button starts highlighted even though mode starts at the default tool, so the
		// pen still needs a press before it turns on.
		penButton.setImageResource(R.drawable.smenu_pen_b);
		
		eraserButton = (ImageView)findViewById(R.id.button_eraser);
		eraserButton.setImageResource(R.drawable.smenu_erase);
	} 
	
	@Override
	protected void onDestroy()  
	{		  
		super.onDestroy();
		
		// Releases the drawing view's resources after the activity is torn down.
		drawView.recycle();
	} 
	
	/**
	 * Back closes, in order of priority, the menu, then an active tool, then an open side
	 * menu, and only then the activity. Every key returns true, so none reaches the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{		
		if(keyCode == KeyEvent.KEYCODE_BACK)   // press back
		{ 
			if(drawView.state.menuState == constants.menuOpen)  // if the menu is open
			{
				switchMenu();
				drawView.invalidate();
			} 
			else if(drawView.state.activeTool == constants.penMode || drawView.state.activeTool == constants.eraserMode)  // if a tool is on
			{  
				exitTool();
				drawView.invalidate();
			}
			else
			{ 
				// Leaving the side menu also frees its bitmaps, so a later back press closes the
				// activity.
				if(drawView.state.backState == constants.backActive)
				{ 
					drawView.state.backState = constants.backIdle; 
					drawView.sideMenu.recycleBitmaps();
				}
				else  // close Activity
					closeActivity();
			}  
		} 
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)  // press volume up 
		{
			// Volume keys are handled here because every key is consumed; they change the music
			// stream and show the system volume UI.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)  // press volume down
		{
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
	   
		return true; 	 
	} 
}
