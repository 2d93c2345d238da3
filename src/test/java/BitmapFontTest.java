/*
 * Checks BitmapFont on the shipped font: format's placeholders, widths summed from glyph advances,
 * line breaking, and where drawText puts pixels for each anchor, found by drawing on black and
 * boxing the white pixels.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// BitmapFont's rules on the shipped font: glyphs are 7 x 9 boxes one pixel down, 8 apart; a space is 4; lines are 11.
public class BitmapFontTest {
    private static BitmapFont font;

    @BeforeClass
    public static void load() {
        // The device is started first, as the font is read from the game's resources.
        Host.startDevice();
        font = new BitmapFont("/font", 32, 90);
    }

    @Test
    public void formatPutsTheValuesInTheirPlaces() {
        Object[] values = { "a", new Integer(7) };
        assertEquals("a of 7", BitmapFont.format("{0} of {1}", values));
        // An index with no value gives nothing, a non-numeric brace stays as written, an extra
        // opening brace is kept, and an unclosed one stays literal.
        assertEquals("!", BitmapFont.format("{2}!", values));
        assertEquals("{x}", BitmapFont.format("{x}", values));
        assertEquals("{a", BitmapFont.format("{{0}", values));
        assertEquals("{0", BitmapFont.format("{0", values));
    }

    @Test
    public void measureWidthAddsTheGlyphsAndSpaces() {
        // 6 glyphs of 8 give 48; OK TO is 4 glyphs and a space, 32 + 4; O#K gives 16, so # adds no
        // width.
        assertEquals(48, font.measureWidth("PAUSED"));
        assertEquals(36, font.measureWidth("OK TO"));
        assertEquals(16, font.measureWidth("O#K"));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtCarets() {
        assertEquals(lines("PAUSED", "PRESS OK TO PLAY"), font.wrapText("PAUSED^PRESS OK TO PLAY", 176));
        // PRESS OK is 7 glyphs and a space, exactly 60, so TO must start the next line; a word
        // wider than the limit is cut, 4 glyphs being 32.
        assertEquals(lines("PRESS OK", "TO PLAY"), font.wrapText("PRESS OK TO PLAY", 60));
        assertEquals(lines("PAUS", "ED"), font.wrapText("PAUSED", 35));
    }

    private static Vector lines(String... lines) {
        Vector vector = new Vector();
        for (int i = 0; i < lines.length; i++) vector.addElement(lines[i]);
        return vector;
    }

    // The box of what drawText draws, { left, top, right, bottom }.
    private static int[] drawn(int anchor) {
        Image image = Image.createImage(100, 60);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 100, 60);
        font.drawText(g, "OK", 50, 30, anchor);
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        // Starts inverted, so a drawing with no white pixels leaves {100, 60, -1, -1}.
        int[] box = { 100, 60, -1, -1 };
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) continue;
            box[0] = Math.min(box[0], i % 100);
            box[1] = Math.min(box[1], i / 100);
            box[2] = Math.max(box[2], i % 100);
            box[3] = Math.max(box[3], i / 100);
        }
        return box;
    }

    @Test
    public void drawTextPlacesTheTextByItsAnchor() {
        assertArrayEquals(new int[] { 50, 31, 64, 39 }, drawn(Graphics.LEFT | Graphics.TOP));
        // OK is 16 wide, so HCENTER starts it at 50 - 8 = 42; with BOTTOM the 11-row line ends at
        // row 29, leaving glyph rows 20 to 28.
        assertArrayEquals(new int[] { 42, 31, 56, 39 }, drawn(Graphics.HCENTER | Graphics.TOP));
        assertArrayEquals(new int[] { 34, 31, 48, 39 }, drawn(Graphics.RIGHT | Graphics.TOP));
        assertArrayEquals(new int[] { 50, 26, 64, 34 }, drawn(Graphics.LEFT | Graphics.BASELINE));
        assertArrayEquals(new int[] { 50, 20, 64, 28 }, drawn(Graphics.LEFT | Graphics.BOTTOM));
    }
}
