/**
 * Bundles static helpers, mostly over plain int and Object arrays used as small records whose
 * layouts are noted where they are built. A message window joins a text block, a 3×3 frame grid, a
 * 1×5 content grid and a scroll view: createWindow builds it, layoutWindow sizes it, scrollWindow
 * and tickWindow update it and drawWindow paints it, and these share windowIcon, arrowHighlights
 * and two scratch rectangles. Lists pair a table grid, whose odd indices are items and even ones
 * separators, with a scroll view and a selection. The rest covers a growable byte buffer, a ring
 * buffer, a hash table, a clip stack, bit-set driven resource loading and 13-bit fixed-point
 * maths.
 */
public final class Utils {

   // Icon id, width and height of the current message window.
   private static int[] windowIcon = new int[3];
   /**
    * Shared by layoutWindow and drawWindow; each overwrites them.
    */
   private static int[] scratchRectA = new int[4];
   /**
    * At the end of layoutWindow it holds the text area, which is scratchRectA narrowed by the
    * margin on both sides; in drawWindow it holds one content cell at a time.
    */
   private static int[] scratchRectB = new int[4];
   // Highlight timers for the scroll arrows.
   private static int[] arrowHighlights;
   /**
    * Scratch rectangle reused by hitTestRow, updateSelection and getItemRect, so its contents only
    * hold until the next of those calls.
    */
   private static int[] cellRect;
   private static int[][] spareRects;
   /**
    * Index of the next free clipStack entry: pushClip saves the current clip there and increments
    * it, and popClip decrements it and restores that entry, so pushes and pops must pair up.
    */
   private static int clipDepth;
   // Saved clip rectangles (x, y, width, height).
   private static int[][] clipStack;
   /**
    * Read cyclically by dirX and dirY, with dirY one entry after dirX: direction 0 gives (0, 1), 1
    * gives (1, 0), 2 gives (0, -1) and 3 gives (-1, 0).
    */
   private static final int[] directionTable;
   /**
    * Per resource kind, the entries requested for the next load. loadPendingBatch clears them bit by
    * bit as it works through them.
    */
   private static int[][] pendingBits;
   /**
    * Per resource kind, the entries currently loaded; loadPendingBatch sets bits as it calls
    * ResourceTable.loadEntry and clearUnusedBits clears them as it calls
    * ResourceTable.unloadEntry.
    */
   private static int[][] loadedBits;
   /**
    * The most entries of each kind that one loadPendingBatch call loads.
    */
   private static final int[] loadBatchSizes;
   /**
    * Entry count per resource kind: it sizes each bit set made by allocateBitRows and bounds the
    * scan in clearUnusedBits.
    */
   private static final int[] bitCounts;

   static {
      // scrollWindow sets index 2 for direction -1 and index 3 for +1. Every entry counts down in
      // tickWindow.
      arrowHighlights = new int[4];
      cellRect = new int[4];
      spareRects = new int[8][4];
      clipStack = new int[8][4];
      directionTable = new int[]{0, 1, 0, -1};
      // Both tables hold six null rows until allocateBitRows fills them, so no pending or loaded
      // bit helper may run before it.
      pendingBits = new int[6][];
      loadedBits = new int[6][];
      loadBatchSizes = new int[]{1, 100, 10, 10, 1, 1};
      bitCounts = new int[]{20, 120, 1444, 19, 7, 3};
      "0123456789abcdef".toCharArray();
   }

   /**
    * Returns a new four-element array whatever size is passed.
    */
   public static int[] newIntArray(int ignoredSize) {
      return new int[4];
   }

   /**
    * Counts every positive entry down by one and leaves zero and negative entries as they are, so
    * timers stop at zero; tickWindow runs it over arrowHighlights.
    */
   public static void decrementAll(int[] values) {
      int index = values.length;
      while(index-- > 0) {
         if(values[index] > 0) {
            --values[index];
         }
      }
   }

   public static void setTen(int[] values, int index) {
      values[index] = 10;
   }

   public static void clearAt(int[] values, int index) {
      values[index] = 0;
   }

   public static boolean isPositiveAt(int[] values, int index) {
      return values[index] > 0;
   }

   /**
    * Window layout is [text block, outer rect, frame grid, scroll view, content grid], as
    * createWindow fills it.
    */
   private static int[] getWindowRect(Object[] window) {
      return (int[])window[1];
   }

   private static Object[] getWindowText(Object[] window) {
      return (Object[])window[0];
   }

   private static int[][] getContentGrid(Object[] window) {
      return (int[][])window[4];
   }

   private static int[][] getWindowView(Object[] window) {
      return (int[][])window[3];
   }

   /**
    * The frame is a 3×3 grid with 17-pixel corners, and the middle row and column take the rest.
    * Example: a 200×120 rect gives middle sizes 166 and 86. The text area is the rect inset by 6,
    * less HudRenderer.halfWidth on each side.
    */
   private static void layoutWindow(Object[] window) {
      int[] rect = getWindowRect(window);
      int[][] frame = (int[][])window[2];
      setCellSize(frame, 0, 0, 17);
      setCellSize(frame, 0, 2, 17);
      setCellSize(frame, 1, 0, 17);
      setCellSize(frame, 1, 2, 17);
      setCellSize(frame, 0, 1, rect[2] - 34);
      setCellSize(frame, 1, 1, rect[3] - 34);
      setOrigin(frame, rect[0], rect[1]);
      recomputeOffsets(frame);
      // scratchRectA becomes the inner area, inset 6 on every side, so width and height each
      // shrink by 12.
      scratchRectA[0] = rect[0] + 6;
      scratchRectA[1] = rect[1] + 6;
      scratchRectA[2] = rect[2] - 12;
      scratchRectA[3] = rect[3] - 12;
      int margin = HudRenderer.halfWidth;
      scratchRectB[0] = scratchRectA[0] + margin;
      scratchRectB[1] = scratchRectA[1];
      scratchRectB[2] = scratchRectA[2] - (margin << 1);
      scratchRectB[3] = scratchRectA[3];
      int textWidth = scratchRectB[2];
      int textHeight = scratchRectB[3];
      Object[] text = getWindowText(window);
      // Wrapping at the text width rebuilds the line list and sets the block's total height, which
      // getTextHeight reads on the next line.
      wrapText(text, textWidth);
      int wrappedHeight = getTextHeight(text);
      int[][] content = getContentGrid(window);
      int[][] view = getWindowView(window);
      // Setting the view rect resets the scroll bounds and position from the previous content
      // size; setGridExtent at the end sets them again once the new content height is known.
      copyGridRect(view, scratchRectB);
      int spacing = HudRenderer.halfWidth;
      // The content grid is one column by five rows, from the top: spacing, icon, spacing, text,
      // spacing.
      setCellSize(content, 0, 0, textWidth);
      setCellSize(content, 1, 0, spacing);
      setCellSize(content, 1, 1, windowIcon[2]);
      setCellSize(content, 1, 2, spacing);
      setCellSize(content, 1, 3, wrappedHeight);
      setCellSize(content, 1, 4, spacing);
      // Free height goes to rows 1 and 3, the icon and text rows, at equal weight. Example:
      // spacing 4, icon 20 and text 30 use 62 of a height of 100, so the 38 left splits as 19 and
      // 19, giving rows of 39 and 49.
      distributeBytes(content, 1, new byte[]{0, 2, 0, 2, 0}, textHeight);
      recomputeOffsets(content);
      // The scroll extent is the content grid's total height, so content taller than the text area
      // can be scrolled.
      setGridExtent(view, textWidth, content[1][3]);
   }

   /**
    * Copies the four values of rect into the window's own rect before laying out.
    */
   private static void copyRectAndLayout(Object[] window, int[] rect) {
      GameEngine.copyArray(rect, 0, getWindowRect(window), 0, 4);
      layoutWindow(window);
   }

   public static Object[] createWindow(String message, int[] rect, int icon) {
      Object[] window = new Object[5];
      // windowIcon is shared, so creating a window replaces the icon that every window's
      // drawWindow draws. It must be set before the first layout, because layoutWindow reads the
      // icon height.
      windowIcon[0] = icon;
      windowIcon[1] = Renderer.getImageWidth(icon);
      windowIcon[2] = Renderer.getImageHeight(icon);
      // The text block uses font 2, the same font whose height scrollWindow steps by.
      window[0] = createTextBlock(2);
      window[1] = new int[4];
      window[2] = createGrid(3, 3);
      window[3] = createScrollView();
      window[4] = createGrid(1, 5);
      copyRectAndLayout(window, rect);
      Object[] text = getWindowText(window);
      ((int[])text[0])[0] = 2;
      // The buffer is cleared and filled only after the first layout ran over an empty block, so
      // the layouts that follow are the ones that size the text row and scroll extent to the
      // message.
      clearBuffer(text);
      getBuffer(text).append(message);
      layoutWindow(window);
      copyRectAndLayout(window, rect);
      return window;
   }

   public static void scrollWindow(Object[] window, int kind, int key) {
      // Only event kinds 0 and 2 scroll. A key press moves the view one line of font 2 and lights the
      // matching arrow for 10 tickWindow calls. Direction -1 maps to index (-1 + 5) >> 1 = 2 and
      // +1 maps to 3.
      if(isPressOrRepeat(kind)) {
         moveGrid(getWindowView(window), 0, keyDirectionUpDown(key) * Renderer.getFontHeight(2));
         int direction;
         if((direction = keyDirectionUpDown(key)) != 0) {
            arrowHighlights[direction + 5 >> 1] = 10;
         }
      }
   }

