import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * A call in the race: the phone hides the game (hideNotify), the race stops, and when the game is
 * shown again the pause screen covers the pause menu that the shell's resume opened (onResume with
 * the race's soft key 9 queued); a key clears the pause screen, Resume goes on with the race.
 */
public class MiscPauseTest {

    @Test
    public void aCallPausesTheRaceUntilResume() throws Exception {
        Emulator.start();
        ProgressRaceTest.toIntro();
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 3000);
        ProgressRaceTest.closeWindow();
        Emulator.waitFor(() -> GameState.stillRacing[0], 8000);
        assertTrue(GameEngine.containsExit());

        Display display = Display.getDisplay(GameMidlet.getInstance());
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> SplashScreen.pausedFlag, 3000);
        Thread.sleep(300);
        int tick = BattleWorld.tick;
        Thread.sleep(300);
        assertEquals(tick, BattleWorld.tick);

        display.setCurrent(GameScreen.instance);
        Emulator.waitFor(() -> ScreenState.current == 12, 3000);
        Thread.sleep(300);
        assertEquals(tick, BattleWorld.tick);
        assertTrue(SplashScreen.pausedFlag);
        Emulator.shot("misc-pause-screen");
        // black, with "游戏暂停中" in the middle
        assertEquals(0, Emulator.screen().getRGB(20, 20) & 0xffffff);

        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !SplashScreen.pausedFlag, 3000);
        Thread.sleep(300);
        assertEquals(12, ScreenState.current);
        assertFalse(0 == (Emulator.screen().getRGB(20, 20) & 0xffffff));
        Emulator.shot("misc-pause-menu");
        // Resume
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24, 3000);
        assertEquals(4, Progress.getStage(0));
        Emulator.waitFor(() -> BattleWorld.tick > tick, 3000);
    }
}
