/*
 * Draws the status bar into the screen image and keeps its clock current. setInfo paints the bar
 * in the status colour, with the page and page count at the left and the time at the right, and
 * records the minute it showed. update redraws the bar under screenLock only once that minute has
 * passed.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

// The bar at the top or bottom of the page: the page of pages and the time.
public class TStatusBar {
    public static int height;
    private static long shownMinute;

    public static final String modeLabel() {
        String[] modes = { Common.strings[89], "TOP", "BOTTOM" };
        return "STATUS:" + modes[Displayable1.statusBarMode];
    }

    public static final void setInfo(Graphics g) {
        if (Displayable1.statusBarMode == 0) return;
        int y = Displayable1.statusBarMode == 1 ? 0 : Displayable1.screenHeight - height;
        g.setClip(0, y, Displayable1.screenWidth, height);
        g.setColor(hxshared.palette[Displayable1.statusColor]);
        g.fillRect(0, y, Displayable1.screenWidth, height);
        y += (height - TMenu.menuFont.height) / 2;
        // Pages are 128-byte steps of the file, so position 300 in a file of 1000 bytes shows 3/8.
        TMenu.menuFont.drawString(g, 1, y,
                (Displayable1.position / 128 + 1) + "/" + (Displayable1.file.size / 128 + 1));
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.MINUTE);
        String time = now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
        TMenu.menuFont.drawString(g, Displayable1.screenWidth - 1 - TMenu.menuFont.stringWidth(time), y, time);
        shownMinute = System.currentTimeMillis() / 60000L;
    }

    // Idle loop: the time on the page is kept current; when the timer runs out the reader ends.
    public static final void update() {
        // The product is taken in long, so a large minute count can't overflow int. The timer is
        // cleared before exit, so it fires once.
        if (Displayable1.timerMinutes != 0
                && System.currentTimeMillis() - Displayable1.timerStart >= Displayable1.timerMinutes * 60000L) {
            Displayable1.timerMinutes = 0;
            Displayable1.exit();
            return;
        }
        if (Displayable1.statusBarMode == 0 || System.currentTimeMillis() / 60000L == shownMinute) return;
        synchronized (Common.screenLock) {
            setInfo(Displayable1.screenGraphics);
        }
        Common.repaintArea(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
    }
}