   public static void drawWindow(Object[] window) {
      int[] rect = getWindowRect(window);
      // The background fill covers the outer rect inset by 3 on every side.
      Renderer.setColor(158141);
      GameEngine.copyArray(rect, 0, scratchRectA, 0, 4);
      inflateRect(scratchRectA, -3);
      fillArea(scratchRectA);
      int[][] content = getContentGrid(window);
      int[][] view = getWindowView(window);
      int[] viewRect = view[3];
      // Clipping to the view rect cuts off content scrolled outside it; the clip goes back to the
      // whole target once the text is drawn.
      Renderer.setClip(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
      getGridRect(view, scratchRectA);
      // Moving the content grid to the view's scrolled origin makes every cell rectangle come out
      // in screen coordinates.
      setOrigin(content, scratchRectA[0], scratchRectA[1]);
      getCellRect(content, scratchRectB, 0, 0);
      getCellRect(content, scratchRectB, 0, 1);
      // Centres the icon in its row cell on both axes. Example: a cell 100 wide and an icon 40
      // wide put the icon 30 pixels in from the cell's left.
      Renderer.drawImage(windowIcon[0], scratchRectB[0] + (scratchRectB[2] - windowIcon[1] >> 1), scratchRectB[1] + (scratchRectB[3] - Renderer.getImageHeight(windowIcon[0]) >> 1));
      Object[] text = getWindowText(window);
      getCellRect(content, scratchRectB, 0, 3);
      HudRenderer.drawText(2, text, scratchRectB, 4096, 16777215, 0);
      Renderer.setClip(0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
      // Arrows appear only when icon height plus text height is greater than the view height, that
      // is when there is something to scroll.
      int contentHeight = getTextHeight(getWindowText(window)) + windowIcon[2];
      if(contentHeight > getWindowView(window)[3][3]) {
         // In getGridFlags the values 4 and 8 belong to axis 1, so the mask 12 keeps only the
         // vertical scroll flags.
         int flags = getGridFlags(view) & 12;
         GameEngine.copyArray(view[3], 0, scratchRectA, 0, 4);
         GameEngine.copyArray(rect, 0, scratchRectA, 0, 4);
         inflateRect(scratchRectA, -3);
         HudRenderer.drawEdgeArrows(scratchRectA, flags, arrowHighlights);
      }
   }

   /**
    * The window argument is not read; the highlights are the shared static array.
    */
   public static void tickWindow(Object[] window) {
      decrementAll(arrowHighlights);
   }

   public static int[][] getListView(Object[] list) {
      return (int[][])list[1];
   }

   private static Object[] getListTable(Object[] list) {
      return (Object[])list[0];
   }

   public static int hitTestRow(Object[] list, int y) {
      int[][] grid = getListView(list);
      int[] bounds = grid[3];
      // Only a y within the view's vertical span can hit a row; x is not checked.
      if(y >= bounds[1] && y < bounds[1] + bounds[3]) {
         getGridRect(grid, cellRect);
         Object[] table = getListTable(list);
         // The table grid is moved to the scrolled content origin so its row offsets compare
         // directly with a screen y.
         setTableOrigin(table, cellRect[0], cellRect[1]);
         int row = findCellIndex(getGridMatrix(table), 1, y);
         // Odd grid rows are items and even ones separators, so grid row 2k+1 maps to item k and a
         // separator gives -1. Example: grid row 5 is item 2 and grid row 4 gives -1.
         return row >= 0 && row % 2 != 0 ? row >> 1 : -1;
      } else {
         return -1;
      }
   }

   public static int[] getListSelection(Object[] list) {
      return (int[])list[2];
   }

   public static void updateSelection(Object[] list) {
      // Needs resetSelection to have created the selection. Scrolls so the selected row's centre sits
      // at the view's centre, then clamps. The shift applies after the subtraction and turns the
      // result into fixed point. Example: a row centre of 100 with a view height of 60 gives a
      // scroll of 70 << 13.
      Object[] table = getListTable(list);
      if(getTableInts(table, 0)[0] > 0) {
         // A zero origin puts the row rect in content coordinates, the space the scroll position
         // is measured in.
         setTableOrigin(table, 0, 0);
         getRowRect(table, cellRect, getListSelection(list)[1]);
         int[][] grid = getListView(list);
         int centerX = cellRect[0] + (cellRect[2] >> 1);
         int centerY = cellRect[1] + (cellRect[3] >> 1);
         grid[1][0] = centerX - (grid[3][2] >> 1) << 13;
         grid[1][1] = centerY - (grid[3][3] >> 1) << 13;
         clampVec(grid[1], grid[2]);
      }
   }

   public static Object[] createList(Object[] table) {
      // List layout is [table, scroll view, selection]. The selection stays null until
      // resetSelection, and slot 3 is left null.
      Object[] list = new Object[4];
      list[0] = table;
      list[1] = createScrollView();
      return list;
   }

   /**
    * Builds a new selection sized to the table's current row count, so any previous index and
    * disabled entries are dropped.
    */
   public static Object[] resetSelection(Object[] list) {
      list[2] = createSelection(getTableInts(getListTable(list), 0)[0]);
      return list;
   }

   /**
    * Copies the list's view rect, not the rect of its scrolled content.
    */
   public static void copyRect(Object[] list, int[] out) {
      int[][] grid = getListView(list);
      GameEngine.copyArray(grid[3], 0, out, 0, 4);
   }

   /**
    * Item (row, column) sits at grid cell (2·column+1, 2·row+1), between separators, so item (0,
    * 0) is cell (1, 1); getGridRect puts the scroll offset into the result.
    */
   public static void getItemRect(Object[] list, int[] out, int row, int column) {
      getGridRect(getListView(list), cellRect);
      Object[] table = getListTable(list);
      setTableOrigin(table, cellRect[0], cellRect[1]);
      int[][] cells = getGridMatrix(table);
      getCellRect(cells, out, (column << 1) + 1, (row << 1) + 1);
   }

   /**
    * Table slots 1 and 2 hold optional weight arrays for grid rows and columns; when non-null, the
    * rect's height or width is shared out by them, and cells of weight zero keep their size. The
    * scroll extent then becomes the table's total size.
    */
   public static void layoutChildren(Object[] list, int[] rect) {
      int[][] grid = getListView(list);
      copyGridRect(grid, rect);
      Object[] table = getListTable(list);
      int width = rect[2];
      int height = rect[3];
      int[][] cells = getGridMatrix(table);
      int[] rowWeights;
      if((rowWeights = getTableInts(table, 1)) != null) {
         distributeWeights(cells, 1, height, rowWeights);
      }

      int[] columnWeights;
      if((columnWeights = getTableInts(table, 2)) != null) {
         distributeWeights(cells, 0, width, columnWeights);
      }

      recomputeOffsets(cells);
      setGridExtent(grid, getTableWidth(table), getTableHeight(table));
   }

   public static int getSelectedRow(Object[] list) {
      int[] selection;
      // Returns the selected index, or -1 before resetSelection.
      return (selection = getListSelection(list)) == null ? -1 : selection[1];
   }

   public static int[][] getGridMatrix(Object[] table) {
      return (int[][])table[3];
   }

   public static void setTableOrigin(Object[] table, int x, int y) {
      setOrigin(getGridMatrix(table), x, y);
   }

   private static int[] getTableInts(Object[] table, int index) {
      return (int[])table[index];
   }

   /**
    * Uses getCellBounds, so the rect spans the grid's whole width at the item row's height.
    */
   public static void getRowRect(Object[] table, int[] out, int row) {
      getCellBounds(getGridMatrix(table), out, 0, (row << 1) + 1);
   }

   /**
    * Table layout is [{rows, columns, separator size, 0}, row weights, column weights, grid]. The
    * grid is (2·columns+1) by (2·rows+1) so separators surround and divide the items; 3 rows give
    * 7 grid rows.
    */
   public static Object[] createTable(int rows, int columns) {
      Object[] table = new Object[4];
      table[0] = new int[]{rows, columns, 0, 0};
      table[3] = createGrid((columns << 1) + 1, (rows << 1) + 1);
      return table;
   }

   /**
    * Sets every item row, at the odd grid indices, to 24; separator rows keep their size, and each
    * setCellSize recomputes offsets.
    */
   public static void setItemRowHeights(Object[] table, int ignored) {
      int row = getTableInts(table, 0)[0];
      int[][] cells = getGridMatrix(table);

      while(row-- > 0) {
         setCellSize(cells, 1, (row << 1) + 1, 24);
      }
   }

   /**
    * Sets every even row and column, both outer edges included, to 2 and records 2 as the
    * separator size in the header; 3 rows give 4 separator rows.
    */
   public static void setSeparatorSizes(Object[] table, int ignored) {
      getTableInts(table, 0)[2] = 2;
      int[][] cells = getGridMatrix(table);
      int rows = getTableInts(table, 0)[0];
      int columns = getTableInts(table, 0)[1];

      for(int index = 0; index <= rows; ++index) {
         setCellSize(cells, 1, index << 1, 2);
      }

      for(int index = 0; index <= columns; ++index) {
         setCellSize(cells, 0, index << 1, 2);
      }

      recomputeOffsets(cells);
   }

   /**
    * Zeroes the width of every item column; separator columns keep theirs.
    */
   public static void clearItemColumnWidths(Object[] table, int ignored) {
      int column = getTableInts(table, 0)[1];
      int[][] cells = getGridMatrix(table);

      while(column-- > 0) {
         setCellSize(cells, 0, (column << 1) + 1, 0);
      }
   }

   /**
    * Totals come from the grid header and are current only as of the last recomputeOffsets.
    */
   public static int getTableWidth(Object[] table) {
      return getGridMatrix(table)[1][2];
   }

   public static int getTableHeight(Object[] table) {
      return getGridMatrix(table)[1][3];
   }

   /**
    * row counts items, so it maps to grid row 2·row+1.
    */
   public static void setItemRowSize(Object[] table, int row, int size) {
      setCellSize(getGridMatrix(table), 1, (row << 1) + 1, size);
   }

   // Always resizes the first column.
   public static void setItemColumnSize(Object[] table, int column, int size) {
      setCellSize(getGridMatrix(table), 0, (0 << 1) + 1, size);
   }

   /**
    * Widens the item column to at least width and raises the item row to at least 24, writing the
    * size arrays directly; offsets and totals stay stale until recomputeOffsets runs.
    */
   public static void growItemCell(Object[] table, int row, int column, int width, int ignored) {
      int[][] cells = getGridMatrix(table);
      int minHeight = 24;
      int rowIndex = (row << 1) + 1;
      int columnIndex = (column << 1) + 1;
      if(cells[2][columnIndex] < width) {
         cells[2][columnIndex] = width;
      }

      if(cells[3][rowIndex] < minHeight) {
         cells[3][rowIndex] = minHeight;
      }
   }

   // Ring buffer: [read, write, entry size, capacity, entries...]
   public static int[] createRing(int ignoredSize, int ignoredCount) {
      // 4 header ints plus 16 entries of 4 ints make 68. read == write means empty and a push that
      // would make them equal is refused, so at most 15 entries fit.
      int[] ring = new int[68];
      ring[2] = 4;
      ring[3] = 16;
      return ring;
   }

   /**
    * Drops every unread entry by moving read up to write.
    */
   public static void clearRing(int[] ring) {
      ring[0] = ring[1];
   }

   /**
    * Copies the oldest entry into out, which needs room for 4 ints, and advances read with
    * wraparound; when empty it returns false and leaves out alone.
    */
   public static boolean pollRing(int[] ring, int[] out) {
      if(ring[0] != ring[1]) {
         GameEngine.copyArray(ring, 4 + ring[0] * ring[2], out, 0, ring[2]);
         ring[0] = (ring[0] + 1) % ring[3];
         return true;
      } else {
         return false;
      }
   }

   /**
    * Refuses and stores nothing when advancing write would meet read, which is how a full ring is
    * told from an empty one.
    */
   public static boolean pushRing(int[] ring, int[] entry) {
      int next = (ring[1] + 1) % ring[3];
      if(ring[0] != next) {
         GameEngine.copyArray(entry, 0, ring, 4 + ring[1] * ring[2], ring[2]);
         ring[1] = next;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Peeks at the first int of the oldest entry without removing it, or returns fallback when the
    * ring is empty.
    */
   public static int getRingItem(int[] ring, int ignored, int fallback) {
      return ring[0] != ring[1] ? ring[4 + ring[0] * ring[2]] : fallback;
   }

   private static void setBit(int[] bits, int index) {
      // Word 0 holds the bit count, so bit i lives in word (i >> 5) + 1 at position i & 31.
      // Example: bit 37 is bit 5 of word 2.
      bits[(index >> 5) + 1] |= 1 << (index & 31);
   }

   private static int getBit(int[] bits, int index) {
      return bits[(index >> 5) + 1] >> (index & 31) & 1;
   }

   private static void clearBit(int[] bits, int index) {
      bits[(index >> 5) + 1] &= ~(1 << (index & 31));
   }

   // Bit set: [size, words...]
   private static int[] newBitSet(int size) {
      // One size header plus ceil(size / 32) words: 20 bits need 1 word and 1444 bits need 46.
      int[] bits = new int[(size - 1 >> 5) + 1 + 1];
      bits[0] = size;
      return bits;
   }

   // Byte buffer: [{position, limit}, bytes]
   public static Object[] createBuffer() {
      return new Object[]{new int[]{0, 4}, new byte[4]};
   }

   public static void setBufferPos(Object[] buffer, int position) {
      ((int[])buffer[0])[0] = position;
   }

   private static void setBufferLimit(Object[] buffer, int limit) {
      ((int[])buffer[0])[1] = limit;
   }

   private static byte[] getBytes(Object[] buffer) {
      return (byte[])buffer[1];
   }

   /**
    * Rewinds to 0 and opens the whole backing array for reading or writing.
    */
   public static void resetBuffer(Object[] buffer) {
      setBufferPos(buffer, 0);
      setBufferLimit(buffer, getBytes(buffer).length);
   }

   private static int getBufferPos(Object[] buffer) {
      return ((int[])buffer[0])[0];
   }

   private static int getBufferLimit(Object[] buffer) {
      return ((int[])buffer[0])[1];
   }

   /**
    * Raises the limit to required; when the backing array is too short, its length doubles until
    * it exceeds required and the old bytes are copied across. Example: length 4 and required 9
    * grow through 8 to 16.
    */
   private static void ensureCapacity(Object[] buffer, int required) {
      if(required > getBufferLimit(buffer)) {
         int length = getBytes(buffer).length;
         if(required > length) {
            int newLength;
            for(newLength = length; newLength <= required; newLength <<= 1) {
               ;
            }

            byte[] grown = new byte[newLength];
            GameEngine.copyArray(getBytes(buffer), 0, grown, 0, length);
            buffer[1] = grown;
         }

         ((int[])buffer[0])[1] = required;
      }
   }

   /**
    * Copies count bytes from data[0] to the position, growing the buffer as needed, then advances;
    * offset is not read.
    */
   public static void writeBytes(Object[] buffer, byte[] data, int offset, int count) {
      int position = getBufferPos(buffer);
      ensureCapacity(buffer, position + count);
      GameEngine.copyArray(data, 0, getBytes(buffer), position, count);
      setBufferPos(buffer, position + count);
   }

   /**
    * After writing, the limit becomes the amount written and the position returns to 0, so the
    * same bytes read back in order.
    */
   public static void flipBuffer(Object[] buffer) {
      setBufferLimit(buffer, getBufferPos(buffer));
      setBufferPos(buffer, 0);
   }

   /**
    * Returns the position from before the increment and makes sure that byte exists, so stepping
    * past the limit extends the limit instead of failing.
    */
   private static int advanceBuffer(Object[] buffer) {
      int position = ((int[])buffer[0])[0]++;
      ensureCapacity(buffer, position + 1);
      return position;
   }

   public static byte readByte(Object[] buffer) {
      int position = advanceBuffer(buffer);
      return getBytes(buffer)[position];
   }

   public static int readInt(Object[] buffer) {
      // Big-endian: the first byte read is the most significant, and Java evaluates the four reads
      // left to right. Example: bytes 1, 2, 3, 4 give 16909060.
      return readByte(buffer) << 24 & ~0xffffff | (readByte(buffer) & 255) << 16 | (readByte(buffer) & 255) << 8 | readByte(buffer) & 255;
   }

   public static void writeByte(Object[] buffer, int value) {
      int position = advanceBuffer(buffer);
      getBytes(buffer)[position] = (byte)value;
   }

   /**
    * Writes the high byte first, matching readInt; the byte cast in writeByte keeps only the low 8
    * bits of each shifted value.
    */
   public static void writeInt(Object[] buffer, int value) {
      writeByte(buffer, value >> 24);
      writeByte(buffer, value >> 16);
      writeByte(buffer, value >> 8);
      writeByte(buffer, value);
   }

   public static int remainingBytes(Object[] buffer) {
      return getBufferLimit(buffer) - getBufferPos(buffer);
   }

   /**
    * Copies count bytes from the position into out starting at out[0], then advances the position;
    * offset is not read.
    */
   public static void readBytes(Object[] buffer, byte[] out, int offset, int count) {
      GameEngine.copyArray(getBytes(buffer), getBufferPos(buffer), out, 0, count);
      setBufferPos(buffer, getBufferPos(buffer) + count);
   }

   // The leading one bits of the first byte give the number of following bytes.
   public static final int readPackedInt(Object[] buffer) {
      byte first = readByte(buffer);

      int extraBits;
      for(extraBits = 0; extraBits < 3 && (first & 128 >> extraBits) != 0; ++extraBits) {
         ;
      }

      // The mask 255 >> extraBits drops the length bits, and n leading ones mean 2^n − 1 more
      // bytes. Example: first byte 0x81 has one leading one, so value starts at 1, and a second
      // byte 0x20 gives 256 + 32 = 288.
      int value = first & 255 >> extraBits;
      int remaining = 1 << extraBits;

      while(--remaining > 0) {
         value = value << 8 | 255 & readByte(buffer);
      }

      return value;
   }

   // Grid: [{columns, rows}, {x, y, width, height}, column sizes, row sizes, column offsets, row offsets]
   public static int[][] createGrid(int columns, int rows) {
      int[][] grid = new int[6][];
      grid[0] = new int[]{columns, rows};
      grid[1] = new int[4];
      grid[2] = new int[columns];
      grid[3] = new int[rows];
      grid[4] = new int[columns];
      grid[5] = new int[rows];
      return grid;
   }

   /**
    * Position is the grid origin plus the cell's offset, size the cell's own size; offsets are
    * only current after recomputeOffsets.
    */
   public static void getCellRect(int[][] grid, int[] out, int column, int row) {
      out[0] = grid[1][0] + grid[4][column];
      out[1] = grid[1][1] + grid[5][row];
      out[2] = grid[2][column];
      out[3] = grid[3][row];
   }

   /**
    * Per axis, offsets are running sums of the sizes and the total goes to header slot 2 or 3.
    * Example: column sizes 17, 166, 17 give offsets 0, 17, 183 and a width of 200. Each axis needs
    * at least one cell.
    */
   public static void recomputeOffsets(int[][] grid) {
      for(int axis = 0; axis < 2; ++axis) {
         int count = grid[0][axis + 0];
         grid[axis + 4][0] = 0;

         for(int index = 1; index < count; ++index) {
            grid[axis + 4][index] = grid[axis + 4][index - 1] + grid[axis + 2][index - 1];
         }

         grid[1][axis + 2] = grid[axis + 4][count - 1] + grid[axis + 2][count - 1];
      }
   }

   public static void setCellSize(int[][] grid, int axis, int index, int size) {
      grid[axis + 2][index] = size;
      recomputeOffsets(grid);
   }

   public static void setAllCells(int[][] grid, int axis, int size) {
      int count = grid[0][axis + 0];

      for(int index = 0; index < count; ++index) {
         grid[axis + 2][index] = size;
      }

      recomputeOffsets(grid);
   }

   // Positive weights share the free space, negative ones add a fixed size.
   public static void distributeBytes(int[][] grid, int axis, byte[] weights, int size) {
      int used = 0;
      int count = grid[0][axis + 0];
      int totalWeight = 0;

      for(int index = 0; index < count; ++index) {
         totalWeight += weights[index];
         used += grid[axis + 2][index];
      }

      int extra;
      // When the current sizes already reach size, nothing changes.
      if((extra = size - used) <= 0) {
         return;
      }

      for(int index = 0; index < count; ++index) {
         int share;
         if(weights[index] > 0) {
            // Each positive share is taken from the space still left against the weight still
            // left, so with non-negative weights rounding loses nothing and the last weighted cell
            // takes the remainder. Example: 10 over weights 1, 1, 1 gives 3, 3, 4.
            share = extra * weights[index] / totalWeight;
            totalWeight -= weights[index];
         } else {
            share = -weights[index];
         }

         grid[axis + 2][index] += share;
         extra -= share;
      }

      recomputeOffsets(grid);
   }

   /**
    * Scans rows from the grid's y origin, adding row sizes until y is passed; axis is not read, so
    * it always searches rows. Example: origin 10 and rows 2, 24, 2: y 20 passes edges 10 and 12
    * and stops before 36, giving row 1. A y above the origin or below the last row gives -1.
    */
   public static int findCellIndex(int[][] grid, int axis, int y) {
      int index = -1;
      int edge = grid[1][1];
      int count = grid[0][1];

      for(; y >= edge; edge += grid[3][index]) {
         if(++index >= count) {
            return -1;
         }
      }

      return index;
   }

   public static void setOrigin(int[][] grid, int x, int y) {
      grid[1][0] = x;
      grid[1][1] = y;
   }

   /**
    * x and width come from the grid's origin and total width, so column has no effect; y and
    * height are those of the row.
    */
   public static void getCellBounds(int[][] grid, int[] out, int column, int row) {
      out[0] = grid[1][0];
      out[1] = grid[1][1] + grid[5][row];
      out[2] = grid[1][2];
      out[3] = grid[3][row];
   }

   /**
    * Adds the sizes of columnSpan columns and rowSpan rows from the given cell; a span below 1
    * still gives the one cell's size.
    */
   public static void getSpanRect(int[][] grid, int[] out, int column, int row, int columnSpan, int rowSpan) {
      out[0] = grid[1][0] + grid[4][column];
      out[1] = grid[1][1] + grid[5][row];
      out[2] = grid[2][column];

      for(int index = 1; index < columnSpan; ++index) {
         out[2] += grid[2][column + index];
      }

      out[3] = grid[3][row];

      for(int index = 1; index < rowSpan; ++index) {
         out[3] += grid[3][row + index];
      }
   }

   /**
    * Sets the size, then if the axis total exceeds limit shrinks this cell by the excess. Example:
    * a 50 cell taking the total to 230 against a limit of 200 becomes 20.
    */
   public static void setCellClamped(int[][] grid, int axis, int index, int size, int limit) {
      grid[axis + 2][index] = size;
      recomputeOffsets(grid);
      int total;
      if((total = grid[1][axis + 2]) > limit) {
         grid[axis + 2][index] = size + limit - total;
         recomputeOffsets(grid);
      }
   }

   // Cells with weight zero keep their size, the rest share what is left.
   private static void distributeWeights(int[][] grid, int axis, int size, int[] weights) {
      int count = grid[0][axis + 0];
      int totalWeight = 0;

      for(int index = 0; index < count; ++index) {
         if(weights[index] == 0) {
            size -= grid[axis + 2][index];
         } else {
            totalWeight += weights[index];
         }
      }

      for(int index = 0; index < count; ++index) {
         if(weights[index] > 0) {
            // Same remainder scheme as distributeBytes: each share uses the size and weight still
            // left, so the last weighted cell absorbs rounding. Example: 100 over weights 1 and 2
            // gives 33 and 67.
            int share = size * weights[index] / totalWeight;
            totalWeight -= weights[index];
            size -= share;
            grid[axis + 2][index] = share;
         }
      }

      recomputeOffsets(grid);
   }

   /**
    * Returns the size of row index; axis is not read.
    */
   public static int getCellSize(int[][] grid, int axis, int index) {
      return grid[3][index];
   }

   /**
    * Works on row 4 whatever axis and index say: it grows that row to size if smaller, and a
    * positive limit caps the grid's total height. Example: total 150, row 4 at 10, size 80 and
    * limit 200 would make 220, so row 4 becomes 60. A limit of 0 or less means no cap.
    */
   public static void clampGridEdge(int[][] grid, int axis, int index, int size, int limit) {
      int current;
      if((current = grid[3][4]) < size) {
         int total = grid[1][3];
         if(limit > 0 && total - current + size > limit) {
            size = limit - total + current;
         }

         grid[3][4] = size;
         recomputeOffsets(grid);
      }
   }

   /**
    * Raises column index to at least size; axis is not read, a negative size is ignored and
    * offsets are not recomputed.
    */
   public static void setMinCell(int[][] grid, int axis, int index, int size) {
      if(size >= 0 && grid[2][index] < size) {
         grid[2][index] = size;
      }
   }

   private static int computeSlot(int[] table, int key) {
      int bits = table[2];
      // Mixes the key's bits, masks to hashBits, multiplies by the stride and skips the 4 header
      // ints, giving the array index of the slot's key. Example: hashBits 6 and key 5 give (20 +
      // 16) & 63 = 36, so index 36·5 + 4 = 184.
      return ((key << 2) + ((key & 3) << bits - 2) & (1 << bits) - 1) * table[1] + 4;
   }

   /**
    * Linear probing: moves one stride at a time from the home slot, wrapping to the first slot at
    * the array's end, until it meets the key or a zero key, which marks an empty slot. On a hit it
    * copies table[0] value ints into out.
    */
   public static boolean findSlot(int[] table, int key, int[] out) {
      int length = table.length;
      int stride = table[1];
      int slot = computeSlot(table, key);

      while(table[slot] != key) {
         if(table[slot] == 0) {
            return false;
         }

         if((slot += stride) >= length) {
            slot = 4;
         }
      }

      GameEngine.copyArray(table, slot + 1, out, 0, table[0]);
      return true;
   }

   // Hash table: [value size, stride, hash bits, slot count, slots...]
   public static int[] createHashTable(int ignored, int capacity) {
      int remaining;
      int log;
      // Finds log = floor(log2(capacity − 1)) by binary search over shifts of 16, 8, 4, 2 and 1,
      // with capacity 1 giving -1. Example: capacity 10 leaves 9, which passes only the shifts of
      // 2 and 1, so log is 3.
      if((remaining = capacity - 1) != 0) {
         int step = 4;
         int bits = 0;

         while(true) {
            int shift = 1 << step;
            if(remaining >= 1 << shift) {
               remaining >>= shift;
               bits |= 1;
            }

            if(--step < 0) {
               log = bits;
               break;
            }

            bits <<= 1;
         }
      } else {
         log = -1;
      }

      // Slot count is 8·2^log, so capacity 10 gets 64 slots and capacity 1 gets 4; each slot holds
      // a key and 4 value ints, a stride of 5.
      int hashBits = log + 3;
      int slots = 1 << hashBits;
      int[] table = new int[4 + slots * 5];
      table[0] = 4;
      table[1] = 5;
      table[2] = hashBits;
      table[3] = slots;
      return table;
   }

   /**
    * Probes as findSlot does but stops at the first empty slot without looking for the key, so
    * inserting a present key adds a second entry and findSlot returns whichever it meets first.
    * Key 0 reads as empty.
    */
   public static void insertSlot(int[] table, int key, int[] value) {
      int length = table.length;
      int stride = table[1];
      int slot = computeSlot(table, key);

      while(table[slot] != 0) {
         if((slot += stride) >= length) {
            slot = 4;
         }
      }

      table[slot] = key;
      GameEngine.copyArray(value, 0, table, slot + 1, table[0]);
   }

   /**
    * Line list used by wrapText: [{count}, items], its item array doubling when full.
    */
   private static int getLineListSize(Object[] list) {
      return ((int[])list[0])[0];
   }

   private static Object[] getLineListItems(Object[] list) {
      return (Object[])list[1];
   }

   /**
    * Adds dy whole pixels, turned into fixed point, to the vertical scroll position, then clamps
    * both axes to the scroll bounds; the horizontal position gets toFixed(0), so dx has no effect.
    */
   public static void moveGrid(int[][] view, int dx, int dy) {
      view[1][0] += toFixed(0);
      view[1][1] += toFixed(dy);
      clampVec(view[1], view[2]);
   }

   public static int[] getViewRect(int[][] view) {
      return view[3];
   }

   /**
    * Gives the content's on-screen rect: the view origin minus the scroll position in whole
    * pixels, with the content size. Example: view y 40 and a scroll of 16 << 13 put the content
    * top at 24.
    */
   public static int[] getGridRect(int[][] view, int[] out) {
      out[0] = view[3][0] - toIntFixed(view[1][0]);
      out[1] = view[3][1] - toIntFixed(view[1][1]);
      out[2] = view[4][0];
      out[3] = view[4][1];
      return out;
   }

   // Scroll view: [unused, scroll position, scroll bounds, view rect, content size]
   public static int[][] createScrollView() {
      int[][] view = new int[5][];
      view[1] = new int[2];
      view[2] = new int[4];
      view[3] = new int[4];
      view[4] = new int[2];
      return view;
   }

   /**
    * Value 1 (axis 0) and 4 (axis 1) mean the position is past its minimum; 2 and 8 mean it is
    * short of its maximum, so each flag says that way can still scroll.
    */
   public static int getGridFlags(int[][] view) {
      int flags = 0;

      for(int axis = 0; axis < 2; ++axis) {
         if(view[1][axis] > view[2][axis]) {
            flags |= 1 << (axis << 1);
         }

         if(view[1][axis] < view[2][axis] + view[2][axis + 2]) {
            flags |= 2 << (axis << 1);
         }
      }

      return flags;
   }

   /**
    * Per axis: content smaller than the view gets a minimum of half the negative gap and a range
    * of 0, which centres it; otherwise the minimum is 0 and the range the overflow. Both are
    * stored in fixed point and the position resets to the minimum. Example: content 80 in a view
    * of 100 gives a minimum of −10 << 13.
    */
   private static void updateScrollBounds(int[][] view) {
      for(int axis = 0; axis < 2; ++axis) {
         int overflow;
         if((overflow = view[4][axis] - view[3][axis + 2]) < 0) {
            view[2][axis] = overflow >> 1;
            view[2][axis + 2] = 0;
         } else {
            view[2][axis] = 0;
            view[2][axis + 2] = overflow;
         }

         view[2][axis] <<= 13;
         view[2][axis + 2] <<= 13;
         view[1][axis] = view[2][axis];
      }
   }

   /**
    * Replacing the view rect resets the scroll position to its minimum.
    */
   public static void copyGridRect(int[][] view, int[] rect) {
      GameEngine.copyArray(rect, 0, view[3], 0, 4);
      updateScrollBounds(view);
   }

   public static void setGridExtent(int[][] view, int width, int height) {
      view[4][0] = width;
      view[4][1] = height;
      updateScrollBounds(view);
   }

   public static void setSlotValue(int[] list, int value) {
      list[1] = value;
   }

   public static int getSlotValue(int[] list) {
      return list[1];
   }

   // Selection: [count, index, unused, disabled mask, flags]
   public static int[] createSelection(int count) {
      int[] list = new int[5];
      list[0] = count;
      return list;
   }

   public static boolean isWrapping(int[] list) {
      return (list[4] & 1) != 0;
   }

   /**
    * Steps from index until it lands on an entry whose disabled bit is clear, then stores it. With
    * wrapping, one add or subtract of count per step keeps index in range, so |step| must not
    * exceed count; without it, leaving 0..count−1 returns false and keeps the old index. Example:
    * count 5, wrapping, entry 0 disabled: from 4 a step of 1 passes 0 and stops at 1.
    */
   public static boolean stepIndex(int[] list, int index, int step) {
      if(step != 0) {
         int count = list[0];
         int disabled = list[3];
         boolean wrap = isWrapping(list);

         do {
            index += step;
            if(wrap) {
               if(index < 0) {
                  index += count;
               } else if(index >= count) {
                  index -= count;
               }
            } else if(index < 0 || index >= count) {
               return false;
            }
         } while((disabled & 1 << index) != 0);

         list[1] = index;
         return true;
      } else {
         return false;
      }
   }

   public static boolean stepIndexBy(int[] list, int step) {
      return stepIndex(list, list[1], step);
   }

   public static void setIndex(int[] list, int index) {
      list[1] = index;
   }

   /**
    * A set bit disables an entry, and the int mask covers entries 0 to 31.
    */
   public static void setEntryEnabled(int[] list, int index, boolean enabled) {
      if(enabled) {
         list[3] &= ~(1 << index);
      } else {
         list[3] |= 1 << index;
      }
   }

   public static void enableAllEntries(int[] list) {
      list[3] = 0;
   }

   /**
    * 5 means a move back to an enabled entry exists and 10 a move forward, so wrapping lists give
    * 15. Example with no disabled entries: index 0 of 3 gives 10 and index 1 gives 15.
    */
   public static int getDirectionMask(int[] list) {
      if(isWrapping(list)) {
         return 15;
      }

      int index = list[1];
      int disabled;
      if((disabled = list[3]) == 0) {
         return (index > 0 ? 5 : 0) | (index < list[0] - 1 ? 10 : 0);
      }

      boolean canMoveBack = false;
      boolean canMoveForward = false;

      while(--index >= 0) {
         if((disabled & 1 << index) == 0) {
            canMoveBack = true;
            break;
         }
      }

      int next = list[1];
      int count = list[0];

      while(++next < count) {
         if((disabled & 1 << next) == 0) {
            canMoveForward = true;
            break;
         }
      }

      return (canMoveBack ? 5 : 0) | (canMoveForward ? 10 : 0);
   }

   public static int getIndexFixed(int[] list) {
      return list[1] << 13;
   }

   public static int firstVisibleIndex(int[] list, int itemSize, int margin, boolean unclamped) {
      // index·itemSize is taken through fixed point, so it must stay below 262144. Example: index
      // 5, item size 20 and margin 50 give a first visible index of (100 − 50) / 20 = 2, and
      // lastVisibleIndex gives 150 / 20 = 7. Each is clamped to the list unless unclamped.
      int first = divFloor(((list[1] << 13) * itemSize >> 13) - margin, itemSize);
      return unclamped ? first : maxValue(first, 0);
   }

   public static int lastVisibleIndex(int[] list, int itemSize, int margin, boolean unclamped) {
      int last = divFloor(((list[1] << 13) * itemSize >> 13) + margin, itemSize);
      return unclamped ? last : minValue(last, list[0] - 1);
   }

   /**
    * True when entry index is enabled.
    */
   public static boolean isBitClear(int[] list, int index) {
      return (list[3] & 1 << index) == 0;
   }

   public static int[] createWrappingSelection(int count) {
      // Like createSelection, but with wrapping on.
      int[] list = new int[5];
      list[0] = count;
      list[4] |= 1;
      return list;
   }

   public static void fillZeroInts(int[] values, int ignored) {
      int index = values.length;
      while(--index >= 0) {
         values[index] = 0;
      }
   }

   public static void fillZeroBytes(byte[] values, int ignored) {
      int index = values.length;
      while(--index >= 0) {
         values[index] = 0;
      }
   }

   public static void drawRectOutline(int[] rect) {
      Renderer.drawRect(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Returns the offset that places the text within width by align, a 13-bit fraction: 0 is left,
    * 4096 centre, 8192 right. Example: width 100, text 40 and align 4096 give 30.
    */
   public static int measureScaled(String text, int font, int width, int align) {
      return (width - Renderer.stringWidth(font, text)) * align >> 13;
   }

   private static int scaleByHeight(int font, int height, int align) {
      return (height - Renderer.getFontHeight(font)) * align >> 13;
   }

   /**
    * A null rect aligns against the whole target from the given x and y. With a rect, x becomes
    * the rect's left edge and y is offset by its top. Horizontal alignment is fixed at 4096,
    * whatever alignX is; vertical alignment uses alignY.
    */
   public static void drawAlignedText(int font, String text, int[] rect, int x, int y, int alignX, int alignY) {
      int width;
      int height;
      if(rect == null) {
         width = Renderer.getTargetWidth();
         height = Renderer.getTargetHeight();
      } else {
         x = 0 + rect[0];
         y += rect[1];
         width = rect[2];
         height = rect[3];
      }

      Renderer.drawString(font, text, x + measureScaled(text, font, width, 4096), y + scaleByHeight(font, height, alignY));
   }

   /**
    * Saves the current clip into the next stack entry and returns it; the stack has eight entries.
    */
   public static int[] pushClip() {
      int[] clip = clipStack[clipDepth++];
      clip[0] = Renderer.getClipX();
      clip[1] = Renderer.getClipY();
      clip[2] = Renderer.getClipWidth();
      clip[3] = Renderer.getClipHeight();
      return clip;
   }

   public static void setClipFromRect(int[] rect) {
      Renderer.setClip(rect[0], rect[1], rect[2], rect[3]);
   }

   // Narrows the clip on one axis; returns false when nothing stays visible.
   public static boolean tryPushClip(int axis, int start, int length) {
      int[] saved = pushClip();
      // The entry above the saved one is scratch for the narrowed clip and is not pushed, so
      // popClip later restores the saved clip.
      int[] clip = clipStack[clipDepth];
      GameEngine.copyArray(saved, 0, clip, 0, 4);
      int overflow;
      // First the clip's end is cut back to start + length, then its start is moved up to start.
      // Example: clip x 0 width 320 with range 50..150: overflow 170 leaves width 150, then
      // underflow 50 gives x 50 and width 100.
      if((overflow = clip[axis] + clip[axis + 2] - (start + length)) > 0) {
         clip[axis + 2] -= overflow;
      }

      int underflow;
      if((underflow = start - clip[axis]) > 0) {
         clip[axis] += underflow;
         clip[axis + 2] -= underflow;
      }

      // On an empty result the push is undone and the clip is left as it was, so callers popClip
      // only after a true result.
      if(clip[axis + 2] <= 0) {
         --clipDepth;
         return false;
      } else {
         setClipFromRect(clip);
         return true;
      }
   }

   public static void popClip() {
      setClipFromRect(clipStack[--clipDepth]);
   }

   // Text wider than the rect scrolls back and forth over time.
   public static void drawSlidingText(int font, String text, int[] rect, int x, int y, int alignX, int alignY, int time) {
      int width = rect[2];
      int height = rect[3];
      // The left edge is the rect's own; x is not added.
      int left = 0 + rect[0];
      int top = y + rect[1];
      int baseline = top + scaleByHeight(font, height, alignY);
      int textWidth;
      if((textWidth = Renderer.stringWidth(font, text)) > width) {
         if(tryPushClip(0, left, width)) {
            // One sweep lasts 1000 plus 3000 per target width of overflow, and a full cycle twice
            // that. Example: overflow 160 on a 320-wide target gives period 2500 and cycle 5000.
            int period = 1000 + 3000 * (textWidth - width) / Renderer.getTargetWidth();
            int phase;
            // Each half of the cycle pauses 1000 at one end and then slides for period − 1000, the
            // second half mirrored. Example with period 2500 and overflow 160: time 1750 shifts
            // the text by 80, times 2500 to 3500 hold the full 160, and time 4250 is back at 80.
            if((phase = time % (period << 1)) > period) {
               phase = (period << 1) + 1000 - phase;
            }

            if(phase > 1000) {
               if(phase > period) {
                  phase = period;
               }

               phase -= 1000;
               left -= (textWidth - width) * phase / (period - 1000);
            }

            Renderer.drawString(font, text, left, baseline);
            popClip();
         }
      } else {
         // Text that fits is placed within the rect by alignX.
         Renderer.drawString(font, text, left + ((width - textWidth) * alignX >> 13), baseline);
      }
   }

   /**
    * Like drawAlignedText, but x is added to the rect's left edge and both alignX and alignY are
    * applied.
    */
   public static void drawAlignedImage(int image, int[] rect, int x, int y, int alignX, int alignY) {
      int width;
      int height;
      if(rect == null) {
         width = Renderer.getTargetWidth();
         height = Renderer.getTargetHeight();
      } else {
         x += rect[0];
         y += rect[1];
         width = rect[2];
         height = rect[3];
      }

      Renderer.drawImage(image, x + ((width - Renderer.getImageWidth(image)) * alignX >> 13), y + ((height - Renderer.getImageHeight(image)) * alignY >> 13));
   }

   /**
    * Both axes of tryPushClip at once: on success the clip is the current clip intersected with
    * rect and popClip must follow; on an empty intersection nothing stays pushed and false is
    * returned.
    */
   public static boolean tryClipRect(int[] rect) {
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      int[] saved = pushClip();
      int[] clip = clipStack[clipDepth];
      GameEngine.copyArray(saved, 0, clip, 0, 4);

      for(int axis = 0; axis < 2; ++axis) {
         int start = axis == 0 ? x : y;
         int length = axis == 0 ? width : height;
         int overflow;
         if((overflow = clip[axis] + clip[axis + 2] - (start + length)) > 0) {
            clip[axis + 2] -= overflow;
         }

         int underflow;
         if((underflow = start - clip[axis]) > 0) {
            clip[axis] += underflow;
            clip[axis + 2] -= underflow;
         }

         if(clip[axis + 2] <= 0) {
            --clipDepth;
            return false;
         }
      }

      setClipFromRect(clip);
      return true;
   }

   public static void intersectClipRect(int[] rect) {
      Renderer.intersectClip(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Uses the sliding scheme of drawSlidingText for a char array; leading spaces are skipped and
    * neither measured nor drawn, and here x is added to the rect's left edge.
    */
   public static void drawCharText(int font, char[] chars, int[] rect, int x, int y, int alignX, int alignY, int time) {
      int width = rect[2];
      int height = rect[3];
      int left = x + rect[0];
      int top = y + rect[1];

      int start;
      for(start = 0; chars[start] == ' '; ++start) {
         ;
      }

      int length = chars.length - start;
      int baseline = top + scaleByHeight(font, height, alignY);
      int textWidth;
      if((textWidth = Renderer.textWidth(font, chars, start, length)) > width) {
         if(tryPushClip(0, left, width)) {
            int period = 1000 + 3000 * (textWidth - width) / Renderer.getTargetWidth();
            int phase;
            if((phase = time % (period << 1)) > period) {
               phase = (period << 1) + 1000 - phase;
            }

            if(phase > 1000) {
               if(phase > period) {
                  phase = period;
               }

               phase -= 1000;
               left -= (textWidth - width) * phase / (period - 1000);
            }

            Renderer.drawChars(font, chars, start, length, left, baseline);
            popClip();
         }
      } else {
         Renderer.drawChars(font, chars, start, length, left + ((width - textWidth) * alignX >> 13), baseline);
      }
   }

   // Mixes two RGB colours, amount in 0..256.
   public static int blendColor(int from, int to, int amount) {
      int inverse = 256 - amount;
      // Red and blue are blended in one multiply and green in another, each scaled by 256 and
      // shifted back by 8. Example: from 0x000000 to 0xFFFFFF with amount 128 gives 0x7F7F7F.
      return ((from & 0xff00ff) * inverse + (to & 0xff00ff) * amount & ~0xff00ff
            | (from & 0xff00) * inverse + (to & 0xff00) * amount & 0xff0000) >> 8;
   }

   public static void fillTarget() {
      Renderer.fillRect(0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
   }

   public static void fillArea(int[] rect) {
      Renderer.fillRect(rect[0], rect[1], rect[2], rect[3]);
   }

   /**
    * Repeats the draw at offsets that step down by the target width and height, starting from the
    * offset that brings min(x, clip x) into 0..width−1, and shifts the clip by the same offset for
    * each draw; the original clip is restored afterwards.
    */
   public static void drawImageWrapped(int image, int x, int y) {
      int screenWidth = Renderer.getTargetWidth();
      int screenHeight = Renderer.getTargetHeight();
      int imageWidth = Renderer.getImageWidth(image);
      int imageHeight = Renderer.getImageHeight(image);
      int clipX = Renderer.getClipX();
      int clipY = Renderer.getClipY();
      int clipWidth = Renderer.getClipWidth();
      int clipHeight = Renderer.getClipHeight();
      int startX = minValue(x, clipX);
      int startY = minValue(y, clipY);
      int offsetX = modPositive(startX, screenWidth) - startX;
      int offsetY = modPositive(startY, screenHeight) - startY;
      int endX = -minValue(x + imageWidth, clipX + clipWidth);
      int endY = -minValue(y + imageHeight, clipY + clipHeight);

      for(int dy = offsetY; dy > endY; dy -= screenHeight) {
         for(int dx = offsetX; dx > endX; dx -= screenWidth) {
            Renderer.setClip(clipX + dx, clipY + dy, clipWidth, clipHeight);
            Renderer.drawImage(image, x + dx, y + dy);
         }
      }

      Renderer.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Limits drawing to rows y..y+height and stacks the image downward from y at its own height,
    * the clip cutting the last copy.
    */
   public static void fillRowSpan(int image, int x, int y, int height) {
      int imageHeight = Renderer.getImageHeight(image);
      if(tryPushClip(1, y, height)) {
         int end = y + height;

         for(int rowY = y; rowY < end; rowY += imageHeight) {
            drawImageWrapped(image, x, rowY);
         }

         popClip();
      }
   }

   /**
    * Tiles the image over rect from its top-left corner, the clip trimming the right and bottom
    * copies. Example: a 50×30 rect with a 20×20 image takes 3×2 tiles.
    */
   public static void fillRectSpan(int image, int[] rect) {
      int imageWidth = Renderer.getImageWidth(image);
      int imageHeight = Renderer.getImageHeight(image);
      if(tryClipRect(rect)) {
         int bottom = rect[1] + rect[3];
         int right = rect[0] + rect[2];

         for(int tileY = rect[1]; tileY < bottom; tileY += imageHeight) {
            for(int tileX = rect[0]; tileX < right; tileX += imageWidth) {
               Renderer.drawImage(image, tileX, tileY);
            }
         }

         popClip();
      }
   }

   public static boolean isPressOrRepeat(int kind) {
      return kind == 0 || kind == 2;
   }

   /**
    * Key 50 gives -1, key 56 gives +1 and any other key 0.
    */
   public static int keyDirectionUpDown(int key) {
      return key == 50 ? -1 : (key == 56 ? 1 : 0);
   }

   public static int keyDirectionLeftRight(int key) {
      return key == 52 ? -1 : (key == 54 ? 1 : 0);
   }

   /**
    * Geometry.calcAngle over the facing vector of sprite 0 gives the value the switches below
    * match against 0 to 3; any other value makes both return 0.
    */
   private static int currentKeyMap() {
      GameObject node = SpriteList.get(0);
      return Geometry.calcAngle(4, node.facing[0], node.facing[1]);
   }

   /**
    * Case 0 matches keyDirectionUpDown and case 2 reverses it; cases 1 and 3 take the keys 54 and
    * 52 instead, in opposite orders.
    */
   public static int rotatedKeyUpDown(int key) {
      switch(currentKeyMap()) {
         case 0:
            return key == 50 ? -1 : (key == 56 ? 1 : 0);
         case 1:
            return key == 54 ? -1 : (key == 52 ? 1 : 0);
         case 2:
            return key == 56 ? -1 : (key == 50 ? 1 : 0);
         case 3:
            return key == 52 ? -1 : (key == 54 ? 1 : 0);
         default:
            return 0;
      }
   }

   public static int rotatedKeyLeftRight(int key) {
      switch(currentKeyMap()) {
         case 0:
            return key == 52 ? -1 : (key == 54 ? 1 : 0);
         case 1:
            return key == 50 ? -1 : (key == 56 ? 1 : 0);
         case 2:
            return key == 54 ? -1 : (key == 52 ? 1 : 0);
         case 3:
            return key == 56 ? -1 : (key == 50 ? 1 : 0);
         default:
            return 0;
      }
   }

   public static final int clampValue(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   public static final int absValue(int value) {
      return value < 0 ? -value : value;
   }

   public static final int minValue(int first, int second) {
      return first < second ? first : second;
   }

   public static final int maxValue(int first, int second) {
      return first > second ? first : second;
   }

   public static final int signValue(int value) {
      return value == 0 ? 0 : (value < 0 ? -1 : 1);
   }

   // Division rounding towards negative infinity.
   public static int divFloor(int dividend, int divisor) {
      // Valid for positive divisors. Example: −7 / 2 becomes (−7 − 2 + 1) / 2 = −4.
      return (dividend < 0 ? dividend - divisor + 1 : dividend) / divisor;
   }

   /**
    * For a positive modulus the result lies in 0..modulus−1. Example: −3 mod 5 gives 2.
    */
   public static final int modPositive(int value, int modulus) {
      int remainder;
      return (remainder = value % modulus) < 0 ? remainder + modulus : remainder;
   }

   public static int dirX(int direction) {
      return directionTable[direction & 3];
   }

   public static int dirY(int direction) {
      return directionTable[direction + 1 & 3];
   }

   /**
    * Fills bands 2 pixels high from the top, the blend amount stepping as 256·offset/height, then
    * fills the rest with toColor; x and y are not read, so drawing starts at (0, 0). Example:
    * height 10 gives bands at amounts 0, 51, 102, 153 and a last 2 rows of plain toColor.
    */
   public static void drawGradient(int fromColor, int toColor, int ignoredX, int ignoredY, int width, int height) {
      int offset;
      for(offset = 0; offset < height - 2; offset += 2) {
         Renderer.setColor(blendColor(fromColor, toColor, (offset << 8) / height));
         Renderer.fillRect(0, offset + 0, width, 2);
      }

      Renderer.setColor(toColor);
      Renderer.fillRect(0, offset + 0, width, height - offset);
   }

   /**
    * Draws four nested rectangles over the whole target in alternating colours. The first inset is
    * width/8 across and half the height minus max(height/16, 3·border) down; later insets are
    * border, which is width/64 but at least 1. The fourth rectangle's width is scaled by
    * progress/10 before it is drawn.
    */
   public static void drawNestedBar(int progress, int ignored, int colorA, int colorB) {
      int x = 0;
      int y = 0;
      int width = Renderer.getTargetWidth();
      int height = Renderer.getTargetHeight();
      int border = maxValue(width >> 6, 1);

      for(int ring = 0; ring < 4; ++ring) {
         Renderer.setColor((ring & 1) == 0 ? colorA : colorB);
         if(ring == 3) {
            width = width * progress / 10;
         }

         Renderer.fillRect(x, y, width, height);
         int dx = ring > 0 ? border : width >> 3;
         int dy = ring > 0 ? border : (height >> 1) - maxValue(height >> 4, border * 3);
         x += dx;
         y += dy;
         width -= dx << 1;
         height -= dy << 1;
      }
   }

   // Picks a random set bit of the mask.
   public static int pickRandomBit(int mask, int range) {
      // skip is the number of set bits passed over before the one returned, so range should not
      // exceed the count of set bits. Example: mask 0b1010 with skip 1 passes bit 1 and returns 3.
      int skip = GameEngine.randomInt(range);
      int bit = 0;

      while((mask & 1 << bit++) == 0 || skip-- > 0) {
         ;
      }

      return bit - 1;
   }

   /**
    * The widest of the characters 0 to 9 times digits, so any number of that many digits fits in
    * the result.
    */
   public static int maxDigitWidth(int font, int digits) {
      int widest = 0;

      for(int digit = 0; digit < 10; ++digit) {
         int width;
         if((width = Renderer.charWidth(font, (char)(digit + 48))) > widest) {
            widest = width;
         }
      }

      return widest * digits;
   }

   /**
    * Measures count consecutive strings from ResourceTable, starting at firstString, in font 1;
    * the font argument is not read.
    */
   public static int maxLineWidth(int font, int firstString, int count) {
      int widest = 0;

      for(int index = 0; index < count; ++index) {
         int width;
         if((width = Renderer.stringWidth(1, ResourceTable.getString(firstString + index))) > widest) {
            widest = width;
         }
      }

      return widest;
   }

   // Each underscore counts as one digit.
   public static int countWidthNoUnderscore(int font, String text, char placeholder) {
      // Other characters are measured in font 1 and underscores through maxDigitWidth; font and
      // placeholder are not read.
      int index = text.length();
      int underscores = 0;
      int width = 0;

      while(--index >= 0) {
         char current;
         if((current = text.charAt(index)) == '_') {
            ++underscores;
            continue;
         }

         width += Renderer.charWidth(1, current);
      }

      return width + maxDigitWidth(1, underscores);
   }

   /**
    * Flags as pending each entry ResourceTable.getEntry yields for source, kind by kind; each call
    * gets the previous entry back, starting from 0, and a result of 0 or less ends the kind.
    */
   public static void markSourceEntries(int source) {
      for(int kind = 0; kind < 6; ++kind) {
         if(ResourceTable.isValidKind(kind)) {
            int entry = 0;

            while((entry = ResourceTable.getEntry(source, kind, entry)) > 0) {
               setBit(pendingBits[kind], entry);
            }
         }
      }
   }

   public static int countPendingBatches() {
      // Number of loadPendingBatch calls still needed: per kind, the pending entries not yet loaded
      // divided by the batch size, rounded up. Example: 250 for kind 1 (batch 100) count 3.
      int total = 0;

      for(int kind = 0; kind < 6; ++kind) {
         if(ResourceTable.isValidKind(kind)) {
            int[] pending = pendingBits[kind];
            int[] loaded = loadedBits[kind];
            int size = pending[0];
            int count = 0;

            for(int index = 0; index < size; ++index) {
               if(getBit(pending, index) == 1 && getBit(loaded, index) == 0) {
                  ++count;
               }
            }

            if(count > 0) {
               total += (count - 1) / loadBatchSizes[kind] + 1;
            }
         }
      }

      return total;
   }

   public static void clearUnusedBits() {
      // Unloads entries that are loaded but no longer pending. loadPendingBatch clears pending bits as
      // it loads, so this has to run after the new set is flagged and before loading starts. Run
      // later, it unloads everything just loaded.
      for(int kind = 0; kind < 6; ++kind) {
         if(ResourceTable.isValidKind(kind)) {
            int[] pending = pendingBits[kind];
            int[] loaded = loadedBits[kind];

            for(int index = 0; index < bitCounts[kind]; ++index) {
               if(getBit(pending, index) == 0 && getBit(loaded, index) == 1) {
                  clearBit(loaded, index);
                  ResourceTable.unloadEntry(kind, index);
               }
            }
         }
      }
   }

   /**
    * Flags one entry as pending; invalid kinds are ignored.
    */
   public static void markBit(int kind, int index) {
      if(ResourceTable.isValidKind(kind)) {
         setBit(pendingBits[kind], index);
      }
   }

   /**
    * Zeroes every word after the size header for all six kinds, valid or not, so allocateBitRows
    * must have run first.
    */
   public static void clearPendingBits() {
      for(int kind = 0; kind < 6; ++kind) {
         int[] bits = pendingBits[kind];
         int words = (bits[0] - 1 >> 5) + 1;

         for(int word = 1; word <= words; ++word) {
            bits[word] = 0;
         }
      }
   }

   // Loads up to one batch of pending entries per kind.
   public static void loadPendingBatch() {
      for(int kind = 0; kind < 6; ++kind) {
         if(ResourceTable.isValidKind(kind)) {
            int[] pending = pendingBits[kind];
            int[] loaded = loadedBits[kind];
            int words = (pending[0] - 1 >> 5) + 1;
            int pendingCount = 0;

            // Counts the pending bits so a kind with none is skipped.
            for(int word = 1; word <= words; ++word) {
               int bits = pending[word];
               int ones = 0;

               for(; bits != 0; bits >>>= 1) {
                  if((bits & 1) != 0) {
                     ++ones;
                  }
               }

               pendingCount += ones;
            }

            if(pendingCount > 0) {
               int budget = loadBatchSizes[kind];

               // Each pass takes the lowest pending bit and clears it. Entries already loaded cost
               // nothing from the budget, so one call may clear many pending bits but loads at
               // most loadBatchSizes[kind] new entries.
               while(budget > 0) {
                  int wordCount = (pending[0] - 1 >> 5) + 1;
                  int bit = -1;

                  for(int word = 0; word < wordCount; ++word) {
                     if(pending[word + 1] != 0) {
                        int bits = pending[word + 1];
                        int lowest = 0;

                        while(true) {
                           if(bits == 0) {
                              lowest = -1;
                              break;
                           }

                           if((bits & 1) != 0) {
                              break;
                           }

                           bits >>>= 1;
                           ++lowest;
                        }

                        // Example: lowest set bit 3 in word index 1 gives entry 32 + 3 = 35.
                        bit = word << 5 | lowest;
                        break;
                     }
                  }

                  if(bit < 0) {
                     break;
                  }

                  clearBit(pending, bit);
                  if(getBit(loaded, bit) == 0) {
                     setBit(loaded, bit);
                     ResourceTable.loadEntry(kind, bit);
                     --budget;
                  }
               }
            }
         }
      }
   }

   /**
    * Replaces both bit sets of every kind with empty ones.
    */
   public static void allocateBitRows() {
      for(int kind = 0; kind < 6; ++kind) {
         pendingBits[kind] = newBitSet(bitCounts[kind]);
         loadedBits[kind] = newBitSet(bitCounts[kind]);
      }
   }

   /**
    * Searches from the buffer's start again after each replacement, so text produced by a
    * replacement can itself be matched.
    */
   public static void replaceAll(StringBuffer buffer, String target, String replacement) {
      while(true) {
         int length = target.length();
         int last = buffer.length() - length + 1;
         int found = -1;

         search:
         for(int start = 0; start < last; ++start) {
            for(int index = 0; index < length; ++index) {
               if(buffer.charAt(start + index) != target.charAt(index)) {
                  continue search;
               }
            }

            found = start;
            break;
         }

         if(found < 0) {
            return;
         }

         buffer.delete(found, found + target.length());
         buffer.insert(found, replacement);
      }
   }

   public static void replaceIntValue(StringBuffer buffer, String target, int value) {
      replaceAll(buffer, target, Integer.toString(value));
   }

   /**
    * Writes value's decimal digits right to left into the placeholder positions of pattern, then
    * puts padding into the placeholders left of them; other positions of out are untouched.
    * Example: pattern "#####" with placeholder '#', value 42 and padding ' ' gives "   42". A
    * value with more digits than placeholders keeps only its low digits, and 0 writes one '0'.
    */
   public static void fillDigits(char[] out, String pattern, char placeholder, int value, char padding) {
      int index;
      for(index = pattern.length() - 1; index >= 0; --index) {
         if(pattern.charAt(index) == placeholder) {
            out[index] = (char)(48 + value % 10);
            if((value /= 10) == 0) {
               --index;
               break;
            }
         }
      }

      for(; index >= 0; --index) {
         if(pattern.charAt(index) == placeholder) {
            out[index] = padding;
         }
      }
   }

   /**
    * Grows one axis by amount on both sides; a negative amount shrinks it.
    */
   public static void inflateRectAxis(int[] rect, int amount, int axis) {
      rect[axis] -= amount;
      rect[axis + 2] += amount << 1;
   }

   public static void inflateRect(int[] rect, int amount) {
      rect[0] -= amount;
      rect[1] -= amount;
      rect[2] += amount << 1;
      rect[3] += amount << 1;
   }

   /**
    * Centres rect's size in the area, since << 12 >> 13 halves the gap. Example: area width 320
    * and rect width 100 give x 110. The last two arguments are not read.
    */
   public static void centerRect(int[] rect, int areaWidth, int areaHeight, int ignoredWidth, int ignoredHeight) {
      rect[0] = areaWidth - rect[2] << 12 >> 13;
      rect[1] = areaHeight - rect[3] << 12 >> 13;
   }

   public static void copyVec2(int[] target, int[] source) {
      target[0] = source[0];
      target[1] = source[1];
   }

   /**
    * Divides each component by the length from sqrtFixed, giving a unit vector in fixed point.
    */
   public static void normalizeVec2(int[] vector) {
      int length = sqrtFixed(mulFixed(vector[0], vector[0]) + mulFixed(vector[1], vector[1]));
      vector[0] = divFixed(vector[0], length);
      vector[1] = divFixed(vector[1], length);
   }

   public static void scaleVec2(int[] vector, int factor) {
      vector[0] = mulFixed(vector[0], factor);
      vector[1] = mulFixed(vector[1], factor);
   }

   public static void addVec2(int[] target, int[] delta) {
      target[0] += delta[0];
      target[1] += delta[1];
   }

   public static int dotVec2(int[] first, int[] second) {
      return mulFixed(first[0], second[0]) + mulFixed(first[1], second[1]);
   }

   public static void subVec2(int[] target, int[] delta) {
      target[0] -= delta[0];
      target[1] -= delta[1];
   }

   /**
    * Turns (x, y) into (−y, x); perpVec2Inv gives (y, −x).
    */
   public static void perpVec2(int[] vector) {
      int y = vector[1];
      vector[1] = vector[0];
      vector[0] = -y;
   }

   public static int innerVec2(int[] first, int[] second) {
      return mulFixed(first[0], second[0]) + mulFixed(first[1], second[1]);
   }

   public static int lengthVec2(int[] vector) {
      return sqrtFixed(mulFixed(vector[0], vector[0]) + mulFixed(vector[1], vector[1]));
   }

   public static void perpVec2Inv(int[] vector) {
      int y = vector[1];
      vector[1] = -vector[0];
      vector[0] = y;
   }

   public static void normalizeFixed(int[] vector) {
      int length = lengthVec2(vector);
      vector[0] = divFixed(vector[0], length);
      vector[1] = divFixed(vector[1], length);
   }

   /**
    * The sin terms are signed so a positive angle maps (1.0, 0) to (cos, −sin), with angles in the
    * units sinFixed takes.
    */
   public static void rotateVec2(int[] vector, int angle) {
      int x = mulFixed(cosFixed(angle), vector[0]) + mulFixed(sinFixed(angle), vector[1]);
      int y = -mulFixed(sinFixed(angle), vector[0]) + mulFixed(cosFixed(angle), vector[1]);
      vector[0] = x;
      vector[1] = y;
   }

   public static void diffVec2(int[] out, int[] first, int[] second) {
      out[0] = first[0] - second[0];
      out[1] = first[1] - second[1];
   }

   public static void scaleIntoVec2(int[] out, int[] source, int factor) {
      out[0] = mulFixed(source[0], factor);
      out[1] = mulFixed(source[1], factor);
   }

   /**
    * dot(vector, axis) divided by |axis|², times axis, all in fixed point. Example with 8192 as
    * 1.0: vector (16384, 24576) onto axis (8192, 0) gives (16384, 0).
    */
   public static void projectVec2(int[] out, int[] vector, int[] axis) {
      int dot = innerVec2(vector, axis);
      scaleIntoVec2(out, axis, divFixed(dot, mulFixed(axis[0], axis[0]) + mulFixed(axis[1], axis[1])));
   }

   public static void scaleVec2Fixed(int[] vector, int factor) {
      vector[0] = mulFixed(vector[0], factor);
      vector[1] = mulFixed(vector[1], factor);
   }

   /**
    * Only the first two components change; addVec3Int and subVec3Int change all three.
    */
   public static void addVec3(int[] target, int[] delta) {
      target[0] += delta[0];
      target[1] += delta[1];
   }

   public static void subVec3(int[] target, int[] delta) {
      target[0] -= delta[0];
      target[1] -= delta[1];
   }

   public static int lengthVec3(int[] vector) {
      return sqrtFixed(mulFixed(vector[0], vector[0]) + mulFixed(vector[1], vector[1]) + mulFixed(vector[2], vector[2]));
   }

   public static void scaleVec3(int[] vector, int factor) {
      vector[0] = mulFixed(vector[0], factor);
      vector[1] = mulFixed(vector[1], factor);
      vector[2] = mulFixed(vector[2], factor);
   }

   public static void addVec3Int(int[] target, int[] delta) {
      target[0] += delta[0];
      target[1] += delta[1];
      target[2] += delta[2];
   }

   public static void normalizeVec3(int[] vector) {
      int length = lengthVec3(vector);
      vector[0] = divFixed(vector[0], length);
      vector[1] = divFixed(vector[1], length);
      vector[2] = divFixed(vector[2], length);
   }

   public static int dotVec3(int[] first, int[] second) {
      return mulFixed(first[0], second[0]) + mulFixed(first[1], second[1]) + mulFixed(first[2], second[2]);
   }

   public static void scaleIntoVec3(int[] out, int[] source, int factor) {
      out[0] = mulFixed(source[0], factor);
      out[1] = mulFixed(source[1], factor);
      out[2] = mulFixed(source[2], factor);
   }

   public static void subVec3Int(int[] target, int[] delta) {
      target[0] -= delta[0];
      target[1] -= delta[1];
      target[2] -= delta[2];
   }

   /**
    * out must not be first or second: out[0] is written before the later components read first[0]
    * and second[0].
    */
   public static void crossVec3(int[] out, int[] first, int[] second) {
      out[0] = mulFixed(first[1], second[2]) - mulFixed(first[2], second[1]);
      out[1] = mulFixed(first[2], second[0]) - mulFixed(first[0], second[2]);
      out[2] = mulFixed(first[0], second[1]) - mulFixed(first[1], second[0]);
   }

   /**
    * bounds is [minX, minY, rangeX, rangeY], so each axis is held to min..min+range, in the same
    * fixed-point units as position.
    */
   private static void clampVec(int[] position, int[] bounds) {
      for(int axis = 0; axis < 2; ++axis) {
         int min = bounds[axis];
         if(position[axis] < min) {
            position[axis] = min;
         } else {
            int max = min + bounds[axis + 2];
            if(position[axis] > max) {
               position[axis] = max;
            }
         }
      }
   }

   // Moves current towards target; snaps once the step reaches 1.0.
   public static final void lerpArray(int[] current, int[] target, int ignoredA, int ignoredB) {
      int length = current.length;
      int maxDistance = 0;

      for(int index = 0; index < length; ++index) {
         int distance;
         if((distance = absValue(target[index] - current[index])) > maxDistance) {
            maxDistance = distance;
         }
      }

      int step;
      // The step fraction is 744/8192 plus 64 divided by the largest gap, so small gaps close
      // proportionally faster; it reaches 1.0 once that gap is 70 or less. Example: a gap of 1000
      // gives a step of 1268, moving each value about 15% of its way.
      if((step = 744 + divFixed(64, maxDistance)) >= 8192) {
         for(int index = 0; index < length; ++index) {
            current[index] = target[index];
         }

         return;
      }

      for(int index = 0; index < length; ++index) {
         current[index] += mulFixed(step, target[index] - current[index]);
      }
   }

   // Text block: [{font, line count, widest line, total height}, text, lines, line widths]
   public static Object[] createTextBlock(int font) {
      return new Object[]{new int[]{font, 0, 0, 0}, new StringBuffer(), null, null};
   }

   public static void clearBuffer(Object[] text) {
      StringBuffer buffer = (StringBuffer)text[1];
      buffer.delete(0, buffer.length());
   }

   public static StringBuffer getBuffer(Object[] text) {
      return (StringBuffer)text[1];
   }

   /**
    * Past the last line it returns null; lines stay null until wrapText has run.
    */
   public static String getLine(Object[] text, int index) {
      String[] lines = (String[])text[2];
      return index >= lines.length ? null : lines[index];
   }

   public static void wrapText(Object[] text, int maxWidth) {
      int[] header = (int[])text[0];
      int font = header[0];
      String content = ((StringBuffer)text[1]).toString();
      Object[] lines = new Object[]{new int[1], new Object[8]};
      int length = content.length();
      int start = 0;

      // Each pass builds one line from start, adding characters until a newline, the end of the
      // text, or a width above maxWidth; on overflow it cuts at the last space seen, if any.
      // Example: maxWidth 50 with 10-pixel characters on "aaa bbb": the sixth character makes 60,
      // so the line ends at the space as "aaa".
      while(start < length) {
         int lineWidth = 0;
         int lastSpace = 0;
         int end = start;

         char current;
         while(end < length && (current = content.charAt(end)) != '\n') {
            if(current == ' ') {
               lastSpace = end;
            }

            if((lineWidth += Renderer.charWidth(font, current)) <= maxWidth) {
               ++end;
               continue;
            }

            if(lastSpace > 0) {
               end = lastSpace;
            }
            break;
         }

         String line = content.substring(start, end);
         // The line list starts with room for 8 and doubles when full.
         if(getLineListSize(lines) == getLineListItems(lines).length) {
            Object[] grown = new Object[getLineListSize(lines) << 1];
            GameEngine.copyArray(getLineListItems(lines), 0, grown, 0, getLineListSize(lines));
            lines[1] = grown;
         }

         getLineListItems(lines)[getLineListSize(lines)] = line;
         ((int[])lines[0])[0]++;

         char next;
         // Skips spaces and newlines after the cut, so the next line starts at a word and runs of
         // newlines leave no blank lines.
         for(start = end; start < length && ((next = content.charAt(start)) == ' ' || next == '\n'); ++start) {
            ;
         }
      }

      int count = getLineListSize(lines);
      String[] result = new String[count];

      for(int index = 0; index < count; ++index) {
         int source = index;
         if(source < 0) {
            source = getLineListSize(lines) + source;
         }

         result[index] = (String)getLineListItems(lines)[source];
      }

      int[] widths = new int[result.length];
      text[2] = result;
      text[3] = widths;
      header[1] = result.length;
      // Height is line count times font height; each line is then measured with stringWidth and
      // the widest goes into header slot 2.
      header[3] = maxValue(0, result.length * Renderer.getFontHeight(font));
      int widest = 0;

      for(int index = 0; index < result.length; ++index) {
         int width = Renderer.stringWidth(font, result[index]);
         widths[index] = width;
         if(widest < width) {
            widest = width;
         }
      }

      header[2] = widest;
   }

   public static int getTextHeight(Object[] text) {
      return ((int[])text[0])[3];
   }

   /**
    * Draws each wrapped line left-aligned at x, one font height below the last, starting at y.
    */
   public static void drawLines(Object[] text, int x, int y) {
      int[] header = (int[])text[0];
      String[] lines = (String[])text[2];
      int font = header[0];
      int lineHeight = Renderer.getFontHeight(font);
      int left = x + (0 >> 13);

      for(int index = 0; index < lines.length; ++index) {
         Renderer.drawString(font, lines[index], left, y);
         y += lineHeight;
      }
   }

   public static int getTextWidth(Object[] text) {
      return ((int[])text[0])[2];
   }

   public static int getLineHeight(Object[] text) {
      return Renderer.getFontHeight(((int[])text[0])[0]);
   }

   // Fixed point with 13 fractional bits.
   public static final int mulFixed(int first, int second) {
      // Multiplies in 64 bits before the shift, so large products are exact while the result fits
      // in an int. Example: 1.5 × 2.0 is 12288 · 16384 >> 13 = 24576, or 3.0.
      return (int)((long)first * second >> 13);
   }

   public static final int divFixed(int dividend, int divisor) {
      // Division by zero gives the int extreme matching the dividend's sign, with a zero dividend
      // giving the maximum.
      if(divisor == 0) {
         return dividend < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
      }

      if(dividend >= 0) {
         // Dividends of magnitude below 262144 still fit in an int after the 13-bit shift, since
         // 262144 << 13 is 2^31; larger ones take the long path.
         if(dividend < 262144) {
            return (dividend << 13) / divisor;
         }
      } else if(dividend > -262144) {
         return (dividend << 13) / divisor;
      }

      return (int)(((long)dividend << 13) / divisor);
   }

   /**
    * Newton steps x = (x + v/x) / 2 from (v + 1.0) / 2, run a fixed eight times. Example: v = 4.0
    * (32768) starts at 20480, then 16793, 16388, and settles at 16384, which is 2.0.
    */
   public static final int sqrtFixed(int value) {
      int estimate = value + 8192 >> 1;

      for(int step = 8; --step >= 0; ) {
         estimate = estimate + divFixed(value, estimate) >> 1;
      }

      return estimate;
   }

   /**
    * Returns 12867 minus √(1.0 − |x|) times a cubic in |x|, negated for negative x; |x| must not
    * exceed 8192. At x = 0 the root is exactly 8192 and the cubic 12867, so the result is 0.
    */
   private static int asinFixed(int value) {
      boolean negative = false;
      if(value < 0) {
         negative = true;
         value = -value;
      }

      int root = sqrtFixed(8192 - value);
      int poly = mulFixed(-154, value);
      poly += 608;
      poly = mulFixed(poly, value);
      poly -= 1737;
      poly = mulFixed(poly, value);
      poly += 12867;
      int result = 12867 - mulFixed(root, poly);
      if(negative) {
         result = -result;
      }

      return result;
   }

   public static final int acosFixed(int value) {
      return 12867 - asinFixed(value);
   }

   /**
    * Truncates toward zero rather than flooring: −1.5 (−12288) gives −1, where >> 13 alone gives
    * −2.
    */
   public static final int toIntFixed(int value) {
      return value >= 0 ? value >> 13 : -(-value >> 13);
   }

   /**
    * The angle is reduced into 0..51470 and folded into 0..12867 with a sign, so the odd
    * polynomial x·(8192 − 1360·x² + 62·x⁴ in fixed point) only has to cover that span. Example:
    * 25735 + 5000 folds to 5000 with sign −1.
    */
   public static final int sinFixed(int angle) {
      int sign = 1;

      int reduced;
      if((reduced = angle % 51470) < 0) {
         reduced += 51470;
      }

      if(reduced > 12867 && reduced <= 25735) {
         reduced = 25735 - reduced;
      } else if(reduced > 25735 && reduced <= 25735 + 12867) {
         reduced -= 25735;
         sign = -1;
      } else if(reduced > 25735 + 12867) {
         reduced = 51470 - reduced;
         sign = -1;
      }

      int square = mulFixed(reduced, reduced);
      int poly = mulFixed(62, square);
      poly -= 1360;
      poly = mulFixed(poly, square);
      poly += 8192;
      return sign * mulFixed(poly, reduced);
   }

   /**
    * Shifting the angle by 12867 lets cos reuse sinFixed.
    */
   private static int cosFixed(int angle) {
      return sinFixed(12867 - angle);
   }

   /**
    * Shifts the magnitude so negatives convert symmetrically to toIntFixed; only magnitudes below
    * 262144 fit.
    */
   public static final int toFixed(int value) {
      return value >= 0 ? value << 13 : -(-value << 13);
   }

   public static final int atan2Fixed(int y, int x) {
      // Axis cases are answered directly: y = 0 gives 0 for x ≥ 0 and 25735 for x < 0, and x = 0
      // gives 12867 or −12867 by the sign of y.
      if(y == 0) {
         if(x >= 0) {
            return 0;
         }

         if(x < 0) {
            return 25735;
         }
      } else if(x == 0) {
         if(y > 0) {
            return 12867;
         }

         return -12867;
      }

      // Only the size of y/x is used below; the signs of x and y are applied afterwards.
      int ratio = divFixed(y, x);
      int absRatio = ratio < 0 ? -ratio : ratio;
      // |y/x| is turned into |y| / √(x² + y²), which keeps the argument of asinFixed within 0..1.0
      // as it requires.
      int angle = asinFixed(divFixed(absRatio, sqrtFixed(8192 + mulFixed(absRatio, absRatio))));
      // asinFixed covers one quarter. The signs of x and y pick the quarter, and x < 0 mirrors the
      // angle about 25735.
      if(x > 0) {
         // Example: y = x = 1.0 gives ratio 8192 and an argument near 8192 / √2.0 ≈ 5793, so an
         // angle of about 6434; with x < 0 and y > 0 the result would be 25735 − 6434.
         if(y > 0) {
            return angle;
         }

         return -angle;
      } else {
         if(y > 0) {
            return 25735 - angle;
         }

         return angle - 25735;
      }
   }
}
