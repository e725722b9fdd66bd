/*
 * Exercises drawing on the NoteView that AppTestBase starts, by sending synthetic MotionEvents
 * through dispatchTouchEvent and button clicks. Results are checked in two ways: pixel colours of
 * frames drawn after each step, and fields of the shared DrawingCanvas state such as undoPaths,
 * redoPaths, penWidthMain, eraserWidth, zoomWidth and viewTop. thickness measures a drawn line's
 * width by counting non-white rows. two builds events that carry both fingers, and pinch strings
 * them into a whole gesture: first finger down, second finger down, moves, second finger up, first
 * finger up.
 */
package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Jobs 2, 3, 4, 5 and 8: pen, eraser, widths, undo/redo, pinch zoom. The page below the calculator
 * panel (y 900..1140 of the 720x1200 view) is free to draw on.
 */
public class DrawingTest extends AppTestBase {
    static final int WHITE = Color.WHITE;

    /**
     * Reads the pen-size TextView. The tests expect two-digit text for small widths, such as "07"
     * and "01".
     */
    String label() {
        return ((TextView) act.findViewById(R.id.pensize)).getText().toString();
    }

    /** Rows of non-white pixels in column x between y0 and y1. */
    int thickness(int x, int y0, int y1) {
        // A fresh frame is drawn first, so the most recent stroke is counted. For example, y0 930
        // and y1 990 scan the 60 rows from 930 to 989.
        Bitmap f = frame();
        int n = 0;
        for (int y = y0; y < y1; y++)
            if (f.getPixel(x, y) != WHITE) n++;
        return n;
    }

