import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The reader on MicroEmulator in the test JVM: starts it, presses its keys, reads its screen.
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

    // Starts MIDlet1 from the test classpath and waits for the first page.
    public static void start(String... options) {
        // Four fixed arguments go in front and the MIDlet name goes last, so options fill the
        // slots between them.
        String[] args = new String[options.length + 5];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "--propertiesjad";
        args[3] = "reader.jad";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "MIDlet1";
        Headless.main(args);
        waitFor("the first page", 10000, new Condition() {
            public boolean holds() {
                return Displayable1.state == 0 && settled();
            }
        });
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static long lastPress;

    // A key pressed and let go, as on the phone; returns when the reader has done with it.
    // Up and down while reading come over half a second apart: closer ones count as a key held down.
    public static void press(int keyCode) {
        // Example: a paging press 200 ms after the last one waits another 400 ms; every press
        // waits at least 150 ms.
        boolean paging = Displayable1.state == 0 && (keyCode == UP || keyCode == DOWN);
        sleep(Math.max(150, paging ? lastPress + 600 - System.currentTimeMillis() : 0));
        lastPress = System.currentTimeMillis();
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    // Holds a key down for the repeats given.
    public static void hold(int keyCode, int repeats) {
        // One repeat every 60 ms while held.
        display().keyPressed(keyCode);
        for (int i = 0; i < repeats; i++) {
            sleep(60);
            display().keyRepeated(keyCode);
        }
        display().keyReleased(keyCode);
        // Set after the release, so the next paging press still comes half a second after the
        // hold.
        lastPress = System.currentTimeMillis();
        settle();
    }

    // Moves to a row of the menu shown and selects it.
    public static void select(int row) {
        // The row counts from the top of the items, not the screen; after 30 presses FIRE is
        // pressed wherever the selection is.
        for (int i = 0; i < 30 && TMenu.selectedRow + TMenu.scrollOffset != row; i++) {
            if (Displayable1.state != 3) throw new AssertionError("not in a menu");
            press(TMenu.selectedRow + TMenu.scrollOffset < row ? DOWN : UP);
        }
        press(FIRE);
    }

    public static void command(int type) {
        Displayable current = display().getCurrent();
        display().commandAction(new Command("", type, 1), current);
        settle();
    }

    public static void settle() {
        // The first pause gives the reader time to take up the key, since settled() may still hold
        // from before it.
        sleep(100);
        waitFor("the reader to settle", 10000, new Condition() {
            public boolean holds() {
                return settled();
            }
        });
        sleep(100);
    }

    static boolean settled() {
        int state = Displayable1.state;
        // pageLoader is null until the reader has started.
        return Displayable1.pendingAction == 0 && Displayable1.pageLoader != null && Displayable1.pageLoader.isIdle()
                && (state == 0 || state == 3 || state == 12);
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // Throws AssertionError, so a hang fails the test and names what it waited for.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static int[] screen() {
        int w = Displayable1.screenWidth, h = Displayable1.screenHeight;
        int[] rgb = new int[w * h];
        // Holding screenLock keeps the image from being drawn on while it is copied.
        synchronized (Common.screenLock) {
            Displayable1.screenImage.getRGB(rgb, 0, w, 0, 0, w, h);
        }
        return rgb;
    }

    public static int pixel(int x, int y) {
        // The mask drops alpha, so pixels compare as plain RGB.
        return screen()[y * Displayable1.screenWidth + x] & 0xFFFFFF;
    }

    public static boolean screenHas(int rgb) {
        int[] pixels = screen();
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) == rgb) return true;
        return false;
    }

    // The message box of Common.showMessage: its black top edge across the middle of the screen.
    public static boolean messageShown() {
        int y = (Displayable1.screenHeight - Common.dialogLineHeight) / 2;
        int x = (Displayable1.screenWidth - Common.dialogWidth) / 2;
        // The box counts as shown only if every pixel along its top edge is black.
        for (int i = 0; i < Common.dialogWidth; i++)
            if (pixel(x + i, y) != 0) return false;
        return true;
    }
}
