/**
 * Turns the tile grid of one group into drawable terrain. load scans TileGrid and matches the
 * terrain of neighbouring cell sides; it stores terrain overrides per cell in cellData and overlay
 * image numbers in cellFlags, then sizes the sprite buckets. drawCell and drawDecoration draw at
 * 32 pixels per column, 16 per row and 8 per height step. drawCellSprites queues a cell's objects
 * into ring buckets kept per column, and flushSprites draws the queued records whose sort key lies
 * above a row's base line. load must run before any drawing, and every method shares the scratch
 * array tmpPoint.
 */
public final class TileMap {
    /**
     * Unit steps for directions 0 to 3: +x, +y, -x, -y.
     */
    private static final int[][] DIRECTIONS = new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    /**
     * Point inside a cell on which objects are centred, indexed by the cell flag for layer 0 and
     * by flag + 2 for layer 1.
     */
    private static final int[][] CELL_OFFSETS = new int[][]{{10, 5}, {21, 5}, {21, 10}, {10, 10}};
    /**
     * 0 means no override; otherwise the value is (code << 4) + 1, so code 3 is stored as 49.
     */
    private static byte[][] cellData;
    /**
     * 0 marks a free cell, 1 marks a cell that a neighbouring pattern takes without drawing
     * anything, and larger values pick an overlay image.
     */
    private static byte[][] cellFlags;
    /**
     * offsetPoint writes the first two entries and sprite records use all four, so each matchCell
     * or testCell call overwrites any point computed earlier.
     */
    private static final int[] tmpPoint = new int[4];
    /**
     * (w - 1) / 32 + 2 is the most 32-pixel columns a view w pixels wide can overlap, e.g. 9 for
     * width 240, so columns on screen together never share a bucket.
     */
    private static int visibleBlocks;
    private static int[][] cellSprites;
    private static int spriteCount;
    private static int currentGroup;
    /**
     * Four entries per terrain type: entry 0 is the base tile image, entry 1 the edge image and
     * entry 2 the decoration image.
     */
    private static int[] groupTerrain;

