/*
 * Simulates a kart race in fixed steps of 20 time units over the shared SpriteList of game
 * objects. handleKey and handlePointer turn presses into boosts, item cycling and item use.
 * updateUnits then runs one step in a fixed order: waypoint following, per-type movement, wall and
 * pairwise contacts, then checkpoint, lap and timer bookkeeping. After that it updates the camera,
 * HUD and AI hooks and applies the steer and brake input. setupRace builds a round from the loaded
 * track and spawns four karts, placing pickup markers at the points loadSpawnPoints recorded. The
 * many static scratch vectors are shared between helpers, so a helper call may overwrite tmpDir or
 * tmpDirB that its caller set up, and none of these methods are reentrant.
 */
import javax.microedition.lcdui.Canvas;

public final class BattleWorld {

    /**
     * Simulation clock: setupRace sets it to 0 and each updateUnits call adds 20, so it is always
     * a multiple of 20; spawns, sparks, AI choices and cleanup key off tick % N.
     */
    public static int tick;
    public static int lapCount;
    /**
     * Eased camera target in world fixed-point units; updateBoard scrolls the view so this point
     * sits at the screen centre.
     */
    private static int[] cameraPos;
    private static int[] viewport;
    /**
     * Toggled by key 3 and set true by setupRace; while set, kart 0 gets forward throttle whenever
     * its spin is small.
     */
    private static boolean accelerating;
    /**
     * Text window built by Utils.createWindow from the current script line and the viewport
     * rectangle.
     */
    public static Object[] scriptWindow;
    /**
     * Pieces of the last script passed to splitScript, cut at each "###"; scriptIndex selects the
     * one loadScript shows.
     */
    public static String[] scriptLines;
    public static int scriptIndex;
    public static boolean cleared;
    /**
     * Receive one wall entry at a time from VertexBuffer.get during wall bounces in updateUnits.
     */
    private static final int[] tmpPoint = new int[2];
    private static final int[] tmpVec = new int[2];
    /**
     * Working copy of a unit's facing; spin or steering rotates it, and it is then written back to
     * facing.
     */
    private static int[] targetVec;

    /**
     * Scratch vectors for collideUnits; no other method reads them, but their contents persist
     * between calls.
     */
    private static int[] relVec;
    private static int[] alongB;
    private static int[] alongA;
    private static int[] resultVec;
    /**
     * tmpDir and tmpDirB are general scratch used by many methods here, including applyFriction,
     * applyThrust and clampSpeed, so any value a caller keeps in them is lost across those calls.
     */
    private static int[] tmpDir;
    private static int[] tmpDirB;
    private static int[] scaledA;
    private static int[] scaledB;
    private static int[] axisVec;
    private static int[] impulseA;
    private static int[] impulseB;
    /**
     * Camera lead point: velocity-based offset first, then the absolute point cameraPos eases
     * toward.
     */
    private static int[] offset;
    public static boolean tutorialShown;
    public static boolean needsRedraw;
    public static boolean pendingUpdate;
    /**
     * Up to 32 (x, y) points found by loadSpawnPoints; the first spawnCount are in use.
     */
    private static int[][] spawnPoints;
    public static int spawnCount;
    /**
     * Finishing order: unitOwner stores the list index of each finisher and unitState its race
     * time, both in the order the finishers cross the line.
     */
    private static byte[] unitOwner;
    private static int[] unitState;
    /**
     * Number of finishers recorded so far; the next finisher receives place unitIndex + 1.
     */
    public static int unitIndex;
    public static boolean finished;

    /**
     * Spawns a type-33 shield at (x, y, z) and returns its slot. updateUnits counts its spanY[1]
     * down by 20 per step and only then does contact set bonusCounters. It also counts spanY[0]
     * down by 20 and removes the object at 0. Pickup needs the kart to be less than 1638 above
     * ground.
     */
    public static int spawnShield(int x, int y, int z, int unit) {
        GameObject obj = SpriteList.spawn(33, 0);
        obj.setSpanY(8000, 400);
        int[] pos = obj.location;
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
        obj.heightRange = 1638;
        return obj.slotIndex;
    }

    /**
     * True for a kart (type 17) whose 3D speed is at least 245; inRange treats anything closer to
     * zero as stopped.
     */
    public static boolean isFlying(GameObject sprite) {
        return sprite.objectType == 17 && !inRange(Utils.lengthVec3(sprite.velocity), 0);
    }

    public static void removeEffects() {
        // Walks from the highest index down, so removing entry i only disturbs entries already
        // visited.
        for (int i = SpriteList.count; --i >= 0; ) {
            if (SpriteList.get(i).objectType == 48) {
                SpriteList.remove(i);
            }
        }
    }

    /**
     * Only state 0, taken as a press, does anything. Each branch returns, so one call performs at
     * most one action. Checks run in order: accelerate toggle (3), boost (0), item cycling (7 and
     * 1), item use (5) and leaving the race (star).
     */
    public static void handleKey(int state, int key) {
        GameObject p = SpriteList.get(0);
        if (state != 0) {
            return;
        }

        if (GameEngine.isReady() && key == Canvas.KEY_NUM3) {
            accelerating = !accelerating;
            return;
        }

        // Boost needs a full meter, exactly 10000, which updateUnits reaches by adding 40 per
        // step; startBoost(0) is expected to spend it.
        if (key == Canvas.KEY_NUM0 && GameState.boostMeters[0] == 10000 && canSelect(p)) {
            GameEngine.playCue(12, true);
            GameState.startBoost(0);
            return;
        }

        if (GameEngine.isReady() && key == Canvas.KEY_NUM7) {
            GameState.heldItems[0]++;
            // heldItems[0] cycles through 0 to 6 in both directions.
            if (GameState.heldItems[0] > 6) {
                GameState.heldItems[0] = 0;
            }
            return;
        }

        // Key 1 steps the held item backwards, wrapping from 0 to 6, the mirror of key 7.
        if (GameEngine.isReady() && key == Canvas.KEY_NUM1) {
            GameState.heldItems[0]--;
            if (GameState.heldItems[0] < 0) {
                GameState.heldItems[0] = 6;
            }
            return;
        }

        if (key == Canvas.KEY_NUM5) {
            if (canSelect(p)) {
                selectUnit();
            }
            return;
        }

        // The star key only works in stage 4 outside the countdown. It then runs the same advance,
        // result caption and queue(14) sequence that a finish triggers.
        if (GameEngine.isReady() && key == Canvas.KEY_STAR) {
            int mode = Progress.getStage(0);
            if (mode == 4 && !HudRenderer.countingDown) {
                GameState.advance(true);
                HudRenderer.startResultCaption();
                GameEngine.clearQueued();
                GameEngine.queue(14);
            }
        }
    }

    /**
     * Boost and items are allowed only while kart 0's race is on, it is not over a terrain-code-3
     * cell, and it is either below height 16384 or touching the ground.
     */
    private static boolean canSelect(GameObject p) {
        int[] pos = p.location;
        return GameState.stillRacing[p.slotIndex]
                && TileGrid.getTerrainAt(pos[0], pos[1]) != 3
                && (p.location[2] < 16384 || !isAboveGround(p));
    }

    /**
     * Uses the held item on kart 0. Item 5 also shows status icon 8 with a timer of 10000, which
     * drains 20 per step, so the icon lasts 500 steps. Any other item clears the icon.
     */
    private static void selectUnit() {
        int choice = GameState.heldItems[0];
        GameObject hero = SpriteList.get(0);
        GameState.useItem(hero, choice);
        GameEngine.playCue(13, true);
        if (choice == 5) {
            GameState.statusIcons[0] = 8;
            GameState.statusTimers[0] = 10000;
        } else {
            GameState.statusIcons[0] = -1;
            GameState.statusTimers[0] = 0;
        }
    }

    /**
     * Only state 0 counts as a touch. Two HUD areas share the rows statusPos[1] to statusPos[1] +
     * 35. The boost area runs from statusPos[0] + toIntFixed(199836) to statusPos[0] + 61, and the
     * item area from statusPos[0] up to that same split. A touch exactly on the split column falls
     * in both, and the boost test runs first.
     */
    public static void handlePointer(int state, int x, int y) {
        boolean down = state == 0;
        if (!down) {
            return;
        }

        if (GameState.boostMeters[0] == 10000
                && y >= HudRenderer.statusPos[1]
                && x <= HudRenderer.statusPos[0] + 61
                && y <= HudRenderer.statusPos[1] + 35
                && x >= HudRenderer.statusPos[0] + Utils.toIntFixed(199836)
                && canSelect(SpriteList.get(0))) {
            GameEngine.playCue(12, true);
            GameState.startBoost(0);
            return;
        }

        if (x >= HudRenderer.statusPos[0]
                && y >= HudRenderer.statusPos[1]
                && y <= HudRenderer.statusPos[1] + 35
                && x <= HudRenderer.statusPos[0] + Utils.toIntFixed(199836)
                && canSelect(SpriteList.get(0))) {
            selectUnit();
        }
    }

