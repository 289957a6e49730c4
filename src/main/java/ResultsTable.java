/**
 * Results table of up to four rows. Each row shows a position label, a driver picture, and a time
 * or score.
 */
public final class ResultsTable {

    /**
     * One column by four rows along axis 1: row 0 holds the title, row 2 the scrolling list, and
     * rows 1 and 3 are the strips that handleTap turns into scroll presses.
     */
    private static int[][] grid;
    /**
     * Holds count rows of three cells each: position label, driver picture, and time or score.
     */
    private static Object[] entryTable;
    /**
     * The scrolling list built over entryTable, which supplies the view, selection and item rects
     * that render and handleTap use.
     */
    private static Object[] entryList;
    /**
     * Four timers that tickArrows decrements and drawArrows reads when painting the scroll arrows.
     */
    private static int[] arrowTimers = Utils.newIntArray(4);
    /**
     * Row position for each entry index, filled by start and read by render to place each entry's
     * row.
     */
    private static int[] order;
    /**
     * Marks row positions already given out while start assigns them, so a shared rank moves on to
     * a later row.
     */
    private static boolean[] used;
    private static int[] resultRect = new int[4];
    /**
     * A copy of the picture cell shrunk on axis 1, used to clip the driver picture.
     */
    private static int[] resultClip = new int[4];
    private static int[] resultTableRect = new int[4];
    /**
     * Chooses the title, the source of each rank, the driver array and what the third column
     * shows.
     */
    private static boolean raceResult;
    /**
     * Number of rows shown; used, order and the table are all sized by it.
     */
    private static int count;

