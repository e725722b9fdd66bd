package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 1: the drawing screen starts with its toolbar, page, calculator and bottom bar; a first start
 * makes a new note and copies the bundled images out. Also writes the screenshots that the README's
 * start command shows (target/calculact.png, target/loadactivity.png).
 */
public class StartTest extends AppTestBase {

    static void save(Bitmap bitmap, String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartShowsTheScreenAndMakesANewNote() throws Exception {
        start();
        Bitmap shot = screenshot();
        save(shot, "calculact.png");

        assertNull("no warning dialog", latestDialog());
        assertEquals("05", ((TextView) act.findViewById(R.id.pensize)).getText().toString());
        // The calculator panel sits at 50,50 and is two thirds of the screen wide, keys drawn.
        assertEquals(view.getWidth() * 2 / 3, view.calcPanel.calcWidth);
        Bitmap page = frame();
        assertNotEquals(Color.WHITE, page.getPixel(60 + state.panelWidth / 2, 60 + state.panelHeight / 2));
        // The bottom bar is drawn over the bottom of the page.
        assertNotEquals(Color.WHITE, page.getPixel(view.getWidth() / 2, view.getHeight() - 5));
        // A new note: a cover page plus a first page, and the bundled images copied out.
        assertEquals(2, state.pageCount);
        assertEquals(1, state.pageIndex);
        assertTrue(storage("CalculNote/data/bg/background2.png").isFile());
        assertTrue(storage("CalculNote/data/bg/thumb_8.png").isFile());
        assertTrue(storage("CalculNote/data0/save/" + state.startTime + "/.p1.png").isFile());
    }

    @Test
    public void loadScreenStartsByItsIntent() throws Exception {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.melnevik.calculnotefree",
                        LoadActivity.class.getName())).setup().get();
        android.view.View decor = load.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        save(shot, "loadactivity.png");
        assertEquals("1P", ((TextView) load.findViewById(R.id.page)).getText().toString());
    }
}
