import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit (the last main menu item) shows the exit dialog; its right key ends the app. */
public class ShellExitTest {

    @Test
    public void exitShowsTheDialogAndQuits() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 6 && SplashScreen.trialExpired, 3000);
        Thread.sleep(300);
        Emulator.shot("shell-exit-dialog");
        assertTrue(!GameMidlet.getInstance().quitting);
        Emulator.key(Emulator.SOFT_RIGHT);
        // the app has ended: no more frames
        Thread.sleep(300);
        int frames = Emulator.frameCount();
        Thread.sleep(500);
        assertEquals(frames, Emulator.frameCount());
        assertTrue(Emulator.urls.isEmpty());
    }
}
