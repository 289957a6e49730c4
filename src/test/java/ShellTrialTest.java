import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The trial (DCHOC-10/11/12: 2 s of play, one launch): the info form after the sound question and on
 * the way into the game, the buy form from main menu item 0, the expired form once the race has
 * used the play time; the next launch is past the limit and shows only the expired form.
 */
public class ShellTrialTest {

    static final String[] TRIAL = {"DCHOC-10: http://buy.example/", "DCHOC-11: 2", "DCHOC-12: 1"};

    @Test
    public void trialFormsAndLaunchLimit() throws Exception {
        MenuTrialFormTest.toTrialForm(TRIAL);
        assertEquals(1, GameScreen.readRecord("pc")[0]);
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
        // Single race
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 21, 20000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> ScreenState.current == 24, 3000);
        // through the race menus into the race, whose time counts
        for (int i = 0; i < 10 && Progress.getStage(0) != 4; i++) {
            Emulator.key(Emulator.FIRE);
            Thread.sleep(300);
        }
        Emulator.waitFor(() -> ScreenState.current == 22, 10000);
        Thread.sleep(300);
        Emulator.shot("shell-trial-time-over");
        Emulator.restart(ShellTrialAfterRestart.class);
    }
}
