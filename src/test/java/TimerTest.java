/*
 * Sets the reading timer from the settings menu, then moves its start back by ten minutes so that
 * it runs out, and waits for MIDlet1 to stop being the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TimerTest {
    @Test
    public void theTimerEndsTheReadingWhenItRunsOut() {
        Phone.start();
        MenuTest.settings();
        Phone.select(7);
        // Selecting settings row 7 makes it show string 18 followed by "10".
        assertEquals(Common.strings[18] + "10", TMenu.items[7]);
        MenuTest.backToPage();
        Phone.sleep(1000);
        // A second later, the reader is still running.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
        // 10 * 60000 ms is ten minutes, so the timer counts as run out.
        Displayable1.timerStart -= 10 * 60000L;
        Phone.waitFor("the MIDlet to end", 3000, new Phone.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
            }
        });
    }
}
