import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run by ShellTrialTest: the second launch of one is expired; only buy (which opens the link) or exit. */
public class ShellTrialAfterRestart {

    @Test
    public void expiredFormLetsOnlyBuyOrExit() throws Exception {
        MenuTrialFormTest.toTrialForm(ShellTrialTest.TRIAL);
        assertEquals(2, GameScreen.readRecord("pc")[0]);
        Emulator.shot("shell-trial-expired");
        Emulator.key(Emulator.DOWN);
        Thread.sleep(300);
        assertEquals(26, ScreenState.current);
        // buy: opens the link (and ends the app)
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> !Emulator.urls.isEmpty(), 3000);
        assertEquals("http://buy.example/", Emulator.urls.get(0));
        assertEquals(26, ScreenState.current);
    }
}
