import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Run by ShellOptionsTest in a new JVM on the same record stores. */
public class ShellOptionsAfterRestart {

    @Test
    public void savedSoundChoiceIsKept() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        // The first main menu writes the settings as the game read them at start.
        Thread.sleep(300);
        assertEquals(1, GameScreen.readRecord("settings")[3]);
    }
}
