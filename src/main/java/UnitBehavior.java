public final class UnitBehavior {
    /**
     * Rows are indexed by unit.slotIndex, so the slotIndex must be 0 to 7. Column 0 weights action 1 and
     * column 2 weights action 2. Column 1 weights action 3 unless the unit's boost meter has
     * reached 10000.
     */
    private static byte[][] actionWeights = {{1, 2, 3}, {3, 2, 1}, {3, 4, 5}, {3, 5, 1}, {5, 5, 1}, {2, 4, 5}, {3, 2, 1}, {3, 1, 2}};
    private static short[] rangeSteps = {89, 112, 133, 153, 179, 204};
    private static short[] rangeScales = {128, 192, 256};
    public static final short[] thrustScales = {217, 256, 294};
    /**
     * Four slots each, so every index used into these must be 0 to 3.
     */
    private static int[] actionIds = new int[4];
    private static int[] targetIds = new int[4];
    private static int[][] actionScores = new int[4][4];
    /**
     * These shared scratch arrays make the methods non-reentrant, since every steering method
     * overwrites tmpDelta and tmpDir.
     */
    private static int[] tmpDelta = new int[2];
    private static int[] tmpVector = new int[2];
    private static int[] tmpPos = new int[2];
    private static int[] tmpDir = new int[3];
    private static int[] tmpVecL = new int[2];
    private static int[] tmpVecM = new int[2];
    private static int[] tmpVecN = new int[2];
    /**
     * Holds each unit's combined scores from the last chooseAction pass, which rescoreItemUse reads.
     */
    private static int[][] scoreBuf = new int[4][4];
    /**
     * Per action, [0] holds the score and [1] the chosen entity index.
     */
    private static int[][] candidateScores = new int[4][2];

    /** Reset all action scores to 1M (initial state). */
    public static void resetScores() {
        // targetIds is not cleared here. Action 0 does not read it.
        for (int u = 0; u < 4; u++) {
            actionIds[u] = 0;
            for (int a = 0; a < 4; a++)
                actionScores[u][a] = 1000000;
        }
    }

    /** Steer a unit according to its current action. */
    public static void updateUnit(GameObject unit) {
        int idx = unit.slotIndex;
        int[] pos = unit.location;
        int[] vel = unit.velocity;
        // Half the 3D length of the velocity. All steering below requires it to be above 245.
        int speed = Utils.lengthVec3(vel) / 2;

        // Compute desired direction based on current action
        switch (actionIds[idx]) {
            case 0: // move to waypoint
                int cell = unit.spanY[0];
                tmpDelta[0] = TileGrid.waypointCoords[cell][0];
                tmpDelta[1] = TileGrid.waypointCoords[cell][1];
                break;
            case 1: // chase target unit
                GameObject target = SpriteList.get(targetIds[idx]);
                tmpDelta[0] = target.location[0];
                tmpDelta[1] = target.location[1];
                break;
            case 2: // follow target unit
                GameObject follow = SpriteList.get(targetIds[idx]);
                tmpDelta[0] = follow.location[0];
                tmpDelta[1] = follow.location[1];
                break;
            case 3: // special mode
                // Nothing happens in this mode until the stillRacing flag is set.
                if (GameState.stillRacing[idx]) {
                    if (GameState.boostMeters[idx] >= 10000) {
                        GameState.startBoost(idx);
                    } else {
                        GameState.useItem(unit, GameState.heldItems[idx]);
                    }
                    // Re-runs selection for every AI unit, not only this one, then returns without
                    // steering.
                    chooseAction();
                }
                return;
        }

        // delta = target - pos
        tmpDelta[0] -= pos[0];
        tmpDelta[1] -= pos[1];

        // copy direction vector for rotation
        tmpDir[0] = unit.facing[0];
        tmpDir[1] = unit.facing[1];
        tmpDir[2] = unit.facing[2];

        // If moving fast enough, steer to target
        if (speed > 245 && Utils.absValue(unit.spin) < 327 && !BattleWorld.isOnSteepSlope(unit)) {
            tmpPos[0] = tmpDelta[0];
            tmpPos[1] = tmpDelta[1];
            Utils.perpVec2Inv(tmpPos);

            int turnAngle = 0;

            if (unit.isFlagSet(1)) {
                // Flag 1 set: fixed turn
                turnAngle = 40;
            } else {
                // angle check: if heading deviates from target, turn toward it
                int dot = Utils.dotVec2(tmpDir, tmpDelta);
                int lenProduct = Utils.mulFixed(Utils.lengthVec2(tmpDir), Utils.lengthVec2(tmpDelta));
                int cosAngle = Utils.divFixed(dot, lenProduct);
                cosAngle = Utils.acosFixed(cosAngle);
                // Without this test passing, turnAngle stays 0 and only avoidance can turn the
                // unit.
                if (Utils.absValue(cosAngle) > 819) {
                    turnAngle = BattleWorld.toAngle(GameState.rankScores[idx]);
                }
            }

            // Determine turn direction
            int side = Utils.dotVec2(tmpPos, tmpDir);
            // Mirrors the turn according to which side of the target line the heading lies on.
            if (side > 0) turnAngle = -turnAngle;

            // Avoidance: look for obstacles nearby and adjust
            if (!unit.isFlagSet(1)) {
                // best only falls from 5147. The avoidance turn applies only if an obstacle in
                // range scored below it.
                int best = 5147;
                for (int n = SpriteList.count; --n >= 0; ) {
                    GameObject other = SpriteList.get(n);
                    int type = other.objectType;
                    // Type 17 units count as obstacles only if their extraB is positive or this
                    // unit is recharging. Types 20 and 33 always count.
                    if (((type == 17 && (GameState.extraB[other.slotIndex] > 0 || BattleWorld.isRecharging(unit)) || type == 20) || type == 33)) {
                        int[] opos = other.location;
                        if (Geometry.isWithinStrict(opos[0], opos[1], pos[0], pos[1], 12288)) {
                            tmpVector[0] = opos[0] - pos[0];
                            tmpVector[1] = opos[1] - pos[1];
                            int dotA = Utils.dotVec2(unit.facing, tmpVector);
                            int lenA = Utils.mulFixed(Utils.lengthVec2(unit.facing), Utils.lengthVec2(tmpVector));
                            int cosA = Utils.divFixed(dotA, lenA);
                            cosA = Utils.acosFixed(cosA);
                            if (cosA < best) {
                                best = cosA;
                                tmpVecM[0] = tmpVector[0];
                                tmpVecM[1] = tmpVector[1];
                            }
                        }
                    }
                }

                int extra = 0;
                if (best < 5147) {
                    extra = GameState.avoidanceTurn();
                    tmpPos[0] = tmpDelta[0];
                    tmpPos[1] = tmpDelta[1];
                    Utils.perpVec2Inv(tmpPos);
                    int obstacleSide = Utils.dotVec2(tmpPos, tmpVecM);
                    // The sign of the avoidance turn follows which side of the target line the
                    // best-scoring obstacle's vector lies on.
                    if (obstacleSide > 0) extra = -extra;
                }

                turnAngle += extra;
            }

            // Apply rotation to direction
            Utils.rotateVec2(tmpDir, turnAngle);
            Utils.normalizeFixed(tmpDir);
            // Only x and y are written back, so facing[2] keeps its value.
            unit.facing[0] = tmpDir[0];
            unit.facing[1] = tmpDir[1];
        }

        // Set turning direction based on stillRacing state
        if (!GameState.stillRacing[idx]) {
            GameState.pedalStates[idx] = 1;
        } else if (!unit.isFlagSet(1) && Utils.absValue(unit.spin) < 327) {
            GameState.pedalStates[idx] = -1;
        }
    }

    /** Steer toward the linked unit when it shares the waypoint, else toward the waypoint. */
    public static void steerTowardTarget(GameObject unit) {
        int[] pos = unit.location;
        int[] vel = unit.velocity;
        int speed = Utils.lengthVec3(vel) / 2;

        // compute delta to target or waypoint
        GameObject child = SpriteList.get(unit.spanX[0]);
        int cell = unit.spanY[0];
        int targetCell = child.spanY[0];

        // Aims at the linked unit only while it shares this unit's waypoint cell; otherwise it
        // heads for the waypoint.
        if (targetCell == cell) {
            // same cell as child
            int[] cpos = child.location;
            tmpDelta[0] = cpos[0] - pos[0];
            tmpDelta[1] = cpos[1] - pos[1];
        } else {
            // deviate toward waypoint
            tmpDelta[0] = TileGrid.waypointCoords[cell][0] - pos[0];
            tmpDelta[1] = TileGrid.waypointCoords[cell][1] - pos[1];
        }

        tmpDir[0] = unit.facing[0];
        tmpDir[1] = unit.facing[1];
        tmpDir[2] = unit.facing[2];

        if (speed > 245) {
            int dot = Utils.dotVec2(tmpDir, tmpDelta);
            int lenProduct = Utils.mulFixed(Utils.lengthVec2(tmpDir), Utils.lengthVec2(tmpDelta));
            int cosAngle = Utils.divFixed(dot, lenProduct);
            cosAngle = Utils.acosFixed(cosAngle);
            if (Utils.absValue(cosAngle) > 819) {
                Utils.perpVec2Inv(tmpDelta);
                int side = Utils.dotVec2(tmpDelta, tmpDir);
                // A fixed turn of 819 per call, mirrored by side. There is no avoidance and no
                // turn flag update here.
                int rot = 819;
                if (side > 0) rot = -819;
                Utils.rotateVec2(tmpDir, rot);
                Utils.normalizeFixed(tmpDir);
                unit.facing[0] = tmpDir[0];
                unit.facing[1] = tmpDir[1];
            }
        }
    }

    /** Steer toward the unit's waypoint. */
    public static void approachTarget(GameObject unit) {
        int[] pos = unit.location;
        int[] vel = unit.velocity;
        int speed = Utils.lengthVec3(vel) / 2;

        int cell = unit.spanY[0];
        tmpDelta[0] = TileGrid.waypointCoords[cell][0] - pos[0];
        tmpDelta[1] = TileGrid.waypointCoords[cell][1] - pos[1];

        tmpDir[0] = unit.facing[0];
        tmpDir[1] = unit.facing[1];
        tmpDir[2] = unit.facing[2];

        if (speed > 245) {
            int dot = Utils.dotVec2(tmpDir, tmpDelta);
            int lenProduct = Utils.mulFixed(Utils.lengthVec2(tmpDir), Utils.lengthVec2(tmpDelta));
            int cosAngle = Utils.divFixed(dot, lenProduct);
            cosAngle = Utils.acosFixed(cosAngle);
            if (Utils.absValue(cosAngle) > 819) {
                Utils.perpVec2Inv(tmpDelta);
                int side = Utils.dotVec2(tmpDelta, tmpDir);
                int rot = 819;
                if (side > 0) rot = -819;
                Utils.rotateVec2(tmpDir, rot);
                Utils.normalizeFixed(tmpDir);
                unit.facing[0] = tmpDir[0];
                unit.facing[1] = tmpDir[1];
            }
        }

        // Set turn direction
        if (unit.objectType == 17) {
            int idx = unit.slotIndex;
            if (!GameState.stillRacing[idx]) {
                GameState.pedalStates[idx] = 1;
            } else if (!unit.isFlagSet(1) && Utils.absValue(unit.spin) < 327) {
                GameState.pedalStates[idx] = -1;
            }
        }
    }

    /** Compare each opponent against player 0 and set its rank score. */
    public static void computeRankScores() {
        for (int u = 0; u < 4; u++) {
            byte spriteIdx = GameState.kartSprites[u];
            // This also skips any slot whose entity is the same as player 0's.
            if (spriteIdx == GameState.kartSprites[0]) continue;

            // Base value from the unit's order and the current scale
            GameObject kartUnit = SpriteList.get(spriteIdx);
            byte kartIdx = GameState.kartSprites[kartUnit.slotIndex];
            int orderVal = rangeSteps[GameState.order[kartIdx]];
            // For example, order 0 gives 89 << 5 = 2848, and speedClass 2 gives 256 << 5 = 8192.
            int rankValue = orderVal << 5;
            int classScale = rangeScales[GameState.speedClass];
            rankValue = Utils.mulFixed(rankValue, classScale << 5);

            byte myLaps = GameState.lapsDone[kartIdx];
            // A negative lap count stores the unadjusted base and skips both the player 0 comparison
            // and the clamp.
            if (myLaps < 0) {
                GameState.rankScores[spriteIdx] = rankValue;
                continue;
            }

            // Get player 0's data
            byte p0KartIdx = GameState.kartSprites[0];
            byte p0Laps = GameState.lapsDone[p0KartIdx];
            int myCheckpoint = GameState.lastCheckpoints[kartIdx];
            // -1 stands for the last checkpoint.
            if (myCheckpoint == -1) myCheckpoint = TileGrid.checkpointCount - 1;
            int p0Checkpoint = GameState.lastCheckpoints[p0KartIdx];
            if (p0Checkpoint == -1) p0Checkpoint = TileGrid.checkpointCount - 1;

            int myTick = GameState.checkpointTicks[kartIdx][myCheckpoint];
            // Both players' values are read at this unit's checkpoint. A zero in either skips the
            // adjustment.
            int p0Tick = GameState.checkpointTicks[p0KartIdx][myCheckpoint];
            if (myTick != 0 && p0Tick != 0) {
                if (p0Laps > myLaps || (p0Laps == myLaps && p0Checkpoint > myCheckpoint)) {
                    // Player 0 ahead: raise score by the tick difference
                    int bonus = (myTick - p0Tick) * 819 / 3000;
                    rankValue += bonus;
                } else {
                    // Otherwise lower it by the difference at player 0's checkpoint
                    int p0TickAtP0 = GameState.checkpointTicks[p0KartIdx][p0Checkpoint];
                    int myTickAtP0 = GameState.checkpointTicks[kartIdx][p0Checkpoint];
                    if (p0TickAtP0 != 0 && myTickAtP0 != 0) {
                        int penalty = (p0TickAtP0 - myTickAtP0) * 819 / 3000;
                        rankValue -= penalty;
                    }
                }
            }

            // Clamp based on lap comparison
            int maxScore = ((100 - (4 - GameState.order[kartIdx])) << 13) / 100;
            int minScore = (GameState.order[kartIdx] << 13 << 1) / 100;

            // A gap of two or more laps overrides the checkpoint adjustment entirely.
            if (p0Laps > myLaps + 1) {
                rankValue = maxScore;
            } else if (p0Laps < myLaps - 1) {
                rankValue = minScore;
            } else {
                rankValue = Utils.clampValue(rankValue, minScore, maxScore);
            }

            GameState.rankScores[spriteIdx] = rankValue;
        }
    }

    /** AI action selection. Chooses best action from 4 modes. */
    public static void chooseAction() {
        for (int u = 0; u < 4; u++) {
            byte spriteIdx = GameState.kartSprites[u];
            if (spriteIdx == GameState.kartSprites[0]) continue;

            GameObject unit = SpriteList.get(spriteIdx);

            // Evaluate action 0: move to own waypoint
            int[] entry0 = candidateScores[0];
            int[] unitPos = unit.location;
            int cell = unit.spanY[0];
            int[] wpOffset = TileGrid.waypointCoords[cell];
            tmpDelta[0] = wpOffset[0] - unitPos[0];
            tmpDelta[1] = wpOffset[1] - unitPos[1];
            Utils.normalizeFixed(tmpDelta);
            tmpVecN[0] = unit.facing[0];
            tmpVecN[1] = unit.facing[1];
            Utils.normalizeFixed(tmpVecN);
            int dotProduct = Utils.dotVec2(tmpDelta, tmpVecN);
            dotProduct = Utils.absValue(dotProduct);
            int distSq = Geometry.distanceSquared(wpOffset[0], wpOffset[1], unitPos[0], unitPos[1]);
            // The floor keeps the score bounded when the unit sits on its waypoint.
            if (distSq < 8192) distSq = 8192;
            // The absolute dot plus 2 keeps the numerator at least 2, even when the heading is
            // perpendicular to the waypoint.
            entry0[0] = Utils.divFixed((dotProduct + 2) * 10, distSq);

            // Evaluate action 1: chase target unit
            int[] entry1 = candidateScores[1];
            int bestChaseScore = 0;
            entry1[0] = 0;
            entry1[1] = 0;
            for (int n = SpriteList.count; --n >= 0; ) {
                GameObject other = SpriteList.get(n);
                if (other.objectType == 21) {
                    int[] opos = other.location;
                    tmpVecL[0] = opos[0] - unitPos[0];
                    tmpVecL[1] = opos[1] - unitPos[1];
                    Utils.normalizeFixed(tmpVecL);
                    tmpVecN[0] = unit.facing[0];
                    tmpVecN[1] = unit.facing[1];
                    Utils.normalizeFixed(tmpVecN);
                    int dot = Utils.dotVec2(tmpVecL, tmpVecN);
                    int norm = Geometry.distanceSquared(opos[0], opos[1], unitPos[0], unitPos[1]);
                    int result = Utils.divFixed(dot + 2, norm);
                    int score = Utils.mulFixed(327, result);
                    // The start value is 0 and the test is strict, so a target counts only with a
                    // positive score. Ties keep the higher entity index because the loop counts
                    // down. With no candidate, the action scores 0 and targets entity 0.
                    if (score > bestChaseScore) {
                        bestChaseScore = score;
                        entry1[0] = score;
                        entry1[1] = n;
                    }
                }
            }

            // Evaluate action 2: follow unit type 17
            int[] entry2 = candidateScores[2];
            boolean available = BattleWorld.isOnTerrain(unit);
            if (!available) {
                entry2[0] = 0;
            } else {
                int bestFollowScore = 0;
                entry2[0] = 0;
                entry2[1] = 0;
                for (int n = SpriteList.count; --n >= 0; ) {
                    GameObject other = SpriteList.get(n);
                    // Excludes the unit itself. A candidate counts only while this unit's own
                    // extraB entry is positive.
                    if (other.objectType == 17 && other.slotIndex != unit.slotIndex) {
                        int[] opos = other.location;
                        tmpVecM[0] = opos[0] - unitPos[0];
                        tmpVecM[1] = opos[1] - unitPos[1];
                        Utils.normalizeFixed(tmpVecM);
                        tmpVecN[0] = unit.facing[0];
                        tmpVecN[1] = unit.facing[1];
                        Utils.normalizeFixed(tmpVecN);
                        int ownExtraB = GameState.extraB[unit.slotIndex];
                        if (ownExtraB > 0) {
                            int dot = Utils.dotVec2(tmpVecM, tmpVecN);
                            int norm = Geometry.distanceSquared(opos[0], opos[1], unitPos[0], unitPos[1]);
                            int result = Utils.divFixed(dot + 2, norm);
                            int score = Utils.mulFixed(81, result);
                            if (score > bestFollowScore) {
                                bestFollowScore = score;
                                entry2[0] = score;
                                entry2[1] = n;
                            }
                        }
                    }
                }
            }

            // Evaluate action 3
            int[] entry3 = candidateScores[3];
            scoreItemUse(entry3, unit);

            // Combine: weight * score * action history / 1000
            for (int a = 0; a < 4; a++) {
                int weight;
                if (a == 0) {
                    weight = 10;
                } else if (a == 1) {
                    weight = actionWeights[unit.slotIndex][0];
                } else if (a == 2) {
                    weight = actionWeights[unit.slotIndex][2];
                } else if (a == 3) {
                    if (GameState.boostMeters[unit.slotIndex] >= 10000) {
                        weight = Utils.toIntFixed(GameState.rankScores[unit.slotIndex] * 5);
                    } else {
                        weight = actionWeights[unit.slotIndex][1];
                    }
                } else {
                    weight = 0;
                }
                int weighted = Utils.toIntFixed(candidateScores[a][0]);
                // Multiplication runs before the division by 1000. With a fresh history of
                // 1,000,000, the product overflows int once weight times weighted passes 2147. For
                // example, weight 3 and weighted 5 give 15,000,000 / 1000 = 15,000.
                int combined = weight * weighted * actionScores[spriteIdx][a] / 1000;
                scoreBuf[spriteIdx][a] = combined;
            }

            // Select action with highest score
            int bestAction = 0;
            int bestVal = scoreBuf[spriteIdx][0];
            // The test is strict, so ties go to the lower action index and action 0 wins when all
            // scores are equal.
            for (int a = 1; a < 4; a++) {
                if (scoreBuf[spriteIdx][a] > bestVal) {
                    bestVal = scoreBuf[spriteIdx][a];
                    bestAction = a;
                }
            }

            int prevAction = actionIds[spriteIdx];
            actionIds[spriteIdx] = bestAction;
            // Neither action 0 nor action 3 writes slot 1 in this class, so for them the target is
            // whatever that slot already holds.
            targetIds[spriteIdx] = candidateScores[bestAction][1];

            // If action changed, update spans and scores
            if (actionIds[spriteIdx] != prevAction) {
                // Leaving an action halves its history, which makes an immediate switch back less
                // likely. The new action's history restarts at 1,000,000.
                actionScores[spriteIdx][prevAction] >>= 1;
                // Returning to the waypoint after chasing or following picks a fresh waypoint cell
                // from the current position.
                if (bestAction == 0 && (prevAction == 2 || prevAction == 1)) {
                    unit.spanY[0] = GameState.waypointAhead(unitPos[0], unitPos[1]);
                }
                actionScores[spriteIdx][bestAction] = 1000000;
            }
        }
    }

    /** Decay action scores. */
    public static void decayScores() {
        // The running action loses 20 per call and every other action gains 20, with no bound.
        // After 100 calls from 1,000,000, the running action sits at 998,000 and the others at
        // 1,002,000.
        for (int u = 0; u < 4; u++) {
            int action = actionIds[u];
            int[] row = actionScores[u];
            for (int a = 0; a < 4; a++) {
                if (action == a) {
                    row[a] -= 20;
                } else {
                    row[a] += 20;
                }
            }
        }
    }

    /** Compute the action 3 score from the unit's held item and current action. */
    private static void scoreItemUse(int[] cands, GameObject unit) {
        int idx = unit.slotIndex;
        int heldItem = GameState.heldItems[idx];
        int bonus = 0;

        if (GameState.boostMeters[idx] >= 10000) {
            // 73728 is 9 times 8192. Every other listed item gives 8192, which rises tenfold to
            // 81920 while chasing, or for item 1 also while following. Item 3 scores only on
            // terrain, and unlisted items score 0.
            bonus = 73728;
        } else if (heldItem == 0) {
            bonus = 8192;
            if (actionIds[idx] == 1) bonus = 81920;
        } else if (heldItem == 1) {
            bonus = 8192;
            if (actionIds[idx] == 1 || actionIds[idx] == 2) bonus = 81920;
        } else if (heldItem == 6) {
            bonus = 8192;
            if (actionIds[idx] == 1) bonus = 81920;
        } else if (heldItem == 3 && BattleWorld.isOnTerrain(unit)) {
            bonus = 8192;
            if (actionIds[idx] == 1) bonus = 81920;
        } else if (heldItem == 4) {
            bonus = 8192;
            if (actionIds[idx] == 1) bonus = 81920;
        } else if (heldItem == 2) {
            bonus = 8192;
            if (actionIds[idx] == 1) bonus = 81920;
        }

        cands[0] = bonus;
    }

    /** Recompute the action 3 score for a unit. */
    public static void rescoreItemUse(GameObject unit) {
        int idx = unit.slotIndex;
        int weight;
        if (GameState.boostMeters[idx] >= 10000) {
            weight = Utils.toIntFixed(GameState.rankScores[idx] * 5);
        } else {
            weight = actionWeights[idx][1];
        }
        // Floored at 1 because the result is divided by it below. baseBonus is floored for the
        // same reason.
        if (weight == 0) weight = 1;

        scoreItemUse(candidateScores[3], unit);
        // This is negative when weight exceeds 5.
        int randomBonus = (5 - weight) * GameEngine.randomInt(600);
        int baseBonus = candidateScores[3][0];
        if (baseBonus == 0) baseBonus = 1;

        int currentScore = scoreBuf[idx][actionIds[idx]];
        int history = actionScores[idx][actionIds[idx]];
        // Reads scoreBuf as the last chooseAction pass left it, so this must run after that pass.
        // history belongs to the current action and must not be zero, or the division throws
        // ArithmeticException.
        actionScores[idx][3] = (int) (1000L * (currentScore + randomBonus * (currentScore / history + weight * baseBonus)) / weight / baseBonus);
    }
}
