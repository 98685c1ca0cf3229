/*
 * Checks TEvent: a signal given before waitFor is kept and ends the next wait at once, but only
 * once; a signal from another thread ends a wait that is already running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TEventTest {
    @Test
    public void aSignalBeforeTheWaitIsKeptAndUsedOnce() {
        TEvent event = new TEvent();
        event.signal();
        long start = System.currentTimeMillis();
        event.waitFor(2000);
        // The earlier signal lets the 2-second wait return at once.
        assertTrue(System.currentTimeMillis() - start < 1000);
        start = System.currentTimeMillis();
        event.waitFor(200);
        // With the signal already used, this wait runs out, and 150 allows for timer slack.
        assertTrue("no signal: the time runs out", System.currentTimeMillis() - start >= 150);
    }

    @Test
    public void aSignalWakesAWaitingThread() throws Exception {
        final TEvent event = new TEvent();
        long start = System.currentTimeMillis();
        new Thread() {
            public void run() {
                // Signals after 100 ms, while the main thread is waiting.
                Phone.sleep(100);
                event.signal();
            }
        }.start();
        event.waitFor(5000);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
