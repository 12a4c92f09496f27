/*
 * Checks the strings that StringTable loads when the host starts, how TextRenderer.wrap breaks
 * text into lines, and how BitmapFont measures and draws. The lines helper turns each packed break
 * from wrap into the substring it covers, so the tests compare plain text. The wrap tests that go
 * through the helper use font mode 128, while one test switches to mode 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The string file read through ResourceLoader, StreamUtil and StringTable, and the text layout. */
public class TextTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
    }

    /** The lines of wrapped text, each as the substring it stands for, "" for a blank line. */
    private static String[] lines(String text, int width) {
        // Set the font mode before every wrap, because the test at mode 0 changes it and the
        // static setting carries into later tests.
        TextRenderer.setFontMode(128);
        int[] breaks = TextRenderer.wrap(text, width);
        String[] lines = new String[breaks.length];
        for (int i = 0; i < breaks.length; i++) {
            // Each break packs the line's start in bits 8 to 19 and its length in the low 8 bits,
            // and -1 marks a blank line. For example, "cccc" in "aaaa bbbb cccc" starts at 10 with
            // length 4, so its break is 10<<8|4 = 2564.
            int start = breaks[i] >> 8 & 4095;
            lines[i] = breaks[i] == -1 ? "" : text.substring(start, start + (breaks[i] & 255));
        }
        return lines;
    }

    @Test
    public void entry22NamesTheSoftKeys() {
        assertEquals("Arrows or 2/4/6/8 pick and slide a row or column. 5 or fire switches rows and "
                     + "columns. Left key selects, Right key goes back.", StringTable.text(22));
    }

    @Test
    public void theStringFileSplitsAtEachLength() {
        assertEquals("Sushi", StringTable.text(0));
        // Entry 10 has length zero, so it reads as the empty string.
        assertEquals("", StringTable.text(10));
        assertEquals("Yes", StringTable.text(11));
        assertEquals("Not won yet", StringTable.text(154));
        assertEquals("langfault", StringTable.text(155));
    }

    @Test
    public void wrapBreaksALongLineAtASpace() {
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, lines("aaaa bbbb cccc", 50));
    }

    @Test
    public void wrapGivesABlankLineForAnEmptyLine() {
        assertArrayEquals(new String[] {"ab", "", "cd"}, lines("ab\n\ncd", 100));
    }

    @Test
    public void wrapEndsAtATrailingNewlineInTheSystemFont() {
        TextRenderer.setFontMode(0);
        // A trailing newline gives no extra blank line after "ab".
        assertEquals(1, TextRenderer.wrap("ab\n", 100).length);
    }

    @Test
    public void wrapKeepsAnOverlongWordWhole() {
        // "abcdefghij" is wider than 20 and has no space to break at, so it takes a line to itself
        // and is not split.
        assertArrayEquals(new String[] {"aa", "abcdefghij"}, lines("aa abcdefghij", 20));
    }

    @Test
    public void measureWidthAddsTheSpacingBetweenGlyphs() {
        BitmapFont font = new BitmapFont("micro", 2);
        // The expected width is the two glyphs plus 2, the value passed to the constructor.
        assertEquals(font.measureWidth("H") + font.measureWidth("i") + 2, font.measureWidth("Hi"));
        assertTrue(font.measureWidth("H") > 0);
    }

    @Test
    public void aFontDrawsInAFifthColourPastItsFourCachedImages() {
        BitmapFont font = new BitmapFont("micro", 0);
        Graphics g = Image.createImage(40, 20).getGraphics();
        // Colours 2 to 6 make five colour settings, one more than the four cached images, so at
        // least one draw uses a colour the cache does not hold.
        for (int color = 2; color <= 6; color++) {
            font.setColors(color, 0);
            font.drawText(g, "Hi", 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
