/*
 * Starts the reader on the small device, opens a menu with more rows than fit on screen, and
 * checks the scroll arrows by looking for black pixels where they are drawn. It also checks that
 * moving past either end of the menu wraps around.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// A 120 x 70 screen (test resource small.xml): the narrow menu font, and a menu longer than the screen.
public class SmallScreenTest {
    @Test
    public void aLongMenuScrollsWithItsArrowsAndWraps() {
        Phone.start("--device", "org/microemu/device/default/small.xml");
        assertEquals(6, TMenu.menuFont.height);
        // FIRE opens the menu, and row 1 leads to the long one.
        Phone.press(Phone.FIRE);
        Phone.select(1);
        int rows = TMenu.items.length;
        assertTrue(rows > TMenu.visibleRows);
        // Rows are 7 pixels apart, so the last visible row is at 8 + font height + 7 *
        // (visibleRows - 1).
        assertTrue("the down arrow", ink(TMenu.menuWidth - 10, 8 + TMenu.menuFont.height + 7 * (TMenu.visibleRows - 1)));
        // With nothing scrolled off the top, there is no up arrow.
        assertFalse(ink(TMenu.menuWidth - 10, 8 + TMenu.menuFont.height));
        Phone.select(rows - 1 - 1);
        // Selecting the second-to-last row scrolls the menu so that its last rows show.
        assertEquals(rows - TMenu.visibleRows, TMenu.scrollOffset);
        assertTrue("the up arrow", ink(TMenu.menuWidth - 10, 8 + TMenu.menuFont.height));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // From the second-to-last row, the first DOWN reaches the last row and the second wraps to
        // the first.
        assertEquals("down on the last item wraps to the first", 0, TMenu.scrollOffset + TMenu.selectedRow);
        Phone.press(Phone.UP);
        assertEquals(rows - 1, TMenu.scrollOffset + TMenu.selectedRow);
    }

    /**
     * True if any pixel in the 4 by 6 box at (x, y) is black.
     */
    static boolean ink(int x, int y) {
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 6; j++)
                if (Phone.pixel(x + i, y + j) == 0) return true;
        return false;
    }
}