    public static void load(int group) {
        currentGroup = group;
        groupTerrain = UnitTables.terrainData[group];
        cellData = new byte[TileGrid.height][TileGrid.width];
        for (int y = 0; y < TileGrid.height; y++) {
            for (int x = 0; x < TileGrid.width; x++) {
                int code;
                // A non-negative free-cell code becomes the cell's override.
                if ((code = TileGrid.getFreeCell(x, y)) >= 0) {
                    setCell(x, y, code);
                }
            }
        }
        // Flags start at 0 and are written during the row-major scan below; testCell rejects
        // flagged cells, so a pattern placed at an earlier cell blocks later matches that touch
        // it.
        cellFlags = new byte[TileGrid.height][TileGrid.width];
        for (int a = 0; a < 1; a++) {
            for (int y = 0; y < TileGrid.height; y++) {
                inner:
                for (int x = 0; x < TileGrid.width; x++) {
                    int cellHeight;
                    cellHeight = TileGrid.getCellHeight(x, y, 0);
                    // Sides 0 and 2 must both be unflagged, have a slope of 0, and sit at
                    // height cellHeight.
                    if (testCell(x, y, 0, 0, 0, 0, 0, cellHeight) && testCell(x, y, 0, 0, 0, 2, 0, cellHeight)) {
                        // With invert 1, matchCell is true when the side does not hold a valid
                        // type, so this branch handles a cell whose sides 0 and 2 both lack one.
                        // It then tries each direction for a corner shape among the neighbours.
                        if (matchCell(x, y, 0, 0, 0, 0, 0, 1) && matchCell(x, y, 0, 0, 0, 2, 0, 1)) {
                            for (int z = 0; z < 4; z++) {
                                if (matchCell(x, y, z, 0, -1, 2, 0, 0) && matchCell(x, y, z, -1, 0, 1, 0, 0) && testCell(x, y, z, -1, 0, 1, 0, cellHeight) && testCell(x, y, z, 0, -1, 2, 0, cellHeight) && (a == 1 || matchCell(x, y, z, 1, -1, 2, 0, 0) && matchCell(x, y, z, 1, 0, 0, 0, 1) && matchCell(x, y, z, -1, 1, 1, 0, 0) && matchCell(x, y, z, 0, 1, 3, 0, 1))) {
                                    // Values 2 to 5 record which direction matched; if no
                                    // direction matches, the cell stays at 0.
                                    cellFlags[y][x] = (byte) (z + 2);
                                    continue inner;
                                }
                            }
                            continue;
                        }
                        // Exactly one of sides 0 and 2 holds a valid type. i is 0 when side 0 is
                        // the valid one and 1 otherwise, and c flips it; since z = 2i + flag, c
                        // turns the direction round. d swaps the along and across offsets.
                        if (matchCell(x, y, 0, 0, 0, 0, 0, 0) ^ matchCell(x, y, 0, 0, 0, 2, 0, 0)) {
                            int flag = TileGrid.getCellFlag(x, y);
                            for (int c = 0; c < 2; c++) {
                                for (int d = 0; d < 2; d++) {
                                    int i;
                                    i = (matchCell(x, y, 0, 0, 0, 0, 0, 0) ? 0 : 1) ^ c;
                                    int z;
                                    z = (i << 1) + flag;
                                    if (testCell(x, y, z, 1, 0, 0, d, cellHeight) && testCell(x, y, z, 1, 0, 2, d, cellHeight) && matchCell(x, y, z, 1, 0, 0, d, c ^ 1) && matchCell(x, y, z, 1, -1, 2, d, c)) {
                                        offsetPoint(tmpPoint, x, y, z, -1, -1, d);
                                        if (((TileGrid.getCellFlag(x, y) ^ z) & 1) == 0) {
                                            if ((c == 0) || matchCell(x, y, z, 1, 0, 2, d, 0)) {
                                                if ((a == 1) || (matchCell(x, y, z, -1, 1, 0, d, c) && matchCell(x, y, z, -1, 1, 1, d, c ^ 1) && matchCell(x, y, z, 2, -1, 2, d, c) && matchCell(x, y, z, 2, 0, 0, d, c ^ 1))) {
                                                    // The override takes the cell's own terrain from
                                                    // layer i ^ 1 ^ c; with c == 1 the next cell along
                                                    // the direction gets the same code.
                                                    int q = TileGrid.getCellTerrain(x, y, i ^ 1 ^ c);
                                                    setCell(x, y, q);
                                                    if (c == 1) {
                                                        // Recomputed here because the matchCell calls above
                                                        // overwrote tmpPoint.
                                                        offsetPoint(tmpPoint, x, y, z, 1, 0, d);
                                                        setCell(tmpPoint[0], tmpPoint[1], q);
                                                    }
                                                    // Example z = 2, d = 0, c = 0: this cell gets 18 + 4
                                                    // + 1 = 23 and its neighbour gets 22, two adjacent
                                                    // overlay images.
                                                    if (((z & 1) ^ d) == 0) {
                                                        cellFlags[y][x] = (byte) (18 + (z << 1) + (z >> 1 ^ d) + (c << 3));
                                                        offsetPoint(tmpPoint, x, y, z, 1, 0, d);
                                                        cellFlags[tmpPoint[1]][tmpPoint[0]] = (byte) (18 + (z << 1) + (z >> 1 ^ 1 ^ d) + (c << 3));
                                                    } else {
                                                        // Example z = 1, d = 0, c = 0: the cell one step
                                                        // along gets 11, and this cell gets 1, which
                                                        // reserves it without drawing.
                                                        offsetPoint(tmpPoint, x, y, z, z >> 1 ^ 1, 0, d);
                                                        cellFlags[tmpPoint[1]][tmpPoint[0]] = (byte) (z + 10 + (c << 2));
                                                        offsetPoint(tmpPoint, x, y, z, z >> 1, 0, d);
                                                        cellFlags[tmpPoint[1]][tmpPoint[0]] = 1;
                                                    }
                                                    // This leaves only the d loop, so the c loop still
                                                    // moves on to its next value.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        visibleBlocks = (Renderer.getTargetWidth() - 1) / 32 + 2;
        // Buckets are reallocated only when missing or too few, and only then is spriteCount
        // reset.
        if (cellSprites == null || cellSprites.length < visibleBlocks) {
            cellSprites = new int[visibleBlocks][];
            for (int i = 0; i < visibleBlocks; i++) {
                cellSprites[i] = Utils.createRing(4, 16);
            }
            spriteCount = 0;
        }
    }

    /**
     * Tests whether the neighbouring cell side reached by the given offset holds a valid type.
     *
     * @param x cell x
     * @param y cell y
     * @param dir direction index
     * @param along offset along the direction
     * @param across offset across the direction
     * @param side side rotation
     * @param swap swaps the two offsets when 1
     * @param invert 1 to invert the result
     * @return result
     */
    public static boolean matchCell(int x, int y, int dir, int along, int across, int side, int swap, int invert) {
        // Precedence makes the last line isValidType(q) ^ (invert == 1), so invert 1 inverts the result.
        offsetPoint(tmpPoint, x, y, dir, along, across, swap);
        int q;
        // With s = (side + dir) & 3, the layer passed is (s >> 1) ^ ((1 ^ flag) & s). A flag of 1
        // gives layer 0 for s 0 and 1 and layer 1 for s 2 and 3; a flag of 0 gives 0, 1, 1, 0.
        q = TileGrid.getCellTerrainSafe(tmpPoint[0], tmpPoint[1],
                (side + dir & 3) >> 1 ^ (1 ^ (TileGrid.getCellFlag(tmpPoint[0], tmpPoint[1]))) & side + dir & 3);
        return TileGrid.isValidType(q) ^ invert == 1;
    }

    /**
     * True only when the target cell is inside the grid, is unflagged, has a slope of 0,
     * and has a height equal to expected.
     */
    private static boolean testCell(int x, int y, int dir, int along, int across, int side, int swap, int expected) {
        offsetPoint(tmpPoint, x, y, dir, along, across, swap);
        // Uses the same layer choice as matchCell and reads cellFlags, so load must allocate
        // cellFlags before the first call.
        if (TileGrid.isInside(tmpPoint[0], tmpPoint[1])
                && cellFlags[tmpPoint[1]][tmpPoint[0]] == 0
                && TileGrid.getCellSlope(tmpPoint[0], tmpPoint[1],
                (dir + side & 3) >> 1 ^ (1 ^ (TileGrid.getCellFlag(tmpPoint[0], tmpPoint[1]))) & dir + side & 3) == 0
                && TileGrid.getCellHeight(tmpPoint[0], tmpPoint[1],
                (dir + side & 3) >> 1 ^ (1 ^ (TileGrid.getCellFlag(tmpPoint[0], tmpPoint[1]))) & dir + side & 3) == expected) {
            return true;
        }
        return false;
    }

    private static void setCell(int x, int y, int code) {
        // The + 1 keeps code 0 apart from an empty entry.
        cellData[y][x] = (byte) ((code << 4) + 1);
    }

    /**
     * swap 1 swaps m and n. m moves along the direction and n moves across it. Example: direction 1
     * with m 1, n 0 gives (x, y + 1).
     */
    private static void offsetPoint(int[] dst, int srcX, int srcY, int direction, int m, int n, int swap) {
        int temp;
        if (swap == 1) {
            temp = m;
            m = n;
            n = temp;
        }
        int[] unitStep = DIRECTIONS[direction];
        // m steps along the direction and n along its perpendicular (-step y, step x): direction 0
        // with n 1 gives (x, y + 1), and direction 2 with m 1 gives (x - 1, y).
        dst[0] = srcX + unitStep[0] * m - unitStep[1] * n;
        dst[1] = srcY + unitStep[0] * n + unitStep[1] * m;
    }

    public static void drawCell(int originX, int originY, int x, int y) {
        int cell;
        // A cell without an override draws both layers from the grid; layer 1 uses the side flag +
        // 2.
        if ((cell = cellData[y][x] & 255) == 0) {
            int px = x << 5;
            int py = (y << 4) + 16;
            int side;
            side = TileGrid.getCellFlag(x, y);
            int layer = 0;
            while (true) {
                int slope;
                slope = TileGrid.getCellSlope(x, y, layer);
                int terrain;
                terrain = TileGrid.getCellTerrain(x, y, layer);
                // Images sit with their bottom on the row base line and rise 8 pixels per height
                // step.
                int height = TileGrid.getCellHeight(x, y, layer) << 3;
                int base = terrain << 2;
                int imageId = groupTerrain[base + 0] + side + (slope << 2);
                Utils.drawImageWrapped(imageId, px, py - Renderer.getImageHeight(imageId) - height);
                // span is the edge left showing below this layer's surface. Layer 0 is compared
                // with layer 1 of the same cell, and layer 1 with layer 0 of the cell below, less
                // one step. Example: layer 0 at height 3 over layer 1 at height 1 gives 24 - 8 =
                // 16 pixels of edge.
                int span = height - (TileGrid.getCellHeight(x, y + layer, 1 - layer) - layer << 3);
                if (span > 0) {
                    int edge = groupTerrain[base + 1];
                    int edgeId = edge + Utils.minValue(side, 2);
                    Utils.fillRowSpan(edgeId, px, py - height, span);
                }
                if (++layer == 2) {
                    break;
                }
                side += 2;
            }
        } else {
            int px = x << 5;
            int py = (y << 4) + 16;
            int height = TileGrid.getCellHeight(x, y, 0) << 3;
            // The code comes from the high bits and the low four bits are added to the image id;
            // stored 49 gives code 3 and offset 0.
            int imageId = UnitTables.getTerrain(currentGroup, cell - 1 >> 4, 2) + (cell - 1 & 15);
            Utils.drawImageWrapped(imageId, px, py - Renderer.getImageHeight(imageId) - height);
            // Compared with layer 0 of the cell below, less one step, and filled with edge image
            // id + 2.
            int span = height - (TileGrid.getCellHeight(x, y + 1, 0) - 1 << 3);
            if (span > 0) {
                int terrain = TileGrid.getCellTerrain(x, y, 0);
                int edge = groupTerrain[(terrain << 2) + 1];
                Utils.fillRowSpan(edge + 2, px, py - height, span);
            }
        }

        // Flags above 1 map to consecutive images starting at the group's base value, so flag 2
        // draws the base image itself.
        if ((cell = cellFlags[y][x] & 255) > 1) {
            int height = TileGrid.getCellHeight(x, y, 0) << 3;
            int imageId = UnitTables.getGroupValue(currentGroup, 2) + cell - 2;
            Utils.drawImageWrapped(imageId, x << 5, (y << 4) + 16 - Renderer.getImageHeight(imageId) - height);
        }
    }

    public static void drawDecoration(int originX, int originY, int x, int y) {
        // Draws the decoration image of the grid's outside terrain on the row base line, with no
        // height offset.
        int imageId = groupTerrain[(TileGrid.outsideTerrain << 2) + 2];
        Utils.drawImageWrapped(imageId, x << 5, (y << 4) + 16 - Renderer.getImageHeight(imageId));
    }

    public static void drawCellSprites(int offsetX, int offsetY, int x, int y, boolean filter) {
        if (!TileGrid.isInside(x, y)) {
            return;
        }
        int side = TileGrid.getCellFlag(x, y);
        int xPos = offsetX + (x << 5);
        int spriteY = offsetY + (y << 4) + 16;
        int bucket = Utils.modPositive(x, visibleBlocks);

        for (int layer = 0; layer < 2; layer++) {
            int type;
            if ((type = TileGrid.getCellObject(x, y, layer)) > 0) {
                // Type 15 is never queued here, and with filter set only types whose object data
                // field 3 is at least 1 are queued.
                if (type == 15 || filter && UnitTables.getObjectData(currentGroup, type, 3) < 1) {
                    continue;
                }

                int layerHeight = TileGrid.getCellHeight(x, y, layer) << 3;
                int imageId = UnitTables.getObjectData(currentGroup, type, 0);
                // Centres the image horizontally on the CELL_OFFSETS point.
                int spriteX = xPos + CELL_OFFSETS[side][0] - (Renderer.getImageWidth(imageId) >> 1);
                int baseY = spriteY + CELL_OFFSETS[side][1] - 16 - layerHeight;
                // The sort key is also the drawn bottom edge, since flushSprites draws at key
                // minus image height; object data field 2 moves it down 8 pixels per unit.
                int sortY = baseY + (UnitTables.getObjectData(currentGroup, type, 2) << 3);
                // Record layout: sort key, x, type, image id.
                tmpPoint[0] = sortY;
                tmpPoint[1] = spriteX;
                tmpPoint[2] = type;
                tmpPoint[3] = imageId;
                if (Utils.pushRing(cellSprites[bucket], tmpPoint)) {
                    // Counts only the records the ring accepted.
                    ++spriteCount;
                }
            }
            side += 2;
        }
        // Draws the queued records in this column whose key lies above this row's base line,
        // including ones just pushed. A record whose key reaches spriteY waits for a later flush
        // with a larger threshold.
        flushSprites(spriteY, x);
    }

    public static void flushSprites(int threshold, int column) {
        int bucket = Utils.modPositive(column, visibleBlocks);

        // Integer.MAX_VALUE is never below an int threshold, so a call that yields it ends the
        // loop.
        while (Utils.getRingItem(cellSprites[bucket], 0, Integer.MAX_VALUE) < threshold) {
            Utils.pollRing(cellSprites[bucket], tmpPoint);
            --spriteCount;
            int height = Renderer.getImageHeight(tmpPoint[3]);
            // The image's bottom edge lands on the sort key.
            Utils.drawImageWrapped(tmpPoint[3], tmpPoint[1], tmpPoint[0] - height);
        }

    }

    public static void clearSprites() {
        int i = 0;

        while (i < visibleBlocks) {
            Utils.clearRing(cellSprites[i]);
            ++i;
        }

        // With every bucket emptied and the count at 0, hasSprites reports false until new records
        // are pushed.
        spriteCount = 0;
    }

    public static boolean hasSprites() {
        if (spriteCount > 0) {
            return true;
        }
        return false;
    }
}
