/**
 * Shared round state kept in static fields. The cup tables are indexed first by cursor, 0 to 8,
 * and then by step or column, 0 to 3.
 */
public final class GameState {

    /**
     * Tracks for each cup and race. groupOf maps tracks 0 to 3 to group 0, 4 to 7 to group 1,
     * and anything else to group 2.
     */
    public static final byte[][] cupTracks = {
        {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11},
        {1, 3, 6, 8}, {2, 6, 7, 10}, {0, 4, 5, 11},
        {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}
    };
    private static byte[][] lapCounts = {
        {3, 3, 3, 3}, {3, 3, 3, 3}, {3, 3, 3, 3},
        {5, 5, 5, 5}, {4, 3, 3, 3}, {10, 10, 10, 10},
        {5, 5, 5, 5}, {5, 5, 5, 5}, {5, 5, 5, 5}
    };
    public static final byte[][] cupSpeedClasses = {
        {0, 0, 0, 0}, {0, 0, 0, 1}, {0, 0, 1, 1},
        {1, 1, 1, 1}, {1, 1, 1, 2}, {1, 1, 2, 2},
        {2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2, 2, 2}
    };
    public static boolean moving;
    public static int phase;
    public static int trackGroup;
    public static int trackId;
    public static int speedClass;
    public static boolean[] unlockedGroups = new boolean[3];
    public static boolean[] unlockedCups = new boolean[9];
    /**
     * -1 means no cup is selected, and initRound then targets track 0.
     */
    public static int cursor = -1;
    public static int step;
    public static byte[] cupDrivers = new byte[4];
    public static int column;
    public static int[][] bestPlaces = new int[3][4];
    public static int[][] bestTimes = new int[3][4];
    public static int[][] cupPlaces = new int[4][4];
    public static int[] bestScores = new int[9];
    public static int index;
    public static int size;
    public static int overflows;
    public static byte[] playerDrivers = new byte[4];
    public static int[] results = new int[4];
    public static int tick;
    public static int[] groupChoices = Utils.createSelection(3);
    public static int[] cupChoices = Utils.createSelection(9);
    public static int[] playerCountChoices = Utils.createSelection(3);
    public static int[] trackChoices = Utils.createSelection(12);
    public static int[] driverChoices = Utils.createWrappingSelection(8);
    public static int[] eraseTimers = Utils.createWrappingSelection(9);
    public static int[] order = new int[4];
    public static byte[] kartSprites = new byte[4];
    public static byte[] stepFlags = new byte[4];
    public static int[][] pairA = new int[4][2];
    public static int[][] pairB = new int[4][2];
    public static byte[] bobOffsets = new byte[4];
    public static int[] statusIcons = new int[4];
    public static int[] statusTimers = new int[4];
    public static int[][] pairGrid = new int[4][2];
    public static int[] laneScores = new int[4];
    public static byte[] kartDrivers = new byte[4];
    public static int[] rankScores = new int[4];
    public static int[] heldItems = new int[4];
    public static int[] hold = new int[4];
    public static int[] boostMeters = new int[4];
    public static int[] boostTimers = new int[4];
    public static int[] activePower = new int[4];
    public static int hintFlags;
    public static byte[] pedalStates = new byte[4];
    public static byte[] lastCheckpoints = new byte[4];
    public static int[][] checkpointTicks = new int[4][16];
    public static byte[] lapsDone = new byte[4];
    public static int[] raceTimes = new int[4];
    public static byte[] racePlaces = new byte[4];
    public static boolean[] stillRacing = new boolean[4];
    public static int[] counters = new int[4];
    public static int[] bonusCounters = new int[4];
    public static int[] sequenceA;
    public static int[] sequenceB;
    public static int[] extraA = new int[4];
    public static int[] extraB = new int[4];
    public static int total;
    private static int[] scratchVec = new int[3];

