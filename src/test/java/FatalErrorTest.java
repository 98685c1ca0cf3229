/*
 * Takes the book away from the running reader, so the next key fails in the worker. Then it checks
 * the fatal error alert, with the exception's class name at the head of its text, and that
 * dismissing the alert ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FatalErrorTest {
    @Test
    public void aFatalErrorInTheWorkerShowsTheAlertAndDismissingItEndsTheMIDlet() {
        Phone.start();
        // With file null, the worker's next step throws the NullPointerException the alert
        // reports.
        Displayable1.file = null;
        Phone.sleep(600);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitFor("the alert", 5000, new Phone.Condition() {
            public boolean holds() {
                // state 14 comes once the worker has armed the quit that dismissing the alert sets off
                return Phone.display().getCurrent() instanceof Alert && Displayable1.state == 14;
            }
        });
        Alert alert = (Alert) Phone.display().getCurrent();
        assertEquals("Fatal error", alert.getTitle());
        assertTrue(alert.getString().startsWith("java.lang.NullPointerException"));
        Phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
        Phone.waitFor("the MIDlet to end", 5000, new Phone.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof MIDlet1);
            }
        });
    }
}
