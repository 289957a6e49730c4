import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shell from the startup bar: logo 17, the sound question (7), then the main menu (0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellStartupTest {

    /** From a fresh start to the main menu; fire skips the logo and, latched, answers the sound question. */
    static void toMainMenu() throws Exception {
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 0, 15000);
    }

    @Test
    public void logoThenSoundQuestionThenMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.shot("shell-logo");
        Emulator.waitFor(() -> ScreenState.current == 7, 8000);
        Thread.sleep(2500);
        Emulator.shot("shell-sound-question");
        assertEquals(7, ScreenState.current);
        // no sound (action 24)
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 0, 10000);
        assertEquals(0, GameScreen.isSoundEnabled());
        Thread.sleep(300);
        Emulator.shot("shell-main-menu");
        assertTrue(Emulator.screen() != null);
    }

    /** Runs after the first start (name order), in a new JVM. */
    @Test
    public void musicThatDidNotLoadStillEndsInTheMainMenu() throws Exception {
        Emulator.restart(NoMusic.class);
    }

    public static class NoMusic {
        @Test
        public void yesToSound() throws Exception {
            Emulator.start();
            Emulator.waitFor(() -> ScreenState.current == 7, 38000);
            // no player, as loadImages leaves it when /gj.mid does not load
            Emulator.onGame(() -> {
                java.lang.reflect.Field player = SplashScreen.class.getDeclaredField("musicPlayer");
                player.setAccessible(true);
                player.set(DCLap.splashScreen, null);
            });
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> ScreenState.current == 0, 15000);
        }
    }
}