    public static void initRound() {
        // Group 0 and cup 0 are always marked available, whatever else has been played.
        unlockedGroups[0] = true;
        unlockedCups[0] = true;
        if (phase == 4) {
            if (cursor != -1) {
                trackId = cupTracks[cursor][step];
            } else {
                trackId = 0;
            }
            trackGroup = groupOf(trackId);
            int idx = 4;
            while (--idx >= 0) {
                kartDrivers[idx] = cupDrivers[idx];
            }
        } else if (phase == 5) {
            // Phase 5 fixes only the first driver, and fillDrivers picks the other three so that
            // none repeats it.
            kartDrivers[0] = playerDrivers[index];
            fillDrivers();
        }
        int idx = 4;
        while (--idx >= 0) {
            boostMeters[idx] = 10000;
            lapsDone[idx] = -1;
            lastCheckpoints[idx] = -1;
            heldItems[idx] = -1;
            raceTimes[idx] = 0;
            moving = false;
            pedalStates[idx] = 0;
            stillRacing[idx] = false;
            hold[idx] = 0;
            extraA[idx] = 0;
            extraB[idx] = 0;
            bonusCounters[idx] = 0;
            boostTimers[idx] = 0;
            stepFlags[idx] = 1;
            statusIcons[idx] = -1;
            statusTimers[idx] = 0;
            order[idx] = -1;
        }
        // Slot 0 never takes a random value, and a repeated roll leaves its slot at -1; the loop
        // below fills those gaps.
        boolean[] taken = new boolean[4];
        int slotIdx = 4;
        while (--slotIdx >= 0) {
            int rnd = GameEngine.randomInt(4);
            if (slotIdx != 0 && !taken[rnd]) {
                order[slotIdx] = rnd;
                taken[rnd] = true;
            }
        }
        // Give every unassigned slot the lowest value not yet taken
        int orderIdx = 4;
        // The number of -1 slots always equals the number of values not yet taken, so order ends
        // as a permutation of 0 to 3. For example, rolls 2, 2 and 0 for slots 3, 2 and 1 give
        // order {3, 0, 1, 2}.
        while (--orderIdx >= 0) {
            if (order[orderIdx] != -1) {
                continue;
            }
            int free;
            for (free = 0; taken[free] && free <= 3; free++);
            if (free > 3) {
                break;
            }
            order[orderIdx] = free;
            taken[free] = true;
        }

        // The sequences are sized after the spawn points load, because their length is spawnCount.
        // In sequenceB, -1 marks a free entry, the same value markFree writes.
        BattleWorld.loadSpawnPoints();
        sequenceA = new int[BattleWorld.spawnCount];
        sequenceB = new int[BattleWorld.spawnCount];
        int seqIdx = BattleWorld.spawnCount;
        while (--seqIdx >= 0) {
            sequenceB[seqIdx] = -1;
        }
    }

    public static void resetChoices() {
        Utils.setSlotValue(groupChoices, 0);
        Utils.setSlotValue(driverChoices, 0);
        Utils.setSlotValue(playerCountChoices, 0);
        Utils.setSlotValue(trackChoices, 0);
        Utils.setSlotValue(cupChoices, 0);
        Utils.setSlotValue(eraseTimers, 8);
    }

    /**
     * count must not exceed 4, the length of results.
     */
    public static void startSequence(int count) {
        size = count;
        index = 0;
        int idx = count;
        while (--idx >= 0) {
            results[idx] = 0;
        }
    }

    /**
     * Marks all four entries as unplaced and lines column up with the current step.
     */
    public static void markAllRacing() {
        int idx = 4;
        while (--idx >= 0) {
            stillRacing[idx] = true;
        }
        BattleWorld.unitIndex = 0;
        column = step;
    }

