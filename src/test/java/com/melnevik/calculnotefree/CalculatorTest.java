package com.melnevik.calculnotefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 9-11: the calculator panel, tried by taps on the NoteView where CalculPanel places its keys,
 * header parts and icons; results read from the texts and pixels the panel draws.
 */
public class CalculatorTest extends AppTestBase {
    /** Keys of the full layout in grid order (index = column * 6 + row); q is x², b back, r 1/x. */
    static final String KEYS = "C\u00b17410%\u03c0852.\u221aq963br/*-+=";
    CalculPanel p;

    void open() {
        start();
        p = view.calcPanel;
    }

    /** The strings one frame of the view draws, in drawing order. */
    List<String> texts() {
        ShadowLooper.idleMainLooper();
        final List<String> out = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return out;
    }

    /** The calculator display: the first text the frame draws. */
    String shown() {
        return texts().get(0);
    }

    void type(String keys) {
        for (char ch : keys.toCharArray()) {
            key(KEYS.indexOf(ch));
        }
    }

    void icon(int i) {
        tap(p.menuIconX[i] + p.menuIconWidths[i] / 2f, p.menuIconY + p.menuIconHeight / 2f);
    }

    /** A tap on the header, x from the panel's left edge. */
    void header(float x) {
        tap(state.panelX + x, state.panelY + p.headerHeight / 2);
    }

    void resizeToggle() {
        header((p.memoryButtonX + p.modeButtonX) / 2);
    }

    void historyToggle() {
        header(p.clearButtonWidth / 2);
    }

    @Test
    public void keypadIsShownAtStartAndKeysCalculate() {
        open();
        assertEquals(50f, state.panelX, 0);
        assertEquals(50f, state.panelY, 0);
        assertEquals(view.getWidth() * 2 / 3, state.panelWidth);
        assertEquals("0", shown());
        type("12+3*");
        assertEquals("15 x ", shown());
        type("4=");
        assertEquals(List.of("60", "15 \u00d7 4"), texts().subList(0, 2));
        // The function keys, as applyButton defines them.
        String[][] cases = {{"C9\u221a", "3"}, {"C9q", "81"}, {"C50%", "0.5"}, {"C9\u00b1", "-9"},
                {"C4r", "0.25"}, {"C\u03c0", "3.141592653"}, {"C12b", "1"}, {"C12+3C", "12 + "}, {"C12C", "0"}};
        for (String[] c : cases) {
            type(c[0]);
            assertEquals(c[0], c[1], shown());
        }
    }

    @Test
    public void displayRules() {
        open();
        String[][] cases = {
                {"C2+3+", "5 + "},                      // chaining evaluates the pending operation
                {"C7/0=", "Fail"}, {"5", "5"},           // divide by zero, cleared by the next key
                {"C1234567", "1,234,567"}, {"C1234.5", "1,234.5"}, {"C5-200=", "-195"},
                {"C10000000*2=", "20,000,000"},          // 2.00E+7 expanded
                {"C100000qq", "100,000,000,000,000,000,000"}, // 1.00E+20 expanded
                {"\u221a", "1.0 x 10^10"},               // a double's exponent keeps its digits
                {"C0.00001*0.01=", "1.0 x 10^-7"},
                {"C2.50*2=", "5"}, {"C0.1+0.2=", "0.3"}, // trailing zeros go
                {"C5+.5=", "5.5"}, {"C8*.=", "0"},       // a point on an operand not started begins "0."
                {"C1.2.3+1=", "2.23"},                   // a second point in one number is ignored
                {"C5+=3+2=", "55"},                      // = with no second number returns input to the first
                {"C5+\u00b1q%r\u221a2=", "7"},           // ±, x², %, 1/x, √ on an operand not started do nothing
                {"C2+3=0", "0"}, {"\u03c00", "0"},       // 0 after a result or π starts a new number
                {"C12-7=", "5"}};
        for (String[] c : cases) {
            type(c[0]);
            assertEquals(c[0], c[1], shown());
        }
        assertNull("no warning dialog", latestDialog());
        // Too long for the panel even at the smallest size: the text wraps onto a second line.
        type("C1234567890123456789012345678901234");
        List<String> lines = texts();
        assertEquals("1,234,567,890,123,456,789,012,345,678,901,234", lines.get(0) + lines.get(1));
    }

