/*
 * Runs a paged text reader on an MIDP Canvas. The constructor draws a title screen into the
 * off-screen screenImage and starts a worker thread. That thread's run loop is a state machine
 * driven by the shared static state and subState fields. Key handlers on the UI thread mostly
 * record a pendingAction, or change slideshow and search fields, and then signal events. The
 * worker acts on these: it asks the TPageLoader for pages, copies page images into screenImage
 * under Common.screenLock, and paint copies that image to the display. The reading position, five
 * slots and the font size persist in a bookmark record written by saveState and refreshed by
 * saveBookmark.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object serves as the drawing surface, the command listener and the Runnable body of the
 * worker thread that initLayout starts.
 */
public class Displayable1 extends Canvas implements CommandListener, Runnable {
   

    /**
     * Registers itself as MIDlet1.canvas before anything else, then lays out and shows the title
     * screen. Any failure, including missing resources, ends in the fatal alert rather than an
     * exception reaching the MIDlet.
     */
    public Displayable1() {
        MIDlet1.canvas = this;
        try {
            // Common.strings is indexed everywhere below, so a null table is turned into an
            // exception here and reported through showFatalError.
            if (Common.strings == null) throw new Exception("Unable to load resources");
            initLayout();
            Display.getDisplay(MIDlet1.instance).setCurrent(this);
        } catch (Exception e) {
            // The message is the exception's toString followed by its message, so the text may
            // repeat; showFatalError then appends the phase and state.
            showFatalError(e.toString() + e.getMessage());
        }
    }

