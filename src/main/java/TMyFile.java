/*
 * Holds a file's bytes in one growable array with a single cursor that every read and write moves.
 * Subclasses fill it through writeByte and then seek(0), and books are stepped through with
 * readNext or readPrevious. Only the first size bytes count; data may be longer.
 */
import java.io.EOFException;
import java.io.IOException;

// A file held in memory: books are read a byte at a time either way, bookmarks as bytes and ints.
public class TMyFile {
    public int size;
    protected byte[] data = new byte[0];
    private int pos;
    private boolean cancelled;

    // resource:res/NAME and resource2:res/NAME are in the JAR.
    public static TMyFile open(String name) throws IOException {
        return new TMyResourceFile(name);
    }

    public static String getName(String name) {
        // Keeps what follows the last slash, backslash or colon, so resource:res/help.txt gives
        // help.txt; with none of them, -1 keeps the whole name.
        int i = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
        return name.substring(i + 1);
    }

    // A seek ends a cancel.
    public void seek(int position) {
        // Clamped to 0..size, so seek(-5) lands at 0.
        pos = position < 0 ? 0 : position > size ? size : position;
        cancelled = false;
    }

    public int position() {
        return pos;
    }

    public boolean atEnd() {
        return cancelled || pos >= size;
    }

    public int read(byte[] buffer, int offset, int length) {
        if (cancelled) return 0;
        // Cut short at the end: with size 10 and pos 8, asking for 5 copies 2.
        if (length > size - pos) length = size - pos;
        System.arraycopy(data, pos, buffer, offset, length);
        pos += length;
        return length;
    }

    public boolean readNext(byte[] buffer, int index) {
        if (cancelled || pos >= size) return false;
        buffer[index] = data[pos++];
        return true;
    }

    public boolean readPrevious(byte[] buffer, int index) {
        if (cancelled || pos <= 0) return false;
        buffer[index] = data[--pos];
        return true;
    }

    // Reads fail from now until the next seek.
    public void cancel() {
        cancelled = true;
    }

    public void close() {
        data = new byte[0];
        size = 0;
        pos = 0;
    }

    public byte readByte() throws IOException {
        if (pos >= size) throw new EOFException();
        return data[pos++];
    }

    public int readInt() throws IOException {
        // Big-endian, as writeInt writes; Java evaluates the reads left to right.
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | (readByte() & 0xFF);
    }

    public void writeByte(byte value) {
        if (pos == data.length) {
            // Grows to double plus 32: an empty array becomes 32 bytes, then 96, then 224.
            byte[] bigger = new byte[data.length * 2 + 32];
            System.arraycopy(data, 0, bigger, 0, data.length);
            data = bigger;
        }
        data[pos++] = value;
        // Writing inside the data overwrites without shrinking size.
        if (pos > size) size = pos;
    }

    public void writeInt(int value) {
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }
}