    @Test
    public void headerSwitchesCompactAndKeypad() {
        open();
        int keypadHeight = state.panelHeight;
        float x = p.buttonColumnX[1] + 10, y = p.buttonRowY[3] + 10;
        header((p.modeButtonX + state.panelWidth) / 2);
        assertTrue(state.panelHeight < keypadHeight / 2);
        assertEquals(Color.WHITE, frame().getPixel((int) x, (int) y));
        type("5");
        assertEquals("0", shown());
        header((p.modeButtonX + state.panelWidth) / 2);
        assertEquals(keypadHeight, state.panelHeight);
        type("5");
        assertEquals("5", shown());
    }

    @Test
    public void headerResizeModeResizesByTheKnobsWithinBounds() {
        open();
        resizeToggle();
        float cx = state.panelX + state.panelWidth - 5, cy = state.panelY + state.panelHeight - 5;
        assertEquals(Color.rgb(220, 71, 47), frame().getPixel((int) cx, (int) cy));
        drag(cx, cy, cx + 40, cy, cx + 2000, cy);
        assertEquals(view.getWidth(), state.panelWidth);
        resizeToggle();
        assertEquals(state.panelWidth, p.calcWidth);
        type("7");
        assertEquals("7", shown());
        resizeToggle();
        cx = state.panelX + state.panelWidth - 5;
        cy = state.panelY + state.panelHeight - 5;
        drag(cx, cy, cx - 40, cy, cx - 2000, cy);
        assertEquals(view.getWidth() / 4, state.panelWidth);
        // A tap on the body, away from the knobs, leaves resize mode.
        tap(state.panelX + state.panelWidth / 2f, state.panelY + state.panelHeight / 2f);
        type("8");
        assertEquals("78", shown());
    }

    @Test
    public void historyListsNewestFirstScrollsAndClears() {
        open();
        for (int i = 1; i <= 6; i++) {
            type(i + "+1=");
        }
        historyToggle();
        List<String> list = texts();
        assertEquals(List.of("6 + 1", "= 7", "5 + 1", "= 6"), list.subList(0, 4));
        float x = state.panelX + state.panelWidth / 2f, y = state.panelY + state.panelHeight / 2f;
        drag(x, y, x, y - 100, x, y - 1000);
        assertNotEquals(list, texts());
        assertTrue(texts().contains("1 + 1"));
        icon(0);
        assertEquals("7", shown());
        historyToggle();
        icon(1);
        assertFalse(texts().contains("= 7"));
        icon(0);
        assertEquals(0, state.historyExpressions.size());
    }

    @Test
    public void headerDragsThePanel() {
        open();
        float x = state.panelX + state.panelWidth / 2f, y = state.panelY + p.headerHeight / 2;
        drag(x, y, x + 30, y + 40, x + 60, y + 80);
        assertEquals(110f, state.panelX, 0);
        assertEquals(130f, state.panelY, 0);
        assertNotEquals(Color.WHITE, frame().getPixel(115, (int) (130 + state.panelHeight - 5)));
        type("9");
        assertEquals("9", shown());
    }

    @Test
    public void memorySavesAndRecalls() {
        open();
        type("78");
        icon(0);
        type("C");
        icon(1);
        assertEquals("78", shown());
    }

    @Test
    public void recordedKeysPlayBack() {
        open();
        int x = (int) p.menuIconX[2] + 3, y = (int) (p.menuIconY + p.menuIconHeight / 2);
        int idle = frame().getPixel(x, y);
        icon(2);
        assertNotEquals(idle, frame().getPixel(x, y));
        type("12*3=");
        icon(3);
        type("C");
        icon(4);
        assertEquals(List.of("36", "12 \u00d7 3"), texts().subList(0, 2));
        assertEquals(2, state.historyExpressions.size());
    }
}
