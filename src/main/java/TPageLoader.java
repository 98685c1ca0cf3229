/*
 * Lays out pages of a text file into off-screen images on a background thread, and searches the
 * file for text on the same thread. Callers ask for the page after a position (requestNext), the
 * page before it (requestPrevious) or a search (requestSearch); each calls abortAndWait first,
 * then stores requestedLine or seekPosition, sets mode and signals the event the worker waits on.
 * The run loop reads bytes forward or backward from Displayable1.file and wraps them into lines by
 * pixel width, using break points, optional hyphenation and justification. It draws those lines
 * into pageGraphics[currentSlot] and records the file range covered in lineStarts and lineEnds.
 * mode goes back to IDLE when a job ends, and abortAndWait and isIdle poll for that; setFont must
 * have run before any page request, since lineHeight, linesPerPage and the hyphen table come from
 * the font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The instance is its own worker: the constructor starts a thread on run(), and shutdown stops
 * that thread and joins it.
 */
public class TPageLoader implements Runnable {
        /**
         * File position that a page request starts from (NEXT_PAGE) or ends at (PREV_PAGE); run
         * passes it to file.seek and caps it at file.size, so it is a byte offset, not a line
         * count.
         */
        public int requestedLine;

        private Thread worker;
 
        /**
         * Job the worker is doing or is about to do, written through setRequest and by the
         * worker's exception handler; IDLE means no job is running, which abortAndWait and isIdle
         * wait for.
         */
        private int mode;

        /**
         * Job codes kept in mode; the values only need to be distinct, and run switches on them.
         */
        private static final int IDLE        = 0;
        private static final int NEXT_PAGE = 1;
        private static final int PREV_PAGE = 2;
        private static final int SEARCHING = 4;

        /**
         * Set by abortAndWait and cancelLoad, and checked by both the page loop and the search
         * loop; each request method resets it to false before it queues a job.
         */
        private boolean cancelled;
        /**
         * Ends the run loop; only shutdown sets it.
         */
        private boolean stopped;
        
        /**
         * Pixel width of '-' in the current font, set in setFont; a hyphen break is only recorded
         * while the line is still at least this much narrower than the usable width, so the added
         * hyphen fits.
         */
        private int hyphenWidth;
        /**
         * Whole text rows that fit on a page, computed by computeLinesPerPage from the screen
         * height and lineHeight.
         */
        public static int linesPerPage;
        /**
         * Row pitch in pixels: font height plus Displayable1.lineSpacing.
         */
        private static int lineHeight;
        /**
         * Index in the worker's line buffer where the line being built may be broken, or 0 if no
         * break has been found yet; justifyLine moves it right when it inserts a space at or
         * before it.
         */
        private int breakIndex;
        
        /**
         * Number of page slots that the slot arrays are sized by; with a value of 1, every slot
         * calculation below ends at index 0.
         */
        public final int cachePages = 1;
        /**
         * File range that each slot's image shows; -1 in both arrays marks an empty slot, which
         * findSlot never matches for a real position.
         */
        public  int[] lineStarts = new int[cachePages];
        public  int[] lineEnds = new int[cachePages];
        /**
         * One off-screen page image per slot, with its Graphics kept in the matching pageGraphics
         * entry for the worker to draw into.
         */
        public Image[] pageImages = new Image[cachePages];
        public Graphics[] pageGraphics = new Graphics[cachePages];
        public int currentSlot = 0;
        
        /**
         * Indexed by byte value 0 to 255; true means a hyphenated break may follow that byte.
         */
        private boolean[] hyphenAfter = new boolean[256];
        /**
         * Wait object for the worker; setRequest signals it after it changes mode.
         */
        private TEvent event;

        /**
         * Size in bytes of each block that the search reads.
         */
        private static int bufferSize;
        
        /**
         * Search progress from 0 to 70, reset by requestSearch and raised after each block.
         */
        public static int loadProgress;

