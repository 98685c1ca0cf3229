import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    public static MIDlet1 instance;
    public static Displayable1 canvas;
    public static TCPMan converter;
    private boolean destroyed = false;

    protected void startApp() {
        if (canvas != null) return;
        instance = this;
        // the Display is made here, before the canvas starts threads that ask for it too
        Common.colorScreen = Display.getDisplay(this).isColor();
        Common.strings = loadStrings("resource:res/strings.txt");
        new Displayable1();
        if (Displayable1.state == 14) return; // the fatal error alert is up
        canvas.addCommand(new Command(Common.strings[5], Command.EXIT, 1));
        canvas.setCommandListener(canvas);
        // the canvas showed before it had its command: shown again, its soft key takes the command
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (destroyed || canvas == null) return;
        destroyed = true;
        canvas.release();
        Displayable1.saveState();
        TMyMMCFile.flush();
    }

    public static final void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // One string a line; line n is string n. Null when the resource can't be read.
    private static String[] loadStrings(String name) {
        try {
            TMyFile file = TMyFile.open(name);
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            byte[] c = new byte[1];
            while (file.readNext(c, 0)) {
                if (c[0] == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c[0] != '\r') {
                    line.append((char) (c[0] & 0xFF));
                }
            }
            lines.addElement(line.toString());
            String[] strings = new String[lines.size()];
            lines.copyInto(strings);
            return strings;
        } catch (Exception e) {
            return null;
        }
    }
}