    // One plus the number of other type-17 entities ranked ahead of this one
    public static int rankOf(int idx) {
        // Entries that are already placed keep their stored place unless play is running.
        if (!stillRacing[idx] && !HudRenderer.countingDown) {
            return racePlaces[idx];
        }
        // Targets wrap. With 5 checkpoints, target 4 is followed by 0, and -1 (no target yet) has
        // next target 0 but compares as 4.
        int oldTarget;
        int nextTarget = (oldTarget = lastCheckpoints[idx]) + 1;
        if (oldTarget == TileGrid.checkpointCount - 1) {
            nextTarget = 0;
        }
        if (oldTarget == -1) {
            oldTarget = TileGrid.checkpointCount - 1;
        }
        int curDist = checkpointDistance(idx, nextTarget);
        byte curLaps = lapsDone[idx];
        int higher = 0;
        // An entity is ahead if it has more laps, the same laps with a further target, or the
        // same laps and next target with a smaller squared distance to it. The sprite index also
        // indexes lastCheckpoints and lapsDone, so type-17 sprites must sit at indices 0 to 3.
        int other = SpriteList.count;
        while (--other >= 0) {
            if (SpriteList.get(other).objectType != 17 || other == idx) {
                continue;
            }
            int otherTarget = lastCheckpoints[other];
            int otherNext = 0;
            if (otherTarget != TileGrid.checkpointCount - 1) {
                otherNext = otherTarget + 1;
            }
            if (otherTarget == -1) {
                otherTarget = TileGrid.checkpointCount - 1;
            }
            byte otherLaps;
            if ((otherLaps = lapsDone[other]) <= curLaps) {
                if (otherLaps != curLaps || otherTarget <= oldTarget) {
                    if (otherLaps != curLaps || otherNext != nextTarget
                            || checkpointDistance(other, otherNext) >= curDist) {
                        continue;
                    }
                    higher++;
                    continue;
                }
                higher++;
                continue;
            }
            higher++;
        }
        return higher + 1;
    }

    /**
     * Squared distance from the sprite's location to the midpoint of the checkpoint line's
     * two corners. The shift applies after the add, so corners (10, 20) and (30, 40) give a
     * midpoint of (20, 30).
     */
    private static int checkpointDistance(int idx, int checkpoint) {
        int[][] corners;
        int midX = (corners = TileGrid.checkpointLines[checkpoint])[0][0] + corners[1][0] >> 1;
        int midY = corners[0][1] + corners[1][1] >> 1;
        int[] pos;
        return Geometry.distanceSquared((pos = SpriteList.get(idx).location)[0], pos[1], midX, midY);
    }

