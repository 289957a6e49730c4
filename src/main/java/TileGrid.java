/**
 * Holds one level's terrain as static grid planes and answers height, slope, terrain and object
 * queries against it. loadLevel must run first: it decodes a resource into the per-cell planes and
 * the checkpoint and waypoint lists, and every other method reads that shared state. World
 * coordinates are fixed point with 13 fractional bits, so a cell spans 8192 units. Each cell is
 * split along a diagonal into two triangles, and flag bit 0 picks which diagonal. Each byte of the
 * slope, height, terrain and object planes packs one 4-bit value per triangle: the low nibble for
 * slot 0 and the high nibble for slot 1.
 */
public final class TileGrid {
  public static int width;
  public static int height;
  private static byte[] slopePlane;
  private static byte[] heightPlane;
  private static byte[] terrainPlane;
  private static byte[] objectPlane;
  /**
   * Bit 0 of each cell picks the diagonal that splits it, and bit 1 marks cells that getFreeCell
   * rejects. loadLevel fills both bits from two packed bit planes.
   */
  private static byte[] flags;
  public static int checkpointCount;
  /**
   * Indexed as [line][endpoint][x or y]; only the first checkpointCount lines are filled.
   */
  public static int[][][] checkpointLines = new int[16][2][2];
  public static int waypointCount;
  public static int[][] waypointCoords = new int[64][2];
  private static int[] scratchA = new int[3];
  private static int[] scratchB = new int[3];
  private static int[] scratchP = new int[3];
  private static int[] scratchQ = new int[3];
  /**
   * Offsets of about one third and two thirds of a cell (8192), one pair per triangle, indexed by
   * flag bit 0 plus twice the slot.
   */
  private static int[][] triangleCentroids = new int[][]{{2730, 2730}, {5461, 2730}, {5461, 5461}, {2730, 5461}};

  public static void loadLevel(int levelId) {
    Object[]r = Progress.buffer;
    Utils.resetBuffer(r);
    // The level data sits at resource levelId + 2. It is copied into the shared Progress.buffer,
    // which is flipped before the reads below.
    byte[] compressedLevel = ResourceTable.getBytes(levelId + 2);
    Utils.writeBytes(r, compressedLevel, 0, compressedLevel.length);
    Utils.flipBuffer(r);
    checkpointCount = 0;
    waypointCount = 0;

    int i;
    for (i = 0; i < 16; ++i) {
      Utils.fillZeroInts(checkpointLines[i][0], 0);
      Utils.fillZeroInts(checkpointLines[i][1], 0);
    }

    for (i = 0; i < 64; ++i) {
      Utils.fillZeroInts(waypointCoords[i], 0);
    }

    // A leading 6 means the sizes are stored as powers of two, so bytes 5 and 6 give a 32 by 64
    // grid. Otherwise each size is read as an unsigned byte, up to 255.
    if (Utils.readByte(r) == 6) {
      width = 1 << Utils.readByte(r);
      height = 1 << Utils.readByte(r);
    } else {
      width = Utils.readByte(r) & 255;
      height = Utils.readByte(r) & 255;
    }

    int cellCount = width * height;
    slopePlane = new byte[width * height];
    // These two planes get one spare row, but readPlane fills only cellCount bytes of each.
    heightPlane = new byte[(height + 1) * width];
    terrainPlane = new byte[(height + 1) * width];
    flags = new byte[width * height];
    objectPlane = new byte[width * height];
    readPlane(slopePlane, r, cellCount);
    readPlane(heightPlane, r, cellCount);
    readPlane(terrainPlane, r, cellCount);
    readPlane(objectPlane, r, cellCount);
    // Bytes needed for one bit per cell, rounded up: 100 cells give (99 >> 3) + 1 = 13. tempFlags
    // is reused for the second plane, which lands in bit 1.
    int flagLength = (cellCount - 1 >> 3) + 1;
    byte[] tempFlags = new byte[flagLength];
    readPlane(tempFlags, r, flagLength);
    mergeBits(tempFlags, flags, 0, cellCount);
    readPlane(tempFlags, r, flagLength);
    mergeBits(tempFlags, flags, 1, cellCount);

    // The arrays hold 16 checkpoint lines and 64 waypoints. A larger count in the data throws
    // ArrayIndexOutOfBoundsException.
    for (checkpointCount = Utils.readByte(r), i = 0; i < checkpointCount; ++i) {
      checkpointLines[i][0][0] = Utils.readInt(r);
      checkpointLines[i][0][1] = Utils.readInt(r);
      checkpointLines[i][1][0] = Utils.readInt(r);
      checkpointLines[i][1][1] = Utils.readInt(r);
    }

    for (waypointCount = Utils.readByte(r), i = 0; i < waypointCount; ++i) {
      waypointCoords[i][0] = Utils.readInt(r);
      waypointCoords[i][1] = Utils.readInt(r);
    }

  }

