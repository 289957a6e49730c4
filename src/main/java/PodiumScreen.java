/**
 * Builds and draws the podium screen. init ranks each racer, keeps the drivers of ranks 1 to 3 for
 * the podium, and lays out a screen grid and a scrollable rank table sized to the display. render
 * then draws the podium, the title and one table row per racer from that state. Progress calls
 * init on entering stage 12, passes keys to scrollByKey and taps to handleTouch, and calls
 * tickArrows on each tick. init must run before the others, because they read the grids, list and
 * slot order it builds; all of this state is static and shared.
 */
public final class PodiumScreen {
   private static boolean scoreStacked;
   private static int[][] slotTable;
   private static int[][] podiumGrid;
   /**
    * Timers handed to HudRenderer.drawArrows; tickArrows counts each one down.
    */
   private static int[] arrowTimers = Utils.newIntArray(4);
   private static int slotCount;
   /**
    * slotOrder[i] is the table row (rank minus 1) of racer i, and slotUsed marks the rows already
    * taken.
    */
   private static int[] slotOrder;
   private static boolean[] slotUsed;
   private static int firstDriver;
   private static int secondDriver;
   private static int thirdDriver;
   private static Object[] rankTable;
   private static Object[] rankList;
   private static int[] podiumRect = new int[4];
   private static int[] podiumClip = new int[4];
   

   /**
    * scoreStacked holds when two lines of font 1 fit in 24 px. Score rows then show the label and the
    * score stacked.
    */
   public static void init() {
     HudRenderer.initScreen();
     int fh = Renderer.getFontHeight(1);
     // With a font 1 height of 12, 2 * 12 = 24 fits the 24 px rows, so scores are stacked; at 13
     // the check fails and a row shows the score alone.
     scoreStacked = 24 >= (fh << 1);
     if (GameState.phase == 5) {
        // Multiplayer lists one row per player; every other phase lists four racers.
        slotCount = GameState.size;
     } else {
        slotCount = 4;
     }

     slotUsed = new boolean[slotCount];
     slotOrder = new int[slotCount];

     for (int i = 0; i < slotCount; ++i) {
        int slot;
        if (GameState.phase == 5) {
           slot = GameState.rankOfSlot(i) - 1;
        } else {
           slot = GameState.countHigher(i) - 1;
        }

        // Tied racers get the same rank, so a later one moves down to the next free row, stopping
        // at the last row. Two racers both ranked 1 get rows 0 and 1.
        if (slotUsed[slot]) {
           for(; slotUsed[slot] && slot < slotUsed.length - 1; ++slot) {										
           }
        }

        slotOrder[i] = slot;
        slotUsed[slot] = true;
        // Phase 5 takes playerDrivers, phase 4 cupDrivers, and other phases kartDrivers. Only ranks 1..3
        // are kept, for the podium drawn in render.
        byte driver = GameState.kartDrivers[i];
        if (GameState.phase == 5) {
           driver = GameState.playerDrivers[i];
        } else if (GameState.phase == 4) {
           driver = GameState.cupDrivers[i];
        }

        if (slot + 1 == 1) {
           firstDriver = driver;
        } else if (slot + 1 == 2) {
           secondDriver = driver;
        } else if (slot + 1 == 3) {
           thirdDriver = driver;
        }
     }

     slotTable = Utils.createGrid(3, 3);
     Utils.setAllCells(slotTable, 0, 8);
     Utils.setAllCells(slotTable, 1, 8);
     Utils.recomputeOffsets(slotTable);
     // podiumGrid has three columns and six rows: row 0 holds the title, rows 1 and 2 the podium,
     // rows 3 and 5 the touch strips around the table, and row 4 the table.
     podiumGrid = Utils.createGrid(3, 6);
     rankTable = Utils.createTable(slotCount, 3);
     Utils.setItemRowHeights(rankTable, 24);
     Utils.setSeparatorSizes(rankTable, 2);
     int[][] tableData = Utils.getGridMatrix(rankTable);
     // The table has seven columns with gaps and content alternating: 0 and 6 are 7 px margins, 1
     // fits three digits for the rank, 3 is 24 px for the driver glyph, and 5 holds the name or
     // score.
     Utils.setCellSize(tableData, 0, 0, 7);
     Utils.setCellSize(tableData, 0, 6, 7);
     rankList = Utils.createList(rankTable);
     Utils.resetSelection(rankList);
     Utils.clearItemColumnWidths(rankTable, 0);
     tableData = Utils.getGridMatrix(rankTable);
     Utils.setCellSize(tableData, 0, 1, Utils.maxDigitWidth(3, 1));
     Utils.setCellSize(tableData, 0, 3, 24);
     boolean isMultiplayer = GameState.phase == 5;
     int contentWidth = 0;
     // Multiplayer and stacked rows size column 5 with maxLineWidth of font 1. A single-line score
     // row instead takes the width of pointsLabel without its underscores.
     if (isMultiplayer || scoreStacked) {
       contentWidth = Utils.maxLineWidth(1, 4, 8);
     }

     if (!isMultiplayer && !scoreStacked) {
       contentWidth = Math.max(contentWidth, Utils.countWidthNoUnderscore(1, HudRenderer.pointsLabel, '_'));
     }

     Utils.setCellClamped(tableData, 0, 5, contentWidth, Renderer.getTargetWidth());
     byte[] pattern = new byte[]{0, 1, 0, 1, 0, 1, 0};
     int available = Renderer.getTargetWidth() * 8 / 10;
     // distributeBytes gets the alternating pattern and 80% of the screen width; on a 240 px
     // screen that is 192 px.
     Utils.distributeBytes(tableData, 0, pattern, available);
     Utils.setAllCells(podiumGrid, 1, 0);
     Utils.setCellSize(podiumGrid, 1, 0, Renderer.getFontHeight(HudRenderer.resolveFont(6)));
     Utils.setCellSize(podiumGrid, 1, 3, 8);
     Utils.setCellSize(podiumGrid, 1, 5, Math.max(8, GameEngine.getSoftKeyBarHeight()));
     Utils.getRowRect(rankTable, podiumRect, 0);
     Utils.setCellClamped(podiumGrid, 1, 4, podiumRect[3], Renderer.getTargetHeight());
     Utils.setCellClamped(podiumGrid, 1, 2, 83, Renderer.getTargetHeight());
     Utils.setCellClamped(podiumGrid, 1, 1, 20, Renderer.getTargetHeight());
     Utils.setCellClamped(podiumGrid, 1, 4, Renderer.getTargetHeight(), Renderer.getTargetHeight());
     // The columns split the width 2:1:2. On a 240 px screen that gives 96, 48 and 96 px, and the
     // narrow middle column holds the winner.
     Utils.setCellSize(podiumGrid, 0, 0, Renderer.getTargetWidth() * 2 / 5);
     Utils.setCellSize(podiumGrid, 0, 1, Renderer.getTargetWidth() / 5);
     Utils.setCellSize(podiumGrid, 0, 2, Renderer.getTargetWidth() * 2 / 5);
     Utils.getCellBounds(podiumGrid, podiumRect, 0, 4);
     // The rank list is laid out inside row 4.
     Utils.layoutChildren(rankList, podiumRect);
     Utils.updateSelection(rankList);
   }  

