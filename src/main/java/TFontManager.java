// The page fonts: res/NAME0.fnt to res/NAME3.fnt for the four sizes.
public class TFontManager {
    public static int fontCount = 2;
    public static String[] fontFiles = { "sans", "serif" };
    /**
     * Ids, files and canInvert pair up by index; fontCount must not exceed their lengths.
     */
    public static int[] fontIds = { 5, 1 };
    public static boolean[] canInvert = { true, false };
    public static boolean warningPending;
    private static TMyFont menuFont;

    public static final void setMenuFont(TMyFont font) {
        menuFont = font;
    }

    // The index of a font id; the first font for an id not in the list.
    public static final int findFont(int id) {
        for (int i = 0; i < fontCount; i++)
            if (fontIds[i] == id) return i;
        // An unknown id falls back to index 0, the first font.
        return 0;
    }

    // A page font in the colours set; the menu font, with a warning, when it can't be loaded.
    public static final TMyFont loadFont(int index, byte style, byte size) {
        boolean inverted = Displayable1.inverted;
        try {
            // Index 0 at size 2 opens "resource:res/sans2.fnt". Inverted, the text takes the
            // background colour.
            TMyFont font = new TMyPngFont("resource:res/" + fontFiles[index] + size + ".fnt", style, inverted,
                    inverted ? Displayable1.backgroundColor : Displayable1.foregroundColor, Displayable1.sharpFont);
            // Only mode 0 fonts take the page's paper; the others keep the paper from the file.
            if (font.backgroundMode == 0)
                font.backgroundColor = hxshared.palette[inverted ? Displayable1.foregroundColor : Displayable1.backgroundColor];
            font.fontId = fontIds[index];
            font.fontSize = size;
            return font;
        } catch (Exception e) {
            // Only a flag is set here; the page is laid out with the menu font in the meantime.
            warningPending = true;
            return menuFont;
        }
    }
}