  public static boolean isInside(int x, int y) {
    return x >= 0 && y >= 0 && x < width && y < height;
  }

  public static int getCellFlag(int x, int y) {
    return isInside(x, y) ? flags[y * width + x] & 1 : 0;
  }

  /**
   * Has no bounds check, so it and the getCell accessors that call it need in-grid coordinates;
   * getCellTerrainSafe checks first.
   */
  private static int getNibble(byte[] plane, int x, int y, int slot) {
    return plane[y * width + x] >> shiftTable[slot] & 15;
  }

  protected static int getCellHeight(int x, int y, int slot) {
    return getNibble(heightPlane, x, y, slot);
  }

  protected static int getCellSlope(int x, int y, int slot) {
    return getNibble(slopePlane, x, y, slot);
  }
  
  protected static int getCellTerrain(int x, int y, int slot) {
    return getNibble(terrainPlane, x, y, slot);
  }
  
  protected static int getCellTerrainSafe(int x, int y, int slot) {
    return isInside(x, y) ? getNibble(terrainPlane, x, y, slot) : outsideTerrain;
  }
  
  protected static int getCellObject(int x, int y, int slot) {
    return getNibble(objectPlane, x, y, slot);
  }
  
  /**
   * Scans triangle index idx = cell * 2 + slot from startIndex inclusive for an object-plane value of
   * 15. It returns that idx, so callers resume at idx + 1, or -1 when none is found.
   */
  public static int findNextCorner(int[] outXY, int unitId, int startIndex) {
    int maxCells = width * height;

    for (int idx = startIndex; idx < (maxCells << 1); ++idx) {
      int slot = idx & 1;
      int cellIdx = idx >> 1;
      int y = cellIdx / width;
      int x = cellIdx - y * width;
      
      if (getCellObject(x, y, slot) == 15) {
        int corner = getCellFlag(x, y) + (slot << 1);
        // OR acts as addition here because the centroid offset is below 8192 and the cell origin
        // has its low 13 bits clear. For idx 7 on a grid 2 cells wide: slot 1, cell 3, so x = 1
        // and y = 1.
        outXY[0] = (int)((long)x << 13) | triangleCentroids[corner][0];
        outXY[1] = (int)((long)y << 13) | triangleCentroids[corner][1];
        return idx;
      }
    }

    return -1;
  }
  
  /**
   * Height-plane value plus a step of 0..2 set by the slope plane. Below 7, the step is bit edge of raw. For 7
   * and above, an even raw gives edge and an odd raw gives 2 - edge. Outside the grid it returns
   * 0.
   */
  private static int cornerHeight(int x, int y, int slot, int edge) {
    if (!isInside(x, y)) return 0;
    int base = getCellHeight(x, y, slot);
    int raw = getCellSlope(x, y, slot);

    int delta;
    if (raw < 7) {
      delta = raw >> edge & 1;
    } else if ((raw & 1) == 0) {
      delta = edge;
    } else {
      delta = 2 - edge;
    }

    return base + delta;
  }

