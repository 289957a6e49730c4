import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The trial (DCHOC-10/12, one launch): the info form after the sound question, the buy form from
 * main menu item 0; the next launch is past the limit and shows only the expired form.
 */
public class ShellTrialTest {

    static final String[] TRIAL = {"DCHOC-10: http://buy.example/", "DCHOC-12: 1"};

    @Test
    public void trialFormsAndLaunchLimit() throws Exception {
        Emulator.start(TRIAL);
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 26, 15000);
        assertEquals(1, GameScreen.readRecord("pc")[0]);
        Thread.sleep(300);
        Emulator.shot("shell-trial-info");
        // continue
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        // item 0, the buy entry, is under the cursor
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 23, 3000);
        Thread.sleep(300);
        Emulator.shot("shell-trial-buy");
        // continue
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        Emulator.restart(ShellTrialAfterRestart.class);
    }
}
