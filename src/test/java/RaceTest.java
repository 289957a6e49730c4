import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Races on the shipped track through BattleWorld as Progress joins it: setupRace, then
 * updateUnits(steer, brake) every 20 ms tick, with handleKey for the player's keys 5 (item) and 0
 * (meter). The work runs on the display's serial thread, between two passes of the game loop, so
 * the game (idle in its main menu) never runs at the same time.
 */
public class RaceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        ShellStartupTest.toMainMenu();
        Emulator.onGame(() -> {
            // the race's load group, as Progress selects it for the track intro
            ResourceTable.markDirty();
            ResourceTable.select(1);
            while (ResourceTable.hasPending()) {
                ResourceTable.advance();
            }
        });
    }

    /** What Progress sets on the way to the race (stage 3), then its race entry (stage 4). */
    static void newRace(int track, long seed) throws Exception {
        Field random = GameEngine.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(seed));
        GameState.phase = 3;
        GameState.trackId = track;
        GameState.trackGroup = GameState.groupOf(track);
        GameState.speedClass = 0;
        GameState.kartDrivers[0] = 2;
        GameState.fillDrivers();
        BattleWorld.setupRace();
        HudRenderer.initScreen();
        HudRenderer.startCountdown();
    }

    /** Runs the count-down until the start (GameState.markAllRacing at "GO"). */
    static void countDown() {
        for (int ticks = 0; !GameState.stillRacing[0]; ticks++) {
            assertTrue("no start", ticks < 400);
            BattleWorld.updateUnits(0, 0);
        }
    }

    /**
     * The player's hands: steer toward the next waypoint (switched within 2 cells, as the AI does),
     * brake above maxSpeed, when the waypoint lies off the heading and before a sharp turn.
     * Returns {steer, brake}: what Progress passes to updateUnits from the held keys.
     */
    static int[] drive(double maxSpeed) {
        GameObject p = SpriteList.get(0);
        int target = GameState.waypointAhead(p.location[0], p.location[1]);
        int[] w = TileGrid.waypointCoords[target];
        if (Geometry.isWithin(p.location[0], p.location[1], w[0], w[1], 34406)) {
            target = GameState.nextWaypoint(target);
            w = TileGrid.waypointCoords[target];
        }
        int[] after = TileGrid.waypointCoords[GameState.nextWaypoint(target)];
        double dx = w[0] - p.location[0], dy = w[1] - p.location[1];
        double fx = p.facing[0], fy = p.facing[1];
        double norm = Math.hypot(dx, dy) * Math.hypot(fx, fy);
        double sin = (fx * dy - fy * dx) / norm, cos = (fx * dx + fy * dy) / norm;
        // the turn at the waypoint ahead, braked for from 3.5 cells on
        double ax = after[0] - w[0], ay = after[1] - w[1];
        double turn = (dx * ax + dy * ay) / (Math.hypot(dx, dy) * Math.hypot(ax, ay));
        double speed = Math.hypot(p.velocity[0], p.velocity[1]) / 8192;
        boolean brake = speed > maxSpeed || speed > 0.07 && (cos < 0.9 || turn < 0.7 && Math.hypot(dx, dy) < 3.5 * 8192);
        return new int[] {sin > 0.05 ? 1 : sin < -0.05 ? -1 : 0, brake ? 1 : 0};
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < SpriteList.count; i++) {
            n += SpriteList.get(i).objectType == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void fourKartsRaceToFourPlacesRaceAfterRace() throws Exception {
        Emulator.onGame(() -> {
            // the third race has a close finish: the player crosses the line first while a kart
            // still ranked ahead of it from before the crossing is placed behind it
            for (int race = 0; race < 3; race++) {
                newRace(new int[] {0, 5, 9}[race], new long[] {7, 6, 236}[race]);
                countDown();
                int ticks = 0, fired = 0, meters = 0, boxes = 0, falls = 0;
                int[] placedAt = new int[4];
                int[] aiItems = new int[4];
                while (GameState.stillRacing[0] || HudRenderer.resultShowing) {
                    assertTrue("race " + race + " does not end", ++ticks < 20000);
                    if (GameState.heldItems[0] >= 0 && GameState.stillRacing[0]) {
                        BattleWorld.handleKey(0, 53);
                        fired += GameState.heldItems[0] == -1 ? 1 : 0;
                    }
                    if (GameState.boostMeters[0] == 10000 && GameState.stillRacing[0]) {
                        BattleWorld.handleKey(0, 48);
                        meters += GameState.boostMeters[0] == 0 ? 1 : 0;
                    }
                    // the first race the player waits 30 s, then drives slowly, so it comes in last
                    int[] hands = drive(race > 0 ? 1 : ticks < 1500 ? 0 : 0.06);
                    boolean[] racing = GameState.stillRacing.clone();
                    int[] held = GameState.heldItems.clone();
                    int[] z = new int[4];
                    for (int i = 0; i < 4; i++) {
                        z[i] = SpriteList.get(i).location[2];
                    }
                    BattleWorld.updateUnits(hands[0], hands[1]);
                    boxes += held[0] == -1 && GameState.heldItems[0] >= 0 ? 1 : 0;
                    for (int i = 0; i < 4; i++) {
                        aiItems[i] += i > 0 && held[i] >= 0 && GameState.heldItems[i] == -1 ? 1 : 0;
                        falls += SpriteList.get(i).location[2] > z[i] + 40000 ? 1 : 0;
                        if (racing[i] && !GameState.stillRacing[i]) {
                            placedAt[i] = ticks;
                        }
                    }
                }
                System.out.println("race " + race + ": " + ticks + " ticks, places " + Arrays.toString(GameState.racePlaces) + " at ticks "
                        + Arrays.toString(placedAt) + ", " + BattleWorld.unitIndex + " placed at the line; player: " + boxes + " items taken, "
                        + fired + " fired, " + meters + " meters spent; AI items used " + Arrays.toString(aiItems) + "; " + falls + " respawns");
                byte[] places = GameState.racePlaces.clone();
                Arrays.sort(places);
                assertEquals("race " + race, "[1, 2, 3, 4]", Arrays.toString(places));
                // the karts that cross the line after their last lap take places 1, 2, ... in turn
                // (BattleWorld.unitIndex counts them); when the player crosses, the others are
                // placed behind it at once
                int line = BattleWorld.unitIndex;
                assertTrue(GameState.racePlaces[0] <= line);
                for (int i = 0; i < 4; i++) {
                    assertTrue(GameState.lapsDone[i] >= 3);
                    assertFalse(GameState.stillRacing[i]);
                    for (int j = 0; j < 4; j++) {
                        if (GameState.racePlaces[i] <= line && GameState.racePlaces[j] <= line && placedAt[i] < placedAt[j]) {
                            assertTrue(GameState.racePlaces[i] < GameState.racePlaces[j]);
                        }
                    }
                    if (GameState.racePlaces[i] > line) {
                        assertEquals(placedAt[0], placedAt[i]);
                    }
                }
                assertEquals(race == 0 ? 4 : 1, line);
                assertTrue(race == 2 || fired > 0 && meters > 0);
                if (race == 0) {
                    draw("race-end");
                }
            }
        });
    }

    /** Puts the kart at rest on the middle of the line and runs one tick. */
    static void cross(int kart, int line) {
        GameObject k = SpriteList.get(kart);
        int[][] seg = TileGrid.checkpointLines[line];
        k.location[0] = (seg[0][0] + seg[1][0]) / 2;
        k.location[1] = (seg[0][1] + seg[1][1]) / 2;
        Arrays.fill(k.velocity, 0);
        BattleWorld.updateUnits(0, 0);
    }

    @Test
    public void aLapCountsAfterEveryCheckpointInOrderAndTheLastOnePlaces() throws Exception {
        Emulator.onGame(() -> {
            // twice: the second race counts its laps from the start again
            for (int race = 0; race < 2; race++) {
                newRace(0, 11);
                countDown();
                assertEquals(-1, GameState.lapsDone[1]);
                cross(1, 0);
                assertEquals("leaving the grid", 0, GameState.lapsDone[1]);
                cross(1, 0);
                cross(1, 2);
                cross(1, 0);
                assertEquals("back over the line, a checkpoint skipped", 0, GameState.lapsDone[1]);
                for (int lap = 1; lap <= 3; lap++) {
                    for (int line : new int[] {1, 2, 3, 0}) {
                        cross(1, line);
                    }
                    assertEquals(lap, GameState.lapsDone[1]);
                    if (lap == 1) {
                        // a lap ahead ranks first wherever the others are
                        assertEquals(1, GameState.rankOf(1));
                        assertTrue(GameState.stillRacing[1]);
                    }
                }
                assertFalse("placed at the end of lap 3", GameState.stillRacing[1]);
                assertEquals(1, GameState.racePlaces[1]);
                assertTrue(GameState.stillRacing[0]);
            }
        });
    }

    @Test
    public void itemsComeFromBoxesAndKeysFiveAndZeroUseThemAndTheMeter() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 3);
            countDown();
            GameObject p = SpriteList.get(0);
            int box = 0;
            while (SpriteList.get(box).objectType != 21) {
                box++;
            }
            int point = Arrays.asList(Arrays.stream(GameState.sequenceB).boxed().toArray()).indexOf(box);
            int[] at = SpriteList.get(box).location.clone();
            System.arraycopy(at, 0, p.location, 0, 2);
            Arrays.fill(p.velocity, 0);
            BattleWorld.updateUnits(0, 0);
            assertTrue(GameState.heldItems[0] >= 0 && GameState.heldItems[0] <= 6);
            assertNotEquals("the box is taken", 21, SpriteList.get(box).objectType);
            assertEquals(-1, GameState.sequenceB[point]);

            // key 5 uses the item held: 0 homing shot, 1 protection, 2 arrow, 3 slick, 4 missile,
            // 5 autopilot, 6 bumper
            int[] types = {18, 0, 20, 33, 19, 0, 0};
            for (int item = 0; item <= 6; item++) {
                GameState.heldItems[0] = item;
                int before = count(types[item]);
                BattleWorld.handleKey(0, 53);
                assertEquals(-1, GameState.heldItems[0]);
                if (types[item] != 0) {
                    assertEquals("item " + item, before + 1, count(types[item]));
                }
            }
            assertEquals(10000, GameState.extraB[0]);
            GameState.heldItems[0] = 1;
            BattleWorld.handleKey(0, 53);
            assertEquals(15000, GameState.hold[0]);

            // the protection (item 1) keeps a homing shot off for 15000 ms; the cup list stays as it is
            int[] cups = GameState.cupChoices.clone();
            GameObject other = SpriteList.get(1);
            int shotAtPlayer = BattleWorld.spawnProjectile(1, 2, 0, 0, p.location[0], p.location[1], p.location[2], 0, 0, 0);
            BattleWorld.spawnProjectile(1, 2, 1, 0, other.location[0], other.location[1], other.location[2], 0, 0, 0);
            BattleWorld.updateUnits(0, 0);
            assertEquals("hit", 1966, other.spin);
            assertNotEquals(1966, p.spin);
            assertEquals("passes the protected kart", 18, SpriteList.get(shotAtPlayer).objectType);
            assertEquals(14980, GameState.hold[0]);
            assertEquals(Arrays.toString(cups), Arrays.toString(GameState.cupChoices));

            // key 0 spends the full meter: a boost for 4000 ms, refilled over 250 ticks
            assertEquals(10000, GameState.boostMeters[0]);
            BattleWorld.handleKey(0, 48);
            assertEquals(0, GameState.boostMeters[0]);
            assertEquals(4000, GameState.boostTimers[0]);
            BattleWorld.updateUnits(0, 0);
            BattleWorld.handleKey(0, 48);
            assertEquals(3980, GameState.boostTimers[0]);
            assertEquals("not full: nothing spent", 40, GameState.boostMeters[0]);

            // the taken box comes back after 12000 ms (counted in steps of 500)
            for (int t = 0; t < 12500 / 20 && GameState.sequenceB[point] == -1; t++) {
                BattleWorld.updateUnits(0, 0);
            }
            assertNotEquals(-1, GameState.sequenceB[point]);
            assertEquals(21, SpriteList.get(GameState.sequenceB[point]).objectType);
            assertEquals(at[0], SpriteList.get(GameState.sequenceB[point]).location[0]);
        });
    }

    @Test
    public void aKartOffTheTrackOrOffTheMapIsPutBackOnTheTrack() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 5);
            countDown();
            // held on the grass inside the ring: blinks from 3000 ms, back on the track at 5000 ms
            GameObject k = SpriteList.get(1);
            int ticks = 0;
            while (k.location[2] < 8192) {
                assertTrue(++ticks <= 5000 / 20);
                k.location[0] = 8 * 8192;
                k.location[1] = 8 * 8192;
                Arrays.fill(k.velocity, 0);
                BattleWorld.updateUnits(0, 0);
                if (ticks == 3000 / 20 + 1) {
                    assertTrue(HudRenderer.slotActive[1]);
                }
            }
            assertEquals(5000 / 20, ticks);
            assertTrue(BattleWorld.isOnTerrain(k));
            assertEquals(57344, k.location[2]);
            for (ticks = 0; k.location[2] > 0; ticks++) {
                assertTrue("lands", ticks < 100);
                BattleWorld.updateUnits(0, 0);
            }

            // over the edge of the map: falls, then back on the track
            k = SpriteList.get(2);
            k.location[0] = -8192;
            k.location[1] = 8 * 8192;
            Arrays.fill(k.velocity, 0);
            for (ticks = 0; k.location[2] < 8192; ticks++) {
                assertTrue("put back", ticks < 100);
                BattleWorld.updateUnits(0, 0);
                assertTrue(k.location[2] <= 0 || k.location[2] > 8192);
            }
            assertTrue(BattleWorld.isOnTerrain(k));

            // a placed kart keeps its last point off the track up to date, so it falls from three
            // cells below the map and is walked back onto the map from there
            k = SpriteList.get(3);
            GameState.stillRacing[3] = false;
            k.location[0] = 8 * 8192;
            k.location[1] = 19 * 8192;
            for (ticks = 0; k.location[2] < 8192; ticks++) {
                assertTrue("put back", ticks < 100);
                BattleWorld.updateUnits(0, 0);
            }
            assertTrue(BattleWorld.isOnTerrain(k));
        });
    }

    @Test
    public void aKartDrivingIntoASlopeTurnsItsHeadingAlongTheGround() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 5);
            countDown();
            // the shipped track is flat: cell (3, 6) on the track rises along x (slope code 3)
            Field field = TileGrid.class.getDeclaredField("slopePlane");
            field.setAccessible(true);
            byte[] slopes = (byte[]) field.get(null);
            slopes[6 * 16 + 3] = 0x33;
            int x = 3 * 8192 + 4096, y = 6 * 8192 + 4096;
            int[] n = new int[3];
            TileGrid.sampleGradient(n, x, y);
            Utils.normalizeVec3(n);
            GameObject k = SpriteList.get(0);
            k.location[0] = x;
            k.location[1] = y;
            k.location[2] = TileGrid.interpolate(x, y);
            // moving into the slope, headed level
            for (int i = 0; i < 3; i++) {
                k.velocity[i] = -n[i] / 8;
            }
            k.facing[0] = 8192;
            k.facing[1] = 0;
            k.facing[2] = 0;
            BattleWorld.updateUnits(0, 0);
            slopes[6 * 16 + 3] = 0;
            assertTrue(Arrays.toString(k.facing), Math.abs(Utils.dotVec3(k.facing, n)) < 16);
        });
    }

    @Test
    public void aKartStandingStillIsPushedAlongTheLineFromTheKartThatHitsIt() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 5);
            java.lang.reflect.Method collide = BattleWorld.class.getDeclaredMethod("collideUnits", GameObject.class, GameObject.class,
                    int.class, int.class, boolean.class, boolean.class, boolean.class, boolean.class, int.class);
            collide.setAccessible(true);
            GameObject a = SpriteList.get(1), b = SpriteList.get(2);
            // first two karts running into each other head-on along y
            int[][] at = {{8 * 8192, 8 * 8192}, {8 * 8192, 9 * 8192}};
            int[][] moving = {{0, 500}, {0, -500}};
            for (int run = 0; run < 2; run++) {
                System.arraycopy(at[0], 0, a.location, 0, 2);
                System.arraycopy(at[1], 0, b.location, 0, 2);
                System.arraycopy(moving[0], 0, a.velocity, 0, 2);
                System.arraycopy(moving[1], 0, b.velocity, 0, 2);
                assertTrue((Integer) collide.invoke(null, a, b, 8192, 8192, false, false, true, true, 0) > 0);
                // then a standing kart hit from the side along x
                at = new int[][] {{8 * 8192, 8 * 8192}, {9 * 8192, 8 * 8192}};
                moving = new int[][] {{0, 0}, {-500, 0}};
            }
            assertTrue(a.velocity[0] < 0);
            assertEquals(0, a.velocity[1]);
            assertEquals(0, b.velocity[1]);
        });
    }

    @Test
    public void placingTheFieldBeforeAnyKartIsPlacedGivesEachATimeBehindTheOneAhead() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 5);
            countDown();
            for (int t = 0; t < 200; t++) {
                BattleWorld.updateUnits(0, 0);
            }
            GameState.promote();
            int[] times = new int[5];
            for (int i = 0; i < 4; i++) {
                assertFalse(GameState.stillRacing[i]);
                times[GameState.racePlaces[i]] = GameState.raceTimes[i];
            }
            for (int place = 2; place <= 4; place++) {
                assertTrue(times[place] >= times[place - 1] && times[1] >= 4000);
            }
        });
    }

    @Test
    public void eachAiKartChoosesFromItsOwnScores() throws Exception {
        Emulator.onGame(() -> {
            newRace(0, 5);
            countDown();
            for (int t = 0; t < 100; t++) {
                BattleWorld.updateUnits(0, 0);
            }
            Field ids = UnitBehavior.class.getDeclaredField("actionIds"), history = UnitBehavior.class.getDeclaredField("actionScores");
            Field random = GameEngine.class.getDeclaredField("random");
            ids.setAccessible(true);
            history.setAccessible(true);
            random.setAccessible(true);
            int[][] scores = (int[][]) history.get(null);
            int[][] saved = new int[4][];
            for (int i = 0; i < 4; i++) {
                saved[i] = scores[i].clone();
            }
            // kart 1 may follow a kart (item 5) and has kart 3 just ahead; karts 2 and 3 may not
            GameObject one = SpriteList.get(1), three = SpriteList.get(3);
            one.location[0] = three.location[0] = 3 * 8192 + 4096;
            one.location[1] = 6 * 8192;
            three.location[1] = one.location[1] - 128;
            one.facing[0] = 0;
            one.facing[1] = -8192;
            GameState.extraB[1] = 10000;
            GameState.extraB[2] = 0;
            GameState.extraB[3] = 0;
            GameState.heldItems[1] = 0;
            int[] cost = new int[2];
            for (int run = 0; run < 2; run++) {
                for (int i = 0; i < 4; i++) {
                    System.arraycopy(saved[i], 0, scores[i], 0, 4);
                }
                // the first time kart 1 is the last one chosen for
                GameState.kartSprites = run == 0 ? new byte[] {0, 2, 3, 1} : new byte[] {0, 1, 2, 3};
                UnitBehavior.chooseAction();
                assertNotEquals("kart 2 follows no one", 2, ((int[]) ids.get(null))[2]);
                random.set(null, new Random(1));
                UnitBehavior.rescoreItemUse(one);
                cost[run] = scores[1][3];
                // an item box taken: the history of action 3 from kart 1's own scores, in range
                assertTrue(cost[run] >= 0);
            }
            assertEquals(cost[0], cost[1]);
        });
    }

    @Test
    public void theHudsFontsComeByTheirSlot() {
        // font 3, bold large, and font 4, monospace small, are not font 1
        assertEquals(Renderer.getFontHeight(3), Renderer.getFont(3).textHeight());
        assertEquals(Renderer.getFontHeight(4), Renderer.getFont(4).textHeight());
    }

    @Test
    public void aUnitFlagIsReadByTheBitsAsked() {
        GameObject unit = new GameObject(0);
        unit.flags = 2;
        assertFalse(unit.isFlagSet(1));
        assertTrue(unit.isFlagSet(2));
    }

    /** Paints the race (BattleWorld.drawScene, stage 4's paint) into an image, target/shots/NAME.png. */
    static void draw(String name) throws Exception {
        Image image = Image.createImage(240, 320);
        Renderer.setGraphics(image.getGraphics(), 240, 320);
        BattleWorld.updateBoard();
        new File("target/shots").mkdirs();
        java.awt.Image awt = ((J2SEMutableImage) image).getImage();
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(awt, 0, 0, null);
        ImageIO.write(copy, "png", new File("target/shots/" + name + ".png"));
    }
}
