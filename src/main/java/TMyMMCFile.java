/*
 * Keeps each book's bookmark bytes in the record store. The constructor finds the record whose
 * leading UTF name matches and copies the rest into the buffer, and writeByte marks the file
 * dirty. save writes the name and bytes back, adding a record the first time. The static field
 * last lets flush save the file opened most recently.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The phone's own storage: one record a book in the record store, its name and then its bookmark bytes.
public class TMyMMCFile extends TMyFile {
    private static final String STORE = "bookmarks";
    private static TMyMMCFile last;
    private final String name;
    private int recordId;
    private boolean dirty;

    public static boolean isPresent() {
        try {
            // Opening with create true makes a missing store, so false means the store can't be
            // opened at all.
            RecordStore.openRecordStore(STORE, true).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The bookmark record of a book, empty for a new book; null without storage.
    public static TMyFile openBookmark(String name) {
        try {
            // A file opened earlier is no longer reached by flush.
            last = new TMyMMCFile(name);
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    private TMyMMCFile(String name) throws Exception {
        this.name = name;
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (in.readUTF().equals(name)) {
                    // recordId stays 0 when no name matches, and save treats 0 as no record yet.
                    recordId = id;
                    while (in.available() > 0) writeByte(in.readByte());
                    // Filling through writeByte leaves the cursor at the end, so it is put back at
                    // the start.
                    seek(0);
                    break;
                }
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public void writeByte(byte value) {
        super.writeByte(value);
        dirty = true;
    }

    // Writes the record of the bookmark file opened last, if it changed.
    public static void flush() {
        if (last != null) last.save();
    }

    public void close() {
        save();
    }

    private void save() {
        // Nothing is written unless writeByte has run since the last save.
        if (!dirty) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.write(data, 0, size);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The new id is kept, so later saves replace this record instead of adding another.
            if (recordId == 0) recordId = store.addRecord(record, 0, record.length);
            else store.setRecord(recordId, record, 0, record.length);
            store.closeRecordStore();
            // A failed write leaves dirty set, so a later flush or close tries again.
            dirty = false;
        } catch (Exception e) {
        }
    }

    // What the storage and the book hold.
    public static String[] getStatistics() {
        int size = Displayable1.file.size;
        int free = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            free = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception e) {
        }
        String[] lines = new String[4];
        // Pages are 128 bytes counted from 1: position 300 in a 1000-byte book shows 3/8.
        lines[0] = Common.strings[57] + (Displayable1.position / 128 + 1) + "/" + (size / 128 + 1);
        // An empty book shows 100%, so there is no division by zero.
        lines[1] = "Read: " + (size > 0 ? Displayable1.position * 100 / size : 100) + "%";
        lines[2] = "Furthest: " + (Displayable1.savedPosition / 128 + 1);
        // Rounded down to whole kilobytes (5000 shows 4K); 0 when the store can't be opened.
        lines[3] = "Free: " + free / 1024 + "K";
        return lines;
    }
}
