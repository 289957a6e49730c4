import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each game mode loads (state 3) into the game (24). The game's menu request (what Progress does on
 * its menu key: GameEngine.ensurePending, event 8) opens the pause menu (12), which resumes or
 * leaves through the release (2) to the main menu; the game's own way out (event 9) does too.
 */
public class ShellGameTest {

    private static void pause() throws Exception {
        GameEngine.ensurePending();
        Emulator.waitFor(() -> ScreenState.current == 12, 3000);
    }

    @Test
    public void eachModeEntersTheGameAndThePauseMenuLeadsBack() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        for (int mode = 0; mode < 3; mode++) {
            for (int i = 0; i < mode; i++) {
                Emulator.key(Emulator.DOWN);
            }
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> ScreenState.current == 24, 20000);
            assertEquals(3 + mode, GameEngine.screenIndex);
            Emulator.shot("shell-game-" + mode);
            pause();
            if (mode == 0) {
                Emulator.shot("shell-pause");
                // Resume
                Emulator.key(Emulator.FIRE);
                Emulator.waitFor(() -> ScreenState.current == 24, 3000);
                pause();
            }
            // Main menu
            Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> ScreenState.current == 0, 20000);
        }
        // Back in the single race's first menu: Progress restarts the engine (event 9).
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24, 20000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 20000);
    }
}
