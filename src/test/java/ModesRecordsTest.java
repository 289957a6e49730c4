import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Records from the main menu: the best place and time of each track (2), then the best place of
 * each cup (14), scrolled with the arrows, locked ones too; Back returns to the tracks, Next from the
 * cups and Back from the tracks leave for the main menu.
 */
public class ModesRecordsTest {

    @Test
    public void recordsOpenFromTheMainMenuAndLeave() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 2, 20000);
        GameState.bestPlaces[0][1] = 2;
        GameState.bestTimes[0][1] = 83450;
        GameState.bestScores[1] = 3;
        // every track is listed, locked groups too
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(5, Utils.getSlotValue(GameState.trackChoices));
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Thread.sleep(300);
        Emulator.shot("modes-records-tracks");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 14, 2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, Utils.getSlotValue(GameState.cupChoices));
        Thread.sleep(300);
        Emulator.shot("modes-records-cups");
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Progress.getStage(0) == 2, 2000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 2, 20000);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        // the cup the records were left on is locked: the cup menu starts on the first
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 7, 20000);
        assertEquals(0, Utils.getSlotValue(GameState.cupChoices));
    }
}