   public static void scrollByKey(int kind, int action) {
      // Only presses and repeats scroll. Each step moves the list view by 26 px, one 24 px row
      // plus its 2 px separator, in the direction keyDirectionUpDown gives.
      if (Utils.isPressOrRepeat(kind)) {
         int dx = Utils.keyDirectionUpDown(action);
         if (dx != 0) {
           int[][] gridData = Utils.getListView(rankList);
           Utils.moveGrid(gridData, 0, dx * 26);
         }
      }
   }

   public static void handleTouch(int event, int x, int y) {
      // Only event 0 is handled. A tap within 4 px of the screen centre acts as action 50 in row 3
      // and as action 56 in row 5; on a 240 px screen that means x from 117 to 123.
      if (event == 0) {
         int rowIndex = Utils.findCellIndex(podiumGrid, 1, y);
         if (rowIndex == 3) {
            if (x < (Renderer.getTargetWidth() >> 1) + 4 && x > (Renderer.getTargetWidth() >> 1) - 4) {
               scrollByKey(0, 50);
            }
         } else if (rowIndex == 5) {
            if (x < (Renderer.getTargetWidth() >> 1) + 4 && x > (Renderer.getTargetWidth() >> 1) - 4) {
               scrollByKey(0, 56);
            }
         } else {
            // A tap anywhere else selects the table row under it, but only when x lies inside the
            // table width centred on the screen.
            int target = Utils.hitTestRow(rankList, y);
            if (target >= 0) {
               int[] rect = Utils.getListSelection(rankList);
               int centerX = Renderer.getTargetWidth() >> 1;
               if (x > centerX - (Utils.getTableWidth(rankTable) >> 1) && x < centerX + (Utils.getTableWidth(rankTable) >> 1)) {
                 Utils.setSlotValue(rect, target);
                 Utils.updateSelection(rankList);
               }
            }
         }
      }
   }

   public static void tickArrows() {
     Utils.decrementAll(arrowTimers);
   }

