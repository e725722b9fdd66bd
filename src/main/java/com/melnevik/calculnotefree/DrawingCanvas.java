/*
 * Holds the mutable state of one note that the view and the listeners read and write directly: the
 * off-screen bitmap and its canvas, paints, undo and redo stroke lists, page ids, tool widths and
 * calculator settings. The constructor fills the palette and the page ids but creates no bitmap.
 * resize(width, height) records the view size and builds the bitmap, canvas and most paints.
 * reset() starts a new note from the stored view size. Both size the bitmap the same way: the
 * width is capped at 800 pixels, and text and line widths are scaled by viewWidth / 800.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Drawing state: bitmap, paints, stroke history and tool settings.
 */
public class DrawingCanvas {
    Context context;
    /**
     * Static, so it is built once, before any instance field below reads its default from it.
     */
    final static Config config = new Config();

    // Bitmap and its dimensions
    Bitmap bitmap;
    /**
     * The width is the view width capped at 800, and the height is that width times viewHeight /
     * viewWidth; resize and reset give the zoom, max, lastZoom and scaled sizes the same pair.
     */
    int zoomWidth;
    int zoomHeight;
    int maxWidth;
    int maxHeight;
    int lastZoomWidth;
    int lastZoomHeight;

    Paint redPaint;
    Paint bluePaint;
    Paint grayPaint;
    Paint blackPaint;
    Paint textPaint;
    Paint buttonPaint;
    Paint backgroundPaint;
    Canvas canvas;
    float touchX;
    float touchY;
    float prevX;
    float prevY;
    float zoomLevel;
    public float panX;
    public float panY;
    public float zoomX;
    public float zoomY;
    float cursorX;
    float cursorY;
    float lastCursorX;
    float lastCursorY;
    int activeTool;
    public Path drawPath;
    public Paint drawPaint;
    public Path previewPath;
    public Paint previewPaint;
    float brushRadius;

    int strokeCount;
    int lineCount;
    /**
     * Seconds since the epoch; reset renews it, and SaveDialogListener passes it to savePage and
     * stores it in lastSavedId.
     */
    long startTime = System.currentTimeMillis() / 1000;
    int pageIndex = 0;
    int pageCount = 1;
    /**
     * One slot per page, historySize (60) long. 0 marks an empty slot, and pageIds[pageIndex] is
     * the id of the page shown.
     */
    int[] pageIds = new int[config.historySize];
    /**
     * The last page id handed out; the constructor and reset set it to 1 and put it in slot 0.
     */
    int pageCounter = 0;

    int[] tileBuffer = new int[84];
    int penMode = config.penMode;
    int eraserMode = config.eraserMode;
    int panelWidth = 210;
    float panelX = 50;
    float panelY = 50;
    int lineStyle = config.lineStyle;
    long lastSavedId = 0;
    int penType = config.PEN_TYPE_MAIN;
    int lastPage = 0;
    int activeButton = config.activeButton;

    double[] operandValues = new double[2];
    int operandIndex = 0;

    String[] operandTexts = new String[2];
    int operator = 0;

    ArrayList<String> historyExpressions = new ArrayList<String>();
    ArrayList<String> historyResults = new ArrayList<String>();
    String pendingName = null;
    /**
     * These start at 1 rather than 0 so that reset before any resize makes a 1x1 bitmap. A zero
     * width would give createBitmap a zero size, which it rejects.
     */
    int viewWidth = 1;
    int viewHeight = 1;
    int scaledWidth = 0;
    int scaledHeight = 0;
    int viewLeft = 0;
    int viewTop = 0;
    int gridStep = 1;

    float aspectRatio = 0;
    boolean touching = false;
    int activePointer = 0;
    float scale = 0;
    /**
     * Set in view pixels, unlike the bitmap, which is capped at 800 wide.
     */
    Rect srcRect = new Rect();
    Rect boundsRect = new Rect();
    int dirtyLeft = 0;
    int dirtyTop = 0;
    int pixelX = 0;
    int pixelY = 0;
    int lastPixelX = 0;
    int lastPixelY = 0;
    int toolMode;

    double angle = 0;
    float rotation = 0;
    float skew = 0;
    boolean hasSelection = false;
    boolean hasOverlay = false;
    boolean showGrid = true;
    int selectedIndex = 0;
    boolean dragging = false;
    boolean erasing = false;
    boolean painting = false;
    boolean autoSave = true;
    /**
     * undoPaths and undoPaints are parallel: entry i of each forms one stroke. UndoManager moves
     * them to and from the redo lists in pairs.
     */
    public ArrayList<Path> undoPaths = new ArrayList<Path>();
    public ArrayList<Paint> undoPaints = new ArrayList<Paint>();
    public ArrayList<Path> redoPaths = new ArrayList<Path>();
    public ArrayList<Paint> redoPaints = new ArrayList<Paint>();

