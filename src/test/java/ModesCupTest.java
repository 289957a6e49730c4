import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A championship from the main menu: the cup menu (7, later cups locked), the driver (9), four races
 * each with its result (5) and the standings (10), the podium (12), back in the cup menu with the
 * next cup opened and announced; a new cup's first race, then a restart (ModesCupAfterRestart).
 * The first three races end by the cheat (*), the last is driven to the line.
 */
public class ModesCupTest {

    /** From the intro (3) through the race to its result (5); * wins at once unless driven. */
    static void race(boolean drive) throws Exception {
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 16 || GameState.stillRacing[0] && !HudRenderer.countingDown, 8000);
        while (Progress.getStage(0) == 16) {
            Emulator.key(Emulator.FIRE);
        }
        if (drive) {
            ProgressRaceTest.driveToTheFinish();
        } else {
            Emulator.waitFor(() -> GameState.stillRacing[0] && !HudRenderer.countingDown, 8000);
            Emulator.key('*');
            Emulator.waitFor(() -> HudRenderer.resultShowing, 2000);
            Emulator.key(Emulator.SOFT_LEFT);
        }
        Emulator.waitFor(() -> Progress.getStage(0) == 5 || Progress.getStage(0) == 11, 3000);
    }

    @Test
    public void aWholeCupToItsPodiumOpensTheNextCup() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 7, 20000);
        assertEquals(4, GameState.phase);
        assertFalse(Utils.isBitClear(GameState.cupChoices, 1));
        Emulator.key(Emulator.DOWN);
        assertEquals(0, Utils.getSlotValue(GameState.cupChoices));
        Thread.sleep(300);
        Emulator.shot("modes-cups");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 9, 2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 2000);
        assertEquals(0, GameState.cursor);
        assertEquals(1, GameState.cupDrivers[0]);
        GameEngine.setReady(true);

        for (int race = 0; race < 4; race++) {
            assertEquals(GameState.cupTracks[0][race], GameState.trackId);
            race(race == 3);
            assertEquals(race + 1, GameState.step);
            Thread.sleep(300);
            Emulator.shot("modes-cup-result-" + race);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> Progress.getStage(0) == 10, 2000);
            Thread.sleep(300);
            Emulator.shot("modes-cup-standings-" + race);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> Progress.getStage(0) == (GameState.step < 4 ? 3 : 12), 3000);
        }
        // three wins are 24 points: a top-three place overall
        int rank = GameState.countHigher(0);
        assertTrue(rank <= 3);
        assertEquals(rank, GameState.bestScores[0]);
        assertTrue(GameState.unlockedCups[1]);
        Thread.sleep(300);
        Emulator.shot("modes-cup-podium");
        Emulator.key(Emulator.FIRE);
        // the cup menu, with the unlock announced over it
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 3000);
        assertEquals(7, Progress.getStage(1));
        assertEquals(-1, GameState.cursor);
        Thread.sleep(300);
        Emulator.shot("modes-cup-unlocked");
        while (Progress.getStage(0) == 16) {
            Emulator.key(Emulator.FIRE);
        }
        assertEquals(1, Utils.getSlotValue(GameState.cupChoices));
        assertTrue(Utils.isBitClear(GameState.cupChoices, 1));

        // the next cup's first race, then quit
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 2000);
        race(false);
        assertEquals(1, GameState.cursor);
        assertEquals(1, GameState.step);
        Emulator.restart(ModesCupAfterRestart.class);
    }
}
