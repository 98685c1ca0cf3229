/*
 * Runs the reader to Exit, then starts it in a second emulator run and checks that the page
 * position and bookmark slot 0 come back. The first run moves through the book, checks that slot 0
 * holds the recorded position, picks Exit in the menu and waits for the MIDlet to end. The second
 * run loads the MIDlet's classes anew and reads its state by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Resume after Exit, and a fatal error ending the MIDlet: each needs a reader of its own.
public class ExitTest {
    @Test
    public void afterExitTheNextStartOpensAtTheSamePageWithItsBookmarks() throws Exception {
        Phone.start("--rms", "file");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        int position = Displayable1.position;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals(position, Displayable1.slots[0]);
        for (int i = 0; i < 3; i++) Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
        assertEquals("Exit", TMenu.items[TMenu.selectedRow]);
        Phone.sleep(600);
        // The Exit key goes straight to the display after a pause, and the test then waits for the
        // MIDlet to end.
        Phone.display().keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, new Phone.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
            }
        });

        // The next start: a new class loader gives the MIDlet fresh classes, as a phone does.
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "relaxed",
                "--propertiesjad", "reader.jad", "-cp", "target/classes", "MIDlet1" });
        final Class reader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("Displayable1");
        // The separate Displayable1 class holds its own statics, so the values read below come
        // from the restarted reader and not from the first run.
        assertNotSame(Displayable1.class, reader);
        Phone.waitFor("the first page", 10000, new Phone.Condition() {
            public boolean holds() {
                try {
                    return reader.getField("state").getInt(null) == 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(position, reader.getField("position").getInt(null));
        assertEquals(position, ((int[]) reader.getField("slots").get(null))[0]);
    }
}
