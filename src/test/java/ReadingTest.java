/*
 * Starts the reader once, timing the start and keeping the first position and the first screen, so
 * the start-up test can check them whatever order the tests run in. The paging tests first return
 * to position 0 with toFirstPage, then page with single presses or held keys and check the
 * position. Phone.press spaces paging keys so that they are not taken as a held key.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 'Build, start, and read the bundled book': start, paging, the picture, a missing book.
public class ReadingTest {
    /**
     * Holds the time the start began, then how many milliseconds Phone.start took to reach the
     * first page.
     */
    static long startMillis;
    static int firstPosition;
    static int[] firstPage;

    @BeforeClass
    public static void start() {
        startMillis = System.currentTimeMillis();
        Phone.start();
        startMillis = System.currentTimeMillis() - startMillis;
        firstPosition = Displayable1.position;
        firstPage = Phone.screen();
    }

    @Test
    public void startShowsTheTitleThenTheFirstPageOfTheBook() {
        assertTrue("the title screen stays about two seconds", startMillis >= 2000);
        assertEquals("resource2:res/book", Displayable1.fileName);
        assertEquals(0, firstPosition);
        assertTrue(Displayable1.pageLoader.font instanceof TMyPngFont);
        // The pixel index y * width + x for the middle of the bottom row.
        int status = Displayable1.screenWidth * (Displayable1.screenHeight - 1) + Displayable1.screenWidth / 2;
        assertEquals("the status bar", hxshared.palette[Displayable1.statusColor], firstPage[status] & 0xFFFFFF);
        int ink = 0;
        // Counts pure black pixels as the text's ink.
        for (int i = 0; i < firstPage.length; i++) if ((firstPage[i] & 0xFFFFFF) == 0) ink++;
        assertTrue("the page has text", ink > 500);
    }

    @Test
    public void downShowsTheNextPageAndUpThePreviousOne() {
        toFirstPage();
        // After a page is laid out, targetPosition is where it ends, and that is where DOWN goes.
        int firstEnd = Displayable1.targetPosition;
        Phone.press(Phone.DOWN);
        assertEquals(firstEnd, Displayable1.position);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, Displayable1.position);
        Phone.press(Phone.UP);
        assertEquals("up on the first page stays there", 0, Displayable1.position);
    }

    @Test
    public void holdingDownLeafsFasterToEof() {
        toFirstPage();
        // Ten repeats leaf forward, and leafing lands only on multiples of 128.
        Phone.hold(Phone.DOWN, 10);
        assertTrue(Displayable1.position > 0);
        assertEquals("leafing goes in steps of 128 bytes", 0, Displayable1.position % 128);
        // Sixty more repeats run past the end, to the file size.
        Phone.hold(Phone.DOWN, 60);
        assertEquals("past the end: the EOF page", Displayable1.file.size, Displayable1.position);
        assertEquals(Displayable1.file.size, Displayable1.targetPosition);
    }

    @Test
    public void thePictureInTheTextIsDrawnBetweenTheLines() {
        toFirstPage();
        // This sky colour is not on the first page but is on the second.
        assertFalse(Phone.screenHas(0xCDE6F5));
        Phone.press(Phone.DOWN);
        assertTrue("the sky of res/lighthouse.png", Phone.screenHas(0xCDE6F5));
    }

    @Test
    public void aBookThatIsNotThereOpensNofile() {
        Displayable1.open("resource2:res/nobook");
        Phone.settle();
        assertEquals("resource:res/nofile.txt", Displayable1.fileName);
        assertTrue(Displayable1.file.size > 0);
        // Reopens the bundled book so that later tests read it again.
        Displayable1.open("resource2:res/book");
        Phone.settle();
    }

    /**
     * Loops until the position is 0, pressing UP each time.
     */
    static void toFirstPage() {
        while (Displayable1.position > 0) Phone.press(Phone.UP);
    }
}
