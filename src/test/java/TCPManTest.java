/*
 * Checks that TCPMan.decode turns a byte range into one char per byte, forwards or reversed, and
 * lower-cases it when its first argument is 1, and that normalize lower-cases a string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TCPManTest {
    @Test
    public void decodeGivesOneCharacterAByteForwardOrReversed() {
        byte[] bytes = { 'x', 'M', 'a', 'u', 'd', (byte) 0xC9 };
        TCPMan converter = new TCPMan();
        // Offset 1 and length 5 skip the 'x', and byte 0xC9 decodes to U+00C9.
        assertEquals("Maud\u00C9", converter.decode(0, false, (byte) 0, bytes, 1, 5, false));
        assertEquals("\u00C9duaM", converter.decode(0, false, (byte) 0, bytes, 1, 5, true));
        assertEquals("search text is normalized", "maud\u00E9", converter.decode(1, false, (byte) 0, bytes, 1, 5, false));
    }

    @Test
    public void normalizeIgnoresCaseAndKeepsTheLength() {
        // Both strings are 9 chars long.
        assertEquals("the tooth", new TCPMan().normalize("The TOOTH"));
    }
}
