/**
 * Action dispatch, pointer tracking, progress drawing and stage unlocking.
 */
public final class GameControl {

    public static int pointerX, pointerY;
    public static int stageTime;
    public static int pointerState;

    // ── Action dispatch ────────────────────────────────────────────────────

    /**
     * Maps a stage to its looping sound: stages 2 to 15 start looping
     * sound 18, all others are ignored.
     */
    public static void setStageSound(int stage) {
        switch (stage) {
            case 3: case 5: case 7: case 8: case 9:
            case 10: case 11: case 12: case 13: case 14: case 15:
                GameEngine.setLoopingSound(18);
                break;
            case 2: case 4: case 6:
                GameEngine.setLoopingSound(18);
                break;
            case 17: case 18:
                break;
        }
    }

    // ── Pointer management ─────────────────────────────────────────────────

    static void setPointer(int x, int y) {
        // A non-zero coordinate counts as a press. State 0 becomes 1 and the position follows the
        // pointer; states 1 and 2 are left as they are.
        if (x != 0 || y != 0) {
            if (pointerState == 0) pointerState = 1;
            pointerX = x;
            pointerY = y;
            return;
        }
        // (0, 0) means release. From state 1 the state moves to 2 and keeps the last position for
        // the reader; in any other state the position is cleared.
        if (pointerState == 1) {
            pointerState = 2;
        } else {
            pointerX = 0;
            pointerY = 0;
        }
    }

    // ── Command dispatch ───────────────────────────────────────────────────

    /**
     * Runs the painter that belongs to the given stage.
     */
    public static void paintStage(int stage) {
        switch (stage) {
            case 2: case 6: case 7: case 8: case 9: case 13: case 14:
                StageMenu.paintMenu(stage);
                break;
            case 3:
                HudPanel.render(-1);
                break;
            case 4:
                BattleWorld.updateBoard();
                break;
            case 5: case 10: case 11: case 15:
                ResultsTable.render();
                break;
            case 12:
                PodiumScreen.render();
                break;
            case 19:
                break;
            case 17:
                break;
            case 18:
                break;
            case 16:
                // Paints the stage under the message window first. A stage 16 there recurses
                // again.
                paintStage(Progress.stageAt(1));
                Utils.drawWindow(BattleWorld.scriptWindow);
                break;
        }
    }

    // ── Progress display ───────────────────────────────────────────────────

    /**
     * Draws progress as a fraction scaled to 8192; stage 3 hands it to the HUD
     * panel, otherwise a full-screen background with a progress bar is drawn.
     */
    public static void renderProgress(int stage, int position, int total) {
        // Stage 3 routes to the HUD. The fraction is position * 8192 / total, so 3 of 4 gives
        // 6144; total must not be 0.
        if (stage == 3) {
            HudPanel.render(position * 8192 / total);
            return;
        }
        HudRenderer.drawBackground();
        // Pooled rect, returned by the release at the end.
        int[] rect = BufferPool.acquire();
        rect[2] = Renderer.getTargetWidth() - (Renderer.getTargetWidth() >> 4);
        rect[3] = 26;
        Utils.centerRect(rect, Renderer.getTargetWidth(), Renderer.getTargetHeight(), 4096, 4096);
        HudRenderer.drawProgress(position * 8192 / total);
        BufferPool.release();
    }

    // ── Level progression ───────────────────────────────────────────────────

    /**
     * Unlocks the next stage in the progression after the current stage is completed.
     */
    public static void unlockNextStage() {
        // Requiring trackGroup below 2 keeps trackGroup + 1 at most 2.
        if (GameState.phase == 3 && GameState.trackGroup < 2) {
            boolean stageComplete = true;
            for (int i = 0; i < 4; i++) {
                // The stage counts as complete only if every one of the group's four best places lies in 1..3.
                if (GameState.bestPlaces[GameState.trackGroup][i] == 0 ||
                        GameState.bestPlaces[GameState.trackGroup][i] >= 4) {
                    stageComplete = false;
                }
            }
            // A group already unlocked blocks the unlock, so it happens once per group.
            if (stageComplete && !GameState.unlockedGroups[GameState.trackGroup + 1]) {
                GameState.trackGroup++;
                BattleWorld.tutorialShown = true;
                GameState.unlockedGroups[GameState.trackGroup] = true;
                // trackChoices holds four entries per group, so group 2 starts at 8; groupChoices
                // holds one per group.
                Utils.setIndex(GameState.trackChoices, GameState.trackGroup << 2);
                Utils.setIndex(GameState.groupChoices, GameState.trackGroup);
                Progress.onStageUnlocked();
            }
        }
    }

}
