/**
 * Paints the in-game menu stages (GameControl.dispatchCommand): a title and five rows centred on
 * the selected entry of the stage's selection list, with arrows where the list goes on.
 */
public final class SoundEffects {

    private static int[] view = new int[4];
    private static int[] row = new int[4];
    /**
     * The title string of each menu stage.
     */
    private static final byte[] TITLES = {0, 0, 38, 0, 0, 0, 24, 34, 25, 26, 0, 0, 0, 36, 40};

    /**
     * The selection list a menu stage moves through, or null for stages that are no menu.
     */
    static int[] listOf(int stage) {
        switch (stage) {
            case 6:
                return GameState.rowTimers;
            case 7:
            case 14:
                return GameState.cellTimers;
            case 2:
            case 8:
                return GameState.fadeTimers;
            case 9:
                return GameState.gapTimers;
            case 13:
                return GameState.sideTimers;
            default:
                return null;
        }
    }

    public static void playSound(int stage) {
        int[] list = listOf(stage);
        int width = Renderer.getTargetWidth();
        int titleHeight = Renderer.getFontHeight(1) << 1;
        int arrowHeight = Renderer.getImageHeight(117);
        int rowHeight = (Renderer.getTargetHeight() - titleHeight - GameEngine.getSlotCount() - (arrowHeight << 1)) / 5;
        // The track menu shows its group's scenery behind the rows.
        view[0] = 0;
        view[1] = 0;
        view[2] = width;
        view[3] = Renderer.getTargetHeight();
        if (stage == 8) {
            GameScreen3.drawResults(GameState.slot, view, view[3] >> 1);
        } else {
            GameScreen3.drawBackground();
        }
        view[3] = titleHeight;
        GameScreen3.drawFrame(view, 0);
        String title = ResourceTable.getString(TITLES[stage]);
        if (stage == 9 && GameState.phase == 5) {
            // Each player of a multiplayer round picks in turn.
            title = new StringBuffer().append(ResourceTable.getString(32)).append(' ').append(GameState.index + 1).toString();
        }
        LevelCounts.drawSlidingText(1, title, view, 0, 0, 4096, 4096, GameControl.mode);

        view[0] = width >> 4;
        view[1] = titleHeight + arrowHeight;
        view[2] = width - (view[0] << 1);
        view[3] = rowHeight * 5;
        int index = LevelCounts.getSlotValue(list);
        // A wrapping list shows its entries round and round.
        boolean wrap = LevelCounts.isFlagSet(list);
        int last = LevelCounts.scaleRight(list, rowHeight, view[3] >> 1, wrap);
        LevelCounts.tryClipRect(view);
        for (int i = LevelCounts.scaleLeft(list, rowHeight, view[3] >> 1, wrap); i <= last; i++) {
            int item = LevelCounts.modPositive(i, list[0]);
            row[0] = view[0];
            row[1] = view[1] + (view[3] >> 1) + (i - index) * rowHeight - (rowHeight >> 1);
            row[2] = view[2];
            row[3] = rowHeight;
            LevelCounts.inflateRect(row, -2);
            if (stage == 6 || stage == 7) {
                GameScreen3.drawResults(item, row, row[3] >> 1);
                if (item == index) {
                    GameScreen3.drawPanel(row);
                }
                LevelCounts.drawSlidingText(1, stage == 6 ? ResourceTable.getString(29 + item) : cupName(item), row, 0, 0, 4096, 2048, GameControl.mode);
                if (!LevelCounts.isBitClear(list, item)) {
                    LevelCounts.drawSlidingText(2, ResourceTable.getString(27), row, 0, 0, 4096, 6144, GameControl.mode);
                } else if (stage == 7 && GameState.bestScores[item] > 0) {
                    LevelCounts.drawSlidingText(2, record(GameState.bestScores[item], 0), row, 0, 0, 4096, 6144, GameControl.mode);
                }
            } else if (stage == 2 || stage == 14) {
                // Records: the best place, and on tracks the best time, or "-" before any.
                GameScreen3.drawSelected(row, item == index);
                LevelCounts.drawSlidingText(1, stage == 2 ? ResourceTable.getString(12 + item) : cupName(item), row, 0, 0, 4096, 2048, GameControl.mode);
                LevelCounts.drawSlidingText(2, stage == 2 ? record(GameState.scoreCounts[item >> 2][item & 3], GameState.scoreSnapshot[item >> 2][item & 3]) : record(GameState.bestScores[item], 0), row, 0, 0, 4096, 6144, GameControl.mode);
            } else if (stage == 13) {
                GameScreen3.drawSelected(row, item == index);
                LevelCounts.drawSlidingText(1, new StringBuffer().append(item + 2).append(' ').append(ResourceTable.getString(37)).toString(), row, 0, 0, 4096, 4096, GameControl.mode);
            } else if (stage == 9) {
                GameScreen3.drawSelected(row, item == index);
                LevelCounts.drawAnchoredRect(42 + item * 9, row, 4, 0, 0, 4096);
                LevelCounts.drawSlidingText(1, ResourceTable.getString(4 + item), row, 0, 0, 4096, 4096, GameControl.mode);
            } else if (GameState.bucketOf(item) == GameState.slot) {
                GameScreen3.drawSelected(row, item == index);
                LevelCounts.drawSlidingText(1, ResourceTable.getString(12 + item), row, 0, 0, 4096, 4096, GameControl.mode);
            }
        }
        LevelCounts.popClip();
        GameScreen3.drawSlots(view, LevelCounts.getDirectionMask(list) & 12, 0, 117, null);
    }

    private static String cupName(int cup) {
        return new StringBuffer().append(ResourceTable.getString(33)).append(' ').append(cup + 1).toString();
    }

    /**
     * A place as "1st", followed by a time when there is one; "-" when there is no place.
     */
    private static String record(int place, int time) {
        if (place == 0) {
            return "-";
        }
        StringBuffer s = new StringBuffer().append(place).append(ResourceTable.getString(57 + (place < 4 ? place : 4)));
        if (time > 0) {
            GameScreen3.formatTime(time);
            s.append("  ").append(GameScreen3.timeChars);
        }
        return s.toString();
    }
}
