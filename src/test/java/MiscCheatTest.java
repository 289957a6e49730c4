import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With the trial on (DCHOC-10/12) and DCHOC-16: the cheat code in the main menu shows string 22 in
 * a popup for two seconds and turns on the race keys; in the race the first hint shows all its
 * lines, 7 and 1 cycle the item, * ends the race as winner; its best time is saved despite the
 * trial and is there after a restart, where without DCHOC-16 the code does nothing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiscCheatTest {

    static final String[] TRIAL = {"DCHOC-10: nolink", "DCHOC-12: 5"};
    static final int POPUP = 0x202020;

    /** Through the logo and the trial form to the main menu, then the cheat code. */
    static void toMainMenuAndCheat() throws Exception {
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 26, 15000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> ScreenState.current == 0, 3000);
        for (char c : "7863224328".toCharArray()) {
            Emulator.key(c);
        }
    }

    static int pixel(int x, int y) {
        return Emulator.screen().getRGB(x, y) & 0xffffff;
    }

    /** From the main menu (any cursor) through the trial form to the race intro (stage 3). */
    static void toIntro() throws Exception {
        while (MiscExtrasTest.menu().getSelectedItem() != 2) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 21, 20000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> ScreenState.current == 24 && Progress.getStage(0) == 6, 3000);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(TRIAL[0], TRIAL[1], "DCHOC-16: 1");
    }

    @Test
    public void a_theCodeShowsItsPopupForTwoSeconds() throws Exception {
        Emulator.waitFor(() -> ScreenState.current == 17, 30000);
        assertFalse(GameEngine.isReady());
        toMainMenuAndCheat();
        assertTrue(GameEngine.isReady());
        Thread.sleep(100);
        Emulator.shot("misc-cheat-popup");
        // 180 by 224 at (30, 48)
        assertEquals(POPUP, pixel(35, 100));
        long shown = System.currentTimeMillis();
        Emulator.waitFor(() -> pixel(35, 100) != POPUP, 3000);
        assertTrue(System.currentTimeMillis() - shown > 1200);
    }

    @Test
    public void b_aHintShowsAllItsLines() throws Exception {
        toIntro();
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 3000);
        Thread.sleep(300);
        Emulator.shot("misc-hint");
        String[] lines = (String[]) ((Object[]) BattleWorld.scriptWindow[0])[2];
        assertTrue(lines.length > 1);
        // bands of rows with white text pixels inside the window
        int[] rect = (int[]) BattleWorld.scriptWindow[1];
        BufferedImage s = Emulator.screen();
        int bands = 0;
        boolean inBand = false;
        for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
            boolean white = false;
            for (int x = rect[0]; x < rect[0] + rect[2] && !white; x++) {
                white = (s.getRGB(x, y) & 0xffffff) == 0xffffff;
            }
            if (white && !inBand) {
                bands++;
            }
            inBand = white;
        }
        assertEquals(lines.length, bands);
    }

    @Test
    public void c_theRaceKeysCycleTheItemAndStarWins() throws Exception {
        ProgressRaceTest.closeWindow();
        Emulator.waitFor(() -> GameState.stillRacing[0] && !HudRenderer.countingDown, 8000);
        Emulator.key('7');
        assertEquals(0, GameState.heldItems[0]);
        // the item's hint
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 2000);
        ProgressRaceTest.closeWindow();
        Emulator.key('1');
        assertEquals(6, GameState.heldItems[0]);
        Emulator.key('7');
        assertEquals(0, GameState.heldItems[0]);
        Emulator.key('*');
        Emulator.waitFor(() -> HudRenderer.resultShowing, 2000);
        assertEquals(1, GameState.racePlaces[0]);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Progress.getStage(0) == 5, 3000);
        assertEquals(1, GameState.bestPlaces[0][0]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 8, 3000);
    }

    @Test
    public void d_aFinishedRaceKeepsItsBestTimeAfterARestart() throws Exception {
        assertEquals(0, GameState.bestTimes[0][0]);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 4, 3000);
        ProgressRaceTest.driveToTheFinish();
        int best = GameState.bestTimes[0][0];
        assertTrue(best > 0);
        assertEquals(best, Shell.readInt(GameEngine.loadSaveData(0), 25));
        Emulator.restart(MiscCheatAfterRestart.class);
    }
}
