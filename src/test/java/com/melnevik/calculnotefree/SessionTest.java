package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Job 20: leaving the drawing screen saves the session; the next start restores it.
 */
public class SessionTest extends AppTestBase {

    /** Taps (or drags from) the calculator header at x offset dx from the panel's left edge. */
    void header(float dx, float... by) {
        float x = state.panelX + dx, y = state.panelY + view.calcPanel.headerHeight / 2;
        if (by.length == 0) tap(x, y);
        else drag(x, y, x + by[0] / 2, y + by[1] / 2, x + by[0], y + by[1]);
    }

    File init(String name) {
        return new File(storage("CalculNote/data0/init"), name);
    }

    @Test
    public void leavingSavesTheSessionAndTheNextStartRestoresIt() throws Exception {
        start();
        CalculPanel p = view.calcPanel;
        click(R.id.button_pen);
        click(R.id.button_plus);
        click(R.id.button_plus);
        click(R.id.button_plus);
        drag(600, 300, 640, 400, 680, 500);
        // Pen window: the seventh colour and the translucent pen type, then a tap outside closes it.
        click(R.id.button_pen);
        PenWindowView w = view.penTool;
        tap(w.dotX[6], w.dotY[6]);
        tap(w.buttonX[1] + w.buttonWidth[1] / 2f, w.buttonY[1] + w.buttonHeight[1] / 2f);
        tap(650, 900);
        click(R.id.button_eraser);
        click(R.id.button_minus);
        click(R.id.button_minus);
        // 7 + 2 = goes to the history; 1 + 2 stays in the operands.
        key(2); key(22); key(10); key(23); key(4); key(22); key(10);
        // Drag the calculator by its header, then make it narrower by its bottom-right knob.
        header((p.clearButtonWidth + p.memoryButtonX) / 2, 30, 40);
        header((p.memoryButtonX + p.modeButtonX) / 2);
        float kx = state.panelX + state.panelWidth - 5, ky = state.panelY + state.panelHeight - 5;
        drag(kx, ky, kx - 30, ky - 30, kx - 60, ky - 60);
        header((p.memoryButtonX + p.modeButtonX) / 2);
        assertEquals(view.getWidth() * 2 / 3 - 60, p.calcWidth);
        header(p.clearButtonWidth / 2);
        Bitmap history = frame();
        header(p.clearButtonWidth / 2);
        Bitmap before = screenshot();
        long id = state.startTime;
        leave();

        assertTrue(init(".init.ser").isFile());
        assertTrue(init(".init1.ser").isFile());
        assertTrue(storage("CalculNote/data0/save/" + id + "/.p2.png").isFile());
        assertTrue(storage("CalculNote/data0/thumb/" + id + "/.tp2.png").isFile());

        start();
        // The same note, page, stroke, tool button, size label and calculator (place, width, display).
        assertEquals(id, state.startTime);
        assertTrue(screenshot().sameAs(before));
        // The values the screen shows only in the pen window.
        assertEquals(6, state.colorIndex);
        assertEquals(1, state.penType);
        assertEquals(8, state.penWidthMain);
        // History mode lists the past calculation as before.
        header(view.calcPanel.clearButtonWidth / 2);
        assertTrue(frame().sameAs(history));
    }

    @Test
    public void aShortSessionFileKeepsItsFirstValuesAndAMissingOneStartsAFreshNote() throws Exception {
        start();
        drag(600, 300, 640, 400, 680, 500);
        view.calcPanel.calcWidth = 400;
        leave();
        // Cut the file after the page index: the page ids, note id, page count, last id and index stay.
        List<String> lines = Files.readAllLines(init(".init.ser").toPath());
        Files.write(init(".init.ser").toPath(), lines.subList(0, 64));

        start();
        assertNotEquals(Color.WHITE, frame().getPixel(640, 400));
        assertEquals(2, state.pageCount);
        assertEquals(view.getWidth() * 2 / 3, view.calcPanel.calcWidth);
        leave();

        assertTrue(init(".init.ser").delete());
        start();
        // A fresh note: a new page after a cover, with nothing drawn on it.
        assertEquals(Color.WHITE, frame().getPixel(640, 400));
        assertEquals(1, state.pageIndex);
    }
}