    public static void start(boolean raceResult) {
        ResultsTable.raceResult = raceResult;
        HudRenderer.initScreen();
        // In phase 5 outside a race result, only the slots played so far (index + 1) are listed;
        // otherwise all four are.
        if (!raceResult && GameState.phase == 5) {
            count = GameState.index + 1;
        } else {
            count = 4;
        }
        used = new boolean[count];
        order = new int[count];
        // The row position comes from the stored place for a race result, from rankOfSlot in phase 5,
        // and from countHigher otherwise. Shared ranks probe forward to the next free position, so
        // ranks {1, 1, 3, 4} give positions 0, 1, 2 and 3.
        for (int idx = 0; idx < count; idx++) {
            int pos;
            if (raceResult) {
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
        // In phase 4 an entry 0 with no points yet gets row 0 from countHigher's idx + 1 fallback,
        // so it is moved to the last row. With every sum zero, order {0, 1, 2, 3} becomes {3, 1,
        // 2, 0}.
        if (order[0] == 0 && GameState.sumScore(0) == 0 && GameState.phase == 4) {
            int swap = -1;
            for (int other = 0; other < 4; other++) {
                if (order[other] == 3) {
                    swap = other;
                    break;
                }
            }
            if (swap >= 0) {
                order[0] = 3;
                order[swap] = 0;
            }
        }
        // Row sizes are all set on axis 1 below, and column 0 spans the full target width.
        grid = Utils.createGrid(1, 4);
        Utils.setItemRowHeights(entryTable = Utils.createTable(count, 3), 24);
        Utils.setSeparatorSizes(entryTable, 2);
        // Column widths are 12, 35 and 40 percent of the target width, each row 24 high. A width
        // of 240 gives 28, 84 and 96.
        for (int idx = 0; idx < count; idx++) {
            Utils.growItemCell(entryTable, idx, 0, Renderer.getTargetWidth() * 12 / 100, 24);
            Utils.growItemCell(entryTable, idx, 1, Renderer.getTargetWidth() * 35 / 100, 24);
            Utils.growItemCell(entryTable, idx, 2, Renderer.getTargetWidth() * 40 / 100, 24);
        }
        // Offsets are recomputed after the cells grow, so the list is laid out from the new sizes.
        Utils.recomputeOffsets(Utils.getGridMatrix(entryTable));
        Utils.resetSelection(entryList = Utils.createList(entryTable));
        Utils.setCellSize(grid, 0, 0, Renderer.getTargetWidth());
        Utils.setAllCells(grid, 1, 0);
        Utils.setCellSize(grid, 1, 0, Renderer.getFontHeight(HudRenderer.resolveFont(6)));
        Utils.setCellSize(grid, 1, 1, 8);
        // The bottom row is at least 8 high, even when getSoftKeyBarHeight returns less.
        Utils.setCellSize(grid, 1, 3, Math.max(8, GameEngine.getSoftKeyBarHeight()));
        Utils.recomputeOffsets(grid);
        Utils.setCellClamped(grid, 1, 2, Renderer.getTargetHeight(),
                Renderer.getTargetHeight() - 1);
        // The list is laid out inside row 2's rect, and updateSelection then runs on that layout.
        Utils.getCellRect(grid, resultRect, 0, 2);
        Utils.layoutChildren(entryList, resultRect);
        Utils.updateSelection(entryList);
    }

    public static void queueSoftKey() {
        GameEngine.queue(1);
    }

    /**
     * Only press and repeat events scroll, by 26 for each up/down step.
     */
    public static void onPress(int kind, int action) {
        int value;
        if (Utils.isPressOrRepeat(kind)
                && (value = Utils.keyDirectionUpDown(action)) != 0) {
            // The offset goes on the second axis, the same axis as the grid's rows, so each step
            // moves the view by 26 pixels.
            Utils.moveGrid(Utils.getListView(entryList), 0, value * 26);
        }
    }

    /**
     * Only event type 0 is handled. Rows 1 and 3 call onPress with 50 and 56, but only for
     * taps within 3 pixels of the horizontal centre. Other rows select the item under the tap when
     * the tap falls inside the centred band.
     */
    public static void handleTap(int eventType, int x, int y) {
        if (eventType == 0) {
            int rowIndex;
            if ((rowIndex = Utils.findCellIndex(grid, 1, y)) == 1) {
                // The band is exclusive at both ends: with a width of 240 the centre is 120 and
                // only x from 117 to 123 passes.
                if (x < (Renderer.getTargetWidth() >> 1) + 4
                        && x > (Renderer.getTargetWidth() >> 1) - 4) {
                    onPress(0, 50);
                    return;
                }
            } else if (rowIndex == 3) {
                if (x < (Renderer.getTargetWidth() >> 1) + 4
                        && x > (Renderer.getTargetWidth() >> 1) - 4) {
                    onPress(0, 56);
                    return;
                }
            } else {
                int hit;
                // A negative result means y lies outside every row, and the tap is then ignored.
                if ((hit = Utils.hitTestRow(entryList, y)) >= 0) {
                    int[] rect = Utils.getListSelection(entryList);
                    int centerX = Renderer.getTargetWidth() >> 1;
                    // The band is the table's width centred on the screen. A screen width of 240
                    // and a table width of 210 accept x from 16 to 224, both ends excluded.
                    if (x > centerX - (Utils.getTableWidth(entryTable) >> 1)
                            && x < centerX + (Utils.getTableWidth(entryTable) >> 1)) {
                        Utils.setSlotValue(rect, hit);
                        Utils.updateSelection(entryList);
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
        // String 43 is the race-result title; string 39 replaces it in phase 5 and string 45 in
        // any other phase.
        String s = ResourceTable.getString(43);
        if (!raceResult) {
            if (GameState.phase == 5) {
                s = ResourceTable.getString(39);
            } else {
                s = ResourceTable.getString(45);
            }
        }
        Utils.getCellRect(grid, resultRect, 0, 0);
        Utils.drawSlidingText(HudRenderer.resolveFont(6), s, resultRect, 0, 2, 4096, 4096,
                GameControl.stageTime);
        Utils.copyRect(entryList, resultRect);
        // Rows are drawn only when the clip to the list's vertical span is pushed, and the popClip
        // after the loop stays inside this branch so it pairs only with a successful push.
        if (Utils.tryPushClip(1, resultRect[1], resultRect[3])) {
            Utils.getGridRect(Utils.getListView(entryList), resultRect);
            // The table origin follows the scrolled view rect, so every item rect fetched below
            // moves with the scroll.
            Utils.setTableOrigin(entryTable, resultRect[0], resultRect[1]);
            for (int idx = 0; idx < count; idx++) {
                int pos;
                // The row comes from order, not from idx, so entry idx is drawn at row pos with
                // the one-based label pos + 1.
                int label = (pos = order[idx]) + 1;
                // In phase 5 outside a race result, slots with no result yet are left blank.
                if (raceResult || GameState.phase != 5 || GameState.results[idx] != 0) {
                    for (int part = 0; part < 3; part++) {
                        Utils.getItemRect(entryList, resultRect, pos, part);
                        if (part == 0) {
                            Utils.drawSlidingText(3, Integer.toString(label), resultRect, 0, 0,
                                    6553, 4096, GameControl.stageTime);
                        } else if (part == 1) {
                            // Race results use kartDrivers; otherwise phase 5 uses playerDrivers,
                            // phase 4 uses cupDrivers, and any other phase keeps kartDrivers.
                            byte driver = GameState.kartDrivers[idx];
                            if (!raceResult) {
                                if (GameState.phase == 5) {
                                    driver = GameState.playerDrivers[idx];
                                } else if (GameState.phase == 4) {
                                    driver = GameState.cupDrivers[idx];
                                }
                            }
                            // Each driver's picture id steps by 9 from 42, so driver 3 gives 69.
                            int glyph = 42 + driver * 9;
                            Utils.copyRect(entryList, resultTableRect);
                            GameEngine.copyArray(resultRect, 0, resultClip, 0, 4);
                            // The clip is the picture cell shrunk by 2 on axis 1 and intersected
                            // with the list clip, and popClip then restores the list clip.
                            Utils.inflateRectAxis(resultClip, -2, 1);
                            Utils.pushClip();
                            Utils.intersectClipRect(resultClip);
                            Utils.drawAlignedImage(glyph, resultRect, 0, 0, 4096, 1365);
                            Utils.popClip();
                        } else if (part == 2) {
                            if (raceResult) {
                                // A race time of zero leaves the third column empty.
                                if (GameState.raceTimes[idx] > 0) {
                                    HudRenderer.formatTime(GameState.raceTimes[idx]);
                                    if (GameState.phase != 4) {
                                        Utils.drawCharText(1, HudRenderer.timeChars, resultRect,
                                                0, 0, 4096, 4096, GameControl.stageTime);
                                    } else {
                                        // The points come from the row label, so a label of 2
                                        // shows scoreOf(2), which is 6.
                                        char[] chars = HudRenderer
                                                .getLabelChars(GameState.scoreOf(label));
                                        // When the cell is taller than two font lines, the time
                                        // and the points are drawn at two vertical positions;
                                        // otherwise only the points are drawn.
                                        if (resultRect[3] > 2 * Renderer.getFontHeight(1)) {
                                            Utils.drawCharText(1, HudRenderer.timeChars,
                                                    resultRect, 0, 0, 0, 1228, GameControl.stageTime);
                                            Utils.drawCharText(1, chars, resultRect, 0, 0, 0,
                                                    6963, GameControl.stageTime);
                                        } else {
                                            Utils.drawCharText(1, chars, resultRect, 0, 0, 0,
                                                    4096, GameControl.stageTime);
                                        }
                                    }
                                }
                            } else if (GameState.phase == 5) {
                                // The driver name is drawn only when the cell is taller than two
                                // font lines.
                                if (resultRect[3] > 2 * Renderer.getFontHeight(1)) {
                                    Utils.drawSlidingText(1,
                                            ResourceTable.getString(GameState.playerDrivers[idx] + 4),
                                            resultRect, 0, 0, 0, 2048, GameControl.stageTime);
                                }
                                if (GameState.results[idx] != 0) {
                                    HudRenderer.formatTime(GameState.results[idx]);
                                    Utils.drawCharText(1, HudRenderer.timeChars, resultRect, 0, 0,
                                            0, 6144, GameControl.stageTime);
                                }
                            } else {
                                // Outside race results and phase 5, the cup total is shown;
                                // sumScore counts columns 0 through step.
                                Utils.drawCharText(1,
                                        HudRenderer.getLabelChars(GameState.sumScore(idx)), resultRect,
                                        0, 0, 0, 4096, GameControl.stageTime);
                            }
                        }
                    }
                }
            }
            Utils.popClip();
        }
        // Only the bits in mask 0xC of the view's flags are passed on to drawArrows.
        int flags = Utils.getGridFlags(Utils.getListView(entryList)) & 0xC;
        Utils.copyRect(entryList, resultRect);
        HudRenderer.drawArrows(resultRect, flags, 0, 117, arrowTimers);
    }
}
