/**
 * The game's stage machine. GameEngine hands it the keys, the 20 ms ticks and the paint of shell
 * state 24. The current stage is the top of a small stack: the message window, stage 16, is pushed
 * over the stage it covers, which stays at depth 1 and is painted under it.
 * <p>
 * Stages: 2 track records, 3 track intro, 4 race, 5 race result, 6 track group menu, 7 cup menu,
 * 8 track menu, 9 driver menu, 10 cup standings, 11 multiplayer times, 12 podium, 13 player count
 * menu, 14 cup records, 16 message window, 17 waiting for the first tick. The menus move through
 * GameState's selection lists (StageMenu.listOf).
 * Single race (phase 3): 6 -> 8 -> 9 -> 3 -> 4 -> 5 -> 8.
 * Championship (phase 4): 7 -> 9 -> four times 3 -> 4 -> 5 -> 10, then 12 -> 7 (resetGame); a
 * running cup (cursor not -1) starts again at 10, through 17, which waits for the first tick.
 * Multiplayer (phase 5): 13 -> 6 -> 8 -> 9 for each player -> for each player 3 -> 4 -> 11, then
 * 12 -> 13.
 * Records (setScreen(10)): 17 -> 2 -> 14.
 */
public final class Progress {

    public static Object[] buffer = Utils.createBuffer();
    private static int[] stages = new int[4];
    private static int depth;
    /**
     * Game action of the left or right arrow held in the race, 0 when none.
     */
    private static int held;
    private static boolean braking;
    private static int icon;
    /**
     * Soft key that leaves a menu for the one before it.
     */
    private static final int BACK = 7;
    private static final int SAVE_SIZE = 119;

    static {
        load(GameEngine.loadSaveData(0));
    }

    public static void reset() {
        depth = 0;
        held = 0;
        braking = false;
        HudRenderer.countingDown = false;
        HudRenderer.resultShowing = false;
        BattleWorld.scriptLines = null;
    }

    public static void save() {
        GameEngine.saveData(0, write());
    }

    /**
     * The stage depth levels down the stack, 0 being the current one, or -1 below the bottom.
     */
    public static int getStage(int depth) {
        if (depth < Progress.depth) {
            return stages[Progress.depth - 1 - depth];
        }
        return -1;
    }

    public static int stageAt(int depth) {
        return getStage(depth);
    }

    public static void pushStage(int stage) {
        stages[depth++] = stage;
        enter(stage);
    }

    public static void setState(int stage) {
        if (depth == 0) {
            depth = 1;
        }
        stages[depth - 1] = stage;
        enter(stage);
    }

    /**
     * 1: the saved progress was deleted; 3: single race; 4: championship; 5: multiplayer; 10: records.
     */
    public static void setScreen(int screen) {
        if (screen == 1) {
            load(null);
            return;
        }
        GameState.phase = screen;
        reset();
        if (screen == 3) {
            setState(6);
        } else if (screen == 4 && GameState.cursor == -1) {
            setState(7);
        } else if (screen == 5) {
            setState(13);
        } else {
            // The standings of a running cup and the records need the game's resources: they
            // open on the first tick, once these are loaded.
            setState(17);
        }
    }

    public static void processKey(int kind, int key, int action) {
        int stage = getStage(0);
        boolean confirm = kind == 0 && action == 53 || kind == 3 && key == 1;
        switch (stage) {
            case 3:
                if (confirm) {
                    setState(4);
                }
                break;
            case 4:
                if (Utils.keyDirectionLeftRight(action) != 0) {
                    if (kind == 0) {
                        held = action;
                    } else if (kind == 1 && action == held) {
                        held = 0;
                    }
                } else if (action == 56 && kind < 2) {
                    braking = kind == 0;
                }
                BattleWorld.handleKey(kind, action);
                if (kind == 3 && key == 9) {
                    // The pause menu takes the key releases.
                    held = 0;
                    braking = false;
                    GameEngine.ensurePending();
                } else if (kind == 3 && key == 14) {
                    leaveRace();
                }
                break;
            case 16:
                Utils.scrollWindow(BattleWorld.scriptWindow, kind, action);
                if (confirm) {
                    // The next page of the text, or back to the stage below.
                    if (++BattleWorld.scriptIndex < BattleWorld.scriptLines.length) {
                        BattleWorld.loadScript(icon);
                    } else {
                        BattleWorld.scriptLines = null;
                        depth--;
                        GameEngine.clearQueued();
                        queueKeys(getStage(0));
                    }
                }
                break;
            case 5:
            case 10:
            case 11:
                ResultsTable.onPress(kind, action);
                if (confirm) {
                    next(stage);
                }
                break;
            case 12:
                PodiumScreen.scrollByKey(kind, action);
                if (confirm) {
                    next(stage);
                }
                break;
            default:
                int[] list = StageMenu.listOf(stage);
                if (list == null) {
                    break;
                }
                if (Utils.isPressOrRepeat(kind)) {
                    Utils.stepIndexBy(list, Utils.keyDirectionUpDown(action) + Utils.keyDirectionLeftRight(action));
                }
                if (confirm) {
                    next(stage);
                } else if (kind == 3 && key == BACK) {
                    back(stage);
                }
        }
    }

