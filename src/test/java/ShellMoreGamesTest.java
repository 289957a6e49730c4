import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (next to last in the main menu) asks the platform to open its link, and the game goes on. */
public class ShellMoreGamesTest {

    @Test
    public void moreGamesOpensTheLink() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !Emulator.urls.isEmpty(), 3000);
        assertEquals("http://wap.games.example/?from=game", Emulator.urls.get(0));
        // the app goes on in the main menu
        int frames = Emulator.frameCount();
        Thread.sleep(500);
        assertTrue(Emulator.frameCount() > frames);
        assertEquals(0, ScreenState.current);
    }
}
