/*
 * Draws and edits one page of a handwritten note, with a zoomable page, a calculation panel, a
 * button bar and pop-up menus and tool windows. initialize builds every helper around a single
 * DrawingCanvas, so they all read and write the same state. The first onDraw with layoutState 1
 * runs layoutPage, which restores the saved session or starts a new page. After that, drawContent
 * builds the page into state.canvas, and onDraw copies the zoom window of that bitmap to the
 * screen. onTouchEvent records what a touch-down hit and acts on it when the finger lifts. Page
 * changes load the page bitmap by its id and drop undo history.
 */
package com.melnevik.calculnotefree;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class NoteView extends View {

	/**
	 * Shared with NoteViewHandler, which reads the button codes through NoteView.constants.
	 */
	static final Config constants = new Config();

	NoteViewHandler handler;
	/**
	 * Every helper built in initialize is given this same instance, so a change made by one is
	 * seen by all of them and by this view.
	 */
	DrawingCanvas state;
	StrokeController strokeController;
	CanvasClearer canvasClearer;
	SideMenu sideMenu;
	FileMenu fileMenu;
	CalculPanel calcPanel;
	MenuBar buttonBar;
	PageStorage pageStorage;
	UndoManager history;
	StateFileStore stateStore;
	PenWindowView penTool;
	PdfExporter pdfExporter;
	PenWindow eraserTool;
	ProgressDialog progressDialog;
	Context context;
	/**
	 * pageBitmap holds the stored image of the current page, which drawContent paints under the
	 * undo paths; null gives a blank page. backgroundBitmap is scaled to the full page size.
	 */
	Bitmap pageBitmap, backgroundBitmap;
	/**
	 * Set by previousPage, nextPage and addPage when a move involves page 0 or wraps around,
	 * because loadBackground chooses its image differently for page 0.
	 */
	boolean needsBackground = false;
	int pageLeft = 0;
	int pageTop = 0;
	int gridOffsetX = 0;
	int gridOffsetY = 0;
	Rect clipBounds = new Rect();
	/**
	 * Hit codes are set by the hit tests on touch-down and read when the finger lifts; 0 means no
	 * item was hit.
	 */
	int buttonHit, sideMenuHit, toolHit;
	int pendingAction = 0;
	int calcHit = 0;
	int menuHit = 0;
	long touchTime = (System.currentTimeMillis() / 1000), lastTickTime = (System.currentTimeMillis() / 1000);
	float dragDeltaX = 0, dragDeltaY = 0;
	boolean initialized = true;

	public NoteView(Context context) {
		super(context);
		// The handler keeps this view so that a posted message can change pages and redraw.
		handler = new NoteViewHandler(this);
		this.initialize(context);
	}

	// public methods
	public void recycle() {
		// The panel's width is copied into state before saveState so that layoutPage can restore
		// it later.
		state.calcWidth = calcPanel.calcWidth;
		// State, the current page image, its thumbnail and the lists are saved before the bitmaps
		// below are recycled, because savePage and saveThumbnail read state.bitmap.
		stateStore.saveState();
		pageStorage.savePage(state.bitmap, state.startTime, state.pageIds[state.pageIndex]);
		pageStorage.saveThumbnail(state.bitmap, state.startTime, state.pageIds[state.pageIndex]);
		stateStore.saveLists();
		calcPanel.releaseBitmaps();
		buttonBar.recycleBitmaps();
		fileMenu.recycleBitmaps();
		// Each bitmap is recycled and then set to null, so onDraw and drawContent skip it instead
		// of drawing a recycled bitmap.
		if (state.bitmap != null) {
			if (state.bitmap instanceof Bitmap)
				state.bitmap.recycle();
			state.bitmap = null;
		}
		if (pageBitmap != null) {
			if (pageBitmap instanceof Bitmap)
				pageBitmap.recycle();
			pageBitmap = null;
		}
		if (backgroundBitmap != null) {
			if (backgroundBitmap instanceof Bitmap)
				backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}

	/**
	 * Runs only when loadState finds the note's folder. Undo and redo are dropped because they
	 * belong to the page shown before, and the page, background and panels are reset from the
	 * loaded state.
	 */
	public void loadNote(long noteId) {
		if (pageStorage.loadState(noteId)) {
			canvasClearer.clearCanvas();
			history.clearRedoStack();
			history.clearUndoStack();
			pageBitmap = null;
			// The new current page is found through pageIds at the loaded pageIndex.
			pageBitmap = pageStorage.loadPageBitmap(state.startTime, state.pageIds[state.pageIndex], 1);
			loadBackground();
			state.menuState = constants.menuClosed;
			state.needsRedraw = true;
			// paidPending is cleared so that a prompt left over from the previous note does not
			// carry into this one.
			state.paidPending = false;
			invalidate();
		}
	}

	/**
	 * state is built first because every helper takes it. pageStorage is built before sideMenu,
	 * fileMenu and pdfExporter, which also take it.
	 */
	public void initialize(Context context) {

		this.context = context;
		state = new DrawingCanvas(context);
		strokeController = new StrokeController(state);
		canvasClearer = new CanvasClearer(state);
		calcPanel = new CalculPanel(state);
		buttonBar = new MenuBar(state);
		pageStorage = new PageStorage(state);
		sideMenu = new SideMenu(state, pageStorage);
		history = new UndoManager(state);
		fileMenu = new FileMenu(state, pageStorage);
		stateStore = new StateFileStore(state);
		penTool = new PenWindowView(state);
		eraserTool = new PenWindow(state);
		pdfExporter = new PdfExporter(state, pageStorage);

		// copyAssets runs only after all helpers exist.
		pageStorage.copyAssets();

	}

	public void exportPdf(String filePath) {
		// The whole note is exported, from page 0 to pageCount. The parameters must be set before
		// startExport.
		pdfExporter.setExportParams(0, state.pageCount, filePath);
		pdfExporter.startExport();
	}

	/**
	 * Runs from onDraw while layoutState is 1 and sets it to 0 at the end, so it runs once for
	 * each request, after the view has its size.
	 */
	public void layoutPage() {
		int savedCalcWidth = 0;
		// The canvas is sized to the view first, so the maxWidth and maxHeight used by
		// loadBackground's scaling reflect it.
		state.resize(this.getWidth(), this.getHeight());
		if (stateStore.loadState()) {
			pageBitmap = null;
			pageBitmap = pageStorage.loadPageBitmap(state.startTime, state.pageIds[state.pageIndex], 1);
			// Restore the selected tool.
			if (state.toolMode == constants.TOOL_PEN)
				((CalculAct) state.context).selectPen();
			else if (state.toolMode == constants.TOOL_ERASER)
				((CalculAct) state.context).selectEraser();
			// A saved width for the calculation panel is applied only after the panel's
			// resources load below; 0 means none.
			savedCalcWidth = state.calcWidth;
		} else {
			// With no saved session, the background comes from the file menu's selection.
			// reloadPage saves the current bitmap and inserts a page after it through addPage.
			state.backgroundId = fileMenu.selectedIndex;
			this.reloadPage();
			state.paidPending = false;
		}
		// Lists, paints and button bitmaps load in both branches, before anything is drawn.
		stateStore.loadLists();
		calcPanel.initPaints();
		buttonBar.loadBitmaps();
		// The panel's bitmaps and text paints are rebuilt for the restored width before a zero
		// pan settles it.
		if (savedCalcWidth > 0) {
			calcPanel.calcWidth = savedCalcWidth;
			calcPanel.loadBitmaps(1);
			calcPanel.loadTextPaints(1);
			calcPanel.panBackground(0, 0);
		}
		// The background loads last because it depends on pageIndex, backgroundId and
		// backgroundPrev from the loaded state, and on the size set by resize.
		this.loadBackground();
		state.needsRedraw = true;
		state.layoutState = 0;
	}

	public void resetPage() {
		// Unlike loadNote, pageBitmap is set to null rather than loaded, so the page starts empty
		// with no stored image under the strokes.
		state.reset();
		state.backgroundId = fileMenu.selectedIndex;
		state.paidPending = false;
		canvasClearer.clearCanvas();
		pageBitmap = null;
		history.clearRedoStack();
		history.clearUndoStack();
		this.loadBackground();
		state.menuState = constants.menuClosed;
		state.needsRedraw = true;
		invalidate();
	}

	/**
	 * Page 0 uses backgroundId, and later pages use backgroundPrev. Either way the id must exceed
	 * BACKGROUND_MIN, and backgroundId must not be BACKGROUND_NONE. For example, pageIndex 2 with
	 * backgroundPrev 3, if 3 is above BACKGROUND_MIN, loads "background3.png". If no case applies
	 * or the image is missing, no background is shown.
	 */
	public void loadBackground() {
		// Cleared first, so a page that qualifies for no background shows none instead of the
		// previous page's image.
		backgroundBitmap = null;
		if (state.pageIndex > 0 && state.backgroundPrev > constants.BACKGROUND_MIN && state.backgroundId != constants.BACKGROUND_NONE) {
			backgroundBitmap = pageStorage.loadImage("background" + state.backgroundPrev + ".png", 1);
            // Scaled to the full page size so that onDraw's srcRect picks out the same region here
            // as on state.bitmap.
            if (backgroundBitmap != null)
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, state.maxWidth, state.maxHeight, true);
		} else if ((state.pageIndex == 0 && (state.backgroundId > constants.BACKGROUND_MIN && state.backgroundId != constants.BACKGROUND_NONE))) {
			backgroundBitmap = pageStorage.loadImage("background" + state.backgroundId + ".png", 1);
            if (backgroundBitmap != null)
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, state.maxWidth, state.maxHeight, true);
		}
	}

	/**
	 * A redraw rebuilds state.canvas from scratch: it clears it, paints the stored page and
	 * replays every undo path. Otherwise only the current drawPath is added on top of what is
	 * already there.
	 */
	public void drawContent() {
		if (state.needsRedraw) {
			canvasClearer.clearCanvas();
		}
		if (state.needsRedraw) {
			if (pageBitmap != null)
				state.canvas.drawBitmap(pageBitmap, 0, 0, null);
			// In hover mode, the open stroke is finished before the replay unless a pinch is in
			// progress.
			if (state.hoverMode) {
				if (state.gestureState != constants.ZOOM) {
					strokeController.finishStroke();
				}
			}
			// undoPaths and undoPaints are parallel lists, and entry i of one is drawn with entry
			// i of the other.
			for (int i = 0; i < state.undoPaths.size(); i++) {
				state.canvas.drawPath(state.undoPaths.get(i), state.undoPaints.get(i));
			}
			state.needsRedraw = false;

		} else {
			// startX and startY are reset to 0 when a finger lifts, so positive values mean a
			// touch is still in progress.
			if ((state.startX > 0 && state.startY > 0)) {
				// While the gesture is still DOWN, only the eraser's path is drawn into the
				// bitmap. For the pen, onDraw shows previewPath on the screen instead.
				if ((state.gestureState != constants.DOWN) || (state.toolMode == constants.TOOL_ERASER))
					state.canvas.drawPath(state.drawPath, state.drawPaint);
			}
			// Outside hover mode, the path is replaced once it is drawn, so the next frame starts
			// from an empty path.
			if (!state.hoverMode)
				state.drawPath = new Path();
		}

	}

	/**
	 * Ends a gesture outside a touch event, with the same resets as the lift branch of
	 * onTouchEvent; it does nothing while idle.
	 */
	public void finishGesture() {
		if (state.gestureState != constants.IDLE) {
			state.strokeFinished = true;
			// A pinch is turned into UP, which skips finishStroke and lets the block below remove
			// the stroke the first finger had begun.
			if (state.gestureState == constants.ZOOM)
				state.gestureState = constants.UP;
			float deltaX = state.currX - state.lastX;
			float deltaY = state.currY - state.lastY;
			if ((state.gestureState != constants.ZOOM) && (state.gestureState != constants.UP))
				strokeController.finishStroke();
			// handle scroll gesture when finger is released
			dragDeltaX = 0;
			dragDeltaY = 0;
			state.startX = state.lastX = state.currX = 0;
			state.startY = state.lastY = state.currY = 0;
			// Commits the zoom and pan into the page offset. For example, with zoomWidth 800,
			// lastZoomWidth 1000 and scrollDeltaX 30, pageOffsetX grows by 100 + 30 = 130.
			state.pageOffsetX = (state.pageOffsetX) - (state.zoomWidth - state.lastZoomWidth) / 2 + state.scrollDeltaX;
			state.pageOffsetY = (state.pageOffsetY) - (state.zoomHeight - state.lastZoomHeight) / 2 + state.scrollDeltaY;
			state.scrollDeltaX = 0;
			state.scrollDeltaY = 0;
			state.lastCenterX = state.centerX = 0;
			state.lastCenterY = state.centerY = 0;
			// The current zoom size and the view origin become the baseline for the next pinch.
			state.lastZoomWidth = state.zoomWidth;
			state.lastZoomHeight = state.zoomHeight;
			state.savedLeft = state.viewLeft;
			state.savedTop = state.viewTop;

			if (state.strokeFinished) {
				// If paths were added after strokeStartIndex during a gesture that became a pinch,
				// the last path and its paint are removed together.
				if ((state.gestureState == constants.UP) && (state.strokeStartIndex != state.undoPaths.size())) {
					if (state.undoPaths.size() > 0) {
						state.undoPaths.remove(state.undoPaths.size() - 1);
						state.undoPaints.remove(state.undoPaints.size() - 1);
					}

				}
				state.gestureState = constants.IDLE;
				state.strokeFinished = false;
			}
			state.needsRedraw = true;
			state.dragging = false;
			invalidate();

		}
	}

	public void dispatchMenuHit() {
		// A positive code is a file menu item, which plays a click and runs its action. A touch
		// outside the items switches the menu instead.
		if (menuHit > 0) {
			((CalculAct) state.context).playClickSound();
			if (menuHit == constants.HIT_NEW) {
				((CalculAct) state.context).confirmNewProject();
			} else if (menuHit == constants.HIT_EXPORT) {
				((CalculAct) state.context).showSaveDialog();
			} else if (menuHit == constants.HIT_INFO) {
				((CalculAct) state.context).showAboutDialog();
			} else if (menuHit == constants.HIT_LOAD) {
				((CalculAct) state.context).showPaidDialog();
			} else if (menuHit == constants.HIT_EXIT) {
				((CalculAct) state.context).closeActivity();
			} else if (menuHit == constants.HIT_PREVIEW) {
				((CalculAct) state.context).showPaidDialog();
			}
		} else {
			((CalculAct) state.context).switchMenu();
		}
	}

	/**
	 * The file menu's bitmaps are released here and loaded again by openMenu.
	 */
	public void closeMenu() {
		state.menuState = constants.menuClosed;
		fileMenu.recycleBitmaps();
	}

	/**
	 * Opening the file menu closes the side menu and loads the file menu bitmaps that
	 * closeMenu recycles.
	 */
	public void openMenu() {
		state.backState = constants.backIdle;
		sideMenu.recycleBitmaps();
		state.menuState = constants.menuOpen;
		fileMenu.loadResources();
	}

	/**
	 * Runs when a finger lifts while the pen window is open. A touch outside its buttons, code 0,
	 * closes the window.
	 */
	public void dispatchPenWindowTouch() {
		if (toolHit == 0) {
			state.toolState = constants.IDLE;
			((CalculAct) state.context).exitTool();
		} else if (toolHit == constants.HIT_PEN_MAIN || toolHit == constants.HIT_PEN_ALT) {
			((CalculAct) state.context).playClickSound();
			if (toolHit == constants.HIT_PEN_MAIN)
				state.penType = constants.PEN_TYPE_MAIN;
			else if (toolHit == constants.HIT_PEN_ALT)
				state.penType = constants.PEN_TYPE_ALT;
			// After penType changes, the button bitmaps are reloaded and the pen size is updated.
			penTool.loadButtonBitmaps();
			((CalculAct) state.context).updatePenSize();
		} else if (toolHit == constants.HIT_COLOR) {
			((CalculAct) state.context).playClickSound();
			penTool.updateDotRadii();
		}
	}

	/**
	 * Runs when a finger lifts while the eraser window is open. A touch outside its buttons closes
	 * the window.
	 */
	public void dispatchEraserWindowTouch() {
		if ((toolHit == 0)) {
			state.toolState = constants.IDLE;
			((CalculAct) state.context).exitTool();
		} else if (toolHit == constants.HIT_CLEAR_PAGE) {
			((CalculAct) state.context).playClickSound();
			// Clearing the undo stack and pageBitmap, then requesting a redraw, makes drawContent
			// rebuild an empty page.
			history.clearUndoStack();
			pageBitmap = null;
			state.needsRedraw = true;
			state.toolState = constants.IDLE;
			((CalculAct) state.context).exitTool();
		}
	}

	/**
	 * Shows the alert string matching the bar button hit on touch-down and clears paidPending. Any
	 * other code does nothing.
	 */
	public void showPurchasePrompt() {
		if (buttonHit == constants.PREV_PAGE) {
			String warning2 = state.context.getResources().getString(R.string.paid2);
			((CalculAct) state.context).showAlert(warning2);
			state.paidPending = false;
		} else if (buttonHit == constants.NEXT_PAGE) {
			String warning6 = state.context.getResources().getString(R.string.paid6);
			((CalculAct) state.context).showAlert(warning6);
			state.paidPending = false;
		} else if (buttonHit == constants.PAID_3) {
			String warning3 = state.context.getResources().getString(R.string.paid3);
			((CalculAct) state.context).showAlert(warning3);
			state.paidPending = false;
		} else if (buttonHit == constants.ADD_PAGE) {
			String warning5 = state.context.getResources().getString(R.string.paid5);
			((CalculAct) state.context).showAlert(warning5);
			state.paidPending = false;
		} else if (buttonHit == constants.PAID_1) {
			String warning1 = state.context.getResources().getString(R.string.paid1);
			((CalculAct) state.context).showAlert(warning1);
			state.paidPending = false;
		} else if (buttonHit == constants.PAID_4) {
			String warning4 = state.context.getResources().getString(R.string.paid4);
			((CalculAct) state.context).showAlert(warning4);
			state.paidPending = false;
		} else if (buttonHit == constants.PAID_7) {
			String warning7 = state.context.getResources().getString(R.string.paid7);
			((CalculAct) state.context).showAlert(warning7);
			state.paidPending = false;
		}
	}

	public void previousPage() {
		// Leaving page 0, or landing on it from page 1, changes which background rule applies.
		if (state.pageIndex == 1 || state.pageIndex == 0)
			needsBackground = true;
		if (state.pageIndex > 0) {
			state.pageIndex--;
		} else {
			// Wraps from the first page to the last. For example, with pageCount 3, index 0
			// becomes 2.
			state.pageIndex = state.pageCount - 1;
		}
		state.needsRedraw = true;
		pageBitmap = null;
		pageBitmap = pageStorage.loadPageBitmap(state.startTime, state.pageIds[state.pageIndex], 1);
		if (needsBackground)
			this.loadBackground();
		// Undo and redo are dropped because they belong to the page just left.
		history.clearRedoStack();
		history.clearUndoStack();
	}

	public void nextPage() {
		// Leaving page 0, or wrapping from the last page back to 0, changes which background rule
		// applies.
		if (state.pageIndex == state.pageCount - 1 || state.pageIndex == 0)
			needsBackground = true;
		if (state.pageIndex < state.pageCount - 1) {
			state.pageIndex++;
		} else {
			state.pageIndex = 0;
		}
		state.needsRedraw = true;
		pageBitmap = null;
		pageBitmap = pageStorage.loadPageBitmap(state.startTime, state.pageIds[state.pageIndex], 1);
		if (needsBackground)
			this.loadBackground();
		history.clearRedoStack();
		history.clearUndoStack();
	}

	public void reloadPage() {
		// The current page's image and thumbnail are saved under its id before addPage inserts a
		// new page after it.
		pageStorage.savePage(state.bitmap, state.startTime, state.pageIds[state.pageIndex]);
		pageStorage.saveThumbnail(state.bitmap, state.startTime, state.pageIds[state.pageIndex]);
		addPage();
	}

	/**
	 * Inserts a blank page right after the current one and moves to it. The new page gets the next
	 * pageCounter value as its id.
	 */
	public void addPage() {
		if (state.pageIndex == 0)
			needsBackground = true;
		state.pageCount++;
		state.pageIndex++;
		if (state.pageIndex != state.pageCount - 1) {
			// Ids are shifted right from the top down so that each one is copied before it is
			// overwritten. For example, with ids [5,6,7], pageIndex 0 and pageCounter 7, the ids
			// become [5,6,6,7] and then [5,8,6,7].
			for (int i = (state.pageCount - 2); i >= state.pageIndex; i--) {
				state.pageIds[i + 1] = state.pageIds[i];
			}
		}
		state.pageCounter++;
		state.pageIds[state.pageIndex] = state.pageCounter;
		state.needsRedraw = true;
		// With no stored image, the new page redraws empty.
		pageBitmap = null;
		if (needsBackground)
			this.loadBackground();
		history.clearRedoStack();
		history.clearUndoStack();
	}

	public void undo() {
		history.undo();
	}

	public void redo() {
		history.redo();
	}

	public void saveAndClose() {
		// The calculation panel is reset and its history cleared before the activity finishes.
		calcPanel.resetState();
		calcPanel.clearHistory();
		((CalculAct) state.context).finish();
	}

	@Override
	public void onDraw(Canvas canvas) {

		try {
			// Layout waits for a draw, which comes after the view has been measured, so getWidth
			// and getHeight are known.
			if (state.layoutState == 1) {
				layoutPage();
			}
			state.inDraw = true;
			this.drawContent();

			canvas.drawColor(Color.WHITE);

			// srcRect is the zoomed window of the page, and boundsRect is where it lands on
			// screen. A zoomWidth smaller than the width of boundsRect enlarges the page.
			state.srcRect.set(state.viewLeft, state.viewTop, state.viewLeft + state.zoomWidth, state.viewTop + state.zoomHeight);

			// The background is drawn first, with the same source window, so the strokes sit over
			// it and line up.
			if (backgroundBitmap != null)
				canvas.drawBitmap(backgroundBitmap, state.srcRect, state.boundsRect, null);

			if (state.bitmap != null) {
				canvas.drawBitmap(state.bitmap, state.srcRect, state.boundsRect, null);
			}
			// During a pen touch, the preview path is drawn straight onto the screen, not into the
			// page bitmap.
			if (!state.needsRedraw) {
				if (state.toolMode == constants.TOOL_PEN) {
					if (!state.hoverMode)
						state.previewPath = new Path();
					if ((state.startX > 0 && state.startY > 0)) {
						canvas.drawPath(state.previewPath, state.previewPaint);
					}
				}
			}
			if (state.calcPanelMode == constants.DRAG_MODE)
				calcPanel.draw(canvas);
			buttonBar.draw(canvas);
			float indOffY = 0;
			float indOffX = 0;
			// The indicator follows the current touch point if there is one, otherwise the
			// touch-down point, and only while the gesture is DOWN.
			if (state.gestureState == constants.DOWN) {
				if ((state.currX > 0) || (state.currY > 0)) {
					indOffY = state.currY;
					indOffX = state.currX;
				} else if ((state.startX > 0) || (state.startY > 0)) {
					indOffY = state.startY;
					indOffX = state.startX;
				}
			}
			int penW = 0;
			float r = 0;
			if (state.hoverMode && (indOffX != 0 || indOffY != 0)) {
				r = ((float) state.viewHeight / state.zoomWidth);
				if (state.toolMode == constants.TOOL_PEN) {
					penW = state.penWidthMain;
				} else if (state.toolMode == constants.TOOL_ERASER) {
					penW = state.eraserWidth;
				}
				float penOffset = r * (penW - 1) / 2;
				// Converts the pen width from page pixels to screen pixels. For example, penW 10,
				// viewWidth 1000 and zoomWidth 500 give a radius of 10.
				r = (float) penW * state.viewWidth / state.zoomWidth / 2;
				canvas.drawCircle(indOffX, indOffY, r, state.redPaint);
			}

			// While seeking, a circle of the current size is shown at the middle of the view, in
			// the palette colour for the pen or in red for the eraser.
			if (state.seeking) {
				// show the PenTool indicator
				penW = 0;
				Paint tool = new Paint();
				r = ((float) state.viewHeight / state.zoomWidth);
				if (state.toolMode == constants.TOOL_PEN) {
					tool.setColor(state.palette[state.colorIndex]);
					tool.setAntiAlias(true);
					penW = state.penWidthMain;
				} else if (state.toolMode == constants.TOOL_ERASER) {
					tool = state.redPaint;
					penW = state.eraserWidth;
				}
				r = (float) penW * state.viewWidth / state.zoomWidth / 2;
				indOffY = state.viewHeight / 2;
				indOffX = state.viewWidth / 2;
				canvas.drawCircle(indOffX, indOffY, r, tool);

			}
			// Overlays are drawn last so the menu, side menu and tool windows sit above the
			// page.
			if (state.menuState == constants.menuOpen)
				fileMenu.draw(canvas);
			if (state.backState == constants.backActive)
				sideMenu.draw(canvas);
			if (state.toolState == constants.PEN_WINDOW)
				penTool.draw(canvas);
			else if (state.toolState == constants.ERASER_WINDOW)
				eraserTool.draw(canvas);
			// Any exception while drawing is caught and shown as a warning dialog rather than
			// passed to the framework.
			state.frameDirty = false;
			state.inDraw = false;
		} catch (Exception e) {
			((CalculAct) state.context).showWarningDialog();
		}

	}

	/**
	 * A touch goes to the topmost open layer: file menu, side menu, pen window, eraser window,
	 * otherwise the button bar, then the calculation panel, then drawing. Returning true keeps the
	 * whole gesture coming here. Any exception shows a warning dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {

			int action = event.getAction();

			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Hit codes from the last gesture are cleared so the lift of this gesture
					// cannot act on them.
					calcHit = 0;
					buttonHit = 0;
					menuHit = 0;
					touchTime = (System.currentTimeMillis() / 100);
					state.lastX = state.startX = event.getX();
					state.lastY = state.startY = event.getY();
					state.gestureState = constants.DOWN;
					if (state.menuState == constants.menuOpen) {
						menuHit = fileMenu.hitTest(state.startX, state.startY);
					} else if (state.backState == constants.backActive) {
						sideMenuHit = sideMenu.hitTest(state.startX, state.startY);
					} else if (state.toolState == constants.PEN_WINDOW) {
						toolHit = penTool.hitTest(state.startX, state.startY);
					} else if (state.toolState == constants.ERASER_WINDOW) {
						toolHit = eraserTool.hitTest(state.startX, state.startY);
					} else {
						buttonHit = buttonBar.hitTest(state.startX, state.startY);
						// The calculation panel is tested only when it is shown and no bar button
						// was hit.
						if ((state.calcPanelMode == constants.DRAG_MODE) && (buttonHit == 0)) {
							calcHit = calcPanel.hitTest(state.startX, state.startY);
						}
						if ((calcHit == 0) && (buttonHit == 0)) {
							strokeController.startStroke(state.startX, state.startY);
							// Records how many paths existed when the stroke began, so the lift
							// can tell whether this gesture added a path that should be dropped if
							// it became a pinch.
							state.strokeStartIndex = state.undoPaths.size();
						}
					}
					invalidate();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts a pinch unless the file menu or the side menu is
					// open. The distance is measured between the two fingers where they are now.
					if ((state.menuState == constants.menuOpen) || (state.backState == constants.backActive)) {
						// do nothing
					} else {
						state.gestureState = constants.ZOOM;
						// The distance and midpoint of the two fingers are the baseline the move
						// branch measures zoom and pan against.
						state.pinchDistance = Math.sqrt(((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))) + ((event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1))));
						state.lastCenterX = (event.getX(0) + event.getX(1)) / 2;
						state.lastCenterY = (event.getY(0) + event.getY(1)) / 2;
					}
					invalidate();
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					// ACTION_UP marks the gesture as finished. POINTER_UP sets UP, which stays in
					// place until the last finger lifts and then triggers the removal of the
					// partial stroke below.
					if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
						state.strokeFinished = true;
					}
					if (((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)) {
						state.gestureState = constants.UP;
					}
					state.currX = event.getX();
					state.currY = event.getY();
					float deltaX = state.currX - state.lastX;
					float deltaY = state.currY - state.lastY;
					// A stroke is finished only for plain drawing: no layer open, nothing hit, and
					// the gesture neither a pinch nor ended by a lifted pointer.
					if ((state.backState == constants.backIdle)
							&& (calcHit == 0)
							&& (buttonHit == 0)
							&& (state.menuState == constants.menuClosed)
							&& ((state.toolState == constants.IDLE) || (state.toolState == 0))
							&& (state.gestureState != constants.ZOOM)
							&& (state.gestureState != constants.UP)) {
						strokeController.finishStroke();
					}
					// Lifting outside the side menu's items closes it; lifting on an item
					// reloads the background.
					if (state.backState == constants.backActive) {
						if (sideMenuHit == 0) {
							state.backState = constants.backIdle;
							sideMenu.recycleBitmaps();
						} else
							this.loadBackground();
					}
					if (calcHit != 0) {
						// Lifting releases any held panel press. A resize gets one final drag
						// update with step 1, where the move branch uses 8.
						calcPanel.pendingPress = false;
						if (calcHit == constants.EDIT_RESIZE) {
							calcPanel.updateDragAnimation(deltaX, 1);
						}
					}
					if (buttonHit != 0) {
						showPurchasePrompt();
					}
					if (state.menuState == constants.menuOpen) {
						dispatchMenuHit();
					}
					if (state.toolState == constants.PEN_WINDOW) {
						dispatchPenWindowTouch();
					} else if (state.toolState == constants.ERASER_WINDOW) {
						dispatchEraserWindowTouch();
						// paidPending is set after any lift while the eraser window is open,
						// including one that closes it.
						state.paidPending = true;
					}
					calcPanel.dragDirection = 0;
					// handle scroll gesture when finger is released
					dragDeltaX = 0;
					dragDeltaY = 0;
					// These resets match finishGesture and run on every lift, including a second
					// finger's, so a pinch commits its zoom when either finger leaves.
					state.startX = state.lastX = state.currX = 0;
					state.startY = state.lastY = state.currY = 0;
					state.pageOffsetX = (state.pageOffsetX) - (state.zoomWidth - state.lastZoomWidth) / 2 + state.scrollDeltaX;
					state.pageOffsetY = (state.pageOffsetY) - (state.zoomHeight - state.lastZoomHeight) / 2 + state.scrollDeltaY;
					state.scrollDeltaX = 0;
					state.scrollDeltaY = 0;
					state.lastCenterX = state.centerX = 0;
					state.lastCenterY = state.centerY = 0;
					state.lastZoomWidth = state.zoomWidth;
					state.lastZoomHeight = state.zoomHeight;
					state.savedLeft = state.viewLeft;
					state.savedTop = state.viewTop;

					if (state.strokeFinished) {
						if ((state.gestureState == constants.UP) && (state.strokeStartIndex != state.undoPaths.size())) {
							if (state.undoPaths.size() > 0) {
								state.undoPaths.remove(state.undoPaths.size() - 1);
								state.undoPaints.remove(state.undoPaints.size() - 1);
								invalidate();
							}
						}
						state.gestureState = constants.IDLE;
						state.strokeFinished = false;
					}
					state.needsRedraw = true;
					state.dragging = false;
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					state.currX = event.getX();
					state.currY = event.getY();
					// Deltas are measured from the previous move event, because lastX and lastY
					// are updated at the end of this branch.
					deltaX = state.currX - state.lastX;
					deltaY = state.currY - state.lastY;

					if ((state.menuState == constants.menuOpen) || (state.backState == constants.backActive)) {
						// do nothing
					} else if ((calcHit == 0) && (buttonHit == 0) && ((state.toolState == constants.IDLE) || (state.toolState == 0))) {
						if (state.gestureState == constants.DOWN) {
							state.dragging = true;
							if ((state.gestureState != constants.ZOOM) && (state.gestureState != constants.UP))
								strokeController.continueStroke(state.currX, state.currY);
						} else if (state.gestureState == constants.ZOOM) {
							state.needsRedraw = true;
							float deltaSpan = Math.abs(event.getX(1) - event.getX(0));
							float deltaE = Math.abs(event.getY(1) - event.getY(0));
							double pinchDistance2 = Math.sqrt(deltaSpan * deltaSpan + deltaE * deltaE);
							// Spreading the fingers makes delta positive, which shrinks zoomWidth
							// and zooms in. For example, a distance going from 300 to 340 takes
							// zoomWidth from 1000 to 960.
							double delta = pinchDistance2 - state.pinchDistance;
							if (Math.abs((float) delta) >= constants.TOUCH_SLOP)
								state.zoomWidth -= (int) delta;
							// The zoom window ranges from one eighth of the page width to the full
							// width, and its height follows the page's aspect ratio.
							if (state.zoomWidth < (state.maxWidth / 8))
								state.zoomWidth = (state.maxWidth / 8);
							else if (state.zoomWidth > state.maxWidth)
								state.zoomWidth = state.maxWidth;
							state.zoomHeight = (int) (state.zoomWidth * state.aspectRatio);

							state.centerX = (event.getX(0) + event.getX(1)) / 2;
							state.centerY = (event.getY(0) + event.getY(1)) / 2;

							deltaX = state.centerX - state.lastCenterX;
							deltaY = state.centerY - state.lastCenterY;
							// A zero previous midpoint means no pinch baseline exists yet, so this
							// event adds no pan.
							if (state.lastCenterX == 0)
								deltaX = 0;
							if (state.lastCenterY == 0)
								deltaY = 0;
							if ((Math.abs(deltaX) >= constants.TOUCH_SLOP) || (Math.abs(deltaY) >= constants.TOUCH_SLOP)) {
								state.scrollDeltaX += deltaX;
								state.scrollDeltaY += deltaY;
							}
							// Keeps the zoom centred: half the change in width, minus the
							// accumulated pan, plus the origin saved at the last commit. For
							// example, with lastZoomWidth 1000, zoomWidth 960, no pan and
							// savedLeft 0, viewLeft is 20.
							state.viewLeft = (state.lastZoomWidth - state.zoomWidth) / 2 - state.scrollDeltaX + state.savedLeft;
							state.viewTop = (state.lastZoomHeight - state.zoomHeight) / 2 - state.scrollDeltaY + state.savedTop;

							// A window pushed past an edge moves scrollDelta by the overshoot, and
							// the recomputed origin then sits exactly on that edge. For example,
							// viewLeft -15 adds -15 to scrollDeltaX and gives viewLeft 0.
							if (state.viewLeft < 0) {
								state.scrollDeltaX += state.viewLeft;
								state.viewLeft = (state.lastZoomWidth - state.zoomWidth) / 2 - state.scrollDeltaX + state.savedLeft;
							} else if ((state.viewLeft + state.zoomWidth) > state.maxWidth) {
								state.scrollDeltaX -= state.maxWidth - (state.viewLeft + state.zoomWidth);
								state.viewLeft = (state.lastZoomWidth - state.zoomWidth) / 2 - state.scrollDeltaX + state.savedLeft;
							}
							if (state.viewTop < 0) {
								state.scrollDeltaY += state.viewTop;
								state.viewTop = (state.lastZoomHeight - state.zoomHeight) / 2 - state.scrollDeltaY + state.savedTop;
							} else if ((state.viewTop + state.zoomHeight) > state.maxHeight) {
								state.scrollDeltaY -= state.maxHeight - (state.viewTop + state.zoomHeight);
								state.viewTop = (state.lastZoomHeight - state.zoomHeight) / 2 - state.scrollDeltaY + state.savedTop;
							}
							// The baseline distance is renewed on every move, so zoom is
							// incremental, and a change below TOUCH_SLOP within one event is not
							// carried forward.
							state.pinchDistance = Math.sqrt(((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))) + ((event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1))));
							state.lastCenterX = state.centerX;
							state.lastCenterY = state.centerY;
						}
					} else if (buttonHit != 0) {
						// Only the bar's scroll area reacts to dragging, and it scrolls by the
						// vertical delta.
						if (buttonHit == constants.MENU_SCROLL)
							buttonBar.scroll(deltaY);
					} else if (calcHit != 0) {
						// The panel part hit on touch-down chooses the action: the header moves
						// the panel, the resize handle animates the width, the history area
						// scrolls, and a keypad button from BTN_CLEAR to BTN_EQUALS is marked as
						// pressed.
						if (calcHit == constants.HIT_HEADER) {
							calcPanel.panBackground(deltaX, deltaY);
						} else if (calcHit == constants.EDIT_RESIZE) {
							calcPanel.updateDragAnimation(deltaX, 8);
						} else if ((calcHit == constants.MODE_HISTORY)) {
							calcPanel.scrollPanel(deltaY);
						} else if ((calcHit >= constants.BTN_CLEAR) && (calcHit <= constants.BTN_EQUALS)) {
							calcPanel.setPendingPress();
						}
					}
					state.lastX = state.currX;
					state.lastY = state.currY;
					invalidate();
					break;
			}

		} catch (Exception e) {
			((CalculAct) state.context).showWarningDialog();
		}
		// Always claims the event, so the rest of the gesture keeps coming to this view.
		return true;
	}

}