    public static void processPointer(int kind, int x, int y) {
        int stage = getStage(0);
        if (stage == 4) {
            BattleWorld.handlePointer(kind, x, y);
        } else if (stage == 5 || stage == 10 || stage == 11) {
            ResultsTable.handleTap(kind, x, y);
        } else if (stage == 12) {
            PodiumScreen.handleTouch(kind, x, y);
        }
    }

    public static void tick() {
        GameControl.stageTime += 20;
        switch (getStage(0)) {
            case 17:
                setState(GameState.phase == 4 ? 10 : 2);
                break;
            case 4:
                // Hints open during the countdown and the race, each once.
                if (GameState.stillRacing[0] || HudRenderer.countingDown) {
                    BattleWorld.showMenuHints();
                    if (BattleWorld.scriptLines != null) {
                        icon = 108 + GameState.kartDrivers[0];
                        BattleWorld.loadScript(icon);
                        return;
                    }
                }
                // Left and right turn the kart, down brakes; it speeds up by itself.
                BattleWorld.updateUnits(Utils.keyDirectionLeftRight(held), braking ? 1 : 0);
                // Over once the player is placed and the finish caption has gone.
                if (!GameState.stillRacing[0] && !HudRenderer.countingDown && !HudRenderer.resultShowing) {
                    leaveRace();
                }
                break;
            case 16:
                Utils.tickWindow(BattleWorld.scriptWindow);
                break;
            case 5:
            case 10:
            case 11:
                ResultsTable.tickArrows();
                break;
            case 12:
                PodiumScreen.tickArrows();
                break;
        }
    }

    public static void paint() {
        GameControl.paintStage(getStage(0));
    }

    public static void drawLoading(int position, int total) {
        GameControl.renderProgress(getStage(0), position, total);
    }

    public static void release() {
        TileView.release();
        HudRenderer.releaseScreen();
        BattleWorld.scriptWindow = null;
    }

    /**
     * The unlock itself is announced when the next menu opens (BattleWorld.tutorialShown).
     */
    public static void onStageUnlocked() {
        save();
    }

    private static void enter(int stage) {
        GameControl.stageTime = 0;
        GameControl.setStageSound(stage);
        GameEngine.clearQueued();
        switch (stage) {
            case 3:
                HudRenderer.initScreen();
                HudPanel.buildHud();
                ResourceTable.markDirty();
                ResourceTable.select(1);
                break;
            case 4:
                BattleWorld.setupRace();
                HudRenderer.initScreen();
                HudRenderer.startCountdown();
                // The countdown jingles and race sounds play only with no looping sound.
                GameEngine.setLoopingSound(0);
                break;
            case 5:
                ResultsTable.start(true);
                break;
            case 10:
            case 11:
                ResultsTable.start(false);
                break;
            case 12:
                PodiumScreen.init();
                break;
            case 2:
            case 14:
                // The records list every track and cup, played or not; the times need initScreen.
                Utils.enableAllEntries(StageMenu.listOf(stage));
                HudRenderer.initScreen();
                break;
            case 6:
                for (int i = 0; i < 3; i++) {
                    Utils.setEntryEnabled(GameState.groupChoices, i, GameState.unlockedGroups[i]);
                }
                break;
            case 7:
                for (int i = 0; i < 9; i++) {
                    Utils.setEntryEnabled(GameState.cupChoices, i, GameState.unlockedCups[i]);
                }
                // The records scroll over locked cups too.
                if (!Utils.isBitClear(GameState.cupChoices, Utils.getSlotValue(GameState.cupChoices))) {
                    Utils.setIndex(GameState.cupChoices, 0);
                }
                break;
            case 8:
                // Only the chosen group's four tracks can be picked.
                for (int i = 0; i < 12; i++) {
                    Utils.setEntryEnabled(GameState.trackChoices, i, GameState.groupOf(i) == GameState.trackGroup);
                }
                if (GameState.groupOf(Utils.getSlotValue(GameState.trackChoices)) != GameState.trackGroup) {
                    Utils.setIndex(GameState.trackChoices, GameState.trackGroup << 2);
                }
                break;
        }
        queueKeys(stage);
        if (BattleWorld.tutorialShown && StageMenu.listOf(stage) != null) {
            BattleWorld.tutorialShown = false;
            icon = 108 + GameState.kartDrivers[0];
            BattleWorld.loadScriptAt(ResourceTable.getString(GameState.phase == 4 ? 35 : 28), icon);
        }
    }

