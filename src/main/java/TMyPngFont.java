import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A .fnt file: height, code page, background mode, paper colour (int), the widths of the 256 byte codes,
// then a PNG of the glyphs side by side in code order: black with alpha (mode 0) or gray on white.
public class TMyPngFont extends TMyFont {
    private final int[] widths = new int[256];
    private final int[] offsets = new int[256];
    private final Image glyphs;
    private final int bold;

    // style 1: bold; color: palette index of the text; sharp: no half tones.
    public TMyPngFont(String fileName, byte style, boolean inverted, byte color, boolean sharp) throws Exception {
        TMyFile file = TMyFile.open(fileName);
        // The & 0xFF reads the height as 0 to 255.
        height = file.readByte() & 0xFF;
        codePage = file.readByte();
        backgroundMode = file.readByte();
        backgroundColor = file.readInt();
        byte[] bytes = new byte[256];
        file.read(bytes, 0, 256);
        // Offsets are running sums of the widths: widths 3, 5, 4 give offsets 0, 3, 8.
        for (int i = 0, x = 0; i < 256; i++) {
            offsets[i] = x;
            widths[i] = bytes[i] & 0xFF;
            x += widths[i];
        }
        // The rest of the file is the PNG strip.
        bytes = new byte[file.size - file.position()];
        file.read(bytes, 0, bytes.length);
        file.close();
        Image strip = Image.createImage(bytes, 0, bytes.length);
        this.inverted = inverted;
        fontStyle = style;
        sharpFont = sharp;
        // Bold draws each glyph twice, the second 1 pixel to the right, so a drawn glyph is 1
        // pixel wider.
        bold = style != 0 ? 1 : 0;
        // A mode 0 font takes the palette colour; any other mode draws in black.
        textColor = backgroundMode == 0 ? hxshared.palette[color] : 0;
        int width = strip.getWidth();
        int[] rgb = new int[width * height];
        // Only the top height rows of the strip are read.
        strip.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // In mode 0 the alpha is the ink. Otherwise darker gray means more ink: gray 0x40
            // gives 191.
            int ink = backgroundMode == 0 ? rgb[i] >>> 24 : 255 - (rgb[i] & 0xFF);
            // Sharp keeps only full or no ink; 128 and up counts as full.
            if (sharp) ink = ink < 128 ? 0 : 255;
            // The ink becomes the alpha over the text colour, so the paper shows through where
            // there is no ink.
            rgb[i] = ink << 24 | textColor;
        }
        glyphs = Image.createRGBImage(rgb, width, height, true);
    }

    public int charWidth(byte c) {
        int width = widths[c & 0xFF];
        // A byte with no glyph takes no room, even in bold.
        return width == 0 ? 0 : width + bold;
    }

    protected void drawChar(Graphics g, int x, int y, byte c) {
        int width = widths[c & 0xFF];
        if (width == 0) return;
        g.drawRegion(glyphs, offsets[c & 0xFF], 0, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        if (bold != 0)
            g.drawRegion(glyphs, offsets[c & 0xFF], 0, width, height, Sprite.TRANS_NONE, x + 1, y, Graphics.TOP | Graphics.LEFT);
    }
}
