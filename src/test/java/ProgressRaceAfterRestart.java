import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Run by ProgressRaceTest after its races, in a new JVM with the same record stores: the opened
 * group and the best time come back from "gamedata0"; resetting the progress from the main menu
 * locks the group again.
 */
public class ProgressRaceAfterRestart {

    @Test
    public void progressComesBackAndTheResetClearsIt() throws Exception {
        Emulator.start();
        ProgressMenusTest.toGroupMenu();
        assertTrue(Utils.isBitClear(GameState.groupChoices, 1));
        assertFalse(Utils.isBitClear(GameState.groupChoices, 2));
        assertEquals(1, Utils.getSlotValue(GameState.groupChoices));
        int best = GameState.bestTimes[0][0];
        assertTrue(best > 0);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
        assertEquals(0, GameState.trackId);
        Thread.sleep(300);
        // the intro shows it: Best time: m:ss.pp
        Emulator.shot("progress-best-time");

        GameEngine.restart();
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 14, 3000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        assertFalse(GameState.unlockedGroups[1]);
        assertEquals(0, GameState.bestTimes[0][0]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 6, 20000);
        assertFalse(Utils.isBitClear(GameState.groupChoices, 1));
        assertEquals(0, Utils.getSlotValue(GameState.groupChoices));
    }
}
