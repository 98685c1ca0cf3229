// A wake-up signal between threads: waitFor returns when signalled, or after the time given.
public class TEvent {
    private boolean signalled = false;

    public final synchronized void signal() {
        signalled = true;
        notify();
    }

    public final synchronized void waitFor(long ms) {
        if (!signalled) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
        signalled = false;
    }
}
