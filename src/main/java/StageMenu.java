/**
 * Paints the in-game menu stages (GameControl.paintStage): a title and five rows centred on
 * the selected entry of the stage's selection list, with arrows where the list goes on.
 */
public final class StageMenu {

    /**
     * Scratch rectangles shared by every paintMenu call and overwritten on each one; view is
     * reused in turn for the whole screen, the title band and the list area.
     */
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
        // Stages 2 and 8 share the track list, and 7 and 14 share the cup list, so moving the
        // selection in one stage also moves it in the other.
        switch (stage) {
            case 6:
                return GameState.groupChoices;
            case 7:
            case 14:
                return GameState.cupChoices;
            case 2:
            case 8:
                return GameState.trackChoices;
            case 9:
                return GameState.driverChoices;
            case 13:
                return GameState.playerCountChoices;
            default:
                return null;
        }
    }

    public static void paintMenu(int stage) {
        int[] list = listOf(stage);
        int width = Renderer.getTargetWidth();
        int titleHeight = Renderer.getFontHeight(1) << 1;
        int arrowHeight = Renderer.getImageHeight(117);
        // Five rows fill the height left after the title band, the soft-key bar and two arrow
        // images. Example: height 320, title 40, bar 20 and arrows 10 give (320 - 40 - 20 - 20) /
        // 5 = 48.
        int rowHeight = (Renderer.getTargetHeight() - titleHeight - GameEngine.getSoftKeyBarHeight() - (arrowHeight << 1)) / 5;
        // The track menu shows its group's scenery behind the rows.
        view[0] = 0;
        view[1] = 0;
        view[2] = width;
        view[3] = Renderer.getTargetHeight();
        if (stage == 8) {
            HudRenderer.drawScenery(GameState.trackGroup, view, view[3] >> 1);
        } else {
            HudRenderer.drawBackground();
        }
        // The view shrinks to the title band before the frame and title are drawn.
        view[3] = titleHeight;
        HudRenderer.drawFrame(view, 0);
        String title = ResourceTable.getString(TITLES[stage]);
        if (stage == 9 && GameState.phase == 5) {
            // Each player of a multiplayer round picks in turn.
            title = new StringBuffer().append(ResourceTable.getString(32)).append(' ').append(GameState.index + 1).toString();
        }
        Utils.drawSlidingText(1, title, view, 0, 0, 4096, 4096, GameControl.stageTime);

        // The list area is inset by a sixteenth of the width on each side and starts one arrow
        // height below the title.
        view[0] = width >> 4;
        view[1] = titleHeight + arrowHeight;
        view[2] = width - (view[0] << 1);
        view[3] = rowHeight * 5;
        int index = Utils.getSlotValue(list);
        // A wrapping list shows its entries round and round.
        boolean wrap = Utils.isWrapping(list);
        // The margin of half the area height makes the range cover rows partly visible above and
        // below. When wrapping, the range is left unclamped, so i can be negative or past the
        // count, and modPositive folds it back. Example: 4 entries with index 0 give i from -3 to
        // 2 and items 1, 2, 3, 0, 1, 2.
        int last = Utils.lastVisibleIndex(list, rowHeight, view[3] >> 1, wrap);
        Utils.tryClipRect(view);
        for (int i = Utils.firstVisibleIndex(list, rowHeight, view[3] >> 1, wrap); i <= last; i++) {
            int item = Utils.modPositive(i, list[0]);
            row[0] = view[0];
            // Offsets each row from the area's centre by its distance from the selected index, so
            // the selected row is centred. Example: area top 60, height 240, row 48 and i one past
            // index give 60 + 120 + 48 - 24 = 204.
            row[1] = view[1] + (view[3] >> 1) + (i - index) * rowHeight - (rowHeight >> 1);
            row[2] = view[2];
            row[3] = rowHeight;
            // Leaves a 2-pixel gap around every row.
            Utils.inflateRect(row, -2);
            if (stage == 6 || stage == 7) {
                HudRenderer.drawScenery(item, row, row[3] >> 1);
                if (item == index) {
                    HudRenderer.drawPanel(row);
                }
                Utils.drawSlidingText(1, stage == 6 ? ResourceTable.getString(29 + item) : cupName(item), row, 0, 0, 4096, 2048, GameControl.stageTime);
                // Entries whose disabled bit is set show string 27 as the second line instead of a
                // record.
                if (!Utils.isBitClear(list, item)) {
                    Utils.drawSlidingText(2, ResourceTable.getString(27), row, 0, 0, 4096, 6144, GameControl.stageTime);
                } else if (stage == 7 && GameState.bestScores[item] > 0) {
                    Utils.drawSlidingText(2, record(GameState.bestScores[item], 0), row, 0, 0, 4096, 6144, GameControl.stageTime);
                }
            } else if (stage == 2 || stage == 14) {
                // Records: the best place, and on tracks the best time, or "-" before any.
                HudRenderer.drawSelected(row, item == index);
                Utils.drawSlidingText(1, stage == 2 ? ResourceTable.getString(12 + item) : cupName(item), row, 0, 0, 4096, 2048, GameControl.stageTime);
                // Records are indexed four tracks per group: item 6 reads group 1, slot 2.
                Utils.drawSlidingText(2, stage == 2 ? record(GameState.bestPlaces[item >> 2][item & 3], GameState.bestTimes[item >> 2][item & 3]) : record(GameState.bestScores[item], 0), row, 0, 0, 4096, 6144, GameControl.stageTime);
            } else if (stage == 13) {
                HudRenderer.drawSelected(row, item == index);
                // Entry 0 is labelled 2, so the labels follow item + 2.
                Utils.drawSlidingText(1, new StringBuffer().append(item + 2).append(' ').append(ResourceTable.getString(37)).toString(), row, 0, 0, 4096, 4096, GameControl.stageTime);
            } else if (stage == 9) {
                HudRenderer.drawSelected(row, item == index);
                // Images are laid out nine apart, one block per driver.
                Utils.drawAlignedImage(42 + item * 9, row, 4, 0, 0, 4096);
                Utils.drawSlidingText(1, ResourceTable.getString(4 + item), row, 0, 0, 4096, 4096, GameControl.stageTime);
            } else if (GameState.groupOf(item) == GameState.trackGroup) {
                HudRenderer.drawSelected(row, item == index);
                Utils.drawSlidingText(1, ResourceTable.getString(12 + item), row, 0, 0, 4096, 4096, GameControl.stageTime);
            }
        }
        Utils.popClip();
        // The & 12 keeps only the up and down bits of the direction mask.
        HudRenderer.drawArrows(view, Utils.getDirectionMask(list) & 12, 0, 117, null);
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
        // Places 1 to 3 each have their own suffix string, and places 4 and above all share string
        // 61. Example: place 2 uses string 59.
        StringBuffer s = new StringBuffer().append(place).append(ResourceTable.getString(57 + (place < 4 ? place : 4)));
        if (time > 0) {
            // formatTime writes into the shared timeChars, which are appended right away.
            HudRenderer.formatTime(time);
            s.append("  ").append(HudRenderer.timeChars);
        }
        return s.toString();
    }
}
