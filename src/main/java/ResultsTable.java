/**
 * Results table of up to four rows. Each row shows a position label, a digit picture, and a time
 * or score.
 */
public final class ResultsTable {

    private static int[][] grid;
    private static Object[] buttons;
    private static Object[] items;
    private static int[] seeds = Utils.new4IntArray(4);
    private static int[] order;
    private static boolean[] used;
    private static int[] widths = new int[4];
    private static int[] heights = new int[4];
    private static int[] colors = new int[4];
    private static boolean active;
    private static int count;

    public static void start(boolean menuMode) {
        active = menuMode;
        HudRenderer.initScreen();
        // In phase 5 outside menu mode, only the slots played so far (index + 1) are listed;
        // otherwise all four are.
        if (!active && GameState.phase == 5) {
            count = GameState.index + 1;
        } else {
            count = 4;
        }
        used = new boolean[count];
        order = new int[count];
        // The row position comes from the stored level in menu mode, from rankOfSlot in phase 5,
        // and from countHigher otherwise. Shared ranks probe forward to the next free position, so
        // ranks {1, 1, 3, 4} give positions 0, 1, 2 and 3.
        for (int idx = 0; idx < count; idx++) {
            int pos;
            if (active) {
                pos = GameState.racePlaces[idx] - 1;
            } else if (GameState.phase == 5) {
                pos = GameState.rankOfSlot(idx) - 1;
            } else {
                pos = GameState.countHigher(idx) - 1;
            }
            if (used[pos]) {
                for (; used[pos] && pos < used.length - 1; pos++);
            }
            order[idx] = pos;
            used[pos] = true;
        }
        // In phase 4, a zero total for entry 0 would put it first by index alone, so it swaps
        // places with the entry in last position.
        if (order[0] == 0 && GameState.sumScore(0) == 0 && GameState.phase == 4) {
            int swap = -1;
            for (int k2 = 0; k2 < 4; k2++) {
                if (order[k2] == 3) {
                    swap = k2;
                    break;
                }
            }
            if (swap >= 0) {
                order[0] = 3;
                order[swap] = 0;
            }
        }
        grid = Utils.createGrid(1, 4);
        Utils.fillRowBits(buttons = Utils.createSizedPair(count, 3), 24);
        Utils.fillColumnBits(buttons, 2);
        for (int idx = 0; idx < count; idx++) {
            // The values are 12, 35 and 40 percent of the target width; at a width of 240 that is
            // 28, 84 and 96.
            Utils.setCellValue(buttons, idx, 0, Renderer.getTargetWidth() * 12 / 100, 24);
            Utils.setCellValue(buttons, idx, 1, Renderer.getTargetWidth() * 35 / 100, 24);
            Utils.setCellValue(buttons, idx, 2, Renderer.getTargetWidth() * 40 / 100, 24);
        }
        int[][] matrix;
        Utils.recomputeOffsets(matrix = Utils.getGridMatrix(buttons));
        Utils.refreshPair(items = Utils.createPair(buttons));
        Utils.setCellSize(grid, 0, 0, Renderer.getTargetWidth());
        Utils.setAllCells(grid, 1, 0);
        Utils.setCellSize(grid, 1, 0, Renderer.getFontHeight(HudRenderer.adjustStageIndex(6)));
        Utils.setCellSize(grid, 1, 1, 8);
        // The bottom row is at least 8 high, even when getSlotCount returns less.
        Utils.setCellSize(grid, 1, 3, Math.max(8, GameEngine.getSlotCount()));
        Utils.recomputeOffsets(grid);
        Utils.setCellClamped(grid, 1, 2, Renderer.getTargetHeight(),
                Renderer.getTargetHeight() - 1);
        Utils.getCellRect(grid, widths, 0, 2);
        Utils.layoutChildren(items, widths);
        Utils.updateSelection(items);
    }

    public static void tickCounter() {
        GameEngine.queue(1);
    }

    /**
     * Only horizontal mode scrolls, by 26 for each direction step.
     */
    public static void onPress(int code, int dir) {
        boolean horizontal;
        int value;
        if ((horizontal = Utils.isHorizontalMode(code))
                && (value = Utils.keyDirectionX(dir)) != 0) {
            int[][] matrix;
            Utils.moveGrid(matrix = Utils.getGridData(items), 0, value * 26);
        }
    }

    /**
     * Only event type 0 is handled. Rows of kind 1 and 3 call onPress with 50 and 56, but only for
     * taps within 3 pixels of the horizontal centre. Other rows select the item under the tap when
     * the tap falls inside the centred band.
     */
    public static void handleTap(int eventType, int px, int row) {
        int isPrimary;
        if ((isPrimary = eventType == 0 ? 1 : 0) != 0) {
            int kind;
            if ((kind = Utils.findCellIndex(grid, 1, row)) == 1) {
                if (px < (Renderer.getTargetWidth() >> 1) + 4
                        && px > (Renderer.getTargetWidth() >> 1) - 4) {
                    onPress(0, 50);
                    return;
                }
            } else if (kind == 3) {
                if (px < (Renderer.getTargetWidth() >> 1) + 4
                        && px > (Renderer.getTargetWidth() >> 1) - 4) {
                    onPress(0, 56);
                    return;
                }
            } else {
                int hit;
                if ((hit = Utils.hitTestRow(items, row)) >= 0) {
                    int[] rect = Utils.getRectOfOs(items);
                    int centerX = Renderer.getTargetWidth() >> 1;
                    if (px > centerX - (Utils.getColumnCount(buttons) >> 1)
                            && px < centerX + (Utils.getColumnCount(buttons) >> 1)) {
                        Utils.setSlotValue(rect, hit);
                        Utils.updateSelection(items);
                    }
                }
            }
        }
    }