    /**
     * Sizes in the range 1 to 99, written by the seek bar and by the toolbar plus and minus
     * buttons; toolMode and penType choose which one is written.
     */
    int penWidthMain = 10;
    int penWidthAlt = 20;
    int eraserWidth = 10;

    float pressure = 0;
    float tilt = 0;
    boolean panning = false;
    boolean needsRedraw = false;

    int textX = 0;
    int textY = 0;
    int lastColor = 0;
    int prevColor = 0;
    int colorIndex = 0;
    boolean seeking = false;
    /**
     * Filled by the constructor with eight fixed colours, black at 0 and white at 1.
     */
    int[] palette = new int[8];

    boolean dirty = true;
    // NoteView's own per-frame flag; dirty (page unsaved) stays set until the page is saved
    boolean frameDirty = true;
    int penColor = config.defaultColor;
    boolean saveRequested = false;
    float saveProgress = 0;
    int defaultTool = config.defaultTool;
    int menuState = config.menuClosed;
    int defaultLine = config.defaultLine;
    int defaultStyle = config.defaultStyle;
    int defaultColor = config.defaultColor;
    int alphaLevel = 0;
    boolean locked = false;
    boolean visible = true;
    int tickCount = 0;
    byte[] header = new byte[20];
    int flags = 0x1ff;
    boolean readOnly = false;
    int markX = 0;
    int markY = 0;
    boolean hovering = false;
    boolean exporting = false;
    int exportStart = 0;
    int exportEnd = 0;
    String title = "";
    String subtitle = null;
    int depth = 0;

    // Page backgrounds: the cover's and the other pages' image ids
    int backgroundId = 0;
    int backgroundPrev = 0;
    // Note being loaded from the load screen, and the one shown before it
    String pageIdText = null;
    long previousId = 0;
    // Calculator panel
    int layoutType = config.LAYOUT_FULL;
    int panelMode = config.MODE_KEYPAD;
    int editMode = config.EDIT_NORMAL;
    int panelHeight = 0;
    int panelAlpha = 255;
    float density = 1;
    boolean showLastExpression = false;
    /**
     * The calculator's width, copied from CalculPanel.calcWidth before the session is saved.
     */
    int calcWidth = 0;
    // Whether NoteView shows the calculator; the free build always does.
    int calcPanelMode = config.DRAG_MODE;
    // NoteView's touch gesture
    boolean hoverMode = true;
    int gestureState = config.IDLE;
    int toolState = 0;
    int layoutState = 1;
    int backState = config.backIdle;
    boolean paidPending = false;
    boolean inDraw = false;
    boolean strokeFinished = false;
    int strokeStartIndex = 0;
    float startX, startY, currX, currY, lastX, lastY;
    float centerX, centerY, lastCenterX, lastCenterY;
    int scrollDeltaX, scrollDeltaY, savedLeft, savedTop, pageOffsetX, pageOffsetY;
    double pinchDistance = 0;
    // StrokeController's stroke in progress
    boolean recordStroke = true;
    boolean strokeActive = false;
    int undoIndex = 0;
    float lastRawX, lastRawY;
    Paint penPaint;
    Paint eraserPaint;
    // Lines of PageStorage's .nomedia marker
    int noMediaFirst = 0;
    int noMediaSecond = 0;
    // Other lines of StateFileStore's session file
    int textColor, textSize, textStyle, scrollY, savedCursorX, savedCursorY, selectionStart, orientation;

    /**
     * Reads the screen density and fills the palette. The bitmap and the red, blue, button and
     * background paints stay null until resize runs.
     */
    public DrawingCanvas(Context ctx) {
        context = ctx;
        density = ctx.getResources().getDisplayMetrics().density;
        toolMode = config.TOOL_PEN;
        palette[0] = Color.BLACK;
        palette[1] = Color.WHITE;
        palette[2] = Color.rgb(239, 57, 57);
        palette[3] = Color.rgb(239, 156, 57);
        palette[4] = Color.rgb(239, 228, 57);
        palette[5] = Color.rgb(93, 203, 45);
        palette[6] = Color.rgb(33, 138, 198);
        palette[7] = Color.rgb(192, 33, 198);

        // Clears every page slot, then gives id 1 to slot 0 so the first page shown has a non-zero
        // id.
        for (int i = 0; i < config.historySize; i++) {
            pageIds[i] = 0;
        }

        pageCounter = 1;
        pageIds[0] = pageCounter;
    }