    private static void queueKeys(int stage) {
        if (stage == 4) {
            GameEngine.queue(9);
        } else if (stage == 5 || stage == 10 || stage == 11) {
            ResultsTable.queueSoftKey();
        } else {
            GameEngine.queue(1);
            if (StageMenu.listOf(stage) != null) {
                GameEngine.queue(BACK);
            }
        }
    }

    private static void leaveRace() {
        held = 0;
        braking = false;
        HudRenderer.endResultCaption();
        setState(GameState.phase == 5 ? 11 : 5);
    }

    private static void next(int stage) {
        switch (stage) {
            case 5:
                if (GameState.phase == 4) {
                    setState(10);
                    break;
                }
                GameControl.unlockNextStage();
                setState(8);
                break;
            case 10:
                if (GameState.step < 4) {
                    nextRace();
                } else {
                    setState(12);
                }
                break;
            case 11:
                if (++GameState.index < GameState.size) {
                    setState(3);
                } else {
                    setState(12);
                }
                break;
            case 12:
                if (GameState.phase == 4) {
                    GameState.resetGame();
                } else {
                    setState(13);
                }
                break;
            case 13:
                GameState.startSequence(Utils.getSlotValue(GameState.playerCountChoices) + 2);
                setState(6);
                break;
            case 2:
                setState(14);
                break;
            case 14:
                GameEngine.restart();
                break;
            case 7:
                setState(9);
                break;
            case 6:
                GameState.trackGroup = Utils.getSlotValue(GameState.groupChoices);
                setState(8);
                break;
            case 8:
                setState(9);
                break;
            case 9:
                GameState.kartDrivers[0] = (byte) Utils.getSlotValue(GameState.driverChoices);
                GameState.fillDrivers();
                if (GameState.phase == 4) {
                    // A new cup: the grid is clear since resetGame, and the player's character
                    // races against the same three all cup long.
                    GameState.cursor = Utils.getSlotValue(GameState.cupChoices);
                    GameEngine.copyArray(GameState.kartDrivers, 0, GameState.cupDrivers, 0, 4);
                    nextRace();
                    break;
                }
                if (GameState.phase == 5) {
                    GameState.playerDrivers[GameState.index] = GameState.kartDrivers[0];
                    if (++GameState.index < GameState.size) {
                        setState(9);
                        break;
                    }
                    GameState.index = 0;
                }
                GameState.trackId = Utils.getSlotValue(GameState.trackChoices);
                GameState.trackGroup = GameState.groupOf(GameState.trackId);
                GameState.speedClass = 0;
                setState(3);
                break;
        }
    }

    /**
     * The intro of the running cup's race at step.
     */
    private static void nextRace() {
        GameState.trackId = GameState.cupTracks[GameState.cursor][GameState.step];
        GameState.speedClass = GameState.cupSpeedClasses[GameState.cursor][GameState.step];
        setState(3);
    }

    private static void back(int stage) {
        if (stage == 9 && GameState.phase == 5 && GameState.index > 0) {
            GameState.index--;
            setState(9);
        } else if (stage == 9) {
            setState(GameState.phase == 4 ? 7 : 8);
        } else if (stage == 8) {
            setState(6);
        } else if (stage == 6 && GameState.phase == 5) {
            setState(13);
        } else if (stage == 14) {
            setState(2);
        } else {
            GameEngine.restart();
        }
    }