    /**
     * One simulation step: steer's sign picks the turn direction for kart 0 and brake == 1 sets
     * its pedal to brake. The four list passes must run in order. Movement uses the old positions,
     * contacts use the moved ones, and checkpoints see the post-contact positions. Timers then
     * drain before tick advances.
     */
    public static void updateUnits(int steer, int brake) {
        // advance each moving object to its next waypoint once it gets close enough
        for (int i = SpriteList.count; --i >= 0; ) {
            // Karts and projectiles always follow waypoints; missiles and arrows do so only once
            // spanY[1] has counted down to 0.
            GameObject target = SpriteList.get(i);
            int type = target.objectType;
            boolean autoMove = (type == 17 || type == 18 || (type == 19 && isIdle(target))
                    || (type == 20 && isStalled(target)));
            if (!autoMove) {
                continue;
            }
            // Kart 0 only follows waypoints while extraA[0] > 0, the state in which approachTarget
            // drives it.
            if (type == 17 && i == 0 && GameState.extraA[i] <= 0) {
                continue;
            }

            // spanY[0] is the waypoint index the object is heading for.
            int waypoint = target.spanY[0];
            int[] pos = target.location;
            // Up to three waypoint candidates are tried. The first one within 34406 of the unit
            // becomes the next target, and the index wraps to 0 past TileGrid.waypointCount.
            for (int j = 0; j <= 2; j++) {
                // waypoint is not reset between passes, so the inner steps add up. The candidates
                // tested are the current waypoint, one step on, then three steps on.
                int r = j;
                while (--r >= 0) {
                    waypoint = GameState.nextWaypoint(waypoint);
                }

                if (Geometry.isWithin(pos[0], pos[1], TileGrid.waypointCoords[waypoint][0], TileGrid.waypointCoords[waypoint][1], 34406)) {
                    waypoint++;
                    if (waypoint >= TileGrid.waypointCount) {
                        waypoint = 0;
                    }
                    target.spanY[0] = waypoint;
                    // Missiles and arrows store a stop waypoint in spanX[0] and are removed on
                    // reaching it. Removal does not disturb the lower indices this loop still has
                    // to visit.
                    if ((type == 19 || type == 20) && target.spanX[0] == waypoint) {
                        SpriteList.remove(i);
                    }
                    break;
                }
            }
        }

        for (int i = SpriteList.count; --i >= 0; ) {
            GameObject target = SpriteList.get(i);
            // Entries with slot -1 are skipped in every later pass.
            if (target.slotIndex == -1) {
                continue;
            }

            int type = target.objectType;
            int[] pos = target.location;
            int[] velocity = target.velocity;
            if (type == 17) {
                int idx = target.slotIndex;
                int bobHalfPeriod = Integer.MAX_VALUE;
                int v = Utils.lengthVec2(target.velocity);
                if (v != 0) {
                    // 163840 is 20 × 8192, so a faster unit gets a shorter bob period.
                    bobHalfPeriod = Utils.toIntFixed(Utils.divFixed(163840, v));
                    // A speed so large that the division truncates to 0 is treated like standing
                    // still, so the modulo below never divides by zero.
                    if (bobHalfPeriod == 0) {
                        bobHalfPeriod = Integer.MAX_VALUE;
                    }
                }

                int[] facing = target.facing;
                // Taken before the kart moves. Over code-3 cells the kart is not snapped to the
                // ground, always feels gravity, and is respawned once it sinks below -24576.
                boolean wasOnTerrain = TileGrid.getTerrainAt(pos[0], pos[1]) == 3;
                // The bob period is 2·bobHalfPeriod ticks. When v is 0, bobHalfPeriod stays
                // Integer.MAX_VALUE, and << 1 turns it into -2. Since tick is always a multiple of
                // 20, tick % -2 is 0 and bobOffsets[idx] holds at 1.
                if ((tick % (bobHalfPeriod << 1)) < bobHalfPeriod) {
                    // bobOffsets toggles between 1 and 0 each bobHalfPeriod ticks. For example,
                    // with bobHalfPeriod 40, ticks 0 to 20 give 1 and ticks 40 to 60 give 0.
                    GameState.bobOffsets[idx] = 1;
                } else {
                    GameState.bobOffsets[idx] = 0;
                }

                // Measured before the move, so the slope correction below runs only for a kart
                // that was already moving.
                int speedBefore = Utils.lengthVec3(velocity);
                Utils.addVec3Int(pos, velocity);
                // An AI kart moving onto a code-3 cell this step shows status 1.
                if (!wasOnTerrain && TileGrid.getTerrainAt(pos[0], pos[1]) == 3 && idx != 0) {
                    GameState.showStatus(idx, 1);
                }

                // laneScores still holds last step's value here, so 0 means the kart was on a
                // listed track code or not racing. If the kart is now off those codes, its current
                // point is stored in pairGrid as the place respawnUnit returns it to, and kart 0
                // hears cue 10.
                if (GameState.laneScores[idx] == 0 && !isOnTerrain(target)) {
                    GameState.pairGrid[idx][0] = pos[0];
                    GameState.pairGrid[idx][1] = pos[1];
                    if (idx == 0) {
                        GameEngine.playCue(10, true);
                    }
                }

                // Karts below ground level are lifted onto it, except over code-3 cells, where
                // they may fall.
                int cellHeight = TileGrid.interpolate(pos[0], pos[1]);
                boolean airborne = wasOnTerrain && pos[2] < cellHeight - 2457;
                if (pos[2] < cellHeight && !wasOnTerrain && !airborne) {
                    pos[2] = cellHeight;
                }

                // Flag bit 1 marks a kart in the air. An AI kart shows status 0 only on the step
                // it leaves the ground, because the flag is still clear then.
                if (isAboveGround(target)) {
                    if (idx != 0 && !target.isFlagSet(1)) {
                        GameState.showStatus(idx, 0);
                    }
                    target.flags |= 1;
                } else {
                    target.flags &= ~1;
                }

                // The gradient and facing are normalized only on the ground. stepFlags gets 0, 2
                // or 1 as the facing's z is above 819, below -819 or between them.
                TileGrid.sampleGradient(tmpDirB, pos[0], pos[1]);
                if (!target.isFlagSet(1)) {
                    Utils.normalizeVec3(tmpDirB);
                    Utils.normalizeVec3(facing);
                    if (facing[2] > 819) {
                        GameState.stepFlags[idx] = 0;
                    } else if (facing[2] < -819) {
                        GameState.stepFlags[idx] = 2;
                    } else {
                        GameState.stepFlags[idx] = 1;
                    }

                    if (speedBefore != 0 && !wasOnTerrain) {
                        GameState.pairA[idx][0] = pos[0];
                        GameState.pairA[idx][1] = pos[1];
                        GameState.pairB[idx][0] = facing[0];
                        GameState.pairB[idx][1] = facing[1];
                        // When the velocity points against the sampled gradient (dot < 0), that
                        // component is removed from velocity. The same gradient component is
                        // removed from facing, using facing's own dot.
                        int dot = Utils.dotVec3(velocity, tmpDirB);
                        int facingDot = Utils.dotVec3(facing, tmpDirB);
                        if (dot < 0) {
                            Utils.scaleIntoVec3(tmpDir, tmpDirB, dot);
                            Utils.subVec3Int(velocity, tmpDir);
                            Utils.scaleIntoVec3(tmpDir, tmpDirB, facingDot);
                            Utils.subVec3Int(facing, tmpDir);
                        }
                    }
                }

                // Gravity strength comes from the track group's table value 0 and is subtracted
                // from z velocity each step.
                int cellResist = UnitTables.getGroupValue(GameState.trackGroup, 0);
                int gravity = cellResist * 20 / 20;
                if (wasOnTerrain) {
                    velocity[2] -= gravity;
                    if (pos[2] < -24576) {
                        HudRenderer.deactivateSlot(idx);
                        respawnUnit(target);
                    }
                } else if (!HudRenderer.countingDown || GameState.stillRacing[idx]) {
                    velocity[2] -= gravity;
                }

                targetVec[0] = target.facing[0];
                targetVec[1] = target.facing[1];
                targetVec[2] = target.facing[2];
                if (!target.isFlagSet(1)) {
                    // Side slip is damped with factor 1120 while a shield bonus runs, otherwise
                    // with the tile's friction for the track group.
                    applyFriction(target, GameState.bonusCounters[target.slotIndex] > 0
                            ? 1120 : TileGrid.getFriction(GameState.trackGroup, target.location[0], target.location[1]));
                    // Finished karts, and karts sinking more than 2457 below ground over code-3
                    // cells, have their pedal forced to brake.
                    if (!GameState.stillRacing[idx] || (wasOnTerrain && airborne)) {
                        GameState.pedalStates[idx] = 1;
                    }

                    boolean bonus = GameState.extraA[idx] > 0 || GameState.boostTimers[idx] > 0;
                    // Base thrust is 47 with a power or boost active and 24 otherwise, scaled by
                    // the speed class table shifted left by 5 through mulFixed (8192 is 1.0). For
                    // example, a table value of 256 gives 8192 and leaves 24 unchanged.
                    int step = bonus ? 47 : 24;
                    int thrust = Utils.mulFixed(step, UnitBehavior.thrustScales[GameState.speedClass] << 5);
                    if (GameState.bonusCounters[idx] > 0) {
                        // Thrust is blended by the shield counter: half of it plus thrust × (1000
                        // − counter) / 2000. A counter of 500 turns 24 into 12 + 6 = 18; at 1000
                        // only half remains.
                        thrust = (thrust >> 1) + (thrust * (1000 - GameState.bonusCounters[idx]) / 2000);
                    }

                    if (idx != 0) {
                        int unitScore = GameState.rankScores[idx];
                        // The factor is rankScore + 2457 over 8192, so an AI kart scoring 8192
                        // gets about 1.3 times the thrust and one scoring 0 about 0.3 times.
                        thrust = Utils.mulFixed(thrust, 10649 - (8192 - unitScore));
                    }

                    // The speed limit is applied before the throttle, so the thrust added this
                    // step is not limited until the next step.
                    if (GameState.bonusCounters[idx] < 1000) {
                        clampSpeed(target, TileGrid.getSpeedCap(GameState.trackGroup, pos[0], pos[1]));
                        applyThrottle(target, GameState.pedalStates[idx], thrust, 20);
                    }

                    if (!HudRenderer.countingDown || GameState.stillRacing[idx]) {
                        // Where getCornerPoint reports a point, velocity gains 49/8192 of the
                        // point direction times its alignment with the facing, only when that
                        // alignment is positive. Kart 0 hears cue 14 even when no push is added.
                        if (TileGrid.getCornerPoint(tmpDir, pos[0], pos[1])) {
                            Utils.normalizeFixed(tmpDir);
                            Utils.normalizeFixed(facing);
                            int c = Utils.dotVec2(tmpDir, facing);
                            int cVal = Utils.mulFixed(c, 49);
                            if (cVal > 0) {
                                Utils.scaleVec2Fixed(tmpDir, cVal);
                                Utils.addVec2(velocity, tmpDir);
                            }

                            if (target.slotIndex == 0) {
                                GameEngine.playCue(14, true);
                            }
                        }
                    }
                }

                // boostTimers drains 20 per step; isRecharging reports whether it is still above
                // 0.
                if (GameState.boostTimers[idx] > 0) {
                    GameState.boostTimers[idx] -= 20;
                }

                if (GameState.boostMeters[idx] < 10000 && GameState.stillRacing[idx]) {
                    // This step adds 40 per update, so a racing unit reaches the 10000 cap after
                    // 250 updates. handleKey and handlePointer act only once the player's boost meter is
                    // at the cap.
                    GameState.boostMeters[idx] += 40;
                    if (GameState.boostMeters[idx] >= 10000) {
                        GameState.boostMeters[idx] = 10000;
                        if (idx == 0) {
                            GameEngine.playCue(9, true);
                            GameState.showStatus(idx, 3);
                        } else {
                            // An AI kart whose meter just filled re-rates its item use.
                            UnitBehavior.rescoreItemUse(target);
                        }
                    }
                }

                // Spin rotates the facing and then decays by 7840/8192 per step; a spin of 1966
                // becomes about 1881, and it snaps to 0 after roughly 47 steps once under 245.
                if (inRange(target.spin, 0)) {
                    target.spin = 0;
                } else {
                    Utils.rotateVec2(targetVec, target.spin);
                    Utils.normalizeFixed(targetVec);
                    target.facing[0] = targetVec[0];
                    target.facing[1] = targetVec[1];
                    target.facing[2] = targetVec[2];
                    target.spin = Utils.mulFixed(7840, target.spin);
                }

                // With extraA active any kart, including kart 0, is steered by approachTarget;
                // otherwise only AI karts get their behaviour update.
                if (GameState.extraA[idx] > 0) {
                    UnitBehavior.approachTarget(target);
                } else if (idx != 0) {
                    UnitBehavior.updateUnit(target);
                }

            } else if (type == 18) {
                // Projectile: full 3D move, heavy side damping, forward drag, constant forward
                // throttle of 90, then homing via steerTowardTarget.
                Utils.addVec3Int(pos, velocity);
                applyFriction(target, 4800);
                clampSpeed(target, 1600);
                applyThrottle(target, -1, 90, 0);

                targetVec[0] = target.facing[0];
                targetVec[1] = target.facing[1];
                targetVec[2] = target.facing[2];
                UnitBehavior.steerTowardTarget(target);
            } else if (type == 33) {
                // A shield counts spanY[1] down until it turns active.
                if (!isExpired(target)) {
                    target.spanY[1] -= 20;
                }
            } else if (type == 19) {
                // Missile: once armed it moves in 2D on the ground surface with throttle 65 and
                // homes in. Every 500 ticks it drops a type-35 object with id 277 to 280 unless
                // over a code-3 cell.
                if (isIdle(target)) {
                    Utils.addVec2(pos, velocity);
                    pos[2] = TileGrid.interpolate(pos[0], pos[1]);
                    applyFriction(target, 4800);
                    clampSpeed(target, 1600);
                    applyThrottle(target, -1, 65, 0);

                    targetVec[0] = target.facing[0];
                    targetVec[1] = target.facing[1];
                    targetVec[2] = target.facing[2];
                    UnitBehavior.approachTarget(target);
                    if ((tick % 500) == 0 && TileGrid.getTerrainAt(pos[0], pos[1]) != 3) {
                        int dropId = 277 + GameEngine.randomInt(4);
                        GameObject drop = SpriteList.spawn(35, dropId);
                        drop.location[0] = pos[0];
                        drop.location[1] = pos[1];
                        drop.location[2] = pos[2];
                    }
                } else {
                    target.spanY[1] -= 20;
                }
            } else if (type == 20) {
                // Arrow: moves like a missile with throttle 8 and homes only during the first 2000
                // of every 3000 ticks, two thirds of the time.
                if (isStalled(target)) {
                    Utils.addVec2(pos, velocity);
                    pos[2] = TileGrid.interpolate(pos[0], pos[1]);
                    applyFriction(target, 4800);
                    clampSpeed(target, 1600);
                    applyThrottle(target, -1, 8, 0);

                    targetVec[0] = target.facing[0];
                    targetVec[1] = target.facing[1];
                    targetVec[2] = target.facing[2];
                    if ((tick % 3000) < 2000) {
                        UnitBehavior.approachTarget(target);
                    }
                } else {
                    target.spanY[1] -= 20;
                }
            } else if (type == 24) {
                // Types 24 and 26 drift by their velocity, which shrinks to 7360/8192, about 0.9,
                // each step.
                Utils.addVec2(pos, velocity);
                Utils.scaleVec2Fixed(velocity, 7360);
            } else if (type == 26) {
                Utils.addVec2(pos, velocity);
                Utils.scaleVec2Fixed(velocity, 7360);
            } else if (type == 48) {
                // Glyph spring: velocity gains spin × distance to the target (spanX[0], spanX[1]),
                // only its whole part via toIntFixed moves the glyph, and then it is halved
                // roughly by 4000/8192.
                int toX = target.spanX[0];
                int toY = target.spanX[1];
                int power = target.spin;
                int dx = toX - pos[0];
                int dy = toY - pos[1];
                velocity[0] += power * dx;
                velocity[1] += power * dy;

                pos[0] += Utils.toIntFixed(velocity[0]);
                pos[1] += Utils.toIntFixed(velocity[1]);

                velocity[0] = Utils.mulFixed(4000, velocity[0]);
                velocity[1] = Utils.mulFixed(4000, velocity[1]);
            }
        }

        for (int i = SpriteList.count; --i >= 0; ) {
            GameObject unit = SpriteList.get(i);
            if (unit.slotIndex == -1) {
                continue;
            }
            int type = unit.objectType;
            if (type != 17) {
                continue;
            }
            // VertexBuffer is refilled with the walls near this kart before each wall check, so
            // entries from the previous kart do not carry over.
            VertexBuffer.reset();
            TileGrid.updateNeighbors(GameState.trackGroup, unit);

            // bounce off nearby walls
            int wall = VertexBuffer.size();
            // For each wall whose normal opposes the velocity, velocity loses twice 6400/8192 of
            // that dot along the normal. The magnitude |mul >> 1| then picks kart 0's cue: above
            // 491 plays cue 6 and pauses, above 163 plays cue 7.
            while (--wall >= 0) {
                VertexBuffer.get(wall, tmpPoint, tmpVec);
                int dot = Utils.dotVec2(unit.velocity, tmpVec);
                if (dot < 0) {
                    Utils.normalizeFixed(tmpVec);
                    dot = Utils.mulFixed(dot, 6400);
                    int mul = dot << 1;
                    Utils.scaleVec2Fixed(tmpVec, mul);
                    Utils.subVec2(unit.velocity, tmpVec);
                    mul = Utils.absValue(mul >> 1);
                    if (unit.slotIndex == 0) {
                        if (mul > 491) {
                            GameEngine.playCue(6, true);
                            GameEngine.pause();
                        } else if (mul > 163) {
                            GameEngine.playCue(7, true);
                        }
                    }
                }
            }

            int[] unitPos = unit.location;
            // Only objects after i are paired with kart i, so each kart pair is handled once;
            // non-kart objects are handled here too.
            for (int j = i + 1; j < SpriteList.count; j++) {
                GameObject o = SpriteList.get(j);
                if (o.slotIndex == -1) {
                    continue;
                }
                int oType = o.objectType;
                if (oType != 17) {
                    if (oType == 21) {
                        int[] otherPos = o.location;
                        // A type-21 marker within 8355 is collected: a beam effect rises from it,
                        // the kart gets a random item, the marker is removed, and markFree(j)
                        // runs. An AI kart then re-rates item use and shows status 0.
                        if (Geometry.isWithin(unitPos[0], unitPos[1], otherPos[0], otherPos[1], 8355)) {
                            // Pickups only count while the unit is less than o.heightRange above the
                            // ground, so a jump passes over them.
                            int aboveGround = unitPos[2] - TileGrid.interpolate(unitPos[0], unitPos[1]);
                            if (aboveGround < o.heightRange) {
                                if (i == 0) {
                                    GameEngine.playCue(8, true);
                                }
                                spawnBeam(10, otherPos[0], otherPos[1] - 8192, 0, 0, -8192, 0, 0, -2867, 0);
                                GameState.heldItems[i] = GameState.pickItem();
                                SpriteList.remove(j);
                                GameState.markFree(j);
                                if (i > 0) {
                                    UnitBehavior.rescoreItemUse(unit);
                                    GameState.showStatus(i, 0);
                                }
                            }
                        }
                        continue;
                    }
                    if (oType == 18) {
                        int cType = o.subtype;
                        // spanY[1] holds the idx given to spawnProjectile, and that unit is never
                        // hit. A unit is also immune while its hold entry is above 0.
                        if (cType == 1 && o.spanY[1] != i && GameState.hold[i] <= 0) {
                            // A hit projectile sets spin 1966 and an upward z velocity of 327,
                            // then disappears.
                            int[] otherPos = o.location;
                            if (Geometry.isWithin(unitPos[0], unitPos[1], otherPos[0], otherPos[1], 11632)) {
                                if (GameState.hold[i] <= 0) {
                                    unit.spin = 1966;
                                    unit.velocity[2] = 327;
                                    if (i == 0) {
                                        GameEngine.playCue(11, true);
                                    }
                                }
                                SpriteList.remove(j);
                            }
                        }
                        continue;
                    } else if (oType == 19 && isIdle(o)) {
                        // The height test uses the kart's height above ground. The missile is
                        // treated as the second body with speed 8192, the kart gets 16384, and noA
                        // gives the kart a random spin.
                        if (Utils.absValue(unitPos[2] - TileGrid.interpolate(unitPos[0], unitPos[1])) < o.heightRange) {
                            int impulse = collideUnits(unit, o, 16384, 8192, true, false, false, false, 7600);
                            if (impulse > 0 && i == 0) {
                                GameEngine.playCue(11, true);
                            }
                        }
                        continue;
                    } else if (oType == 20 && isStalled(o)) {
                        int[] otherPos = o.location;
                        // Inside 13271 of an arrow, tmpDir becomes a unit vector sideways to the
                        // line between them and tmpDirB a unit vector from kart toward arrow.
                        int distance = Utils.lengthVec2(Geometry.deltaVec(unitPos[0], unitPos[1], otherPos[0], otherPos[1]));
                        if (distance < 13271) {
                            int aboveGround = unitPos[2] - TileGrid.interpolate(unitPos[0], unitPos[1]);
                            if (aboveGround < o.heightRange) {
                                tmpDir[0] = unitPos[0] - otherPos[0];
                                tmpDir[1] = unitPos[1] - otherPos[1];
                                tmpDirB[0] = -tmpDir[0];
                                tmpDirB[1] = -tmpDir[1];
                                Utils.normalizeFixed(tmpDir);
                                Utils.perpVec2(tmpDir);
                                Utils.normalizeFixed(tmpDirB);

                                // The sideways push only applies while the unit is below 8192. The
                                // lift is 11468/8192 of getGroupValue(trackGroup, 0).
                                if (unitPos[2] < 8192) {
                                    // The sideways push is (8192 − distance) × 26 / 8192; at
                                    // distance 4096 that is 13. Past 8192 the sign flips. A
                                    // further 16 is added toward the arrow, and spin is set to
                                    // 1638.
                                    int delta = Utils.mulFixed(8192 - distance, 26);
                                    Utils.scaleVec2Fixed(tmpDir, delta);
                                    int[] velocity = unit.velocity;
                                    velocity[0] += tmpDir[0] + Utils.mulFixed(tmpDirB[0], 16);
                                    velocity[1] += tmpDir[1] + Utils.mulFixed(tmpDirB[1], 16);

                                    velocity[2] += Utils.mulFixed(11468, UnitTables.getGroupValue(GameState.trackGroup, 0));
                                    unit.spin = 1638;
                                }
                            }
                        }
                        continue;
                    } else if (oType == 33) {
                        // Only an armed shield (spanY[1] ≤ 0) grants the bonus, and only to a kart
                        // within 10813 and less than 1638 above ground.
                        if (isExpired(o)) {
                            int[] otherPos = o.location;

                            if (Geometry.isWithinStrict(unitPos[0], unitPos[1], otherPos[0], otherPos[1], 10813)) {
                                int aboveGround = unitPos[2] - TileGrid.interpolate(unitPos[0], unitPos[1]);
                                if (aboveGround < o.heightRange) {
                                    GameState.bonusCounters[i] = 1000;
                                }
                            }

                        }
                        continue;
                    }
                    continue;
                }

                // Collision weights default to 8192, 1.0. A kart with extraB takes 2457 and pushes
                // the other with 16384. If both have extraB, j's settings win, giving i 16384 and
                // j 2457. extraA then forces its own side to 2457.
                int speedA = 8192;
                int speedB = 8192;
                int[] otherPos = o.location;
                // Units whose heights differ by at least unit.heightRange pass over each other.
                if (Utils.absValue(unitPos[2] - otherPos[2]) >= unit.heightRange) {
                    continue;
                }
                boolean oBonus = false;
                boolean iBonus = false;
                if (GameState.extraB[i] > 0) {
                    iBonus = true;
                    speedA = 2457;
                    speedB = 16384;
                }

                if (GameState.extraB[j] > 0) {
                    oBonus = true;
                    speedB = 2457;
                    speedA = 16384;
                }

                if (GameState.extraA[i] > 0) {
                    speedA = 2457;
                }

                if (GameState.extraA[j] > 0) {
                    speedB = 2457;
                }

                // oBonus and iBonus make that side use the fixed radius 9830. The returned impulse
                // is graded like wall hits, with 491 and 163 as the thresholds.
                int impulse = collideUnits(unit, o, speedA, speedB, false, false, oBonus, iBonus, 7600);
                if (impulse > 491) {
                    if (i != 0) {
                        GameState.showStatus(i, 1);
                    }

                    if (j != 0) {
                        GameState.showStatus(j, 1);
                    }

                    if (i == 0 || j == 0) {
                        GameEngine.playCue(6, true);
                        GameEngine.pause();
                    }
                } else if (impulse > 163) {
                    if (i != 0) {
                        GameState.showStatus(i, 1);
                    }

                    if (j != 0) {
                        GameState.showStatus(j, 1);
                    }

                    if (i == 0 || j == 0) {
                        GameEngine.playCue(7, true);
                    }
                }
            }
        }

        for (int i = SpriteList.count; --i >= 0; ) {
            GameObject target = SpriteList.get(i);
            if (target.objectType != 17) {
                continue;
            }
            int[] unitPos = SpriteList.get(i).location;

            // check whether the unit crossed the next checkpoint segment
            for (int j = 0; j < TileGrid.checkpointCount; j++) {
                // Only the segment right after the last one crossed is tested. lastCheckpoints of -1
                // means segment 0, the finish line, is next.
                if (GameState.lastCheckpoints[i] == j - 1) {
                    // Bounding tests apply only on an axis where the segment spans more than 4915,
                    // so a narrow segment does not reject a kart that is slightly off its range.
                    int[][] seg = TileGrid.checkpointLines[j];
                    int x0 = seg[0][0];
                    int x1 = seg[1][0];
                    if (Utils.absValue(x1 - x0) > 4915) {
                        if (unitPos[0] < Utils.minValue(x0, x1) || unitPos[0] > Utils.maxValue(x0, x1)) {
                            continue;
                        }
                    }
                    int y0 = seg[0][1];
                    int y1 = seg[1][1];
                    if (Utils.absValue(y1 - y0) > 4915) {
                        if (unitPos[1] < Utils.minValue(y0, y1) || unitPos[1] > Utils.maxValue(y0, y1)) {
                            continue;
                        }
                    }
                    int dist2 = 0;
                    // For a near-vertical segment (x span under 1638) the squared horizontal
                    // distance is used. Otherwise it is the squared distance to the line y =
                    // grad·x + c, computed as (grad·x − y + c)² / (grad² + 1) in fixed point.
                    if (Utils.absValue(x1 - x0) < 1638) {
                        dist2 = Utils.absValue(unitPos[0] - x0);
                        dist2 = Utils.mulFixed(dist2, dist2);
                    } else {
                        int grad = Utils.divFixed(y1 - y0, x1 - x0);
                        int splitDist2 = Utils.absValue(Utils.mulFixed(grad, unitPos[0]) - unitPos[1] + y0
                                - Utils.mulFixed(grad, x0));
                        splitDist2 = Utils.mulFixed(splitDist2, splitDist2);
                        dist2 = Utils.divFixed(splitDist2, Utils.mulFixed(grad, grad) + 8192);
                    }

                    boolean crossed = false;
                    // A segment counts as crossed within 1802 of its line or of either endpoint.
                    if (dist2 < Utils.mulFixed(1802, 1802)) {
                        crossed = true;
                    } else if (Geometry.isWithinStrict(seg[0][0], seg[0][1], unitPos[0], unitPos[1], 1802)) {
                        crossed = true;
                    } else if (Geometry.isWithinStrict(seg[1][0], seg[1][1], unitPos[0], unitPos[1], 1802)) {
                        crossed = true;
                    }

                    if (crossed) {
                        if (j == 0) {
                            GameState.lapsDone[i]++;
                            // At j == 0 the previous target was always -1. The race ends on the
                            // lap where lapsDone reaches GameState.lapCount().
                            if (GameState.lastCheckpoints[i] == -1 && GameState.lapsDone[i] == GameState.lapCount()) {
                                GameState.stillRacing[i] = false;
                                int score = GameState.raceTimes[i];
                                // unitOwner and unitState hold four entries, so unitIndex must be
                                // back at 0 before a round. A fifth finisher would index out of
                                // range. racePlaces becomes the 1-based finishing place.
                                unitOwner[unitIndex] = (byte) i;
                                // racePlaces[i] is the finishing place. For example, the second
                                // kart to cross the line sees unitIndex go from 1 to 2 and gets
                                // place 2.
                                unitState[unitIndex] = score;
                                unitIndex++;
                                GameState.racePlaces[i] = (byte) unitIndex;
                                // In phase 4 the place is filed in cup column GameState.column.
                                // When kart 0 finishes, karts 1 to 3 also get their current
                                // racePlaces filed, finished or not.
                                if (GameState.phase == 4) {
                                    GameState.cupPlaces[i][GameState.column] = GameState.racePlaces[i];
                                    if (i == 0) {
                                        for (int k = 1; k < 4; k++) {
                                            GameState.cupPlaces[k][GameState.column] = GameState.racePlaces[k];
                                        }
                                    }
                                } else if (GameState.phase == 3 && i == 0) {
                                    // In phase 3 kart 0's place is kept as the best for this track
                                    // slot when it is lower than the stored one or the slot holds
                                    // 0, meaning empty.
                                    int cIdx = GameState.trackId % 4;
                                    int scoreVal = GameState.bestPlaces[GameState.trackGroup][cIdx];
                                    byte gameLvl = GameState.racePlaces[i];
                                    if (gameLvl < scoreVal || (scoreVal == 0)) {
                                        if (gameLvl != 0) {
                                            GameState.bestPlaces[GameState.trackGroup][cIdx] = gameLvl;
                                        }
                                    }
                                }

                                // Only kart 0 finishing ends the round for the game flow: results,
                                // best times, cup step, promotion, saving and queueing 14.
                                if (i == 0) {
                                    if (GameState.phase == 5) {
                                        GameState.results[GameState.index] = GameState.raceTimes[0];
                                    }

                                    HudRenderer.startResultCaption();
                                    GameState.moving = true;
                                    if (GameState.phase == 3
                                            && (GameState.raceTimes[0] < GameState.bestTimes[GameState.trackGroup][GameState.trackId % 4]
                                            || GameState.bestTimes[GameState.trackGroup][GameState.trackId % 4] == 0)) {
                                        GameState.bestTimes[GameState.trackGroup][GameState.trackId % 4] = GameState.raceTimes[0];
                                    }

                                    if (GameState.phase == 4) {
                                        GameState.step++;
                                        if (GameState.step < 4) {
                                            // The cup moves to its next track and speed class only
                                            // while fewer than four tracks have been raced.
                                            GameState.trackId = GameState.cupTracks[GameState.cursor][GameState.step];
                                            GameState.speedClass = GameState.cupSpeedClasses[GameState.cursor][GameState.step];
                                        }
                                    }

                                    GameState.promote();
                                    if (GameState.phase == 4) {
                                        GameState.tryCommit();
                                    }

                                    Progress.save();
                                    GameEngine.clearQueued();
                                    GameEngine.queue(14);
                                }
                            }
                        }

                        // lastCheckpoints becomes this segment so that only the next one is
                        // tested. After the last segment it becomes -1, making the finish line
                        // next.
                        GameState.lastCheckpoints[i] = (byte) j;
                        GameState.checkpointTicks[i][j] = tick;
                        if (j == TileGrid.checkpointCount - 1) {
                            GameState.lastCheckpoints[i] = -1;
                        }
                    }
                }
            }

            if (GameState.stillRacing[i]) {
                // Race time runs in the same 20-unit steps as tick, only while racing.
                GameState.raceTimes[i] += 20;
            }

            if (GameState.stillRacing[i]) {
                // Places are recomputed each step. An AI kart shows status 1 on losing a place and
                // 2 on gaining one. Kart 0 shows 4, 5 or 6 on reaching place 1, 2 or 3. A previous
                // place of 0 means no place yet, so nothing is shown.
                byte prev = GameState.racePlaces[i];
                int lvl = GameState.rankOf(i);
                GameState.racePlaces[i] = (byte) lvl;
                if (prev > 0) {
                    if (i != 0) {
                        if (prev < lvl) {
                            GameState.showStatus(i, 1);
                        } else if (prev > lvl) {
                            GameState.showStatus(i, 2);
                        }
                    } else if (lvl != prev) {
                        if (lvl == 1) {
                            GameState.showStatus(i, 4);
                        } else if (lvl == 2) {
                            GameState.showStatus(i, 5);
                        } else if (lvl == 3) {
                            GameState.showStatus(i, 6);
                        }
                    }
                }
            }

            if (GameState.hold[i] > 0) {
                GameState.hold[i] -= 20;
            }

            if (GameState.bonusCounters[i] > 0) {
                // Sparks spawn every 600 ticks while the shield bonus runs. The counter drops 8
                // per step, so a full 1000 lasts 125 steps.
                if ((tick % 600) == 0) {
                    int counter = GameState.bonusCounters[target.slotIndex];
                    // The spark id is 273 while the counter is below 333, 274 below 666, and 275
                    // otherwise. corner picks one of four diagonal corners 1693 out along and across
                    // the facing.
                    int sparkLevel = Utils.minValue(counter / 333, 2);
                    // The spark goes 1693 along (±) the facing and 1693 across it (±). corner 0
                    // uses (+, +), 1 (+, −), 2 (−, +) and 3 (−, −).
                    int corner = GameEngine.randomInt(4);
                    tmpDir[0] = target.facing[0];
                    tmpDir[1] = target.facing[1];
                    Utils.normalizeFixed(tmpDir);
                    tmpDirB[0] = tmpDir[0];
                    tmpDirB[1] = tmpDir[1];
                    Utils.scaleVec2Fixed(tmpDir, 1693);
                    Utils.perpVec2(tmpDirB);
                    Utils.normalizeFixed(tmpDirB);
                    Utils.scaleVec2Fixed(tmpDirB, 1693);
                    int dirX = 1;
                    int dirY = 1;
                    if (corner != 0) {
                        if (corner == 1) {
                            dirY = -1;
                        } else if (corner == 2) {
                            dirX = -1;
                        } else if (corner == 3) {
                            dirX = -1;
                            dirY = -1;
                        }

                    }

                    int vx = unitPos[0] + (dirX * tmpDir[0]) + (dirY * tmpDirB[0]);
                    int vy = unitPos[1] + (dirX * tmpDir[1]) + (dirY * tmpDirB[1]);
                    int vz = unitPos[2];
                    GameObject spark = SpriteList.spawn(34, sparkLevel + 273);
                    spark.location[0] = vx;
                    spark.location[1] = vy;
                    spark.location[2] = vz;
                }

                GameState.bonusCounters[i] -= 8;
            }

            // extraB and extraA drain 20 per step; extraA reaching 0 also clears activePower.
            if (GameState.extraB[i] > 0) {
                GameState.extraB[i] -= 20;
            }

            if (GameState.extraA[i] > 0) {
                GameState.extraA[i] -= 20;
                if (i == 0 && GameState.extraA[i] < 2000) {
                    // In the last 2000 of the power, the player's status icon alternates between 7
                    // and 8 every 400 ticks.
                    GameState.statusIcons[i] = ((GameState.extraA[i] % 800) > 400) ? 7 : 8;
                }

                if (GameState.extraA[i] <= 0) {
                    GameState.activePower[i] = 0;
                }
            }

            // Once every kart has finished, moving is set.
            if (GameState.allFinished()) {
                GameState.moving = true;
            }

            // Status icons expire when their timer runs out; icon -1 means none, and its timer is
            // not touched.
            if (GameState.statusIcons[i] != -1) {
                GameState.statusTimers[i] -= 20;
                if (GameState.statusTimers[i] <= 0) {
                    GameState.statusIcons[i] = -1;
                }
            }

            // laneScores counts time off the listed track codes while racing and resets on them.
            // At 3000 (150 steps) the HUD slot turns on, and at 5000 (250 steps) the kart is
            // respawned.
            int id = target.slotIndex;
            if (GameState.stillRacing[id] && !isOnTerrain(target)) {
                GameState.laneScores[id] += 20;
            } else {
                GameState.laneScores[id] = 0;
                if (HudRenderer.slotActive[id]) {
                    HudRenderer.deactivateSlot(id);
                    GameState.laneScores[id] = 0;
                }
            }

            if (GameState.laneScores[id] >= 3000 && !HudRenderer.slotActive[id]) {
                HudRenderer.activateSlot(id);
            }

            if (GameState.laneScores[id] >= 5000) {
                HudRenderer.deactivateSlot(id);
                respawnUnit(target);
            }
        }

        // count how long the player drives against the track direction
        GameObject p = SpriteList.get(0);
        // Wrong way means kart 0 faces against the segment from the waypoint ahead to the one
        // after it; GameState.total accumulates that time while racing and resets otherwise.
        int[] pos = p.location;
        int cell = GameState.waypointAhead(pos[0], pos[1]);
        int next = GameState.nextWaypoint(cell);
        tmpDir[0] = TileGrid.waypointCoords[next][0] - TileGrid.waypointCoords[cell][0];
        tmpDir[1] = TileGrid.waypointCoords[next][1] - TileGrid.waypointCoords[cell][1];
        boolean wrongWay = Utils.dotVec2(p.facing, tmpDir) < 0;
        if (wrongWay && GameState.stillRacing[0]) {
            GameState.total += 20;
        } else {
            GameState.total = 0;
        }

        // Everything above used the old tick; the checks below see the new value.
        tick += 20;

        // Shields live until spanY[0], counted down 20 per step, reaches 0.
        for (int i = SpriteList.count; --i >= 0; ) {
            GameObject gameSprite = SpriteList.get(i);
            int type = gameSprite.objectType;
            if (type == 33) {
                gameSprite.spanY[0] -= 20;
                if (gameSprite.spanY[0] <= 0) {
                    SpriteList.remove(i);
                }
            }
        }

        // Every 5000 ticks (250 steps) up to ten sparks or drops (types 34 and 35) are removed,
        // starting from the highest index.
        if ((tick % 5000) == 0) {
            int count = 0;
            for (int i = SpriteList.count; --i >= 0; ) {
                GameObject gameSprite = SpriteList.get(i);
                if (gameSprite.objectType == 34 || gameSprite.objectType == 35) {
                    SpriteList.remove(i);
                    count++;
                    if (count >= 10) {
                        break;
                    }
                }
            }
        }

        if (HudRenderer.countingDown) {
            HudRenderer.updateCountdown();
            HudRenderer.timer += 20;
        }

        if (HudRenderer.resultShowing) {
            HudRenderer.updateResultCaption();
            HudRenderer.elapsed += 20;
        }

        HudRenderer.updateSlots();
        HudRenderer.updateSlotStates();
        // updatePhase runs only while kart 0's boost meter is full.
        if (GameState.boostMeters[0] >= 10000) {
            HudRenderer.updatePhase();
        }

        for (int i = 0; i < SpriteList.count; i++) {
            GameObject gameSprite = SpriteList.get(i);
            int type = gameSprite.objectType;
            if (type != 24 && type != 26) {
                continue;
            }

            // An effect lives while spanX[0], counted up by 20, is below frameCount × frameTime +
            // spanY[0]. Type 26 leaves frameTime at 0, so it ends once spanX[0] reaches spanY[0].
            int frameTime = 0;
            int frameCount = MapIconRenderer.getEffectValue(gameSprite.subtype, 1);
            if (type == 24) {
                frameTime = MapIconRenderer.getEffectValue(gameSprite.subtype, 2);
            }
            gameSprite.spanX[0] += 20;
            if (gameSprite.spanX[0] >= frameCount * frameTime + gameSprite.spanY[0]) {
                SpriteList.remove(i);
            }

        }

        // camera leads ahead of the player in the direction of travel
        p = SpriteList.get(0);
        // The lead is 32 × velocity in x and 16 × velocity in y, and the length test uses these.
        // Unclamped, y is then doubled so both axes lead by 32 × velocity. Clamped, x gets 21299
        // and y twice that along the normalized direction.
        offset[0] = Utils.mulFixed(p.velocity[0], 262144);
        offset[1] = Utils.mulFixed(p.velocity[1], 131072);
        offset[2] = 0;
        int vLen = Utils.lengthVec2(offset);
        if (vLen > 21299) {
            Utils.normalizeVec3(offset);
            offset[0] = Utils.mulFixed(offset[0], 21299);
            offset[1] = Utils.mulFixed(offset[1], 42598);
        } else {
            offset[1] <<= 1;
        }

        pos = p.location;
        // The lead becomes an absolute point ahead of kart 0, and cameraPos eases toward it
        // instead of jumping.
        offset[0] = pos[0] + offset[0];
        offset[1] = pos[1] + offset[1];
        Utils.lerpArray(cameraPos, offset, 744, 64);
        // Rank scores are recomputed every update for the first 100 updates of a round.
        if (tick <= 2000) {
            UnitBehavior.computeRankScores();
        }

        // AI actions are re-chosen every 1000 ticks, that is every 50 steps.
        if ((tick % 1000) == 0) {
            UnitBehavior.chooseAction();
        }

        if ((tick % 500) == 0) {
            // sequenceB[i] of -1 means marker i is gone. Its counter then rises 500 per check, and
            // a beam warns once at 11500. The next check, at 12000, spawns a new marker and resets
            // the counter, 24 checks or 12000 ticks after the first one.
            for (int i = spawnCount; --i >= 0; ) {
                if (GameState.sequenceB[i] != -1) {
                    continue;
                }
                if (GameState.sequenceA[i] >= 12000) {
                    GameState.sequenceB[i] = spawnMarker(spawnPoints[i][0], spawnPoints[i][1]);
                    GameState.sequenceA[i] = 0;
                } else {
                    if (GameState.sequenceA[i] >= 11500) {
                        int[] sp = spawnPoints[i];
                        spawnBeam(9, sp[0], sp[1], 0, 0, 0, 0, 0, 0, 0);
                    }
                    GameState.sequenceA[i] += 500;
                }
            }
        }

        UnitBehavior.decayScores();
        // Input steering and pedals apply only when no extraA power drives kart 0.
        if (GameState.extraA[0] <= 0) {
            p = SpriteList.get(0);
            if (steer != 0 && GameState.stillRacing[0]) {
                targetVec[0] = p.facing[0];
                targetVec[1] = p.facing[1];
                targetVec[2] = p.facing[2];
                int[] velocity = p.velocity;
                int speed = Utils.lengthVec3(velocity);
                // The facing turns by 227 per step on the ground and 20 in the air, negative steer
                // turning the positive way. Velocity is normalized and scaled back to its old
                // length, keeping its speed.
                int handling = 227;
                if (p.isFlagSet(1)) {
                    handling = 20;
                }
                handling = handling * 20 / 20;
                if (steer < 0) {
                    Utils.rotateVec2(targetVec, handling);
                } else {
                    Utils.rotateVec2(targetVec, -handling);
                }

                Utils.normalizeFixed(targetVec);
                Utils.normalizeVec3(velocity);
                Utils.scaleVec3(velocity, speed);
                p.facing[0] = targetVec[0];
                p.facing[1] = targetVec[1];
                p.facing[2] = targetVec[2];
            }

            // The pedal is set only on the ground or while accelerating. Brake wins and sets 1;
            // otherwise accelerating with |spin| under 327 gives -1, and anything else coasts with
            // 0.
            if (accelerating || !p.isFlagSet(1)) {
                if (brake == 1) {
                    GameState.pedalStates[0] = 1;
                    return;
                }

                // pedalStates[0] feeds applyThrottle: 1 brakes, -1 accelerates, and 0 coasts.
                if (accelerating && Utils.absValue(p.spin) < 327) {
                    GameState.pedalStates[0] = -1;
                    return;
                }

                GameState.pedalStates[0] = 0;
            }
        }

    }

