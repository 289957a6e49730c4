/*
 * Checks two progress rules against the static fields of GameState, with no emulator running: the
 * save record that Progress.write builds and Progress.load reads back, and the group unlock done
 * by GameControl.unlockNextStage. All state is static and shared between the tests, so each test
 * first calls Progress.load(null) to reset it to the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the single race, without the emulator: the save record and the group unlock. */
public class ProgressRulesTest {

    @Test
    public void saveRecordReadsBackAndFallsBackToDefaults() {
        // Starting from defaults means the fields left unset below hold known values when written.
        Progress.load(null);
        GameState.unlockedGroups = new boolean[] {true, true, false};
        GameState.unlockedCups = new boolean[] {true, false, true, false, false, false, false, false, true};
        GameState.bestPlaces = new int[][] {{1, 2, 3, 4}, {0, 1, 0, 2}, {0, 0, 0, 3}};
        GameState.bestTimes = new int[][] {{61230, 70000, 0, 1}, {2, 300000, 0, 0}, {0, 0, 99999, 0}};
        GameState.bestScores = new int[] {1, 2, 3, 0, 0, 0, 0, 0, 1};
        GameState.overflows = 3;
        // 16 | 64 = 80, the value checked after reloading.
        GameState.hintFlags = 16 | 64;
        GameState.cursor = 5;
        GameState.step = 2;
        GameState.column = 1;
        GameState.cupPlaces = new int[][] {{1, 2, 0, 0}, {2, 1, 0, 0}, {3, 4, 0, 0}, {4, 3, 0, 0}};
        GameState.cupDrivers = new byte[] {7, 0, 1, 2};
        Utils.setIndex(GameState.groupChoices, 1);
        Utils.setIndex(GameState.trackChoices, 6);
        Utils.setIndex(GameState.driverChoices, 7);
        Utils.setIndex(GameState.eraseTimers, 8);
        // The record is 119 bytes long, with the version byte at index 0.
        byte[] record = Progress.write();
        assertEquals(119, record.length);
        assertEquals(1, record[0]);
        // the best time of track 0 sits big-endian after the flags and places: 1 + 3 + 9 + 12 = 25
        assertEquals(61230, (record[25] & 255) << 24 | (record[26] & 255) << 16 | (record[27] & 255) << 8 | record[28] & 255);

        // Three inputs load must refuse: null, a record too short at 20 bytes, and a full record
        // whose version byte is 2 instead of 1.
        byte[] wrongVersion = record.clone();
        wrongVersion[0] = 2;
        for (byte[] other : new byte[][] {null, new byte[20], wrongVersion}) {
            Progress.load(other);
            // Each refused input gives the same defaults: only group 0 and cup 0 open, no best
            // times, no hints, and cursor -1.
            assertArrayEquals(new boolean[] {true, false, false}, GameState.unlockedGroups);
            assertTrue(GameState.unlockedCups[0]);
            assertFalse(GameState.unlockedCups[8]);
            assertEquals(0, GameState.bestTimes[0][0]);
            assertEquals(0, GameState.hintFlags);
            assertEquals(-1, GameState.cursor);
            assertEquals(0, Utils.getSlotValue(GameState.trackChoices));
            assertEquals(8, Utils.getSlotValue(GameState.eraseTimers));
        }

        Progress.load(record);
        assertArrayEquals(new boolean[] {true, true, false}, GameState.unlockedGroups);
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false, true}, GameState.unlockedCups);
        assertArrayEquals(new int[][] {{1, 2, 3, 4}, {0, 1, 0, 2}, {0, 0, 0, 3}}, GameState.bestPlaces);
        assertArrayEquals(new int[][] {{61230, 70000, 0, 1}, {2, 300000, 0, 0}, {0, 0, 99999, 0}}, GameState.bestTimes);
        assertArrayEquals(new int[] {1, 2, 3, 0, 0, 0, 0, 0, 1}, GameState.bestScores);
        assertEquals(3, GameState.overflows);
        assertEquals(80, GameState.hintFlags);
        assertEquals(5, GameState.cursor);
        assertEquals(2, GameState.step);
        assertEquals(1, GameState.column);
        assertArrayEquals(new int[][] {{1, 2, 0, 0}, {2, 1, 0, 0}, {3, 4, 0, 0}, {4, 3, 0, 0}}, GameState.cupPlaces);
        assertArrayEquals(new byte[] {7, 0, 1, 2}, GameState.cupDrivers);
        assertEquals(1, Utils.getSlotValue(GameState.groupChoices));
        assertEquals(6, Utils.getSlotValue(GameState.trackChoices));
        assertEquals(7, Utils.getSlotValue(GameState.driverChoices));
        assertEquals(8, Utils.getSlotValue(GameState.eraseTimers));
        // Writing again after the load gives the same bytes, so each value set above survives the
        // round trip.
        assertArrayEquals(record, Progress.write());
    }

    @Test
    public void aGroupOpensOnceAllItsTracksArePlacedInTheTopThree() {
        Progress.load(null);
        GameState.phase = 3;
        GameState.trackGroup = 0;
        BattleWorld.tutorialShown = false;
        // Track 3 placed fourth keeps group 1 shut, and so does 0 (never placed) on the next try.
        GameState.bestPlaces[0] = new int[] {1, 3, 2, 4};
        GameControl.unlockNextStage();
        assertFalse(GameState.unlockedGroups[1]);
        GameState.bestPlaces[0][3] = 0;
        GameControl.unlockNextStage();
        assertFalse(GameState.unlockedGroups[1]);

        GameState.bestPlaces[0][3] = 3;
        GameControl.unlockNextStage();
        assertTrue(GameState.unlockedGroups[1]);
        assertFalse(GameState.unlockedGroups[2]);
        // Opening group 1 also moves the selection to it: group choice 1 and track choice 4, the
        // first track past group 0's four.
        assertEquals(1, GameState.trackGroup);
        assertEquals(1, Utils.getSlotValue(GameState.groupChoices));
        assertEquals(4, Utils.getSlotValue(GameState.trackChoices));
        assertTrue(BattleWorld.tutorialShown);

        // an open group is not announced again, and group 2 waits for group 1's tracks
        BattleWorld.tutorialShown = false;
        // Group 1 is already open, so the call from group 0 changes nothing and leaves trackGroup
        // at 0.
        GameState.trackGroup = 0;
        GameControl.unlockNextStage();
        assertEquals(0, GameState.trackGroup);
        // Since load(null), group 1's tracks have no places, so group 2 stays shut and no tutorial
        // is flagged.
        GameState.trackGroup = 1;
        GameControl.unlockNextStage();
        assertFalse(GameState.unlockedGroups[2]);
        assertFalse(BattleWorld.tutorialShown);
    }
}