  public static int interpolate(int wx, int wy) {
    int cellX = (int)((long)wx >> 13);
    int cellY = (int)((long)wy >> 13);
    if (!isInside(cellX, cellY)) return 0;
    int remX = wx & 8191;
    int remY = wy & 8191;
    int flag = getCellFlag(cellX, cellY);
    // Picks the triangle under the point. With flag 0 the split is the anti-diagonal, so remX +
    // remY below 8192 gives triangle 0. With flag 1, triangle 1 is chosen once remY reaches remX.
    int tri = flag == 0 ? (remX + remY >> 13) : (8192 - remX + remY >> 13);
    // These mirrorings measure remX and remY from the triangle's right-angle corner, so one plane
    // formula serves all four triangle cases.
    if (tri == 1) {
        remX = 8192 - remX;
        remY = 8192 - remY;
     }

     if (flag == 1) {
        remX = 8192 - remX;
     }

     int dir = flag == 0 ? 1 : -1;
     int v00 = cornerHeight(cellX, cellY, tri, 1 - dir);
     int v10 = cornerHeight(cellX, cellY, tri, 1);
     int v11 = cornerHeight(cellX, cellY, tri, dir + 1);
     // Builds a plane through three corner heights, then multiplies by 2 / 7. A flat triangle
     // whose corners all read 3 gives (3 << 13 << 1) / 7 = 7021. Off the grid the result is 0.
     return ((v10 << 13) + (v00 - v10) * remY + (v11 - v10) * remX << 1) / 7;
  }

  public static void sampleGradient(int[] out, int wx, int wy) {
    // Forward differences over 819 units, about a tenth of a cell, give two tangent vectors, each
    // scaled by 81920 (ten times 8192). Their cross product is the surface normal, which is scaled
    // by -8192 when its z is negative.
    int h0 = interpolate(wx, wy);
    scratchP[0] = 819;
    scratchP[1] = 0;
    scratchP[2] = interpolate(wx + 819, wy) - h0;
    scratchQ[0] = 0;
    scratchQ[1] = 819;
    scratchQ[2] = interpolate(wx, wy + 819) - h0;
    Utils.scaleVec3(scratchP, 81920);
    Utils.scaleVec3(scratchQ, 81920);
    Utils.crossVec3(out, scratchP, scratchQ);
    if (out[2] < 0) {
      Utils.scaleVec3(out, -8192);
    }
  } 
  
  /**
   * maskTable[slot] keeps the other slot's nibble when one slot is rewritten; shiftTable[slot] is
   * the slot's bit offset.
   */
  private static final int maskTable[] = {240, 15};
  private static final int shiftTable[] = {0, 4};
  
  /**
   * Returns the terrain-plane nibble of the triangle under the point, or outsideTerrain (3) off the grid.
   * The result 0..15 is used as a column index into frictionTable and speedCapTable.
   */
  protected static int getTerrainAt(int wx, int wy) {
    int cellX = (int)((long)wx >> 13);
    int cellY = (int)((long)wy >> 13);
    if (!isInside(cellX, cellY)) return outsideTerrain;
    int remX = wx & 8191;
    int remY = wy & 8191;      
    
    int flag = getCellFlag(cellX, cellY);
    int slot = flag == 0 ? (remX + remY >> 13) : ((8192 - remX + remY) >> 13);
    return getNibble(terrainPlane, cellX, cellY, slot);
  }

  public static int getFriction(int trackGroup, int wx, int wy) {
    // Uses row trackGroup and, as the column, the terrain value under the point; off the grid the
    // outsideTerrain column is used.
    return UnitTables.frictionTable[trackGroup][getTerrainAt(wx, wy)];
  }

  public static int getSpeedCap(int trackGroup, int wx, int wy) {
    return UnitTables.speedCapTable[trackGroup][getTerrainAt(wx, wy)];
  }

  /**
   * A cell counts as free only when the slope plane is 0, both triangles match in the terrain and height planes, and flag
   * bit 1 is clear. It then returns the shared terrain-plane value.
   */
  public static int getFreeCell(int cellX, int cellY) {
    if (!isInside(cellX, cellY)) {
      return -1;
    } else {
      int idx = cellY * width + cellX;
      if (slopePlane[idx] == 0 && getNibble(terrainPlane, cellX, cellY, 0) == getNibble(terrainPlane, cellX, cellY, 1) && getNibble(heightPlane, cellX, cellY, 0) == getNibble(heightPlane, cellX, cellY, 1) && (isInside(cellX, cellY) ? flags[cellY * width + cellX] >> 1 & 1 : 0) == 0) {
        return getNibble(terrainPlane, cellX, cellY, 0);
      } else {
        return -1;
      }
    }
  }