    /**
     * Resolves a contact between a and b when they are closer than their summed radii. Velocity
     * components along the contact line are traded by mass and scaled by 7600/8192 and by speedA
     * or speedB. It returns the larger impulse length, or 0 if there was no contact or the
     * relative motion test fails; callers grade that value against 163 and 491.
     */
    private static int collideUnits(GameObject a, GameObject b, int speedA,
                                    int speedB, boolean noA, boolean noB, boolean boostB, boolean boostA,
                                    int bounce) {
        int radiusA = 9830;
        int radiusB = 9830;
        if (!boostB) {
            // The radius is radiusDiv32 shifted back up by 5, so low bits lost when radiusDiv32 was
            // stored stay lost. For example, 5079 >> 5 is 158, and 158 << 5 gives 5056. A boosted
            // side uses the fixed radius 9830 instead.
            radiusB = b.radiusDiv32 << 5;
        }
        // Each non-boosted side's radius is its stored radius shifted back up by 5.
        if (!boostA) {
            radiusA = a.radiusDiv32 << 5;
        }
        int totalRadius = radiusA + radiusB;
        int[] posA = a.location;
        int[] posB = b.location;
        if (Geometry.isWithinStrict(posA[0], posA[1], posB[0], posB[1], totalRadius)) {
            int dx = posB[0] - posA[0];
            int dy = posB[1] - posA[1];
            relVec[0] = dx;
            relVec[1] = dy;
            int[] velocityA = a.velocity;
            int[] velocityB = b.velocity;
            Utils.diffVec2(tmpDir, velocityA, velocityB);
            // When the relative velocity's dot with the a-to-b vector is negative, the call
            // returns 0 and neither body changes.
            int closingDot = Utils.dotVec2(tmpDir, relVec);
            if (closingDot < 0) {
                return 0;
            } else {
                // A body at rest gets a zero projection, so projectVec2 is never called with a
                // zero velocity.
                if (velocityA[0] != 0 || velocityA[1] != 0) {
                    Utils.projectVec2(alongA, velocityA, relVec);
                } else {
                    alongA[0] = 0;
                    alongA[1] = 0;
                }

                if (velocityB[0] != 0 || velocityB[1] != 0) {
                    Utils.projectVec2(alongB, velocityB, relVec);
                } else {
                    alongB[0] = 0;
                    alongB[1] = 0;
                }

                // exchange the velocity components along the contact axis, weighted by mass
                int massA = a.mass;
                int massB = b.mass;
                Utils.diffVec2(tmpDir, alongB, alongA);
                Utils.diffVec2(tmpDirB, alongA, alongB);
                // Each side's share is 2·m_other/(mA+mB), m being the mass. a.mass +
                // b.mass must not be 0. Units use 1000, missiles 3000 and arrows 0, so two
                // arrows must never reach this call.
                Utils.scaleIntoVec2(scaledA, tmpDir,
                        Utils.divFixed(massB, massA + massB) << 1);
                Utils.scaleIntoVec2(scaledB, tmpDirB,
                        Utils.divFixed(massA, massA + massB) << 1);

                Utils.scaleIntoVec2(impulseA, scaledA, 7600);
                Utils.scaleIntoVec2(impulseB, scaledB, 7600);
                Utils.scaleVec2Fixed(impulseB, speedB);
                Utils.scaleVec2Fixed(impulseA, speedA);
                // axisVec now refers to the same array as relVec, so perpVec2 turns relVec itself
                // into the tangent used for the spin test.
                axisVec = relVec;
                Utils.perpVec2(axisVec);
                Utils.projectVec2(tmpDir, velocityA, axisVec);
                Utils.projectVec2(tmpDirB, velocityB, axisVec);
                Utils.diffVec2(resultVec, tmpDir, tmpDirB);
                int momentum = Utils.mulFixed(Utils.lengthVec2(resultVec), 0);
                int sign = 1;
                int dotDirs = Utils.dotVec2(resultVec, axisVec);
                if (dotDirs > 0) {
                    momentum = -momentum;
                    sign = -1;
                }

                Utils.addVec2(velocityA, impulseA);
                Utils.addVec2(velocityB, impulseB);
                // Both bodies take the same spin, limited to ±9830. With noA, a instead gets a
                // random spin whose sign follows the tangent test above.
                if (momentum > 9830) {
                    momentum = 9830;
                } else if (momentum < -9830) {
                    momentum = -9830;
                }

                a.spin = momentum;
                b.spin = momentum;
                if (noA) {
                    a.spin = sign * GameState.randomDelay();
                }

                return Utils.maxValue(Utils.lengthVec2(impulseA),
                        Utils.lengthVec2(impulseB));
            }
        } else {
            return 0;
        }
    }

