/*
 * Checks that the extras flag saved by MiscExtrasTest survives an emulator restart: the first test
 * runs with DCHOC-5 set, then hands the nested Off class to Emulator.restart, which starts again
 * without it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run by MiscExtrasTest: the saved flag keeps item 1; then (Off) without DCHOC-5 neither item shows. */
public class MiscExtrasAfterRestart {

    @Test
    public void theSavedFlagKeepsItem1() throws Exception {
        Emulator.start("DCHOC-5: 1");
        ShellStartupTest.toMainMenu();
        assertTrue(MiscExtrasTest.items().contains(1));
        assertFalse(MiscExtrasTest.items().contains(9));
        Emulator.restart(Off.class);
    }

    public static class Off {
        @Test
        public void noItemWithoutDchoc5() throws Exception {
            Emulator.start();
            ShellStartupTest.toMainMenu();
            // Slot 3 of the "settings" record holds the flag, still 1 here, so hiding both items
            // comes from the missing DCHOC-5 alone.
            assertEquals(1, GameScreen.readRecord("settings")[3]);
            assertFalse(MiscExtrasTest.items().contains(1));
            assertFalse(MiscExtrasTest.items().contains(9));
        }
    }
}
