/*
 * Shows note thumbnails as a vertically scrolling two-column bookshelf, with images read as PNG
 * files from a folder on external storage. The first onDraw runs initLayout, which measures the
 * view, lists and counts the thumbnails, loads one page of up to ten, and decodes the shelf and
 * background images. Each draw paints the tiled background, the shelf boards, the thumbnails and a
 * frame around the selected one. Dragging moves scrollY, which is clamped between viewHeight -
 * contentHeight and 0. Releasing starts a fling that stepScroll slows frame by frame, each step
 * posting a delayed redraw until flingStep reaches 16; deleteNote removes a note's folders and its
 * preview image.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ThumbnailShelfView extends View {

	/**
	 * Supplies the path fragments that are joined to the external storage root to reach the note,
	 * thumbnail and preview folders.
	 */
	static final Config paths = new Config();

	/**
	 * True while a fling is running; onDraw keeps calling stepScroll until it clears.
	 */
	private boolean scrolling;
	private boolean dragged;

	Context context;
	
	Paint paint; /** 画笔 */

	Bitmap shelfBitmap;
	Bitmap backgroundBitmap;

	int viewWidth, viewHeight;
	int shelfWidth, shelfHeight;
	int thumbWidth; /** 略缩图宽度 */
	int thumbHeight; /** 略缩图高度 */

	float spacing;	/** 略缩图间距 */
	float scale;

	String[] thumbPaths;
	
	float downX, downY;	/** 按下处的X,Y坐标点 */
	float upX, upY; /** 抬起处的X,Y坐标点 */
	float lastX, lastY;
	float scrollDelta = 0;
	/**
	 * Vertical content offset in pixels: 0 shows the top, and negative values scroll further down.
	 */
	float scrollY = 0;
	float lastScrollY = 0;
	float scrollDistance = 0;
	/**
	 * Fling progress from 0 to 16; it rises by 2 per step, and 16 ends the fling.
	 */
	int flingStep = 0;
	int pageIndex = 0;
	int maxPageIndex = 0;
	float contentHeight = 0;
	/**
	 * 1 means layout is still pending, so onDraw calls initLayout, which sets it to 0.
	 */
	int state = 1;

	int selectedIndex = 0;	/** 选中图的下标 */
	
	boolean ready = false;
	
	/**
	 * Holds the current page's Bitmaps; index i here is the thumbnail at thumbPaths[pageStart +
	 * i].
	 */
	ArrayList thumbnails = new ArrayList();
	
	int thumbCount = 0, pageStart = 0, pageEnd = 0;
	
	public ThumbnailShelfView(Context context){
		super(context);
		spacing = 30;
		initPaint(context);
	}

	private void drawShelf(Canvas canvas) {
		int spaceCount = 0;
		
		spaceCount = (int)((scrollY+spacing)/(thumbHeight+spacing))*2;		
		if(spaceCount < 0) spaceCount = -spaceCount;
		
		float offset = scrollY;
		
		// The background is stretched to the view size and drawn twice to tile it. For example,
		// with viewHeight 1000 and scrollY -2300, the offset becomes -300 (Java's % keeps the
		// sign), so the copies sit at -300 and 700.
		if (scrollY < -viewHeight){
			offset = scrollY%viewHeight;
		}else{
			offset = scrollY;
		}
		
		if(backgroundBitmap != null){
			canvas.drawBitmap(backgroundBitmap, 0, offset, null);
		}
		// At offset 0 one copy already fills the view, so the second copy is skipped.
		if(offset != 0){
			if(backgroundBitmap != null){
				canvas.drawBitmap(backgroundBitmap, 0, offset + viewHeight, null);
			}
		}
		
		// Six boards are drawn whatever the thumbnail count, spaced one row pitch apart and raised
		// 45*scale; a board is skipped when it lies wholly above or below the view.
		for (int i = 0; i < 6 ; i ++) {
		
			float offsetY = scrollY + i*(thumbHeight + spacing + 50*scale)  - 45*scale;
			if (offsetY > -shelfHeight && offsetY < viewHeight) {
				if(shelfBitmap != null){
					canvas.drawBitmap(shelfBitmap, 0, offsetY, null);
				}
			}
			
		}

		float rectangleY = 0;
		
		for(int i = 0; i < thumbnails.size(); i ++) {

			// The row is i/2, with a pitch of thumbHeight + 80*scale below a 40*scale margin. With
			// scale 1 and thumbHeight 300, i = 3 gives scrollY + 40 + 380.
			rectangleY = scrollY + 40*scale + (i/2)*(thumbHeight  + 80*scale);

			if(rectangleY > -thumbHeight && rectangleY < viewHeight+thumbHeight){
				
				// Even indexes go in the left column at viewWidth/9 and odd ones at 5*viewWidth/9.
				// With thumbnails viewWidth/3 wide, the columns span 1/9–4/9 and 5/9–8/9, the same
				// bands the tap test in onTouchEvent uses.
				if(i % 2 == 0){
					if(thumbnails.get(i) != null){
						canvas.drawBitmap((Bitmap)thumbnails.get(i),viewWidth / 9, rectangleY, null);
					}	
					// The frame is drawn only when selectedIndex is a valid index into the current
					// page list.
					if(selectedIndex <= thumbnails.size()-1){
						if(i == selectedIndex){
							RectF drawRect = new RectF((viewWidth / 9), rectangleY, (viewWidth / 9) + ((Bitmap)thumbnails.get(i)).getWidth(), rectangleY + ((Bitmap)thumbnails.get(i)).getHeight());
							canvas.drawRect(drawRect, paint);
						}
					}		
				}else{
					if(thumbnails.get(i) != null){
						canvas.drawBitmap((Bitmap)thumbnails.get(i),(5 * viewWidth) / 9, rectangleY, null);
					}
					if(selectedIndex <= thumbnails.size()-1){
						if(i == selectedIndex){
							RectF drawRect = new RectF((viewWidth*5 / 9), rectangleY, ((viewWidth*5 / 9) + ((Bitmap)thumbnails.get(i)).getWidth()), rectangleY + ((Bitmap)thumbnails.get(i)).getHeight());
							canvas.drawRect(drawRect, paint);
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Each step moves by scrollDelta scaled by 14/16, then 12/16 and so on down to 0, so a delta
	 * of 32 moves 28, 24, 20 and so on.
	 */
	private void stepScroll(){
		float delta = 0;

		flingStep += 2;
		delta = scrollDelta * (16-flingStep)/16;
		scrollY += delta;		

		// The lower bound is applied first, so content shorter than the view ends at scrollY 0.
		if (scrollY < viewHeight - contentHeight)
			scrollY = viewHeight - contentHeight;
		if (scrollY > 0)
			scrollY = 0;

		// A zero step, including one caused by a zero scrollDelta, sets flingStep to 16 so the
		// next onDraw ends the fling.
		if(delta==0){
			flingStep = 16;
		}	
		// The empty message triggers RedrawHandler after 30 ms; that redraw re-enters onDraw,
		// which calls stepScroll again.
		RedrawHandler redrawHandler = new RedrawHandler(this);
		redrawHandler.sendEmptyMessageDelayed(0, 30);
	}
	
	public Bitmap loadThumb(String name)
	{
		Bitmap b = null;
		
		try{
			
			String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		    String dir = sdCard + paths.thumbTotalPath;

		    String FilePath = dir + name;
			BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inSampleSize = 1;
		    // Decoding is at full size, and any exception is swallowed; a null result falls back
		    // to the noimage resource.
		    b = BitmapFactory.decodeFile(FilePath, options);
		}catch(Exception ex){
		}
		
		if(b == null) b = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
        
		if (b != null) {
			// The first thumbnail loaded fixes the size used for all later ones. It keeps its own
			// size if it is exactly viewWidth/3 wide; otherwise it becomes viewWidth/3 wide with
			// the view's aspect ratio, so 720x1280 gives 240x426.
			if (thumbHeight == 0 || thumbWidth == 0) {
				thumbWidth = b.getWidth();
				thumbHeight = b.getHeight();
				if (thumbWidth != viewWidth / 3){
					float ratio = (float) viewHeight / viewWidth;
					thumbWidth = viewWidth / 3;
					thumbHeight = (int) (ratio * thumbWidth);
					b = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, true);
				}
			} else {
				b = Bitmap.createScaledBitmap(b, thumbWidth, thumbHeight, true);
			}
		}

		return b;
	}
	
	public void initLayout(){
		// Needs a measured view, which is why onDraw calls it rather than the constructor.
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		// Layout constants are tuned for an 800-pixel-wide view; scale converts them to this
		// width.
		scale = viewWidth / 800.0f;
		spacing = 30 * scale;
		thumbHeight = (viewHeight+50)/3;
		
		thumbCount = countThumbs();
		// With no thumbnails this sets selectedIndex to -1.
		if (selectedIndex >= thumbCount) selectedIndex = thumbCount-1;
		
		loadPage(0);
		loadBitmaps();
		
		state = 0;
	}
	
	public void loadPage(int reload){
		clearThumbs();

		scrollY = 0;
		
		// A page covers ten thumbnails starting at pageIndex*10 plus the reload offset, capped at
		// thumbCount. For example, 23 thumbnails with pageIndex 2 give 20..23.
		pageStart = pageIndex * 10 + reload;
		pageEnd = pageStart + 10;
		
		if (pageEnd > thumbCount) pageEnd = thumbCount;
		
		if (thumbPaths != null) {
			String name;
			for(int i = pageStart ; i < pageEnd ; i++)
			{
				name = thumbPaths[i];
				thumbnails.add(loadThumb(name));
			}
		}
		
		// n*10/2 is odd exactly when n is odd, so the row count is ceil(n/2). Five thumbnails at
		// scale 1, thumbHeight 426 and spacing 30 give 3*(426+30+40)+40 = 1528.
		contentHeight = (((((pageEnd-pageStart)*10/2) % 2 == 1) ? 1 : 0) + (pageEnd-pageStart)/2) * (thumbHeight + spacing + scale * 40) + scale * 40;
	}
	
	public void initPaint(Context context)
	{
		// The stored context is used later to decode resources and, cast to LoadActivity, to play
		// the click sound.
		this.context = context;
		
		paint = new Paint();
		paint.setColor(Color.rgb(222, 101, 107));
		paint.setStyle(Paint.Style.STROKE);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(8);
	}

	/**
	 * 遍历删除文件夹
	 * @param sPath
	 */
	public void deleteFolder(File sPath) {  		
		// Children are deleted depth first so the directory is empty when it is deleted. sPath
		// must be an existing directory, because listFiles returns null otherwise.
		File[] files = sPath.listFiles();   
		for(int i = 0 ; i < files.length ; i++) {
			if(files[i].isFile()) {  
				files[i].delete();
			}else {  
				deleteFolder(files[i]);
			}
		}
		sPath.delete();
	}

	/**
	 * 统计略缩图
	 * @return
	 */
	public int countThumbs() {
		int count = 0;

		thumbPaths = getThumbList();
		if (thumbPaths == null) {
			count = 0;
		} else {
			count = thumbPaths.length;
			// maxPageIndex is the last zero-based page of ten: 23 thumbnails give 2, 20 give 1,
			// and 0 gives 0.
			maxPageIndex = count/10;
			if (count % 10 == 0 && count != 0) maxPageIndex = maxPageIndex - 1;
		}

		return count;
	}
	
	/**
	 * 准备释放笔记的略缩图数据
	 * @param fileName
	 * @return
	 */
	public boolean deleteNote(String fileName) {
		// Strips the first character and the last four, so ".1234.png" yields "1234", the same
		// form as the preview name rebuilt below.
		String noteTime = fileName.substring(1, fileName.length() - 4);
		
		// A name that is not digits makes parseLong throw NumberFormatException.
		long noteTimeLong = Long.parseLong(noteTime);
		if(GlobalState.lastCheckTime == noteTimeLong) return false;		
		GlobalState.checked = true;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) return false;
			
	    // A missing note folder returns false before anything is deleted. A missing thumbnail
	    // folder is skipped, so the preview still goes; a missing preview folder returns false.
	    File sPath = null;
	    String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = sdCard + paths.savePath + noteTime + "/";		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    sPath = new File(path);
		    if(!sPath.isDirectory()){
		    	return false;
		    }
		}
		deleteFolder(sPath);
		
		sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = sdCard + paths.thumbPath + noteTime + "/";	
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    sPath = new File(path);
		    if(sPath.isDirectory()){
		    	deleteFolder(sPath);
		    }
		}
		
		sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		path = sdCard + paths.thumbTotalPath;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    sPath = new File(path);
		    if(!sPath.isDirectory()){
		    	return false;
		    }
		}

		File previewFile = new File(sPath, "." + noteTime + ".png");
		if(previewFile.exists()){
			previewFile.delete();
		}			
		
		return true;
	}

	public void loadBitmaps(){
		// The shelf image is scaled to the full view width while keeping its aspect ratio.
		shelfBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookshel);
		shelfWidth = viewWidth;
		shelfHeight = (int) (((float) shelfBitmap.getHeight() / shelfBitmap.getWidth()) * shelfWidth);
		if(shelfBitmap != null){
			shelfBitmap = Bitmap.createScaledBitmap(shelfBitmap, shelfWidth, shelfHeight, true);
		}
		
		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bookbg);
		if(backgroundBitmap != null){
			backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, true);
		}
	}
	
	/**
	 * Nulling the fields makes drawShelf skip these images from then on.
	 */
	public void releaseBitmaps(){
		clearThumbs();
		if(shelfBitmap != null){
			if(shelfBitmap instanceof Bitmap){
				shelfBitmap.recycle();
			}
			shelfBitmap = null;
		}
		if(backgroundBitmap != null){
			if(backgroundBitmap instanceof Bitmap){
				backgroundBitmap.recycle();
			}
			backgroundBitmap = null;
		}
	}
	
	public void clearThumbs() {
		int size = thumbnails.size();
		for (int i = 0; i < size; i++) {
			// Removing at index 0 once per original element empties the list; each Bitmap is
			// recycled before it is removed, and null entries are removed too.
			if (thumbnails.get(0) != null && thumbnails.get(0) instanceof Bitmap) {
				((Bitmap)thumbnails.get(0)).recycle();
			}
			thumbnails.remove(0);
		}
	}

	/**
	 * 获取图片
	 * @return
	 */
	public String[] getThumbList() {

		String[] thumbPaths = null;
		
		try {

			File sPath = null;
			PngFilter filter = new PngFilter(this);
			String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
			String path = sdCard + paths.thumbTotalPath;
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			    sPath = new File(path);
			    if(sPath.isDirectory()){
			    	File[] tempThumbList = sPath.listFiles(filter);
			    	// File sorts by path, and the copy then runs in reverse, so the names come out
			    	// in descending order, e.g. [".200.png", ".100.png"]. Only the names are kept;
			    	// any exception, an unmounted storage or a missing folder gives null.
			    	Arrays.sort(tempThumbList);
			    	
			    	thumbPaths = new String[tempThumbList.length];
			    	for(int i = 0 ; i < tempThumbList.length ; i++){
			    		thumbPaths[i] = tempThumbList[tempThumbList.length - 1 - i].getName();
			    	}
			    }else{
			    	return null;
			    }
			} else {
				return null;
			}
		
		} catch (Exception ex) {

			return null;

		}

		return thumbPaths;
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		if (state == 1) {
			initLayout();
		}
		
		drawShelf(canvas);
		
		// Continues a fling: each draw takes one more step until flingStep reaches 16, then resets
		// the fling state.
		if (scrolling) {
			if(flingStep<16){
				stepScroll();
			}else{
				flingStep = 0;
				scrolling = false;
				scrollDelta = 0;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// ACTION_MASK strips the pointer index so multi-touch actions match these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN: // 按下

			downX = event.getX();
			downY = event.getY();
			lastX = downX;
			lastY = downY;			
			
			// A touch stops any fling that is running.
			if(scrolling){
				flingStep = 0;
				scrolling = false;
				scrollDelta = 0;
			}
			break;
		
		case MotionEvent.ACTION_UP: // 离开

			upX = event.getX();
			upY = event.getY();
				
			// Counts as a tap when the finger moved under 20*scale on each axis and the further
			// bound on upY holds.
			if(Math.abs(upX - downX) < 20*scale && Math.abs(upY - downY) < 20*scale && ((upY+scrollY)/(thumbHeight + spacing)-spacing) < thumbHeight){
								
				if(downX > viewWidth / 9 && downX < viewWidth * 4 / 9){
					// The row comes from the touch point in content space. With scale 1,
					// thumbHeight 426, scrollY -200 and upY 700, 900/506 gives row 1, so index 2
					// on the left or 3 on the right. Taps outside both columns keep the old index
					// but still play the sound, and the context must be a LoadActivity.
					selectedIndex = (int)((upY - scrollY) / (thumbHeight + 80*scale));
					selectedIndex *= 2;
				}else if(downX > viewWidth * 5 / 9 && downX < viewWidth * 8 / 9){
					selectedIndex = (int)((upY - scrollY) / (thumbHeight + 80*scale));
					selectedIndex *= 2;
					selectedIndex += 1;
				}
				
				((LoadActivity)context).playClickSound();

			}
			
			// Every release starts a fling from the last move delta; the extra delta added here is
			// clamped by the stepScroll call that follows.
			scrolling = true;
			dragged = true;			
			
			scrollY += scrollDelta;
			scrollDistance += scrollY - lastScrollY;
			lastScrollY = scrollY;
			
			stepScroll();
			invalidate();
			break;
		
		case MotionEvent.ACTION_MOVE: // 滑动
			
			upX = event.getX();
			upY = event.getY();
			// Finger movement per move event; it becomes the starting fling velocity.
			scrollDelta = (upY - lastY);
			lastX = upX;
			lastY = upY;							
			
			scrollY += scrollDelta;		
			if (scrollY < viewHeight - contentHeight)
				scrollY = viewHeight - contentHeight;
			if (scrollY > 0)
				scrollY = 0;

			scrollDistance += scrollY - lastScrollY;
			lastScrollY = scrollY;
			
			invalidate();
			break;
		
		default:
			break;
		
		}
		
		// Returning true, including for ACTION_DOWN, makes Android deliver the following move and
		// up events to this view.
		return true;
	}
}
