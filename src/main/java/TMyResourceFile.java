import java.io.IOException;
import java.io.InputStream;

// A file in the JAR, named resource:PATH or resource2:PATH.
public class TMyResourceFile extends TMyFile {

    // The reader's own texts (help, no file), not books of the reader's choice.
    public static boolean isResource(String name) {
        return name.startsWith("resource:");
    }

    TMyResourceFile(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream("/" + name.substring(name.indexOf(':') + 1));
        if (in == null) throw new IOException("No file " + name);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) > 0)
            for (int i = 0; i < n; i++) writeByte(buffer[i]);
        in.close();
        seek(0);
    }
}