   public static void render() {
      HudRenderer.drawBackground();
      boolean isMultiplayer = GameState.phase == 5;
      String titleText = ResourceTable.getString(isMultiplayer ? 41 : 46);
      Utils.getSpanRect(podiumGrid, podiumRect, 0, 1, 3, 2);
      if (Utils.tryClipRect(podiumRect)) {
        Utils.getCellRect(podiumGrid, podiumRect, 1, 1);

        // First place stands in the middle column of row 1, second in column 0 and third in column
        // 2 of row 2. In each spot the block image is drawn first and the driver sprite, 1402 plus
        // the driver, on top of it.
        Utils.drawAlignedImage(1410, podiumRect, 0, 29, 4096, 0);
        Utils.drawAlignedImage(1402 + firstDriver, podiumRect, 0, 0, 4096, 0);
        Utils.getCellRect(podiumGrid, podiumRect, 0, 2);
        Utils.drawAlignedImage(1425, podiumRect, 0, 29, 4096, 0);
        Utils.drawAlignedImage(1402 + secondDriver, podiumRect, 0, 0, 4096, 0);
        Utils.getCellRect(podiumGrid, podiumRect, 2, 2);
        Utils.drawAlignedImage(1424, podiumRect, 0, 29, 4096, 0);
        // The third driver is drawn only when there are more than two racers.
        if (slotCount > 2) {
           Utils.drawAlignedImage(1402 + thirdDriver, podiumRect, 0, 0, 4096, 0);
        }

        Utils.popClip();
      }

      Utils.getCellBounds(podiumGrid, podiumRect, 0, 0);
      Utils.drawSlidingText(HudRenderer.resolveFont(6), titleText, podiumRect, 0, 2, 4096, 0, GameControl.stageTime);
      int[][] tableData = Utils.getListView(rankList);
      Utils.getGridRect(tableData, podiumRect);
      Utils.setTableOrigin(rankTable, podiumRect[0], podiumRect[1]);
      Utils.copyRect(rankList, podiumRect);
      Utils.pushClip();
      Utils.setClipFromRect(podiumRect);

      for(int i = 0; i < slotCount; ++i) {
         // Racers are drawn in input order, and slotOrder places each one in the row of its rank.
         int slot = slotOrder[i];
         int rank = slot + 1;
         Utils.getItemRect(rankList, podiumRect, slot, 0);
         Utils.drawSlidingText(3, Integer.toString(rank), podiumRect, 0, 0, 4096, 4096, GameControl.stageTime);
         Utils.getItemRect(rankList, podiumRect, slot, 1);
         // Each driver has 9 sprites from id 42, so driver 2 gives 60.
         int glyph = 42 + GameState.kartDrivers[i] * 9;
         if (isMultiplayer) {
            glyph = 42 + GameState.playerDrivers[i] * 9;
         }

         // The shifted copy clips the glyph without moving podiumRect, which the next cell layout
         // overwrites anyway.
         GameEngine.copyArray(podiumRect, 0, podiumClip, 0, 4);
         Utils.inflateRectAxis(podiumClip, -2, 1);
         Utils.pushClip();
         Utils.intersectClipRect(podiumClip);
         Utils.drawAlignedImage(glyph, podiumRect, 0, 0, 4096, 1365);
         Utils.popClip();
         Utils.getItemRect(rankList, podiumRect, slot, 2);
         if (isMultiplayer) {
            Utils.drawSlidingText(1, ResourceTable.getString(4 + GameState.playerDrivers[i]), podiumRect, 0, 0, 0, 4096, GameControl.stageTime);
         } else {
            char[] scoreText = HudRenderer.getLabelChars(GameState.sumScore(i));
            // Stacked rows put the name at 2048 and the score at 6144, on either side of the 4096
            // that a lone score uses.
            if (scoreStacked) {
               Utils.drawSlidingText(1, ResourceTable.getString(4 + GameState.kartDrivers[i]), podiumRect, 0, 0, 0, 2048, GameControl.stageTime);
               Utils.drawCharText(1, scoreText, podiumRect, 0, 0, 0, 6144, GameControl.stageTime);
            } else {
               Utils.drawCharText(1, scoreText, podiumRect, 0, 0, 0, 4096, GameControl.stageTime);
            }
         }
      }

      Utils.popClip();
     // Only bits 4 and 8 of the list view's flags are passed on to drawArrows.
     int mask = Utils.getGridFlags(tableData) & 12;
     Utils.copyRect(rankList, podiumRect);
     HudRenderer.drawArrows(podiumRect, mask, 0, 117, arrowTimers);
   }
   
}
