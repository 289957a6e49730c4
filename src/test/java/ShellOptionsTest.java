/*
 * Starts fresh, declines sound, opens Options (screen 10) and turns sound on with RIGHT, checking
 * that byte 3 of the "settings" record becomes 1; back in the main menu it restarts in a new JVM,
 * where ShellOptionsAfterRestart checks that the byte is still 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options: the sound choice applies at once, is saved in "settings" and outlives a restart. */
public class ShellOptionsTest {

    @Test
    public void soundChoiceIsSavedAndSurvivesARestart() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.waitFor(() -> ScreenState.current == 7, 8000);
        Thread.sleep(2500);
        // Soft right declines sound, so RIGHT in Options is a real change.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 10000);
        // Single race, Championship, Multiplayer, Records, Options
        for (int i = 0; i < 4; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 10, 3000);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> GameScreen.isSoundEnabled() != 0, 3000);
        assertEquals(1, GameScreen.readRecord("settings")[3]);
        Emulator.shot("shell-options");
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        Emulator.restart(ShellOptionsAfterRestart.class);
    }
}
