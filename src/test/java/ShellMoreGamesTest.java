import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (next to last in the main menu) asks the platform to open its link, and the app ends. */
public class ShellMoreGamesTest {

    @Test
    public void moreGamesOpensTheLink() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !Emulator.urls.isEmpty(), 3000);
        assertTrue(Emulator.urls.get(0).startsWith("http://games.portal.example"));
        // the app has ended: no more frames
        Thread.sleep(300);
        int frames = Emulator.frameCount();
        Thread.sleep(500);
        assertEquals(frames, Emulator.frameCount());
    }
}
