/**
 * Paints the in-game menu stages (GameControl.dispatchCommand): a title and five rows centred on
 * the selected entry of the stage's selection list, with arrows where the list goes on.
 */
public final class SoundEffects {

    private static int[] view = new int[4];
    private static int[] row = new int[4];

    /**
     * The selection list a menu stage moves through, or null for stages that are no menu.
     */
    static int[] listOf(int stage) {
        switch (stage) {
            case 6:
                return GameState.rowTimers;
            case 8:
                return GameState.fadeTimers;
            case 9:
                return GameState.gapTimers;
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
        LevelCounts.drawSlidingText(1, ResourceTable.getString(stage == 6 ? 24 : stage == 8 ? 25 : 26), view, 0, 0, 4096, 4096, GameControl.mode);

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
            if (stage == 6) {
                GameScreen3.drawResults(item, row, row[3] >> 1);
                if (item == index) {
                    GameScreen3.drawPanel(row);
                }
                LevelCounts.drawSlidingText(1, ResourceTable.getString(29 + item), row, 0, 0, 4096, 2048, GameControl.mode);
                if (!LevelCounts.isBitClear(list, item)) {
                    LevelCounts.drawSlidingText(2, ResourceTable.getString(27), row, 0, 0, 4096, 6144, GameControl.mode);
                }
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
}
