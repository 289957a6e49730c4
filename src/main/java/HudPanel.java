/**
 * One column of 9 rows. Rows 0, 1, 3, 7 and 8 get fixed sizes, and the remaining height is split
 * with WEIGHTS.
 */
public final class HudPanel {
    private static final byte[] WEIGHTS = new byte[]{3, 0, 1, 0, 1, 0, 1, 0, 3};
    private static int[][] hudBuffer;
    private static Object[] hudLines;
    private static String subtitle;

    public static void buildHud() {
        hudBuffer = Utils.createGrid(1, 9);
        Utils.clearBuffer(hudLines);
        Utils.getBuffer(hudLines).append(ResourceTable.getString(12 + GameState.trackId));
        if (GameState.phase == 3) {
            StringBuffer s = new StringBuffer();
            // A time of 0 is shown as "-".
            int time = GameState.bestTimes[GameState.groupOf(GameState.trackId)][GameState.trackId % 4];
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
        // Wrap width leaves 1/32 of the width free. Example: 240 gives 233.
        Utils.wrapText(hudLines, Renderer.getTargetWidth() - (Renderer.getTargetWidth() >> 5));
        Utils.setCellSize(hudBuffer, 0, 0, Renderer.getTargetWidth());
        Utils.setAllCells(hudBuffer, 1, 0);
        Utils.setCellSize(hudBuffer, 1, 1, Utils.getLineCount(hudLines));
        if (subtitle != null) {
            Utils.setCellSize(hudBuffer, 1, 3, Renderer.getFontHeight(2));
        }
        Utils.setCellSize(hudBuffer, 1, 7, 26);
        Utils.setCellSize(hudBuffer, 1, 8, GameEngine.getSlotCount());
        Utils.distributeBytes(hudBuffer, 1, WEIGHTS, Renderer.getTargetHeight());
    }

    public static void render(int timer) {
        HudRenderer.drawBackground();
        int[] r = BufferPool.acquire();
        Utils.getCellRect(hudBuffer, r, 0, 1);
        int font = HudRenderer.adjustStageIndex(6);
        String l;
        for (int i = 0; (l = Utils.getLine(hudLines, i)) != null; i++) {
            Utils.drawScrolledText(font, l, r, 0, 0, 4096, 0);
            r[1] += Renderer.getFontHeight(font);
        }
        if (subtitle != null) {
            Utils.getCellRect(hudBuffer, r, 0, 3);
            Utils.drawSlidingText(2, subtitle, r, 0, 0, 4096, 4096, GameControl.mode);
        }
        Utils.getCellRect(hudBuffer, r, 0, 7);
        if (timer >= 0) {
            // Unary minus binds before the shift. Example: width 240 gives -15.
            Utils.moveRectY(r, -Renderer.getTargetWidth() >> 4, 0);
            HudRenderer.drawTimer(timer);
        } else {
            Utils.drawSlidingText(1, ResourceTable.getString(63), r, 0, 0, 4096, 4096, GameControl.mode);
        }
        BufferPool.release();
    }

    static {
        // Created once here; buildHud only clears and refills it.
        hudLines = Utils.newStringBufferObj(HudRenderer.adjustStageIndex(6));
    }
}
