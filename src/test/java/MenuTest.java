/*
 * Drives the menus of one reader, started once for the whole class, and checks each setting on the
 * page itself: layout, line count, pixels and the loaded font. settings() and backToPage() move
 * between the page and the settings menu. Since the tests share one reader, each sets back what it
 * changed before it ends.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import org.junit.BeforeClass;
import org.junit.Test;

// Issue 'Menus and display settings take effect': each setting shows on the page after Back.
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    // From reading to the settings (display) menu.
    static void settings() {
        // FIRE opens the main menu; its row 1 is the settings menu, menu id 2.
        Phone.press(Phone.FIRE);
        Phone.select(1);
        assertEquals(2, Displayable1.menuId);
    }

    // From a settings submenu back to the page: its Back, the settings' Back, then the main menu's Back.
    static void backToPage() {
        while (Displayable1.menuId != 0) Phone.select(TMenu.items.length - 1);
        Phone.select(4);
        assertEquals(0, Displayable1.state);
    }

    @Test
    public void mainMenuMovesWrapsAndOpensBookAndHelp() {
        Phone.press(Phone.FIRE);
        assertEquals(3, Displayable1.state);
        assertEquals(Common.strings[124], TMenu.items[0]);
        // From row 0, UP goes to row 5, so the main menu has six rows.
        Phone.press(Phone.UP);
        assertEquals("up wraps to the last item", 5, TMenu.selectedRow);
        Phone.press(Phone.DOWN);
        assertEquals(0, TMenu.selectedRow);
        // Row 3 opens the help text and row 0 the book, each ending back on the page.
        Phone.select(3);
        assertEquals("resource:res/rmhelp.txt", Displayable1.fileName);
        assertEquals(0, Displayable1.state);
        Phone.press(Phone.FIRE);
        Phone.select(0);
        assertEquals("resource2:res/book", Displayable1.fileName);
        assertEquals(0, Displayable1.state);
    }

    @Test
    public void fontMenuChangesTheFontAndItsStyle() {
        settings();
        Phone.select(0);
        assertEquals(4, Displayable1.menuId);
        assertEquals("sans", TMenu.items[3]);
        assertEquals("serif", TMenu.items[4]);
        // Row 4 is serif, whose id in fontIds is 1. The three selections after it leave the style
        // at 1 and the glyphs sharp, as the asserts on the reloaded font show.
        Phone.select(4);
        assertEquals(1, Displayable1.fontId);
        Phone.select(0);
        Phone.select(0);
        Phone.select(1);
        backToPage();
        assertEquals(1, Displayable1.pageLoader.font.fontId);
        assertEquals(1, Displayable1.pageLoader.font.fontStyle);
        assertTrue(Displayable1.pageLoader.font.sharpFont);
        assertTrue("serif brings its own paper", Displayable1.pageLoader.font.backgroundMode != 0);
        settings();
        Phone.select(0);
        Phone.select(0);
        Phone.select(1);
        Phone.select(3);
        backToPage();
        assertEquals(5, Displayable1.pageLoader.font.fontId);
    }

    @Test
    public void aFontThatCannotLoadFallsBackToTheMenuFont() {
        String serif = TFontManager.fontFiles[1];
        // With no such file, loadFont catches the failure and hands back the menu font, which the
        // page loader then holds.
        TFontManager.fontFiles[1] = "missing";
        try {
            settings();
            Phone.select(0);
            Phone.select(4);
            Phone.select(TMenu.items.length - 1);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.sleep(100);
            // The key that applies the change is sent to the display directly, and the test waits
            // for warning state 19 rather than for the page.
            Phone.display().keyPressed(Phone.FIRE);
            Phone.waitFor("string 119", 3000, new Phone.Condition() {
                public boolean holds() {
                    return Displayable1.state == 19;
                }
            });
            assertSame(TMenu.menuFont, Displayable1.pageLoader.font);
            Phone.settle();
        } finally {
            TFontManager.fontFiles[1] = serif;
        }
        settings();
        Phone.select(0);
        Phone.select(3);
        backToPage();
    }

    @Test
    public void fontSizeMenuHasFourSizes() {
        settings();
        Phone.select(3);
        assertEquals(7, Displayable1.menuId);
        assertEquals(Common.strings[97], TMenu.items[3]);
        int lines = TPageLoader.linesPerPage;
        // One size up: the taller glyphs leave room for fewer lines.
        Phone.select(Displayable1.fontSize + 1);
        backToPage();
        assertTrue(TPageLoader.linesPerPage < lines);
        settings();
        Phone.select(3);
        Phone.select(0);
        backToPage();
    }

    @Test
    public void textOptionsChangeTheLayout() {
        int[] before = Phone.screen();
        int lines = TPageLoader.linesPerPage;
        settings();
        Phone.select(1);
        assertEquals(5, Displayable1.menuId);
        // Row 0 turns justify off, row 5 steps line spacing from 0 to 3 in three presses, and row
        // 7 sets right to left. The same selections again bring back the earlier line count.
        Phone.select(0);
        assertFalse(Displayable1.justify);
        for (int i = 0; i < 3; i++) Phone.select(5);
        assertEquals(3, Displayable1.lineSpacing);
        Phone.select(7);
        assertTrue(Displayable1.rightToLeft);
        backToPage();
        assertTrue(TPageLoader.linesPerPage < lines);
        assertFalse(java.util.Arrays.equals(before, Phone.screen()));
        settings();
        Phone.select(1);
        Phone.select(0);
        for (int i = 0; i < 3; i++) Phone.select(5);
        Phone.select(7);
        backToPage();
        assertEquals(lines, TPageLoader.linesPerPage);
    }

    static int rightmostInk() {
        int[] screen = Phone.screen();
        int right = 0;
        // The screen is row-major: with a width of 240, index 500 is column 20 of row 2. Only
        // black pixels in the top 100 rows count.
        for (int i = 0; i < screen.length; i++)
            if ((screen[i] & 0xFFFFFF) == 0 && i % Displayable1.screenWidth > right && i / Displayable1.screenWidth < 100)
                right = i % Displayable1.screenWidth;
        return right;
    }

    @Test
    public void controlMenuScrollBarStatusBarInvertAndColours() {
        // edge is the last column of the middle row, where the scroll bar shows darkGray, 96 per
        // channel. bottom is the middle of the last row, inside the bottom status bar.
        int edge = (Displayable1.screenHeight / 2) * Displayable1.screenWidth + Displayable1.screenWidth - 1;
        int bottom = (Displayable1.screenHeight - 1) * Displayable1.screenWidth + Displayable1.screenWidth / 2;
        assertEquals(0x606060, Phone.screen()[edge] & 0xFFFFFF);
        settings();
        Phone.select(2);
        assertEquals(6, Displayable1.menuId);
        Phone.select(0);
        // Row 1 steps the status mode from 2 round to 0, which the label shows with the same
        // string withFlag uses for a cleared flag.
        Phone.select(1);
        assertEquals(0, Displayable1.statusBarMode);
        assertEquals("STATUS:" + Common.strings[89], TMenu.items[1]);
        // Row 4 inverts, and row 5 moves the text colour from 0 to 1.
        Phone.select(4);
        Phone.select(5);
        backToPage();
        int[] page = Phone.screen();
        assertEquals("no scroll bar", page[edge - 5 * Displayable1.screenWidth], page[edge]);
        assertEquals("no status bar; inverted: the paper in text colour 1", 0x800000, page[bottom] & 0xFFFFFF);
        assertTrue("inverted: the text in the background colour", Phone.screenHas(0xFFFFFF));
        settings();
        Phone.select(2);
        Phone.select(0);
        Phone.select(1);
        Phone.select(1);
        Phone.select(4);
        // Fifteen steps take the text colour from 1 round to 0 of the 16 colours, and row 7 moves
        // the paper from 15 to 0.
        for (int i = 0; i < 15; i++) Phone.select(5);
        Phone.select(7);
        assertEquals("the paper after white", 0, Displayable1.paperColor);
        backToPage();
        assertEquals(0x606060, Phone.screen()[edge] & 0xFFFFFF);
        assertEquals(hxshared.palette[Displayable1.statusColor], Phone.screen()[bottom] & 0xFFFFFF);
        int[] striped = Phone.screen();
        int black = 0;
        for (int i = 0; i < striped.length; i++) if ((striped[i] & 0xFFFFFF) == 0) black++;
        assertTrue("every other line on black paper", black > striped.length / 3);
        settings();
        Phone.select(2);
        for (int i = 0; i < 15; i++) Phone.select(7);
        backToPage();
    }

    /**
     * A refused change leaves the control menu up with the refused row still selected, and the
     * state holds the refusal's value while a message is shown.
     */
    static void refused(final int state, int row) {
        Phone.sleep(100);
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the refusal", 3000, new Phone.Condition() {
            public boolean holds() {
                return Displayable1.state == state && Phone.messageShown();
            }
        });
        Phone.settle();
        assertEquals(6, Displayable1.menuId);
        assertEquals(row, TMenu.selectedRow);
    }

    @Test
    public void invertColourAndPaperAreRefusedWhereTheFontCannotHaveThem() {
        settings();
        Phone.select(0);
        // Serif has canInvert false. With it, invert (row 4) is refused with state 18, and text
        // colour (row 5) with state 20.
        Phone.select(4);
        Phone.select(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        refused(18, 4);
        assertFalse(Displayable1.inverted);
        Phone.press(Phone.DOWN);
        refused(20, 5);
        assertEquals(0, Displayable1.foregroundColor);
        Phone.select(9);
        Phone.select(0);
        // Back on sans, inverting is accepted, but on the inverted page the text colour row is
        // still refused.
        Phone.select(3);
        Phone.select(2);
        Phone.select(4);
        assertTrue(Displayable1.inverted);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        refused(20, 5);
        Phone.select(4);
        backToPage();
    }

    @Test
    public void lightIsKeptAtTheLevelSetOnEachKey() {
        settings();
        assertEquals(Common.strings[16] + Common.strings[89], TMenu.items[5]);
        Phone.select(5);
        assertEquals(Common.strings[16] + "1", TMenu.items[5]);
        backToPage();
        // The light level is cleared first, so only the key press can make it 20: level 1 times 20
        // in setLightEnabled.
        DeviceControl.lightLevel = -1;
        Phone.press(Phone.DOWN);
        assertEquals(20, DeviceControl.lightLevel);
        settings();
        for (int i = 0; i < 5; i++) Phone.select(5);
        assertEquals(0, Displayable1.lightLevel);
        backToPage();
    }

    @Test
    public void marginNarrowsTheText() {
        int right = rightmostInk();
        settings();
        // One margin step is 5, as the label shows; four more take extraWidth round to 0.
        Phone.select(6);
        assertEquals(Common.strings[17] + "5", TMenu.items[6]);
        backToPage();
        assertTrue(rightmostInk() <= right - 5);
        settings();
        for (int i = 0; i < 4; i++) Phone.select(6);
        assertEquals(0, Displayable1.extraWidth);
        backToPage();
    }
}