        /**
         * Builds the page images at hxshared.pageWidth(width) by height, empties every slot and
         * starts the worker at minimum priority.
         */
        public TPageLoader(int width, int height) {

            hxshared.gc();
            // More than 300000 bytes of total heap gives 4096-byte search blocks; anything else
            // gives 512-byte blocks.
            bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;

            event = new TEvent();
            cancelled = false;
            stopped = false;
            mode = IDLE;
            seekPosition = 0;
            pendingSearch = null;

            for (int i = 0; i < cachePages; i++) {
                pageImages[i] = Image.createImage(hxshared.pageWidth(width), height);
                pageGraphics[i] = pageImages[i].getGraphics();
            }

            // Marks every slot empty so the first request cannot match a slot that was never
            // drawn.
            clearSlots();
            worker = new Thread(this);
            worker.start();
            worker.setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * mode is written before the signal so that the woken worker switches on the new job; the
         * worker also calls this to mark itself IDLE or to chain a follow-up NEXT_PAGE load.
         */
        private void setRequest(int newMode) {
            mode = newMode;
            event.signal();
        }

        /**
         * Empties all slots, so the next request for any position loads the page again instead of
         * reusing an image.
         */
        public void clearSlots() {
            for (int i = 0; i < cachePages; i++) {
                lineStarts[i] = -1;
                lineEnds[i] = -1;
            }
        }

        // the paper colour changed: the pages are drawn anew
        public void refreshColors() {
            // Emptying the slots forces the next request to redraw with the new colours.
            clearSlots();
        }

        /**
         * Example: screenHeight 160, lineSpacing 2, status bar on with height 10, titleGap set,
         * font height 12 gives pageSize 161+2-11-1 = 151, lineHeight 14, and linesPerPage 151/14 =
         * 10.
         */
        private final void computeLinesPerPage() {
            // lineSpacing is added once because the last row needs no gap below it, so n rows fit
            // when n*lineHeight - lineSpacing is at most screenHeight+1.
            int pageSize = ((Displayable1.screenHeight + 1) + Displayable1.lineSpacing);

            if (Displayable1.statusBarMode != 0)
                pageSize -= (TStatusBar.height + 1);

            if (Displayable1.titleGap)
                pageSize--;

            lineHeight = font.height + Displayable1.lineSpacing;

            linesPerPage = pageSize / lineHeight;
        }

        public TMyFont font;

        /**
         * A null argument keeps the current font but still rebuilds the hyphen table and the page
         * metrics.
         */
        public void setFont(TMyFont newFont) {
            if (newFont != null)
                font = newFont;

            hyphenWidth = font.charWidth((byte) '-');

            // The table is cleared first so no mark from the previous font or code page stays set.
            for (int i = 0; i < 256; i++)
                hyphenAfter[i] = false;

            byte[] map = null;

            // A codePage of 0 means no mapping table; otherwise TCPMan.tables[codePage-1] is
            // searched below to find which byte in the 128 to 255 range carries each character.
            if (font.codePage > 0)
                map = TCPMan.tables[font.codePage - 1];

            // Each character of Common.strings[98] is a point after which a hyphenated break is
            // allowed.
            for (int i = 0, size = Common.strings[98].length(); i < size; i++) {
                char ch = Common.strings[98].charAt(i);

                // Characters below 128, or any character when there is no map, are used directly
                // as the byte index.
                if ((ch < 128) || (map == null))
                    hyphenAfter[ch] = true;
                else
                    for (int j = 0; j < 128; j++)
                        if ((map[j] & 0xFF) == ch) {
                            // Table entry j matches the character, so byte value j+128 is marked;
                            // only the first matching entry is used.
                            hyphenAfter[j + 128] = true;
                            break;
                        }
            }

            // The line metrics depend on the font height, and pages drawn with the old font are
            // stale, so both are redone here.
            computeLinesPerPage();
            clearSlots();
        }

        /**
         * Drops the font reference; setFont must be called with a font again before the next page
         * request.
         */
        public void clearFont() {
            font = null;
            hxshared.gc();
        }


        /**
         * Queues the page following the specified line for pre-loading.
         * If that page is then requested when the pre-load has finished,
         * time is saved.
         *
         * If the requested line is already present in a cache, it is not
         * queued for loading.
         *
         * Returns <B>true</B> if the loading thread is curently pre-loading
         * the requested line.
         * <BR>
         * Returns <B>false</B> if the line is not currently being pre-loaded.
         */
        public boolean requestNext(int lineNumber) {
            // The same forward load is already running and has not been cancelled, so it is left
            // to finish rather than restarted.
            if  ((mode == NEXT_PAGE) &&
                    (requestedLine == lineNumber) &&
                    !cancelled)
                return true;

            // Stops whatever job is running and waits until the worker is IDLE, so the slot fields
            // can be changed without racing it.
            abortAndWait();

            // lineEnds never holds -2, so only a slot whose start equals lineNumber matches;
            // findSlot then makes it currentSlot, and no load is queued.
            if (findSlot(lineNumber, -2))
                return false;

            // Advances to the next slot, wrapping to 0; with one slot it stays at 0.
            if (++currentSlot == cachePages)
                currentSlot = 0;

            // The request fields are set before setRequest wakes the worker, which reads them at
            // once.
            requestedLine = lineNumber;
            cancelled = false;
            setRequest(NEXT_PAGE);

            return true;
        }

        /**
         * Queues the page *preceeding* the specified line for pre-loading.
         * If that page is then requested when the pre-load has finished,
         * time is saved.
         *
         * If the requested line is already present in a cache, it is not
         * queued for loading.
         *
         * Returns <B>true</B> if the loading thread is curently pre-loading
         * the requested line.
         * <BR>
         * Returns <B>false</B> if the line is not currently being pre-loaded.
         */
        public boolean requestPrevious(int lineNumber) {
            // The same backward load is already running uncancelled, so it is left to finish.
            if  ((mode == PREV_PAGE) &&
                    (requestedLine == lineNumber) &&
                    !cancelled)
                return true;

            abortAndWait();

            // lineStarts never holds -2, so only a non-empty slot whose end equals lineNumber
            // matches.
            if (findSlot(-2, lineNumber))
                return false;

            // Steps back one slot, clamped at 0 instead of wrapping.
            if (--currentSlot < 0)
                currentSlot = 0;

            requestedLine = lineNumber;
            cancelled = false;
            setRequest(PREV_PAGE);

            return true;
        }


        /**
         * Input: the file offset the search starts at. Output: the file offset of the match, or -1
         * when nothing was found or the search was cancelled.
         */
        public int seekPosition;
        /**
         * Text still to be searched for; the worker sets it to null when a search ends, and skips
         * SEARCHING while it is null.
         */
        public String pendingSearch;


        /**
         * Stops any running job, then queues a search for text from startPosition; the caller
         * learns the result by waiting for IDLE and reading seekPosition.
         */
        public void requestSearch(String text, int startPosition) {
            abortAndWait();

            loadProgress = 0;
            seekPosition = startPosition;

            pendingSearch = text;
            cancelled = false;
            setRequest(SEARCHING);
        }

        /**
         * Must be called from a thread other than the worker, because it polls mode every 50 ms
         * until the worker reaches IDLE; file.cancel is called as well to end a read in progress
         * sooner. Any exception, such as an interrupt during sleep, makes it return at once,
         * possibly before the worker is idle.
         */
        public void abortAndWait() {
            cancelled = true;

            try {
                if (Displayable1.file != null)
                    Displayable1.file.cancel();

                while (mode != IDLE)
                    Thread.sleep(50);
            } catch (Exception ex) {
            }
        }

        /**
         * Flags cancellation and cancels the file read without waiting; the caller can poll isIdle
         * to see when the worker has stopped.
         */
        public void cancelLoad() {
            cancelled = true;
            Displayable1.file.cancel();
        }

        /**
         * Calculates the percentage progress within the current file.
         */
        private int percent(int x) {
            // Locks the file object so the size is not read while another thread holds that same
            // lock.
            synchronized (Displayable1.file) {
                if (Displayable1.file.size > 0)
                    return ((x * 100) / Displayable1.file.size);
                else
                    return 100;
            }
        }
                  
        /**
         * Widens a line for justification by doubling spaces between words until one more space
         * would pass pixelLimit. high is the number of bytes measured, and lineLimit is the index
         * of the last buffer byte to move; bytes up to lineLimit move right one place per
         * insertion. Returns the number of spaces inserted, which the caller adds to its break
         * position and buffer length. Example: 90 px of text, 4 px spaces, limit 100: 90→94→98,
         * then 102 is too wide, so 2 spaces are added.
         */
        private int justifyLine(byte[] lineBuffer, int high, int lineLimit, int pixelLimit, int spaceSize) {

               // The width is measured before trimming; each trailing space then subtracts
               // spaceSize, so spaces are assumed to be spaceSize wide.
               int totalPixels = font.stringWidth(lineBuffer, high);
               int insertCount = 0;

               //first we delete the trailing spaces, as we add
               //our own
               while ((high > 0) && (lineBuffer[high-1] == ' ')) {
                   high--;
                   totalPixels -= spaceSize;
               }

               // Leading spaces are skipped but kept in the buffer, so insertion starts after the
               // indent.
               int pos = 0;

               //then we delete the leading spaces on the line
               while ((pos < high) && (lineBuffer[pos] == ' '))
                   pos++;

               //this will let us return to the beginning at
               //the end of one complete pass over all the words.
               int startPos = pos;

               // Counts how often the scan reaches the end of the line without finding a space;
               // after MAX_LOOPS such passes it stops, which ends the loop on a line with no
               // spaces at all.
               int loopCount = 0;
               final int MAX_LOOPS     = 3;

               //OK, now the main loop, it looks for spaces and inserts a space there
               while (((totalPixels + spaceSize) <= pixelLimit) && (lineLimit < 95)) {

                   //look for the next space
                   while ((pos < high) && (lineBuffer[pos] != ' ')) pos++;

                   //if we found no space
                   if (pos == high) {
                       //by the way, is we found no spaces after the third pass, break
                       if (++loopCount == MAX_LOOPS) break;

                       //return to the first space and start again
                       pos = startPos;

                       // After wrapping, the scan starts again from the first word, so extra
                       // spaces are spread across the gaps in turn.
                       continue;
                   }

                   //shift the rest of the buffer 1 to the right
                   int count = lineLimit - pos + 1;
                   
                   // Copying pos..lineLimit one place right duplicates the space at pos, so that
                   // gap widens by one space.
                   if (count > 0)
                       System.arraycopy(lineBuffer, pos,
                                        lineBuffer, pos+1,
                                        count);

                   //add 1 to the line length and buffer pointer
                   high++;
                   // lineLimit grows with the data, so the next shift also moves the newly pushed
                   // last byte.
                   lineLimit++;

                   //correct the breakpoint in case this position is before it
                   if (pos <= breakIndex)
                       breakIndex++;

                   //increase the total pixel width
                   totalPixels += spaceSize;
                   // The skip below passes both the original and the inserted space, so the next
                   // insertion goes into the following gap.
                   insertCount++;

                   //go to the next word on the line
                   while ((pos < high) && (lineBuffer[pos] == ' '))
                       pos++;

                   //if we're at the end, then return to the beginning
                   if (pos >= high)
                       pos = startPos;
               }

               //return the number of spaces added
               return insertCount;
        }

        /**
         * Paints alternating row stripes in backgroundColor and paperColor behind the text rows.
         */
        private void drawBackground(Graphics g) {

            // The clip is reset because the page Graphics may still hold a smaller clip from
            // earlier drawing.
            g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

            // With statusBarMode 1 the stripes start below the status bar, matching the top offset
            // used for text rows in run.
            int y = 0;
     
            // leave room for the status bar at the top
            if (Displayable1.statusBarMode == 1)
                y += TStatusBar.height;

            for (int lineNumber = 0; y < Displayable1.screenHeight; lineNumber++) {
                if ((lineNumber &0x01) == 0)
                    g.setColor(hxshared.palette[Displayable1.backgroundColor]);
                else
                    g.setColor(hxshared.palette[Displayable1.paperColor]);
                                            
                // Each stripe is lineHeight+1 tall while y advances by lineHeight, so neighbouring
                // stripes overlap by one pixel and leave no gap.
                g.fillRect(0, y, Displayable1.screenWidth, lineHeight + 1);
                y += lineHeight;
                
                // Mirrors the one-pixel title gap that run adds to the top offset, so the stripes
                // stay aligned with the text rows.
                if ((lineNumber == 0) && Displayable1.titleGap)
                    y++;
            }
        }
        
        /**
         * This is the loading thread's main processing loop.
         * It waits for an event, then it does one of the following tasks:<P>
         *
         * <B>NEXT_PAGE:</B>
         * Loads the next page following the specified line.
         *
         * <B>PREV_PAGE:</B>
         * Loads the page immediately preceding the specified line.
         *
         * <B>SEARCHING:</B>
         * Searches the file for the pending text.
         */
        public void run() {

            // Holds the line being built plus any text carried over from the previous line; it is
            // 100 bytes, while lines stop growing past index 95, leaving room for the spaces
            // justifyLine inserts.
            byte[] lineBuffer = new byte[100];
            // Declared outside the job loop, so hyphen state from one page carries into the next
            // load until a break resets it.
            boolean isHyphenated = false;
            boolean oldHyphen = false;

            // Loops until shutdown sets stopped; each pass waits for one job and runs it.
            while (!stopped) {
                try {

                    //wait for an event
                    MIDlet1.canvas.signal();
                    // Blocks until setRequest signals the event; mode then says which job to run.
                    event.waitFor(Integer.MAX_VALUE);

                    // NEXT_PAGE and PREV_PAGE share one layout routine; doingNext picks the read
                    // direction and how rows are placed.
                    switch(mode) {
                            case NEXT_PAGE:
                            case PREV_PAGE:

                                //keep the requested line within the file
                                if (requestedLine >= Displayable1.file.size)
                                    requestedLine = Displayable1.file.size;

                                Displayable1.file.seek(requestedLine);

                                int lineNumber = 0;
                                int length = 0;
                                breakIndex = 0;
                                int oldBreakIndex = 0;
                                int pixelLength = 0;
                                // Width of a space, used for justification and for the space added
                                // after a sentence break.
                                int spaceSize = font.charWidth((byte) ' ');

                                // A negative reported width is replaced by 1, so justifyLine still
                                // makes progress.
                                if (spaceSize < 0)
                                    spaceSize = 1;

                                int leftOffset, rightOffset, topOffset;

                                // Three pixels on the right are kept free for the scroll bar drawn
                                // after the text.
                                if (Displayable1.scrollBar)
                                    rightOffset = 3;                // internal padding
                                else
                                    rightOffset = 0;                // no internal padding

                                if (Displayable1.outerPadding)
                                    leftOffset = 1;                 // external padding
                                else
                                    leftOffset = 0;                 // no external padding

                                // topOffset is the y of the first text row: one pixel for the
                                // title gap, plus the status bar height and one pixel when the bar
                                // sits at the top.
                                if (Displayable1.titleGap)
                                    topOffset = 1;                  // title bar padding
                                else
                                    topOffset = 0;                  // no title bar padding

                                if (Displayable1.statusBarMode == 1)
                                    topOffset += (TStatusBar.height + 1);   // status bar padding

                                // Example: screenWidth 128, leftOffset 1, rightOffset 3,
                                // extraWidth 0 gives 124 pixels for text.
                                int usableScreenWidth =
                                    Displayable1.screenWidth - leftOffset - rightOffset - Displayable1.extraWidth;

                                // lastWasSpace and lastWasSpaceTwice count consecutive line ends
                                // while joining lines; lastWasSpaceOnLine is used to collapse runs
                                // of spaces; newLinePrecedesCR lets the LF after a CR be dropped.
                                boolean lastWasSpace = false;
                                boolean lastWasSpaceTwice = false;
                                boolean lastWasSpaceOnLine = false;
                                boolean hasEnoughLines = false;
                                boolean eofReached = false;
                                boolean newLinePrecedesCR = false;
                                boolean doingNext = (mode == NEXT_PAGE);
                                boolean sentenceEnded = false;

                                // A picture found in the text is held here until it is drawn or
                                // pushed to the next page; picturePosition is the file offset of
                                // its marker.
                                Image picture = null;
                                int picturePosition = 0;
                                
                                // Stripes are drawn only when the font uses background mode 0, no
                                // custom background is set and the two colours differ; otherwise
                                // the page is filled with the font's background colour.
                                if ((font.backgroundMode == 0) && 
                                    !Displayable1.customBackground && 
                                    (Displayable1.backgroundColor != Displayable1.paperColor))
                                    drawBackground(pageGraphics[currentSlot]);
                                else
                                    hxshared.fillBackground(
                                        pageImages[currentSlot],
                                        pageGraphics[currentSlot],
                                        font.backgroundColor);

                                // The text is drawn with the clip covering the whole screen,
                                // whichever background path ran.
                                pageGraphics[currentSlot].setClip
                                    (0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

                                // A forward request at the very end of the file draws the text EOF
                                // on the first row instead of laying out any text.
                                if ((Displayable1.file.size == requestedLine) &&
                                   (mode == NEXT_PAGE) ) {

                                    font.drawString
                                        (pageGraphics[currentSlot],
                                         0, topOffset,
                                         "EOF");
                                }
                                else
                                while ((lineNumber < linesPerPage) &&
                                            !cancelled &&
                                            !hasEnoughLines &&
                                            !eofReached) {

                                    //get next character from end or beginning of buffer,
                                    //depending upon whether we're looking for the next page
                                    //or the previous page
                                    if (doingNext) {

                                        // After a sentence break, the next line gets a leading
                                        // space and its width is counted, before the next byte is
                                        // read.
                                        if (sentenceEnded) {

                                            lineBuffer[length] = (byte)' ';
                                            length++;
                                            sentenceEnded = false;
                                            pixelLength += font.charWidth((byte) ' ');
                                        }

                                        // The next byte is stored at lineBuffer[length]; false
                                        // means the file has no more bytes in that direction.
                                        eofReached = !Displayable1.file.readNext(lineBuffer, length);
                                    }
                                    else
                                        eofReached =
                                                !Displayable1.file.readPrevious(lineBuffer, length);

                                    // Skips the processing below; the loop condition then ends
                                    // layout with eofReached set.
                                    if (eofReached)
                                        continue;

                                    // forceFlush means this byte is dropped: it is not appended,
                                    // and the next read overwrites lineBuffer[length]. forceChar
                                    // is false only when a bare LF was turned into a CR.
                                    boolean forceFlush = false;
                                    boolean forceChar = true;

                                    // With joinHyphenated, a line end right after '-' joins the
                                    // word: the hyphen is removed and an LF is written in its
                                    // place, which the check below drops.
                                    if (Displayable1.joinHyphenated && (lineBuffer[length] == 0x0D) &&
                                        (length >= 1) &&
                                        (lineBuffer[length-1] == 0x2D)) {

                                            length--;
                                            lineBuffer[length] = 0x0A;

                                            // Without hyphenation, the break recorded at the
                                            // removed hyphen is undone by restoring the previous
                                            // break; with it, the join point becomes a hyphenated
                                            // break.
                                            if (!Displayable1.hyphenation) {
                                                breakIndex = oldBreakIndex;
                                                isHyphenated = oldHyphen;
                                            } else {
                                                oldBreakIndex = breakIndex;
                                                oldHyphen = isHyphenated;
                                                breakIndex = length;
                                                isHyphenated = true;
                                            }

                                    }
                                    else
                                    if ((lineBuffer[length] == 0x0A) &&
                                            !newLinePrecedesCR) {

                                        lineBuffer[length] = 0x0D;
                                        forceChar = false;
                                    }
                                    
                                        // LF and NUL bytes are dropped.
                                        if (lineBuffer[length] == 0x0A || lineBuffer[length] == 0x00)
                                            forceFlush = true;
                                        else
                                        if (lineBuffer[length] == 0x0C) {

                                            // A form feed ends the page: this line is still output
                                            // as if it ended with a CR, then the loop stops.
                                            hasEnoughLines = true;
                                            lineBuffer[length] = 0x0D;
                                        }
                                        else
                                        if (lineBuffer[length] == 0x09) {
                                            // A tab becomes one space and resets the line-join
                                            // counters, so it is not taken as part of a run of
                                            // line ends.
                                            lineBuffer[length] = ' ';
                                            lastWasSpace = false;
                                            lastWasSpaceTwice = false;
                                        }
                                        else
                                        if (lineBuffer[length] == 0x0D) {

                                            // true after a real CR, so an LF right after it is
                                            // dropped instead of making a second line end.
                                            newLinePrecedesCR = forceChar;

                                            // In sentence-per-line mode, a line end after '.'
                                            // whose previous byte is not '.', '/' or a digit ends
                                            // a sentence and keeps the CR as a break.
                                            if (Displayable1.sentencePerLine && (length > 1) &&
                                                (lineBuffer[length-1] == '.') &&
                                                ((lineBuffer[length-2] < '.') ||
                                                 (lineBuffer[length-2] > '9'))) {
                                                sentenceEnded = true;
                                                forceFlush = false;
                                            }
                                            else
                                            if (Displayable1.joinLines) {

                                                if (!lastWasSpace) {
                                                    lineBuffer[length] = ' ';
                                                    lastWasSpace = true;
                                                }
                                                else
                                                if (!lastWasSpaceTwice) {

                                                    lastWasSpaceTwice = true;

                                                    if (Displayable1.sentencePerLine)
                                                        sentenceEnded = true;

                                                }
                                                else
                                                    forceFlush = true;
                                            }
                                            else
                                            if (Displayable1.sentencePerLine)
                                                sentenceEnded = true;

                                        }
                                        else {
                                            // Any byte other than a space ends a run of line ends,
                                            // so the next CR is joined again.
                                            if (lineBuffer[length] != 0x20) {
                                                lastWasSpace = false;
                                                lastWasSpaceTwice = false;
                                            }

                                            newLinePrecedesCR = false;
                                        }

                                    // In sentence-per-line mode, a space after a sentence-ending
                                    // '.' becomes a line break.
                                    if (Displayable1.sentencePerLine && (lineBuffer[length]==0x20) &&
                                        (length > 1) &&
                                        (lineBuffer[length-1] == '.') &&
                                        ((lineBuffer[length-2] < '.') ||
                                         (lineBuffer[length-2] > '9'))) {

                                        lineBuffer[length] = 0x0D;
                                        sentenceEnded = true;
                                        forceFlush = false;

                                    }

                                    //trap duplicate spaces on line
                                    if (!forceFlush) {
                                        // With collapseSpaces, a space at the start of a line or a
                                        // second space in a row is dropped; any other byte resets
                                        // the run.
                                        if (Displayable1.collapseSpaces && (lineBuffer[length] == ' '))
                                        if (length == 0)
                                            forceFlush = true;
                                        else
                                        if (lastWasSpaceOnLine)
                                            forceFlush = true;
                                        else
                                            lastWasSpaceOnLine = true;
                                        else
                                            lastWasSpaceOnLine = false;
                                    }

                                    //Handle image insert placeholder 01/02
                                    if ((((lineBuffer[length] == 1) && !doingNext) ||
                                         ((lineBuffer[length] == 2) &&  doingNext))) {
                                                                             
                                        lineBuffer[length] = 0x0A;
                                        forceFlush = true;
                                        
                                    }
                                    
                                    if ((lineBuffer[length] == 1) || (lineBuffer[length] == 2)) {
                                        
                                        // Offset of the marker byte itself, since the read has
                                        // already moved past it; seeking here later re-reads the
                                        // marker so the picture starts the next page.
                                        picturePosition = doingNext ? Displayable1.file.position()-1
                                                                :Displayable1.file.position()+1;
                                        
                                        // Up to 100 bytes are collected as the name, stopping at
                                        // end of file or at the next 1 or 2 marker, which is
                                        // consumed but not stored.
                                        byte[] nameBytes = 
                                                new byte[100];
                                        int pos = 0;
                                        
                                        while (pos < nameBytes.length) {
                                            boolean gotByte;
                                            if (doingNext)
                                                gotByte = Displayable1.file.readNext(nameBytes, pos);
                                            else
                                                gotByte = Displayable1.file.readPrevious(nameBytes, pos);
                                            if (!gotByte)
                                                break;
                                            int c = nameBytes[pos];
                                            if (c == 1 || c == 2)
                                                break;
                                            pos++;
                                            
                                        }
                                        
                                      
                                        // The bytes were collected in reading order, so for a
                                        // backward read they are reversed; the last decode
                                        // argument is true in that case.
                                        String pictureName = MIDlet1.converter.decode(0, false, (byte) 0, nameBytes, 0, pos, !doingNext);                                    
                                        picture = hxshared.loadImage("resource:res/"+pictureName);
                                        // The marker becomes a CR placed at the break, so the text
                                        // before it is output as a line and the picture goes below
                                        // that line.
                                        breakIndex = length;                                       
                                        lineBuffer[length] = 0x0D;
                                        forceFlush = false;
                                    }
                                    
                                    if (!forceFlush) {

                                        // A hyphenated break goes after a byte marked in
                                        // hyphenAfter, only inside a word and only while a hyphen
                                        // still fits; the previous break is saved so a joined
                                        // hyphen can restore it.
                                        if (Displayable1.hyphenation && (length > 1) &&
                                            hyphenAfter[lineBuffer[length-1] & 255] &&
                                            (lineBuffer[length-2] != ' ') &&
                                            (pixelLength < (usableScreenWidth - hyphenWidth))) {

                                            oldBreakIndex = breakIndex;
                                            oldHyphen = isHyphenated;
                                            breakIndex = length;
                                            isHyphenated = true;
                                        }

                                        // A break goes at a space or CR; when reading backward it
                                        // also goes at '.', ',', '-' or '?', so in file order the
                                        // punctuation stays with the word before it.
                                        if ((lineBuffer[length] == ' ') ||
                                            (lineBuffer[length] == 0x0D) ||
                                            (!doingNext &&
                                             ((lineBuffer[length] == '.') ||
                                              (lineBuffer[length] == ',') ||
                                              (lineBuffer[length] == '-') ||
                                              (lineBuffer[length] == '?')) ) ){

                                            oldBreakIndex = breakIndex;
                                            oldHyphen = isHyphenated;
                                            breakIndex = length;
                                            isHyphenated = false;
                                        }

                                        // pixelLength is the running width of
                                        // lineBuffer[0..length], which decides whether the line is
                                        // full.
                                        pixelLength += font.charWidth(lineBuffer[length]);

                                        // The byte fits and is not a line end, so it is kept and
                                        // the next one is read; otherwise the line is output
                                        // below.
                                        if ((length <= 95) &&
                                            (pixelLength <= usableScreenWidth) &&
                                            (lineBuffer[length] != 0x0D)) {

                                            // Reading forward, a break goes just after
                                            // punctuation, so the mark stays at the end of the
                                            // line.
                                            if (doingNext &&
                                                    ((lineBuffer[length] == '.') ||
                                                     (lineBuffer[length] == ',') ||
                                                     (lineBuffer[length] == '-') ||
                                                     (lineBuffer[length] == '?')) ){

                                                oldBreakIndex = breakIndex;
                                                oldHyphen = isHyphenated;
                                                breakIndex = length + 1;
                                                isHyphenated = false;
                                            }

                                            length++;
                                            continue;
                                        }

                                        //if there is no break, we have to place a hard-return
                                        //in the text because we cannot wrap a particular word
                                        //over a line break
                                        int breakPos;

                                        // With no break found, the line is cut at the current
                                        // byte, splitting the word.
                                        if (breakIndex > 0)
                                            breakPos = breakIndex;
                                        else {
                                            breakPos = length;
                                            breakIndex = breakPos;
                                        }

                                        int pixelOffset = leftOffset;

                                        // For right-to-left text, drawing starts at the right
                                        // edge; the drawn width is subtracted below.
                                        if (Displayable1.rightToLeft)
                                            pixelOffset = 
                                                Displayable1.screenWidth - rightOffset - 1;

                                        //moving forward through the file
                                        if (doingNext) {

                                            // Forward lines fill from the top, e.g. row 2 with
                                            // lineHeight 14 and topOffset 1 is drawn at y 29.
                                            int lineMark =
                                                (lineNumber * lineHeight) + topOffset;
                                               
                                            // A '-' temporarily replaces the byte at breakPos,
                                            // breakPos+1 bytes are drawn, and the byte is put back
                                            // so it is still carried into the next line.
                                            if ((breakIndex > 0) && isHyphenated) {

                                                byte x = lineBuffer[breakPos];
                                                lineBuffer[breakPos] = (byte)'-';

                                                // Lines that end a sentence are not justified;
                                                // justifyLine shifts the buffer, so breakPos and
                                                // length grow by the spaces added.
                                                if (Displayable1.justify && !sentenceEnded) {
                                                    int spcount =
                                                        justifyLine(lineBuffer, breakPos+1, 
                                                                                length, usableScreenWidth,
                                                                                spaceSize);

                                                    breakPos += spcount;
                                                    length += spcount;
                                                }
                                                    
                                                if (Displayable1.rightToLeft)
                                                    pixelOffset -= font.stringWidth(lineBuffer, breakPos+1);

                                                font.drawBytes
                                                    (pageGraphics[currentSlot],
                                                    pixelOffset, lineMark,
                                                    lineBuffer, 0, breakPos+1,
                                                    false, Displayable1.rightToLeft);

                                                lineBuffer[breakPos] = x;
                                            }
                                            else {

                                                if (Displayable1.justify && !sentenceEnded) {
                                                    int spcount =
                                                            justifyLine(lineBuffer, breakPos, 
                                                                                    length, usableScreenWidth,
                                                                                    spaceSize);

                                                    breakPos += spcount;
                                                    length += spcount;
                                                }
                                                    
                                                if (Displayable1.rightToLeft)
                                                    pixelOffset -= font.stringWidth(lineBuffer, breakPos);

                                                font.drawBytes
                                                    (pageGraphics[currentSlot],
                                                    pixelOffset, lineMark,
                                                    lineBuffer, 0, breakPos,
                                                    false, Displayable1.rightToLeft);
                                            }
                                        }
                                        else {

                                            // Backward lines fill from the bottom: with 10 rows
                                            // per page, lineNumber 0 is drawn on row 9.
                                            int lineMark =
                                                ((linesPerPage - lineNumber - 1) *
                                                         lineHeight) + topOffset;

                                            // Bytes are in reverse order here; the '-' is written
                                            // after drawing so it stays in the carried-over text
                                            // for the line above.
                                            if ((breakIndex > 0) && isHyphenated) {

                                                if (Displayable1.rightToLeft)
                                                    pixelOffset -= font.stringWidth(lineBuffer, breakPos+1);

                                                font.drawBytes
                                                    (pageGraphics[currentSlot], pixelOffset, lineMark,
                                                    lineBuffer, 0, breakPos+1, true, Displayable1.rightToLeft);

                                                lineBuffer[breakPos] = (byte)'-';

                                            }
                                            else {

                                                // A space just before the break is left out of the
                                                // drawn bytes.
                                                if (breakPos > 0)
                                                    if (lineBuffer[breakPos-1] == ' ')
                                                        breakPos--;

                                                if (Displayable1.rightToLeft)
                                                    pixelOffset -= font.stringWidth(lineBuffer, breakPos);

                                                font.drawBytes
                                                    (pageGraphics[currentSlot],
                                                     pixelOffset, lineMark,
                                                     lineBuffer, 0, breakPos,
                                                     true, Displayable1.rightToLeft);
                                            }

                                        }

                                        //insert a small image into the text
                                        //if there's room
                                        
                                        if (picture != null) {

                                            // Rows for the picture: e.g. a 30-pixel picture with
                                            // lineHeight 14 takes (30+14)/14 = 3 rows.
                                            int height = picture.getHeight() + lineHeight;
                                            
                                            // An empty line before the picture takes no row of its
                                            // own, as lineNumber is raised again below.
                                            if (length == 0)
                                                lineNumber--;

                                                height = height / lineHeight;
                                                
                                                // If the picture does not fit below text already on
                                                // the page, the file goes back to the marker and the
                                                // page ends, so the picture starts the next page.
                                                if ((lineNumber > 0) && ((lineNumber+height) >= linesPerPage))  {
                                                       Displayable1.file.seek(picturePosition);
                                                       hasEnoughLines = true;
                                                   } else {
                                                        // Centres the picture in its rows, e.g. (3*14-30)/2
                                                        // = 6 pixels down.
                                                        int centerOffset = ((height * lineHeight) -
                                                            picture.getHeight()) / 2;

                                                        int mark =
                                                (doingNext ? ((lineNumber+1)) :
                                                             (linesPerPage - lineNumber - 1 - height))
                                                        * lineHeight + topOffset + centerOffset;

                                                        pageGraphics[currentSlot].setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

                                                        // Centred horizontally on the usable text width.
                                                        pageGraphics[currentSlot].drawImage(picture, (usableScreenWidth/2) + leftOffset,
                                                            mark, Graphics.HCENTER | Graphics.TOP);

                                                        // The picture's rows are used up; picture is cleared
                                                        // so it is drawn only once.
                                                        lineNumber += height;
                                                        picture = null;

                                                    }
                                        }
                                        
                                        // The space or CR at the break is skipped so the next line
                                        // does not start with it.
                                        if ((lineBuffer[breakIndex] == ' ') ||
                                                (lineBuffer[breakIndex] == '\r'))
                                            breakIndex++;

                                        // Bytes after the break, including the byte that did not
                                        // fit, move to the front, e.g. length 20 and breakIndex 16
                                        // carry 5 bytes.
                                        length = (length + 1) - breakIndex;

                                        if (length > 0)
                                            System.arraycopy(lineBuffer, breakIndex, 
                                                                            lineBuffer, 0,  
                                                                            length);

                                        lineNumber++;
                                        // The width is measured again for the carried bytes, since
                                        // they start the next line.
                                        pixelLength = font.stringWidth(lineBuffer, length);

                                        // Break state is reset because the break indexes referred
                                        // to the old buffer positions.
                                        breakIndex = 0;
                                        oldBreakIndex = 0;
                                        lastWasSpaceOnLine = false;
                                        
                                    }
                                }

                                //if we're still loading do the following
                                if (!cancelled) {

                                      //the line count ended up being too low to fill the page,
                                      //so we write the leftover buffer as a single line
                                      //without much fanfare or glamour.
                                      if ((lineNumber < linesPerPage) && !hasEnoughLines) {

                                          int pixelOffset = leftOffset;

                                          // Turns the count of rows used into a row index counted
                                          // from the bottom for a backward load.
                                          if (mode != NEXT_PAGE)
                                              lineNumber = linesPerPage - lineNumber - 1;
                                              
                                          if (Displayable1.rightToLeft)
                                              pixelOffset = Displayable1.screenWidth - rightOffset - 
                                                    font.stringWidth(lineBuffer, length) - 1;

                                          int lineMark =
                                              lineNumber * lineHeight + topOffset;

                                          font.drawBytes(pageGraphics[currentSlot],
                                              pixelOffset, lineMark,
                                              lineBuffer, 0, length,
                                              !doingNext, Displayable1.rightToLeft);

                                      } else
                                          if (doingNext)
                                              Displayable1.file.seek(Displayable1.file.position() - length);
                                          else
                                              Displayable1.file.seek(Displayable1.file.position() + length);

                                      // Draws the scroll bar in the rightmost two pixel columns
                                      // reserved by rightOffset.
                                      if (Displayable1.scrollBar) {

                                          Graphics g = pageGraphics[currentSlot];

                                          g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);

                                          // lineBottom is the bar height, less the status bar when
                                          // one is shown, and tpos moves the bar below a status
                                          // bar at the top.
                                          int lineBottom = Displayable1.screenHeight;
                                          int tpos = 0;

                                          if (Displayable1.statusBarMode != 0)
                                              lineBottom -= TStatusBar.height;

                                          if (Displayable1.statusBarMode == 1)
                                              tpos = TStatusBar.height;
                                          
                                           //draw the line down the right edge and the scroll bar
                                          //in mild gray
                                          g.setGrayScale(Common.lightGray());
                                          // A light solid track is drawn first, then the same
                                          // lines dotted in dark gray over it.
                                          g.drawLine  (Displayable1.screenWidth - 1, tpos, Displayable1.screenWidth-1, lineBottom - 1 + tpos);
                                          g.drawLine  (Displayable1.screenWidth - 2, 1 + tpos, Displayable1.screenWidth-2, lineBottom - 1 - 1 + tpos);

                                          //draw the line down the right edge and the scroll bar
                                          //in dark gray
                                          g.setGrayScale(Common.darkGray());
                                          g.setStrokeStyle(Graphics.DOTTED);
                                          g.drawLine  (Displayable1.screenWidth - 1, tpos, Displayable1.screenWidth-1, lineBottom - 1 + tpos);
                                          g.drawLine  (Displayable1.screenWidth - 2, 1 + tpos, Displayable1.screenWidth-2, lineBottom - 1 - 1 + tpos);

                                          // Thumb top: e.g. 50 percent with lineBottom 150 gives
                                          // 50*145/100 = 72, plus tpos; the thumb is 6 pixels
                                          // tall.
                                          int scrollPos = percent(requestedLine) * (lineBottom - 5) / 100 + tpos;

                                          //draw the scroll thumb
                                          g.setStrokeStyle(Graphics.SOLID);
                                          g.drawLine  (Displayable1.screenWidth - 1, scrollPos, Displayable1.screenWidth-1, scrollPos+5);
                                          g.drawLine  (Displayable1.screenWidth - 2, scrollPos, Displayable1.screenWidth-2, scrollPos+5);

                                          //draw the cupped top and bottom of the thumb
                                          g.drawLine  (Displayable1.screenWidth - 2, 0+tpos, Displayable1.screenWidth, 0+tpos);
                                          g.drawLine  (Displayable1.screenWidth - 2, lineBottom - 1+tpos, Displayable1.screenWidth, lineBottom - 1+tpos);

                                          //form the light 3D edge on the left and top
                                          g.setGrayScale(Common.lightGray());
                                          // Light edges above and below the thumb are drawn only
                                          // where they stay inside the track.
                                          if (scrollPos >= 2)
                                              g.drawLine  (Displayable1.screenWidth - 2, scrollPos-1,
                                                                                Displayable1.screenWidth, scrollPos-1);
                                          if ((scrollPos+5) <= (lineBottom - 2))
                                                g.drawLine  (Displayable1.screenWidth - 2, scrollPos+6,
                                                                                    Displayable1.screenWidth, scrollPos+5);
                                      }

                                      // Forward: the page starts at requestedLine and ends where
                                      // reading stopped; backward is the reverse, so findSlot can
                                      // match either end.
                                      if (doingNext) {
                                          lineStarts[currentSlot] = requestedLine;
                                          lineEnds  [currentSlot] = Displayable1.file.position();
                                      }
                                      else {
                                          lineEnds  [currentSlot] = requestedLine;
                                          lineStarts[currentSlot] = Displayable1.file.position();
                                      }

                                }
                                else {
                                    // A cancelled load leaves a partly drawn image, so the slot is
                                    // emptied and findSlot cannot reuse it.
                                    lineStarts[currentSlot] = -1;
                                    lineEnds[currentSlot] = -1;
                                }

                                //reached the start while paging back: load the first page instead
                                if ((mode == PREV_PAGE) &&
                                    (lineStarts[currentSlot] == 0)) {

                                    // mode stays non-IDLE, so abortAndWait keeps waiting; the
                                    // event is signalled so the next pass of the loop runs the
                                    // forward load.
                                    setRequest(NEXT_PAGE);
                                    requestedLine = 0;
                                }
                                else
                                    setRequest(IDLE);

                                break;

                            case SEARCHING:

                                // The pattern is normalized before matching and the start offset
                                // is clamped to 0..size-1.
                                if (pendingSearch != null) {
                                    pendingSearch =
                                        MIDlet1.converter.normalize(pendingSearch);

                                    if (seekPosition < 0)
                                        seekPosition = 0;

                                    if (seekPosition > (Displayable1.file.size-1))
                                        seekPosition = (Displayable1.file.size-1);

                                    Displayable1.file.seek(seekPosition);
                                    hxshared.gc();

                                    // buf holds decoded text from one block plus the overlap kept
                                    // from the one before, and offset is the file offset of
                                    // buf[0].
                                    String buf = "";
                                    byte[] b = new byte[bufferSize];

                                    int offset = 0;
                                    int bytesRead = 0;

                                    int patternLength = pendingSearch.length();
                                    boolean stillLooking = true;
                                    boolean didFind = false;

                                    while ((!Displayable1.file.atEnd())
                                                    && stillLooking && !cancelled) {
                                        // On the first block, buf starts at the current position.
                                        if (bytesRead == 0) {
                                            offset = Displayable1.file.position();

                                            bytesRead = Displayable1.file.read(b, 0, bufferSize);
                                            buf = MIDlet1.converter.decode(1, false, font.codePage,
                                                b, 0, bytesRead, false);
                                            
                                        }
                                        else {
                                            //keep the tail of the previous block so matches across blocks are found
                                            offset = (Displayable1.file.position() - (patternLength - 1));

                                            bytesRead = Displayable1.file.read(b, 0, bufferSize);
                                            buf = buf.substring(buf.length() - (patternLength - 1), buf.length()) +
                                                MIDlet1.converter.decode(1, false, font.codePage,
                                                                       b, 0, bytesRead, false);
                                        }

                                        // offset+pos gives the file offset of the match as long as
                                        // each character of buf comes from one byte of the file.
                                        int pos = buf.indexOf(pendingSearch);

                                        if (pos >= 0) {
                                            didFind = true;
                                            stillLooking = false;
                                            seekPosition = (offset + pos);
                                            break;
                                        }

                                        // Progress goes up to 70 as the file position nears the
                                        // size; an empty file leaves it at 0.
                                        if (Displayable1.file.size > 0)
                                            loadProgress =
                                            (Displayable1.file.position() * 70) / Displayable1.file.size;              
                                        else
                                            loadProgress = 0;

                                   
                                    }

                                    // -1 reports no match, which also covers a cancelled search.
                                    if (!didFind)
                                        seekPosition = -1;

                                    // Clearing pendingSearch and going IDLE tells the caller that
                                    // seekPosition holds the result.
                                    pendingSearch = null;
                                    setRequest(IDLE);
                                }

                                break;

                            case IDLE:
                                break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    mode = IDLE;
                }
            }
        }

        /**
         * Aborts the current job, sets stopped, then signals the event so the waiting worker sees
         * stopped and exits; join waits for that.
         */
        public void shutdown() {
            abortAndWait();
            stopped = true;

            try {
                event.signal();
                worker.join();
            }
            catch (Exception ex) {}
        }

        /**
         * Returns true and makes the first matching slot current if its start equals nline, or if
         * its end equals pline and its range is not empty; callers pass -2 for the side they do
         * not want matched.
         */
        private boolean findSlot(int nline, int pline) {

                //looking for the slot specified
                for ( byte i = 0; i < cachePages; i++ )
                        if ((lineStarts[i] == nline) ||
                                 ((lineEnds[i] == pline) &&
                                  (lineStarts[i] != lineEnds[i]))) {

                                currentSlot = i;
                                return true;
                        }

                return false;

        }

        /**
         * Aborts the worker, makes current the slot starting at lineNumber if there is one, steps
         * back one slot clamped at 0, empties that slot and returns its index; with one slot it
         * always empties slot 0.
         */
        public int removeRequest(int lineNumber) {
                abortAndWait();
                findSlot(lineNumber, -2);

                if (--currentSlot < 0)
                        currentSlot = 0;

                lineStarts[currentSlot] = -1;
                lineEnds[currentSlot] = -1;

                return currentSlot;
        }

        public final boolean isIdle()
        {
            // true once no job is running; the worker's exception handler also sets IDLE.
            return (mode == IDLE);
        }
}