  public static boolean getCornerPoint(int[] out, int wx, int wy) {
    int cellX = (int)((long)wx >> 13);
    int cellY = (int)((long)wy >> 13);
    if (!isInside(cellX, cellY)) {
      return false;
    } else {
      // Only terrain 12..15 counts: type becomes 0..3, and the & -4 test rejects anything else,
      // including negatives.
      int type = getTerrainAt(wx, wy) - 12;
      if ((type & -4) != 0) {
        return false;
      } else if (getFreeCell(cellX, cellY) >= 0) {
        // A free cell gives an axis direction from dirX and dirY, one cell long, with y negated.
        out[0] = Utils.dirX(type) << 13;
        out[1] = -Utils.dirY(type) << 13;
      } else {
        // Otherwise it gives a diagonal of 5792 (about 8192 divided by the square root of 2) per
        // axis: type 0 gives (-,-), 1 gives (+,-), 2 gives (+,+) and 3 gives (-,+).
        out[0] = 5792 * ((type + 1 & 2) - 1);
        out[1] = 5792 * ((type & 2) - 1);
      }

      return true;
    }
  }
  /**
   * Public and mutable; getTerrainAt and getCellTerrainSafe return whatever it holds for off-grid
   * points.
   */
  public static byte outsideTerrain = 3;

  
  // ORs one bit per cell from the packed bitset src into dst at the given bit position.
  private static void mergeBits(byte[] src, byte[] dst, int shift, int count) {
    int dstIdx = 0;

    // Bits are taken low bit first, so bit k of src[i] goes to cell 8i + k, until count cells are
    // done.
    for (int i = 0; count > 0; ++i) {
      byte bits = src[i];

      for (int bit = 0; bit < 8 && count > 0; ++bit) {
        dst[dstIdx++] |= (bits >> bit & 1) << shift;
        --count;
      }
    }

  }  
  
  // Run-length decoding: an odd header starts a run of one value, an even header is a single literal.
  private static void readPlane(byte[] dstPlane, Object[] in, int total) {
     int filled = 0;
     while (filled < total) {
        int header = Utils.readPackedInt(in);
        boolean isRun = (header & 1) == 1;
        // The header's low bit picks the kind, and the rest is either a count or the literal
        // itself. Header 7 repeats the next byte 3 times, and header 10 stores 5. With a null
        // dstPlane the data is only skipped.
        int runLen = header >> 1;

        if (isRun) {
           byte value = Utils.readByte(in);
           if (dstPlane == null) {
              filled += runLen;
              continue;
           }

           while (runLen-- > 0) {
              dstPlane[filled++] = value;
           }
         } else {
           if (dstPlane == null) {
              filled++;
              continue;
           }

           dstPlane[filled++] = (byte) runLen;
        }
     }
  }
  
  public static void updateNeighbors(int trackGroup, GameObject unit) {
    int efficiency = unit.radiusDiv32;
    // The scan box reaches moveBudget plus 40960 (five cells) around the unit. For example,
    // radiusDiv32 256 gives 8192 + 40960, six cells each way, clamped to the grid.
    int moveBudget = efficiency << 5;
    int scanRadius = moveBudget + 40960;
    int[] origin = unit.location;
    int minX = Utils.maxValue(0, origin[0] - scanRadius >> 13);
    int minY = Utils.maxValue(0, origin[1] - scanRadius >> 13);
    int maxX = Utils.minValue(width - 1, origin[0] + scanRadius >> 13);
    int maxY = Utils.minValue(height - 1, origin[1] + scanRadius >> 13);

    for (int y = minY; y <= maxY; ++y) {
      for (int x = minX; x <= maxX; ++x) {
        for(int slot = 2; --slot >= 0;) {
	   int objectType = getCellObject(x, y, slot);
	   if (objectType > 0) {
	      int baseCost = UnitTables.getObjectData(trackGroup, objectType, 4);
	      int cellType = getCellFlag(x, y);
	      int vertexId = cellType | slot << 1;
	      // The triangle's own cost, from field 4 of its object data, widens the reach, so
	      // costlier objects are picked up farther away.
	      int entryCost = baseCost << 5;
	      int reach = moveBudget + entryCost;
	      int vx = (int)((long)(x << 13) + triangleCentroids[vertexId][0]);
        int vy = (int)((long)(y << 13) + triangleCentroids[vertexId][1]);
        // Only centroids strictly closer than reach are added. The point added lies between the
        // unit and the centroid, weighted by t toward the centroid, and is stored with the vector
        // pointing back to the unit.
        if (Geometry.isWithinStrict(vx, vy, origin[0], origin[1], reach)) {
           int t = Utils.divFixed(entryCost, reach);
           int oneMinusT = 8192 - t;
           int interpX = Utils.mulFixed(t, vx) + Utils.mulFixed(oneMinusT, origin[0]);
           int interpY = Utils.mulFixed(t, vy) + Utils.mulFixed(oneMinusT, origin[1]);
   	       VertexBuffer.add(interpX, interpY, origin[0] - interpX, origin[1] - interpY);
   	    }
         }	   
        }
      }
    }

  }

