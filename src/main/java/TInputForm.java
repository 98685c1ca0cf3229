import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

// The text box of the navigation menu: kind 0 asks for a page, kind 4 for the text to search.
public class TInputForm {
    private static TextBox box;
    private static byte kind;

    public static final void show(String title, int constraints, String text, byte inputKind) {
        kind = inputKind;
        box = new TextBox(title, text, 64, constraints);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command(Common.strings[4], Command.BACK, 1));
        box.setCommandListener(MIDlet1.canvas);
        Display.getDisplay(MIDlet1.instance).setCurrent(box);
    }

    // OK goes to the page or searches from the start of the book; Back, or nothing entered, stays in the menu.
    public static final void finish(boolean ok) {
        Display.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.canvas);
        String text = box.getString();
        if (!ok || text.length() == 0) return;
        if (kind == 0) {
            long position = (Long.parseLong(text) - 1) * 128;
            if (position < 0) position = 0;
            if (position > Displayable1.file.size) position = Displayable1.file.size;
            Displayable1.position = (int) position;
            Displayable1.state = 16;
        } else {
            Displayable1.searchText = text;
            Displayable1.searchPage = 0;
            Displayable1.state = 17;
        }
        Displayable1.subState = 0;
        Displayable1.events.signal();
    }
}
