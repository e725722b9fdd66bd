package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 21: the load screen (behind the paid gate, started by its intent) browses, loads and deletes
 * the notes saved through the drawing screen, and hands its result back to CalculAct.
 */
public class LoadScreenTest extends AppTestBase {
    static final int SELECTED = Color.rgb(222, 101, 107);
    LoadActivity load;
    ThumbnailShelfView shelf;

    /** File menu, New, OK, once the clock has passed the shown note's second (note ids are seconds). */
    void newNote() throws InterruptedException {
        while (System.currentTimeMillis() / 1000 <= state.startTime) Thread.sleep(50);
        click(R.id.button_file);
        tap(view.fileMenu.newX + 20, view.fileMenu.newY + view.fileMenu.newHeight / 2f);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Notes a (a stroke on its first page), b (a stroke on its cover) and c, the one shown. */
    long[] threeNotes() throws InterruptedException {
        start();
        long a = state.startTime;
        drag(600, 300, 640, 400, 680, 500);
        newNote();
        long b = state.startTime;
        drag(600, 800, 640, 900, 680, 1000);
        newNote();
        return new long[] {a, b};
    }

    Bitmap openLoad() {
        load = Robolectric.buildActivity(LoadActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.melnevik.calculnotefree",
                        LoadActivity.class.getName())).setup().get();
        shelf = load.pageView;
        return shelfFrame();
    }

    Bitmap shelfFrame() {
        ShadowLooper.idleMainLooper();
        Bitmap shot = Bitmap.createBitmap(shelf.getWidth(), shelf.getHeight(), Bitmap.Config.ARGB_8888);
        shelf.draw(new Canvas(shot));
        return shot;
    }

