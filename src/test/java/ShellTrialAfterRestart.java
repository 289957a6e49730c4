import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run by ShellTrialTest: the second launch of one is expired; only buy (which opens the link) or exit. */
public class ShellTrialAfterRestart {

    @Test
    public void expiredFormLetsOnlyBuyOrExit() throws Exception {
        Emulator.start(ShellTrialTest.TRIAL);
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 26, 15000);
        assertEquals(2, GameScreen.readRecord("pc")[0]);
        Thread.sleep(300);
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
