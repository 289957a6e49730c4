/**
 * Builds and draws a panel with the current track's name, an optional subtitle and a bottom row
 * that shows either a progress display or a prompt string. buildHud reads GameState to fill the
 * text block and the subtitle, then sizes the rows of a one-column, nine-row grid. render reads
 * that grid and text, so buildHud must run before any render call.
 */
public final class HudPanel {
    /**
     * One weight per grid row, passed to distributeBytes with the target height; only rows 0, 2,
     * 4, 6 and 8 are nonzero.
     */
    private static final byte[] WEIGHTS = new byte[]{3, 0, 1, 0, 1, 0, 1, 0, 3};
    private static int[][] hudGrid;
    private static Object[] hudLines;
    private static String subtitle;

    public static void buildHud() {
        hudGrid = Utils.createGrid(1, 9);
        Utils.clearBuffer(hudLines);
        Utils.getBuffer(hudLines).append(ResourceTable.getString(12 + GameState.trackId));
        if (GameState.phase == 3) {
            StringBuffer s = new StringBuffer();
            // The track's group picks the row and trackId % 4 picks the column, so track 6 reads
            // column 2.
            int time = GameState.bestTimes[GameState.groupOf(GameState.trackId)][GameState.trackId % 4];
            // formatTime fills HudRenderer.timeChars, which is read below; a stored time of 0 is
            // shown as a dash instead.
            HudRenderer.formatTime(time);
            s.append(ResourceTable.getString(49));
            s.append(": ");
            if (time == 0) {
                s.append("-");
            } else {
                s.append(HudRenderer.timeChars);
            }
            subtitle = s.toString();
        } else {
            if (GameState.phase == 5) {
                subtitle = ResourceTable.getString(GameState.playerDrivers[GameState.index] + 4);
            } else {
                subtitle = null;
            }
        }
        // Leaves a margin of one thirty-second of the width, e.g. 240 - 7 = 233.
        Utils.wrapText(hudLines, Renderer.getTargetWidth() - (Renderer.getTargetWidth() >> 5));
        Utils.setCellSize(hudGrid, 0, 0, Renderer.getTargetWidth());
        Utils.setAllCells(hudGrid, 1, 0);
        Utils.setCellSize(hudGrid, 1, 1, Utils.getTextHeight(hudLines));
        if (subtitle != null) {
            // Without a subtitle this row keeps the height 0 set just above.
            Utils.setCellSize(hudGrid, 1, 3, Renderer.getFontHeight(2));
        }
        Utils.setCellSize(hudGrid, 1, 7, 26);
        Utils.setCellSize(hudGrid, 1, 8, GameEngine.getSoftKeyBarHeight());
        Utils.distributeBytes(hudGrid, 1, WEIGHTS, Renderer.getTargetHeight());
    }

    public static void render(int progress) {
        HudRenderer.drawBackground();
        int[] r = BufferPool.acquire();
        Utils.getCellRect(hudGrid, r, 0, 1);
        int font = HudRenderer.resolveFont(6);
        String line;
        for (int i = 0; (line = Utils.getLine(hudLines, i)) != null; i++) {
            Utils.drawAlignedText(font, line, r, 0, 0, 4096, 0);
            // Steps down by the height of font id 6, the font the text block was built with.
            r[1] += Renderer.getFontHeight(font);
        }
        if (subtitle != null) {
            Utils.getCellRect(hudGrid, r, 0, 3);
            Utils.drawSlidingText(2, subtitle, r, 0, 0, 4096, 4096, GameControl.stageTime);
        }
        Utils.getCellRect(hudGrid, r, 0, 7);
        if (progress >= 0) {
            // Unary minus binds before the shift, so a 240-pixel target passes -15.
            Utils.inflateRectAxis(r, -Renderer.getTargetWidth() >> 4, 0);
            HudRenderer.drawProgress(progress);
        } else {
            Utils.drawSlidingText(1, ResourceTable.getString(63), r, 0, 0, 4096, 4096, GameControl.stageTime);
        }
        // Hands back the array taken from BufferPool.acquire at the start.
        BufferPool.release();
    }

    static {
        hudLines = Utils.createTextBlock(HudRenderer.resolveFont(6));
    }
}
