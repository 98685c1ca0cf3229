/*
 * Checks the in-memory TMyFile: byte reads forwards and backwards, seek clamped to the file,
 * cancel, reading back a byte and two ints, and opening resources, where a missing one throws
 * IOException.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TMyFileTest {
    static TMyFile file(String text) {
        TMyFile file = new TMyFile();
        for (int i = 0; i < text.length(); i++) file.writeByte((byte) text.charAt(i));
        return file;
    }

    @Test
    public void readsForwardAndBackwardByteByByteWithinTheFile() {
        TMyFile file = file("abc");
        byte[] buffer = new byte[3];
        file.seek(1);
        // From position 1, this reads 'b', then 'c', and the third read fails at position 3.
        assertTrue(file.readNext(buffer, 0));
        assertTrue(file.readNext(buffer, 1));
        assertFalse("at the end", file.readNext(buffer, 2));
        assertEquals(3, file.position());
        // Reads the byte before the position, which is 'c'.
        assertTrue(file.readPrevious(buffer, 0));
        assertEquals('c', buffer[0]);
        file.seek(0);
        assertFalse("at the start", file.readPrevious(buffer, 0));
    }

    @Test
    public void seekStaysWithinTheFileAndEndsACancel() {
        TMyFile file = file("abc");
        // Seeks are clamped: -5 goes to 0 and 9 goes to the size, 3.
        file.seek(-5);
        assertEquals(0, file.position());
        file.seek(9);
        assertEquals(3, file.position());
        file.seek(0);
        // After cancel, the file reports its end and reads return 0 until the next seek.
        file.cancel();
        assertTrue(file.atEnd());
        assertEquals(0, file.read(new byte[3], 0, 3));
        file.seek(1);
        // From position 1, two bytes are left.
        assertEquals(2, file.read(new byte[3], 0, 3));
    }

    @Test
    public void intsAreWrittenAndReadBack() throws Exception {
        TMyFile file = new TMyFile();
        file.writeByte((byte) 50);
        file.writeInt(-2);
        file.writeInt(123456);
        file.seek(0);
        assertEquals(50, file.readByte());
        assertEquals(-2, file.readInt());
        assertEquals(123456, file.readInt());
        try {
            // Reading past the last int throws IOException.
            file.readByte();
            fail("read past the end");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void resourcesOpenAndAMissingOneFails() throws Exception {
        // Both schemes open a book of the same size.
        assertEquals(TMyFile.open("resource2:res/book").size, TMyFile.open("resource:res/book").size);
        assertTrue(TMyResourceFile.isResource("resource:res/rmhelp.txt"));
        assertFalse(TMyResourceFile.isResource("resource2:res/book"));
        // getName keeps only what follows the last '/'.
        assertEquals("book", TMyFile.getName("resource2:res/book"));
        try {
            TMyFile.open("resource2:res/nobook");
            fail("no such book");
        } catch (java.io.IOException expected) {
        }
    }
}
