/*
 * Starts the emulator once so GraphicsUtil.font exists. The tests check Strings.localize against
 * the locale file, GraphicsUtil.splitLines on short texts, and paging through GraphicsUtil's
 * shared static text state. The Java strings hold a backslash followed by n or p, not a newline,
 * and splitLines takes those as line and page markers. A line limit of -1 puts every line on one
 * page unless a page marker splits it.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** locale.txt through Strings, and GraphicsUtil's line splitting and paging. */
public class TextTest {

    private static Font font;

    @BeforeClass
    public static void startHost() throws Exception {
        Emulator.start();
        font = GraphicsUtil.font;
    }

    @Test
    public void everyKeyOnTheWayToTheMenuIsInTheLocaleFile() {
        SportsCanvas canvas = Emulator.canvas;
        // Keys met between the logo and the menu, joined by the canvas's help keys and dialogue
        // keys 0 to 7 of both kinds.
        java.util.List<String> keys = new java.util.ArrayList<>(java.util.Arrays.asList(
                "sound", "interrupt", "key_star", "face_skip", "help", "about", "tinger_tip", "tinger_exp",
                "continue", "gamehelp", "soundon", "quitgame", "mainmenu", "soundoff"));
        keys.addAll(java.util.Arrays.asList(canvas.helpKeys));
        for (int i = 0; i < 8; i++) {
            keys.add("FACE_DLG_" + i);
            keys.add("COMPT_DLG_" + i);
        }
        for (String key : keys) {
            // localize returns an unknown id unchanged, so a result equal to its key means the key
            // is missing; the key also serves as the message.
            assertNotEquals(key, key, Strings.localize(key));
        }
    }

    @Test
    public void lookupIgnoresCaseAndReturnsAnUnknownIdUnchanged() {
        assertEquals(Strings.localize("FACE_DLG_0"), Strings.localize("face_dlg_0"));
        assertEquals("no_such_key", Strings.localize("no_such_key"));
    }

    @Test
    public void markersBreakLinesAndPagesAndThePageBreakDropsWhatStandsBeforeIt() {
        // The line marker just before the page marker would leave an empty line, yet the first
        // page holds only "one" and "two".
        String[][] pages = GraphicsUtil.splitLines("one\\ntwo\\n\\pthree", -1, 1000, font);
        assertArrayEquals(new String[][] {{"one", "two"}, {"three"}}, pages);
    }

    @Test
    public void longTextWrapsAtSpacesWithinTheWidth() {
        String text = "alpha beta gamma delta epsilon zeta eta theta";
        // The width is one pixel more than "alpha beta gamma", each line must be strictly
        // narrower, and rejoining with single spaces must give the text back, so no word is lost
        // or split.
        int width = font.stringWidth("alpha beta gamma") + 1;
        String[] lines = GraphicsUtil.splitLines(text, -1, width, font)[0];
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) < width);
        }
        assertEquals(text, String.join(" ", lines));
    }

    @Test
    public void aWordWiderThanTheAreaIsCutByCharacters() {
        int width = font.stringWidth("abc") + 1;
        // Joining the pieces with no separator must give the word back, so no character is
        // dropped.
        String[] lines = GraphicsUtil.splitLines("abcdefghij", -1, width, font)[0];
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) < width);
        }
        assertEquals("abcdefghij", String.join("", lines));
    }

    @Test
    public void aLineLimitGroupsLinesIntoPages() {
        // A limit of 2 groups five lines into pages of 2, 2 and 1.
        String[][] pages = GraphicsUtil.splitLines("a\\nb\\nc\\nd\\ne", 2, 1000, font);
        assertArrayEquals(new String[][] {{"a", "b"}, {"c", "d"}, {"e"}}, pages);
    }

    @Test
    public void pagesTurnWithinBoundsAndTheTitleIsTheSpeaker() {
        // The area is two line heights tall, assuming each line takes the font height plus one
        // pixel, so the five lines make three pages.
        int lineHeight = font.getHeight() + 1;
        GraphicsUtil.setAreaAndColor(0, 0, 200, 2 * lineHeight, 255, 0, 0);
        // "Nobody:" at the start becomes the title of the first page only; the second page has
        // none.
        GraphicsUtil.setTextWithIndent("Nobody: a\\nb\\nc\\nd\\ne", false);
        assertEquals("Nobody", GraphicsUtil.getTitle());
        assertFalse(GraphicsUtil.isLastPage());
        GraphicsUtil.scrollPage(1);
        assertFalse(GraphicsUtil.isLastPage());
        assertEquals(null, GraphicsUtil.getTitle());
        // Scrolling past either end stops at the last or first page, and the title comes back on
        // the first.
        GraphicsUtil.scrollPage(5);
        assertTrue(GraphicsUtil.isLastPage());
        GraphicsUtil.scrollPage(-9);
        assertFalse(GraphicsUtil.isLastPage());
        assertEquals("Nobody", GraphicsUtil.getTitle());

        // The area is set again before setText, and a short line fits on one page, which is then
        // also the last.
        GraphicsUtil.setAreaAndColor(0, 0, 200, 2 * lineHeight, 255, 0, 0);
        GraphicsUtil.setText("one page");
        assertTrue(GraphicsUtil.isLastPage());
    }
}
