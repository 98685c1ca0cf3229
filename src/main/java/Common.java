import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Common {
    public static String[] strings;
    public static int phase;
    public static int dialogWidth;
    public static int dialogLineHeight;
    public static boolean colorScreen;
    public static String[] statistics;
    public static final Object screenLock = new Object();
    private static Image underMessage;

    /**
     * The whole height is usable: nothing is taken off here.
     */
    public static final int usableHeight(int height) {
        return height;
    }

    // Starting values of the settings, before the page loader is made.
    public static final void prepare() {
        // The default book; picking the first main-menu item brings this name back.
        Displayable1.fileName = "resource2:res/book";
        Displayable1.fontId = 1;
        Displayable1.slideDelays[0] = 300;
        Displayable1.slideDelays[1] = 600;
        Displayable1.slideDelays[2] = 1000;
        // Colours are indices into hxshared.palette (0 to 15): black text, white background and
        // paper, and a 0xC0C0C0 status bar.
        Displayable1.foregroundColor = 0;
        Displayable1.backgroundColor = 15;
        Displayable1.paperColor = 15;
        Displayable1.statusColor = 7;
        // 2 puts the status bar at the bottom, 1 at the top, and 0 hides it; TStatusBar.modeLabel
        // indexes by this value.
        Displayable1.statusBarMode = 2;
        Displayable1.justify = true;
        Displayable1.hyphenation = true;
        Displayable1.joinHyphenated = true;
        Displayable1.joinLines = true;
        Displayable1.collapseSpaces = true;
        Displayable1.scrollBar = true;
        Displayable1.outerPadding = true;
    }

    // A box in the middle of the screen with one line of text; the strip of the screen under it is kept.
    public static final void showMessage(String text) {
        // Four pixels of padding on each side, but never narrower than dialogWidth.
        int width = TMenu.menuFont.stringWidth(text) + 8;
        if (width < dialogWidth) width = dialogWidth;
        int x = (Displayable1.screenWidth - width) / 2;
        int y = (Displayable1.screenHeight - dialogLineHeight) / 2;
        synchronized (screenLock) {
            // Saved only once, so a second message shown over the first doesn't save the first box
            // as the background.
            if (underMessage == null) {
                underMessage = Image.createImage(Displayable1.screenWidth, dialogLineHeight);
                // Shifting up by y lands screen rows y to y + dialogLineHeight at row 0. The full
                // width is kept, so a box of any width is covered.
                underMessage.getGraphics().drawImage(Displayable1.screenImage, 0, -y, Graphics.TOP | Graphics.LEFT);
            }
            drawBox(x, y, width, dialogLineHeight);
            TMenu.menuFont.drawString(Displayable1.screenGraphics, x + (width - TMenu.menuFont.stringWidth(text)) / 2,
                    y + (dialogLineHeight - TMenu.menuFont.height) / 2, text);
        }
        // The repaint is requested after the lock is released.
        flushScreen();
    }

    // Puts back what the message covered.
    public static final void clearMessage() {
        synchronized (screenLock) {
            // With nothing saved there is nothing to put back, so a second call does nothing.
            if (underMessage == null) return;
            Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            // The same y that showMessage worked out for the strip.
            Displayable1.screenGraphics.drawImage(underMessage, 0, (Displayable1.screenHeight - dialogLineHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
            // Dropped, so the next message saves the screen as it is then.
            underMessage = null;
        }
        flushScreen();
    }

    public static final void setMessageVisible(boolean visible) {
        // Showing does nothing here; a message appears only through showMessage.
        if (!visible) clearMessage();
    }

    // Keeps the backlight at the level set in the menu.
    public static final void setLightEnabled(boolean on) {
        // Level 1 gives 20, so level 5 gives 100.
        if (on && TLightController.getInstance().isSupported())
            TLightController.getInstance().setLevel(Displayable1.lightLevel * 20);
    }

    // A small mark in the corner of the screen while a book is opened.
    public static final void setLoading(boolean loading) {
        // Clearing does nothing; the mark stays until a page is drawn over it.
        if (!loading) return;
        synchronized (screenLock) {
            Graphics g = Displayable1.screenGraphics;
            g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            g.setGrayScale(0);
            // A 4 by 4 square, 2 pixels in from the top and right edges.
            g.fillRect(Displayable1.screenWidth - 6, 2, 4, 4);
        }
        flushScreen();
    }

    public static final void refresh() {
        flushScreen();
    }

    public static final void drawPage(int x, int y, Image page) {
        synchronized (screenLock) {
            Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
            Displayable1.screenGraphics.drawImage(page, x, y, Graphics.TOP | Graphics.LEFT);
            // A new page covers any message. The saved strip is dropped so clearMessage can't
            // paint the old screen back over the page.
            underMessage = null;
        }
        flushScreen();
    }

    public static final void flushScreen() {
        MIDlet1.canvas.repaint();
    }

    public static final void repaintArea(int x, int y, int width, int height) {
        MIDlet1.canvas.repaint(x, y, width, height);
    }

    // Before a file is opened: nothing of the last book stays on show.
    public static final void reset() {
        statistics = null;
        synchronized (screenLock) {
            underMessage = null;
        }
    }

    public static final void drawStatistics() {
        if (statistics == null) return;
        // One line per entry plus 2 pixels above and below; 4 lines of 12 give 52.
        int height = statistics.length * dialogLineHeight + 4;
        int width = dialogWidth;
        // The widest line plus 8, but never narrower than dialogWidth.
        for (int i = 0; i < statistics.length; i++)
            if (TMenu.menuFont.stringWidth(statistics[i]) + 8 > width) width = TMenu.menuFont.stringWidth(statistics[i]) + 8;
        int x = (Displayable1.screenWidth - width) / 2;
        int y = (Displayable1.screenHeight - height) / 2;
        // This only draws on the screen image; the canvas is not repainted here.
        synchronized (screenLock) {
            drawBox(x, y, width, height);
            for (int i = 0; i < statistics.length; i++)
                TMenu.menuFont.drawString(Displayable1.screenGraphics, x + 4, y + 2 + i * dialogLineHeight, statistics[i]);
        }
    }

    // A white box with a black edge on the screen image; the caller holds screenLock.
    private static void drawBox(int x, int y, int width, int height) {
        Graphics g = Displayable1.screenGraphics;
        g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        g.setGrayScale(255);
        g.fillRect(x, y, width, height);
        g.setGrayScale(0);
        // One less than the size, so the edge lies inside the filled area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static final int lightGray() {
        return 192;
    }

    public static final int darkGray() {
        return 96;
    }

    public static final String withFlag(String label, boolean flag) {
        // Off shows strings[89], the same word the status bar uses for mode 0.
        return label + " " + (flag ? "on" : strings[89]);
    }

    private static final String[] timingModes = { "PAGE", "SCROLL", "LINES" };

    public static final String timingModeLabel() {
        // slideKind must be 0 to 2.
        return "MODE:" + timingModes[Displayable1.slideKind];
    }

    // After a menu key: when the menu has handed the reader on (to a page, a file, a search),
    // the worker starts that task from its first step.
    public static final void finishInput() {
        // State 3 is the menu; while the reader stays there, no task is started.
        if (Displayable1.state == 3) return;
        // The task starts from step 0, and the signal wakes the worker.
        Displayable1.subState = 0;
        Displayable1.events.signal();
    }
}
