/**
 * Draws the map icon for one game object, chosen by its objectType, at its projected screen
 * position plus a view offset. computeIconOffset turns an (x, y, height) triple into a screen
 * offset, and drawUnitStatus uses it for the object's own location and, for type 17, for the
 * ground point beneath it. Every image goes through drawIcon, which draws only when
 * TileView.markTiles accepts that image and position. Animated icons pick their frame from
 * BattleWorld.tick, and effect animations read a static table of three ints per effect type. The
 * three tmp arrays are static scratch buffers that each call overwrites.
 */
public final class MapIconRenderer {
    // Three values per effect type: column 0 is the first icon, column 2 the time per frame.
    private static int[] EFFECT_ANIMATIONS;
    /**
     * Scratch buffers reused on every drawUnitStatus call instead of allocating; tmpCellArgs holds
     * x, y and the interpolated ground height for the second projection.
     */
    private static int[] tmpUnitPos = new int[2];
    private static int[] tmpCellPos = new int[2];
    private static int[] tmpCellArgs = new int[3];

    /**
     * Reads row type, column column of the flat table, so type 3 column 2 reads index 11, which is
     * 110. The table has eleven rows, so type must be 0 to 10 and column 0 to 2, or a neighbouring
     * row is read or the index throws.
     */
    public static int getEffectValue(int type, int column) {
        return EFFECT_ANIMATIONS[type * 3 + column];
    }

    /**
     * The image is drawn at the given top-left only when TileView.markTiles returns true for it;
     * otherwise nothing is drawn.
     */
    private static void drawIcon(int imgIndex, int x, int y) {
        if (TileView.markTiles(imgIndex, x, y)) {
            Renderer.drawImage(imgIndex, x, y);
        }
    }

    /**
     * Scales x by 32 and y by 16, subtracts height at 28 per unit before the shift (the minus
     * binds tighter than >>), then shifts right by 13, which rounds toward negative infinity. For
     * x 8192, y 8192 and height 0 this gives 32 and 16.
     */
    public static void computeIconOffset(int[] out, int[] tilePos) {
        out[0] = tilePos[0] << 5 >> 13;
        out[1] = (tilePos[1] << 4) - tilePos[2] * 28 >> 13;
    }

