/*
 * Shared helpers: the 16-colour palette that the colour settings index, key matching by name, and
 * small wrappers for properties, sleeping, images, filling and turning font byte codes into
 * strings. In isKey the key tables meet: a named key is found by its row in three parallel arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class hxshared {
    /**
     * The colour settings are indices here: foregroundColor 0 is black, and backgroundColor 15 and
     * paperColor 15 are white.
     */
    public static final int[] palette = {
        0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xC0C0C0,
        0x808080, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF
    };

    // The keys: a navigation key gives its game action; the digit beside it gives it in the menus only,
    // where the digits have no other use.
    private static final String[] keyNames = { "UP", "DOWN", "SELECT", "CANCEL", "STATISTICS", "GOTO",
        "SEARCH", "SLIDESHOW1", "SLIDESHOW2", "SLIDESHOW3", "DELAYPAGE", "SPECIALACTION" };
    private static final int[] keyCodes = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM4,
        Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
        Canvas.KEY_NUM6, Canvas.KEY_NUM7 };
    private static final int[] gameActions = { Canvas.UP, Canvas.DOWN, Canvas.FIRE, Canvas.LEFT, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static final void gc() {
        System.gc();
    }

    public static final String getProperty(String name) {
        String value = MIDlet1.instance.getAppProperty(name);
        return value == null ? "" : value;
    }

    /**
     * Only the first row with the name decides. A game action counts when presscodes are on or the
     * key code is negative, which no digit key's code is. The digit counts when presscodes are on
     * or the key has no game action. So UP with KEY_NUM2 and game action UP is true with
     * presscodes and false without, while GOTO matches KEY_POUND either way. An unknown name gives
     * false.
     */
    public static final boolean isKey(String name, int keyCode, int gameAction, boolean usePresscodes) {
        for (int i = 0; i < keyNames.length; i++) {
            if (!keyNames[i].equals(name)) continue;
            if (gameActions[i] != 0 && gameAction == gameActions[i] && (usePresscodes || keyCode < 0)) return true;
            return keyCode == keyCodes[i] && (usePresscodes || gameActions[i] == 0);
        }
        return false;
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static final int pageWidth(int width) {
        return width;
    }

    // resource:res/NAME, or null when there is no such picture
    public static final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name.substring(name.indexOf(':') + 1));
        } catch (Exception e) {
            return null;
        }
    }

    public static final void fillBackground(Image image, Graphics g, int rgb) {
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        g.setColor(rgb);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    // Font byte codes, one character each.
    public static final String charsToString(byte[] chars, int offset, int length) {
        StringBuffer text = new StringBuffer(length);
        for (int i = offset; i < offset + length; i++) text.append((char) (chars[i] & 0xFF));
        return text.toString();
    }
}
