import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Single race from the main menu: the track group menu (6, locked groups shown locked), the track
 * menu (8, only the group's four tracks), the driver menu (9), with the arrows, fire, "Next" (left)
 * and "Back" (right); back from the group menu leaves for the main menu (GameEngine.restart).
 */
public class ProgressMenusTest {

    static void toGroupMenu() throws Exception {
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 6, 20000);
    }

    @Test
    public void chooseGroupTrackAndDriver() throws Exception {
        Emulator.start();
        toGroupMenu();
        assertEquals(3, GameState.phase);
        Thread.sleep(300);
        Emulator.shot("progress-groups");
        // groups 1 and 2 are locked: the cursor stays on group 0
        assertFalse(Utils.isBitClear(GameState.groupChoices, 1));
        assertFalse(Utils.isBitClear(GameState.groupChoices, 2));
        Emulator.key(Emulator.DOWN);
        assertEquals(0, Utils.getSlotValue(GameState.groupChoices));

        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 8, 2000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        // track 3 is the group's last: the next one belongs to a locked group
        assertEquals(3, Utils.getSlotValue(GameState.trackChoices));
        Emulator.key(Emulator.UP);
        Thread.sleep(300);
        Emulator.shot("progress-tracks");

        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> Progress.getStage(0) == 6, 2000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Progress.getStage(0) == 8, 2000);
        assertEquals(2, Utils.getSlotValue(GameState.trackChoices));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Progress.getStage(0) == 9, 2000);
        // the driver list wraps round
        Emulator.key(Emulator.UP);
        assertEquals(7, Utils.getSlotValue(GameState.driverChoices));
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Thread.sleep(300);
        Emulator.shot("progress-drivers");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 2000);
        assertEquals(2, GameState.trackId);
        assertEquals(1, GameState.kartDrivers[0]);

        // back to the main menu from the group menu
        GameEngine.restart();
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 6, 20000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        assertTrue(Progress.getStage(0) == -1);
    }
}
