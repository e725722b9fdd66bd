/*
 * Reads and writes a note's files on external storage: page PNGs and a line-per-value data.ser
 * under savePath plus the note id, thumbnails under thumbPath, background and menu images under
 * backgroundPath, and exported pages under exportPath. Sizes and context come from the
 * DrawingCanvas passed in, and the page list, counters and background ids are read from and
 * written into that shared object. Folders are created on demand when storage is mounted, and new
 * ones get a .nomedia file. The export folder is the exception: its images go to the media scanner
 * through MediaScanListener and the scanner field.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PageStorage {

	/**
	 * Path names, historySize and BACKGROUND_NONE are read from this one Config, which every
	 * PageStorage shares.
	 */
	static final Config constants = new Config();
	DrawingCanvas state; 
	Context context;
	int width, height;
	int screenWidth, screenHeight;

	int loadCount = 0;
	int saveCount = 0;
	int errorCount = 0;
	int lastId = 0;
	boolean scanning = false;

	/**
	 * Connection made by the latest scanFile call; MediaScanListener reaches it through its owner
	 * to start the scan and then to disconnect.
	 */
	MediaScannerConnection scanner;

	
	public PageStorage(DrawingCanvas drawState) {
		state = drawState;		
		context = state.context;
		width = state.maxWidth;
		height = state.maxHeight;
		screenWidth = state.viewWidth;
		screenHeight = state.viewHeight;
	}

		
	/**
	 * Writes dir_/.nomedia holding state.noMediaFirst and state.noMediaSecond on two lines; the
	 * file's presence makes the media scanner skip the folder. Errors are only logged, and the
	 * writer is closed if it was opened.
	 */
	private void createNoMedia(File dir_) {
		FileWriter fw = null;
		BufferedWriter out = null;
		String noMediaFile;
		
		try {
			noMediaFile = dir_ + "/.nomedia";						
			fw = new FileWriter(noMediaFile);
			out = new BufferedWriter(fw);
			
			out.write(Integer.toString(state.noMediaFirst));
			out.newLine();
			out.write(Integer.toString(state.noMediaSecond));			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies asset name_ into dir_ in 4096-byte chunks, but only when no file of that name exists
	 * yet, so files already there are never overwritten. Errors are logged, and both streams get a
	 * close attempt.
	 */
	private void copyAsset(File dir_, String name_) {
		AssetManager assetManager = null;
		InputStream in = null;
		OutputStream out = null;
		if (!(new File(dir_, name_)).exists()) {
			assetManager = context.getResources().getAssets();
			try {
				File outFile = new File(dir_, name_);
				in = assetManager.open(name_);
				out = new BufferedOutputStream(new FileOutputStream(outFile));
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// ignore exception
					}					
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore exception
					}
				}
			}		
		}
	}
	
	/**
	 * Decodes page page_ of note id_ from .p<page_>.png in that note's folder, using scale_ as
	 * inSampleSize (2 halves each side). It returns null when the file is missing or cannot be
	 * decoded, and creates the note folder with its .nomedia if absent.
	 */
	public Bitmap loadPageBitmap(long id_, int page_, int scale_) {
		Bitmap bitmap = null;
		Options opt;
		File dir = null;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		baseDir += constants.savePath;
		baseDir += id_;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
				createNoMedia(dir);
			}
		}
			
		// If storage is not mounted, dir stays null and the file name is resolved on its own,
		// relative to the working directory.
		File file = new File(dir, ".p" + page_ + ".png");
		try {
			if (file.exists()) {
				String root = Environment.getExternalStorageDirectory().getAbsolutePath();
				String absolutePath = root + constants.savePath;
				absolutePath += id_;
				absolutePath += "/.p";
				absolutePath += page_;
				absolutePath += ".png" ;				
				opt = new Options();
				opt.inSampleSize = scale_;
				bitmap = BitmapFactory.decodeFile(absolutePath, opt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		return bitmap;
	}

	
	/**
	 * Builds a full-size (state.maxWidth x state.maxHeight) page by painting white, then the background
	 * image, then foreground_ on top. The cover (page 0) uses backgroundId and other pages use
	 * backgroundPrev; in both cases a background is drawn only when backgroundId is not
	 * BACKGROUND_NONE.
	 */
	public Bitmap composeBackground(Bitmap foreground_, int page_) {
		Bitmap bitmap = Bitmap.createBitmap(state.maxWidth, state.maxHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Bitmap background = null;
		Log.v("CALCUL", "커버: " + page_);
		if (page_ == 0) {
			canvas.drawColor(Color.WHITE);
			if (state.backgroundId != constants.BACKGROUND_NONE) {
				background = loadImage("background" + state.backgroundId + ".png", 1);
				if (background != null) { 
					// Decoded at full size, then stretched to maxWidth x maxHeight whatever its
					// aspect ratio, so it fills the page.
					background = Bitmap.createScaledBitmap(background, state.maxWidth, state.maxHeight, true);
				}
			}
			if (background != null) {
				canvas.drawBitmap(background, 0, 0, null);
			}
						
		} else {
			canvas.drawColor(Color.WHITE);
			if (state.backgroundId != constants.BACKGROUND_NONE) {
				background = loadImage("background" + state.backgroundPrev + ".png", 1);
				if (background != null) {
					background = Bitmap.createScaledBitmap(background, state.maxWidth, state.maxHeight, true);						
				}
			}
			if (background != null) {
				canvas.drawBitmap(background, 0, 0, null);
			}
		}

		// Drawn unscaled at the origin; a foreground smaller than the page leaves the background
		// showing around it.
		if (foreground_ != null) {
			canvas.drawBitmap(foreground_, 0, 0, null);
		}
		
		return bitmap;
	}

	
	/**
	 * Decodes fileName_ from the background folder, the one copyAssets fills, using scale as
	 * inSampleSize. It returns null if the file is missing or undecodable, and creates the folder
	 * with a .nomedia on first use.
	 */
	public Bitmap loadImage(String fileName_, int scale) {
		Bitmap bitmap = null;
		Options opt = null;
		File dir = null;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		baseDir += constants.backgroundPath;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
				createNoMedia(dir);
			}
		}
			
		File file = new File(dir, fileName_);
		try {
			if (file.exists()) {
				String root = Environment.getExternalStorageDirectory().getAbsolutePath();
				String absolutePath = root + constants.backgroundPath;
				absolutePath += "/";
				absolutePath += fileName_;
				opt = new Options();
				opt.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(absolutePath, opt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}			
		
		return bitmap;
	}

	
	/**
	 * Copies the packaged background and thumb images into the background folder; because
	 * copyAsset skips existing files, repeated calls only fill in missing ones.
	 */
	public void copyAssets() {
		File dir = null;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		baseDir += constants.backgroundPath;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
				createNoMedia(dir);
			}
		}

		copyAsset(dir, "background2.png");
		copyAsset(dir, "background3.png");
		copyAsset(dir, "background4.png");
		copyAsset(dir, "background6.png");
		copyAsset(dir, "background7.png");
		copyAsset(dir, "background8.png");
		
		// These are the eight menu item images that SideMenu.load reads as thumb_1 to thumb_8.
		copyAsset(dir, "thumb_1.png");
		copyAsset(dir, "thumb_2.png");
		copyAsset(dir, "thumb_3.png");
		copyAsset(dir, "thumb_4.png");
		copyAsset(dir, "thumb_5.png");
		copyAsset(dir, "thumb_6.png");
		copyAsset(dir, "thumb_7.png");
		copyAsset(dir, "thumb_8.png");
	}
	
	
	/**
	 * Exports the composed page to "<fileNamePrefix_>.png" in the save folder, replacing any file
	 * of that name, then has the media scanner index it. It returns false when the write fails,
	 * and the composed bitmap is recycled before returning.
	 */
	public boolean saveImage(Bitmap foreground_, String fileNamePrefix_, int scale_) {
		// The page kind comes from state.pageIndex, not a parameter, so the current page decides
		// whether the cover background is used.
		Bitmap bitmap = composeBackground(foreground_, state.pageIndex);
		OutputStream fOut = null;
		File file = null;
		File dir = null;
		boolean saved = false;
		
		String titleDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		titleDir += constants.exportPath;
		
		// No .nomedia is written here, so the scanner started below can index the export.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(titleDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}						
		}
	
		file=new File(dir,  fileNamePrefix_ + ".png");  
		try {
			fOut = new FileOutputStream(file);							
			if (fOut != null) {
				// PNG is lossless, so the quality value has no effect; saved holds compress's
				// result, and a flush or close failure turns it false in the catch.
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
				scanFile(file.toString());
			}
		} catch (Exception e) {
			// A failed write still closes the file.
			saved = false;
			if (fOut != null) try { fOut.close(); } catch (Exception closeError) {}
		}
		
		if(bitmap != null) {
			if(bitmap instanceof Bitmap) {
				bitmap.recycle();
			}
		}		
		return saved;
	}
	
	
	/**
	 * Replaces scanner with a new connection for path_. The scan itself starts in
	 * MediaScanListener.onMediaScannerConnected once the connection is up, and this call does not
	 * wait for it.
	 */
	public void scanFile(String path_) {
		scanner = new MediaScannerConnection(context, new MediaScanListener(this, path_));
		scanner.connect();
	}	

	
	/**
	 * Fills the shared state from data.ser in the order savePage writes it: historySize page ids,
	 * then pageCounter, pageIndex, pageCount, backgroundPrev and backgroundId. It returns false
	 * only when the note folder is missing. A short or malformed file is logged, keeps the values
	 * read so far and leaves the rest unchanged, and the method still returns true.
	 */
	public boolean loadState(long id_) {
		File dir = null;
		File file;
		FileReader fileReader = null;
		BufferedReader in = null;
		String line;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		baseDir += constants.savePath;
		baseDir += id_;		
		baseDir += "/";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				return false;
			}
		}

		file = new File(dir, "data.ser");
		try {
			fileReader = new FileReader(file);
			in = new BufferedReader(fileReader);
			for (int i = 0; i < constants.historySize; i++) {
				line = in.readLine();
				// At end of file readLine gives null, and parseInt(null) throws, which ends the
				// read.
				state.pageIds[i] = Integer.parseInt(line);
			}
			line = in.readLine();
			state.pageCounter = Integer.parseInt(line);
			line = in.readLine();
			state.pageIndex = Integer.parseInt(line);
			line = in.readLine();
			state.pageCount = Integer.parseInt(line);
			line = in.readLine();
			state.backgroundPrev = Integer.parseInt(line);
			line = in.readLine();
			state.backgroundId = Integer.parseInt(line);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	
	/**
	 * Writes the page PNG, then rewrites data.ser from the shared state in the order loadState
	 * reads it. The result reflects data.ser only: it is true when every value was written and the
	 * writer closed, and a failed PNG write is silently ignored.
	 */
	public boolean savePage(Bitmap bitmap_, long id_, int page_) {
		FileWriter fw = null;
		BufferedWriter out = null;
		File dir = null;
		File file;
		boolean read = false;
		boolean save = false;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		baseDir += constants.savePath;
		baseDir += id_;		
		baseDir += "/";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
				createNoMedia(dir);
			}
		}
		
		file = new File(dir, ".p" + page_ + ".png");
		try {
			OutputStream fOut = new FileOutputStream(file);							
			if (fOut != null) {
				bitmap_.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();				
			}
		} catch (Exception e) { }
		
		try {
			String fileName = baseDir;
			fileName += "/";
			fileName += "data.ser";
			fw = new FileWriter(fileName);
			out = new BufferedWriter(fw);
			for (int i = 0; i < constants.historySize; i++) {
				out.write(Integer.toString(state.pageIds[i]));
				out.newLine();
			}
			out.write(Integer.toString(state.pageCounter));
			out.newLine();
			out.write(Integer.toString(state.pageIndex));
			Log.v("CALCUL", "SavePage, vc.page_max: " + state.pageCounter + " vc.page: " + state.pageIndex);
			out.newLine();
			out.write(Integer.toString(state.pageCount));
			out.newLine();
			out.write(Integer.toString(state.backgroundPrev));
			out.newLine();
			out.write(Integer.toString(state.backgroundId));
			// Set only after every value reached the writer; the close below flushes the buffer to
			// the file.
			read = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (out != null) {
			try {
				out.close();
				save = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			save = true;
		}
		
		if (read && save) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Writes a thumbnail at a quarter of the view size; for example, 1080x1920 gives 270x480. When
	 * state.pageIndex is 0 the thumbnail gets the background and is saved as ".title.png", plus "." +
	 * id_ + ".png" in the preview folder. Other pages are saved as ".tp<page_>.png" over a
	 * transparent bitmap.
	 */
	public void saveThumbnail(Bitmap bitmap_, long id_, int page_) {
		File dir = null;
		File file;
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		baseDir += constants.thumbPath;
		baseDir += id_;		
		baseDir += "/";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir = new File(baseDir);
			if (!dir.isDirectory()) {
				dir.mkdirs();
				createNoMedia(dir);
			}
		}
			
		// Integer division rounds down, so a 1081-pixel-wide view gives a 270-pixel-wide
		// thumbnail.
		Bitmap bitmap = Bitmap.createBitmap(state.viewWidth / 4, state.viewHeight / 4, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Bitmap background = null;
		
		if (state.pageIndex == 0) {
			canvas.drawColor(Color.WHITE);
			if (state.backgroundId != constants.BACKGROUND_NONE) {
				// Sample size 4 decodes the background at about a quarter per side before it is
				// stretched to the thumbnail size.
				background = loadImage("background" + state.backgroundId + ".png", 4);
				if (background != null) { 
					background = Bitmap.createScaledBitmap(background, state.viewWidth / 4, state.viewHeight / 4, true);
				}
			}
			if (background != null) {
				canvas.drawBitmap(background, 0, 0, null);
			}
		}

		// The page is shrunk in two steps, to half and then to a quarter of the view size,
		// whatever the size of bitmap_. With a 1080x1920 view that is 540x960, then 270x480.
		Bitmap resizedForeground = Bitmap.createScaledBitmap(bitmap_, state.viewWidth * 1/2, state.viewHeight * 1/2, true);
		resizedForeground = Bitmap.createScaledBitmap(resizedForeground, state.viewWidth / 4, state.viewHeight / 4, true);
		
		if (resizedForeground != null) {
			canvas.drawBitmap(resizedForeground, 0, 0, null);							
		}

		// Naming follows state.pageIndex, not page_, so page_ only appears in non-cover names.
		if (state.pageIndex == 0) {
			file=new File(dir, ".title.png");
		} else {
			file=new File(dir, ".tp" + page_ + ".png");
		}
		try {
			OutputStream fOut = new FileOutputStream(file);							
			if (fOut != null) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.close();
			}
		} catch (Exception e) { }
		
		// The cover thumbnail is also written under thumbTotalPath as "." + id_ + ".png", one file
		// per note id.
		if (state.pageIndex == 0) {
			String previewDir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			previewDir += constants.thumbTotalPath;
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dir = new File(previewDir);
				if (!dir.isDirectory()) {
					dir.mkdirs();
					createNoMedia(dir);
				}
			}
			
			file=new File(dir, "." + id_ + ".png");
			try {
				OutputStream fOut = new FileOutputStream(file);							
				if (fOut != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
				}
			} catch (Exception e) { }
		}		
	}

}
