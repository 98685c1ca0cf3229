/*
 * These tests run TPageLoader on short texts and read back what it draws. GridFont gives every
 * printable byte an 8-pixel cell and writes each drawn char into a row keyed by its y, which turns
 * the drawn page into strings. start() switches off every page decoration and text option.
 * defaults() then resets the options that single tests turn on, because the fields are static and
 * carry over from test to test. layOut puts the text in an in-memory file, asks for the page at
 * position 0 and waits for the loader to finish.
 */
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// TPageLoader's rules: line breaking, hyphenation, justification, joined lines and spaces.
// The reader waits in its menu while the test lays out its own text in a font of 8-pixel cells.
public class PageLayoutTest {
    /**
     * The number of 8-pixel cells on a line; a justified line must fill all of them.
     */
    static final int COLUMNS = 22;

    // Records what is drawn: text lines by their y.
    static class GridFont extends TMyFont {
        /**
         * Maps each y that was drawn to a row buffer, and each char goes into the cell at x / 8.
         */
        Hashtable lines = new Hashtable();

        GridFont() {
            height = 10;
        }

        public int charWidth(byte c) {
            // Bytes below 32, such as newlines, take no width, so only printable chars use a cell.
            return (c & 0xFF) >= 32 ? 8 : 0;
        }

        protected void drawChar(Graphics g, int x, int y, byte c) {
            StringBuffer line = (StringBuffer) lines.get(new Integer(y));
            // The row is padded with spaces up to the char's cell, so any horizontal gap, such as
            // justified spacing, reads as spaces. For example, a char at x 24 lands in cell 3.
            if (line == null) lines.put(new Integer(y), line = new StringBuffer());
            while (line.length() <= x / 8) line.append(' ');
            line.setCharAt(x / 8, (char) c);
        }

        Vector text() {
            Vector ys = new Vector();
            for (Enumeration e = lines.keys(); e.hasMoreElements();) {
                Integer y = (Integer) e.nextElement();
                int i = 0;
                while (i < ys.size() && ((Integer) ys.elementAt(i)).intValue() < y.intValue()) i++;
                ys.insertElementAt(y, i);
            }
            Vector text = new Vector();
            // A row ends at its last drawn char, so a trailing space appears only if it was drawn.
            for (int i = 0; i < ys.size(); i++) text.addElement(lines.get(ys.elementAt(i)).toString());
            return text;
        }
    }

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.press(Phone.FIRE);
        Displayable1.scrollBar = false;
        Displayable1.outerPadding = false;
        Displayable1.statusBarMode = 0;
        Displayable1.justify = false;
        Displayable1.hyphenation = false;
        Displayable1.joinHyphenated = false;
        Displayable1.joinLines = false;
        Displayable1.collapseSpaces = false;
    }

    @Before
    public void defaults() {
        // Only these four options are ever turned on by a test, so only they need resetting.
        Displayable1.justify = false;
        Displayable1.hyphenation = false;
        Displayable1.joinLines = false;
        Displayable1.collapseSpaces = false;
    }

    static Vector layOut(String text) {
        TMyFile file = new TMyFile();
        // One byte per char; the test texts are all ASCII.
        for (int i = 0; i < text.length(); i++) file.writeByte((byte) text.charAt(i));
        Displayable1.file = file;
        // A new font for each layout, so that rows from an earlier page never mix in.
        GridFont font = new GridFont();
        Displayable1.pageLoader.setFont(font);
        Displayable1.pageLoader.requestNext(0);
        Phone.waitFor("the page", 3000, new Phone.Condition() {
            public boolean holds() {
                return Displayable1.pageLoader.isIdle();
            }
        });
        return font.text();
    }

    @Test
    public void linesBreakAtTheLastSpaceThatFits() {
        Vector lines = layOut("The lamp was lit at dusk and burned until dawn.");
        // "The lamp was lit at" is 19 chars, and adding " dusk" would make 24, which is more than
        // 22, so the line breaks at the space before "dusk".
        assertEquals("The lamp was lit at", lines.elementAt(0));
        assertEquals("dusk and burned until", lines.elementAt(1));
        assertEquals("dawn.", lines.elementAt(2));
    }

    @Test
    public void aWordTooLongForTheLineIsCutWhereTheLineIsFull() {
        Vector lines = layOut("Lighthousekeepersassociation met.");
        // The long word has no space within 22 cells, so it is cut after exactly 22 chars.
        assertEquals("Lighthousekeepersassoc", lines.elementAt(0));
        assertEquals("iation met.", lines.elementAt(1));
    }

    @Test
    public void hyphenationBreaksAfterTheLastVowelThatLeavesRoomForTheHyphen() {
        Displayable1.hyphenation = true;
        Vector lines = layOut("The keeper of lighthouses.");
        // With hyphenation on, the word is split inside and a hyphen ends the line.
        assertEquals("The keeper of li-", lines.elementAt(0));
        assertEquals("ghthouses.", lines.elementAt(1));
    }

    @Test
    public void justifiedLinesFillTheWidthWithSpacesBetweenTheWords() {
        Displayable1.justify = true;
        Vector lines = layOut("The lamp was lit at dusk and burned until dawn.");
        // The line holds 19 chars, and the 3 spare cells go one each to the first three gaps,
        // giving 22.
        assertEquals("The  lamp  was  lit at", lines.elementAt(0));
        // "dusk and burned until" has 21 chars, and justifying widens it to 22.
        assertEquals(COLUMNS, ((String) lines.elementAt(1)).length());
    }

    @Test
    public void joinedLinesFlowOnAndABlankLineStartsAParagraph() {
        Vector apart = layOut("One\nline.\n\nTwo.");
        assertEquals("One", apart.elementAt(0));
        Displayable1.joinLines = true;
        Vector joined = layOut("One\nline.\n\nTwo.");
        // The single newline becomes a drawn space, and the blank line ends the paragraph, so
        // "Two." starts a new line.
        assertEquals("One line. ", joined.elementAt(0));
        assertEquals("Two.", joined.elementAt(1));
    }

    @Test
    public void collapsedSpacesLeaveOne() {
        // Without collapsing, all four spaces are drawn.
        assertEquals("A    wide gap.", layOut("A    wide gap.").elementAt(0));
        Displayable1.collapseSpaces = true;
        assertEquals("A wide gap.", layOut("A    wide gap.").elementAt(0));
    }
}