  /**
   * Uses only checkpoint line 0. An odd gridSlot puts the point on the +side and an even one on
   * the -side. 6553 and 6144 are about 0.8 and 0.75 in 13-bit fixed point.
   */
  public static void computeEdge(int[] out, int gridSlot) {
    int x0 = checkpointLines[0][0][0];
    int y0 = checkpointLines[0][0][1];
    int x1 = checkpointLines[0][1][0];
    int y1 = checkpointLines[0][1][1];
    scratchA[0] = x1 - x0;
    scratchA[1] = y1 - y0;
    int midX = x0 + (scratchA[0] >> 1);
    int midY = y0 + (scratchA[1] >> 1);
    int sign = 1;
    if ((gridSlot & 1) == 0) {
      sign = -1;
    }

    scratchB[0] = scratchA[0];
    scratchB[1] = scratchA[1];
    Utils.normalizeFixed(scratchB);
    Utils.scaleVec2Fixed(scratchB, 6553);
    Utils.perpVec2Inv(scratchA);
    Utils.scaleVec2Fixed(scratchA, -8192);
    Utils.normalizeFixed(scratchA);
    Utils.scaleVec2Fixed(scratchA, 6144);
    // The point is gridSlot steps of scratchA off the line's midpoint, shifted along the line by
    // scratchB.
    out[0] = midX + scratchA[0] * gridSlot + sign * scratchB[0];
    out[1] = midY + scratchA[1] * gridSlot + sign * scratchB[1];
  }

  public static void computeDelta(int[] out) {
    int x0 = checkpointLines[0][0][0];
    int y0 = checkpointLines[0][0][1];
    int x1 = checkpointLines[0][1][0];
    int y1 = checkpointLines[0][1][1];
    scratchA[0] = x1 - x0;
    scratchA[1] = y1 - y0;
    // Same perpendicular as computeEdge, but without its scale by -8192 before normalizing.
    Utils.perpVec2Inv(scratchA);
    Utils.normalizeFixed(scratchA);
    out[0] = scratchA[0];
    out[1] = scratchA[1];
  }

  public static boolean isValidType(int type) {
    // Accepts 1, 4 and 12..15. For 13, 13 - 12 = 1 passes the & -4 test, while 16 gives 4 and 11
    // gives -1, and both are rejected.
    if (type != 1 && type != 4 && (type - 12 & -4) != 0) {
      return false;
    } else {
      return true;
    }
  }

  public static void clearType(int trackGroup) {
     for(int y = 0; y < height; ++y) {
        for(int x = 0; x < width; ++x) {
          for (int slot = 0; slot < 2; ++slot) {
            
            int objectType = getNibble(objectPlane, x, y, slot);
            // Object types whose field 0 is 0 for this trackGroup are erased in place, keeping the
            // other slot's nibble. The change lasts until the next loadLevel.
            if (objectType > 0 && UnitTables.getObjectData(trackGroup, objectType, 0) == 0) {
               objectPlane[y * width + x] = (byte)(0 << shiftTable[slot] | objectPlane[y * width + x] & maskTable[slot]);
            }   
          }
        }
     }

  }  
}
