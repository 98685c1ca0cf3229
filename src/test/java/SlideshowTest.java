/*
 * These tests check automatic paging started and stopped with the number keys, and the Timing menu
 * that sets delays and modes. timingMode picks a slide kind through the menus before a test, and
 * the animated tests set it back to 0 afterwards. waitForPage is how each test learns that the
 * slideshow has paged on its own. The animated tests also take a screen during the slide and
 * compare it with the screen after the page turns.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 'Slideshow: automatic paging and the timing menu'.
public class SlideshowTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    // Settings, Timing, the mode row until it shows the mode, back to the page.
    static void timingMode(int kind) {
        MenuTest.settings();
        // Row 4 of the settings menu opens menu 8, the Timing menu.
        Phone.select(4);
        assertEquals(8, Displayable1.menuId);
        while (Displayable1.slideKind != kind) Phone.select(3);
        // Row 3 then shows the label for the chosen kind.
        assertEquals(Common.timingModeLabel(), TMenu.items[3]);
        MenuTest.backToPage();
    }

    /**
     * Waits up to 8 seconds until the reader is back on a page past `after`.
     */
    static void waitForPage(final int after) {
        Phone.waitFor("the next page", 8000, new Phone.Condition() {
            public boolean holds() {
                return Displayable1.position > after && Displayable1.state == 0;
            }
        });
    }

    @Test
    public void slideshowKeysPageByThemselvesUntilPressedAgain() {
        timingMode(0);
        int position = Displayable1.position;
        // Key 1 starts slide mode 1, and key 3 below switches to mode 3.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(1, Displayable1.slideMode);
        waitForPage(position);
        position = Displayable1.position;
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(3, Displayable1.slideMode);
        long deadline = Displayable1.slideDeadline;
        Phone.press(Canvas.KEY_NUM6);
        // Key 6 moves the deadline later by exactly 3000 ms.
        assertEquals("DELAYPAGE holds the page 3 seconds longer", deadline + 3000, Displayable1.slideDeadline);
        Phone.press(Canvas.KEY_NUM3);
        // Pressing 3 a second time stops the slideshow.
        assertEquals(0, Displayable1.slideMode);
    }

    @Test
    public void timingMenuSetsTheDelays() {
        MenuTest.settings();
        Phone.select(4);
        int delay = Displayable1.slideDelays[1];
        Phone.select(1);
        // Each select of row 1 raises delay 2 by 100, and the row label shows the new value.
        assertEquals(delay + 100, Displayable1.slideDelays[1]);
        assertEquals(Common.strings[80] + 2 + Common.strings[81] + (delay + 100), TMenu.items[1]);
        // Twenty steps in all wrap around the 20 values from 100 to 2000. For example, 500 goes up
        // to 2000, wraps to 100, and comes back to 500.
        for (int i = 0; i < 19; i++) Phone.select(1);
        assertEquals("100 to 2000 and round", delay, Displayable1.slideDelays[1]);
        MenuTest.backToPage();
    }

    @Test
    public void scrollModeSlidesTheNewPageUpAndAKeyStopsIt() {
        animated(1, false);
    }

    @Test
    public void linesModeUncoversTheNewPageLineByLine() {
        animated(2, false);
    }

    @Test
    public void linesModeEndsTheSlideWhenTheWorkerFallsBehind() {
        animated(2, true);
    }

    static void animated(int kind, boolean heldUp) {
        timingMode(kind);
        int position = Displayable1.position;
        Phone.press(Canvas.KEY_NUM1);
        Phone.waitFor("the slide", 3000, new Phone.Condition() {
            public boolean holds() {
                // subState 3 is taken here as the slide being under way.
                return Displayable1.subState == 3;
            }
        });
        int[] during = Phone.screen();
        // the worker held up past the last line's time still ends the slide and goes on to the next page
        if (heldUp)
            synchronized (Common.screenLock) {
                // Holding Common.screenLock, which Phone.screen also takes, for two line delays
                // more than a page has lines.
                Phone.sleep(Displayable1.slideDelays[0] * (TPageLoader.linesPerPage + 2));
            }
        waitForPage(position);
        // The screen during the slide differs from the screen on the new page.
        assertFalse(java.util.Arrays.equals(during, Phone.screen()));
        Phone.press(Phone.DOWN);
        assertEquals("any key stops a slideshow that slides", 0, Displayable1.slideMode);
        // Restores mode 0 so that other tests page plainly.
        timingMode(0);
    }
}
