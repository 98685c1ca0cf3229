import javax.microedition.lcdui.Graphics;

// A font of glyphs for byte codes, and the settings it was made with.
public abstract class TMyFont {
    public int height;
    public byte codePage;
    // 0: the glyphs take the text colour over the page's colours; else the font has its own ink and paper
    public int backgroundMode;
    public int backgroundColor;
    public int textColor;
    public int fontId;
    public byte fontSize;
    public byte fontStyle;
    public boolean inverted;
    public boolean sharpFont;

    public abstract int charWidth(byte c);

    protected abstract void drawChar(Graphics g, int x, int y, byte c);

    public final int stringWidth(byte[] text, int length) {
        int width = 0;
        // Only the first length bytes count, whatever the array's size.
        for (int i = 0; i < length; i++) width += charWidth(text[i]);
        return width;
    }

    public final int stringWidth(String text) {
        int width = 0;
        // The cast keeps the low 8 bits, the byte that charsToString turned into this character.
        for (int i = 0; i < text.length(); i++) width += charWidth((byte) text.charAt(i));
        return width;
    }

    public final void drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); i++) {
            drawChar(g, x, y, (byte) text.charAt(i));
            x += charWidth((byte) text.charAt(i));
        }
    }

    // reversed: the bytes were read backwards; rightToLeft: the first character stands at the right.
    public final void drawBytes(Graphics g, int x, int y, byte[] text, int offset, int length, boolean reversed, boolean rightToLeft) {
        // Backwards when exactly one flag is set; with both set, the two reversals cancel out.
        boolean backwards = reversed != rightToLeft;
        for (int i = 0; i < length; i++) {
            // Backwards, i = 0 takes the last byte, text[offset + length - 1].
            byte c = text[offset + (backwards ? length - 1 - i : i)];
            drawChar(g, x, y, c);
            x += charWidth(c);
        }
    }
}