    /**
     * Outside stage 4 nothing happens. Otherwise it shows at most one hint per call, in priority
     * order: the first-time hint (bit 16), the hint once lapsDone[0] is 1 (bit 32), and the hint
     * while an item is held (bit 64).
     */
    public static void showMenuHints() {
        int mode = Progress.getStage(0);
        if (mode == 4) {
            if (tryFlag(16)) {
                splitScript(ResourceTable.getString(67));
            } else if (GameState.lapsDone[0] == 1 && tryFlag(32)) {
                splitScript(ResourceTable.getString(68));
            } else if (GameState.heldItems[0] > -1 && tryFlag(64)) {
                splitScript(ResourceTable.getString(69));
            }
        }
    }

    /**
     * Sets the bit and saves progress the first time, so each hint appears once for the saved
     * data; later calls return false.
     */
    private static boolean tryFlag(int value) {
        if ((GameState.hintFlags & value) == 0) {
            GameState.hintFlags |= value;
            Progress.save();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Two passes over the script: the first counts separators to size the array, the second fills
     * it. For example, "A###B###C" gives three parts and "A###" gives "A" and an empty string;
     * text without a separator stays one part. scriptIndex restarts at 0.
     */
    private static void splitScript(String script) {
        String sep = "###";
        int count = 1;
        int start = 0;
        int end;
        do {
            end = script.indexOf(sep, start);
            if (end != -1) {
                count++;
                start = end + sep.length();
            }

        } while (end != -1);

        String[] parts = new String[count];
        start = 0;
        int index = 0;
        do {
            end = script.indexOf(sep, start);
            if (end != -1) {
                parts[index] = script.substring(start, end);
                start = end + sep.length();
                index++;
            }

        } while (end != -1);

        parts[index] = script.substring(start, script.length());
        scriptLines = parts;
        scriptIndex = 0;
    }

    /**
     * Splits the script and shows its first part in the given mode.
     */
    public static void loadScriptAt(String script, int mode) {
        splitScript(script);
        loadScript(mode);
    }

    /**
     * Does nothing when there is no script or scriptIndex has run past the last part. Otherwise it
     * builds a new viewport and window for the current part and enters stage 16 unless already
     * there.
     */
    public static void loadScript(int mode) {
        if (scriptLines == null || scriptLines.length <= 0 || scriptIndex >= scriptLines.length) {
            return;
        }

        // The window is inset by 1/8 of the width on each side and 1/8 of the height at the top.
        // The bottom margin is at least the soft-key bar height. A width of 240 gives a 180-wide window
        // starting at x = 30.
        viewport = new int[4];
        int top = Renderer.getTargetHeight() >> 3;
        int sides = Renderer.getTargetWidth() >> 3;
        int margin = Utils.maxValue(top, GameEngine.getSoftKeyBarHeight());
        viewport[0] = sides;
        viewport[1] = top;
        viewport[2] = Renderer.getTargetWidth() - (sides << 1);
        // The window height is what remains after the top inset and the bottom margin.
        viewport[3] = Renderer.getTargetHeight() - top - margin;
        scriptWindow = Utils.createWindow(scriptLines[scriptIndex], viewport, mode);
        if (Progress.getStage(0) != 16) {
            Progress.pushStage(16);
        }

    }

    /**
     * Spawns a type-18 subtype-1 projectile at (x, y, z) facing (dirX, dirY, dirZ) and returns its
     * slot. The contact code matches subtype 1, and the idx passed here is the kart it cannot hit.
     */
    public static int spawnProjectile(int pos, int idx, int owner, int target, int x,
                                      int y, int z, int dirX, int dirY, int dirZ) {
        GameObject projectile = SpriteList.spawn(18, 1);
        projectile.setSpanY(target, idx);
        projectile.setSpanX(owner, 0);
        projectile.location[0] = x;
        projectile.location[1] = y;
        projectile.location[2] = z;
        projectile.facing[0] = dirX;
        projectile.facing[1] = dirY;
        projectile.facing[2] = dirZ;
        return projectile.slotIndex;
    }

    /**
     * Spawns a type-19 missile with the given position, velocity and facing. Its radius is 6553 >>
     * 5, which becomes 6528 after the shift back, and it has mass 3000. A kart must be below the
     * 16384 heightRange above ground to be hit.
     */
    public static int spawnMissile(int pos, int lane, int x, int y, int z,
                                   int velX, int velY, int velZ, int dirX, int dirY, int dirZ,
                                   int value, int tick3) {
        GameObject missile = SpriteList.spawn(19, 0);
        missile.setSpanY(lane, 150);
        missile.setSpanX(lane, 0);
        int[] position = missile.location;
        position[0] = x;
        position[1] = y;
        position[2] = z;
        int[] velocity = missile.velocity;
        velocity[0] = velX;
        velocity[1] = velY;
        velocity[2] = velZ;
        int[] facing = missile.facing;
        facing[0] = dirX;
        facing[1] = dirY;
        facing[2] = dirZ;
        missile.radiusDiv32 = 6553 >> 5;
        missile.heightRange = 16384;
        missile.mass = 3000;
        return missile.slotIndex;
    }

    /**
     * Spawns a type-20 arrow at rest with the given facing. Its radius 8192 >> 5 survives the
     * shift back exactly, and its mass is 0, so collideUnits must never pair two arrows.
     */
    public static int spawnArrow(int lane, int endLane, int x, int y, int z,
                                 int dirX, int dirY, int dirZ, int value) {
        GameObject arrow = SpriteList.spawn(20, 0);
        arrow.setSpanY(lane, 500);
        arrow.setSpanX(endLane, 0);
        int[] position = arrow.location;
        position[0] = x;
        position[1] = y;
        position[2] = z;
        int[] velocity = arrow.velocity;
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;
        int[] facing = arrow.facing;
        facing[0] = dirX;
        facing[1] = dirY;
        facing[2] = dirZ;
        arrow.radiusDiv32 = 8192 >> 5;
        arrow.heightRange = 8192;
        arrow.mass = 0;
        return arrow.slotIndex;
    }

    /**
     * Spawns a type-21 pickup marker on the ground at (x, y); karts collect it while less than
     * 4096 above ground.
     */
    private static int spawnMarker(int x, int y) {
        GameObject marker = SpriteList.spawn(21, 0);
        int[] pos = marker.location;
        pos[0] = x;
        pos[1] = y;
        pos[2] = 0;
        marker.heightRange = 4096;
        return marker.slotIndex;
    }

    /**
     * Spawns a type-24 effect with the given subtype. Of the direction and velocity arguments only
     * dirY and velY are used, and z is forced to 0. Zeroed spans make its lifetime frameCount ×
     * frameTime ticks. The pickup call gives velY -2867, which the type-24 drift shrinks to about
     * 2575 the next step.
     */
    private static int spawnBeam(int param, int x, int y, int z, int dirX,
                                 int dirY, int dirZ, int velX, int velY, int velZ) {
        GameObject beam = SpriteList.spawn(24, param);
        int[] pos = beam.location;
        pos[0] = x;
        pos[1] = y;
        pos[2] = 0;
        int[] vec = beam.velocity;
        vec[0] = 0;
        vec[1] = velY;
        vec[2] = 0;
        vec = beam.facing;
        vec[0] = 0;
        vec[1] = dirY;
        vec[2] = 0;
        beam.radiusDiv32 = 5079 >> 5;
        beam.setSpanX(0, 0);
        beam.setSpanY(0, 0);
        return beam.slotIndex;
    }

    /**
     * Spawns a type-48 glyph at (x, y) that springs toward (targetX, targetY) with stiffness 1638
     * stored in spin; removeEffects clears all of them.
     */
    public static int spawnGlyph(char glyphChar, int x, int y, int targetX,
                                 int targetY, int x2) {
        GameObject glyph = SpriteList.spawn(48, 1);
        glyph.setSpanX(targetX, targetY);
        glyph.setSpanY(glyphChar, 0);
        glyph.spin = 1638;
        int[] pos = glyph.location;
        pos[0] = x;
        pos[1] = y;
        return glyph.slotIndex;
    }

    /**
     * Draws one frame: the world scrolled so cameraPos is centred, sprites, kart 0's cursor, the
     * HUD with a full-screen clip, then a minimap in the lower left.
     */
    public static void updateBoard() {
        int cx = Renderer.getTargetWidth() >> 1;
        int cy = Renderer.getTargetHeight() >> 1;
        // Camera x is scaled by 32 and y by 16 before toIntFixed, so the view scrolls half as far
        // per world unit in y as in x.
        cx -= Utils.toIntFixed(cameraPos[0] << 5);
        cy -= Utils.toIntFixed(cameraPos[1] << 4);
        TileView.scroll(cx, cy);
        TileView.renderSprites(cx, cy);
        HudRenderer.drawCursor(cx, cy, SpriteList.get(0));
        Renderer.setClip(0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
        HudRenderer.drawSprites(HudRenderer.resolveFont(5));
        HudRenderer.drawHud();

        // minimap in the lower left corner
        int px = 0 + 0;
        // Each map cell is a 2×1-pixel block in the bottom rows. A cell is filled when either
        // matchCell test fails.
        int py = (Renderer.getTargetHeight() - TileGrid.height) - 1;
        for (int by = 0; by < TileGrid.height; by++) {
            for (int bx = 0; bx < TileGrid.width; bx++) {
                if (!TileMap.matchCell(bx, by, 0, 0, 0, 0, 0, 1) || !TileMap.matchCell(bx, by, 0, 0, 0, 2, 0, 1)) {
                    Renderer.screenGraphics.setColor(2565927);
                    Renderer.screenGraphics.fillRect(px + (bx << 1), py + by, 2, 1);
                }
            }
        }

        GameObject p = SpriteList.get(0);
        int[] pos = p.location;
        // pos >> 13 gives kart 0's map cell, with x doubled to match the 2-pixel-wide cells; the
        // marker is 4×2 pixels.
        px = (pos[0] >> 13) << 1;
        py = pos[1] >> 13;
        Renderer.screenGraphics.setColor(16711680);
        Renderer.screenGraphics.fillRect(px + 0, py + (Renderer.getTargetHeight() - TileGrid.height - 1), 4, 2);
    }

    /**
     * Damps sideways slip: the velocity component across the facing is reduced by at most factor ×
     * c², in fixed point. For example, c = 2048 with factor 4800 gives 512 × 4800 / 8192 = 300
     * removed, so large slips lose more.
     */
    private static void applyFriction(GameObject unit, int factor) {
        int[] velocity = unit.velocity;
        Utils.copyVec2(tmpDir, unit.facing);
        Utils.normalizeVec2(tmpDir);
        Utils.perpVec2Inv(tmpDir);
        int component = Utils.dotVec2(unit.velocity, tmpDir);
        int frictionVal = Utils.mulFixed(factor,
                Utils.mulFixed(component, component));
        int sign = Utils.signValue(component);
        if (component * sign > frictionVal) {
            component = sign * frictionVal;
        }

        Utils.scaleVec2(tmpDir, component);
        Utils.subVec2(velocity, tmpDir);
    }

    /**
     * dir < 0 thrusts forward with share; dir > 0 brakes with range; 0 coasts. Karts pass their
     * pedal state with range 20, and projectiles always pass -1.
     */
    private static void applyThrottle(GameObject unit, int dir, int share, int range) {
        if (dir < 0) {
            applyThrust(unit, share);
        } else if (dir > 0) {
            applyThrust(unit, -range);
        }

    }

    /**
     * The force is share times the track group's table value 1, in fixed point. A positive force
     * is added along the facing, while zero or negative takes the braking path, where 0 changes
     * nothing.
     */
    private static void applyThrust(GameObject unit, int share) {
        int thrustScale = UnitTables.getGroupValue(GameState.trackGroup, 1);
        int rawForce = Utils.mulFixed(share, thrustScale);
        int force = rawForce * 20 / 20;
        int[] velocity = unit.velocity;
        Utils.copyVec2(tmpDir, unit.facing);
        Utils.normalizeVec2(tmpDir);
        if (force > 0) {
            Utils.scaleVec2(tmpDir, force);
            Utils.addVec2(velocity, tmpDir);
        } else {
            // Braking removes at most -force of the forward component and never reverses it.
            int component = Utils.dotVec2(unit.velocity, tmpDir);
            int sign = Utils.signValue(component);
            if (component * sign > -force) {
                component = -sign * force;
            }

            Utils.scaleVec2(tmpDir, component);
            Utils.subVec2(velocity, tmpDir);
        }

    }

    /**
     * Drag along the facing rather than a hard limit: the forward component loses at most cap ×
     * c². For example, c = 4096 with cap 1600 loses 2048 × 1600 / 8192 = 400 per step.
     */
    private static void clampSpeed(GameObject unit, int cap) {
        int[] velocity = unit.velocity;
        Utils.copyVec2(tmpDir, unit.facing);
        Utils.normalizeVec2(tmpDir);
        int component = Utils.dotVec2(unit.velocity, tmpDir);
        int capVal = Utils.mulFixed(cap,
                Utils.mulFixed(component, component));
        int sign = Utils.signValue(component);
        if (component * sign > capVal) {
            component = sign * capVal;
        }

        Utils.scaleVec2(tmpDir, component);
        Utils.subVec2(velocity, tmpDir);
    }

    /**
     * isIdle, isStalled and isExpired share the same test, spanY[1] ≤ 0, meaning the missile,
     * arrow or shield has finished its countdown.
     */
    public static boolean isIdle(GameObject sprite) {
        return sprite.spanY[1] <= 0;
    }

    private static boolean isStalled(GameObject sprite) {
        return sprite.spanY[1] <= 0;
    }

    private static boolean isExpired(GameObject sprite) {
        return sprite.spanY[1] <= 0;
    }

    /**
     * Lists the terrain codes counted as track; off them, laneScores builds toward a respawn.
     */
    public static boolean isOnTerrain(GameObject sprite) {
        int[] pos = sprite.location;
        int val = TileGrid.getTerrainAt(pos[0], pos[1]);
        return val == 1 || val == 4 || val == 12 ||
                val == 13 || val == 14 || val == 15;
    }

    /**
     * True when either component of the sampled gradient exceeds 81 in size.
     */
    public static boolean isOnSteepSlope(GameObject sprite) {
        int[] pos = sprite.location;
        TileGrid.sampleGradient(tmpDir, pos[0], pos[1]);
        return Utils.absValue(tmpDir[0]) > 81 || Utils.absValue(tmpDir[1]) > 81;
    }

    // true when x lies within 245 of zero; the second argument is not used
    private static boolean inRange(int x, int y) {
        int distanceTo = 245;
        int diff = x - 0;
        if (diff >= 0) {
            return diff < distanceTo;
        } else {
            return -diff < distanceTo;
        }
    }

    /**
     * More than 1 unit above the interpolated ground counts as airborne, so rounding noise on the
     * surface does not.
     */
    public static boolean isAboveGround(GameObject sprite) {
        int[] pos = sprite.location;
        int ground = TileGrid.interpolate(pos[0], pos[1]);
        if (pos[2] > ground + 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a value to 573 × (8192 − (8192 − flipped) / 4) / 8192. For example, flipped 8192 gives
     * 573 and flipped 0 gives about 429.
     */
    public static int toAngle(int flipped) {
        int value = 8192 - flipped;
        int scaled = value >> 2;
        scaled = 8192 - scaled;
        return Utils.mulFixed(573, scaled);
    }

    /**
     * Returns a kart to the point stored in pairGrid and clears its off-track count. It first
     * places the kart 57344 above that point's ground, at rest and facing the next waypoint.
     */
    private static void respawnUnit(GameObject unit) {
        byte owner = GameState.kartSprites[unit.slotIndex];
        int[] pos = unit.location;
        GameState.laneScores[owner] = 0;
        int cell = GameState.waypointAhead(GameState.pairGrid[owner][0], GameState.pairGrid[owner][1]);
        int next = GameState.nextWaypoint(cell);
        int x = GameState.pairGrid[owner][0];
        int y = GameState.pairGrid[owner][1];
        pos[0] = x;
        pos[1] = y;
        pos[2] = TileGrid.interpolate(x, y) + 57344;
        unit.velocity[0] = 0;
        unit.velocity[1] = 0;
        unit.velocity[2] = 0;
        tmpDir[0] = TileGrid.waypointCoords[next][0] - x;
        tmpDir[1] = TileGrid.waypointCoords[next][1] - y;
        Utils.normalizeFixed(tmpDir);
        unit.facing[0] = tmpDir[0];
        unit.facing[1] = tmpDir[1];
        Utils.scaleVec2Fixed(tmpDir, 4096);

        // step toward the next waypoint until both layers report a free tile
        do {
            // The first step is taken before testing, so the kart always moves at least 4096, half
            // a cell, along its facing.
            pos[0] += tmpDir[0];
            pos[1] += tmpDir[1];
        } while (TileGrid.getCellTerrainSafe(Utils.toIntFixed(pos[0]), Utils.toIntFixed(pos[1]),
                0) != 1 || TileGrid.getCellTerrainSafe(Utils.toIntFixed(pos[0]), Utils.toIntFixed(pos[1]),
                1) != 1);

        // The kart is snapped to the centre of the cell found (+4096) and raised 57344 above its
        // ground before the HUD slot turns on.
        pos[0] = Utils.toFixed(Utils.toIntFixed(pos[0])) + 4096;
        pos[1] = Utils.toFixed(Utils.toIntFixed(pos[1])) + 4096;
        pos[2] = TileGrid.interpolate(pos[0], pos[1]) + 57344;
        if (owner == 0) {
            GameEngine.playCue(6, true);
        }

        HudRenderer.activateSlot(owner);
    }

    /**
     * True while the kart's boost timer is above 0.
     */
    public static boolean isRecharging(GameObject unit) {
        byte owner = GameState.kartSprites[unit.slotIndex];
        if (GameState.boostTimers[owner] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the level for GameState.trackId and spawns the four karts. Kart 0 starts at edge 4
     * and the others at edges 1 to 3, all at rest with radius 5079 >> 5 and mass 1000. It then
     * snaps the camera to kart 0, resets tick, and places markers at all recorded spawn points.
     */
    public static void setupRace() {
        SpriteList.clear();
        for (int i = 0; i < 16; i++) {
            SpriteList.spawn(1, 0);
        }

        SpriteList.clear();
        TileGrid.loadLevel(GameState.trackId);
        int type = GameState.groupOf(GameState.trackId);
        TileGrid.clearType(type);
        TileMap.load(type);
        TileView.resize();
        SpriteList.clear();
        int[] startPos = new int[2];
        int[] startDir = new int[2];

        for (int i = 0; i < 4; i++) {
            int edge = i;
            if (i == 0) {
                edge = 4;
            }

            TileGrid.computeEdge(startPos, edge);
            TileGrid.computeDelta(startDir);
            int x1 = startPos[0];
            int y1 = startPos[1];
            int x2 = startDir[0];
            int y2 = startDir[1];
            int mass = 1000;
            int timer = 0;
            GameObject obj = SpriteList.spawn(17, 0);
            obj.setSpanY(timer, 0);
            int[] pos = obj.location;
            pos[0] = x1;
            pos[1] = y1;
            pos[2] = timer;
            pos = obj.velocity;
            pos[0] = 0;
            pos[1] = 0;
            pos[2] = 0;
            pos = obj.facing;
            pos[0] = x2;
            pos[1] = y2;
            pos[2] = 0;
            obj.radiusDiv32 = 5079 >> 5;
            obj.heightRange = 4096;
            obj.mass = mass;
            // kartSprites maps kart number i to the slot of its object.
            GameState.kartSprites[i] = (byte) obj.slotIndex;
        }

        GameObject p = SpriteList.get(0);
        cameraPos[0] = p.location[0];
        cameraPos[1] = p.location[1];
        tick = 0;
        lapCount = GameState.lapCount();
        // Each round starts accelerating.
        accelerating = true;
        // initRound follows the lapCount copy and the accelerate reset, and runs before markers
        // are spawned and scores reset.
        GameState.initRound();

        for (int i = 0; i < spawnCount; i++) {
            int[] pt = spawnPoints[i];
            GameState.sequenceB[i] = spawnMarker(pt[0], pt[1]);
        }

        UnitBehavior.resetScores();
    }

    /**
     * Records the corner points of every type-15 tile, as found by findNextCorner, into
     * spawnPoints and sets spawnCount; tmpDir[2] is cleared first.
     */
    public static void loadSpawnPoints() {
        int count = 0;
        tmpDir[2] = 0;

        // findNextCorner returns the index it found, and idx++ resumes after it. spawnPoints holds 32
        // entries, so more type-15 tiles would overflow it.
        for (int idx = 0; (idx = TileGrid.findNextCorner(tmpDir, 15, idx)) >= 0; idx++) {
            spawnPoints[count][0] = tmpDir[0];
            spawnPoints[count][1] = tmpDir[1];
            count++;
        }

        spawnCount = count;
    }

    static {
        // Sizes fixed here: 32 spawn points and four finisher entries, one per kart spawned by
        // setupRace.
        relVec = new int[3];
        alongB = new int[3];
        alongA = new int[3];
        resultVec = new int[3];
        tmpDir = new int[3];
        tmpDirB = new int[3];
        scaledA = new int[3];
        scaledB = new int[3];
        axisVec = new int[3];
        impulseA = new int[2];
        impulseB = new int[2];
        offset = new int[3];
        cameraPos = new int[3];
        targetVec = new int[3];
        spawnPoints = new int[32][2];
        unitOwner = new byte[4];
        unitState = new int[4];
    }
}
