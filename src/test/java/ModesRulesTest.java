import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the championship and multiplayer, without the emulator. */
public class ModesRulesTest {

    private static int[] standings() {
        return new int[] {GameState.countHigher(0), GameState.countHigher(1), GameState.countHigher(2), GameState.countHigher(3)};
    }

    @Test
    public void pointsAddUpOverTheRacesSoFarAndTiesShareAPlace() {
        assertArrayEquals(new int[] {0, 8, 6, 4, 3, 2, 1, 0},
                new int[] {GameState.scoreOf(0), GameState.scoreOf(1), GameState.scoreOf(2), GameState.scoreOf(3),
                        GameState.scoreOf(4), GameState.scoreOf(5), GameState.scoreOf(6), GameState.scoreOf(7)});
        GameState.cupPlaces = new int[][] {{1, 2, 0, 0}, {2, 1, 0, 0}, {3, 4, 0, 0}, {4, 3, 0, 0}};
        GameState.step = 0;
        assertEquals(8, GameState.sumScore(0));
        assertArrayEquals(new int[] {1, 2, 3, 4}, standings());
        // after the second race: 14, 14, 7, 7
        GameState.step = 2;
        assertEquals(14, GameState.sumScore(1));
        assertArrayEquals(new int[] {1, 1, 3, 3}, standings());
        // the whole cup: step 4 counts the four columns
        GameState.cupPlaces = new int[][] {{4, 4, 4, 4}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}};
        GameState.step = 4;
        assertEquals(12, GameState.sumScore(0));
        assertArrayEquals(new int[] {4, 1, 2, 3}, standings());
    }

    @Test
    public void aTopThreeCupOpensTheNextCupOnce() {
        Progress.load(null);
        BattleWorld.tutorialShown = false;
        GameState.cursor = 0;
        GameState.cupPlaces = new int[][] {{3, 3, 3, 3}, {1, 1, 1, 1}, {2, 2, 2, 2}, {4, 4, 4, 4}};
        // not before the fourth race
        GameState.step = 3;
        GameState.tryCommit();
        assertEquals(0, GameState.cursor);
        assertFalse(GameState.unlockedCups[1]);

        GameState.step = 4;
        GameState.tryCommit();
        assertEquals(3, GameState.bestScores[0]);
        assertEquals(1, GameState.cursor);
        assertTrue(GameState.unlockedCups[1]);
        assertEquals(1, Utils.getSlotValue(GameState.cupChoices));
        assertTrue(BattleWorld.tutorialShown);

        // cup 0 again, won: the better place is kept, cup 1 is not announced again
        BattleWorld.tutorialShown = false;
        GameState.cursor = 0;
        GameState.cupPlaces[0] = new int[] {1, 1, 1, 1};
        GameState.tryCommit();
        assertEquals(1, GameState.bestScores[0]);
        assertFalse(BattleWorld.tutorialShown);

        // fourth: nothing kept, nothing opened
        GameState.cursor = 1;
        GameState.cupPlaces = new int[][] {{4, 4, 4, 4}, {1, 1, 1, 1}, {2, 2, 2, 2}, {3, 3, 3, 3}};
        GameState.tryCommit();
        assertEquals(0, GameState.bestScores[1]);
        assertEquals(1, GameState.cursor);
        assertFalse(GameState.unlockedCups[2]);

        // the last cup won: nothing left to open, the cursor stays
        GameState.cursor = 8;
        GameState.cupPlaces[0] = new int[] {1, 1, 1, 1};
        GameState.tryCommit();
        assertEquals(8, GameState.cursor);
        assertEquals(1, GameState.overflows);
        assertEquals(1, GameState.bestScores[8]);
    }

    @Test
    public void playersRankByTimeAndThoseStillToRaceKeepTheirTurn() {
        GameState.results = new int[] {5, 6, 7, 1};
        GameState.startSequence(3);
        assertEquals(3, GameState.size);
        assertEquals(0, GameState.index);
        // a round of three clears only its own slots
        assertArrayEquals(new int[] {0, 0, 0, 1}, GameState.results);
        GameState.results[0] = 50000;
        GameState.results[1] = 40000;
        // player 3 has not raced yet; the fourth slot is not in the round
        assertArrayEquals(new int[] {2, 1, 3},
                new int[] {GameState.rankOfSlot(0), GameState.rankOfSlot(1), GameState.rankOfSlot(2)});
        GameState.results[2] = 45000;
        assertArrayEquals(new int[] {3, 1, 2},
                new int[] {GameState.rankOfSlot(0), GameState.rankOfSlot(1), GameState.rankOfSlot(2)});
    }
}
