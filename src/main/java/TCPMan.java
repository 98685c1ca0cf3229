// Turns the bytes of a book into text.
public class TCPMan {
    // The maps of the fonts whose codePage is above 0: entry n is the character of byte 128 + n.
    // The bundled fonts are ISO 8859-1 (codePage 0) and need none.
    public static byte[][] tables = new byte[0][];

    // mode 1: text to search in, normalized; reverse: the bytes were read backwards.
    public final String decode(int mode, boolean unused, byte codePage, byte[] bytes, int offset, int length, boolean reverse) {
        StringBuffer text = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            int c = bytes[offset + (reverse ? length - 1 - i : i)] & 0xFF;
            if (c >= 128 && codePage > 0) c = tables[codePage - 1][c - 128] & 0xFF;
            text.append((char) c);
        }
        return mode == 1 ? normalize(text.toString()) : text.toString();
    }

    // One character for one: searches ignore case.
    public final String normalize(String text) {
        return text.toLowerCase();
    }
}