    /**
     * Starts a new note: renews startTime, leaves one page with id 1, and rebuilds the bitmap,
     * canvas, paths and text paint from the stored viewWidth and viewHeight. It does not create
     * the red, blue, button or background paints, which only resize makes. It sets dirty and
     * needsRedraw so the new page is redrawn and counted as unsaved.
     */
    public void reset() {
        startTime = System.currentTimeMillis() / 1000;
        for (int i = 0; i < config.historySize; i++) {
            pageIds[i] = 0;
        }

        pageCounter = 1;
        pageIds[0] = pageCounter;
        pageIndex = 0;
        pageCount = 1;
        // Must be set before the height below. For example, a 1080x1920 view gives aspectRatio
        // 1.778, width 800 and height (int)(800 * 1.778) = 1422.
        aspectRatio = (float) viewHeight / (float) viewWidth;
        int newWidth = viewWidth >= 800 ? 800 : viewWidth;
        zoomWidth = newWidth;
        maxWidth = newWidth;
        lastZoomWidth = newWidth;
        scaledWidth = newWidth;
        int newHeight = (int) (newWidth * aspectRatio);
        zoomHeight = newHeight;
        maxHeight = newHeight;
        lastZoomHeight = newHeight;
        scaledHeight = newHeight;
        // Scale is relative to an 800-pixel-wide view: 1080 wide gives 1.35, so text is 15 * 1.35
        // = 20.25 pixels, and a view narrower than 800 gives a scale below 1.
        scale = (float) viewWidth / 800.0f;
        // Replaces the page bitmap with a blank one; whatever was drawn on the old one is no
        // longer held here.
        bitmap = Bitmap.createBitmap(zoomWidth, zoomHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        boundsRect.set(0, 0, viewWidth, viewHeight);
        drawPaint = new Paint();
        drawPath = new Path();
        previewPaint = new Paint();
        previewPath = new Path();
        toolMode = config.TOOL_PEN;
        textPaint = new Paint();
        float textScale = 15.0f;
        textPaint.setTextSize(textScale * scale);
        dirty = true;
        needsRedraw = true;
    }

    /**
     * Records the new view size and rebuilds the bitmap at that size. Unlike reset, it keeps
     * startTime, the page ids and the dirty flags. It also creates the red and blue stroke paints
     * and the button and background paints.
     */
    public void resize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Sizing matches reset; a 400x800 view keeps width 400 and gets height 800 and scale 0.5.
        int newWidth = viewWidth >= 800 ? 800 : viewWidth;
        aspectRatio = (float) viewHeight / (float) viewWidth;
        zoomWidth = newWidth;
        maxWidth = newWidth;
        lastZoomWidth = newWidth;
        scaledWidth = newWidth;
        int newHeight = (int) (newWidth * aspectRatio);
        zoomHeight = newHeight;
        maxHeight = newHeight;
        lastZoomHeight = newHeight;
        scaledHeight = newHeight;
        scale = (float) viewWidth / 800.0f;
        bitmap = Bitmap.createBitmap(zoomWidth, zoomHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        boundsRect.set(0, 0, viewWidth, viewHeight);
        drawPaint = new Paint();
        drawPath = new Path();
        previewPaint = new Paint();
        previewPath = new Path();
        toolMode = config.TOOL_PEN;
        textPaint = new Paint();
        textPaint.setTextSize(15.0f * scale);
        redPaint = new Paint();
        redPaint.setColor(Color.rgb(220, 71, 47));
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setDither(true);
        redPaint.setAntiAlias(true);
        // The line width grows with the view: 1.5 pixels at 800 wide, 3 at 1600 wide.
        redPaint.setStrokeWidth(1.5f * scale);

        bluePaint = new Paint();
        bluePaint.setColor(Color.rgb(58, 96, 128));
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setDither(true);
        bluePaint.setAntiAlias(true);
        bluePaint.setStrokeWidth(1.5f * scale);

        buttonPaint = new Paint();
        buttonPaint.setAntiAlias(true);
        // Filtering smooths bitmaps that are drawn scaled with this paint.
        buttonPaint.setFilterBitmap(true);
        buttonPaint.setDither(true);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setDither(true);
    }
}
