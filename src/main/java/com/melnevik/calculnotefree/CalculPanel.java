/*
 * Implements a calculator panel drawn on a canvas, whose working state lives in the shared
 * DrawingCanvas object: operand texts and values, operator, active operand index and the history
 * lists. Touches go through hitTest, which turns header, key, menu-icon or resize-corner hits into
 * codes and acts on them at once. Key codes pass through dispatchAction to applyButton, which
 * edits the operand texts and calls evaluate to compute with BigDecimal and log history. draw
 * renders background, keys, display or history from that state. initPaints must run before drawing
 * or input, since it sets calcWidth and then runs loadBitmaps, loadTextPaints and panBackground in
 * that order.
 */
package com.melnevik.calculnotefree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import java.math.BigDecimal;
import java.math.MathContext;

public class CalculPanel {

    /**
     * Shared surface object holding the operands, operator, history lists, panel position and
     * size, view size, mode flags and the background and button paints. Every method here reads or
     * writes through it, so this panel keeps no copy of the numbers it shows.
     */
    DrawingCanvas state;

    // Panel images
    Bitmap backgroundBitmap;
    /**
     * Indexed by grid slot: in the full layout slot i*6+j is column i, row j, and in the simple
     * layout slot i*5+j. The length of 24 matches the full layout, and releaseBitmaps walks all 24
     * slots.
     */
    Bitmap[] buttonBitmaps = new Bitmap[24];
    /**
     * The five bottom menu icons, left to right, matching menuIconX and menuIconWidths. The slot
     * index is what hitMenuIcon adds to MENU_MEMORY_SAVE to form an action code.
     */
    Bitmap[] menuBitmaps = new Bitmap[5];

    /**
     * How many button images loadTextPaints decodes. loadBitmaps sets 24 for the full layout and
     * 20 for the simple one, so it has to run first.
     */
    int buttonCount = 24;

    Context c;

    /**
     * Keeps the shared state and its context, then resets the operands. Paints, images and
     * geometry are not created here, so initPaints must be called before draw, applyButton or any
     * hit test, all of which use them.
     */
    public CalculPanel(DrawingCanvas drawingCanvas) {
        state = drawingCanvas;
        this.c = state.context;

        resetState();
    }

    // Decimal arithmetic
    public BigDecimal add(double x, double y) {
        // Each double is turned into a BigDecimal through its shortest decimal string, not its
        // exact binary value, so 0.1 plus 0.2 gives exactly 0.3 rather than 0.30000000000000004.
        BigDecimal d1 = new BigDecimal(String.valueOf(x));
        BigDecimal d2 = new BigDecimal(String.valueOf(y));

        return d1.add(d2);
    }

    /**
     * Uses the same string conversion as add, so 1.1 minus 1.0 gives exactly 0.1.
     */
    public BigDecimal subtract(double x, double y) {
        BigDecimal d1 = new BigDecimal(String.valueOf(x));
        BigDecimal d2 = new BigDecimal(String.valueOf(y));

        return d1.subtract(d2);
    }

    /**
     * The scale of the product is the sum of the input scales, so 2.5 times 2.0 gives 5.00.
     * Callers pass the text through stripTrailingZeros afterwards to get 5.
     */
    public BigDecimal multiply(double x, double y) {
        BigDecimal d1 = new BigDecimal(String.valueOf(x));
        BigDecimal d2 = new BigDecimal(String.valueOf(y));

        return d1.multiply(d2);
    }

    /**
     * DECIMAL64 rounds the quotient to 16 significant digits, half-even, so a non-terminating
     * result such as 1 divided by 3 gives 0.3333333333333333 instead of throwing
     * ArithmeticException. A zero divisor still throws, so evaluate and the reciprocal key test
     * for zero before calling this.
     */
    public BigDecimal divide(double x, double y) {
        BigDecimal d1 = new BigDecimal(String.valueOf(x));
        BigDecimal d2 = new BigDecimal(String.valueOf(y));

        return d1.divide(d2, MathContext.DECIMAL64);
    }

    /**
     * Single instance of the code constants. The logic mostly compares against these names, but
     * full-layout key codes are built arithmetically as grid index plus MODE_HISTORY + 1 and then
     * compared with the BTN_ names in applyButton.
     */
    static final Config constants = new Config();

    // Screen dimensions and scaling
    float scale = 1;
    /**
     * Left edge of each of the four button columns and top of each of the six rows, in screen
     * pixels. panBackground recomputes them whenever the panel moves or is resized, and both draw
     * and handleButtonTouch read them, so drawn and touchable keys stay aligned.
     */
    float[] buttonColumnX = new float[4];
    float[] buttonRowY = new float[6];
    /**
     * Scaled widths of the five menu icons, set in loadBitmaps. menuIconX is derived from them, so
     * loadBitmaps has to run before panBackground.
     */
    int[] menuIconWidths = new int[5];
    float[] menuIconX = new float[5];
    /**
     * Screen y where the newest history entry's slot begins. panBackground resets it to panelY +
     * 100*scale, and scrollPanel moves it within limits.
     */
    float scrollOffset = 0;

    /**
     * Display text size in design units (100, 75 or 50), multiplied by scale when applied to
     * textPaint. drawDisplay and drawHistory lower it to fit, and most key presses set it back to
     * 100.
     */
    int textSizeLevel = 100;
    /**
     * Scaled height of the header strip with the mode, resize and history controls, set in
     * loadTextPaints. It also limits how far down the panel can be panned.
     */
    float headerHeight;
    /**
     * modeButtonX, memoryButtonX and clearButtonWidth are header zone edges measured from panelX.
     * handleTouch splits the header at them.
     */
    float modeButtonX;
    float memoryButtonX;
    float clearButtonWidth;
    /**
     * Scaled key size in pixels, truncated to int. The same values size the key images and bound
     * the hit tests.
     */
    int buttonWidth;
    int buttonHeight;

    // Menu state and recording
    int recordMode = constants.MENU_STOP;
    /**
     * Recorder state: recordMode is MENU_STOP when idle, MENU_RECORD while full-layout presses are
     * being stored, and MENU_PLAY after playback. recordCount is the number of stored steps, which
     * occupy recordedSteps from slot 1 up to recordCount.
     */
    int recordCount = 0;
    /**
     * Code of the last key hit. While pendingPress is set, draw uses it to darken that key.
     */
    int lastButtonIndex = 0;
    /**
     * Target panel width in pixels. initPaints starts it at two thirds of the view width, a corner
     * drag changes it, and loadBitmaps derives panelWidth, panelHeight and scale from it.
     */
    int calcWidth;
    /**
     * Reentrancy guard. It is set when a key or menu action starts and cleared at the end of
     * applyButton or handleAction, so a second touch arriving in between is ignored.
     */
    boolean busy = false;

    // Loads and scales all panel images
    public void loadBitmaps(int sampleSize) {
        // Picks the background for the current mode and layout, derives panelHeight from calcWidth
        // through that background's design aspect ratio, and sets scale. Keypad-full and
        // history-full also decode and size menu icons, compact only computes icon sizes, and the
        // simple layouts leave the icon arrays as they were. sampleSize applies only to the
        // background decode. Clearing the background first means that if no branch matches, draw
        // finds null and skips it.
        backgroundBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        // buttonCount must be set before loadTextPaints runs, since its loop decodes exactly this
        // many images. Any other layout value keeps the previous count.
        if (state.layoutType == constants.LAYOUT_FULL) {
            buttonCount = 24;
        } else if (state.layoutType == constants.LAYOUT_SIMPLE) {
            buttonCount = 20;
        }

        if ((state.panelMode == constants.MODE_KEYPAD) && (state.layoutType == constants.LAYOUT_FULL)) {
            backgroundBitmap = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.background, options);
            // Panel geometry is defined at a reference width of 883. The reference height only
            // fixes the aspect ratio; the real width comes from calcWidth. With calcWidth 720 the
            // ratio is 1565 / 883 ≈ 1.7724, the height 1276 and the scale ≈ 0.8154.
            state.panelWidth = 883;
            state.panelHeight = 1565;
            aspectRatio = state.panelHeight / (float) state.panelWidth;
            state.panelWidth = calcWidth;
            state.panelHeight = (int) (state.panelWidth * aspectRatio);

            scale = (state.panelWidth / (float) 883);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    state.panelWidth, state.panelHeight, true);

