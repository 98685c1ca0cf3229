/*
 * These tests drive one running reader through Phone: they press keys, fill its text forms and
 * send commands, then read the static fields of Displayable1 and TMenu to check where the reader
 * went. The reader is started once for the class, so each test begins from whatever state the one
 * before left it in. `book` holds the bundled book's text, and the search expectations are
 * computed from it with indexOf. A page number is the byte position divided by 128, plus one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// Issue 'Navigation: go to page, search, bookmarks, statistics'.
public class NavigationTest {
    /**
     * Lower-cased once, so that indexOf finds the same offsets as the reader's case-ignoring
     * search.
     */
    static String book;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        TMyFile file = TMyFile.open("resource2:res/book");
        byte[] bytes = new byte[file.size];
        file.read(bytes, 0, file.size);
        // ISO-8859-1 maps each byte to exactly one char, so an index into this string equals a
        // byte position in the file, which is what Displayable1.position holds.
        book = new String(bytes, "ISO-8859-1").toLowerCase();
    }

    /**
     * Polls for up to 3 seconds until a TextBox is the current screen, and fails with a timeout
     * otherwise.
     */
    static TextBox form() {
        Phone.waitFor("the input form", 3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.display().getCurrent() instanceof TextBox;
            }
        });
        return (TextBox) Phone.display().getCurrent();
    }

    /**
     * Phone.command sends OK and then waits for the reader to settle, so callers can check the
     * result right away.
     */
    static void enter(String text) {
        form().setString(text);
        Phone.command(Command.OK);
    }

    @Test
    public void goToPageShowsThePageEntered() {
        Phone.press(Canvas.KEY_POUND);
        // The form opens already filled with the current page number, so position 0 shows "1".
        assertEquals(String.valueOf(Displayable1.position / 128 + 1), form().getString());
        enter("3");
        assertEquals(0, Displayable1.state);
        // Page 3 starts at byte (3 - 1) * 128 = 256.
        assertEquals(256, Displayable1.position);
    }

    @Test
    public void goToPageWithNothingZeroOrPastTheEnd() {
        Phone.press(Canvas.KEY_POUND);
        enter("");
        assertEquals("nothing entered: back in the menu", 3, Displayable1.state);
        // FIRE in the menu brings the form back, and enter below waits for it.
        Phone.press(Phone.FIRE);
        enter("0");
        // An entry of 0 lands on the start of the book rather than before it.
        assertEquals(0, Displayable1.position);
        Phone.press(Canvas.KEY_POUND);
        enter("999");
        // 999 pages is past any page of the book, so the position is clamped to the file size.
        assertEquals("past the end: the EOF page", Displayable1.file.size, Displayable1.position);
        Phone.press(Canvas.KEY_POUND);
        Phone.command(Command.BACK);
        assertEquals(3, Displayable1.state);
        Phone.press(Phone.FIRE);
        // Puts the reader back on the first page for the tests that follow.
        enter("1");
    }

    @Test
    public void searchFindsTheTextIgnoringCaseThenTheNextMatch() {
        Phone.press(Canvas.KEY_STAR);
        assertEquals(Common.strings[56], form().getTitle());
        // Entered in upper case, yet expected at the lower-case offset.
        enter("MAUD");
        int first = book.indexOf("maud");
        assertEquals(first, Displayable1.position);
        // A second star searches on from the last match, so it finds the next occurrence.
        Phone.press(Canvas.KEY_STAR);
        int second = book.indexOf("maud", first + 1);
        assertEquals(second, Displayable1.position);
        // LEFT opens the menu, and the two UPs move to the row whose text is string 22.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(Common.strings[22], TMenu.items[TMenu.selectedRow]);
        Phone.press(Phone.FIRE);
        assertEquals(book.indexOf("maud", second + 1), Displayable1.position);
    }

    @Test
    public void textThatIsNotInTheBookLeavesTheReaderWhereItWas() {
        // Kept so the test can show that a failed search leaves the position unchanged.
        int position = Displayable1.position;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        form().setString("zebra");
        // Sends OK straight to commandAction, without the settle that Phone.command adds, so the
        // wait below can catch the message box while it is on screen.
        Phone.display().commandAction(new Command("", Command.OK, 1), form());
        Phone.waitFor("string 60", 3000, new Phone.Condition() {
            public boolean holds() {
                return Phone.messageShown();
            }
        });
        Phone.settle();
        assertEquals(0, Displayable1.state);
        assertEquals(position, Displayable1.position);
    }

    @Test
    public void cancelOnABookmarkStoresThePageAndSelectGoesThere() {
        Phone.press(Canvas.KEY_POUND);
        // Page 5 starts at byte 512.
        enter("5");
        int position = Displayable1.position;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // This LEFT on the bookmark row is the cancel in the test's name, and it stores the
        // current position in slot 0.
        Phone.press(Phone.LEFT);
        assertEquals(position, Displayable1.slots[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The two DOWNs page away, so that going to the bookmark afterwards is a real move.
        assertTrue(Displayable1.position != position);
        Phone.press(Phone.LEFT);
        // Once slot 0 holds a page, menu row 2 reads string 21 followed by "1*".
        assertEquals(Common.strings[21] + "1*", TMenu.items[2]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Displayable1.state);
        assertEquals(position, Displayable1.position);
    }

    @Test
    public void statisticsShowThePageAndAnyKeyReturns() {
        int position = Displayable1.position;
        // The 0 key opens the statistics screen, which is state 12.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(12, Displayable1.state);
        // The first statistics line is string 57, then the current page over the last page. For
        // example, position 512 in a 1000-byte file gives 512/128+1 = 5 and 1000/128+1 = 8, so
        // "5/8".
        assertEquals(Common.strings[57] + (position / 128 + 1) + "/" + (Displayable1.file.size / 128 + 1), Common.statistics[0]);
        assertEquals(4, Common.statistics.length);
        // Any key leaves the statistics screen; this DOWN does not page.
        Phone.press(Phone.DOWN);
        assertEquals(0, Displayable1.state);
        assertEquals(position, Displayable1.position);
    }
}