    /**
     * The parameter order is both x values, then both y values. Pointer 0 is placed at (x0, y0)
     * and pointer 1 at (x1, y1).
     */
    MotionEvent two(int action, float x0, float x1, float y0, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 line up with the pointer index 1 that pinch shifts into the action's
            // index bits.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers with meta state 0, button state 0, precision 1 on both axes, and device id,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers: the first goes down at (x0, y), the second at (x1, y), then they move through the given quadruples. */
    void pinch(float x0, float x1, float y, float... moves) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y));
        // (1 << 8) sets pointer index 1 in the action's index bits, so the event reports that the
        // second finger came down.
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), x0, x1, y, y));
        frame();
        // moves is read in quadruples (x0, x1, y0, y1), matching two. For example, 200, 500, 1000,
        // 1000 spreads the fingers from 100 apart to 300 apart along y 1000.
        for (int i = 0; i < moves.length; i += 4) {
            view.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, moves[i], moves[i + 1], moves[i + 2], moves[i + 3]));
            frame();
        }
        int n = moves.length;
        // The second finger lifts at the last quadruple. The first finger then lifts alone at its
        // own last point, moves[n - 4] and moves[n - 2].
        view.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_UP | (1 << 8), moves[n - 4], moves[n - 3], moves[n - 2], moves[n - 1]));
        frame();
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, moves[n - 4], moves[n - 2]));
        frame();
    }

    @Test
    public void penStrokeShowsWhereTheFingerWentAndStays() {
        start();
        assertEquals(WHITE, frame().getPixel(300, 1000));
        drag(100, 1000, 300, 1000, 500, 1000);
        // Frames drawn after the one that followed the lift check that the stroke survives later
        // redraws.
        frame();
        Bitmap f = frame();
        assertEquals(Color.BLACK, f.getPixel(300, 1000));
        // 40 px below the line stays white, so the default pen draws a thin line.
        assertEquals(WHITE, f.getPixel(300, 1040));
        assertEquals(1, state.undoPaths.size());
    }

    @Test
    public void twoStrokesWithNoFrameBetweenBothStay() {
        start();
        // The two strokes run back to back with no frame between them, so neither one is left
        // waiting for a draw to be kept.
        for (int y : new int[] {960, 1060}) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, y));
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300, y));
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 500, y));
            view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 500, y));
        }
        assertEquals(Color.BLACK, frame().getPixel(300, 960));
        // Undo takes only the later stroke at y 1060, and the first stroke stays.
        click(R.id.button_undo);
        Bitmap f = frame();
        assertEquals(Color.BLACK, f.getPixel(300, 960));
        assertEquals(WHITE, f.getPixel(300, 1060));
    }

    @Test
    public void undoRemovesTheStrokeAndRedoBringsItBack() {
        start();
        // Undo on an empty history leaves nothing to redo.
        click(R.id.button_undo);
        assertEquals(0, state.redoPaths.size());
        drag(100, 1000, 300, 1000, 500, 1000);
        click(R.id.button_undo);
        assertEquals(WHITE, frame().getPixel(300, 1000));
        click(R.id.button_redo);
        assertEquals(Color.BLACK, frame().getPixel(300, 1000));
    }

    @Test
    public void eraserClearsThePenLineUnderIt() {
        start();
        drag(100, 1000, 300, 1000, 500, 1000);
        click(R.id.button_eraser);
        drag(300, 950, 300, 1000, 300, 1050);
        Bitmap f = frame();
        assertEquals(WHITE, f.getPixel(300, 1000));
        assertEquals(Color.BLACK, f.getPixel(200, 1000));
    }

    @Test
    public void undoAndRedoReplayEachStrokeWithItsOwnPaint() {
        // There are three undos after two strokes. The first removes the eraser stroke, so black
        // returns at x 300. The second removes the pen line, and the third has nothing left to
        // take. The two redos restore the pen line and then the eraser, which only crossed x 300,
        // so x 200 stays black.
        start();
        drag(100, 1000, 300, 1000, 500, 1000);
        click(R.id.button_eraser);
        drag(300, 950, 300, 1000, 300, 1050);
        click(R.id.button_undo);
        assertEquals(Color.BLACK, frame().getPixel(300, 1000));
        click(R.id.button_undo);
        click(R.id.button_undo);
        assertEquals(WHITE, frame().getPixel(200, 1000));
        click(R.id.button_redo);
        assertEquals(Color.BLACK, frame().getPixel(300, 1000));
        click(R.id.button_redo);
        assertEquals(WHITE, frame().getPixel(300, 1000));
        assertEquals(Color.BLACK, frame().getPixel(200, 1000));
    }

    @Test
    public void sizeButtonsAndBarSetTheNextStrokesWidth() {
        start();
        // Two clicks give "07", so each click adds 1 to a starting width of 5.
        click(R.id.button_plus);
        click(R.id.button_plus);
        assertEquals("07", label());
        drag(100, 960, 300, 960, 500, 960);
        // A band of 60 rows around y 960. Seven to nine rows allows for anti-aliased edges.
        int seven = thickness(300, 930, 990);
        assertTrue("width 7 drew " + seven, seven >= 7 && seven <= 9);
        // Drag the size bar to its three-quarter point: the next stroke is that thick.
        SeekBar bar = act.penSeekBar;
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f));
        // The width is taken from the bar's progress after the touch, not assumed, and the label
        // must show the same number.
        int width = bar.getProgress();
        assertEquals(String.valueOf(width), label());
        drag(100, 1080, 300, 1080, 500, 1080);
        int drawn = thickness(300, 1000, 1140);
        assertTrue("width " + width + " drew " + drawn, drawn >= width && drawn <= width + 2);
    }

    @Test
    public void widthsStayWithinOneToNinetyNineForEachTool() {
        start();
        // 120 clicks are more than the 94 steps from 5 to 99, so the upper clamp is reached. The
        // 120 minus clicks that follow reach the lower clamp of 1.
        for (int i = 0; i < 120; i++)
            act.findViewById(R.id.button_plus).performClick();
        assertEquals("99", label());
        assertEquals(99, state.penWidthMain);
        for (int i = 0; i < 120; i++)
            act.findViewById(R.id.button_minus).performClick();
        assertEquals("01", label());
        SeekBar bar = act.penSeekBar;
        // A touch at the bar's left end moves progress to its lowest value, yet the width stays 1.
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f));
        assertEquals("01", label());
        assertEquals(1, state.penWidthMain);
        // The eraser keeps a width of its own.
        click(R.id.button_eraser);
        assertEquals("10", label());
        click(R.id.button_plus);
        assertEquals(11, state.eraserWidth);
        assertEquals(1, state.penWidthMain);
    }

    @Test
    public void pinchZoomsAndAStrokeLandsUnderTheFinger() {
        start();
        // The fingers spread from 100 apart to 300 apart, which shrinks zoomWidth below maxWidth.
        // The gesture adds no stroke to undoPaths.
        pinch(300, 400, 1000, 200, 500, 1000, 1000);
        assertTrue(state.zoomWidth < state.maxWidth);
        assertEquals(0, state.undoPaths.size());
        drag(560, 1000, 640, 1000, 700, 1000);
        Bitmap f = frame();
        // After zooming, the line still appears at the view row the finger moved along, and 10 px
        // below it stays white.
        assertNotEquals(WHITE, f.getPixel(640, 1000));
        assertEquals(WHITE, f.getPixel(640, 1010));
    }

    @Test
    public void pinchKeepsTheZoomWithinAnEighthOfThePageAndTheWholePage() {
        start();
        // Spreading from 10 apart to 710 apart would zoom 71 times, but zoomWidth stops at
        // maxWidth / 8. Pinching from 710 apart to 10 apart stops at the whole page.
        pinch(300, 310, 1000, 0, 710, 1000, 1000);
        assertEquals(state.maxWidth / 8, state.zoomWidth);
        pinch(5, 715, 1000, 355, 365, 1000, 1000);
        assertEquals(state.maxWidth, state.zoomWidth);
    }

    @Test
    public void levelFingersPanThePageWhileZoomed() {
        start();
        // The second quadruple keeps the fingers 300 apart while both move from y 1000 to y 1040.
        // Only the pan changes, so the page follows the fingers 40 down.
        pinch(300, 400, 1000, 200, 500, 1000, 1000, 200, 500, 1040, 1040);
        assertEquals("zoomed about the centre, then panned 40 down", (state.maxHeight - state.zoomHeight) / 2 - 40, state.viewTop);
    }

    @Test
    public void strokesOnTheCalculatorOrTheBottomBarDontDraw() {
        start();
        // y 700 lies on the calculator panel, and y 1170 on the bottom bar's handle strip.
        drag(100, 700, 300, 700, 450, 700);
        // The bar's handle strip, at the middle of its top edge.
        drag(330, 1170, 360, 1170, 400, 1170);
        assertEquals(0, state.undoPaths.size());
        // A value of 0 is a fully transparent pixel, meaning the drawing bitmap got no ink at
        // these points.
        assertEquals(0, state.bitmap.getPixel(300, 700));
        assertEquals(0, state.bitmap.getPixel(360, 1170));
    }
}