            // Icon widths come from design widths at the 883-unit reference. With scale 0.8154 the
            // second icon is (int)(132*0.8154) = 107 pixels wide.
            menuIconWidths[0] = (int) (104 * scale);
            menuIconWidths[1] = (int) (132 * scale);
            menuIconWidths[2] = (int) (100 * scale);
            menuIconWidths[3] = (int) (104 * scale);
            menuIconWidths[4] = (int) (104 * scale);
            menuIconHeight = (int) (43 * scale);
            int j;
            // keypad menu icons are five consecutive drawables
            for (j = 0; j < 5; j++) {
                // Each icon id is a base id plus j, so icon order on screen follows resource
                // order. Icons are decoded without sampleSize and then resized to the scaled icon
                // box.
                menuBitmaps[j] = BitmapFactory.decodeResource(
                        c.getResources(), 2130837549 + j);
                menuBitmaps[j] = Bitmap.createScaledBitmap(menuBitmaps[j],
                        menuIconWidths[j], menuIconHeight, true);
            }

        } else if ((state.panelMode == constants.MODE_KEYPAD)
                && (state.layoutType == constants.LAYOUT_SIMPLE)) {
            // The simple layouts use a shorter 883 by 1293 design. They load no menu icons, and
            // draw shows none for them.
            backgroundBitmap = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.background3, options);
            state.panelWidth = 883;
            state.panelHeight = 1293;
            aspectRatio = state.panelHeight / (float) state.panelWidth;
            state.panelWidth = calcWidth;
            state.panelHeight = (int) (state.panelWidth * aspectRatio);

            scale = (state.panelWidth / (float) 883);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    state.panelWidth, state.panelHeight, true);

        } else if ((state.panelMode == constants.MODE_COMPACT)) {
            // Compact mode ignores layoutType and uses a short 883 by 333 strip, on which draw
            // adds only the display text. Icon sizes are still computed so panBackground has
            // widths to place icons with, but no icon images are decoded.
            backgroundBitmap = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.background1, options);
            state.panelWidth = 883;
            state.panelHeight = 333;
            aspectRatio = state.panelHeight / (float) state.panelWidth;
            state.panelWidth = calcWidth;
            state.panelHeight = (int) (state.panelWidth * aspectRatio);

            scale = (state.panelWidth / (float) 883);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    state.panelWidth, state.panelHeight, true);

            menuIconWidths[0] = (int) (104 * scale);
            menuIconWidths[1] = (int) (132 * scale);
            menuIconWidths[2] = (int) (100 * scale);
            menuIconWidths[3] = (int) (104 * scale);
            menuIconWidths[4] = (int) (104 * scale);
            menuIconHeight = (int) (43 * scale);
        } else if ((state.panelMode == constants.MODE_HISTORY)
                && (state.layoutType == constants.LAYOUT_FULL)) {
            // The history view uses the same 883 by 1565 design as the keypad. Its first two icons
            // use wider 131-unit boxes and come from another run of five consecutive ids.
            backgroundBitmap = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.background2, options);

            state.panelWidth = 883;
            state.panelHeight = 1565;
            aspectRatio = state.panelHeight / (float) state.panelWidth;
            state.panelWidth = calcWidth;
            state.panelHeight = (int) (state.panelWidth * aspectRatio);

            scale = (state.panelWidth / (float) 883);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    state.panelWidth, state.panelHeight, true);

            menuIconWidths[0] = (int) (131 * scale);
            menuIconWidths[1] = (int) (131 * scale);
            menuIconWidths[2] = (int) (100 * scale);
            menuIconWidths[3] = (int) (104 * scale);
            menuIconWidths[4] = (int) (104 * scale);
            menuIconHeight = (int) (43 * scale);
            int j;
            // history menu icons are five consecutive drawables
            for (j = 0; j < 5; j++) {
                menuBitmaps[j] = BitmapFactory.decodeResource(
                        c.getResources(), 2130837557 + j);
                menuBitmaps[j] = Bitmap.createScaledBitmap(menuBitmaps[j],
                        menuIconWidths[j], menuIconHeight, true);
            }

        } else if ((state.panelMode == constants.MODE_HISTORY)
                && (state.layoutType == constants.LAYOUT_SIMPLE)) {
            backgroundBitmap = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.background4, options);
            state.panelWidth = 883;
            state.panelHeight = 1293;
            aspectRatio = state.panelHeight / (float) state.panelWidth;
            state.panelWidth = calcWidth;
            state.panelHeight = (int) (state.panelWidth * aspectRatio);

            scale = (state.panelWidth / (float) 883);
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    state.panelWidth, state.panelHeight, true);

        }

    }

    // Releases all bitmap memory
    public void releaseBitmaps() {
        // Recycles and drops the background and every key and menu image so their pixel memory can
        // be freed. Afterwards draw skips each null image, and loadBitmaps plus loadTextPaints
        // must run again before the panel looks complete.
        if (backgroundBitmap != null) {
            if (backgroundBitmap instanceof Bitmap)
                backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        int i;
        for (i = 0; i < 24; i++) {
            if (buttonBitmaps[i] != null) {
                if (buttonBitmaps[i] instanceof Bitmap)
                    buttonBitmaps[i].recycle();
                buttonBitmaps[i] = null;
            }
        }

        int j;
        for (j = 0; j < 5; j++) {
            if (menuBitmaps[j] != null) {
                if (menuBitmaps[j] instanceof Bitmap)
                    menuBitmaps[j].recycle();
                menuBitmaps[j] = null;
            }
        }
    }

    /**
     * Scrolls the history list, only in history mode and only once it holds more entries than fit:
     * more than 5 in the full layout, more than 4 in the simple one. The offset is clamped between
     * bottomY, where the last entry sits just above the panel bottom, and panelY + 100*scale, the
     * unscrolled top.
     */
    public void scrollPanel(float deltaY) {
        if (state.panelMode == constants.MODE_HISTORY) {
            if (((state.layoutType == constants.LAYOUT_FULL && state.historyExpressions
                    .size() > 5) || (state.layoutType == constants.LAYOUT_SIMPLE && state.historyExpressions
                    .size() > 4))) {
                scrollOffset += deltaY;

                // Each entry takes 243 design units, plus 80 above and 73 below the list. Example
                // at scale 1 with panelY 0, panelHeight 1565 and 6 entries: height 1458 + 153 =
                // 1611, bottomY = 1565 - 40 - 1611 = -86, so scrollOffset stays between -86 and
                // 100.
                float historyAreaHeight = ((state.historyExpressions.size()) * 243 * scale)
                        + (80 * scale) + (73 * scale);
                float bottomY = state.panelY + state.panelHeight - 40 * scale
                        - historyAreaHeight;

                if (scrollOffset < bottomY) {
                    scrollOffset = bottomY;
                } else if (scrollOffset > state.panelY + (100 * scale)) {
                    scrollOffset = state.panelY + (100 * scale);
                }
            }
        }
    }

    /**
     * Moves the panel by the given deltas, clamps it and rebuilds every screen coordinate derived
     * from its position and scale. Other methods call it with (0, 0) to refresh the layout after a
     * size or scale change. The scroll offset is reset on every call, so any history scroll
     * returns to the top.
     */
    public void panBackground(float dx, float dy) {
        state.panelX += dx;
        state.panelY += dy;

        scrollOffset = state.panelY + 100 * scale;

        // horizontal and vertical pan boundaries
        if (state.panelX < -state.panelWidth / 2) {
            // Up to half the panel may leave the screen on the left or right. Vertically, the top
            // stays on screen and at least the header height remains visible at the bottom.
            state.panelX = -state.panelWidth / 2;
        } else if (state.panelX > state.viewWidth - state.panelWidth / 2) {
            state.panelX = state.viewWidth - state.panelWidth / 2;
        }

        if (state.panelY < 0) {
            state.panelY = 0;
        } else if (state.panelY > state.viewHeight - headerHeight) {
            state.panelY = state.viewHeight - headerHeight;
        }

        // Columns start 15 design units inside the panel, with a 15-unit gap between keys. Rows
        // start 329 units down, below the display. At scale 1 with buttonWidth 202, the columns
        // sit at panelX + 15, 232, 449 and 666. buttonWidth and buttonHeight come from
        // loadTextPaints, so that must have run for the grid to be right.
        buttonColumnX[0] = state.panelX + 15 * scale;
        buttonColumnX[1] = buttonColumnX[0] + (buttonWidth + 15 * scale);
        buttonColumnX[2] = buttonColumnX[0] + 2 * (buttonWidth + 15 * scale);
        buttonColumnX[3] = buttonColumnX[0] + 3 * (buttonWidth + 15 * scale);
        buttonRowY[0] = state.panelY + 329 * scale;
        buttonRowY[1] = buttonRowY[0] + (buttonHeight + 15 * scale);
        buttonRowY[2] = buttonRowY[0] + 2 * (buttonHeight + 15 * scale);
        buttonRowY[3] = buttonRowY[0] + 3 * (buttonHeight + 15 * scale);
        buttonRowY[4] = buttonRowY[0] + 4 * (buttonHeight + 15 * scale);
        buttonRowY[5] = buttonRowY[0] + 5 * (buttonHeight + 15 * scale);

        // Icons run left to right with 50-unit gaps, and 90 units between the second and third.
        // The row's y uses the 1565-unit full design height and puts the icons 41 units above its
        // bottom edge.
        menuIconX[0] = buttonColumnX[0] + 33 * scale;
        menuIconX[1] = menuIconX[0] + menuIconWidths[0] + 50 * scale;
        menuIconX[2] = menuIconX[1] + menuIconWidths[1] + 90 * scale;
        menuIconX[3] = menuIconX[2] + menuIconWidths[2] + 50 * scale;
        menuIconX[4] = menuIconX[3] + menuIconWidths[3] + 50 * scale;
        menuIconY = state.panelY + 1565 * scale - menuIconHeight - 41 * scale;
    }

    /**
     * Corner being dragged, set by hitTest: 1 top-left, 2 top-right, 3 bottom-right, 4
     * bottom-left, 0 none. It starts at 3.
     */
    int dragDirection = 3;
    /**
     * Drag distance gathered since the last rebuild, reset to zero after each rebuild.
     */
    float dragAccum = 0;
    /**
     * Times in tenths of a second, used to throttle image rebuilds during a drag.
     */
    long currentTick;
    long lastTick;

    // Scales the panel image during drag
    public void updateDragAnimation(float delta, int sampleSize) {
        // Acts only in resize edit mode. Deltas accumulate, and the panel is rebuilt once at least
        // two tenth-second ticks have passed since the last rebuild; a sampleSize of 1 forces a
        // rebuild right away.
        if (state.editMode == constants.EDIT_RESIZE) {

            currentTick = System.currentTimeMillis() / 100;
            dragAccum += delta;

            if (currentTick - lastTick > 1.5F || sampleSize == 1) {
                // Each corner keeps another part of the panel fixed. Dragging top-left by d moves
                // the panel right by d and down by d*aspectRatio while narrowing it by d, so the
                // bottom-right stays put. Top-right widens by d and moves up by d*aspectRatio to
                // keep the bottom edge. Bottom-right changes only the width, and bottom-left moves
                // x and narrows. Example: with aspectRatio 1.7724, d = 10 at corner 1 moves panelY
                // down 17.7 and cuts calcWidth by 10.
                if (dragDirection == 1) {
                    state.panelX += dragAccum;
                    state.panelY += dragAccum * aspectRatio;

                    calcWidth = (int) (calcWidth - dragAccum);
                } else if (dragDirection == 2) {
                    state.panelY -= dragAccum * aspectRatio;

                    calcWidth = (int) (calcWidth + dragAccum);
                } else if (dragDirection == 3) {
                    calcWidth = (int) (calcWidth + dragAccum);
                } else if (dragDirection == 4) {
                    state.panelX += dragAccum;
                    calcWidth = (int) (calcWidth - dragAccum);
                }

                // The width is held between a quarter of the view width and the full view width
                // before images are rebuilt.
                if (calcWidth > state.viewWidth) {
                    calcWidth = state.viewWidth;
                } else if (calcWidth < (state.viewWidth / 4)) {
                    calcWidth = state.viewWidth / 4;
                }

                // Load resized images
                loadBitmaps(sampleSize);
                loadTextPaints(sampleSize);

                // Order matters: loadBitmaps sets scale and panelHeight, loadTextPaints sizes text
                // and keys from scale, and panBackground(0, 0) then re-clamps the position and
                // places keys, icons and scroll from those new sizes.
                panBackground(0, 0);

                lastTick = currentTick;
                dragAccum = 0;
            }
        }
    }

    // Main draw method
    public void draw(Canvas canvas) {

        // Paints in layer order. In history mode that is the tinted list area, the history text,
        // the background image on top of the list, and then the first two menu icons in the full
        // layout; other modes draw only the background. Keypad mode adds the key grid, resize mode
        // adds the outline and corner knobs, and non-history modes draw the display text last.
        if (state.panelMode == constants.MODE_HISTORY) {
            // The tinted rectangle is inset 5, 20 and 15 units scaled by both density and scale.
            // It uses gridPaint, which resize mode darkens.
            canvas.drawRect(state.panelX + 5 * state.density * scale, state.panelY
                    + 20 * state.density * scale, state.panelX + state.panelWidth - 5
                    * state.density * scale, state.panelY + state.panelHeight - 15
                    * state.density * scale, gridPaint);

            if (state.panelMode == constants.MODE_HISTORY) {
                drawHistory(canvas);
            }

            if (backgroundBitmap != null)
                canvas.drawBitmap(backgroundBitmap, state.panelX, state.panelY, state.backgroundPaint);

            if (state.layoutType == constants.LAYOUT_FULL) {
                int j;
                // Only the first two history icons are drawn.
                for (j = 0; j < 2; j++) {

                    if (menuBitmaps[j] != null)

                        canvas.drawBitmap(menuBitmaps[j], menuIconX[j],
                                menuIconY, state.buttonPaint);
                }
            }
        } else {
            if (backgroundBitmap != null) {
                canvas.drawBitmap(backgroundBitmap, state.panelX, state.panelY, state.backgroundPaint);
            }
        }

        // Draw buttons
        if (state.panelMode == constants.MODE_KEYPAD) {
            if (state.layoutType == constants.LAYOUT_FULL) {
                boolean pressed = false;
                int i, j;
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 6; j++) {

                        // A pressed full-layout key is found by undoing the code offset:
                        // handleButtonTouch stored grid index plus MODE_HISTORY + 1, so
                        // subtracting that gives i*6+j. The darkening filter is set just before
                        // that one image and removed right after it.
                        if (pendingPress
                                && (lastButtonIndex - (constants.MODE_HISTORY + 1) == i
                                * 6 + j)) {

                            // LightingColorFilter multiplies each color channel by 124/255, about
                            // half brightness.
                            LightingColorFilter filter = new LightingColorFilter(Color
                                    .rgb(124, 124, 124), 1);
                            state.buttonPaint.setColorFilter(filter);
                            pressed = true;
                        }

                        if (buttonBitmaps[i * 6 + j] != null)
                            canvas
                                    .drawBitmap(buttonBitmaps[i * 6 + j],
                                            buttonColumnX[i], buttonRowY[j],
                                            state.buttonPaint);

                        if (pressed) {
                            state.buttonPaint.setColorFilter(null);
                            pressed = false;
                        }
                    }
                }

                // All five icons are drawn over the grid in the keypad full layout; the simple
                // layout draws none.
                int k;
                for (k = 0; k < 5; k++) {
                    if (menuBitmaps[k] != null)
                        canvas.drawBitmap(menuBitmaps[k], menuIconX[k],
                                menuIconY, state.buttonPaint);
                }
            } else if (state.layoutType == constants.LAYOUT_SIMPLE) {
                boolean pressed = false;
                int i, j;
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 5; j++) {

                        // In the simple layout lastButtonIndex holds a code from mapButtonCode, so
                        // the slot is mapped the same way before comparing. Slots sharing a code
                        // darken together: 4 and 9 for BTN_0, 18 and 19 for BTN_EQUALS.
                        if (pendingPress
                                && (lastButtonIndex == mapButtonCode(i * 5 + j))) {
                            LightingColorFilter filter = new LightingColorFilter(Color
                                    .rgb(124, 124, 124), 1);
                            state.buttonPaint.setColorFilter(filter);
                            pressed = true;
                        }

                        // Slot 4 holds the double-width zero and slot 18 the double-height equals,
                        // both sized in loadTextPaints. Slots 9 and 19, which those spans cover,
                        // hold the blank image.
                        if ((i * 5 + j != 9 || i * 5 + j != 19)
                                && buttonBitmaps[i * 5 + j] != null)
                            canvas
                                    .drawBitmap(buttonBitmaps[i * 5 + j],
                                            buttonColumnX[i], buttonRowY[j],
                                            state.buttonPaint);

                        if (pressed) {
                            state.buttonPaint.setColorFilter(null);
                            pressed = false;
                        }
                    }
                }
            }
        }

        // Draw resize handles during drag
        if (state.editMode == constants.EDIT_RESIZE) {
            // Resize mode outlines the panel and puts a knob with a 30 dp radius on each corner.
            // hitTest uses the same 30 dp reach around each corner to pick the dragged one.
            canvas.drawRect(state.panelX, state.panelY, state.panelX + state.panelWidth, state.panelY
                    + state.panelHeight, dragRectPaint);
            canvas.drawCircle(state.panelX, state.panelY, 30 * state.density, knobPaint);
            canvas.drawCircle(state.panelX, state.panelY + state.panelHeight, 30 * state.density,
                    knobPaint);
            canvas.drawCircle(state.panelX + state.panelWidth, state.panelY, 30 * state.density,
                    knobPaint);
            canvas.drawCircle(state.panelX + state.panelWidth, state.panelY + state.panelHeight,
                    30 * state.density, knobPaint);
        }

        // Draw display text
        if (state.panelMode != constants.MODE_HISTORY)
            drawDisplay(canvas);
    }

    /**
     * Set by setPendingPress. While it is true, draw darkens the key whose code is in
     * lastButtonIndex.
     */
    boolean pendingPress = false;
    /**
     * Three text paints made by loadTextPaints. textPaint is for the display and history results,
     * and its size follows textSizeLevel. labelPaint, at 50 units, is for the last expression
     * above the display. titlePaint, at 60 or 50 units, is for history expressions.
     */
    Paint labelPaint;
    Paint textPaint;
    Paint titlePaint;
    /**
     * Text of the operand saved by the memory-save action, restored into the active operand by
     * memory recall. It is null until first saved.
     */
    String memoryValue;
    boolean isActive = true;
    /**
     * gridPaint fills the history list area and is darkened along with keys and background in
     * resize mode. linePaint draws the separators between history entries. dragRectPaint and
     * knobPaint draw the resize outline and corner knobs.
     */
    Paint gridPaint;
    Paint linePaint;
    Paint dragRectPaint;
    Paint knobPaint;
    /**
     * Panel height over width from the current background's design size, set in loadBitmaps.
     * updateDragAnimation uses it to move the top edge in step with a width change.
     */
    float aspectRatio = 1;
    /**
     * When true, the next digit replaces the shown number instead of appending to it. It is set
     * after a completed =, π, x², % and a non-zero 1/x, and cleared by resetEntry and the clear
     * key.
     */
    boolean replaceOnInput = false;
    int menuIconHeight;
    float menuIconY;

    /**
     * Recorded key codes for playback. Slot 0 is never written because recordCount is incremented
     * before storing, and at most 49 steps are kept.
     */
    int[] recordedSteps = new int[50];

    // Main calculator logic: each button press
    public void applyButton(int button) {

        // Applies one key code to the operand being typed, state.operandTexts[operandIndex], where
        // index 0 is the first operand and 1 the second, entered after an operator. The texts are
        // the source of truth, and operandValues are refreshed from them by parsing when needed.
        // Digits append after resetEntry drops a lone 0 or a finished result, operators chain by
        // evaluating the pending pair first, and unary keys rewrite the active text. Clearing
        // errorFlag here means a "Fail" from division by zero shows only until the next key.
        errorFlag = false;
        // Each key starts the display at full size; drawDisplay shrinks it again if the new text
        // does not fit.
        textSizeLevel = 100;
        textPaint.setTextSize(textSizeLevel * scale);
        if (button == constants.BTN_0) {
            // After a result or pi the zero starts a new number. A lone "0" gets no further zero,
            // so no leading zeros build up.
            if (replaceOnInput)
                resetEntry();
            if ((state.operandTexts[state.operandIndex].length() != 1)
                    || !state.operandTexts[state.operandIndex].equals("0")) {
                state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "0";
            }
        } else if (button == constants.BTN_1) {
            // resetEntry runs first and drops a lone 0 or a finished result. Typing 5 on a fresh
            // display therefore gives "5" rather than "05", and typing 5 after 2 + 3 = gives "5"
            // rather than "55".
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "1";
        } else if (button == constants.BTN_2) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "2";
        } else if (button == constants.BTN_3) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "3";
        } else if (button == constants.BTN_4) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "4";
        } else if (button == constants.BTN_5) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "5";
        } else if (button == constants.BTN_6) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "6";
        } else if (button == constants.BTN_7) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "7";
        } else if (button == constants.BTN_8) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "8";
        } else if (button == constants.BTN_9) {
            resetEntry();
            state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + "9";
        } else if (button == constants.BTN_POINT) {
            // A point on an operand not started yet ("") begins it as "0."; otherwise it is
            // appended unless the text already holds one.
            if (state.operandTexts[state.operandIndex].equals("")) {
                state.operandTexts[state.operandIndex] = "0.";
            } else if (!state.operandTexts[state.operandIndex].contains(".")) {
                state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex] + ".";
            }
        } else if ((button == constants.BTN_PLUS)) {
            // With a second operand typed, a new operator first evaluates the pending pair, so 2 +
            // 3 + shows 5 + and waits for the next number; otherwise it only sets or replaces the
            // operator. evaluate leaves operandIndex at 0, so the following parse reads the result
            // just stored in operand 0.
            if ((state.operandIndex == 1) && !state.operandTexts[state.operandIndex].equals("")) {
                evaluate();
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            }
            state.operator = constants.OP_ADD;
            state.operandIndex = 1;
        } else if ((button == constants.BTN_MINUS)) {
            // Chains the same way as plus, then sets subtraction.
            if ((state.operandIndex == 1) && !state.operandTexts[state.operandIndex].equals("")) {
                evaluate();
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            }
            state.operator = constants.OP_SUBTRACT;
            state.operandIndex = 1;
        } else if ((button == constants.BTN_DIVIDE)) {
            // Chains the same way as plus, then sets division.
            if ((state.operandIndex == 1) && !state.operandTexts[state.operandIndex].equals("")) {
                evaluate();
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            }
            state.operator = constants.OP_DIVIDE;
            state.operandIndex = 1;
        } else if ((button == constants.BTN_MULTIPLY)) {
            // Chains the same way as plus, then sets multiplication.
            if ((state.operandIndex == 1) && !state.operandTexts[state.operandIndex].equals("")) {
                evaluate();
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            }
            state.operator = constants.OP_MULTIPLY;
            state.operandIndex = 1;
        } else if ((button == constants.BTN_EQUALS)) {
            // After a result, replaceOnInput makes the next digit start a new number instead of
            // appending to the result. The operator is cleared and input returns to the first
            // operand either way.
            if ((state.operandIndex == 1) && !state.operandTexts[state.operandIndex].equals("")) {
                evaluate();
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);

                replaceOnInput = true;
            }
            state.operator = 0;
            state.operandIndex = 0;
        } else if ((button == constants.BTN_CLEAR)) {
            // clearCurrent empties a typed second operand, or drops the operator, or resets
            // everything when input is on the first operand.
            clearCurrent();
            replaceOnInput = false;
        } else if ((button == constants.BTN_BACK)) {
            // Backspace cases, in order. A lone 0 on the second operand returns to the first
            // operand and either drops the operator or, when none is set, trims the first
            // operand's last character. A single non-zero character becomes 0, longer text loses
            // its last character, and an empty second operand drops the operator. Example: from 12
            // + 3, backspace turns the 3 into 0, and a second backspace removes the operator,
            // leaving 12.
            if ((state.operandTexts[state.operandIndex].length() == 1)
                    && state.operandTexts[state.operandIndex].equals("0")) {
                if (state.operandIndex == 1) {
                    state.operandIndex = 0;
                    if (state.operator == 0) {
                        state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex].substring(0,
                                state.operandTexts[state.operandIndex].length() - 1);
                    } else {
                        state.operator = 0;
                    }
                }
            } else if ((state.operandTexts[state.operandIndex].length() == 1)
                    && !state.operandTexts[state.operandIndex].equals("0")) {
                state.operandTexts[state.operandIndex] = "0";
            } else if (state.operandTexts[state.operandIndex].length() > 0) {
                state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex].substring(0,
                        state.operandTexts[state.operandIndex].length() - 1);
            } else if (state.operandTexts[state.operandIndex].equals("") && (state.operator != 0)) {
                state.operator = 0;
                state.operandIndex = 0;
            }

            textSizeLevel = 100;
            textPaint.setTextSize(textSizeLevel * scale);

        } else if (button == constants.BTN_PI) {
            // π replaces the active operand with a fixed ten-digit text and marks it as a finished
            // value, so the next digit starts a new number.
            state.operandTexts[state.operandIndex] = "3.141592653";
            textSizeLevel = 100;
            textPaint.setTextSize(textSizeLevel * scale);
            replaceOnInput = true;
        } else if (state.operandTexts[state.operandIndex].equals("")) {
            // An operand not started yet has no value for x², %, ±, 1/x or √ to act on.
        } else if ((button == constants.BTN_SQUARE)) {
            // x² squares the parsed value through BigDecimal: 1.5 gives 2.25, and 2 gives 4.00,
            // which stripTrailingZeros turns into 4. The value is parsed again from the stripped
            // text so text and value agree.
            state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            BigDecimal result = multiply(state.operandValues[state.operandIndex], state.operandValues[state.operandIndex]);
            state.operandTexts[state.operandIndex] = "" + result;
            state.operandTexts[state.operandIndex] = stripTrailingZeros(state.operandTexts[state.operandIndex]);
            state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            replaceOnInput = true;
        } else if ((button == constants.BTN_PERCENT)) {
            // Percent divides the active operand by 100 under DECIMAL64, so 50 gives 0.5 and 12.5
            // gives 0.125.
            state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
            BigDecimal result = divide(state.operandValues[state.operandIndex], 100.0);
            state.operandTexts[state.operandIndex] = "" + result;
            state.operandTexts[state.operandIndex] = stripTrailingZeros(state.operandTexts[state.operandIndex]);

            replaceOnInput = true;
        } else if ((button == constants.BTN_NEGATE)) {
            // ± toggles a leading minus on the text itself, so "-0.5" becomes "0.5" and "7"
            // becomes "-7", with no parsing.
            if (state.operandTexts[state.operandIndex].substring(0, 1).equals("-")) {
                state.operandTexts[state.operandIndex] = state.operandTexts[state.operandIndex].substring(1, state.operandTexts[state.operandIndex]
                        .length());
            } else {
                state.operandTexts[state.operandIndex] = "-" + state.operandTexts[state.operandIndex];
            }
        } else if ((button == constants.BTN_RECIPROCAL)) {

            // 1/x leaves the text unchanged for zero, whether written "0" or as text that parses
            // to zero such as "0.00". Otherwise 4 gives 0.25 and 3 gives 0.3333333333333333.
            if (!state.operandTexts[state.operandIndex].equals("0")
                    && Double.parseDouble(state.operandTexts[state.operandIndex]) != 0) {
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
                BigDecimal result = divide(1.0, state.operandValues[state.operandIndex]);
                state.operandTexts[state.operandIndex] = "" + result;

                state.operandTexts[state.operandIndex] = stripTrailingZeros(state.operandTexts[state.operandIndex]);

                replaceOnInput = true;
            }
        } else if ((button == constants.BTN_SQRT)) {

            // √ leaves 0 and any text starting with a minus unchanged. It works in double
            // arithmetic rather than BigDecimal, so 2 gives 1.4142135623730951 and 9 gives 3.0,
            // shortened to 3. It leaves replaceOnInput as it was, so whether the next digit
            // appends depends on the earlier state.
            if (!state.operandTexts[state.operandIndex].equals("0")
                    && !state.operandTexts[state.operandIndex].substring(0, 1).equals("-")) {
                state.operandValues[state.operandIndex] = Double.parseDouble(state.operandTexts[state.operandIndex]);
                state.operandValues[state.operandIndex] = Math.sqrt(state.operandValues[state.operandIndex]);
                state.operandTexts[state.operandIndex] = "" + state.operandValues[state.operandIndex];

                state.operandTexts[state.operandIndex] = stripTrailingZeros(state.operandTexts[state.operandIndex]);

            }
        }
        // Releases the guard that dispatchAction set before calling here.
        busy = false;
    }

    // Clears current or previous entry
    public void clearCurrent() {
        // Clears in three levels: a typed second operand is emptied, an empty second operand drops
        // the operator and returns input to the first, and on the first operand everything is
        // reset. Example: 7 × 3, then C gives 7 ×, C again gives 7, and C again gives 0.
        if (state.operandIndex == 1) {
            if (!state.operandTexts[state.operandIndex].equals("")) {
                state.operandTexts[state.operandIndex] = "";
                state.operandValues[state.operandIndex] = 0.0;
            } else {
                state.operator = 0;
                state.operandIndex = 0;
            }
        } else {
            resetState();
        }
    }

    // Dispatches a button action unless one is already running
    public void dispatchAction(int buttonCode) {

        // Entry point for key codes from touches and playback. A code arriving while an earlier
        // action still holds busy is dropped; otherwise the click plays through the activity and
        // the code is applied. The context must be a CalculAct, or the cast throws
        // ClassCastException.
        if (!busy) {
            busy = true;
            ((CalculAct) state.context).playClickSound();

            applyButton(buttonCode);

        }
    }

    // Resets entire calculator state
    public void resetState() {
        // Returns to a fresh calculator: first operand "0", second empty, no operator, input on
        // the first operand, and the last-expression label hidden. History, memory and
        // replaceOnInput are not touched.
        state.operandValues[0] = 0.0;
        state.operandValues[1] = 0.0;
        state.operandTexts[0] = "0";
        state.operandTexts[1] = "";
        state.operator = 0;
        state.operandIndex = 0;

        state.showLastExpression = false;
    }

    // Prepares a new input field
    public void resetEntry() {
        // Runs before a digit is appended. A lone 0 is dropped so the digit replaces it, and a
        // finished result flagged by replaceOnInput is dropped with the text size restored. Any
        // other text is kept so the digit appends. Either drop clears replaceOnInput.
        if ((state.operandTexts[state.operandIndex].length() == 1)
                && state.operandTexts[state.operandIndex].equals("0")) {
            state.operandTexts[state.operandIndex] = "";
            replaceOnInput = false;
        } else if (replaceOnInput) {
            state.operandTexts[state.operandIndex] = "";
            replaceOnInput = false;
            textSizeLevel = 100;
            textPaint.setTextSize(textSizeLevel * scale);
        }
    }

    // Sets pending press state
    public void setPendingPress() {
        pendingPress = true;
    }

    // Hit test for panel-level touches
    public int hitTest(float touchX, float touchY) {

        // Turns a touch into a code. Outside resize mode, a touch on the panel is checked against
        // the header first; in keypad mode with EDIT_NORMAL, keys and then menu icons are tried,
        // and any other panel touch gives HIT_PANEL. In resize mode the corner under the finger is
        // picked, or, away from corners, the header is checked and a panel touch ends resize mode.
        // History mode then overrides panel touches: a plain header hit stays HIT_HEADER, a menu
        // icon gives its action code, and anything else gives MODE_HISTORY.
        int buttonCode = 0;

        if (state.editMode != constants.EDIT_RESIZE) {

            if ((touchX > state.panelX)
                    && (touchX < state.panelX + state.panelWidth)
                    && (touchY > state.panelY)
                    && (touchY < state.panelY + state.panelHeight)) {

                // The helpers called here act on the hit immediately, switching modes or
                // dispatching keys and actions, so a hit test also performs the touched action.
                buttonCode = handleTouch(touchX, touchY);

                // When the keypad is not in EDIT_NORMAL, keys are not tested, but the full
                // layout's menu icons still are.
                if ((state.panelMode == constants.MODE_KEYPAD)
                        && (state.editMode == constants.EDIT_NORMAL)) {
                    if (buttonCode == 0) {
                        buttonCode = handleButtonTouch(touchX, touchY);
                    }
                    if (buttonCode == 0) {
                        buttonCode = hitMenuIcon(touchX, touchY);
                    }
                } else if ((state.panelMode == constants.MODE_KEYPAD)
                        && (buttonCode == 0)
                        && (state.layoutType == constants.LAYOUT_FULL)) {
                    buttonCode = hitMenuIcon(touchX, touchY);
                }

                if (buttonCode == 0) {
                    // Any other touch inside the panel reports HIT_PANEL, so a touch on the panel
                    // never returns 0 from this branch.
                    buttonCode = constants.HIT_PANEL;
                }

            }

        } else if (state.editMode == constants.EDIT_RESIZE) {

            // Each corner zone is a square 60 dp wide centered on the corner, tested in the order
            // top-left, top-right, bottom-right, bottom-left. On a small panel where zones
            // overlap, the first match wins.
            dragDirection = 0;

            if ((touchX > (state.panelX - 30 * state.density))
                    && (touchX < (state.panelX + 30 * state.density))
                    && (touchY > (state.panelY - 30 * state.density))
                    && (touchY < (state.panelY + 30 * state.density))) {
                dragDirection = 1;
            } else if ((touchX > (state.panelX + state.panelWidth - 30 * state.density))
                    && (touchX < (state.panelX + state.panelWidth + 30 * state.density))
                    && (touchY > (state.panelY - 30 * state.density))
                    && (touchY < (state.panelY + 30 * state.density))) {
                dragDirection = 2;
            } else if ((touchX > (state.panelX + state.panelWidth - 30 * state.density))
                    && (touchX < (state.panelX + state.panelWidth + 30 * state.density))
                    && (touchY > (state.panelY + state.panelHeight - 30 * state.density))
                    && (touchY < (state.panelY + state.panelHeight + 30 * state.density))) {

                dragDirection = 3;
            } else if ((touchX > (state.panelX - 30 * state.density))
                    && (touchX < (state.panelX + 30 * state.density))
                    && (touchY > (state.panelY + state.panelHeight - 30 * state.density))
                    && (touchY < (state.panelY + state.panelHeight + 30 * state.density))) {

                dragDirection = 4;
            }

            if (dragDirection == 0) {
                buttonCode = handleTouch(touchX, touchY);

                // A touch inside the panel that is neither a corner nor a header control ends
                // resize mode and removes the darkening filters that handleTouch added.
                if (buttonCode == 0
                        && (touchX > state.panelX && touchX < state.panelX
                        + state.panelWidth && touchY > state.panelY && touchY < state.panelY
                        + state.panelHeight)) {
                    state.editMode = constants.EDIT_NORMAL;
                    gridPaint.setColorFilter(null);
                    state.buttonPaint.setColorFilter(null);
                    state.backgroundPaint.setColorFilter(null);
                }
            } else {
                // A corner hit returns EDIT_RESIZE, and dragDirection keeps the corner for
                // updateDragAnimation.
                buttonCode = constants.EDIT_RESIZE;
            }
        }

        if ((state.panelMode == constants.MODE_HISTORY)
                && (touchX > state.panelX && touchX < state.panelX + state.panelWidth
                && touchY > state.panelY && touchY < state.panelY + state.panelHeight)) {
            if (buttonCode != constants.HIT_HEADER)
                buttonCode = constants.MODE_HISTORY;
            if (buttonCode == constants.MODE_HISTORY) {

                buttonCode = hitMenuIcon(touchX, touchY);
                if (buttonCode == 0) {
                    buttonCode = constants.MODE_HISTORY;
                }
            }
        }

        return buttonCode;
    }

    /**
     * Set by evaluate on division by zero; drawDisplay then shows "Fail" in place of the
     * expression.
     */
    boolean errorFlag = false;

    /**
     * Builds the display line from the first operand, the operator symbol and, once typed, the
     * second operand, then fits it to the panel. It tries full size, then 75, then 50 units. At 50
     * it splits the text into two lines at the first character that overflows, keeping at most
     * that many characters on the second line. When showLastExpression is set, the latest history
     * expression is drawn above in labelPaint.
     */
    public void drawDisplay(Canvas canvas) {

        boolean twoLines = false;
        int textBreak = 0;
        int labelBreak = 0;

        // The first operand, which may hold a BigDecimal result with an exponent, is expanded,
        // grouped and has any remaining E rewritten as " x 10^". The second operand is only
        // grouped.
        String curValue = formatScientific(formatGrouped(expandExponent(state.operandTexts[0])));

        if (state.operator == constants.OP_ADD) {
            curValue = curValue + " + ";
        } else if (state.operator == constants.OP_SUBTRACT) {
            curValue = curValue + " - ";
        } else if (state.operator == constants.OP_MULTIPLY) {
            curValue = curValue + " x ";
        } else if (state.operator == constants.OP_DIVIDE) {
            curValue = curValue + " / ";
        }

        if ((state.operator > 0) && !state.operandTexts[1].equals("")) {
            curValue = curValue + formatGrouped(state.operandTexts[1]);
        }

        String extraText = "";

        // The available width is the panel minus 46 units of margin. At scale 1 on an 883-pixel
        // panel, text wider than 837 pixels drops to size 75.
        float textWidth = (float) Math.ceil(textPaint.measureText(curValue));

        if (textWidth > (state.panelWidth - 46 * scale)) {

            textSizeLevel = 75;
            textPaint.setTextSize(textSizeLevel * scale);
            textWidth = (float) Math.ceil(textPaint.measureText(curValue));
            if (textWidth > state.panelWidth - 46 * scale) {
                textSizeLevel = 50;
                textPaint.setTextSize(textSizeLevel * scale);
                // fitCharsText returns the character count at which a prefix first exceeds
                // panelWidth - 60*scale, or 0 if the whole text fits. With 0 the line stays single
                // at size 50.
                textBreak = fitCharsText(curValue);
                if (textBreak != 0 && curValue.length() > textBreak) {
                    twoLines = true;
                    extraText = curValue.substring(textBreak, curValue.length());
                    if (extraText.length() > textBreak) {
                        extraText = extraText.substring(0, textBreak);

                    }

                    curValue = curValue.substring(0, textBreak);

                }
                textWidth = (float) Math.ceil(textPaint.measureText(curValue));
            }
        }

        // Text is right-aligned 25 units from the panel's right edge. dtextPos uses the width of
        // the first line after any shortening.
        float dtextPos = state.panelX + state.panelWidth - textWidth - 25 * scale;

        // After a division by zero the operands have been reset, and "Fail" is shown in their
        // place until the next key clears errorFlag.
        if (errorFlag) {
            String failText = "Fail";
            textWidth = (float) Math.ceil(textPaint.measureText(failText));
            canvas.drawText(failText, (state.panelX) + state.panelWidth - textWidth - 25 * scale,
                    state.panelY + 285 * scale, textPaint);
        } else {

            if (!twoLines)
                canvas.drawText(curValue, dtextPos,
                        state.panelY + 285 * scale, textPaint);
            // The two-line form raises the first line from baseline 285 to 232 and puts the
            // remainder at 292, each right-aligned on its own width.
            if (twoLines) {
                canvas.drawText(curValue, dtextPos, state.panelY + 232 * scale,
                        textPaint);
                textWidth = (float) Math
                        .ceil(textPaint.measureText(extraText));
                canvas.drawText(extraText, (state.panelX) + state.panelWidth - textWidth - 25 * scale,
                        state.panelY + 292 * scale, textPaint);
            }

        }

        // Only the latest history expression is shown, cut to the label width, with no second
        // line.
        if (state.historyExpressions.size() > 0) {
            if (state.showLastExpression) {
                extraText = state.historyExpressions.get(state.historyExpressions.size() - 1);

                labelBreak = fitCharsLabel(extraText);
                if (labelBreak != 0 && extraText.length() > labelBreak) {
                    extraText = extraText.substring(0, labelBreak);

                }
                textWidth = (float) Math.ceil(labelPaint.measureText(extraText));
                canvas.drawText(extraText, (state.panelX) + state.panelWidth - textWidth - 25 * scale,
                        state.panelY + 171 * scale, labelPaint);

            }
        }
    }

    /**
     * Draws history newest first: the entry i places from the end gets slot j, and each slot is
     * 243 units tall starting at scrollOffset. Each slot holds the expression in titlePaint, the
     * result prefixed with "= " in textPaint (shrunk or split like the display), and a separator
     * line. Each piece is drawn only if its baseline lies between panelY + 80 units and 60 units
     * above the panel bottom, which hides entries scrolled out of view.
     */
    public void drawHistory(Canvas canvas) {

        float dtextPos;
        String curValue = "", resultText;
        boolean twoLines = false;
        int textBreak = 0;

        int j = 0;
        int i = state.historyExpressions.size() - 1;
        while (i >= 0) {

            twoLines = false;
            textBreak = 0;

            // Sizes are reset for each entry because fitting the previous entry may have shrunk
            // titlePaint and textPaint.
            textSizeLevel = 100;
            textPaint.setTextSize(textSizeLevel * scale);

            titlePaint.setTextSize(60 * scale);
            curValue = state.historyExpressions.get(i);

            textBreak = fitCharsTitle(curValue);
            if (textBreak != 0 && curValue.length() > textBreak) {
                curValue = curValue.substring(0, textBreak);
            }

            float width = (float) Math.ceil(titlePaint.measureText(curValue));
            float textPosX = (state.panelX) + state.panelWidth - width - 25 * scale;

            // Example at scale 1 with scrollOffset 100: the second newest entry (j = 1) has its
            // expression at 100 + 243 + 80 = 423, its one-line result 98 units lower at 521, and
            // its separator at 543.
            float textPosY = scrollOffset + j * 243 * scale + 80 * scale;

            if (textPosY > state.panelY + 80 * scale
                    && textPosY < state.panelY + state.panelHeight - 60 * scale)
                canvas.drawText(curValue, textPosX, textPosY, titlePaint);

            // historyResults and historyExpressions are read with the same index, so the two lists
            // must stay the same length and in step. evaluate appends to both and drops the oldest
            // of each at the same size.
            resultText = state.historyResults.get(i);
            curValue = "= " + formatScientific(formatGrouped(expandExponent(resultText)));
            width = (float) Math.ceil(textPaint.measureText(curValue));
            if (width > (state.panelWidth - 46 * scale)) {

                textSizeLevel = 75;
                textPaint.setTextSize(textSizeLevel * scale);

                width = (float) Math.ceil(textPaint.measureText(curValue));
                if (width > state.panelWidth - 46 * scale) {
                    textSizeLevel = 50;
                    textPaint.setTextSize(textSizeLevel * scale);
                    textBreak = fitCharsText(curValue);
                    if (textBreak != 0 && curValue.length() > textBreak) {
                        twoLines = true;
                        resultText = curValue.substring(textBreak, curValue.length());
                        if (resultText.length() > textBreak) {
                            resultText = resultText.substring(0, textBreak);
                        }
                        curValue = curValue.substring(0, textBreak);

                    }
                    width = (float) Math.ceil(textPaint.measureText(curValue));
                }
            }

            textPosX = state.panelX + state.panelWidth - width - 25 * scale;
            if (!twoLines) {
                textPosY = scrollOffset + j * 243 * scale + 98 * scale + 80
                        * scale;
                if (textPosY > state.panelY + 80 * scale
                        && textPosY < state.panelY + state.panelHeight - 60 * scale) {
                    canvas.drawText(curValue, textPosX, textPosY, textPaint);

                }

            }

            else if (twoLines) {
                textPosY = scrollOffset + j * 243 * scale + 62 * scale + 80
                        * scale;
                if (textPosY > state.panelY + 80 * scale
                        && textPosY < state.panelY + state.panelHeight - 60 * scale) {
                    canvas.drawText(curValue, textPosX, textPosY, textPaint);

                }
                width = (float) Math.ceil(textPaint.measureText(resultText));
                textPosX = state.panelX + state.panelWidth - width - 25 * scale;
                textPosY = scrollOffset + j * 243 * scale + 110 * scale + 80
                        * scale;
                if (textPosY > state.panelY + 80 * scale
                        && textPosY < state.panelY + state.panelHeight - 60 * scale) {
                    canvas.drawText(resultText, textPosX, textPosY, textPaint);

                }
            }

            float yLine = scrollOffset + j * 243 * scale + 120 * scale + 80
                    * scale;
            // The separator uses a looser top limit of 40 units than the text does.
            if (yLine > state.panelY + 40 * scale
                    && yLine < state.panelY + state.panelHeight - 60 * scale) {
                canvas.drawLine(state.panelX + 25 * scale, yLine, state.panelX + state.panelWidth
                        - 25 * scale, yLine, linePaint);

            }

            i--;
            j++;
        }
    }

    /**
     * If the whole expression is wider than panelWidth - 65 units at the current title size, the
     * size drops to 50 first. It then returns the first prefix length whose width exceeds that
     * limit, or 0 if the whole string fits. The size change stays in effect for the caller's
     * measuring and drawing of this entry.
     */
    public int fitCharsTitle(String fit) {
        int foundIndex = 0;

        float width = (float) Math.ceil(titlePaint.measureText(fit));
        if (width > (state.panelWidth - 65 * scale)) {

            titlePaint.setTextSize(50 * scale);

        }

        int charEnd = 0;
        for (charEnd = 0; charEnd <= fit.length(); charEnd++) {
            width = (float) Math.ceil(titlePaint.measureText(fit.substring(0,
                    charEnd)));
            if (width > (state.panelWidth - 65 * scale)) {
                return charEnd;
            }
        }
        return foundIndex;
    }

    /**
     * Same prefix search as fitCharsTitle, using textPaint at its current size and a 60-unit
     * margin, and returning 0 when the whole text fits. At scale 1 on an 883-pixel panel the limit
     * is 823 pixels.
     */
    public int fitCharsText(String fit) {

        int charEnd = 0;
        for (charEnd = 0; charEnd <= fit.length(); charEnd++) {
            float width = (float) Math.ceil(textPaint.measureText(fit.substring(
                    0, charEnd)));
            if (width > (state.panelWidth - 60 * scale)) {
                return charEnd;
            }
        }
        return 0;
    }

    /**
     * Same prefix search using labelPaint and a 60-unit margin, used to cut the last-expression
     * label. It returns 0 when the text fits.
     */
    public int fitCharsLabel(String fit) {

        int charEnd = 0;
        for (charEnd = 0; charEnd <= fit.length(); charEnd++) {
            float width = (float) Math.ceil(labelPaint.measureText(fit
                    .substring(0, charEnd)));
            if (width > state.panelWidth - 60 * scale) {
                return charEnd;
            }
        }
        return 0;
    }

    /**
     * Finds the key under the touch, stores its code in lastButtonIndex and dispatches it
     * immediately. In the full layout the code is grid slot i*6+j plus MODE_HISTORY + 1, and
     * presses are stored for playback while recording. In the simple layout the wide zero and tall
     * equals are tested first as whole spans, then the regular grid through mapButtonCode; these
     * presses are not recorded. It returns 0 when no key is hit.
     */
    public int handleButtonTouch(float touchX, float touchY) {
        int buttonCode;

        if (state.layoutType == constants.LAYOUT_FULL) {
            buttonCode = 0;
            int i, j;
            for (i = 0; i < 4; i++) {
                for (j = 0; j < 6; j++) {
                    if ((touchX > buttonColumnX[i])
                            && (touchX < (buttonColumnX[i] + buttonWidth))
                            && (touchY > buttonRowY[j])
                            && (touchY < (buttonRowY[j] + buttonHeight))) {
                        // Example: column 1, row 2 is slot 8, so the code is 8 + MODE_HISTORY + 1.
                        buttonCode = (i * 6 + j) + (constants.MODE_HISTORY + 1);
                        lastButtonIndex = buttonCode;

                        // recordCount is bumped before storing, so steps go in slots 1 to 49. Once
                        // full, the count is held at 49 and further presses are not stored.
                        if (recordMode == constants.MENU_RECORD) {
                            recordCount++;
                            if (recordCount < 50) {
                                recordedSteps[recordCount] = buttonCode;
                            } else {
                                recordCount = 49;
                            }
                        }

                        dispatchAction(buttonCode);
                    }
                }
            }
        } else if (state.layoutType == constants.LAYOUT_SIMPLE) {

            // The zero key spans columns 0 and 1 of row 4, and the equals key spans rows 3 and 4
            // of column 3. Both spans include the 15-unit gap between their halves, so a touch in
            // that gap still counts.
            if ((touchX > buttonColumnX[0])
                    && (touchX < (buttonColumnX[1] + buttonWidth))
                    && (touchY > buttonRowY[4])
                    && (touchY < (buttonRowY[4] + buttonHeight))) {
                buttonCode = mapButtonCode(4);
                lastButtonIndex = mapButtonCode(4);
                dispatchAction(buttonCode);
            } else if ((touchX > buttonColumnX[3])
                    && (touchX < (buttonColumnX[3] + buttonWidth))
                    && (touchY > buttonRowY[3])
                    && (touchY < (buttonRowY[4] + buttonHeight))) {
                buttonCode = mapButtonCode(18);
                lastButtonIndex = mapButtonCode(18);
                dispatchAction(buttonCode);
            }

            else {
                buttonCode = 0;
                int i, j;
                for (i = 0; i < 4; i++) {
                    for (j = 0; j < 5; j++) {
                        if ((touchX > buttonColumnX[i])
                                && (touchX < (buttonColumnX[i] + buttonWidth))
                                && (touchY > buttonRowY[j])
                                && (touchY < (buttonRowY[j] + buttonHeight))) {

                            buttonCode = mapButtonCode(i * 5 + j);
                            lastButtonIndex = mapButtonCode(i * 5 + j);

                            dispatchAction(buttonCode);
                        }
                    }
                }
            }

        } else {
            buttonCode = 0;
        }

        return buttonCode;
    }

    /**
     * Maps a simple-layout slot, numbered column*5 + row, to its key code, matching the images
     * loadTextPaints puts in each slot. Slots 9 and 19 repeat BTN_0 and BTN_EQUALS because the
     * wide zero and tall equals cover those cells. Any other index gives HIT_PANEL.
     */
    public int mapButtonCode(int index) {
        if (index == 0)
            return constants.BTN_CLEAR;
        else if (index == 1)
            return constants.BTN_7;
        else if (index == 2)
            return constants.BTN_4;
        else if (index == 3)
            return constants.BTN_1;
        else if (index == 4)
            return constants.BTN_0;
        else if (index == 5)
            return constants.BTN_BACK;
        else if (index == 6)
            return constants.BTN_8;
        else if (index == 7)
            return constants.BTN_5;
        else if (index == 8)
            return constants.BTN_2;
        else if (index == 9)
            return constants.BTN_0;

        else if (index == 10)
            return constants.BTN_DIVIDE;
        else if (index == 11)
            return constants.BTN_9;
        else if (index == 12)
            return constants.BTN_6;
        else if (index == 13)
            return constants.BTN_3;
        else if (index == 14)
            return constants.BTN_POINT;
        else if (index == 15)
            return constants.BTN_MULTIPLY;
        else if (index == 16)
            return constants.BTN_MINUS;
        else if (index == 17)
            return constants.BTN_PLUS;
        else if (index == 18)
            return constants.BTN_EQUALS;
        else if (index == 19)
            return constants.BTN_EQUALS;
        else
            return constants.HIT_PANEL;
    }

    /**
     * Handles the header strip and acts at once. The zone right of modeButtonX switches to keypad
     * from compact, or to compact from any other mode, and reloads images. The zone between
     * memoryButtonX and modeButtonX toggles resize mode and its darkening filters. The zone left
     * of clearButtonWidth toggles history. The rest of the header returns HIT_HEADER; of the
     * zones, only the mode switch returns a non-zero code. Touches outside the header return 0.
     */
    public int handleTouch(float touchX, float touchY) {
        int buttonCode = 0;

        if ((touchX > state.panelX)
                && (touchX < state.panelX + state.panelWidth)
                && (touchY > state.panelY)
                && (touchY < state.panelY + headerHeight)) {

            if ((touchX > (state.panelX + modeButtonX))
                    && (touchX < (state.panelX + state.panelWidth))) {
                ((CalculAct) state.context).playClickSound();
                buttonCode = constants.HIT_MODE_SWITCH;

                if (state.panelMode == constants.MODE_COMPACT) {
                    state.panelMode = constants.MODE_KEYPAD;
                } else {
                    state.panelMode = constants.MODE_COMPACT;
                }
                // The width always follows calcWidth, so the mode switch changes panelHeight but
                // not scale, and the existing key positions stay in place.
                loadBitmaps(1);
            }

            else if ((touchX > (state.panelX + memoryButtonX))
                    && (touchX < (state.panelX + modeButtonX))) {
                ((CalculAct) state.context).playClickSound();

                if (state.editMode == constants.EDIT_RESIZE) {
                    state.editMode = constants.EDIT_NORMAL;
                    gridPaint.setColorFilter(null);
                    state.buttonPaint.setColorFilter(null);
                    state.backgroundPaint.setColorFilter(null);
                } else {
                    state.editMode = constants.EDIT_RESIZE;
                    // The same half-brightness filter on the grid, key and background paints marks
                    // resize mode on screen. It is removed when resize mode ends.
                    LightingColorFilter filter = new LightingColorFilter(Color.rgb(
                            124, 124, 124), 1);
                    gridPaint.setColorFilter(filter);
                    state.buttonPaint.setColorFilter(filter);
                    state.backgroundPaint.setColorFilter(filter);
                }
            } else if ((touchX > state.panelX)
                    && (touchX < (state.panelX + clearButtonWidth))) {
                ((CalculAct) state.context).playClickSound();

                togglePanel(0);
            }

            else {
                buttonCode = constants.HIT_HEADER;
            }

        }

        return buttonCode;
    }

    /**
     * Switches between history and keypad, going to history from compact, and always leaves resize
     * mode. It then reloads images, re-places the layout and resets the display text size.
     */
    public void togglePanel(int delta) {
        state.editMode = constants.EDIT_NORMAL;

        int temp = constants.MODE_HISTORY;

        if (state.panelMode == constants.MODE_HISTORY) {
            state.panelMode = constants.MODE_KEYPAD;
        } else {
            state.panelMode = constants.MODE_HISTORY;
        }

        loadBitmaps(1);

        // panBackground also returns the history scroll to the top.
        panBackground(0, 0);

        textSizeLevel = 100;
        textPaint.setTextSize(textSizeLevel * scale);
    }

    /**
     * Removes from the front once per entry, emptying both lists. Counting down from size - 1 only
     * sets how many removals happen.
     */
    public void clearHistory() {
        int k = 0;
        for (k = state.historyExpressions.size() - 1; k >= 0; k--) {
            state.historyExpressions.remove(0);
        }

        for (k = state.historyResults.size() - 1; k >= 0; k--) {
            state.historyResults.remove(0);
        }
    }

    /**
     * Tests each of the five icon boxes, enlarged by 20 units on every side, and runs the action
     * at once unless another action holds busy. The code returned is MENU_MEMORY_SAVE plus the
     * icon index, and it is returned even when busy blocked the action.
     */
    public int hitMenuIcon(float touchX, float touchY) {
        int actionCode = 0;
        int i;
        for (i = 0; i < 5; i++) {
            if ((touchX > (menuIconX[i] - 20 * scale))
                    && (touchX < (menuIconX[i] + menuIconWidths[i] + (20 * scale)))
                    && (touchY > (menuIconY - 20 * scale))
                    && (touchY < (menuIconY + menuIconHeight + (20 * scale)))) {

                actionCode = constants.MENU_MEMORY_SAVE + i;

                if (!busy) {
                    busy = true;
                    ((CalculAct) state.context).playClickSound();
                    handleAction(actionCode);
                }
            }
        }

        return actionCode;
    }

    /**
     * Runs a menu action for the current mode. On the keypad, memory save copies the active
     * operand's text, memory recall pastes it back, record starts a fresh recording, stop ends it,
     * and play replays it; record and stop also swap the icon images. In history mode, memory save
     * returns to the keypad and memory recall clears the history. Other modes do nothing. busy is
     * released at the end.
     */
    public void handleAction(int action) {

        if (state.panelMode == constants.MODE_KEYPAD) {
            if (action == constants.MENU_MEMORY_SAVE) {
                memoryValue = state.operandTexts[state.operandIndex];
            }

            else if (action == constants.MENU_MEMORY_RECALL) {
                if (memoryValue != null && memoryValue != ""
                        && memoryValue != " ") {
                    state.operandTexts[state.operandIndex] = memoryValue;
                }
            }

            else if (action == constants.MENU_RECORD) {
                // Starting a recording discards the previous one by resetting the count.
                recordMode = constants.MENU_RECORD;
                recordCount = 0;

                loadMenuIcons();
            } else if (action == constants.MENU_STOP) {
                recordMode = constants.MENU_STOP;

                loadMenuIcons();
            } else if (action == constants.MENU_PLAY) {
                recordMode = constants.MENU_PLAY;
                int i;
                // Playback clears busy before each step because dispatchAction ignores presses
                // while busy is set, and this runs inside hitMenuIcon, which has already set it.
                // Steps are replayed from slot 1 up to and including recordCount.
                for (i = 1; i <= recordCount; i++) {
                    busy = false;
                    dispatchAction(recordedSteps[i]);
                }

            }
        } else if (state.panelMode == constants.MODE_HISTORY) {

            if ((action == constants.MENU_MEMORY_SAVE)) {
                togglePanel(constants.MODE_HISTORY);
            }

            else if (action == constants.MENU_MEMORY_RECALL) {
                clearHistory();
            }
        }

        busy = false;
    }

    /**
     * Swaps the record, stop and play icons in slots 2 to 4 to show the recorder state. Recording
     * shows the active record and stop images. Stopped shows the idle ones, with the play image
     * chosen by whether any steps were recorded. Play mode leaves the icons unchanged. Sizes come
     * from menuIconWidths, so loadBitmaps must have run first.
     */
    public void loadMenuIcons() {
        if (recordMode == constants.MENU_RECORD) {
            menuBitmaps[2] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.cmenu6_rec1);
            menuBitmaps[2] = Bitmap.createScaledBitmap(menuBitmaps[2],
                    menuIconWidths[2], menuIconHeight, true);

            menuBitmaps[3] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.cmenu7_stop1);
            menuBitmaps[3] = Bitmap.createScaledBitmap(menuBitmaps[3],
                    menuIconWidths[3], menuIconHeight, true);

            menuBitmaps[4] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.cmenu5_play);
            menuBitmaps[4] = Bitmap.createScaledBitmap(menuBitmaps[4],
                    menuIconWidths[4], menuIconHeight, true);

        } else if (recordMode == constants.MENU_STOP) {
            menuBitmaps[2] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.cmenu3_rec);
            menuBitmaps[2] = Bitmap.createScaledBitmap(menuBitmaps[2],
                    menuIconWidths[2], menuIconHeight, true);

            menuBitmaps[3] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.cmenu4_stop);
            menuBitmaps[3] = Bitmap.createScaledBitmap(menuBitmaps[3],
                    menuIconWidths[3], menuIconHeight, true);

            if (recordCount > 0) {
                menuBitmaps[4] = BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.cmenu8_play1);
                menuBitmaps[4] = Bitmap.createScaledBitmap(menuBitmaps[4],
                        menuIconWidths[4], menuIconHeight, true);
            } else {
                menuBitmaps[4] = BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.cmenu5_play);
                menuBitmaps[4] = Bitmap.createScaledBitmap(menuBitmaps[4],
                        menuIconWidths[4], menuIconHeight, true);
            }
        }
    }

    // Evaluates the current expression
    public void evaluate() {
        // Combines both operands with the current operator, writes the result into operand 0 and
        // logs the expression and result to history. Division by zero sets errorFlag and resets
        // the operands instead of logging anything.
        BigDecimal result = null;

        // Parsing throws NumberFormatException on empty text. applyButton calls this only when
        // operand 1 is non-empty.
        state.operandValues[0] = Double.parseDouble(state.operandTexts[0]);
        state.operandValues[1] = Double.parseDouble(state.operandTexts[1]);

        // The expression is built from display-formatted text, so history shows 1,234 + 5 rather
        // than raw digits.
        String expression = formatScientific(formatGrouped(expandExponent(state.operandTexts[0])));
        if (state.operator == constants.OP_ADD) {
            result = add(state.operandValues[0], state.operandValues[1]);
            expression = expression + " + ";
        } else if (state.operator == constants.OP_SUBTRACT) {
            result = subtract(state.operandValues[0], state.operandValues[1]);
            expression = expression + " - ";
        } else if (state.operator == constants.OP_MULTIPLY) {
            result = multiply(state.operandValues[0], state.operandValues[1]);
            // Multiplication and division appear as × and ÷ in history, while drawDisplay uses x
            // and /.
            expression = expression + " \u00d7 ";
        } else if (state.operator == constants.OP_DIVIDE) {
            // Both the text "0" and any text that parses to zero, such as "0.0", count as division
            // by zero.
            if (state.operandTexts[1].equals("0") || state.operandValues[1] == 0) {
                errorFlag = true;
                resetState();
                return;
            } else {
                result = divide(state.operandValues[0], state.operandValues[1]);
                expression = expression + " \u00f7 ";
            }
        }

        if (state.operandTexts[0] == null) {
            state.operandTexts[0] = "0";
        }

        if (state.operandTexts[1] == null) {
            state.operandTexts[1] = "0";
        }

        // Makes drawDisplay show this expression above the result until the next full reset.
        state.showLastExpression = true;

        expression = expression
                + formatScientific(formatGrouped(expandExponent(state.operandTexts[1])));

        // Each list drops its oldest entry when it reaches 20, so at most 19 are kept. Expressions
        // and results are added and trimmed together so drawHistory's shared index lines up.
        state.historyExpressions.add(expression);
        if (state.historyExpressions.size() == 20) {
            state.historyExpressions.remove(0);
        }

        // The BigDecimal becomes text, is parsed for the value, and is then stripped. So 0.1 + 0.2
        // stores "0.3", and 2.5 × 2 gives "5.00", stored as "5".
        state.operandTexts[0] = "" + result;
        state.operandValues[0] = Double.parseDouble(state.operandTexts[0]);
        state.operandTexts[0] = stripTrailingZeros(state.operandTexts[0]);

        state.historyResults.add(state.operandTexts[0]);
        if (state.historyResults.size() == 20) {
            state.historyResults.remove(0);
        }

        // Operand 1 is emptied and input returns to operand 0, so the result becomes the first
        // operand of any chained operation.
        state.operandValues[1] = 0.0;
        state.operandTexts[1] = "";

        state.operandIndex = 0;

        textSizeLevel = 100;
        textPaint.setTextSize(textSizeLevel * scale);

    }

    // Strips trailing zeros from decimal numbers
    public String stripTrailingZeros(String temp) {

        // For text with a decimal point and no exponent, trailing zeros are dropped and then a
        // trailing point: "4.500" gives "4.5" and "3.000" gives "3". Text without a point keeps
        // its zeros, so "100" stays "100". Exponent forms such as "1.00E+20" are left whole for
        // expandExponent.
        int i = 0;
        int decimalPoint = 0;
        for (i = 0; i < temp.length(); i++) {
            if (temp.substring(i, i + 1).equals(".")) {
                decimalPoint = i;
                break;
            }
        }

        if (decimalPoint != 0
                && !temp.contains("E")) {
            i = temp.length() - 1;
            while ((i > 0)
                    && temp.substring(i, i + 1).equals("0")) {
                temp = temp.substring(0, i);
                i--;
            }
        }

        // For example "4.00" becomes "4." in the loop and "4" here.
        if (temp.substring(temp.length() - 1, temp.length()).equals(".")) {
            return temp.substring(0, temp.length() - 1);
        }

        return temp;
    }

    // Adds thousands separators
    public String formatGrouped(String inputString) {
        // Puts a comma every three digits of the integer part, counting from the right, and
        // reattaches the fraction unchanged: "1234567.891" gives "1,234,567.891". The last point
        // found splits the parts. A leading minus never gets a comma after it, so "-123456" gives
        // "-123,456".
        String fract = "";

        int decimalIndex = 0;
        int j = 0;
        for (j = 0; j < inputString.length(); j++) {
            if (inputString.substring(j, j + 1).equals(".")) {
                decimalIndex = j;
            }
        }

        if (decimalIndex != 0) {
            String intpart = inputString.substring(0, decimalIndex);
            fract = inputString.substring(decimalIndex, inputString.length());
            inputString = intpart;
        }

        String stringGrouping = null;
        for (j = 0; j < inputString.length(); j++) {
            int pos = inputString.length() - (j + 1);
            // The comma test runs before the character at pos is prepended, so the comma ends up
            // to the right of that character in the result.
            if (j % 3 == 0 && j != 0 && !inputString.substring(pos, pos + 1).equals("-")) {
                stringGrouping = "," + stringGrouping;
            }

            if (stringGrouping != null) {
                stringGrouping = inputString.substring(pos, pos + 1)
                        + stringGrouping;
            } else {
                stringGrouping = inputString.substring(pos, pos + 1);
            }
        }

        stringGrouping = stringGrouping + fract;

        return stringGrouping;

    }

    // Expands scientific notation to plain digits
    public String expandExponent(String input) {
        // Rewrites exponent text that ends in "E+" and a one- or two-digit exponent, the form
        // BigDecimal.toString uses, into plain digits by moving the point right. Anything else is
        // returned unchanged, including negative exponents such as "E-7", which formatScientific
        // shows later. Example: in "1.00E+20" the integer part is "1" and the fraction "00";
        // exponent 20 pads the fraction to twenty zeros, giving "1" followed by 20 zeros.
        String intpart = "";
        String fract = "";
        if (input.length() > 3) {

            if (input.substring(input.length() - 3, input.length() - 1)
                    .equals("E+")) {
                int exp = Integer.parseInt(input.substring(input.length() - 1,
                        input.length()));
                int i;
                for (i = 1; i < input.length() - 3; i++) {
                    if (input.substring(i, i + 1).equals(".")) {
                        intpart = input.substring(0, i);
                        i++;
                        fract = input.substring(i, input.length() - 3);
                        break;
                    }
                }

                // Without a point, the whole mantissa is the integer part: "5E+3" gives "5" plus
                // "000", which is "5000".
                if (intpart.equals("")) {
                    intpart = input.substring(0, input.length() - 3);
                }

                if (fract.length() < exp) {
                    int padding = exp - fract.length();
                    for (i = 0; i < padding; i++) {
                        fract = fract + "0";
                    }
                } else {
                    String intpart2 = fract.substring(0, exp);
                    String fract2 = fract.substring(exp, fract.length() - 1);
                    fract = intpart2 + "." + fract2;
                }

                intpart = intpart + fract;
                return intpart;

            } else if (input.substring(input.length() - 4, input.length() - 2)
                    .equals("E+")) {
                // This is the two-digit exponent case, with the mantissa ending four characters
                // before the end instead of three.
                int exp = Integer.parseInt(input.substring(
                        input.length() - 2, input.length()));
                int i;
                for (i = 1; i < input.length() - 4; i++) {
                    if (input.substring(i, i + 1).equals(".")) {
                        intpart = input.substring(0, i);
                        i++;
                        fract = input.substring(i, input.length() - 4);
                        break;
                    }
                }

                if (intpart.equals("")) {
                    intpart = input.substring(0, input.length() - 4);
                }
                if (fract.length() < exp) {
                    int padding = exp - fract.length();
                    for (i = 0; i < padding; i++) {
                        fract = fract + "0";
                    }
                } else {
                    String intpart2 = fract.substring(0, exp);
                    String fract2 = fract.substring(exp, fract.length() - 1);
                    fract = intpart2 + "." + fract2;
                }

                intpart = intpart + fract;
                return intpart;

            }
        }

        return input;

    }

    // Formats result in scientific notation (x 10^y)
    private String formatScientific(String inputString) {

        // Replaces an E with " x 10^" and keeps the rest, so "1.5E-7" gives "1.5 x 10^-7". Text
        // without an E, the usual case after expandExponent, is returned as is.
        String intpart = inputString;

        int j = 0;
        for (j = 0; j < inputString.length() - 1; j++) {
            if (inputString.substring(j, j + 1).equals("E")) {
                intpart = inputString.substring(0, j);
                intpart = intpart + " x 10^";

                intpart = intpart
                        + inputString.substring(j + 1,
                        inputString.length());
            }
        }

        return intpart;
    }

    // Applies the panel alpha to the button paint
    public void updateAlpha() {
        // buttonPaint also draws the background in some calls and the menu icons, so panelAlpha
        // fades them together. Text paints take panelAlpha only when loadTextPaints creates them.
        state.buttonPaint.setAlpha(state.panelAlpha);
    }

    // Creates text paints and loads button images scaled to the panel
    public void loadTextPaints(int i) {
        // Second step of a rebuild. It makes fresh text paints sized by scale with alpha
        // panelAlpha, sets the header zones and key size from the 883-unit design, and decodes the
        // key images for the layout, scaled to buttonWidth by buttonHeight. It must follow
        // loadBitmaps, which sets scale and buttonCount. The argument is the sample size for the
        // key decodes.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = i;

        // STROKE style outlines the glyphs rather than filling them.
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.STROKE);

        textPaint.setTextSize(textSizeLevel * scale);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(state.panelAlpha);

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.STROKE);

        labelPaint.setTextSize(50 * scale);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setAntiAlias(true);
        labelPaint.setAlpha(state.panelAlpha);

        titlePaint = new Paint();
        titlePaint.setStyle(Paint.Style.STROKE);

        titlePaint.setTextSize(60 * scale);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setAntiAlias(true);
        titlePaint.setAlpha(state.panelAlpha);

        // Header zones at scale 1, measured from panelX: the mode switch covers 770 to the right
        // edge, the resize toggle 646 to 770, and the history toggle 0 to 110. The header is 106
        // tall.
        headerHeight = 106 * scale;
        modeButtonX = 770 * scale;
        memoryButtonX = 646 * scale;
        clearButtonWidth = 110 * scale;

        // button sizing
        buttonWidth = (int) (202 * scale);
        // At scale 0.8154, keys are (int)(202*0.8154) = 164 by (int)(172*0.8154) = 140 pixels.
        buttonHeight = (int) (172 * scale);

        int j = 0;
        if (state.layoutType == constants.LAYOUT_FULL) {

            // full layout button images are consecutive drawables
            for (j = 0; j < buttonCount; j++) {

                // Slot j takes the base id plus j, so slot order follows resource order and the
                // grid's column-major slot numbering.
                buttonBitmaps[j] = BitmapFactory.decodeResource(
                        c.getResources(), 2130837525 + j, options);

                buttonBitmaps[j] = Bitmap.createScaledBitmap(buttonBitmaps[j],
                        buttonWidth, buttonHeight, true);

            }
        } else if (state.layoutType == constants.LAYOUT_SIMPLE) {
            // The simple layout picks images by name, in the column-major slot order that
            // mapButtonCode uses. Slots 9 and 19 get the blank image.
            buttonBitmaps[0] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button00_c, options);

            buttonBitmaps[1] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button02_7, options);

            buttonBitmaps[2] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button03_4, options);

            buttonBitmaps[3] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button04_1, options);

            buttonBitmaps[4] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.lbutton05_0, options);

            buttonBitmaps[5] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.lbutton17_back, options);

            buttonBitmaps[6] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button08_8, options);

            buttonBitmaps[7] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button09_5, options);

            buttonBitmaps[8] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button10_2, options);

            buttonBitmaps[9] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.blank, options);

            buttonBitmaps[10] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button19_div, options);

            buttonBitmaps[11] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button14_9, options);

            buttonBitmaps[12] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button15_6, options);

            buttonBitmaps[13] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button16_3, options);

            buttonBitmaps[14] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button11_point, options);

            buttonBitmaps[15] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button20_multi, options);

            buttonBitmaps[16] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button21_minus, options);

            buttonBitmaps[17] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.button22_plus, options);

            buttonBitmaps[18] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.lbutton23_equal, options);

            buttonBitmaps[19] = BitmapFactory.decodeResource(c.getResources(),
                    R.drawable.blank, options);

            for (j = 0; j < buttonCount; j++) {
                // The zero image is stretched over two columns plus the 15-unit gap, and the
                // equals image over two rows plus the gap, matching the spans handleButtonTouch
                // tests. At scale 1 zero is 419 by 172 and equals is 202 by 359.
                if (j == 4) {
                    buttonBitmaps[j] = Bitmap.createScaledBitmap(buttonBitmaps[j],
                            (int) (buttonWidth * 2 + 15 * scale),
                            buttonHeight, true);
                } else if (j == 18) {
                    buttonBitmaps[j] = Bitmap.createScaledBitmap(buttonBitmaps[j],
                            buttonWidth,
                            (int) (buttonHeight * 2 + 15 * scale), true);
                } else {
                    buttonBitmaps[j] = Bitmap.createScaledBitmap(
                            buttonBitmaps[j], buttonWidth, buttonHeight, true);
                }
            }
        }
    }

    // Creates drawing paints and loads the panel resources
    public void initPaints() {

        // One-time setup. It sets the starting width to two thirds of the view, so a 1080-pixel
        // view gives 720, creates the fixed-color paints, then rebuilds in order (background and
        // scale, text paints and keys, positions) and applies the alpha. viewWidth must be known
        // before this runs.
        calcWidth = state.viewWidth * 2 / 3;

        dragRectPaint = new Paint();
        dragRectPaint.setColor(Color.rgb(220, 71, 47));
        dragRectPaint.setStyle(Paint.Style.STROKE);
        dragRectPaint.setDither(true);
        dragRectPaint.setAntiAlias(true);
        dragRectPaint.setStrokeWidth(10 * state.density);

        knobPaint = new Paint();
        knobPaint.setColor(Color.rgb(220, 71, 47));
        knobPaint.setDither(true);
        knobPaint.setAntiAlias(true);
        knobPaint.setStrokeWidth(10 * state.density);

        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(218, 231, 231));
        gridPaint.setDither(true);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1 * state.density);

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(1 * state.density);

        loadBitmaps(1);
        loadTextPaints(1);
        panBackground(0, 0);
        updateAlpha();
    }
}
