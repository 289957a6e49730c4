import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run by MiscCheatTest: without DCHOC-16 the code does nothing; the trial kept the best time. */
public class MiscCheatAfterRestart {

    @Test
    public void noCheatButTheBestTime() throws Exception {
        Emulator.start(MiscCheatTest.TRIAL);
        MiscCheatTest.toMainMenuAndCheat();
        assertFalse(GameEngine.isReady());
        Thread.sleep(100);
        assertTrue(MiscCheatTest.pixel(35, 100) != MiscCheatTest.POPUP);
        MiscCheatTest.toIntro();
        assertTrue(GameState.bestTimes[0][0] > 0);
        Thread.sleep(300);
        // Best time: m:ss.pp
        Emulator.shot("misc-best-time");
    }
}
