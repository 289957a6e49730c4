public final class PodiumScreen {
   private static boolean hasExtra;
   private static int[][] slotTable;
   private static int[][] menuTable;
   private static int[] spriteIds = Utils.new4IntArray(4);
   private static int slotCount;
   private static int[] slotOrder;
   private static boolean[] slotUsed;
   private static int levelA;
   private static int levelB;
   private static int levelC;
   private static Object[] slotObjects;
   private static Object[] menuObjects;
   private static int[] tmpArr = new int[4];
   private static int[] tmpArr2 = new int[4];
   

   /**
    * hasExtra holds when two lines of font 1 fit in 24 px. Score rows then show the label and the
    * score stacked.
    */
   public static void init() {
     HudRenderer.initScreen();
     int fh = Renderer.getFontHeight(1);
     hasExtra = 24 >= (fh << 1);
     if (GameState.phase == 5) {
        slotCount = GameState.size;
     } else {
        slotCount = 4;
     }

     slotUsed = new boolean[slotCount];
     slotOrder = new int[slotCount];

     // Rank r goes to slot r - 1, so a rank outside 1..slotCount throws. A rank already taken
     // moves to the next higher unused slot, stopping at the last one.
     for (int i = 0; i < slotCount; ++i) {
        int slot;
        if (GameState.phase == 5) {
           slot = GameState.rankOfSlot(i) - 1;
        } else {
           slot = GameState.countHigher(i) - 1;
        }

        if (slotUsed[slot]) {
           for(; slotUsed[slot] && slot < slotUsed.length - 1; ++slot) {										
           }
        }

        slotOrder[i] = slot;
        slotUsed[slot] = true;
        // Phase 5 takes playerDrivers, phase 4 cupDrivers, and other phases kartDrivers. Only ranks 1..3
        // are kept, for the podium drawn in render.
        byte level = GameState.kartDrivers[i];
        if (GameState.phase == 5) {
           level = GameState.playerDrivers[i];
        } else if (GameState.phase == 4) {
           level = GameState.cupDrivers[i];
        }

        if (slot + 1 == 1) {
           levelA = level;
        } else if (slot + 1 == 2) {
           levelB = level;
        } else if (slot + 1 == 3) {
           levelC = level;
        }
     }

     slotTable = Utils.createGrid(3, 3);
     Utils.setAllCells(slotTable, 0, 8);
     Utils.setAllCells(slotTable, 1, 8);
     Utils.recomputeOffsets(slotTable);
     menuTable = Utils.createGrid(3, 6);
     slotObjects = Utils.createSizedPair(slotCount, 3);
     Utils.fillRowBits(slotObjects, 24);
     Utils.fillColumnBits(slotObjects, 2);
     int[][] tableData = Utils.getGridMatrix(slotObjects);
     Utils.setCellSize(tableData, 0, 0, 7);
     Utils.setCellSize(tableData, 0, 6, 7);
     menuObjects = Utils.createPair(slotObjects);
     Utils.refreshPair(menuObjects);
     Utils.clearColumnBits(slotObjects, 0);
     tableData = Utils.getGridMatrix(slotObjects);
     Utils.setCellSize(tableData, 0, 1, Utils.maxDigitWidth(3, 1));
     Utils.setCellSize(tableData, 0, 3, 24);
     boolean usePhase5 = GameState.phase == 5;
     int contentWidth = 0;
     if (usePhase5 || hasExtra) {
       contentWidth = Utils.maxLineWidth(1, 4, 8);
     }

     if (!usePhase5 && !hasExtra) {
       contentWidth = Math.max(contentWidth, Utils.countWidthNoUnderscore(1, HudRenderer.bestLabel, '_'));
     }

     Utils.setCellClamped(tableData, 0, 5, contentWidth, Renderer.getTargetWidth());
     byte[] pattern = new byte[]{0, 1, 0, 1, 0, 1, 0};
     // The seven columns alternate 0 and 1 across 80% of the width: 192 px on a 240 px target.
     int available = Renderer.getTargetWidth() * 8 / 10;
     Utils.distributeBytes(tableData, 0, pattern, available);
     Utils.setAllCells(menuTable, 1, 0);
     Utils.setCellSize(menuTable, 1, 0, Renderer.getFontHeight(HudRenderer.adjustStageIndex(6)));
     Utils.setCellSize(menuTable, 1, 3, 8);
     Utils.setCellSize(menuTable, 1, 5, Math.max(8, GameEngine.getSlotCount()));
     Utils.fillRect(slotObjects, tmpArr, 0);
     Utils.setCellClamped(menuTable, 1, 4, tmpArr[3], Renderer.getTargetHeight());
     Utils.setCellClamped(menuTable, 1, 2, 83, Renderer.getTargetHeight());
     Utils.setCellClamped(menuTable, 1, 1, 20, Renderer.getTargetHeight());
     Utils.setCellClamped(menuTable, 1, 4, Renderer.getTargetHeight(), Renderer.getTargetHeight());
     // Columns take 2/5, 1/5 and 2/5 of the width: 96, 48 and 96 on 240 px.
     Utils.setCellSize(menuTable, 0, 0, Renderer.getTargetWidth() * 2 / 5);
     Utils.setCellSize(menuTable, 0, 1, Renderer.getTargetWidth() / 5);
     Utils.setCellSize(menuTable, 0, 2, Renderer.getTargetWidth() * 2 / 5);
     Utils.getCellBounds(menuTable, tmpArr, 0, 4);
     Utils.layoutChildren(menuObjects, tmpArr);
     Utils.updateSelection(menuObjects);
   }  

   public static void setSlot(int key, int dir) {
      if (Utils.isHorizontalMode(key)) {
         int dx = Utils.keyDirectionX(dir);
         if (dx != 0) {
           int[][] gridData = Utils.getGridData(menuObjects);
           Utils.moveGrid(gridData, 0, dx * 26);
         }
      }
   }

   /**
    * Only press events (event 0) act. Rows 3 and 5 respond only within 4 px of the centre,
    * exclusive: x 117..123 on 240 px.
    */
   public static void handleTouch(int event, int x, int y) {
      boolean isPress = event == 0;
      if (isPress) {
         int rowIndex = Utils.findCellIndex(menuTable, 1, y);
         if (rowIndex == 3) {
            if (x < (Renderer.getTargetWidth() >> 1) + 4 && x > (Renderer.getTargetWidth() >> 1) - 4) {
               setSlot(0, 50);
            }
         } else if (rowIndex == 5) {
            if (x < (Renderer.getTargetWidth() >> 1) + 4 && x > (Renderer.getTargetWidth() >> 1) - 4) {
               setSlot(0, 56);
            }
         } else {
            int target = Utils.hitTestRow(menuObjects, y);
            if (target >= 0) {
               int[] rect = Utils.getRectOfOs(menuObjects);
               int centerX = Renderer.getTargetWidth() >> 1;
               if (x > centerX - (Utils.getColumnCount(slotObjects) >> 1) && x < centerX + (Utils.getColumnCount(slotObjects) >> 1)) {
                 Utils.setSlotValue(rect, target);
                 Utils.updateSelection(menuObjects);
               }
            }
         }
      }
   }

   public static void reset() {
     Utils.decrementAll(spriteIds);
   }

   public static void render() {
      HudRenderer.drawBackground();
      boolean usePhase5 = GameState.phase == 5;
      String titleText = ResourceTable.getString(usePhase5 ? 41 : 46);
      Utils.getSpanRect(menuTable, tmpArr, 0, 1, 3, 2);
      if (Utils.tryClipRect(tmpArr)) {
        Utils.getCellRect(menuTable, tmpArr, 1, 1);

        // The podium draws rank 1 in the centre cell and rank 2 to its left. Rank 3 is drawn on
        // the right only when more than two slots exist.
        Utils.drawAnchoredRect(1410, tmpArr, 0, 29, 4096, 0);
        Utils.drawAnchoredRect(1402 + levelA, tmpArr, 0, 0, 4096, 0);
        Utils.getCellRect(menuTable, tmpArr, 0, 2);
        Utils.drawAnchoredRect(1425, tmpArr, 0, 29, 4096, 0);
        Utils.drawAnchoredRect(1402 + levelB, tmpArr, 0, 0, 4096, 0);
        Utils.getCellRect(menuTable, tmpArr, 2, 2);
        Utils.drawAnchoredRect(1424, tmpArr, 0, 29, 4096, 0);
        if (slotCount > 2) {
           Utils.drawAnchoredRect(1402 + levelC, tmpArr, 0, 0, 4096, 0);
        }

        Utils.popClip();
      }

      Utils.getCellBounds(menuTable, tmpArr, 0, 0);
      Utils.drawSlidingText(HudRenderer.adjustStageIndex(6), titleText, tmpArr, 0, 2, 4096, 0, GameControl.mode);
      int[][] tableData = Utils.getGridData(menuObjects);
      Utils.getGridRect(tableData, tmpArr);
      Utils.setGridCell(slotObjects, tmpArr[0], tmpArr[1]);
      Utils.copyRect(menuObjects, tmpArr);
      Utils.pushClip();
      Utils.popClipRect(tmpArr);

      // Entry i is drawn in row slotOrder[i], so rows appear in rank order whatever order the
      // entries are in.
      for(int i = 0; i < slotCount; ++i) {
         int slot = slotOrder[i];
         int rank = slot + 1;
         Utils.layoutRect(menuObjects, tmpArr, slot, 0);
         Utils.drawSlidingText(3, Integer.toString(rank), tmpArr, 0, 0, 4096, 4096, GameControl.mode);
         Utils.layoutRect(menuObjects, tmpArr, slot, 1);
         // Each digit has 9 sprites from id 42, so digit 2 gives 60.
         int glyph = 42 + GameState.kartDrivers[i] * 9;
         if (usePhase5) {
            glyph = 42 + GameState.playerDrivers[i] * 9;
         }

         // The shifted copy clips the glyph without moving tmpArr, which the next cell layout
         // overwrites anyway.
         GameEngine.copyArray(tmpArr, 0, tmpArr2, 0, 4);
         Utils.moveRectY(tmpArr2, -2, 1);
         Utils.pushClip();
         Utils.restoreClip(tmpArr2);
         Utils.drawAnchoredRect(glyph, tmpArr, 0, 0, 4096, 1365);
         Utils.popClip();
         Utils.layoutRect(menuObjects, tmpArr, slot, 2);
         if (usePhase5) {
            Utils.drawSlidingText(1, ResourceTable.getString(4 + GameState.playerDrivers[i]), tmpArr, 0, 0, 0, 4096, GameControl.mode);
         } else {
            char[] scoreText = HudRenderer.getLabelChars(GameState.sumScore(i));
            if (hasExtra) {
               Utils.drawSlidingText(1, ResourceTable.getString(4 + GameState.kartDrivers[i]), tmpArr, 0, 0, 0, 2048, GameControl.mode);
               Utils.drawCharText(1, scoreText, tmpArr, 0, 0, 0, 6144, GameControl.mode);
            } else {
               Utils.drawCharText(1, scoreText, tmpArr, 0, 0, 0, 4096, GameControl.mode);
            }
         }
      }

      Utils.popClip();
     // Keeps bits 2 and 3 of the grid flags only.
     int mask = Utils.getGridFlags(tableData) & 12;
     Utils.copyRect(menuObjects, tmpArr);
     HudRenderer.drawSlots(tmpArr, mask, 0, 117, spriteIds);
   }
   
}