    /**
     * True only when no entry is unplaced and every lapsDone is at least 3.
     */
    public static boolean allFinished() {
        int length = stillRacing.length;
        while (--length >= 0) {
            if (stillRacing[length] || lapsDone[length] < 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rolls 0 to 6 map one-to-one onto items 0 to 6; -1 comes only from a roll outside that
     * range.
     */
    public static int pickItem() {
        int item;
        switch (GameEngine.randomInt(7)) {
            case 0:
                item = 6;
                break;
            case 1:
                item = 5;
                break;
            case 2:
                item = 3;
                break;
            case 3:
                item = 4;
                break;
            case 4:
                item = 2;
                break;
            case 5:
                item = 0;
                break;
            case 6:
                item = 1;
                break;
            default:
                item = -1;
                break;
        }
        return item;
    }

    /**
     * Multiplying before dividing keeps the fraction, so rolls 0 to 4 give 1638, 1965, 2293, 2620
     * and 2948.
     */
    public static int randomDelay() {
        return 1638 + GameEngine.randomInt(5) * 1638 / 5;
    }

    /**
     * Finds the nearest and second-nearest waypoints to (x, y). The downward scans with
     * strict comparisons keep the highest index on ties. The pair of last and 0 returns 0; any
     * other pair goes through maxValue.
     */
    public static int waypointAhead(int x, int y) {
        int best = Integer.MAX_VALUE;
        int bestSecond = Integer.MAX_VALUE;
        int firstIdx = 0;
        int secondIdx = 0;
        int loopA = TileGrid.waypointCount;
        while (--loopA >= 0) {
            int dist;
            if ((dist = Geometry.distanceSquared(TileGrid.waypointCoords[loopA][0],
                    TileGrid.waypointCoords[loopA][1], x, y)) < best) {
                best = dist;
                firstIdx = loopA;
            }
        }
        int loopB = TileGrid.waypointCount;
        while (--loopB >= 0) {
            int dist;
            if ((dist = Geometry.distanceSquared(TileGrid.waypointCoords[loopB][0],
                    TileGrid.waypointCoords[loopB][1], x, y)) < bestSecond && firstIdx != loopB) {
                bestSecond = dist;
                secondIdx = loopB;
            }
        }
        if (firstIdx == TileGrid.waypointCount - 1 && secondIdx == 0) {
            return 0;
        }
        if (secondIdx == TileGrid.waypointCount - 1 && firstIdx == 0) {
            return 0;
        }
        return Utils.maxValue(firstIdx, secondIdx);
    }

    public static int nextWaypoint(int cur) {
        int next;
        if ((next = cur + 1) >= TileGrid.waypointCount) {
            return 0;
        }
        return next;
    }

    public static void startBoost(int idx) {
        boostMeters[idx] = 0;
        boostTimers[idx] = 4000;
    }

    public static int avoidanceTurn() {
        return Utils.mulFixed(655, 8192);
    }

    public static void useItem(GameObject node, int item) {
        // Clears hold, extraA and extraB for the node first, so items 1, 5 and 6 leave exactly
        // one of them set. Every item ends with the held item cleared.
        int id = node.slotIndex;
        extraB[id] = 0;
        hold[id] = 0;
        extraA[id] = 0;
        int[] pos = node.location;
        if (item == 0) {
            byte place;
            int count;
            // Place 1 picks a count of 2 to 4, and any other place picks a count below its own.
            // The entry holding that count as its place is used, or entry 0 when no entry does.
            if ((place = racePlaces[node.slotIndex]) == 1) {
                count = GameEngine.randomInt(3) + 2;
            } else {
                count = GameEngine.randomInt(place - 1) + 1;
            }
            int idx = 4;
            int found;
            while (true) {
                if (--idx < 0) {
                    found = 0;
                    break;
                }
                if (racePlaces[idx] == count) {
                    found = idx;
                    break;
                }
            }
            int[] vel = node.facing;
            int lane;
            if ((lane = waypointAhead(pos[0], pos[1])) >= TileGrid.waypointCount) {
                lane = 0;
            }
            // Only node 0 takes its lane from its position; other nodes reuse spanY[0].
            if (node.slotIndex != 0) {
                lane = node.spanY[0];
            }
            BattleWorld.spawnProjectile(1, node.slotIndex, found, lane, pos[0], pos[1], pos[2],
                    vel[0], vel[1], vel[2]);
        } else if (item == 4) {
            int[] aim = node.velocity;
            int[] vel = node.facing;
            int lane = waypointAhead(pos[0], pos[1]);
            // scratchVec is shared scratch, and each item that uses it overwrites its contents.
            scratchVec[0] = node.facing[0];
            scratchVec[1] = node.facing[1];
            scratchVec[2] = node.facing[2];
            Utils.normalizeVec3(scratchVec);
            Utils.scaleVec3(scratchVec, 26212);
            if (node.slotIndex != 0) {
                lane = node.spanY[0];
            } else {
                // Node 0 fires two lanes ahead, wrapping around; with 8 lanes, lane 7 becomes lane
                // 1.
                lane += 2;
                if (lane > TileGrid.waypointCount - 1) {
                    lane -= TileGrid.waypointCount;
                }
            }
            BattleWorld.spawnMissile(0, lane, pos[0] + scratchVec[0], pos[1] + scratchVec[1],
                    pos[2] + scratchVec[2], aim[0], aim[1], aim[2], vel[0], vel[1], vel[2], 3000, 150);
        } else if (item == 1) {
            hold[node.slotIndex] = 15000;
        } else if (item == 2) {
            int[] vel = node.facing;
            scratchVec[0] = node.facing[0];
            scratchVec[1] = node.facing[1];
            Utils.normalizeFixed(scratchVec);
            Utils.scaleVec2Fixed(scratchVec, 0);
            Utils.addVec3(scratchVec, node.location);
            int lane = waypointAhead(pos[0], pos[1]);
            if (node.slotIndex != 0) {
                lane = node.spanY[0];
            }
            BattleWorld.spawnArrow(lane,
                    Utils.modPositive(lane + 8, TileGrid.waypointCount - 1),
                    scratchVec[0], scratchVec[1], node.location[2], vel[0], vel[1], vel[2], 500);
        } else if (item == 3) {
            scratchVec[0] = node.facing[0];
            scratchVec[1] = node.facing[1];
            Utils.normalizeFixed(scratchVec);
            Utils.scaleVec2Fixed(scratchVec, 0);
            Utils.addVec3(scratchVec, node.location);
            BattleWorld.spawnShield(scratchVec[0], scratchVec[1], node.location[2], 400);
        } else if (item == 5) {
            extraA[id] = 10000;
            node.spanY[0] = waypointAhead(pos[0], pos[1]);
        } else if (item == 6) {
            extraB[id] = 10000;
        }
        heldItems[id] = -1;
    }

    /**
     * A zero total ranks by index alone. Otherwise the rank is one plus the number of entries with
     * a strictly higher total, so ties share a rank: totals {10, 10, 5, 0} rank entries 0 to 2 as
     * 1, 1 and 3.
     */
    public static int countHigher(int idx) {
        int ownSum;
        if ((ownSum = sumScore(idx)) == 0) {
            return idx + 1;
        }
        int rank = 1;
        int scan = 4;
        while (--scan >= 0) {
            if (scan != idx && sumScore(scan) > ownSum) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Lower nonzero results rank first. Zero results count neither for nor against, and only the
     * first size slots are compared.
     */
    public static int rankOfSlot(int slotIdx) {
        int value;
        if ((value = results[slotIdx]) == 0) {
            return slotIdx + 1;
        }
        int rank = 1;
        int scan = size;
        while (--scan >= 0) {
            int other;
            if (scan != slotIdx && ((other = results[scan]) > 0 && other < value)) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Adds columns 0 through step, at most four columns. With places {1, 3, 0, 0} and step 1, the
     * total is 8 + 4 = 12.
     */
    public static int sumScore(int idx) {
        int sum = 0;
        for (int col = 0; col <= step && col < 4; col++) {
            sum += scoreOf(cupPlaces[idx][col]);
        }
        return sum;
    }

    public static int scoreOf(int place) {
        if (place == 1) {
            return 8;
        }
        if (place == 2) {
            return 6;
        }
        if (place == 3) {
            return 4;
        }
        if (place == 4) {
            return 3;
        }
        if (place == 5) {
            return 2;
        }
        if (place == 6) {
            return 1;
        }
        return 0;
    }

    /**
     * Every matching entry is freed, not just the first.
     */
    public static void markFree(int target) {
        int length = sequenceB.length;
        while (--length >= 0) {
            if (sequenceB[length] == target) {
                sequenceB[length] = -1;
            }
        }
    }

    /**
     * Places above the count of placed entries are assigned to their unplaced holders in order.
     */
    public static void promote() {
        int clean = 0;
        int length = stillRacing.length;
        while (--length >= 0) {
            if (!stillRacing[length]) {
                clean++;
            } else {
                // ranked afresh: a place from before this update's crossings can match a new place
                racePlaces[length] = (byte) rankOf(length);
            }
        }
        for (int place = clean + 1; place <= 4; place++) {
            int found = -1;
            int scan = 4;
            while (--scan >= 0) {
                if (racePlaces[scan] == place) {
                    found = scan;
                    break;
                }
            }
            if (found != -1 && stillRacing[found]) {
                byte foundPlace = racePlaces[found];
                lapsDone[found] = 3;
                stillRacing[found] = false;
                if (phase == 4) {
                    cupPlaces[found][column] = foundPlace;
                }
                int prev = -1;
                for (int scanAbove = 0; scanAbove < 4; scanAbove++) {
                    if (racePlaces[scanAbove] == foundPlace - 1) {
                        prev = scanAbove;
                        break;
                    }
                }
                // Race times build down the ranking: each newly placed kart adds up to 4000 to the
                // race time of the place just above it, or to its own when no one holds that place.
                raceTimes[found] = raceTimes[prev == -1 ? found : prev] + GameEngine.randomInt(4000);
            }
        }
    }

    /**
     * Locks every unplaced entry. In phases 3 and 4, entry 0 swaps places with whoever held place
     * 1 before its result is stored.
     */
    public static void advance(boolean immediate) {
        int length = stillRacing.length;
        while (--length >= 0) {
            if (stillRacing[length]) {
                lapsDone[length] = 3;
                stillRacing[length] = false;
                if (phase == 3 && length == 0) {
                    int trackInGroup = trackId % 4;
                    if (racePlaces[0] != 1) {
                        for (int other = 1; other < 4; other++) {
                            if (racePlaces[other] == 1) {
                                racePlaces[other] = racePlaces[0];
                                racePlaces[0] = 1;
                            }
                        }
                    }
                    bestPlaces[trackGroup][trackInGroup] = 1;
                    Progress.save();
                } else if (phase == 4) {
                    if (length == 0) {
                        if (racePlaces[0] != 1) {
                            for (int other = 1; other < 4; other++) {
                                if (racePlaces[other] == 1) {
                                    racePlaces[other] = racePlaces[0];
                                    racePlaces[0] = 1;
                                }
                            }
                        }
                        cupPlaces[length][column] = 1;
                    } else {
                        cupPlaces[length][column] = racePlaces[length];
                    }
                }
                // The race time is read here, before the next line resets it.
                if (length == 0 && phase == 5) {
                    results[index] = raceTimes[length];
                }
                raceTimes[length] = 0;
            }
        }
        if (phase == 4) {
            // The tables have four columns, so trackId and speedClass change only while step
            // stays below 4.
            if (++step < 4) {
                trackId = cupTracks[cursor][step];
                speedClass = cupSpeedClasses[cursor][step];
            }
            Progress.save();
        }
    }

    /**
     * State 8 is sticky: once it is set, this method changes neither the state nor its timer.
     */
    public static void showStatus(int idx, int value) {
        if (statusIcons[idx] != 8) {
            statusIcons[idx] = value;
            statusTimers[idx] = 2000;
        }
    }

    // Fill the remaining drivers with distinct values not yet present in the mask
    public static void fillDrivers() {
        // The mask covers drivers 0 to 7, so kartDrivers[0] must be in that range. Each chosen driver
        // is removed from the mask so later picks skip it.
        int bit = 7;
        int mask = 0xFF & ~(1 << kartDrivers[0]);
        for (int kartIdx = 1; kartIdx < 4; kartIdx++) {
            kartDrivers[kartIdx] = (byte) Utils.pickRandomBit(mask, bit--);
            mask &= ~(1 << kartDrivers[kartIdx]);
        }
    }

    /**
     * Negative values fall into group 2.
     */
    public static int groupOf(int value) {
        if (value >= 0 && value <= 3) {
            return 0;
        }
        if (value >= 4 && value <= 7) {
            return 1;
        }
        return 2;
    }

    public static int lapCount() {
        // Indexed by column, which lags step until markAllRacing copies it.
        if (phase == 4) {
            return lapCounts[cursor][column];
        }
        return 3;
    }

    /**
     * The grid is cleared before Progress.save, so the saved state holds the empty grid.
     */
    public static void resetGame() {
        cursor = -1;
        step = 0;
        column = 0;
        int idx = 4;
        while (--idx >= 0) {
            int col = 4;
            while (--col >= 0) {
                cupPlaces[idx][col] = 0;
            }
        }
        Progress.save();
        Progress.reset();
        BattleWorld.pendingUpdate = true;
        Progress.setState(7);
    }

    public static void tryCommit() {
        // Commits only once all four steps are played. A rank of 3 or better keeps the lower of
        // the new rank and the stored one.
        if (cursor < 9 && step >= 4) {
            int rank;
            if ((rank = countHigher(0)) <= 3) {
                if (bestScores[cursor] > 0) {
                    bestScores[cursor] = Utils.minValue(rank, bestScores[cursor]);
                } else {
                    bestScores[cursor] = rank;
                }
            }
            if (rank <= 3) {
                // Past the last cup, the cursor stays at 8 and the overflow is counted.
                // tutorialShown is set when a cup that was not yet unlocked becomes unlocked.
                if (++cursor < 9) {
                    Utils.setSlotValue(cupChoices, cursor);
                    if (!unlockedCups[cursor]) {
                        BattleWorld.tutorialShown = true;
                    }
                    unlockedCups[cursor] = true;
                } else {
                    overflows++;
                    cursor--;
                }
            }
        }
    }
}