    /**
     * The "gamedata0" record, 119 bytes: version 1, unlockedGroups[3], unlockedCups[9], bestPlaces[3][4],
     * bestTimes[3][4] (ints, ms), bestScores[9], overflows (int), hintFlags (int), cursor, step,
     * column, cupPlaces[4][4], cupDrivers[4], then the indexes of groupChoices, trackChoices,
     * cupChoices, driverChoices, playerCountChoices and eraseTimers. Unmarked values are single bytes.
     */
    static byte[] write() {
        Utils.resetBuffer(buffer);
        Utils.writeByte(buffer, 1);
        for (int i = 0; i < 3; i++) {
            Utils.writeByte(buffer, GameState.unlockedGroups[i] ? 1 : 0);
        }
        for (int i = 0; i < 9; i++) {
            Utils.writeByte(buffer, GameState.unlockedCups[i] ? 1 : 0);
        }
        for (int i = 0; i < 12; i++) {
            Utils.writeByte(buffer, GameState.bestPlaces[i >> 2][i & 3]);
        }
        for (int i = 0; i < 12; i++) {
            Utils.writeInt(buffer, GameState.bestTimes[i >> 2][i & 3]);
        }
        for (int i = 0; i < 9; i++) {
            Utils.writeByte(buffer, GameState.bestScores[i]);
        }
        Utils.writeInt(buffer, GameState.overflows);
        Utils.writeInt(buffer, GameState.hintFlags);
        Utils.writeByte(buffer, GameState.cursor);
        Utils.writeByte(buffer, GameState.step);
        Utils.writeByte(buffer, GameState.column);
        for (int i = 0; i < 16; i++) {
            Utils.writeByte(buffer, GameState.cupPlaces[i >> 2][i & 3]);
        }
        for (int i = 0; i < 4; i++) {
            Utils.writeByte(buffer, GameState.cupDrivers[i]);
        }
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.groupChoices));
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.trackChoices));
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.cupChoices));
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.driverChoices));
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.playerCountChoices));
        Utils.writeByte(buffer, Utils.getSlotValue(GameState.eraseTimers));
        Utils.flipBuffer(buffer);
        byte[] bytes = new byte[Utils.remainingBytes(buffer)];
        Utils.readBytes(buffer, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Reads a record written by write. A missing record, or one of another size or version, gives
     * the defaults: nothing played, group 0 and cup 0 open, no cup running.
     */
    static void load(byte[] data) {
        boolean defaults = data == null || data.length != SAVE_SIZE || data[0] != 1;
        if (defaults) {
            data = new byte[SAVE_SIZE];
        }
        Utils.resetBuffer(buffer);
        Utils.writeBytes(buffer, data, 0, data.length);
        Utils.flipBuffer(buffer);
        Utils.readByte(buffer);
        for (int i = 0; i < 3; i++) {
            GameState.unlockedGroups[i] = Utils.readByte(buffer) != 0;
        }
        for (int i = 0; i < 9; i++) {
            GameState.unlockedCups[i] = Utils.readByte(buffer) != 0;
        }
        for (int i = 0; i < 12; i++) {
            GameState.bestPlaces[i >> 2][i & 3] = Utils.readByte(buffer);
        }
        for (int i = 0; i < 12; i++) {
            GameState.bestTimes[i >> 2][i & 3] = Utils.readInt(buffer);
        }
        for (int i = 0; i < 9; i++) {
            GameState.bestScores[i] = Utils.readByte(buffer);
        }
        GameState.overflows = Utils.readInt(buffer);
        GameState.hintFlags = Utils.readInt(buffer);
        GameState.cursor = Utils.readByte(buffer);
        GameState.step = Utils.readByte(buffer);
        GameState.column = Utils.readByte(buffer);
        for (int i = 0; i < 16; i++) {
            GameState.cupPlaces[i >> 2][i & 3] = Utils.readByte(buffer);
        }
        for (int i = 0; i < 4; i++) {
            GameState.cupDrivers[i] = Utils.readByte(buffer);
        }
        Utils.setIndex(GameState.groupChoices, Utils.readByte(buffer));
        Utils.setIndex(GameState.trackChoices, Utils.readByte(buffer));
        Utils.setIndex(GameState.cupChoices, Utils.readByte(buffer));
        Utils.setIndex(GameState.driverChoices, Utils.readByte(buffer));
        Utils.setIndex(GameState.playerCountChoices, Utils.readByte(buffer));
        Utils.setIndex(GameState.eraseTimers, Utils.readByte(buffer));
        if (defaults) {
            GameState.unlockedGroups[0] = true;
            GameState.unlockedCups[0] = true;
            GameState.cursor = -1;
            GameState.resetChoices();
        }
    }
}