    /**
     * Dispatches on node.objectType. Icons are centred on the unit's projected point, and unlisted
     * opcodes draw nothing.
     */
    public static void drawUnitStatus(GameObject node, int viewX, int viewY) {
        // The object's projected centre, shared by every branch below.
        int[] unitPos = node.location;
        computeIconOffset(tmpUnitPos, unitPos);
        int unitScreenX = tmpUnitPos[0] + viewX;
        int unitScreenY = tmpUnitPos[1] + viewY;
        int opcode = node.objectType;
        int imgIndex;
        if (opcode == 17) {
            // clipped is 1 only on terrain type 3; then the unit's icons are clipped to the rows
            // above the ground point computed next.
            int clipped = TileGrid.getTerrainAt(unitPos[0], unitPos[1]) != 3 ? 0 : 1;
            // Projects the ground point under the unit, using the interpolated terrain height
            // instead of the unit's own height.
            int cellZ = TileGrid.interpolate(unitPos[0], unitPos[1]);
            tmpCellArgs[0] = unitPos[0];
            tmpCellArgs[1] = unitPos[1];
            tmpCellArgs[2] = cellZ;
            computeIconOffset(tmpCellPos, tmpCellArgs);
            int cellX = tmpCellPos[0] + viewX;
            int cellY = tmpCellPos[1] + viewY;
            // A 12 by 12 square in colour 0, centred on the ground point, drawn only when
            // BattleWorld.isAboveGround holds for the node.
            if (BattleWorld.isAboveGround(node)) {
                Renderer.setColor(0);
                Renderer.fillRect(cellX - 6, cellY - 6, 12, 12);
            }

            if (clipped != 0) {
                // Hides every row from the ground point down; the full target is restored after
                // the icons are drawn.
                Renderer.setClip(0, 0, Renderer.getTargetWidth(), cellY);
            }

            if (HudRenderer.slotVisible[node.slotIndex]) {
                // The slot's bob offset moves all of this unit's icons, and each is drawn 4 pixels
                // above that.
                int drawY = unitScreenY + GameState.bobOffsets[node.slotIndex];
                int iconY = drawY - 4;
                int aimX = node.facing[0];
                int aimY = node.facing[1];
                int unitSlot = node.slotIndex;
                int direction = Geometry.calcAngle(3, aimX, aimY);
                // Index 296 plus twice the value calcAngle(16, ...) returns for the reversed
                // facing; a value of 5 gives 306.
                imgIndex = 296 + (Geometry.calcAngle(16, -aimX, -aimY) << 1);
                drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), iconY - (Renderer.getImageHeight(imgIndex) >> 1));
                int frame;
                int phase;
                // Four frames over 240 ticks, 60 each: tick 130 gives phase 130, frame 2 and image
                // 283. Every frame is centred by image 281's size.
                if (GameState.extraB[unitSlot] > 0) {
                    frame = 3;
                    phase = BattleWorld.tick % 240;
                    if (phase < 60) {
                        frame = 0;
                    } else if (phase < 120) {
                        frame = 1;
                    } else if (phase < 180) {
                        frame = 2;
                    }

                    drawIcon(281 + frame, unitScreenX - (Renderer.getImageWidth(281) >> 1), iconY - (Renderer.getImageHeight(281) >> 1));
                }

                // Same pattern over 400 ticks, 100 each, from image 263 and centred by its size.
                if (GameState.hold[unitSlot] > 0) {
                    frame = 3;
                    phase = BattleWorld.tick % 400;
                    if (phase < 100) {
                        frame = 0;
                    } else if (phase < 200) {
                        frame = 1;
                    } else if (phase < 300) {
                        frame = 2;
                    }

                    drawIcon(263 + frame, unitScreenX - (Renderer.getImageWidth(263) >> 1), iconY - (Renderer.getImageHeight(263) >> 1));
                }

                // Nine images per kartDrivers value, in three groups of three: direction 0 adds 3,
                // direction 1 adds 6, and any other value adds 0. For kartDrivers 2, direction 1
                // and slotPhase 1 this gives 36 + 18 + 6 + 1 = 61.
                imgIndex = 36 + GameState.kartDrivers[unitSlot] * 9;
                if (direction == 0) {
                    imgIndex += 3;
                } else if (direction == 1) {
                    imgIndex += 6;
                }

                imgIndex += HudRenderer.slotPhase[unitSlot];
                drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), iconY - (Renderer.getImageHeight(imgIndex) >> 1));
                // -1 means no status icon; any other value is drawn from image 191 upward, 30
                // pixels above the unit's icons.
                if (GameState.statusIcons[unitSlot] != -1) {
                    imgIndex = 191 + GameState.statusIcons[unitSlot];
                    drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), iconY - (Renderer.getImageHeight(imgIndex) >> 1) - 30);
                }
            }

            if (clipped != 0) {
                Renderer.setClip(0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
            }
        } else {
            if (opcode == 18) {
                // Index 288 plus the value calcAngle(8, ...) returns for the facing.
                imgIndex = 288 + Geometry.calcAngle(8, node.facing[0], node.facing[1]);
                drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), unitScreenY - (Renderer.getImageHeight(imgIndex) >> 1));
            } else if (opcode == 19) {
                // Drawn only while BattleWorld.isIdle holds for the node.
                if (BattleWorld.isIdle(node)) {
                    int startValue = node.spanX[0];
                    int endValue = node.spanY[0];
                    // Unwraps a counter that has passed waypointCount, so the difference stays
                    // positive; with waypointCount 100, start 2 and end 98 become a gap of 4.
                    if (startValue < endValue) {
                        endValue -= TileGrid.waypointCount;
                    }

                    // Blinks during the last three steps.
                    if (startValue - endValue <= 3 && startValue != endValue && BattleWorld.tick % 600 <= 300) {
                        return;
                    }

                    drawIcon(276, unitScreenX - (Renderer.getImageWidth(276) >> 1), unitScreenY - (Renderer.getImageHeight(276) >> 1));
                }
            } else if (opcode == 20) {
                // Five frames over 500 ticks, 100 each, images 267 to 271: tick 1350 gives phase
                // 350, frame 3 and image 270.
                int frame = 4;
                int phase = BattleWorld.tick % 500;
                if (phase < 100) {
                    frame = 0;
                } else if (phase < 200) {
                    frame = 1;
                } else if (phase < 300) {
                    frame = 2;
                } else if (phase < 400) {
                    frame = 3;
                }

                imgIndex = frame + 267;
                drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), unitScreenY - (Renderer.getImageHeight(imgIndex) >> 1));
            } else if (opcode == 21) {
                drawIcon(262, unitScreenX - (Renderer.getImageWidth(262) >> 1), unitScreenY - (Renderer.getImageHeight(262) >> 1));
            } else if (opcode == 33) {
                drawIcon(272, unitScreenX - (Renderer.getImageWidth(272) >> 1), unitScreenY - (Renderer.getImageHeight(272) >> 1));
            } else {
                if (opcode == 34) {
                    // For opcodes 34 and 35 the subtype is itself the image index.
                    imgIndex = node.subtype;
                    drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), unitScreenY - (Renderer.getImageHeight(imgIndex) >> 1));
                } else if (opcode == 35) {
                    imgIndex = node.subtype;
                    drawIcon(imgIndex, unitScreenX - (Renderer.getImageWidth(imgIndex) >> 1), unitScreenY - (Renderer.getImageHeight(imgIndex) >> 1));
                } else if (opcode != 25 && opcode == 24) {
                    // Ticks since the effect's start; while negative nothing is drawn. The frame
                    // is elapsed over column 2 of the effect's row, so subtype 1 (first icon 219,
                    // 60 per frame) at elapsed 130 gives frame 2 and image 221, centred by image
                    // 219's size.
                    int elapsed = node.spanX[0] - node.spanY[0];
                    if (elapsed >= 0) {
                        int frame = elapsed / getEffectValue(node.subtype, 2);
                        int baseIcon = getEffectValue(node.subtype, 0);
                        drawIcon(baseIcon + frame, unitScreenX - (Renderer.getImageWidth(baseIcon) >> 1), unitScreenY - (Renderer.getImageHeight(baseIcon) >> 1));
                    }
                }

            }
        }
    }

    static {
        // Eleven rows of three for effect types 0 to 10; row 0 is all zeros.
        EFFECT_ANIMATIONS = new int[]{0, 0, 0, 219, 4, 60, 215, 4, 60, 285, 3, 110, 223, 4, 110, 227, 4, 60, 208, 7, 120, 241, 5, 120, 246, 5, 120, 236, 5, 100, 251, 5, 120};
    }
}
