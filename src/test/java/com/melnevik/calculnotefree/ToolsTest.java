/*
 * Robolectric tests for the drawing screen's pen and eraser tools and its Back and volume keys.
 * Each test calls start(), then drives the activity with the click, tap, drag and key helpers from
 * AppTestBase. It then checks rendered frames, the size label or fields of the shared state. A
 * tool window is detected by sampling a frame pixel where the page is otherwise white. The pen and
 * eraser buttons take two clicks: the first selects the tool and the second opens its window.
 */
package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 6, 7 and 17: pen window, eraser window, switching tools, Back and volume keys. */
public class ToolsTest extends AppTestBase {

    /**
     * Tests compare the size as a two-digit string, such as "20" after picking the second pen type
     * and "10" after selecting the eraser.
     */
    String label() {
        return ((TextView) act.findViewById(R.id.pensize)).getText().toString();
    }

    /** The pen window covers the white page right of the calculator panel. */
    boolean penWindowShown() {
        // This holds only while nothing else is drawn at 560,130; a stroke through that point
        // would also read as shown.
        return frame().getPixel(560, 130) != Color.WHITE;
    }

    /** The eraser window's red face covers the white page above the calculator panel. */
    boolean eraserWindowShown() {
        // Thresholds rather than one exact colour are used, so any strongly red pixel counts;
        // white fails because its green channel is 255.
        int p = frame().getPixel(420, 30);
        return Color.red(p) > 200 && Color.green(p) < 100;
    }

    /**
     * Only the ACTION_DOWN event is passed straight to onKeyDown, with no key-up; the volume test
     * uses this helper as well.
     */
    void back(int keyCode) {
        act.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void penWindowPicksThePenTypeAndColourOfTheNextStroke() {
        start();
        click(R.id.button_pen);
        assertFalse("the first tap only selects", penWindowShown());
        click(R.id.button_pen);
        assertTrue(penWindowShown());
        PenWindowView w = view.penTool;
        tap(w.buttonX[1] + w.buttonWidth[1] / 2f, w.buttonY[1] + w.buttonHeight[1] / 2f);
        assertEquals("20", label());
        tap(w.dotX[5], w.dotY[5]);
        tap(600, 1000);
        assertFalse(penWindowShown());
        drag(100, 1000, 300, 1000, 500, 1000);
        Bitmap f = frame();
        // Green at alpha 90 over white, twenty pixels thick.
        int p = f.getPixel(300, 1000);
        // Each channel may be off by up to 3 from 198,237,181, which allows for rounding when the
        // translucent stroke is blended over white.
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - 198) < 4 && Math.abs(Color.green(p) - 237) < 4 && Math.abs(Color.blue(p) - 181) < 4);
        // Rows 991 and 1009 lie 9 pixels from the stroke's centre line, inside a 20-pixel width;
        // row 1013 lies 13 pixels out, beyond the half-width of 10.
        assertTrue(f.getPixel(300, 991) != Color.WHITE && f.getPixel(300, 1009) != Color.WHITE);
        assertEquals(Color.WHITE, f.getPixel(300, 1013));
    }

    @Test
    public void eraserWindowClearsThePageAndTurnsTheToolOff() {
        start();
        drag(100, 1000, 300, 1000, 500, 1000);
        click(R.id.button_eraser);
        click(R.id.button_eraser);
        assertTrue(eraserWindowShown());
        PenWindow w = view.eraserTool;
        // A tap on the centre of the eraser window's face is expected to clear the whole page and
        // close the window.
        tap(w.left + w.width / 2f, w.top + w.height / 2f);
        assertFalse(eraserWindowShown());
        assertEquals(Color.WHITE, frame().getPixel(300, 1000));
        // One undo after the clear still leaves the page white, so that single step does not bring
        // the stroke back.
        click(R.id.button_undo);
        assertEquals(Color.WHITE, frame().getPixel(300, 1000));
        click(R.id.button_eraser);
        assertFalse("off: the next tap selects again", eraserWindowShown());
    }

    @Test
    public void eachToolTakesOneTapToSelectAndASecondToOpenItsWindow() {
        start();
        click(R.id.button_pen);
        click(R.id.button_eraser);
        assertEquals("10", label());
        assertFalse("the first tap on the eraser only selects it", eraserWindowShown());
        click(R.id.button_eraser);
        assertTrue(eraserWindowShown());
        click(R.id.button_undo);
        assertFalse("another button closes the window", eraserWindowShown());
        // Closing the window through another button leaves the eraser window without a bitmap.
        assertEquals(null, view.eraserTool.bitmap);
        click(R.id.button_pen);
        assertFalse(penWindowShown());
        click(R.id.button_pen);
        assertTrue(penWindowShown());
        click(R.id.button_eraser);
        assertFalse(penWindowShown());
        assertFalse(eraserWindowShown());
    }

    @Test
    public void backClosesTheMenuThenAToolThenTheSideMenuThenTheScreen() {
        start();
        click(R.id.button_file);
        back(KeyEvent.KEYCODE_BACK);
        assertEquals(NoteView.constants.menuClosed, state.menuState);
        click(R.id.button_eraser);
        click(R.id.button_eraser);
        // The side menu sits behind the paid option icon; it is opened here as that code would.
        state.backState = NoteView.constants.backActive;
        assertTrue(eraserWindowShown());
        // The first Back closes only the tool window and leaves backState active; the second
        // resets backState; the third finishes the activity.
        back(KeyEvent.KEYCODE_BACK);
        assertFalse(eraserWindowShown());
        assertEquals(NoteView.constants.backActive, state.backState);
        back(KeyEvent.KEYCODE_BACK);
        assertEquals(NoteView.constants.backIdle, state.backState);
        assertFalse(act.isFinishing());
        back(KeyEvent.KEYCODE_BACK);
        assertTrue(act.isFinishing());
    }

    @Test
    public void volumeKeysChangeTheMusicVolume() {
        start();
        AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
        // A known starting volume of 5 makes one step up give 6 and two steps down give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        back(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        back(KeyEvent.KEYCODE_VOLUME_DOWN);
        back(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sizeBarPreviewShowsThePenColour() {
        start();
        click(R.id.button_pen);
        click(R.id.button_pen);
        PenWindowView w = view.penTool;
        tap(w.dotX[2], w.dotY[2]);
        tap(600, 1000);
        SeekBar bar = act.penSeekBar;
        // The preview in palette colour 2 fills the screen centre only while the bar is held, and
        // the ACTION_UP event below removes it.
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f));
        assertEquals(state.palette[2], frame().getPixel(view.getWidth() / 2, view.getHeight() / 2));
        bar.dispatchTouchEvent(event(MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f));
        assertTrue(state.palette[2] != frame().getPixel(view.getWidth() / 2, view.getHeight() / 2));
    }
}
