import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Run by ModesCupTest in a new JVM with the same record stores: the cup won before stays won and
 * the next one open; the championship goes on with the running cup, at its standings, then the
 * intro of its second race.
 */
public class ModesCupAfterRestart {

    @Test
    public void theRunningCupGoesOn() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 10, 20000);
        assertTrue(GameState.bestScores[0] > 0);
        assertTrue(GameState.unlockedCups[1]);
        assertEquals(1, GameState.cursor);
        assertEquals(1, GameState.step);
        assertEquals(8, GameState.sumScore(0));
        Thread.sleep(300);
        Emulator.shot("modes-cup-continued");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
        assertEquals(GameState.cupTracks[1][1], GameState.trackId);
    }
}
