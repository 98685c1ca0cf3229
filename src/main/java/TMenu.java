/*
 * Builds and runs the reader's on-screen menus: main, display settings, navigation, text options,
 * control, font, font size and timing. Each show method fills a string array, and openMenu stores
 * it together with the start row and menu id. drawFrame paints a framed panel into a page buffer
 * taken from the page loader. drawHeader copies that buffer to the screen with the title and the
 * two hint labels, and paintItems draws the visible rows, the scroll arrows and the highlight.
 * drawFrame has to run before drawHeader: only the main menu and the directly opened navigation
 * menu call it, and the other menus reuse the panel left in the buffer. handleInput reads
 * Displayable1.pendingAction and acts on menuId and the absolute row scrollOffset + selectedRow,
 * changing settings, opening another menu or returning to reading.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMenu {
  /**
   * Single-glyph byte sequences that the menu font draws through drawBytes; they are also turned
   * into strings to label the two control-menu rows that share one text prefix.
   */
  public static final byte[] upArrow = new byte[] { -122 };
  public static final byte[] downArrow = new byte[] { -121 };
  private static final byte[] leftArrow = new byte[] { -120 };
  private static final byte[] rightArrow = new byte[] { -119 };
  public static TMyFont menuFont;
  public static byte defaultIndex = 4;
  public static String title = "";
  /**
   * menuWidth is the x of the panel's right border. valueWidth is the width of the two hint boxes
   * drawn at the bottom right of the screen.
   */
  public static int menuWidth;
  public static int valueWidth;
  /**
   * Row of the highlight inside the visible window, not inside items. The item actually selected
   * is items[scrollOffset + selectedRow].
   */
  public static int selectedRow;
  public static int scrollOffset;
  public static String[] items;
  /**
   * Number of rows that fit in the panel. paintItems, openMenu and the scrolling code all treat it
   * as the window size.
   */
  public static int visibleRows;
  /**
   * Row positions of the variable entries in the display menu, chosen by showDisplayMenu. Without
   * light support lightIndex is 127, a row that no 8-item menu can reach, so handleInput never
   * matches it.
   */
  public static byte lightIndex;
  public static byte widthIndex;
  public static byte timeIndex;
  public static byte backIndex;
  public static byte itemCount;
  public static int frameCounter = 0;
  public static long lastInputTime = 0L;
  /**
   * Row of the back entry in the control menu: 9 on colour screens and 5 otherwise.
   */
  private static byte exitItemIndex;
  /**
   * Drawing surface borrowed from the page loader by loadBuffers. ensureFontLoaded sets both to
   * null, so drawFrame must run again before drawHeader can copy the image.
   */
  private static Image backImage;
  private static Graphics backGraphics;
  /**
   * Row of the back entry in the font menu, which sits after a variable number of font rows.
   */
  private static int lastRowIndex;
  private static boolean confirmPending;

  /**
   * Uses the slot index returned by pageLoader.removeRequest for the current reading position. The
   * image and graphics of that page slot become the menu background buffer.
   */
  private static final void loadBuffers() {
    int i = Displayable1.pageLoader.removeRequest(Displayable1.position);
    backImage = Displayable1.pageLoader.pageImages[i];
    backGraphics = Displayable1.pageLoader.pageGraphics[i];
  }

  /**
   * Paints the entire panel into the back buffer: filled background, white hatching, white panel,
   * black border with a thicker right and bottom edge, and two empty hint boxes. Setting
   * timeoutTime to 0 drops any pending timed message while a menu is being shown.
   */
  private static final void drawFrame() {
    Displayable1.timeoutTime = 0L;
    loadBuffers();
    backGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
    hxshared.fillBackground(backImage, backGraphics, 0);
    int i = 0;
    backGraphics.setGrayScale(255);
    // Diagonal lines every 2 px across and every 10 px down. x starts at -10 so the first
    // diagonals cover the left edge, and rows run to screenHeight + 10 so the last band reaches
    // the bottom.
    while (i < Displayable1.screenHeight + 10) {
      for (int i1 = -10; i1 < Displayable1.screenWidth; i1 += 2) {
        backGraphics.drawLine(i1, i, i1 + 10, i + 10);
      }
      i += 10;
    }
    backGraphics.setGrayScale(255);
    backGraphics.fillRect(2, 4, menuWidth - 2, Displayable1.screenHeight - 6);
    backGraphics.fillRect(2, 2, menuWidth - 3, 2);
    backGraphics.setGrayScale(0);
    backGraphics.drawLine(2, 2, menuWidth - 2, 2);
    backGraphics.drawLine(2, 2, 2, Displayable1.screenHeight - 3);
    backGraphics.drawLine(2, Displayable1.screenHeight - 3, menuWidth - 5,
        Displayable1.screenHeight - 3);
    backGraphics.drawLine(menuWidth - 2, 2, menuWidth - 2, Displayable1.screenHeight - 6);
    backGraphics.drawLine(3, Displayable1.screenHeight - 2, menuWidth - 2,
        Displayable1.screenHeight - 2);
    backGraphics.drawLine(menuWidth - 6, Displayable1.screenHeight - 2, menuWidth - 2,
        Displayable1.screenHeight - 6);
    backGraphics.drawLine(menuWidth - 7, Displayable1.screenHeight - 2, menuWidth - 3,
        Displayable1.screenHeight - 6);
    // The pairs of lines at menuWidth - 1 to menuWidth + 1 and the three diagonals below them
    // thicken the right border and slant its lower corner.
    backGraphics.drawLine(menuWidth - 1, 4, menuWidth + 1, 4);
    backGraphics.drawLine(menuWidth - 1, 5, menuWidth + 1, 5);
    backGraphics.drawLine(menuWidth, 4, menuWidth, Displayable1.screenHeight - 5);
    backGraphics.drawLine(menuWidth + 1, 4, menuWidth + 1, Displayable1.screenHeight - 5);
    backGraphics.drawLine(menuWidth - 2, Displayable1.screenHeight - 2, menuWidth + 1,
        Displayable1.screenHeight - 5);
    backGraphics.drawLine(menuWidth - 3, Displayable1.screenHeight - 2, menuWidth,
        Displayable1.screenHeight - 5);
    backGraphics.drawLine(menuWidth - 4, Displayable1.screenHeight - 2, menuWidth - 1,
        Displayable1.screenHeight - 5);
    // These y positions are the same formulas drawHeader uses to place the hint text, so the two
    // places must change together. Example: screenHeight 160 and font height 10 give boxes at y
    // 125 and 141, each 12 px tall.
    drawValueBox(backGraphics, Displayable1.screenHeight - 15 - menuFont.height * 2);
    drawValueBox(backGraphics, Displayable1.screenHeight - 9 - menuFont.height);
  }

  /**
   * Copies the buffered panel to the screen under screenLock, then writes the select and cancel
   * hints centred in their boxes and the header at the top left, with a separator line below the
   * header.
   */
  private static final void drawHeader(String header,
      String selectHint, String cancelHint) {
    synchronized (Common.screenLock) {
      Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
      Displayable1.screenGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int i = Displayable1.screenHeight - 15 - menuFont.height * 2;
      int j = Displayable1.screenHeight - 9 - menuFont.height;
      // The box centre is at screenWidth - 2 - valueWidth / 2, and half the text width is
      // subtracted from it. Example: width 128, valueWidth 40, text 20 px wide gives x = 128 - 2 -
      // 20 - 10 = 96.
      menuFont.drawString(Displayable1.screenGraphics, Displayable1.screenWidth - 2 - valueWidth / 2
          - menuFont.stringWidth(selectHint) / 2, i + 2, selectHint);
      menuFont.drawString(Displayable1.screenGraphics, Displayable1.screenWidth - 2 - valueWidth / 2
          - menuFont.stringWidth(cancelHint) / 2, j + 2, cancelHint);
      menuFont.drawString(Displayable1.screenGraphics, 4, 4, header);
      Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
      Displayable1.screenGraphics.setGrayScale(0);
      Displayable1.screenGraphics.drawLine(3, menuFont.height + 4, menuWidth - 2, menuFont.height
          + 4);
    }
  }

  /**
   * Clears the list area to white and draws up to visibleRows labels starting at
   * items[scrollOffset]. Row r is drawn at y = 8 + h + r * (h + 1), where h is the font height;
   * for example row 2 with h = 10 lands at y 40. Arrows mark hidden rows above or below, and the
   * highlight is then redrawn in black.
   */
  public static final void paintItems() {
    synchronized (Common.screenLock) {
      int i = 0;
      Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
      Displayable1.screenGraphics.setGrayScale(255);
      Displayable1.screenGraphics.fillRect(4, 12, menuWidth - 7, Displayable1.screenHeight - 18 + 1);
      // The two one-pixel strips clear the slanted bottom edge inside the border, which the main
      // fill rectangle does not reach.
      Displayable1.screenGraphics.fillRect(4, Displayable1.screenHeight - 5, menuWidth - 8, 1);
      Displayable1.screenGraphics.fillRect(4, Displayable1.screenHeight - 4, menuWidth - 9, 1);
      // Stops at the end of items as well, so a menu shorter than the window leaves its lower rows
      // blank.
      while ((i < visibleRows) && (i + scrollOffset < items.length)) {
        menuFont.drawString(Displayable1.screenGraphics, 6, 8 + menuFont.height + i
            * (menuFont.height + 1), items[(i + scrollOffset)]);
        i++;
      }
      if (scrollOffset > 0) {
        menuFont.drawBytes(Displayable1.screenGraphics, menuWidth - 10, 8 + menuFont.height, upArrow, 0, 1,
            false, false);
      }
      // Example: 9 items, 6 visible rows and scrollOffset 2 give 8 < 9, so the down arrow is drawn
      // beside the last visible row.
      if (scrollOffset + visibleRows < items.length) {
        menuFont.drawBytes(Displayable1.screenGraphics, menuWidth - 10, 8 + menuFont.height + (menuFont.height
            + 1)
            * (visibleRows - 1), downArrow, 0, 1, false, false);
      }
    }
    // Called outside the synchronized block, because drawHighlight takes screenLock itself.
    drawHighlight(0);
    Common.flushScreen();
  }

  /**
   * Repainting the whole list also erases the previous highlight, since paintItems clears the item
   * area first.
   */
  public static final void selectRow(int i) {
    selectedRow = i;
    paintItems();
  }

  /**
   * Cancels page loading, sets state 3 (used for every menu screen here) and records the menu id
   * and items. The absolute start row j becomes a window position by sliding the window down until
   * the row fits. Example: j = 7 and 5 visible rows give selectedRow 4 and scrollOffset 3. Nothing
   * is drawn here.
   */
  private static final void openMenu(int i, String[] menuItems,
      int j) {
    Displayable1.pageLoader.cancelLoad();
    Displayable1.state = 3;
    Displayable1.menuId = i;
    items = menuItems;
    selectedRow = j;
    scrollOffset = 0;
    while (selectedRow >= visibleRows) {
      selectedRow -= 1;
      scrollOffset += 1;
    }
  }

  /**
   * i is an absolute index into items, which is how handleInput passes it.
   */
  public static final void setItem(int i, String text) {
    items[i] = text;
    paintItems();
    drawHighlight(0);
  }

  // A flag is shown inverted when the matching character of string 118 is 'n'.
  private static final boolean flagState(boolean flag, int i) {
    // Example: flag true with 'n' at position i gives true ^ true = false, so the opposite state
    // is displayed; any other character shows the flag as it is.
    return (flag) ^ Common.strings[118].charAt(i) == 'n';
  }

  /**
   * Opening the main menu also resets the page slide and redraws the full frame, because it can be
   * entered straight from reading. i is the absolute row to highlight first.
   */
  public static final void showMainMenu(int i) {
    Displayable1.pageLoader.cancelLoad();
    Displayable1.state = 3;
    MIDlet1.canvas.resetSlide();
    Common.clearMessage();
    String[] arrayOfString = new String[6];
    arrayOfString[0] = Common.strings[124];
    arrayOfString[1] = Common.strings[1];
    arrayOfString[2] = Common.strings[2];
    arrayOfString[3] = Common.strings[3];
    arrayOfString[4] = Common.strings[4];
    arrayOfString[5] = Common.strings[5];
    openMenu(0, arrayOfString, i);
    drawFrame();
    drawHeader(Common.strings[6], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  /**
   * Rows 0 to 4 always open the same submenus, in the order handleInput expects: font, text
   * options, control, font size, timing. The cyclic value rows follow, shifted up by one when the
   * light controller reports no support. Zero values are shown with string 89 in place of the
   * number.
   */
  public static final void showDisplayMenu(int i) {
    Common.clearMessage();
    if (TLightController.getInstance().isSupported()) {
      lightIndex = 5;
      widthIndex = 6;
      timeIndex = 7;
      backIndex = 8;
      itemCount = 9;
    } else {
      lightIndex = 127;
      widthIndex = 5;
      timeIndex = 6;
      backIndex = 7;
      itemCount = 8;
    }
    String[] arrayOfString = new String[itemCount];
    arrayOfString[0] = Common.strings[12];
    arrayOfString[1] = Common.strings[13];
    arrayOfString[2] = Common.strings[15];
    arrayOfString[3] = Common.strings[14];
    arrayOfString[4] = Common.strings[83];
    if (TLightController.getInstance().isSupported()) {
      if (Displayable1.lightLevel != 0) {
        arrayOfString[lightIndex] = new StringBuffer().append(Common.strings[16])
            .append(Displayable1.lightLevel).toString();
      } else {
        arrayOfString[lightIndex] = new StringBuffer().append(Common.strings[16])
            .append(Common.strings[89]).toString();
      }
    }
    if (Displayable1.extraWidth != 0) {
      arrayOfString[widthIndex] = new StringBuffer().append(Common.strings[17]).append(
          Displayable1.extraWidth).toString();
    } else {
      arrayOfString[widthIndex] = new StringBuffer().append(Common.strings[17]).append(
          Common.strings[89]).toString();
    }
    if (Displayable1.timerMinutes != 0) {
      arrayOfString[timeIndex] = new StringBuffer().append(Common.strings[18]).append(
          Displayable1.timerMinutes).toString();
    } else {
      arrayOfString[timeIndex] = new StringBuffer().append(Common.strings[18]).append(
          Common.strings[89]).toString();
    }
    arrayOfString[backIndex] = Common.strings[4];
    openMenu(2, arrayOfString, i);
    drawHeader(Common.strings[26], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  /**
   * Rows 0 to 2 show the three slide delays, numbered from 1, row 3 shows the timing mode and row
   * 4 goes back.
   */
  public static final void showTimingMenu(int i) {
    Common.clearMessage();
    String[] arrayOfString = new String[5];
    for (int j = 0; j < 3; j++) {
      arrayOfString[j] = new StringBuffer().append(Common.strings[80]).append(
          j + 1).append(Common.strings[81]).append(Displayable1.slideDelays[j]).toString();
    }
    arrayOfString[3] = Common.timingModeLabel();
    arrayOfString[4] = Common.strings[4];
    openMenu(8, arrayOfString, i);
    drawHeader(Common.strings[82], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  /**
   * flag true means the menu was opened directly, so the method cancels loading, resets the slide
   * and draws the frame itself. menuRequested = !flag records whether leaving should return to the
   * main menu (opened from there) or go back to reading. Rows: 0 go to page, 1 search, 2 to 6 the
   * five slots with "*" marking occupied ones, 7 find next, 8 back.
   */
  public static final void showNavigationMenu(boolean flag) {
    if (flag) {
      Displayable1.pageLoader.cancelLoad();
      Displayable1.state = 3;
      MIDlet1.canvas.resetSlide();
      drawFrame();
    }
    Common.clearMessage();
    Displayable1.menuRequested = !flag;
    String[] arrayOfString = new String[9];
    arrayOfString[0] = Common.strings[19];
    arrayOfString[1] = Common.strings[20];
    for (int i = 0; i < 5; i++) {
      int j = i + 1;
      if (Displayable1.slots[i] != 0) {
        arrayOfString[(i + 2)] = new StringBuffer().append(Common.strings[21]).append(
            j).append("*").toString();
      } else {
        arrayOfString[(i + 2)] = new StringBuffer().append(Common.strings[21]).append(
            j).toString();
      }
    }
    arrayOfString[7] = Common.strings[22];
    arrayOfString[8] = Common.strings[4];
    openMenu(3, arrayOfString, 0);
    drawHeader(Common.strings[23], Common.strings[24], Common.strings[25]);
    paintItems();
  }

  /**
   * Row order matches the case 5 branch of handleInput. Each flag checks a different character (2
   * to 7) of string 118 through flagState. Right-to-left does not go through flagState, so it is
   * never shown inverted.
   */
  public static final void showTextOptionsMenu() {
    Common.clearMessage();
    String[] arrayOfString = new String[9];
    arrayOfString[0] = Common.withFlag(Common.strings[36], flagState(Displayable1.justify, 2));
    arrayOfString[1] = Common.withFlag(Common.strings[37], flagState(Displayable1.hyphenation, 3));
    arrayOfString[2] = Common.withFlag(Common.strings[38], flagState(Displayable1.joinHyphenated, 4));
    arrayOfString[3] = Common.withFlag(Common.strings[39], flagState(Displayable1.joinLines, 5));
    arrayOfString[4] = Common.withFlag(Common.strings[40], flagState(Displayable1.sentencePerLine, 6));
    arrayOfString[5] = new StringBuffer().append(Common.strings[41]).append(
        Displayable1.lineSpacing).toString();
    arrayOfString[6] = Common.withFlag(Common.strings[42], flagState(Displayable1.collapseSpaces, 7));
    arrayOfString[7] = Common.withFlag("RIGH2LEFT:", Displayable1.rightToLeft);
    arrayOfString[8] = Common.strings[4];
    openMenu(5, arrayOfString, 0);
    drawHeader(Common.strings[43], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  /**
   * Colour screens get four colour rows, 5 to 8, before the back entry, for 10 rows in all; other
   * screens get 6. Rows 2 and 3 share the prefix string 46 and differ only in their arrow glyph.
   */
  public static final void showControlMenu(int i) {
    Common.clearMessage();
    int j;
    if (Common.colorScreen) {
      exitItemIndex = 9;
      j = exitItemIndex + 1;
    } else {
      exitItemIndex = 5;
      j = exitItemIndex + 1;
    }
    String[] arrayOfString = new String[j];
    arrayOfString[0] = Common.withFlag(Common.strings[44], flagState(Displayable1.scrollBar, 8));
    arrayOfString[1] = TStatusBar.modeLabel();
    arrayOfString[2] = Common.withFlag(new StringBuffer().append(Common.strings[46])
        .append(hxshared.charsToString(leftArrow, 0, 1)).toString(),
        Displayable1.outerPadding);
    arrayOfString[3] = Common.withFlag(new StringBuffer().append(Common.strings[46])
        .append(hxshared.charsToString(downArrow, 0, 1)).toString(),
        Displayable1.titleGap);
    arrayOfString[4] = Common.withFlag(Common.strings[47], flagState(Displayable1.inverted, 9));
    if (Common.colorScreen) {
      arrayOfString[5] = Common.strings[121];
      arrayOfString[6] = Common.strings[122];
      arrayOfString[7] = Common.strings[126];
      arrayOfString[8] = Common.strings[132];
    }
    arrayOfString[exitItemIndex] = Common.strings[4];
    openMenu(6, arrayOfString, i);
    drawHeader(Common.strings[48], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  /**
   * Row 2 is a separator that handleInput ignores. Font rows start at 3 and the back entry follows
   * the last font.
   */
  public static final void showFontMenu() {
    Common.clearMessage();
    String[] arrayOfString = new String[TFontManager.fontCount + 1 + 3];
    arrayOfString[0] = Common.withFlag(Common.strings[99],
        flagState(Displayable1.fontStyle != 0, 0));
    arrayOfString[1] = Common.withFlag(Common.strings[108], flagState(!Displayable1.sharpFont, 1));
    arrayOfString[2] = "-----------";
    int i = 0;
    for (int j = 0; j < TFontManager.fontCount; j++) {
      // The label is cut from the file path: after the last backslash and up to the first dot.
      // Example: "fonts\serif.fnt" gives m = 6, k = 11 and the label "serif".
      int k = TFontManager.fontFiles[j].indexOf(".", 0);
      if (k < 0) {
        k = TFontManager.fontFiles[j].length();
      }
      int m = TFontManager.fontFiles[j].lastIndexOf('\\');
      if (m < 0) {
        m = 0;
      } else {
        m += 1;
      }
      arrayOfString[(j + 3)] = TFontManager.fontFiles[j].substring(m, k);
      // Starts the menu on the current font's row, or on row 0 when no font id matches.
      if (TFontManager.fontIds[j] == Displayable1.fontId) {
        i = j + 3;
      }
    }
    arrayOfString[(TFontManager.fontCount + 3)] = Common.strings[4];
    lastRowIndex = TFontManager.fontCount + 3;
    openMenu(4, arrayOfString, i);
    drawHeader(Common.strings[49], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  public static final void showFontSizeMenu() {
    Common.clearMessage();
    String[] arrayOfString = new String[5];
    arrayOfString[0] = Common.strings[94];
    arrayOfString[1] = Common.strings[95];
    arrayOfString[2] = Common.strings[96];
    arrayOfString[3] = Common.strings[97];
    arrayOfString[4] = Common.strings[4];
    // Rows 0 to 3 are the sizes, so the current fontSize is also the start row.
    openMenu(7, arrayOfString, Displayable1.fontSize);
    drawHeader(Common.strings[27], Common.strings[7], Common.strings[8]);
    paintItems();
  }

  // Reloads the font when the current settings differ from those the pages were rendered with.
  public static final boolean ensureFontLoaded() {
    Common.clearMessage();
    TMyFont newFont = null;
    // The buffer references are dropped, which means the next menu must be drawn through drawFrame
    // before drawHeader.
    backImage = null;
    backGraphics = null;
    int j;
    int k;
    // Text colour k and background colour j swap when the display is inverted.
    if (Displayable1.inverted) {
      j = hxshared.palette[Displayable1.foregroundColor];
      k = hxshared.palette[Displayable1.backgroundColor];
    } else {
      k = hxshared.palette[Displayable1.foregroundColor];
      j = hxshared.palette[Displayable1.backgroundColor];
    }
    // The font is reloaded when any font attribute differs from the page loader's font. Colours
    // are compared only when the loaded font's backgroundMode is 0.
    if ((Displayable1.fontId != Displayable1.pageLoader.font.fontId)
        || (Displayable1.pageLoader.font.fontSize != Displayable1.fontSize)
        || (Displayable1.pageLoader.font.fontStyle != Displayable1.fontStyle)
        || (Displayable1.pageLoader.font.inverted != Displayable1.inverted)
        || (Displayable1.pageLoader.font.sharpFont != Displayable1.sharpFont)
        || ((Displayable1.pageLoader.font.backgroundMode == 0)
            && (Displayable1.pageLoader.font.textColor != k
                || Displayable1.pageLoader.font.backgroundColor != j))) {
      Common.showMessage(Common.strings[50]);
      Displayable1.pageLoader.clearSlots();
      newFont = TFontManager.loadFont(
          TFontManager.findFont(Displayable1.fontId), Displayable1.fontStyle,
          Displayable1.fontSize);
      Displayable1.settingsChanged = true;
    }
    // settingsChanged is also set by the menu toggles. When only layout settings changed, newFont
    // is still null at setFont, any exception is ignored, and relayout runs in either case.
    if (Displayable1.settingsChanged) {
      try {
        Displayable1.pageLoader.setFont(newFont);
      } catch (Exception e) {
      }
      Displayable1.relayout();
    }
    Common.setMessageVisible(false);
    // With no file open, an empty name is opened and false tells callers not to enter reading
    // state 11.
    if (Displayable1.file == null) {
      Displayable1.open("");
      return false;
    }
    return true;
  }

  /**
   * Cancel target for the navigation menu: back to the main menu at row 2 when it was opened from
   * there, otherwise back to reading (state 11) once the font check passes.
   */
  public static final void openTopMenu() {
    if (Displayable1.menuRequested) {
      showMainMenu(2);
    } else if (ensureFontLoaded()) {
      Displayable1.state = 11;
      Displayable1.menuId = 0;
      MIDlet1.canvas.resetSlide();
    }
  }

  /**
   * Same choice as openTopMenu, but a requested menu is only repainted in state 3, not rebuilt.
   */
  public static final void openMenuOrRepaint() {
    if (Displayable1.menuRequested) {
      Displayable1.state = 3;
      MIDlet1.canvas.repaint();
    } else if (ensureFontLoaded()) {
      Displayable1.state = 11;
      Displayable1.menuId = 0;
      MIDlet1.canvas.resetSlide();
    }
  }

  /**
   * Draws one hint box whose top is at y i: white interior, black outline and a one-pixel shadow
   * line below and to the right. The fill stays 1 px inside the outline.
   */
  public static final void drawValueBox(Graphics g, int i) {
    g.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
    g.setGrayScale(255);
    g.fillRect(Displayable1.screenWidth - 1 - valueWidth, i + 1,
        valueWidth - 3, menuFont.height + 1);
    g.setGrayScale(0);
    g.drawRect(Displayable1.screenWidth - 2 - valueWidth, i, valueWidth - 2,
        menuFont.height + 2);
    g.drawLine(Displayable1.screenWidth - 1 - valueWidth, i + 3
        + menuFont.height, Displayable1.screenWidth - 6, i + 3 + menuFont.height);
    g.drawLine(Displayable1.screenWidth - 3, i, Displayable1.screenWidth - 3, i
        + menuFont.height);
    g.drawLine(Displayable1.screenWidth - 5, i + 1 + menuFont.height,
        Displayable1.screenWidth - 5, i + 1 + menuFont.height);
  }

  // Draws a colour sample next to the colour rows (5 to 8) of the control menu.
  private static final void drawColorSwatches() {
    if (!Common.colorScreen)
      return;
    if (Displayable1.menuId != 6)
      return;
    int j = 0;
    // j is the visible row and j + scrollOffset the absolute row. Only absolute rows 5 to 8 get a
    // swatch, filled with that row's palette colour and outlined in black.
    while ((j < visibleRows) && (j + scrollOffset < items.length)) {
      int k = 0;
      if (j + scrollOffset == 5) {
        Displayable1.screenGraphics.setColor(hxshared.palette[Displayable1.foregroundColor]);
        k = 1;
      }
      if (j + scrollOffset == 6) {
        Displayable1.screenGraphics.setColor(hxshared.palette[Displayable1.backgroundColor]);
        k = 1;
      }
      if (j + scrollOffset == 7) {
        Displayable1.screenGraphics.setColor(hxshared.palette[Displayable1.paperColor]);
        k = 1;
      }
      if (j + scrollOffset == 8) {
        Displayable1.screenGraphics.setColor(hxshared.palette[Displayable1.statusColor]);
        k = 1;
      }
      if (k != 0) {
        Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        // Square of side h + 1 at the right of the row, aligned one pixel above the text. Example:
        // h = 10, menuWidth 100, visible row 1 gives m = 84 and n = 28.
        int m = menuWidth - menuFont.height - 6;
        int n = 8 + menuFont.height + j * (menuFont.height + 1) - 1;
        Displayable1.screenGraphics.fillRect(m, n, menuFont.height + 1, menuFont.height + 1);
        Displayable1.screenGraphics.setGrayScale(0);
        Displayable1.screenGraphics.drawRect(m - 1, n - 1, menuFont.height + 2, menuFont.height + 2);
      }
      j++;
    }
  }

  /**
   * i is the grey level of the outline; paintItems passes 0 for black. The rectangle starts 2 px
   * above the text of the selected row and is h + 2 tall.
   */
  public static final void drawHighlight(int i) {
    synchronized (Common.screenLock) {
      Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
      Displayable1.screenGraphics.setGrayScale(i);
      Displayable1.screenGraphics.drawRect(4, 7 + menuFont.height + (menuFont.height + 1)
          * selectedRow - 1, menuWidth - 7 - 1, menuFont.height + 1 + 1);
      // On the last visible row, one border pixel at (menuWidth - 4, screenHeight - 5) is redrawn,
      // always in black whatever i is.
      if (selectedRow == visibleRows - 1) {
        Displayable1.screenGraphics.setClip(0, 0, Displayable1.screenWidth, Displayable1.screenHeight);
        Displayable1.screenGraphics.setGrayScale(0);
        Displayable1.screenGraphics.drawLine(menuWidth - 4, Displayable1.screenHeight - 5, menuWidth - 4,
            Displayable1.screenHeight - 5);
      }
    }
    // paintItems clears the swatches along with the rows, so drawing them here restores them after
    // every repaint.
    drawColorSwatches();
  }

  /**
   * Colour changes are allowed only when fontId is between 5 and 8. Otherwise a message is shown
   * for 2 seconds in state 20 and false is returned.
   */
  private static final boolean canChangeColor() {
    if ((Displayable1.fontId >= 5) && (Displayable1.fontId <= 8))
      return true;
    Common.showMessage(Common.strings[123]);
    Displayable1.timeoutTime = System.currentTimeMillis() + 2000L;
    Displayable1.state = 20;
    return false;
  }

  /**
   * pendingAction 1 moves up, 2 moves down, 3 and 5 activate the selected row, and 4 backs out of
   * the current menu. Every path ends by clearing pendingAction and calling Common.finishInput.
   */
  public static final void handleInput() {
    int i;
    switch (Displayable1.pendingAction) {
      case 1:
        // At the top of the window with hidden rows above, the list pages up while the previous
        // item stays selected. Example: scrollOffset 7 and 5 visible rows end at scrollOffset 2
        // and selectedRow 4, which is absolute row 6.
        if (selectedRow > 0) {
          selectRow(selectedRow - 1);
        } else if (scrollOffset > 0) {
          for (scrollOffset -= 1, i = 0; (i < visibleRows - 1)
              && (scrollOffset > 0); i++) {
            scrollOffset -= 1;
            selectedRow += 1;
          }
          paintItems();
        } else {
          // Up from the first item wraps to the last one. Example: 9 items and 5 rows give
          // scrollOffset 4 and selectedRow 4, absolute row 8; with 3 items the result is
          // scrollOffset 0 and selectedRow 2.
          scrollOffset = (items.length - visibleRows);
          if (scrollOffset < 0) {
            scrollOffset = 0;
          }
          selectedRow = (visibleRows - 1);
          if (selectedRow > items.length - 1) {
            selectedRow = (items.length - 1);
          }
          paintItems();
        }
        Displayable1.pendingAction = 0;
        break;
      case 2:
        // Inside the window the highlight moves down, and down on the last item wraps to the top.
        if (selectedRow < visibleRows - 1) {
          if (selectedRow + scrollOffset < items.length - 1) {
            selectRow(selectedRow + 1);
          } else {
            scrollOffset = 0;
            selectedRow = 0;
            paintItems();
          }
        } else if (scrollOffset + selectedRow < items.length - 1) {
          // At the bottom of the window the list pages down while the next item stays selected.
          // Example: 12 items, 5 rows, scrollOffset 0 and selectedRow 4 end at scrollOffset 5 and
          // selectedRow 0, which is absolute row 5.
          for (scrollOffset += 1, i = 0; (i < visibleRows - 1)
              && (scrollOffset < items.length - visibleRows); i++) {
            scrollOffset += 1;
            selectedRow -= 1;
          }
          paintItems();
        } else {
          scrollOffset = 0;
          selectedRow = 0;
          paintItems();
        }
        Displayable1.pendingAction = 0;
        break;
      case 3:
      case 5:
        // menuId values as set by the show methods: 0 main, 2 display, 3 navigation, 4 font, 5
        // text options, 6 control, 7 font size, 8 timing.
        switch (Displayable1.menuId) {
          default:
            break;
          case 0:
            // Main menu rows: 0 opens the built-in book resource, 1 display, 2 navigation, 3 help
            // text with right-to-left turned off, 4 back to reading, 5 exit.
            switch (scrollOffset + selectedRow) {
              case 0:
                Displayable1.open("resource2:res/book");
                break;
              case 1:
                showDisplayMenu(0);
                break;
              case 2:
                showNavigationMenu(false);
                break;
              case 3:
                ensureFontLoaded();
                Displayable1.rightToLeft = false;
                Displayable1.open("resource:res/rmhelp.txt");
                break;
              case 4:
                if (ensureFontLoaded()) {
                  Displayable1.state = 11;
                  Displayable1.menuId = 0;
                  MIDlet1.canvas.resetSlide();
                }
                break;
              case 5:
                Displayable1.exit();
            }
            break;
          case 2:
            // The cast to byte lets the row be compared with the byte index fields. Rows above 4
            // are matched against lightIndex, widthIndex, timeIndex and backIndex, which shift
            // when light is not supported.
            i = (byte)(scrollOffset + selectedRow);
            switch (scrollOffset + selectedRow) {
              case 0:
                showFontMenu();
                break;
              case 1:
                showTextOptionsMenu();
                break;
              case 2:
                showControlMenu(0);
                break;
              case 3:
                showFontSizeMenu();
                break;
              case 4:
                showTimingMenu(0);
                break;
              default:
                if (i == lightIndex) {
                  // Light level cycles through 0 to 5; a press at 5 wraps to 0, and level 0 turns
                  // the light off.
                  Displayable1.lightLevel += 1;
                  if (Displayable1.lightLevel > 5) {
                    Displayable1.lightLevel = 0;
                  }
                  if (TLightController.getInstance().isSupported()) {
                    if (Displayable1.lightLevel != 0) {
                      setItem(lightIndex, new StringBuffer().append(
                          Common.strings[16]).append(Displayable1.lightLevel).toString());
                    } else {
                      setItem(lightIndex, new StringBuffer().append(
                          Common.strings[16]).append(Common.strings[89]).toString());
                    }
                  }
                  Common.setLightEnabled(Displayable1.lightLevel > 0);
                } else {
                  if (i == widthIndex) {
                    // Extra width steps 0, 5, 10, 15, 20 and then wraps to 0.
                    Displayable1.extraWidth += 5;
                    if (Displayable1.extraWidth > 20) {
                      Displayable1.extraWidth = 0;
                    }
                    if (Displayable1.extraWidth != 0) {
                      setItem(widthIndex, new StringBuffer().append(
                          Common.strings[17]).append(Displayable1.extraWidth).toString());
                    } else {
                      setItem(widthIndex, new StringBuffer().append(
                          Common.strings[17]).append(Common.strings[89]).toString());
                    }
                  } else {
                    if (i == timeIndex) {
                      // Each press restarts the timer from now and steps the minutes 0, 10, ... 60
                      // and back to 0.
                      Displayable1.timerStart = System.currentTimeMillis();
                      Displayable1.timerMinutes += 10;
                      if (Displayable1.timerMinutes > 60) {
                        Displayable1.timerMinutes = 0;
                      }
                      if (Displayable1.timerMinutes != 0) {
                        setItem(timeIndex, new StringBuffer().append(
                            Common.strings[18]).append(Displayable1.timerMinutes).toString());
                      } else {
                        setItem(timeIndex, new StringBuffer().append(
                            Common.strings[18]).append(Common.strings[89]).toString());
                      }
                    } else if (i == backIndex) {
                      showMainMenu(1);
                    }
                  }
                }
                break;
            }
            break;
          case 3:
            switch (scrollOffset + selectedRow) {
              case 0:
                // The page number offered to the input form is position / 128 + 1; for example
                // position 300 gives 3.
                TInputForm.show(
                    Common.strings[55], 2, String.valueOf(Displayable1.position / 128 + 1),
                    (byte)0);
                break;
              case 1:
                TInputForm.show(Common.strings[56], 0, Displayable1.searchText,
                    (byte)4);
                break;
              case 2:
              case 3:
              case 4:
              case 5:
              case 6:
                // Rows 2 to 6 restore slots 0 to 4, then return to reading when the font check
                // passes.
                Displayable1.restoreSlot(scrollOffset + selectedRow - 2);
                if (ensureFontLoaded()) {
                  Displayable1.state = 11;
                  Displayable1.menuId = 0;
                  MIDlet1.canvas.resetSlide();
                }
                break;
              case 7:
                Displayable1.findNext();
                break;
              case 8:
                showMainMenu(2);
            }
            break;
          case 4:
            switch (scrollOffset + selectedRow) {
              case 0:
                // Rows 0 and 1 toggle font style and sharpness in place and mark the settings
                // changed. Row 2, the separator, does nothing.
                if (Displayable1.fontStyle != 0) {
                  Displayable1.fontStyle = 0;
                } else {
                  Displayable1.fontStyle = 1;
                }
                setItem(0, Common.withFlag(Common.strings[99],
                    flagState(Displayable1.fontStyle != 0, 0)));
                Displayable1.settingsChanged = true;
                break;
              case 1:
                Displayable1.sharpFont = (!Displayable1.sharpFont);
                setItem(1, Common.withFlag(Common.strings[108],
                    flagState(!Displayable1.sharpFont, 1)));
                Displayable1.settingsChanged = true;
                break;
              case 2:
                break;
              default:
                if (scrollOffset + selectedRow == lastRowIndex) {
                  showDisplayMenu(0);
                } else {
                  // A font row stores that font's id, and inverted stays true only when the new
                  // font can also be inverted. The change is picked up later by ensureFontLoaded
                  // comparing fontId.
                  Displayable1.fontId = TFontManager.fontIds[(scrollOffset + selectedRow - 3)];
                  Displayable1.inverted = (Displayable1.inverted & TFontManager.canInvert[(scrollOffset + selectedRow - 3)]);
                  showDisplayMenu(0);
                }
                break;
            }
            break;
          case 5:
            switch (scrollOffset + selectedRow) {
              case 0:
                Displayable1.justify = !Displayable1.justify;
                setItem(0, Common.withFlag(Common.strings[36],
                    flagState(Displayable1.justify, 2)));
                Displayable1.settingsChanged = true;
                break;
              case 1:
                Displayable1.hyphenation = (!Displayable1.hyphenation);
                setItem(1, Common.withFlag(Common.strings[37],
                    flagState(Displayable1.hyphenation, 3)));
                Displayable1.settingsChanged = true;
                break;
              case 2:
                Displayable1.joinHyphenated = (!Displayable1.joinHyphenated);
                setItem(2, Common.withFlag(Common.strings[38],
                    flagState(Displayable1.joinHyphenated, 4)));
                Displayable1.settingsChanged = true;
                break;
              case 3:
                Displayable1.joinLines = (!Displayable1.joinLines);
                setItem(3, Common.withFlag(Common.strings[39],
                    flagState(Displayable1.joinLines, 5)));
                Displayable1.settingsChanged = true;
                break;
              case 4:
                Displayable1.sentencePerLine = (!Displayable1.sentencePerLine);
                setItem(4, Common.withFlag(Common.strings[40],
                    flagState(Displayable1.sentencePerLine, 6)));
                Displayable1.settingsChanged = true;
                break;
              case 5:
                // Line spacing cycles -2 to 3; a press at 3 wraps to -2.
                Displayable1.lineSpacing += 1;
                if (Displayable1.lineSpacing > 3) {
                  Displayable1.lineSpacing = -2;
                }
                setItem(5, new StringBuffer().append(Common.strings[41]).append(
                    Displayable1.lineSpacing).toString());
                Displayable1.settingsChanged = true;
                break;
              case 6:
                Displayable1.collapseSpaces = (!Displayable1.collapseSpaces);
                setItem(6, Common.withFlag(Common.strings[42],
                    flagState(Displayable1.collapseSpaces, 7)));
                Displayable1.settingsChanged = true;
                break;
              case 7:
                Displayable1.rightToLeft = (!Displayable1.rightToLeft);
                setItem(7, Common.withFlag("RIGH2LEFT:",
                    Displayable1.rightToLeft));
                Displayable1.settingsChanged = true;
                break;
              case 8:
                showDisplayMenu(1);
            }
            break;
          case 6:
            // The back row is tested first because its index depends on the screen type.
            if (scrollOffset + selectedRow == exitItemIndex) {
              showDisplayMenu(2);
            } else {
              switch (scrollOffset + selectedRow) {
                case 0:
                  Displayable1.scrollBar = !Displayable1.scrollBar;
                  setItem(0, Common.withFlag(Common.strings[44],
                      flagState(Displayable1.scrollBar, 8)));
                  Displayable1.settingsChanged = true;
                  break;
                case 1:
                  Displayable1.statusBarMode += 1;
                  if (Displayable1.statusBarMode > 2) {
                    Displayable1.statusBarMode = 0;
                  }
                  setItem(1, TStatusBar.modeLabel());
                  Displayable1.settingsChanged = true;
                  break;
                case 2:
                  Displayable1.outerPadding = !Displayable1.outerPadding;
                  setItem(2, Common.withFlag(
                      new StringBuffer().append(Common.strings[46]).append(
                      hxshared.charsToString(leftArrow, 0, 1)).toString(),
                      Displayable1.outerPadding));
                  Displayable1.settingsChanged = true;
                  break;
                case 3:
                  Displayable1.titleGap = (!Displayable1.titleGap);
                  setItem(3, Common.withFlag(
                      new StringBuffer().append(Common.strings[46]).append(
                      hxshared.charsToString(downArrow, 0, 1)).toString(),
                      Displayable1.titleGap));
                  Displayable1.settingsChanged = true;
                  break;
                case 4:
                  // Inversion is refused for fonts that cannot be inverted: a message is shown for
                  // 2 seconds in state 18.
                  if (!TFontManager.canInvert[TFontManager.findFont(Displayable1.fontId)]) {
                    Common.showMessage(Common.strings[120]);
                    Displayable1.timeoutTime = (System.currentTimeMillis() + 2000L);
                    Displayable1.state = 18;
                  } else {
                    Displayable1.inverted = !Displayable1.inverted;
                    setItem(4, Common.withFlag(Common.strings[47],
                        flagState(Displayable1.inverted, 9)));
                    Displayable1.settingsChanged = true;
                  }
                  break;
                case 5:
                  if ((5 != exitItemIndex) && (canChangeColor())) {
                    // Colours cycle through palette entries 0 to 15. paintItems redraws the swatch
                    // because it goes through drawHighlight.
                    Displayable1.foregroundColor += 1;
                    if (Displayable1.foregroundColor >= 16) {
                      Displayable1.foregroundColor = 0;
                    }
                    paintItems();
                  }
                  break;
                case 6:
                  if (canChangeColor()) {
                    Displayable1.backgroundColor += 1;
                    if (Displayable1.backgroundColor >= 16) {
                      Displayable1.backgroundColor = 0;
                    }
                    // Changing the background colour also sets the paper colour to match.
                    Displayable1.paperColor = Displayable1.backgroundColor;
                    paintItems();
                  }
                  break;
                case 7:
                  if (canChangeColor()) {
                    // Paper colour can change only when not inverted. The page loader is told to
                    // refresh its colours after each step.
                    if (!Displayable1.inverted) {
                      Displayable1.paperColor += 1;
                      if (Displayable1.paperColor >= 16) {
                        Displayable1.paperColor = 0;
                      }
                      paintItems();
                      Displayable1.pageLoader.refreshColors();
                    } else {
                      Common.showMessage(Common.strings[127]);
                      Displayable1.timeoutTime = (System.currentTimeMillis() + 2000L);
                      Displayable1.state = 20;
                    }
                  }
                  break;
                case 8:
                  Displayable1.statusColor += 1;
                  if (Displayable1.statusColor >= 16) {
                    Displayable1.statusColor = 0;
                  }
                  paintItems();
              }
            }
            break;
          case 7:
            // Rows 0 to 3 set the font size and row 4 leaves it unchanged. Both return to the
            // display menu with row 3 selected.
            if (scrollOffset + selectedRow < 4) {
              Displayable1.fontSize = (byte)(scrollOffset + selectedRow);
              Displayable1.settingsChanged = true;
            }
            showDisplayMenu(3);
            break;
          case 8:
            i = scrollOffset + selectedRow;
            if (i < 3) {
              // Each delay steps by 100 and wraps from above 2000 back to 100. Row 3 cycles the
              // slide kind through 0 to 2, and row 4 returns to the display menu at row 4.
              Displayable1.slideDelays[i] += 100;
              if (Displayable1.slideDelays[i] > 2000) {
                Displayable1.slideDelays[i] = 100;
              }
              setItem(i, new StringBuffer().append(Common.strings[80]).append(
                  i + 1).append(Common.strings[81]).append(Displayable1.slideDelays[i]).toString());
            } else if (i == 3) {
              Displayable1.slideKind += 1;
              if (Displayable1.slideKind > 2) {
                Displayable1.slideKind = 0;
              }
              setItem(3, Common.timingModeLabel());
            } else {
              showDisplayMenu(4);
            }
            break;
        }
        break;
      case 4:
        // Backing out of a submenu returns to the display menu with that submenu's row selected.
        // The display menu returns to the main menu at row 1, and the main menu returns to
        // reading.
        switch (Displayable1.menuId) {
          default:
            break;
          case 0:
            if (ensureFontLoaded()) {
              Displayable1.state = 11;
              Displayable1.menuId = 0;
              MIDlet1.canvas.resetSlide();
            }
            break;
          case 2:
            showMainMenu(1);
            break;
          case 3:
            if (confirmPending) {
              openTopMenu();
            } else if ((scrollOffset + selectedRow >= 2)
                && (scrollOffset + selectedRow <= 6)) {
              if (ensureFontLoaded()) {
                Displayable1.storeSlot(scrollOffset
                    + selectedRow - 2);
              }
            } else if (scrollOffset + selectedRow == 7) {
              if (ensureFontLoaded()) {
                Displayable1.findNext();
              }
            } else {
              openTopMenu();
            }
            break;
          case 4:
            showDisplayMenu(0);
            break;
          case 5:
            showDisplayMenu(1);
            break;
          case 6:
            showDisplayMenu(2);
            break;
          case 7:
            showDisplayMenu(3);
            break;
          case 8:
            showDisplayMenu(4);
        }
    }
    // Cleared again here so that action codes with no handling are consumed as well.
    Displayable1.pendingAction = 0;
    Common.finishInput();
  }
}