    public static void fetchItems() {
        Utils.decrementAll(seeds);
    }

    public static void render() {
        HudRenderer.drawBackground();
        String s = ResourceTable.getString(43);
        if (!active) {
            if (GameState.phase == 5) {
                s = ResourceTable.getString(39);
            } else {
                s = ResourceTable.getString(45);
            }
        }
        Utils.getCellRect(grid, widths, 0, 0);
        Utils.drawSlidingText(HudRenderer.adjustStageIndex(6), s, widths, 0, 2, 4096, 4096,
                GameControl.mode);
        Utils.copyRect(items, widths);
        if (Utils.tryPushClip(1, widths[1], widths[3])) {
            int[][] matrix;
            Utils.getGridRect(matrix = Utils.getGridData(items), widths);
            Utils.setGridCell(buttons, widths[0], widths[1]);
            for (int idx = 0; idx < count; idx++) {
                int pos;
                // Rows are drawn at their ranked position, and the label is that position plus
                // one.
                int label = (pos = order[idx]) + 1;
                // In phase 5 outside menu mode, slots with no result yet are left blank.
                if (active || GameState.phase != 5 || GameState.results[idx] != 0) {
                    for (int part = 0; part < 3; part++) {
                        Utils.layoutRect(items, widths, pos, part);
                        if (part == 0) {
                            Utils.drawSlidingText(3, Integer.toString(label), widths, 0, 0,
                                    6553, 4096, GameControl.mode);
                        } else if (part == 1) {
                            byte moveDigit = GameState.kartDrivers[idx];
                            if (!active) {
                                if (GameState.phase == 5) {
                                    moveDigit = GameState.playerDrivers[idx];
                                } else if (GameState.phase == 4) {
                                    moveDigit = GameState.cupDrivers[idx];
                                }
                            }
                            int anchor = 42 + moveDigit * 9;
                            Utils.copyRect(items, colors);
                            GameEngine.copyArray(widths, 0, heights, 0, 4);
                            Utils.moveRectY(heights, -2, 1);
                            Utils.pushClip();
                            Utils.restoreClip(heights);
                            Utils.drawAnchoredRect(anchor, widths, 0, 0, 4096, 1365);
                            Utils.popClip();
                        } else if (part == 2) {
                            if (active) {
                                if (GameState.raceTimes[idx] > 0) {
                                    HudRenderer.formatTime(GameState.raceTimes[idx]);
                                    if (GameState.phase != 4) {
                                        Utils.drawCharText(1, HudRenderer.timeChars, widths,
                                                0, 0, 4096, 4096, GameControl.mode);
                                    } else {
                                        int level;
                                        char[] chars = HudRenderer
                                                .getLabelChars(level = GameState.scoreOf(label));
                                        // Time and score are stacked only when the cell is taller
                                        // than two font lines; otherwise only the score is drawn.
                                        if (widths[3] > 2 * Renderer.getFontHeight(1)) {
                                            Utils.drawCharText(1, HudRenderer.timeChars,
                                                    widths, 0, 0, 0, 1228, GameControl.mode);
                                            Utils.drawCharText(1, chars, widths, 0, 0, 0,
                                                    6963, GameControl.mode);
                                        } else {
                                            Utils.drawCharText(1, chars, widths, 0, 0, 0,
                                                    4096, GameControl.mode);
                                        }
                                    }
                                }
                            } else if (GameState.phase == 5) {
                                // The digit name is drawn only when the cell is taller than two
                                // font lines.
                                if (widths[3] > 2 * Renderer.getFontHeight(1)) {
                                    Utils.drawSlidingText(1,
                                            ResourceTable.getString(GameState.playerDrivers[idx] + 4),
                                            widths, 0, 0, 0, 2048, GameControl.mode);
                                }
                                if (GameState.results[idx] != 0) {
                                    HudRenderer.formatTime(GameState.results[idx]);
                                    Utils.drawCharText(1, HudRenderer.timeChars, widths, 0, 0,
                                            0, 6144, GameControl.mode);
                                }
                            } else {
                                Utils.drawCharText(1,
                                        HudRenderer.getLabelChars(GameState.sumScore(idx)), widths,
                                        0, 0, 0, 4096, GameControl.mode);
                            }
                        }
                    }
                }
            }
            Utils.popClip();
        }
        int[][] matrix;
        // Only bits 2 and 3 of the grid flags (mask 0xC) are passed on.
        int flags = Utils.getGridFlags(matrix = Utils.getGridData(items)) & 0xC;
        Utils.copyRect(items, widths);
        HudRenderer.drawSlots(widths, flags, 0, 117, seeds);
    }
}
