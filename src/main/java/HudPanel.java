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
        hudBuffer = LevelCounts.createGrid(1, 9);
        LevelCounts.clearBuffer(hudLines);
        LevelCounts.getBuffer(hudLines).append(ResourceTable.getString(12 + GameState.targetCell));
        if (GameState.phase == 3) {
            StringBuffer s = new StringBuffer();
            // A time of 0 is shown as "-".
            int time = GameState.scoreSnapshot[GameState.bucketOf(GameState.targetCell)][GameState.targetCell % 4];
            GameScreen3.formatTime(time);
            s.append(ResourceTable.getString(49));
            s.append(": ");
            if (time == 0) {
                s.append("-");
            } else {
                s.append(GameScreen3.timeChars);
            }
            subtitle = s.toString();
        } else {
            if (GameState.phase == 5) {
                subtitle = ResourceTable.getString(GameState.digits[GameState.index] + 4);
            } else {
                subtitle = null;
            }
        }
        // Wrap width leaves 1/32 of the width free. Example: 240 gives 233.
        LevelCounts.wrapText(hudLines, Renderer.getTargetWidth() - (Renderer.getTargetWidth() >> 5));
        LevelCounts.setCellSize(hudBuffer, 0, 0, Renderer.getTargetWidth());
        LevelCounts.setAllCells(hudBuffer, 1, 0);
        LevelCounts.setCellSize(hudBuffer, 1, 1, LevelCounts.getLineCount(hudLines));
        if (subtitle != null) {
            LevelCounts.setCellSize(hudBuffer, 1, 3, Renderer.getFontHeight(2));
        }
        LevelCounts.setCellSize(hudBuffer, 1, 7, 26);
        LevelCounts.setCellSize(hudBuffer, 1, 8, GameEngine.getSlotCount());
        LevelCounts.distributeBytes(hudBuffer, 1, WEIGHTS, Renderer.getTargetHeight());
    }

    public static void render(int timer) {
        GameScreen3.drawBackground();
        int[] r = BufferPool.acquire();
        LevelCounts.getCellRect(hudBuffer, r, 0, 1);
        int font = GameScreen3.adjustStageIndex(6);
        String l;
        for (int i = 0; (l = LevelCounts.getLine(hudLines, i)) != null; i++) {
            LevelCounts.drawScrolledText(font, l, r, 0, 0, 4096, 0);
            r[1] += Renderer.getFontHeight(font);
        }
        if (subtitle != null) {
            LevelCounts.getCellRect(hudBuffer, r, 0, 3);
            LevelCounts.drawSlidingText(2, subtitle, r, 0, 0, 4096, 4096, GameControl.mode);
        }
        LevelCounts.getCellRect(hudBuffer, r, 0, 7);
        if (timer >= 0) {
            // Unary minus binds before the shift. Example: width 240 gives -15.
            LevelCounts.moveRectY(r, -Renderer.getTargetWidth() >> 4, 0);
            GameScreen3.drawTimer(timer);
        } else {
            LevelCounts.drawSlidingText(1, ResourceTable.getString(63), r, 0, 0, 4096, 4096, GameControl.mode);
        }
        BufferPool.release();
    }

    static {
        // Created once here; buildHud only clears and refills it.
        hudLines = LevelCounts.newStringBufferObj(GameScreen3.adjustStageIndex(6));
    }
}