    /** A finger on the shelf at x, going down at the first y, moving through the others, lifting at the last. */
    void swipe(float x, float... ys) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            shelf.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, ys[i], 0));
        }
        shelf.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        shelfFrame();
    }

    /** Non-white pixels inside the first-row preview whose left edge is x (a blank preview has none). */
    int ink(Bitmap shot, int x) {
        int n = 0;
        for (int i = x + 10; i < x + shelf.thumbWidth - 10; i++)
            for (int j = 50; j < 20 + shelf.thumbHeight; j++)
                if (shot.getPixel(i, j) != Color.WHITE) n++;
        return n;
    }

    String label() {
        return ((TextView) load.findViewById(R.id.page)).getText().toString();
    }

    void button(int id) {
        load.findViewById(id).performClick();
    }

    void ok() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loadSwitchesTheDrawingScreenToTheChosenNote() throws Exception {
        long[] ids = threeNotes();
        long c = state.startTime;
        Bitmap shelfShot = openLoad();
        assertEquals("1P", label());
        // Newest first, two a row: b on the left (its stroke shows), a on the right.
        assertTrue(ink(shelfShot, shelf.getWidth() / 9) > 0);
        assertEquals(0, ink(shelfShot, shelf.getWidth() * 5 / 9));
        float rowY = (int) (40 * shelf.scale) + shelf.thumbHeight / 2f;
        swipe(shelf.getWidth() * 2 / 3f, rowY);
        assertEquals(SELECTED, shelfFrame().getPixel(shelf.getWidth() * 5 / 9, (int) rowY));
        button(R.id.ldbutton2);
        ok();
        assertTrue(load.isFinishing());
        assertEquals(200, shadowOf(load).getResultCode());
        Intent result = shadowOf(load).getResultIntent();
        assertEquals("." + ids[0] + ".png", result.getStringExtra("ABC"));

        act.onActivityResult(1001, 200, result);
        assertEquals(ids[0], state.startTime);
        assertNotEquals(Color.WHITE, frame().getPixel(640, 400));
        assertTrue(storage("CalculNote/data0/thumb/total/." + c + ".png").isFile());
    }

    @Test
    public void deleteRemovesTheNoteAndTheFileMenuPreviewGoes() throws Exception {
        long b = threeNotes()[1];
        click(R.id.button_file);
        FileMenu m = view.fileMenu;
        int px = (int) m.previewX + m.previewWidth / 2, py = (int) m.previewY + m.previewHeight / 2;
        Bitmap menu = frame();
        assertEquals(Color.WHITE, menu.getPixel(px, py));
        openLoad();
        // The first preview (b, the newest and the last saved) is selected.
        button(R.id.ldbutton4);
        ok();
        assertEquals(load.getString(R.string.success_del), ShadowToast.getTextOfLatestToast());
        assertFalse(storage("CalculNote/data0/save/" + b).exists());
        assertFalse(storage("CalculNote/data0/thumb/" + b).exists());
        assertFalse(storage("CalculNote/data0/thumb/total/." + b + ".png").exists());
        Bitmap shot = shelfFrame();
        assertEquals(1, shelf.thumbCount);
        assertEquals(Color.WHITE, shot.getPixel(shelf.getWidth() / 3, 200));
        assertNotEquals(Color.WHITE, shot.getPixel(shelf.getWidth() * 2 / 3, 200));
        // The second slot is empty now.
        swipe(shelf.getWidth() * 2 / 3f, 200);
        button(R.id.ldbutton2);
        assertEquals(load.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        button(R.id.ldbutton1);
        assertTrue(load.isFinishing());

        act.onActivityResult(1001, shadowOf(load).getResultCode(), shadowOf(load).getResultIntent());
        assertNotEquals(Color.WHITE, frame().getPixel(px, py));
    }

    @Test
    public void deleteWhileStorageIsUnmountedFailsAndKeepsTheNote() {
        start();
        openLoad();
        button(R.id.ldbutton4);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ok();
        assertEquals(load.getString(R.string.fail_del), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(storage("CalculNote/data0/thumb/total/." + state.startTime + ".png").isFile());
    }

    /** The first preview top edge below the top of the shelf, in the left column. */
    int top(Bitmap shot) {
        int x = shot.getWidth() / 9 + 20, y = 1;
        while (!(shot.getPixel(x, y) == Color.WHITE && shot.getPixel(x, y - 1) != Color.WHITE)) y++;
        return y;
    }

    @Test
    public void shelfPagesTheListSelectsByTapAndScrolls() throws Exception {
        start();
        File total = storage("CalculNote/data0/thumb/total");
        File first = new File(total, "." + state.startTime + ".png");
        for (int i = 1; i <= 10; i++)
            Files.copy(first.toPath(), new File(total, "." + (state.startTime + i) + ".png").toPath());
        openLoad();
        int w = shelf.getWidth(), right = w * 2 / 3, rowY = (int) (40 * shelf.scale) + shelf.thumbHeight / 2;
        // Eleven notes: ten on the first page of the list, one on the second; both ends clamp.
        button(R.id.ldbutton6);
        assertEquals("1P", label());
        button(R.id.ldbutton7);
        assertEquals("2P", label());
        assertNotEquals(Color.WHITE, shelfFrame().getPixel(right, rowY));
        button(R.id.ldbutton7);
        assertEquals("2P", label());
        button(R.id.ldbutton6);
        assertEquals("1P", label());
        Bitmap shot = shelfFrame();
        assertEquals(Color.WHITE, shot.getPixel(right, rowY));
        int rowTop = top(shot);
        // A tap low on the second row's right preview selects that preview.
        int row2 = rowTop + shelf.thumbHeight + (int) (80 * shelf.scale);
        swipe(right, row2 + shelf.thumbHeight * 9 / 10);
        assertEquals(SELECTED, shelfFrame().getPixel(w * 5 / 9, row2 + shelf.thumbHeight / 2));
        // A drag of 150 up moves the list with the finger, and the fling carries it on after the lift.
        swipe(right, 600, 550, 500, 450);
        for (int i = 0; i < 10; i++) shelfFrame();
        assertTrue(row2 - top(shelfFrame()) > 300);
    }
}