    /**
     * Does only the fast work on the calling thread: sizing, the title screen and layout metrics.
     * The slow work of loading fonts and opening the book is handed to the worker by setting state
     * 4.
     */
    private void initLayout() throws Exception {
        Common.phase =1;
        hasExtraFont = TMyMMCFile.isPresent();
        hxshared.gc();
        screenWidth = getWidth();
        screenHeight = Common.usableHeight(getHeight());
        // Screens 128 pixels or wider get the larger dialog, status bar and menu font settings
        // chosen below and in run case 4.
        wideScreen = screenWidth>=128;
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
        
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight = font.getHeight();
        screenGraphics.setFont(font);

        int lineSpacing = 2;
        int y_offset = 5;
        // On screens 70 pixels high or less, the extra spacing is dropped so all four title lines
        // fit.
        if (screenHeight <= 70) {
            lineSpacing = 0;
            y_offset = 0;
        }

        // Centers the two-line block and then raises it by y_offset. With screenHeight 160,
        // fontHeight 12 and spacing 2, y is (160 - 28) / 2 - 5 = 61, and the following lines sit
        // at 75, 94 and 108. Each y is a bottom anchor because the strings are drawn with
        // Graphics.BOTTOM.
        int y = (screenHeight - ((fontHeight + lineSpacing) * 2)) / 2 - y_offset;
        screenGraphics.drawString(hxshared.getProperty("Title1"), screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        y += (fontHeight + lineSpacing);
        screenGraphics.drawString(hxshared.getProperty("Title2"), screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        // Adds y_offset once more, so the book title and part are set apart from the two program
        // title lines.
        y += (fontHeight + y_offset + lineSpacing);
        screenGraphics.drawString(hxshared.getProperty("BookTitle"), screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        y += (fontHeight + lineSpacing);
        screenGraphics.drawString(hxshared.getProperty("BookPart"), screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);

        screenGraphics.setStrokeStyle(Graphics.DOTTED);
        screenGraphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        screenGraphics.setStrokeStyle(Graphics.SOLID);
        screenGraphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

        // serviceRepaints blocks until paint has run, so the title screen is visible before the
        // slow setup that follows.
        repaint();
        serviceRepaints();

        // initTime is the reference for the minimum title-screen time that the worker enforces
        // once the book is loaded.
        initTime = System.currentTimeMillis();
        hxshared.gc();
        MIDlet1.converter = new TCPMan();

        if (wideScreen) {
            Common.dialogWidth = 96;
            Common.dialogLineHeight = 12;
            TStatusBar.height = 8;
        } else {
            Common.dialogWidth = 80;
            Common.dialogLineHeight = 11;
            TStatusBar.height = 7;
        }

        // State 4 makes the worker's first pass load the menu font, create the page loader and
        // fall through into opening the book.
        state = 4;
        events.signal();
        // The calling thread is raised to maximum priority and the worker is set to normal
        // priority, so key handling runs ahead of page work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Writes only the position part of the bookmark record and leaves the marker byte, font size
     * and slots alone. It locks on bookmarkFile, as saveState and loadState do, so writes never
     * interleave.
     */
    private void saveBookmark() {
        if (bookmarkFile == null) return;
        synchronized (bookmarkFile) {
            try {
                // Offset 1 skips the marker byte that saveState writes at offset 0; the next int
                // written lands at offset 5, which is the savedPosition field.
                bookmarkFile.seek(1);
                bookmarkFile.writeInt(position);
                // savedPosition is only ever raised here, so the record keeps the furthest
                // position reached; elsewhere it may be set to other values.
                if (position > savedPosition) {
                    savedPosition = position;
                    bookmarkFile.writeInt(savedPosition);
                }
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Maps command types rather than command objects: EXIT quits the MIDlet, while OK and BACK
     * confirm or dismiss the active TInputForm.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd.getCommandType() == Command.EXIT) MIDlet1.quit();
        else if (cmd.getCommandType() == Command.OK) TInputForm.finish(true);
        else if (cmd.getCommandType() == Command.BACK) TInputForm.finish(false);
    }

    /**
     * Treating repeats as fresh presses means that holding a key keeps calling startScroll, which
     * builds up scrollAccel.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Presses arriving within 500 ms of the previous one accelerate paging, and a longer gap
     * resets the counter. Consecutive quick presses give scrollAccel 1, 2, 3, 4, 5, then 7 (5 + 1
     * + 1), then 9, because the increment grows by one every five steps.
     */
    private void startScroll() {
        scrolling = true;
        if (System.currentTimeMillis() > nextScrollTime) scrollAccel = 0;
        else scrollAccel += 1 + (scrollAccel / 5);
        nextScrollTime = System.currentTimeMillis() + 500L;
    }

    /**
     * Toggles a slideshow speed. Choosing the active mode switches the slideshow off; choosing
     * another mode starts it at that speed from now.
     */
    private final void setSlideMode(int mode) {
        long remaining;
        // When the status bar is hidden, feedback appears as a message, and timeoutTime lets idle
        // state 0 clear it after one second.
        if (slideMode == mode) {
            slideMode = 0;
            slideDeadline = 0L;
            if (statusBarMode == 0) {
                Common.showMessage(Common.strings[28]);
                timeoutTime = System.currentTimeMillis() + 1000L;
            }
        } else {
            if (slideMode == 0) remaining = 0L;
            else {
                remaining = slideDeadline - System.currentTimeMillis();
                if (remaining < 0L) remaining = 0L;
                long newTime = slideDelays[mode - 1] * TPageLoader.linesPerPage;
                long oldTime = slideDelays[slideMode - 1] * TPageLoader.linesPerPage;
                if ((newTime - (remaining * newTime / oldTime)) < 0L) remaining = 0L;
            }
            // The deadline is set to now, or one second later when a message is shown, so the
            // first automatic page turn happens once idle state 0 finds the deadline passed.
            slideMode = mode;
            slideDeadline = System.currentTimeMillis();
            if (statusBarMode == 0) {
                Common.showMessage(Common.strings[29] + mode);
                slideDeadline += 1000L;
            }
        }
    }

    /**
     * Runs on the UI thread and mostly just records pendingAction for the worker. Search and
     * slideshow keys act directly on shared fields instead.
     */
    protected void keyPressed(int keyCode) {
        int gameAction = MIDlet1.canvas.getGameAction(keyCode);
        // While an animated slideshow (slideKind non-zero) is running, any key only stops it and
        // drops the pending action.
        if (slideMode != 0 && slideKind != 0) {
            slideMode = 0;
            pendingAction = 0;
            return;
        }
        // Keys within 50 ms of the last accepted key are ignored. The worker also refreshes
        // lastKeyTime while paging or searching, so presses during that work are filtered the same
        // way.
        if (System.currentTimeMillis() - lastKeyTime < 50L) return;
        lastKeyTime = System.currentTimeMillis();
        // Common.setLightEnabled is passed whether lightLevel is above zero.
        Common.setLightEnabled(lightLevel > 0);

        // In menu state 3, the navigation keys are matched with usePresscodes set true.
        boolean usePresscodes = (state == 3);
        if (hxshared.isKey("UP", keyCode, gameAction, usePresscodes)) {
            pendingAction = 1;
            startScroll();
        } else if (hxshared.isKey("DOWN", keyCode, gameAction, usePresscodes)) {
            pendingAction = 2;
            startScroll();
        } else if (hxshared.isKey("CANCEL", keyCode, gameAction, usePresscodes)) {
            pendingAction = 4;
        } else if (hxshared.isKey("SELECT", keyCode, gameAction, usePresscodes)) {
            pendingAction = 3;
        } else if (hxshared.isKey("STATISTICS", keyCode, gameAction, false)) {
            pendingAction = 5;
        } else if (hxshared.isKey("GOTO", keyCode, gameAction, false)) {
            pendingAction = 7;
        } else if (hxshared.isKey("SPECIALACTION", keyCode, gameAction, false) && state == 3) {
            pendingAction = 8;
        } else if (hxshared.isKey("SLIDESHOW1", keyCode, gameAction, false)) {
            setSlideMode(1);
        } else if (hxshared.isKey("SLIDESHOW2", keyCode, gameAction, false)) {
            setSlideMode(2);
        } else if (hxshared.isKey("SLIDESHOW3", keyCode, gameAction, false)) {
            setSlideMode(3);
        } else if (hxshared.isKey("SEARCH", keyCode, gameAction, false)) {
            // Pressing SEARCH during a running search (state 13, subState 1) aborts it and clears
            // the text. This leaves state 0, so the code below at once opens the search input
            // form.
            synchronized (lock) {
                if (state == 13 && subState == 1) {
                    pageLoader.abortAndWait();
                    state = 0;
                    searchText = "";
                }
            }

            // Search only starts from idle state 0. With no text it opens the search form. With
            // text it repeats the last search, starting past the previous match.
            if (state == 0) {
                if (searchText.equals("")) {
                    menuRequested = false;
                    TMenu.showNavigationMenu(true);
                    pendingAction = 0;
                    TInputForm.show(Common.strings[56], 0, searchText, (byte) 4);
                } else {
                    // searchPage holds the position of the last match. Adding one starts the next
                    // search just after it, while 0 searches from the beginning.
                    if (searchPage > 0) searchPage++;
                    pageLoader.requestSearch(searchText, searchPage);
                    state = 13;
                    subState = 0;
                    events.signal();
                }
            }
        } else if (hxshared.isKey("DELAYPAGE", keyCode, gameAction, false)) {
            // Pushes the next automatic page turn three seconds further away.
            slideDeadline += 3000L;
        }
        // Wakes the worker, which may be sleeping for up to 500 ms in events.waitFor.
        events.signal();
    }

    /**
     * Select, cancel and statistics are the actions that interrupt a page load or a search in
     * progress.
     */
    private boolean isActionPending() {
        return pendingAction == 3 || pendingAction == 4 || pendingAction == 5;
    }

    /**
     * Called while the loader is still busy with a page move. A new scroll key restarts the move
     * in the new direction, and a select, cancel or statistics key drops the load.
     */
    private void handlePageEnd() {
        // scrolling is set by startScroll. The in-flight load is cancelled and the move restarts
        // at subState 0 with one more step of acceleration, going down for action 2 and up for
        // action 1.
        if (scrolling) {
            pageLoader.cancelLoad();
            subState = 0;
            scrolling = false;
            if (pendingAction == 2) state = 1;
            if (pendingAction == 1) state = 10;
            scrollAccel++;
        }
        // Shows a message, keeps targetPosition in savedPosition, and reloads from position 0
        // through state 11 with acceleration reset.
        if (isActionPending()) {
            Common.showMessage(Common.strings[115]);
            pendingAction = 0;
            pageLoader.cancelLoad();
            subState = 0;
            state = 11;
            scrollAccel = 0;
            nextScrollTime = System.currentTimeMillis();
            savedPosition = targetPosition;
            position = 0;
            targetPosition = 0;
        }
    }

    /**
     * The worker loop. Each pass waits on events (or times out), reads state under lock and
     * handles one step. States 1, 10 and 11 fall out of the switch into the shared paging
     * sub-steps, and every other case continues the loop. Any exception becomes a fatal alert, and
     * the loop keeps going until stopRequested is set.
     */
    public void run() {
        while (!stopRequested) {
            // The wait sets the polling rate: 100 ms on the statistics screen, 20 ms for slideKind
            // 1 and 100 ms for other slideshow kinds, so animations advance smoothly, and 500 ms
            // otherwise.
            if (state == 12) {
                events.waitFor(100L);
            } else if (slideKind != 0 && slideMode != 0) {
                if (slideKind == 1) {
                    events.waitFor(20L);
                } else {
                    events.waitFor(100L);
                }
            } else {
                events.waitFor(500L);
            }

            // Passes after the 500 ms window reset acceleration even if no key arrives.
            if (System.currentTimeMillis() > nextScrollTime) scrollAccel = 0;

            try {
                int currentState;
                // State is read once under lock, so the cases below work on one snapshot even if
                // the key thread changes state meanwhile.
                synchronized (lock) {
                    currentState = state;
                }

                // Only idle state 0 and the page-move states 1, 10 and 11 keep a slideshow; any
                // other state switches it off.
                if (currentState != 0 && currentState != 1 && currentState != 11 && currentState != 10) {
                    slideMode = 0;
                }

                switch (currentState) {
                    case 1:
                    case 10:
                        break;
                    case 3:
                        TMenu.handleInput();
                        continue;
                    // Startup: the menu font and menu geometry depend on wideScreen. A font
                    // creation failure is rethrown with a readable message that the outer catch
                    // shows as a fatal error.
                    case 4:
                        hxshared.gc();
                        try {
                            if (wideScreen) {
                                TMenu.menuFont = new TMyPngFont("resource:res/" + Common.strings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
                                TMenu.menuWidth = screenWidth - 38 - 7;
                                TMenu.valueWidth = 39;
                            } else {
                                TMenu.menuFont = new TMyPngFont("resource:res/" + Common.strings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
                                TMenu.menuWidth = screenWidth - 38;
                                TMenu.valueWidth = 32;
                            }
                        } catch (Exception e) {
                            throw new Exception("Unable to create menu font. Not enought heap memory ?");
                        }
                        // The number of menu rows that fit below an 11-pixel margin and a title
                        // row. With screenHeight 160 and a font height of 10, (160 - 11 - 10) / 11
                        // gives 12 rows.
                        TMenu.visibleRows = (screenHeight - 11 - TMenu.menuFont.height) / (TMenu.menuFont.height + 1);
                        hxshared.gc();
                        TFontManager.setMenuFont(TMenu.menuFont);
                        Common.prepare();

                        // When TMyMMCFile.isPresent reported true in initLayout, fontId 5 is used
                        // when the book's font is loaded.
                        if (hasExtraFont) fontId = 5;
                        hxshared.gc();
                        pageLoader = new TPageLoader(screenWidth, screenHeight);
                        // State is moved to 6 before the fall-through, so a later pass resumes
                        // opening the book rather than repeating startup.
                        state = 6;
                        subState = 0;
                        events.signal();
                        // falls through to open the book right away
                    case 6:
                        switch (subState) {
                            case 0:
                                // The opening message is skipped on the first open, when the title
                                // screen is still showing.
                                if (initTime == 0L) Common.showMessage(Common.strings[51]);
                                hxshared.gc();
                                searchText = "";
                                Common.setLoading(true);
                                file = null;
                                bookmarkFile = null;
                                hxshared.gc();

                                // If the book cannot be opened, the bundled resource
                                // res/nofile.txt is opened in its place. Its failure is not caught
                                // here, so it reaches the fatal alert.
                                try {
                                    file = TMyFile.open(fileName);
                                } catch (Exception e) {
                                    fileMissing = false;
                                    fileName = "resource:res/nofile.txt";
                                    file = TMyFile.open(fileName);
                                }

                                // The bookmark is looked up by the book's file name, so each book
                                // keeps its own record. loadState must run after this, because it
                                // reads from bookmarkFile.
                                bookmarkFile = TMyMMCFile.openBookmark(TMyFile.getName(fileName));
                                loadState();
                                hxshared.gc();
                                pageLoader.setFont(TFontManager.loadFont(TFontManager.findFont(fontId), Displayable1.fontStyle, fontSize));
                                subState = 1;
                            // Waits on each pass until the loader is idle, then hands over to
                            // state 11, which lays out the page at the loaded position.
                            case 1:
                                if (pageLoader.isIdle()) {
                                    Common.setLoading(false);
                                    loadingDone = true;
                                    state = 11;
                                    subState = 0;
                                    events.signal();

                                    // keep the title screen up for at least two seconds
                                    if (initTime != 0L) {
                                        while (System.currentTimeMillis() - initTime < 2000L) {
                                        }
                                        // Zeroing initTime means later openings skip this wait and
                                        // show the opening message instead.
                                        initTime = 0L;
                                    }
                                }
                        }
                        continue;
                    case 11:
                        // A pending font warning is shown for two seconds through state 19, which
                        // then returns to state 11 to draw the page.
                        if (TFontManager.warningPending) {
                            TFontManager.warningPending = false;
                            Common.showMessage(Common.strings[119]);
                            timeoutTime = System.currentTimeMillis() + 2000L;
                            state = 19;
                            continue;
                        }
                        break;
                    case 12:
                        // On the statistics screen, any key returns to the page; otherwise the
                        // statistics are redrawn on each 100 ms pass.
                        if (pendingAction != 0) {
                            pendingAction = 0;
                            state = 11;
                            subState = 0;
                            events.signal();
                        } else {
                            Common.drawStatistics();
                            Common.refresh();
                        }
                        continue;
                    // Search runs in the loader. subState 0 shows a message and falls into 1,
                    // which polls until the loader is idle. A negative seekPosition means no match
                    // was found.
                    case 13:
                        lastKeyTime = System.currentTimeMillis();
                        switch (subState) {
                            case 0:
                                Common.showMessage(Common.strings[59]);
                                subState = 1;
                                progress = 255;
                            case 1:
                                if (pageLoader.isIdle()) {
                                    subState = 2;
                                    // No match resets searchPage, so the next search starts from
                                    // the beginning again. The one-second sleep keeps the message
                                    // visible before the page redraw replaces it.
                                    if (pageLoader.seekPosition < 0) {
                                        searchPage = 0;
                                        Common.showMessage(Common.strings[60]);
                                        hxshared.sleep(1000);
                                        state = 11;
                                        subState = 0;
                                        events.signal();
                                    } else {
                                        // On a match, both searchPage and position become the
                                        // match position, and state 11 draws the page from there.
                                        searchPage = pageLoader.seekPosition;
                                        position = pageLoader.seekPosition;
                                        state = 11;
                                        subState = 0;
                                        events.signal();
                                    }
                                } else {
                                    // While the search runs, select, cancel or statistics abort it
                                    // and return to the page. The check is made under lock because
                                    // the key thread can also change state.
                                    synchronized (lock) {
                                        if (state == 13 && isActionPending()) {
                                            pageLoader.abortAndWait();
                                            state = 11;
                                            subState = 0;
                                            events.signal();
                                            pendingAction = 0;
                                        }
                                    }
                                }
                        }
                        continue;
                    // Waits for TMenu's font to finish loading, then redraws the page in state 11.
                    case 16:
                        if (TMenu.ensureFontLoaded()) {
                            state = 11;
                            subState = 0;
                            events.signal();
                        }
                        continue;
                    // Waits for the font like state 16, then resumes the search at searchPage.
                    case 17:
                        if (TMenu.ensureFontLoaded()) {
                            state = 13;
                            subState = 0;
                            events.signal();
                            pageLoader.requestSearch(searchText, searchPage);
                        }
                        continue;
                    // States 18 and 20 wait until timeoutTime passes, then open a control menu;
                    // the key that arrived in the meantime is dropped.
                    case 18:
                        if (timeoutTime <= System.currentTimeMillis()) {
                            TMenu.showControlMenu(4);
                            pendingAction = 0;
                        }
                        continue;
                    case 19:
                        if (timeoutTime <= System.currentTimeMillis()) {
                            state = 11;
                        }
                        continue;
                    case 20:
                        if (timeoutTime <= System.currentTimeMillis()) {
                            TMenu.showControlMenu(5);
                            pendingAction = 0;
                        }
                        continue;
                    // Idle with a page shown. In priority order: an expired message timeout
                    // redraws the page, a passed slideshow deadline turns to the next page, and
                    // otherwise the recorded key action is carried out.
                    case 0:
                        if (timeoutTime != 0L && timeoutTime < System.currentTimeMillis()) {
                            state = 11;
                            subState = 0;
                            events.signal();
                            timeoutTime = 0L;
                        } else if (slideMode != 0 && slideDeadline != 0L && slideDeadline < System.currentTimeMillis()) {
                            state = 1;
                            subState = 0;
                            events.signal();
                            updateSlideDeadline();
                            Common.setLightEnabled(lightLevel > 0);
                        } else {
                            TStatusBar.update();
                            switch (pendingAction) {
                                // UP is ignored at position 0, where there is no previous page;
                                // the action is still cleared.
                                case 1:
                                    updateSlideDeadline();
                                    if (position > 0) {
                                        state = 10;
                                        subState = 0;
                                        events.signal();
                                    }
                                    pendingAction = 0;
                                    break;
                                case 2:
                                    updateSlideDeadline();
                                    state = 1;
                                    subState = 0;
                                    events.signal();
                                    pendingAction = 0;
                                    break;
                                case 3:
                                    menuRequested = false;
                                    TMenu.showMainMenu(0);
                                    pendingAction = 0;
                                    break;
                                case 4:
                                    menuRequested = false;
                                    TMenu.showNavigationMenu(true);
                                    pendingAction = 0;
                                    break;
                                // The statistics are fetched once here, then redrawn from
                                // Common.statistics on each pass of state 12.
                                case 5:
                                    Common.statistics = TMyMMCFile.getStatistics();
                                    state = 12;
                                    events.signal();
                                    pendingAction = 0;
                                    break;
                                case 6:
                                case 8:
                                default:
                                    break;
                                // The page number offered is position / 128 + 1, so position 300
                                // shows as page 3.
                                case 7:
                                    TMenu.showNavigationMenu(true);
                                    pendingAction = 0;
                                    TInputForm.show(Common.strings[55], 2, String.valueOf((position / 128 + 1)), (byte) 0);
                            }
                            Common.refresh();
                        }
                        continue;
                    default:
                        continue;
                }

                // page moves (states 1, 10 and 11) go through the paging sub-steps
                timeoutTime = 0L;
                lastKeyTime = System.currentTimeMillis();

                switch (subState) {
                    case 0: {
                        scrolling = false;
                        pageStartTime = System.currentTimeMillis();
                        // The extra jump grows with acceleration in steps of 128 position units.
                        // scrollAccel 0 gives 0, and the loader then pages from the current page
                        // bounds. Values 1 to 3 give 128, and 4 to 6 give 256.
                        int step = ((scrollAccel + 2) / 3) * 128;
                        switch (state) {
                            // For a backward move the step is negated and falls through into the
                            // forward branch, so both directions share the clamping below.
                            case 10:
                                step = -step;
                            case 1:
                                position += step;
                                targetPosition += step;
                                // Both bounds are clamped to 0..file.size before rounding.
                                if (targetPosition > file.size) targetPosition = file.size;
                                if (position > file.size) position = file.size;
                                if (position < 0) position = 0;
                                if (targetPosition < 0) targetPosition = 0;
                                if (step != 0) {
                                    // After a jump, positions are rounded to the nearest multiple
                                    // of 128. For example, 300 becomes (300 + 64) / 128 * 128 =
                                    // 256, and 320 becomes 384.
                                    position = ((position + 64) / 128) * 128;
                                    targetPosition = ((targetPosition + 64) / 128) * 128;
                                }
                                // During accelerated paging, a page number message is shown, and
                                // redrawPending is cleared so the generic message at the end of
                                // the pass does not overwrite it.
                                if (scrollAccel != 0) {
                                    Common.showMessage(Common.strings[57] + (position / 128 + 1));
                                    redrawPending = false;
                                }
                        }
                        subState = 1;
                        // An earlier load still running is cancelled, so the loader can accept the
                        // request for the new position.
                        if (!pageLoader.isIdle()) pageLoader.cancelLoad();
                        break;
                    }
                    case 1:
                        break;
                    // The requested page is ready once the loader is idle. Its slot's start and
                    // end become position and targetPosition.
                    case 2:
                        if (pageLoader.isIdle()) {
                            position = pageLoader.lineStarts[pageLoader.currentSlot];
                            targetPosition = pageLoader.lineEnds[pageLoader.currentSlot];
                            TStatusBar.setInfo(pageLoader.pageGraphics[pageLoader.currentSlot]);

                            // With an animated slideshow, the page is not drawn at once. subState
                            // 3 animates it in, using slideDeadline as the start time.
                            if (slideMode > 0 && slideKind >= 1) {
                                subState = 3;
                                slideDeadline = System.currentTimeMillis();
                                slideOffset = 0;
                                Common.setLightEnabled(lightLevel > 0);
                                continue;
                            }
                            Common.drawPage(0, 0, pageLoader.pageImages[pageLoader.currentSlot]);
                            // The bookmark is saved only after the page is drawn, so it records
                            // the page on screen.
                            saveBookmark();
                            // Starts loading the neighbouring page in the direction of travel,
                            // from the new bounds.
                            switch (state) {
                                case 1:
                                case 11:
                                    pageLoader.requestNext(targetPosition);
                                    break;
                                case 10:
                                    pageLoader.requestPrevious(position);
                            }
                            state = 0;
                            pendingAction = 0;
                            events.signal();
                            redrawPending = true;
                            // The time spent loading is added to the slideshow deadline.
                            slideDeadline += System.currentTimeMillis() - pageStartTime;
                            continue;
                        }
                        // If the loader is still busy, a newer key may cancel or redirect the
                        // move.
                        handlePageEnd();
                        continue;
                    case 3: {
                        // If the slideshow was stopped mid-animation, the whole page is drawn at
                        // once and the reader returns to idle.
                        if (slideMode == 0) {
                            synchronized (Common.screenLock) {
                                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                screenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            Common.flushScreen();
                            state = 0;
                            subState = 0;
                            events.signal();
                            slideMode = 0;
                            continue;
                        }

                        boolean slideComplete = false;

                        // Scroll transition: the old screen content moves up and the new page is
                        // revealed from the bottom, inside the text area only.
                        if (slideKind == 1) {
                            int y = 0;
                            int height = screenHeight;
                            int width = screenWidth;
                            // The text area excludes the title gap row, the status bar (on top in
                            // mode 1, so y moves down) and two columns for the scroll bar.
                            if (titleGap) {
                                height--;
                                y++;
                            }
                            if (statusBarMode != 0) height -= TStatusBar.height;
                            if (statusBarMode == 1) y += TStatusBar.height;
                            if (Displayable1.scrollBar) width -= 2;
                            int elapsed = (int) (System.currentTimeMillis() - slideDeadline);
                            int currentMode = slideMode;
                            // slideMode is copied and checked because the key thread may reset it
                            // to 0, which would make the index below -1.
                            if (currentMode == 0) continue;
                            int slideTime = slideDelays[currentMode - 1] * TPageLoader.linesPerPage;
                            // The offset grows linearly over one page time. With a per-line delay
                            // of 200 ms and 10 lines per page, slideTime is 2000 ms; after 500 ms
                            // on a 160-pixel area, the offset is 40.
                            int targetOffset = (elapsed * height) / slideTime;
                            if (targetOffset < 0) targetOffset = 0;
                            if (targetOffset > height) targetOffset = height;
                            int step = targetOffset - slideOffset;
                            slideOffset = targetOffset;
                            if (targetOffset <= 0) continue;

                            synchronized (Common.screenLock) {
                                screenGraphics.setClip(0, y, width, height);
                                // Drawing screenImage onto itself shifted up by step scrolls the
                                // existing content by the amount the offset grew since the last
                                // pass.
                                screenGraphics.drawImage(screenImage, 0, -step, Graphics.TOP | Graphics.LEFT);
                                int statusOffset = 0;
                                if (statusBarMode == 1) statusOffset = TStatusBar.height;
                                // Only the bottom targetOffset rows are then redrawn, taking the
                                // matching top part of the new page.
                                int startY = y + height - targetOffset;
                                int endY = y + height - startY;
                                screenGraphics.setClip(0, startY, width, endY);
                                screenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentSlot], 0, y + height - targetOffset - statusOffset, Graphics.TOP | Graphics.LEFT);
                            }
                            Common.repaintArea(0, 0, screenWidth, screenHeight);
                            slideComplete = targetOffset == height;
                        }

                        // Line transition: the new page is uncovered from the top, one text line
                        // per slideDelays interval, with a paper-coloured line marking the edge.
                        if (slideKind == 2) {
                            int currentMode = slideMode;
                            if (currentMode == 0) continue;
                            int elapsed = (int) (System.currentTimeMillis() - slideDeadline);
                            int slideTime = slideDelays[currentMode - 1];
                            // One more than the number of whole intervals elapsed. With a 300 ms
                            // delay, 650 ms shows 3 lines.
                            int lines = elapsed / slideTime;
                            lines++;

                            int clipHeight = 1 + lines * (pageLoader.font.height + lineSpacing);
                            if (titleGap) clipHeight++;
                            // The clip also covers the title gap row and a status bar placed on
                            // top, so the first line is fully uncovered.
                            if (statusBarMode == 1) clipHeight += TStatusBar.height;

                            synchronized (Common.screenLock) {
                                screenGraphics.setClip(0, 0, screenWidth, clipHeight);
                                screenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                                screenGraphics.setColor(hxshared.palette[paperColor]);
                                screenGraphics.drawLine(0, clipHeight - 1, screenWidth, clipHeight - 1);
                            }
                            Common.flushScreen();
                            slideComplete = lines >= TPageLoader.linesPerPage;
                        }

                        // A completed transition repaints the whole page unclipped, returns to
                        // idle, restarts the slideshow timing from now and saves the bookmark.
                        if (slideComplete) {
                            synchronized (Common.screenLock) {
                                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                                screenGraphics.drawImage(pageLoader.pageImages[pageLoader.currentSlot], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            state = 0;
                            subState = 0;
                            events.signal();
                            slideDeadline = System.currentTimeMillis();
                            saveBookmark();
                            redrawPending = false;
                        }
                        continue;
                    }
                    default:
                        continue;
                }

                // The generic page message is shown only for an ordinary redraw, and never during
                // a slideshow.
                boolean showPageMessage = redrawPending && slideMode == 0;
                // Reached from subStates 0 and 1. Once the loader is idle, the page is requested
                // and subState 2 picks up the result on a later pass.
                if (pageLoader.isIdle()) {
                    subState = 2;
                    events.signal();

                    boolean loadedNewPage = false;
                    switch (state) {
                        case 1:
                            loadedNewPage = pageLoader.requestNext(targetPosition);
                            break;
                        case 10:
                            loadedNewPage = pageLoader.requestPrevious(position);
                            break;
                        case 11:
                            // State 11 lays out from position itself, so targetPosition restarts
                            // there.
                            targetPosition = position;
                            loadedNewPage = pageLoader.requestNext(position);
                    }

                    // If requestNext or requestPrevious returned false, no message is shown.
                    if (!loadedNewPage) showPageMessage = false;
                } else {
                    handlePageEnd();
                }
                if (showPageMessage) Common.showMessage(Common.strings[57]);
                redrawPending = false;
            } catch (Exception e) {
                showFatalError(e.toString() + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Writes the full 30-byte record: a marker byte of 50, position, savedPosition, the font size
     * byte and five slot ints. loadState reads the same layout, and saveBookmark rewrites the
     * position fields at offset 1.
     */
    public static final void saveState() {
        if (bookmarkFile == null) return;
        synchronized (bookmarkFile) {
            try {
                bookmarkFile.seek(0);
                bookmarkFile.writeByte((byte) 50);
                bookmarkFile.writeInt(position);
                bookmarkFile.writeInt(savedPosition);
                bookmarkFile.writeByte(fontSize);
                bookmarkFile.writeInt(slots[0]);
                bookmarkFile.writeInt(slots[1]);
                bookmarkFile.writeInt(slots[2]);
                bookmarkFile.writeInt(slots[3]);
                bookmarkFile.writeInt(slots[4]);
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Resets the position and slots, then overwrites them from the bookmark record. A missing
     * record leaves the reset values, and a failure part-way keeps whatever was read up to that
     * point.
     */
    private void loadState() {
        slots[0] = 0;
        slots[1] = 0;
        slots[2] = 0;
        slots[3] = 0;
        slots[4] = 0;
        position = 0;
        savedPosition = 0;

        // For resource files, fontSize is reset to 0 before the bookmark is read; a valid record
        // still overrides it.
        if (TMyResourceFile.isResource(fileName)) fontSize = 0;
        if (bookmarkFile == null) return;

        synchronized (bookmarkFile) {
            try {
                bookmarkFile.seek(0);
                // 50 marks a valid bookmark record
                if (bookmarkFile.readByte() != 50) throw new Exception();

                position = bookmarkFile.readInt();
                if (position < 0) position = 0;

                savedPosition = bookmarkFile.readInt();
                fontSize = bookmarkFile.readByte();
                // A stored font size outside 0 to 3 falls back to 0.
                if (fontSize < 0 || fontSize > 3) fontSize = 0;

                slots[0] = bookmarkFile.readInt();
                slots[1] = bookmarkFile.readInt();
                slots[2] = bookmarkFile.readInt();
                slots[3] = bookmarkFile.readInt();
                slots[4] = bookmarkFile.readInt();
            } catch (Exception ignored) {
            }
        }
        // Writing back gives every bookmark a valid record, including a new or unreadable one.
        saveState();
    }

    /**
     * Aborts the loader and closes the current book and bookmark first, then sets state 6 so the
     * worker opens fileName on its next pass.
     */
    public static final void open(String name) {
        Common.reset();
        if (file != null) {
            pageLoader.abortAndWait();
            file.close();
            if (bookmarkFile != null) bookmarkFile.close();
            file = null;
            bookmarkFile = null;
        }
        fileName = name;

        synchronized (lock) {
            state = 6;
            subState = 0;
            events.signal();
        }
    }

    /**
     * A slot number outside 0 to 4 is silently ignored, but the record is still saved.
     */
    public static final void storeSlot(int slotNum) {
        try {
            slots[slotNum] = position;
        } catch (Exception ignored) {
        }
        saveState();
    }

    /**
     * slotNum must be 0 to 4. State 11 redraws the page at the stored position.
     */
    public static final void restoreSlot(int slotNum) {
        position = slots[slotNum];
        state = 11;
        subState = 0;
        events.signal();
    }

    /**
     * Returns to savedPosition by redrawing in state 11.
     */
    public static final void restoreLastPage() {
        try {
            position = savedPosition;
            state = 11;
            subState = 0;
            events.signal();
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Adds the phase and state/subState to the alert text. quitOnShow makes showNotify quit once
     * the alert closes and the canvas returns, and state 14 leaves the worker doing nothing.
     */
    private void showFatalError(String msg) {
        try {
            msg += ",phase:" + Common.phase;
            msg += ",task:" + state + '/' + subState;
            Alert alert = new Alert("Fatal error", msg, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.instance).setCurrent(alert, this);
            quitOnShow = true;
            loadingDone = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = 14;
        events.signal();
    }

    /**
     * The worker stops after its current pass, and the repaint causes paint to quit the MIDlet on
     * the UI thread.
     */
    public static void exit() {
        quitOnPaint = true;
        stopRequested = true;
        MIDlet1.canvas.repaint();
    }

    /**
     * The worker is stopped and joined before the loader and files are closed, so run never uses
     * them after they are closed. The signal cuts short the worker's wait.
     */
    public void release() {
        if (loadingDone) {
            TMyMMCFile.flush();
            Common.setLoading(false);
        }
        if (worker != null) {
            stopRequested = true;
            try {
                events.signal();
                worker.join();
            } catch (Exception ignored) {}
        }
        if (pageLoader != null) {
            pageLoader.abortAndWait();
            pageLoader.shutdown();
            pageLoader = null;
        }
        if (file != null) file.close();
        if (bookmarkFile != null) bookmarkFile.close();
    }

    /**
     * Takes Common.screenLock, the same lock the worker holds while drawing into screenImage, so a
     * half-drawn frame is never copied.
     */
    protected void paint(Graphics g) {
        synchronized (Common.screenLock) {
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (quitOnPaint) {
            quitOnPaint = false;
            MIDlet1.quit();
        }
    }

    /**
     * Set only by showFatalError, so the MIDlet quits when the canvas is shown again after the
     * error alert.
     */
    protected void showNotify() {
        if (quitOnShow) {
            quitOnShow = false;
            MIDlet1.quit();
        }
    }

    public void signal() {
        events.signal();
    }

    /**
     * Places the next automatic page turn one full page time from now: the per-line delay times
     * linesPerPage.
     */
    private void updateSlideDeadline() {
        if (slideMode != 0) slideDeadline = System.currentTimeMillis() + slideDelays[slideMode - 1] * TPageLoader.linesPerPage;
    }

    // Searches on from the last match, as the SEARCH key does.
    public static final void findNext() {
        if (searchText.equals("")) {
            TInputForm.show(Common.strings[56], 0, searchText, (byte) 4);
            return;
        }
        state = 13;
        subState = 0;
        events.signal();
        if (searchPage > 0) searchPage++;
        pageLoader.requestSearch(searchText, searchPage);
    }

    // The page loader has taken the new settings (setFont dropped the laid out pages): they are applied.
    public static final void relayout() {
        settingsChanged = false;
    }

    public void resetSlide() {
        slideMode = 0;
        slideDeadline = 0L;
    }

    /**
     * Time of the last accepted key or paging step; keyPressed ignores keys within 50 ms of it.
     */
    public static long lastKeyTime = System.currentTimeMillis();
    private long pageStartTime;
    public static long startupTime = System.currentTimeMillis();
    public static long timeoutTime = 0L;
    /**
     * When a slideshow is running, this is the time of the next page turn; during a transition it
     * is the time the animation started.
     */
    public static long slideDeadline = 0L;
    /**
     * 0 means off; 1 to 3 choose the speed, indexing slideDelays at mode - 1.
     */
    public static int slideMode = 0;
    public static byte extraWidth;
    public static byte charSpacing;
    public static byte lineSpacing;
    public static byte fontStyle;
    public static byte fontSize;
    public static int fontId;
    public static byte lightLevel;
    public static byte statusBarMode;
    public static byte foregroundColor;
    public static byte backgroundColor;
    public static byte statusColor;
    public static byte paperColor;
    /**
     * 0 turns pages instantly, 1 scrolls the new page in and 2 uncovers it line by line.
     */
    public static byte slideKind = 0;

    private long initTime;
    public static TMyFile file = null;
    public static TMyFile bookmarkFile = null;
    public static String fileName = "";
    /**
     * Start of the page on screen; targetPosition is its end, which is where the next page begins.
     */
    public static int position;
    public static int targetPosition;
    /**
     * Position kept for restoreLastPage; saveBookmark only ever raises it.
     */
    public static int savedPosition;
    /**
     * Five stored positions, written by storeSlot, read by restoreSlot and persisted by saveState.
     */
    public static int[] slots = new int[5];
    public static int screenWidth;
    public static int screenHeight;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static TPageLoader pageLoader = null;
    /**
     * Key action for the worker: 1 up, 2 down, 3 select, 4 cancel, 5 statistics, 7 go to, 8
     * special, and 0 for none.
     */
    public static byte pendingAction = 0;
    /**
     * Paging acceleration built up by startScroll and reset after 500 ms without keys.
     */
    private int scrollAccel = 0;
    private long nextScrollTime = System.currentTimeMillis();
    private boolean scrolling;
    private boolean redrawPending = true;
    private static boolean stopRequested = false;
    /**
     * Guards state changes that both the key thread and the worker make.
     */
    private static Integer lock = new Integer(0);
    /**
     * Worker state, with subState as the step within it; both are shared with the menu and key
     * code, which change them and then call events.signal.
     */
    public static int state;
    public static int subState;
    private int progress;
    public static boolean menuRequested;
    public static boolean searchingActive;
    public static String searchText;
    public static int searchPage;
    private Thread worker = null;
    private static boolean quitOnPaint = false;
    private boolean quitOnShow = false;
    private boolean loadingDone = false;
    private static int slideOffset;
    /**
     * Per-line slideshow delays in milliseconds for modes 1 to 3.
     */
    public static int[] slideDelays = new int[3];
    public static TEvent events = new TEvent();
    public static boolean wideScreen;
    private boolean hasExtraFont;

	public static boolean autoBookmark;
	public static boolean fullScreen;
	public static boolean inverted;
	public static boolean justify;
	public static boolean keyClick;
	public static boolean boldText;
	public static boolean nightMode;
	public static boolean smoothScroll;
	public static boolean showClock;
	public static boolean fileMissing;
	public static boolean scrollBar;
	public static boolean titleGap;
	public static boolean outerPadding;
	public static boolean hyphenation;
	public static boolean joinHyphenated;
	public static boolean joinLines;
	public static boolean sentencePerLine;
	public static boolean collapseSpaces;
	public static boolean customBackground;
	public static boolean rightToLeft;
	public static boolean sharpFont;
	public static boolean settingsChanged;
	public static int menuId;
	public static int timerMinutes;
	public static long timerStart;
}
