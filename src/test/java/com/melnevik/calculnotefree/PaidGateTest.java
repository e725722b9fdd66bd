package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;

import org.junit.Test;

/**
 * Jobs 22 and 23, behind the paid gate: the bottom-bar icons that would start them show purchase
 * prompts, so the tests do what the paid build would (state set, handler message, loader call).
 */
public class PaidGateTest extends AppTestBase {

    int asset(String name) {
        return BitmapFactory.decodeFile(storage("CalculNote/data/bg/" + name).getPath()).getPixel(5, 5);
    }

    /** Saves the page as reloadPage does, then lets NoteViewHandler perform the stored move. */
    void move(int buttonHit) {
        view.pageStorage.savePage(state.bitmap, state.startTime, state.pageIds[state.pageIndex]);
        view.buttonHit = buttonHit;
        view.progressDialog = new ProgressDialog(act);
        view.handler.sendEmptyMessage(0);
        frame();
    }

    void shows(int index, int colourAt300, int colourAt500) {
        assertEquals(index, state.pageIndex);
        assertEquals(Integer.toHexString(colourAt300), Integer.toHexString(frame().getPixel(650, 300)));
        assertEquals(Integer.toHexString(colourAt500), Integer.toHexString(frame().getPixel(650, 500)));
    }

    @Test
    public void pagesKeepTheirImagesAndBackgroundsAndWrap() {
        start();
        Config c = NoteView.constants;
        state.backgroundId = 7;
        state.backgroundPrev = 3;
        view.loadBackground();
        int cover = asset("background7.png"), page = asset("background3.png");
        drag(600, 300, 700, 300);
        shows(1, Color.BLACK, page);
        move(c.ADD_PAGE);
        assertEquals(3, state.pageCount);
        shows(2, page, page);
        drag(600, 500, 700, 500);
        move(c.PREV_PAGE);
        shows(1, Color.BLACK, page);
        move(c.NEXT_PAGE);
        shows(2, page, Color.BLACK);
        move(c.NEXT_PAGE);
        shows(0, cover, cover);
        move(c.PREV_PAGE);
        shows(2, page, Color.BLACK);
        // Added after page 1, the new page comes before the one drawn on page 2.
        move(c.PREV_PAGE);
        move(c.ADD_PAGE);
        shows(2, page, page);
        move(c.NEXT_PAGE);
        shows(3, page, Color.BLACK);
    }

    int drawable(int id) {
        Bitmap b = BitmapFactory.decodeResource(act.getResources(), id);
        return b.getPixel(20, b.getHeight() / 2);
    }

    int at(float x, float y) {
        return frame().getPixel((int) x, (int) y);
    }

    @Test
    public void sideMenuSetsCoverAndPageBackgroundsAndCloses() {
        start();
        Config c = NoteView.constants;
        SideMenu m = view.sideMenu;
        move(c.PREV_PAGE);
        // Opened as the paid option icon would: state open, loader called.
        state.backState = c.backActive;
        m.load();
        float itemX = m.itemX[2] + m.itemWidth / 2f, itemY = m.itemY + m.itemHeight / 2f;
        // Page mode first: page items (thumb_1..4) and the bar with its background part marked.
        assertEquals(asset("thumb_3.png"), at(m.itemX[2] + 4, m.itemY + 4));
        assertEquals(drawable(R.drawable.smenu_cover), at(m.barX[0] + 10, m.barY + m.barHeight / 2));
        assertEquals(drawable(R.drawable.smenu_bg_r), at(m.barX[2] + 10, m.barY + m.barHeight / 2));
        // The cover part switches to the covers (thumb_5..8); an item sets the cover page's.
        tap(m.barX[0] + 20, m.barY + 20);
        assertEquals(drawable(R.drawable.smenu_cover_r), at(m.barX[0] + 10, m.barY + m.barHeight / 2));
        assertEquals(asset("thumb_7.png"), at(m.itemX[2] + 4, m.itemY + 4));
        tap(itemX, itemY);
        assertEquals(7, state.backgroundId);
        assertEquals(asset("background7.png"), at(650, 500));
        // The background part switches back; an item sets the other pages' background only.
        tap(m.barX[2] + 20, m.barY + 20);
        assertEquals(asset("thumb_3.png"), at(m.itemX[2] + 4, m.itemY + 4));
        tap(itemX, itemY);
        assertEquals(3, state.backgroundPrev);
        assertEquals(asset("background7.png"), at(650, 500));
        // A tap outside closes the menu without drawing.
        tap(650, 500);
        assertEquals(c.backIdle, state.backState);
        assertEquals(asset("background7.png"), at(650, 500));
        assertEquals(asset("background7.png"), at(m.itemX[3] + m.itemWidth - 4, m.itemY + 4));
        move(c.NEXT_PAGE);
        assertEquals(asset("background3.png"), at(650, 500));
        // Back closes it too, and the screen stays.
        state.backState = c.backActive;
        m.load();
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(c.backIdle, state.backState);
        assertFalse(act.isFinishing());
        assertEquals(asset("background3.png"), at(m.itemX[3] + m.itemWidth - 4, m.itemY + 4));
    }

    /** The first item of each mode means no background; no cover background means none at all. */
    @Test
    public void firstItemsGiveNoBackground() {
        start();
        Config c = NoteView.constants;
        SideMenu m = view.sideMenu;
        state.backgroundId = 7;
        state.backgroundPrev = 3;
        state.backState = c.backActive;
        m.load();
        tap(m.itemX[0] + 20, m.itemY + 20);
        assertEquals(1, state.backgroundPrev);
        assertEquals(Color.WHITE, at(650, 500));
        tap(m.itemX[2] + 20, m.itemY + 20);
        assertEquals(asset("background3.png"), at(650, 500));
        tap(m.barX[0] + 20, m.barY + 20);
        tap(m.itemX[0] + 20, m.itemY + 20);
        assertEquals(c.BACKGROUND_NONE, state.backgroundId);
        assertEquals(Color.WHITE, at(650, 500));
    }
}
