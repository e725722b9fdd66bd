/*
 * Exercises the file menu that button_file opens on the NoteView, by tapping at the item positions
 * FileMenu exposes: thumbnails, New, Export, Info, Exit, preview and Load. Outcomes are read from
 * the menu state, the file button's image resource, the latest dialog's message and the latest
 * toast. Files are checked under external storage in CalculNote/data0/save, CalculNote/data0/thumb
 * and CalculNote/export. dark and near compare colours with a tolerance, because decoded PNG and
 * JPEG pixels are checked against drawn ones. export chains the dialog steps: tap Export, type the
 * name, pick the format and confirm.
 */
package com.melnevik.calculnotefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 12 to 16, 18 and 19: the file menu, new note, PNG and PDF export, about, exit, the bottom bar. */
public class FileMenuTest extends AppTestBase {
    /**
     * The stroke runs from x 100 to x 600 on this row, inside the free page area, so the checks
     * sample x 350.
     */
    static final int STROKE_Y = 1000;

    FileMenu menu() {
        return view.fileMenu;
    }

    void openMenu() {
        click(R.id.button_file);
    }

    /**
     * Returns the resource id that the button's drawable was created from, read through
     * Robolectric's shadow. This tells whether the button shows its open image (mmenu_file_b) or
     * its closed one.
     */
    int fileButtonImage() {
        return shadowOf(((ImageView) act.findViewById(R.id.button_file)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Needs a dialog to have been shown; with none, latestDialog is null and this call fails.
     */
    String message() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    void drawStroke() {
        drag(100, STROKE_Y, 350, STROKE_Y, 600, STROKE_Y);
    }

    /**
     * Every channel must be below 100, so a black stroke still passes after lossy compression.
     */
    static boolean dark(int pixel) {
        return Color.red(pixel) < 100 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
    }

    /**
     * Each channel may differ by at most 11.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12
                && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    /** Taps Export in the open menu, types the name, picks PNG or PDF and presses Export. */
    void export(String name, boolean pdf) {
        // Taps 20 px in from the Export item's top-left corner. pdf picks radioWhite; otherwise
        // radioNone is picked.
        tap(menu().exportX + 20, menu().exportY + 20);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.input_path)).setText(name);
        dialog.findViewById(pdf ? R.id.radioWhite : R.id.radioNone).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fileMenuOpensSelectsACoverAndCloses() {
        start();
        // The page pixel is sampled before the menu opens, so the test can check that the menu at
        // least halves its red channel.
        int pagePixel = frame().getPixel(650, 1050);
        openMenu();
        assertEquals(1, state.menuState);
        assertEquals(R.drawable.mmenu_file_b, fileButtonImage());
        Bitmap shown = frame();
        assertTrue("the menu darkens the page", Color.red(shown.getPixel(650, 1050)) < Color.red(pagePixel) / 2);
        FileMenu m = menu();
        int green = Color.rgb(129, 209, 102);
        // mid is the vertical centre of the thumbnail row. A green pixel at a thumbnail's left
        // edge marks the selected thumbnail, which starts at index 0.
        int mid = (int) (m.thumbY + m.thumbHeight / 2);
        assertEquals(green, shown.getPixel((int) m.thumbXs[0], mid));
        // The four templates show the covers a new note can take (thumb_5 .. thumb_8).
        Bitmap cover = BitmapFactory.decodeFile(storage("CalculNote/data/bg/background6.png").getPath());
        // The pixel at three quarters of the cover's height is compared with the same relative
        // point of thumbnail 1.
        assertTrue(near(cover.getPixel(cover.getWidth() / 2, cover.getHeight() * 3 / 4),
                shown.getPixel((int) m.thumbXs[1] + m.thumbWidth / 2, (int) m.thumbY + m.thumbHeight * 3 / 4)));

        // Picking thumbnail 2 moves the green mark off thumbnail 0, and the menu stays open.
        tap(m.thumbXs[2] + m.thumbWidth / 2, mid);
        shown = frame();
        assertEquals(green, shown.getPixel((int) m.thumbXs[2], mid));
        assertNotEquals(green, shown.getPixel((int) m.thumbXs[0], mid));
        assertEquals(1, state.menuState);

        // A description long enough for many lines still draws (the first two lines show).
        m.appDesc = "A long description of the note page and its calculator. ".repeat(10);
        // The frame must draw the long text without raising a dialog.
        frame();
        assertNull(latestDialog());

        // A tap at (5, 5) closes the menu and puts back the closed button image.
        tap(5, 5);  // outside every item
        assertEquals(0, state.menuState);
        assertEquals(R.drawable.mmenu_file, fileButtonImage());
        // The file button toggles the menu, so two clicks leave it closed. The back key then
        // closes an open menu without finishing the activity.
        openMenu();
        openMenu();
        assertEquals(0, state.menuState);
        openMenu();
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, state.menuState);
        assertFalse(act.isFinishing());
    }

    @Test
    public void newNoteSavesTheNoteAndStartsOneWithTheChosenCover() throws Exception {
        start();
        drawStroke();
        long oldId = state.startTime;
        int pageId = state.pageIds[state.pageIndex];
        while (System.currentTimeMillis() / 1000 == oldId) Thread.sleep(20);
        openMenu();
        FileMenu m = menu();
        tap(m.thumbXs[1] + m.thumbWidth / 2, m.thumbY + m.thumbHeight / 2);
        // The thumbnail's pixel is kept so it can be compared with the new blank page, which
        // should show that cover.
        int thumbPixel = frame().getPixel((int) m.thumbXs[1] + m.thumbWidth / 2, (int) m.thumbY + m.thumbHeight * 3 / 4);
        tap(m.newX + 20, m.newY + m.newHeight / 2);
        assertEquals(act.getString(R.string.new_project), message());
        // Cancel keeps the current note: same startTime and still two pages.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(oldId, state.startTime);
        assertEquals(2, state.pageCount);

        tap(m.newX + 20, m.newY + m.newHeight / 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // After OK, the old note's current page is saved as .p<pageId>.png under save/<oldId>, and
        // its thumbnail as .tp<pageId>.png under thumb/<oldId>.
        Bitmap saved = BitmapFactory.decodeFile(storage("CalculNote/data0/save/" + oldId + "/.p" + pageId + ".png").getPath());
        assertTrue(dark(saved.getPixel(350, STROKE_Y)));
        assertTrue(storage("CalculNote/data0/thumb/" + oldId + "/.tp" + pageId + ".png").isFile());
        assertNotEquals(oldId, state.startTime);
        assertEquals(1, state.pageCount);
        assertEquals(0, state.pageIndex);
        // Thumbnail 1 gives backgroundId 6, the cover read from background6.png earlier.
        assertEquals(6, state.backgroundId);
        assertEquals(0, state.menuState);
        // A blank page over the cover whose thumbnail was chosen.
        assertTrue(near(thumbPixel, frame().getPixel(350, STROKE_Y)));

        // The menu now previews the note saved last; the preview is a paid feature.
        openMenu();
        assertEquals(oldId, state.lastSavedId);
        tap(m.previewX + m.previewWidth / 2, m.previewY + m.previewHeight / 2);
        assertEquals(act.getString(R.string.paid8), message());
    }

    @Test
    public void pngExportWritesTheStrokesOverThePageAndAsksBeforeOverwriting() throws Exception {
        start();
        drawStroke();
        openMenu();
        tap(menu().exportX + 20, menu().exportY + 20);
        EditText input = (EditText) latestDialog().findViewById(R.id.input_path);
        String name = input.getText().toString();
        // The suggested name is "Output" followed by digits.
        assertTrue(name, name.matches("Output\\d+"));
        assertEquals("name light on the dark dialog", Color.WHITE, input.getCurrentTextColor());
        press(DialogInterface.BUTTON_NEGATIVE);

        // An empty name only shows a toast and writes nothing into the export folder.
        export("", false);
        assertEquals("Sorry, Invalid filename.", ShadowToast.getTextOfLatestToast());
        File dir = storage("CalculNote/export");
        assertTrue(!dir.exists() || dir.list().length == 0);
        // A name the folder can't take fails, and says so.
        export("no/such", false);
        assertEquals(act.getString(R.string.ltext_13), message());
        press(DialogInterface.BUTTON_POSITIVE);
        openMenu();

        export("note", false);
        File png = new File(dir, "note.png");
        Bitmap out = BitmapFactory.decodeFile(png.getPath());
        assertTrue(dark(out.getPixel(350, STROKE_Y)));
        // 60 px below the stroke the export is white, so the page behind the ink comes out white.
        assertEquals(Color.WHITE, out.getPixel(350, STROKE_Y + 60));
        assertEquals(act.getString(R.string.export1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state.menuState);

        byte[] old = {1, 2, 3};
        // The PNG is replaced with three known bytes. The test can then tell whether Cancel left
        // the file alone and whether OK rewrote it.
        Files.write(png.toPath(), old);
        openMenu();
        export("note", false);
        assertEquals(act.getString(R.string.export3), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(old, Files.readAllBytes(png.toPath()));
        export("note", false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dark(BitmapFactory.decodeFile(png.getPath()).getPixel(350, STROKE_Y)));
    }

    @Test
    public void pdfExportHoldsEveryPageAndTheDrawingJustMade() throws Exception {
        start();
        drawStroke();
        openMenu();
        export("doc", true);
        // The PDF is written on the exporter's worker thread. Joining it and then running the UI
        // tasks delivers the success toast before it is checked.
        view.pdfExporter.worker.join();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertEquals("Export Success!", ShadowToast.getTextOfLatestToast());

        PdfReader reader = new PdfReader(storage("CalculNote/export/doc.pdf").getPath());
        assertEquals(state.pageCount, reader.getNumberOfPages());
        // PdfReader numbers pages from 1, so this is the second page. The first XObject listed in
        // that page's resources is taken as the page image.
        PdfDictionary images = reader.getPageN(2).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        PRStream image = (PRStream) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next()));
        // The raw, undecoded stream bytes are read as the image file itself and decoded with
        // BitmapFactory.
        byte[] jpeg = PdfReader.getStreamBytesRaw(image);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(dark(page.getPixel(350, STROKE_Y)));
        assertEquals(0, state.menuState);
    }

    @Test
    public void aboutShowsTheVersionAndExitFinishes() {
        start();
        openMenu();
        tap(menu().infoX + 20, menu().infoY + 20);
        String text = message();
        // The message starts with the version line and ltext_2, and ends with ltext_5. Pressing OK
        // does not finish the activity, but Exit does.
        assertTrue(text, text.startsWith("Version 1.0\n\n" + act.getString(R.string.ltext_2)));
        assertTrue(text, text.endsWith(act.getString(R.string.ltext_5)));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(act.isFinishing());
        tap(menu().exitX + 20, menu().exitY + 20);
        assertTrue(act.isFinishing());
    }

    @Test
    public void bottomBarIconsAndLoadShowTheirPurchasePromptsAndTheStripSlides() {
        start();
        MenuBar bar = view.buttonBar;
        float closed = state.panY;
        // Closed, the strip shows only its icon area at the bottom. Dragging up 410 px opens it to
        // its full scaled height.
        assertEquals(view.getHeight() - bar.iconAreaHeight, closed, 0.5f);
        drag(360, closed + 10, 360, closed - 60, 360, closed - 400);
        assertEquals(view.getHeight() - bar.scaledHeight, state.panY, 0.5f);

        // One prompt per icon, in icon order. The test expects the note to be at two pages with
        // the second one shown after all seven taps.
        int[] messages = {R.string.paid2, R.string.paid3, R.string.paid4, R.string.paid5, R.string.paid6,
                R.string.paid1, R.string.paid7};
        for (int j = 0; j < 7; j++) {
            tap(bar.iconX[j] + bar.iconWidths[j] / 2, bar.iconY[j] + bar.iconHeights[j] / 2);
            assertEquals(act.getString(messages[j]), message());
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(2, state.pageCount);
        assertEquals(1, state.pageIndex);

        // Dragging down 400 px from the open strip returns it to the closed position.
        drag(360, state.panY + 10, 360, state.panY + 400);
        assertEquals(closed, state.panY, 0.5f);

        openMenu();
        // Load is tapped 20 px in from its bottom-right corner.
        tap(menu().loadX + menu().loadWidth - 20, menu().loadY + menu().loadHeight - 20);
        assertEquals(act.getString(R.string.paid8), message());
    }
}
