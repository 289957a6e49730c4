import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A single race as a player meets it: the intro (3), the hint window (16) over the race (4), the
 * count-down, left/right turning the kart, down braking, 0 and 5, the pause menu, the finish, the
 * results (5), back to the track menu; then a won race that opens the next track group, announced
 * over the track menu; then, after a restart, the saved progress, and the reset from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressRaceTest {

    /** The keys a driver would press, tick by tick at full speed, until the race is over. */
    static void driveToTheFinish() throws Exception {
        Emulator.onGame(() -> {
            int target = 0, steer = 0;
            boolean brake = false;
            for (int ticks = 0; Progress.getStage(0) == 4 || Progress.getStage(0) == 16; ticks++) {
                assertTrue("the race does not end", ticks < 30000);
                if (Progress.getStage(0) == 16) {
                    Progress.processKey(0, -5, 53);
                    continue;
                }
                GameObject p = SpriteList.get(0);
                int[] w = TileGrid.waypointCoords[target];
                if (Geometry.isWithin(p.location[0], p.location[1], w[0], w[1], 34406)) {
                    target = GameState.nextWaypoint(target);
                    w = TileGrid.waypointCoords[target];
                }
                double dx = w[0] - p.location[0], dy = w[1] - p.location[1], fx = p.facing[0], fy = p.facing[1];
                double norm = Math.hypot(dx, dy) * Math.hypot(fx, fy);
                double sin = (fx * dy - fy * dx) / norm, cos = (fx * dx + fy * dy) / norm;
                int key = sin > 0.05 ? 54 : sin < -0.05 ? 52 : 0;
                if (key != steer) {
                    Progress.processKey(1, 0, steer);
                    Progress.processKey(0, 0, key);
                    steer = key;
                }
                boolean b = cos < 0.8 && Math.hypot(p.velocity[0], p.velocity[1]) > 491;
                if (b != brake) {
                    Progress.processKey(b ? 0 : 1, 0, 56);
                    brake = b;
                }
                Progress.tick();
            }
            Progress.processKey(1, 0, steer);
            Progress.processKey(1, 0, 56);
        });
    }

    static int heading() {
        GameObject p = SpriteList.get(0);
        return (int) Math.toDegrees(Math.atan2(p.facing[1], p.facing[0]));
    }

    /** Closes every page of the window (16) with fire and checks that it lay over the race. */
    static void closeWindow() throws Exception {
        assertEquals(4, Progress.getStage(1));
        assertEquals(4, Progress.stageAt(1));
        while (Progress.getStage(0) == 16) {
            Emulator.key(Emulator.FIRE);
        }
        assertEquals(4, Progress.getStage(0));
        assertEquals(null, BattleWorld.scriptLines);
    }

    static void toIntro() throws Exception {
        ProgressMenusTest.toGroupMenu();
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
    }

    @Test
    public void a_introThenTheFirstHintOverTheRace() throws Exception {
        Emulator.start();
        toIntro();
        Thread.sleep(300);
        Emulator.shot("progress-intro");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 3000);
        assertEquals(16, GameState.hintFlags);
        Thread.sleep(300);
        Emulator.shot("progress-hint");
        // the race waits under the window
        int tick = BattleWorld.tick;
        Emulator.key(Emulator.DOWN);
        assertEquals(tick, BattleWorld.tick);
        closeWindow();
    }

    @Test
    public void b_keysAndThePauseMenu() throws Exception {
        Emulator.waitFor(() -> GameState.stillRacing[0], 8000);
        assertTrue(GameControl.stageTime > 0);
        int before = heading();
        Emulator.hold(Emulator.LEFT, 300);
        int left = heading();
        // screen y points down: a left turn lowers the angle
        assertTrue(before + " -> " + left, left < before - 10);
        Emulator.hold(Emulator.RIGHT, 300);
        assertTrue(heading() > left + 10);
        Emulator.press(Emulator.DOWN);
        Thread.sleep(100);
        assertEquals(1, GameState.pedalStates[0]);
        Emulator.release(Emulator.DOWN);

        // 0 spends the full meter on a boost
        assertEquals(10000, GameState.boostMeters[0]);
        Emulator.key('0');
        assertTrue(GameState.boostTimers[0] > 0);
        // an item (here handed over as a box would) opens its hint once, then 5 uses it
        GameState.heldItems[0] = 1;
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 2000);
        closeWindow();
        Emulator.key('5');
        assertEquals(-1, GameState.heldItems[0]);
        assertTrue(GameState.hold[0] > 0);

        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> ScreenState.current == 12, 3000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> ScreenState.current == 24, 3000);
        assertEquals(4, Progress.getStage(0));
        assertTrue(GameState.stillRacing[0]);
    }

    @Test
    public void c_toTheFinishTheResultsAndBackToTheTrackMenu() throws Exception {
        // the rest of the race at full speed: the keys a driver would press, tick by tick
        driveToTheFinish();
        int place = GameState.racePlaces[0];
        assertTrue(place >= 1 && place <= 4);
        assertEquals(place, GameState.bestPlaces[0][0]);
        assertTrue(GameState.bestTimes[0][0] > 0);
        // saved at the finish
        byte[] record = GameEngine.loadSaveData(0);
        assertEquals(119, record.length);
        assertEquals(place, record[13]);
        Thread.sleep(300);
        Emulator.shot("progress-results");
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 8, 2000);
        assertFalse(GameState.unlockedGroups[1]);
    }

    @Test
    public void d_winningTheGroupsLastTrackOpensTheNextGroup() throws Exception {
        // the group's other tracks as if placed before
        GameState.bestPlaces[0] = new int[] {1, 0, 2, 3};
        GameEngine.setReady(true);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 3, 3000);
        assertEquals(1, GameState.trackId);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> GameState.stillRacing[0] && !HudRenderer.countingDown, 8000);
        // the cheat: * ends the race as winner
        Emulator.key('*');
        Emulator.waitFor(() -> HudRenderer.resultShowing, 2000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> Progress.getStage(0) == 5, 3000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Progress.getStage(0) == 16, 3000);
        assertEquals(8, Progress.getStage(1));
        assertTrue(GameState.unlockedGroups[1]);
        assertEquals(1, GameState.trackGroup);
        Thread.sleep(300);
        Emulator.shot("progress-unlocked");
        while (Progress.getStage(0) == 16) {
            Emulator.key(Emulator.FIRE);
        }
        assertEquals(8, Progress.getStage(0));
        assertEquals(4, Utils.getSlotValue(GameState.trackChoices));
        Emulator.restart(ProgressRaceAfterRestart.class);
    }
}
