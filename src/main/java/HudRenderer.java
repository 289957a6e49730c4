/**
 * In-game HUD and overlay rendering: the status bar, stage intro captions,
 * the result caption, slot blinking and the cursor marker.
 */
public final class HudRenderer {

    // ── String buffers ─────────────────────────────────────────────────────
    public static String pointsLabel;
    /**
     * Singular label template: a one-character '_' placeholder, a space, then resource string 119.
     * getLabelChars fills its digit into onePointChars when the score is 1.
     */
    private static String onePointLabel;
    /**
     * A grid of three cells (left cap, middle, right cap). It is created once, and drawFrame
     * resizes and positions it again on every call.
     */
    private static int[][] barGrid;
    /**
     * Time template from resource 70. formatTime writes minutes, seconds and hundredths over its
     * 'm', 's' and 'p' placeholders into timeChars.
     */
    private static String timeText;
    private static char[] onePointChars;
    private static char[] pointsChars;
    /**
     * Shared scratch rectangle reused by drawHud, drawFrame, drawScenery and drawCursor. Each
     * caller overwrites it first, so nothing in it survives from one call to the next.
     */
    private static int[] rect = new int[4];
    /**
     * Caption text built by startResultCaption. updateResultCaption reads it, so start must run
     * before the first update.
     */
    private static String rankText;

    // ── Integer arrays ─────────────────────────────────────────────────────
    private static int[][] layout;
    /**
     * Two colours per group id, used above and below the band in drawScenery, so ids 0..2 only.
     */
    private static int[] groupColors = new int[]{3038908, 117759, 3723007, 237038, 6101590, 4461116};
    /**
     * Group ids of the scenery columns drawn by drawScenery. There are at most four, one per track
     * of a cup.
     */
    private static final int[] columnGroups = new int[4];
    /**
     * Scratch list used while adjacent equal groups are merged, before they are copied into
     * columnGroups.
     */
    private static final int[] mergedGroups = new int[4];
    /**
     * Top-left corner of the status icon stack. drawHud rewrites it on every call.
     */
    public static int[] statusPos = new int[2];

    // ── Gameplay flags ─────────────────────────────────────────────────────
    public static boolean countingDown;
    /**
     * Set by startResultCaption. It is cleared by endResultCaption or once updateResultCaption
     * sees elapsed pass 6000.
     */
    public static boolean resultShowing;
    /**
     * Marks the slots that are currently blinking. slotVisible carries each slot's current on/off
     * state.
     */
    public static boolean[] slotActive = new boolean[4];
    public static boolean[] slotVisible = new boolean[4];
    /**
     * One row per countdown caption stage 1..4. Each row holds up to 15 spawned glyph ids, and 0
     * marks an empty entry.
     */
    private static int[][] countdownGlyphs = new int[4][15];
    /**
     * Gates drawCursor. startCountdown sets it, and updateCountdown clears it once timer passes
     * 6000.
     */
    private static boolean showLabels;

    // ── Counters and cached state ──────────────────────────────────────────
    public static int timer;
    /**
     * Highest caption stage already spawned. It keeps each stage's glyphs from being spawned again
     * on later updates.
     */
    private static int lastStage;
    /**
     * Highest checkpoint already handled. It ensures each stage's glyphs are sent off screen only
     * once.
     */
    private static int lastCheckpoint;
    /**
     * Result caption clock. updateResultCaption compares it with 5000 and 6000.
     */
    public static int elapsed;
    /**
     * Becomes 1 once the result caption glyphs exist, so they are spawned only once.
     */
    private static int lastCaptionStep;
    /**
     * Last tier acted on. Raising it to 1 moves the caption off screen just once.
     */
    private static int lastCaptionTier;
    /**
     * A single row of 15 glyph ids: first the prompt's characters, then the rank text's
     * characters.
     */
    private static int[][] captionGlyphs = new int[1][15];
    /**
     * Per-slot blink clocks. Each updateSlots call advances an active slot's clock by 20.
     */
    private static int[] slotTimers = new int[4];
    /**
     * Per-slot state 0, 1 or 2, recomputed by updateSlotStates from BattleWorld.tick.
     */
    public static int[] slotPhase = new int[4];
    /**
     * Cycles 0, 1, 2, 1 via updatePhase. drawHud uses it to pick image 420 + phase for the
     * full-meter glow.
     */
    private static int phase = 0;
    /**
     * Vertical bob for the cursor image. updateCountdown recomputes it from the timer.
     */
    private static int floatOffset;

    // ── Layout metrics ──────────────────────────────────────────────────────
    private static int stepSize;
    public static int halfWidth;

    // ── Constants ──────────────────────────────────────────────────────────
    private static final char[] labelXY = "x/y".toCharArray();
    /**
     * Two-digit variant of labelXY, used once the lap count reaches 10.
     */
    private static final char[] labelXXYY = "xx/yy".toCharArray();
    public static char[] timeChars;
    private static char[] bufA;
    private static char[] bufB;

    static {
        Utils.createGrid(3, 3);
        // barGrid is built once here. drawFrame then only resizes and repositions it.
        barGrid = Utils.createGrid(3, 1);
    }

    // ── Initialisation ─────────────────────────────────────────────────────

    public static void initScreen() {
        timeText = ResourceTable.getString(70);
        timeChars = new char[timeText.length()];
        // stepSize depends on the render target's size, so initScreen must run after the target
        // dimensions are known.
        stepSize = Renderer.getTargetWidth() * Renderer.getTargetHeight() / 4000;
        halfWidth = stepSize >> 1;
        timeChars = timeText.toCharArray();

        // The underscores are digit placeholders that getLabelChars fills: one wide here, two wide
        // in pointsLabel.
        onePointLabel = new StringBuffer().append("_ ").append(ResourceTable.getString(119)).toString();
        pointsLabel = new StringBuffer().append("__ ").append(ResourceTable.getString(52)).toString();
        onePointChars = onePointLabel.toCharArray();
        pointsChars = pointsLabel.toCharArray();

        // Row height is 1.2 times the height of font 4, e.g. 15 becomes 18.
        int rowH = Renderer.getFontHeight(4) * 12 / 10;
        layout = Utils.createGrid(4, 2);
        Utils.setAllCells(layout, 1, rowH);
        // Cells 0 to 2 are widened to fit two '2' digits of font 3, image 153, and four thirds of
        // image 152's width.
        Utils.setMinCell(layout, 0, 0, Renderer.charWidth(3, '2') << 1);
        Utils.setMinCell(layout, 0, 1, Renderer.getImageWidth(153));
        Utils.setMinCell(layout, 0, 2, (Renderer.getImageWidth(152) << 2) / 3);
        Utils.recomputeOffsets(layout);
        // These resets let the countdown and the result caption run again on a fresh screen.
        // lastCaptionStep at 0 makes updateResultCaption spawn its glyphs anew.
        countingDown = false;
        timer = 0;
        lastStage = 0;
        lastCheckpoint = 0;
        resultShowing = false;
        elapsed = 0;
        lastCaptionStep = 0;
        lastCaptionTier = 0;
        // Every slot starts visible, so slots that are not blinking are drawn.
        for (int i = 0; i < slotVisible.length; i++) {
            slotVisible[i] = true;
        }
    }

    /**
     * Drops the references initScreen created. drawHud, formatTime and getLabelChars use them, so
     * initScreen must run again before any of those.
     */
    public static void releaseScreen() {
        timeText = null;
        timeChars = null;
        onePointLabel = null;
        pointsLabel = null;
        onePointChars = null;
        pointsChars = null;
        layout = null;
    }

    /**
     * Walks the circular list from the node after glyphList until it comes back to glyphList, so
     * the head node itself is never drawn. The font matters only for glyph nodes.
     */
    public static void drawSprites(int font) {
        for (GameObject node = SpriteList.glyphList.next; node != SpriteList.glyphList; node = node.next) {
            // subtype 1 draws a glyph. subtype 0 draws a centred image plus an optional second
            // one shifted by mass and heightRange. Other values draw nothing.
            if (node.subtype == 1) {
                // For glyph nodes, spanY[0] holds the character code.
                Renderer.drawChar(font, (char) node.spanY[0], node.location[0], node.location[1]);
            } else if (node.subtype == 0) {
                int first = node.spanY[0];
                int second = node.spanY[1];
                // The image is centred on the node's location: a 20-pixel-wide image at x 100
                // starts at 90.
                Renderer.drawImage(first, node.location[0] - (Renderer.getImageWidth(first) >> 1), node.location[1] - (Renderer.getImageHeight(first) >> 1));
                if (second != 0) {
                    Renderer.drawImage(second, node.location[0] - (Renderer.getImageWidth(second) >> 1) + node.mass, node.location[1] - (Renderer.getImageHeight(second) >> 1) + node.heightRange);
                }
            }
        }
    }

    // ── Render passes ──────────────────────────────────────────────────────

    /**
     * Draws a black, white and black nested frame around the given bounds.
     */
    public static void drawPanel(int[] src) {
        // Works on a pooled copy, so the inflations below leave the caller's bounds untouched.
        int[] dst = BufferPool.acquireCopy(src);
        Renderer.setColor(0);
        Utils.drawRectOutline(dst);
        // Shrinking the copy by one before each outline nests the next outline inside the previous
        // one.
        Utils.inflateRect(dst, -1);
        Renderer.setColor(0xFFFFFF);
        Utils.drawRectOutline(dst);
        Utils.inflateRect(dst, -1);
        Renderer.setColor(0);
        Utils.drawRectOutline(dst);
        // Returns the slot taken by acquireCopy. Leaving this call out would make the pool index
        // drift.
        BufferPool.release();
    }

    /**
     * Draws the three-part bar (left cap, center, right cap) at the given bounds.
     */
    public static void drawFrame(int[] rect, int gap) {
        // Cap images come from 1427, with the middle and right pieces at 1428 and 1429. Both cap
        // cells take image 1427's width.
        Utils.setCellSize(barGrid, 1, 0, Renderer.getImageHeight(1427));
        int capW = Renderer.getImageWidth(1427);
        Utils.setCellSize(barGrid, 0, 0, capW);
        Utils.setCellSize(barGrid, 0, 2, capW);
        // The middle cell takes what is left of rect[2] after two caps, e.g. 200 minus 2 × 12
        // gives 176.
        Utils.setCellSize(barGrid, 0, 1, rect[2] - (capW << 1));
        Utils.recomputeOffsets(barGrid);
        Utils.setOrigin(barGrid, rect[0], rect[1]);
        for (int i = 0; i < 3; i++) {
            Utils.getCellRect(barGrid, HudRenderer.rect, i, 0);
            // Each cell i is filled with image 1427 + i.
            Utils.fillRectSpan(i + 1427, HudRenderer.rect);
        }
    }

    // ── HUD sub-sections ───────────────────────────────────────────────────

    public static void drawHud() {
        // marginX is half the target width, e.g. 240 gives 120. marginY is 2% of the height, e.g.
        // 320 gives 6.
        int marginX = Renderer.getTargetWidth() * 50 / 100;
        int marginY = (Renderer.getTargetHeight() << 1) / 100;
        Utils.getCellRect(layout, rect, 0, 0);
        // Moves left from the middle by the widths of cells 0 and 1.
        int x = marginX - rect[2];
        Utils.getCellRect(layout, rect, 1, 0);
        x -= rect[2];
        int lapCount = BattleWorld.lapCount;
        // Clamped to 1..lapCount; it becomes 0 when lapCount is 0.
        int lap = Math.max(GameState.lapsDone[0] + 1, 1);
        lap = Math.min(lap, lapCount);

        Utils.getSpanRect(layout, rect, 1, 0, 1, 2);
        Renderer.drawImage(153, x + rect[0], marginY + rect[1]);
        // The driver portrait (108 + driver index) is drawn at the same spot as frame 153.
        Renderer.drawImage(108 + GameState.kartDrivers[0], x + rect[0], marginY + rect[1]);

        rect[0] = 0;
        rect[1] = 0;
        rect[2] = Renderer.getTargetWidth() >> 1;
        rect[3] = Renderer.getFontHeight(1);
        // Player 0's rank out of 4, zero-padded, e.g. rank 2 gives "2/4". It is drawn before
        // labelXY is refilled with laps below.
        Utils.fillDigits(labelXY, "x/y", 'x', GameState.rankOf(0), '0');
        Utils.fillDigits(labelXY, "x/y", 'y', 4, '0');
        Utils.drawCharText(3, labelXY, rect, 0, 0, 4096, 4096, 0);

        Utils.getCellRect(layout, rect, 2, 0);
        // Centres image 423 vertically, treating it as 15 pixels tall: a row of 18 gives an offset
        // of (18 − 15) >> 1 = 1.
        Renderer.drawImage(423, x + rect[0], marginY + rect[1] + (rect[3] - 15 >> 1));
        Utils.getCellRect(layout, rect, 2, 1);
        Renderer.drawImage(152, x + rect[0], marginY + rect[1]);

        Utils.getCellRect(layout, rect, 3, 0);
        // formatTime rewrites timeChars, so it must run before the characters are drawn.
        formatTime(GameState.raceTimes[0]);
        Renderer.drawChars(4, timeChars, 0, timeChars.length, x + rect[0], marginY + rect[1] + (rect[3] - Renderer.getFontHeight(4) >> 1));
        Utils.getCellRect(layout, rect, 3, 1);

        // From 10 laps on the two-digit template is needed, e.g. 12 laps gives "xx/yy".
        char[] buffer = lapCount < 10 ? labelXY : labelXXYY;
        String source = lapCount < 10 ? "x/y" : "xx/yy";
        // Laps are padded with spaces rather than zeros.
        Utils.fillDigits(buffer, source, 'x', lap, ' ');
        Utils.fillDigits(buffer, source, 'y', lapCount, ' ');
        rect[0] = Renderer.getTargetWidth() >> 1;
        rect[1] = 0;
        rect[2] = rect[0];
        rect[3] = Renderer.getFontHeight(1);
        // Drawn in the right half of the screen, shifted by −25 and by 25 plus a font height.
        Utils.drawCharText(3, buffer, rect, -25, 25 + Renderer.getFontHeight(1), 4096, 4096, 0);

        // Status icon stack at the bottom left
        int statusX = (TileGrid.width << 1) + 2;
        int statusY = Renderer.getTargetHeight() - Renderer.getImageHeight(411) - marginY;
        statusPos[0] = statusX;
        statusPos[1] = statusY;
        Renderer.drawImage(411, statusX, statusY);
        // Eight meter segments at thresholds of 10000 × (i + 1) / 8, i.e. 1250 apart. A meter of
        // 5000 lights segments 0 to 3.
        for (int i = 0; i < 8; i++) {
            if (GameState.boostMeters[0] >= 10000 * (i + 1) / 8) {
                Renderer.drawImage(412 + i, statusX, statusY);
            }
        }
        // A held item of −1 means none and leaves buffId at 0. Any other count n draws image 404 +
        // n.
        int buffCount = GameState.heldItems[0];
        int buffId = 0;
        if (buffCount != -1) {
            buffId = buffCount + 404;
        }
        if (buffId > 0) {
            Renderer.drawImage(buffId, statusX, statusY);
        }
        // A full meter of 10000 adds the animated glow, chosen by phase.
        if (GameState.boostMeters[0] >= 10000) {
            Renderer.drawImage(420 + phase, statusX, statusY);
        }

        // Centered warning overlay once the total reaches 3000
        if (GameState.total >= 3000) {
            int bigFont = resolveFont(6);
            String warn1 = ResourceTable.getString(93);
            String warn2 = ResourceTable.getString(94);
            int w1 = Renderer.stringWidth(bigFont, warn1);
            int w2 = Renderer.stringWidth(bigFont, warn2);
            int fh = Renderer.getFontHeight(bigFont);
            // center is (height − 4 × fh) >> 1. With a height of 320 and fh of 20 it is 120, so
            // the two lines start at 160 and 180.
            int center = Renderer.getTargetHeight() - fh * 4 >> 1;
            Renderer.drawImage(424, Renderer.getTargetWidth() - Renderer.getImageWidth(424) >> 1, center);
            Renderer.drawString(bigFont, warn1, Renderer.getTargetWidth() - w1 >> 1, center + fh * 2);
            Renderer.drawString(bigFont, warn2, Renderer.getTargetWidth() - w2 >> 1, center + fh * 3);
        }
    }

    /**
     * For each bit set in the mask, draws image 117 + bit index (4 higher when
     * the flag is set) beside the rect in that bit's direction.
     */
    public static void drawArrows(int[] dst, int mask, int gap, int base, int[] flags) {
        // Bits 0 and 1 map to columns −1 and +1. Bits 2 and 3 map to rows −1 and +1. The anchor is
        // 0, 4096 or 8192 on each axis, offset by one image 117 width plus gap.
        for (int i = 0; i < 4; i++) {
            if ((mask & 1 << i) != 0) {
                int col = (i & ~1) == 0 ? (i << 1) - 1 : 0;
                int row = (i & ~1) == 2 ? (i << 1) - 5 : 0;
                // When flags is positive at bit i, the alternate image i + 4 + 117 is used instead
                // of i + 117.
                Utils.drawAlignedImage((flags != null && Utils.isPositiveAt(flags, i) ? i + 4 : i) + 117,
                        dst,
                        col * (Renderer.getImageWidth(117) + gap),
                        row * (Renderer.getImageWidth(117) + gap),
                        col * 4096 + 4096,
                        row * 4096 + 4096);
            }
        }
    }

    public static void drawProgress(int progress) {
        // progress arrives on the 0..8192 scale passed by GameControl.renderProgress.
        Utils.drawNestedBar(Utils.toIntFixed(progress * 10), 10, 214171, 3853297);
    }

    /**
     * For example, 83456 gives seconds 83 and minutes 1, then 23 seconds within the minute and
     * hundredths (83456 − 83000) / 10 = 45. Minutes are not wrapped at 60.
     */
    public static void formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = millis / 60000;
        Utils.fillDigits(timeChars, timeText, 'm', minutes, '0');
        int secondsInMinute = seconds - minutes * 60;
        Utils.fillDigits(timeChars, timeText, 's', secondsInMinute, '0');
        int hundredths = (millis - seconds * 1000) / 10;
        Utils.fillDigits(timeChars, timeText, 'p', hundredths, '0');
    }

    public static void drawBackground() {
        Utils.drawGradient(3853297, 214171, 0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
    }

    /**
     * Draws one column per distinct group of the given entry (a single column
     * for indices below 3), each with its image and two fill colors, clipped
     * to the rect.
     */
    public static void drawScenery(int entry, int[] bounds, int centerY) {
        // The clip is pushed here and popped at the end, so all column drawing stays inside
        // bounds. The push and pop must stay paired.
        Utils.pushClip();
        Utils.setClipFromRect(bounds);
        // Indices below 3 get a single column of their own. Higher ones split into the groups of
        // their four cup tracks.
        boolean mixedCup = entry >= 3;
        int groupCount;
        if (!mixedCup) {
            groupCount = 1;
            columnGroups[0] = entry;
        } else {
            groupCount = 1;
            // Each column stands for a group derived from a cup track, not for the track itself.
            int prevGroup = GameState.groupOf(GameState.cupTracks[entry][0]);
            mergedGroups[0] = prevGroup;

            // Only adjacent equal groups merge, so A, A, B, B gives two columns and A, B, A gives
            // three.
            for (int i = 1; i < 4; i++) {
                int group = GameState.groupOf(GameState.cupTracks[entry][i]);
                if (group != prevGroup) {
                    mergedGroups[groupCount++] = group;
                    prevGroup = group;
                }
            }

            for (int i = 0; i < groupCount; i++) {
                columnGroups[i] = mergedGroups[i];
            }
        }

        rect[0] = bounds[0];
        // Setting rect[2] to 0 makes the first rect[0] += rect[2] leave the first column at
        // bounds[0].
        rect[2] = 0;
        // The top moves by centerY - 104 while the bottom stays at the bottom of bounds.
        rect[1] = bounds[1] + centerY - 104;
        // Keeps the bottom edge fixed: the height becomes the bounds bottom minus the shifted top.
        rect[3] = bounds[3] + bounds[1] - rect[1];
        for (int i = 0; i < groupCount; i++) {
            // Each group has two images, and the odd one is used, e.g. group 2 gives 1414 + 4 + 1
            // = 1419.
            int id = 1414 + (columnGroups[i] << 1) + 1;
            rect[0] += rect[2];
            // The last column runs to the screen edge and absorbs the division remainder. The
            // others get bounds[2] / groupCount, e.g. 240 / 3 = 80.
            if (i == groupCount - 1) {
                rect[2] = Renderer.getTargetWidth() - rect[0];
            } else {
                rect[2] = bounds[2] / groupCount;
            }
            Utils.fillRectSpan(id, rect);
            Renderer.setColor(groupColors[columnGroups[i] << 1]);
            // The first colour fills from the screen top down to the band. The second colour fills
            // from 208 below the band top down to the screen bottom.
            Renderer.fillRect(rect[0], 0, rect[2], rect[1]);
            Renderer.setColor(groupColors[(columnGroups[i] << 1) + 1]);
            Renderer.fillRect(rect[0], rect[1] + 208, rect[2], Renderer.getTargetHeight() - rect[1] - 208);
        }
        if (groupCount > 1) {
            // Each separator is 2 pixels wide and centred on a column boundary. They are drawn
            // only between columns, never at the outer edges.
            for (int i = 1; i < groupCount; i++) {
                Renderer.setColor(0x446CA2);
                Renderer.fillRect(bounds[0] + i * (bounds[2] / groupCount) - 1, 0, 2, Renderer.getTargetHeight());
            }
        }
        Utils.popClip();
    }

    /**
     * lastStage and lastCheckpoint are not reset here. Captions spawn again only after initScreen
     * clears them.
     */
    public static void startCountdown() {
        timer = 0;
        countingDown = true;
        showLabels = true;
    }

    // ── Stage intro ────────────────────────────────────────────────────────

    /**
     * Spawns each stage caption as glyphs once its time is reached and sends
     * them off screen at the following checkpoint.
     */
    public static void updateCountdown() {
        // Each stage i + 1 owns the window from 2000 + i × 1000 up to 3000 + i × 1000, with its
        // checkpoint at i in the first half and i + 1 in the second. At timer 3700, stage 2 is
        // active with checkpoint 2. Below 2000 or from 6000 on, both stay 0.
        int stage = 0;
        int checkpoint = 0;
        for (int i = 0; i < 4; i++) {
            if (timer < 2000) {
                break;
            }
            if (timer >= 2000 + (i + 1) * 1000) {
                continue;
            }
            stage = i + 1;
            if (timer < 2000 + (i + 1) * 1000 - 500) {
                checkpoint = i;
            } else {
                checkpoint = i + 1;
            }
            break;
        }

        if (stage > lastStage && stage >= 1 && stage <= 4) {
            // Stages 1 to 4 use strings 82 to 85. The last stage plays cue 4 and the others cue 5.
            String text = ResourceTable.getString(stage + 82 - 1);
            GameEngine.playCue(stage == 4 ? 4 : 5, false);
            int font = resolveFont(5);
            // Starting at minus half the text width centres the caption on the middle of the
            // screen.
            int x = -(Renderer.stringWidth(font, text) >> 1);
            int y = (Renderer.getTargetHeight() >> 1) - (Renderer.getFontHeight(font) >> 1);
            for (int i = 0; i < text.length(); i++) {
                countdownGlyphs[stage - 1][i] = BattleWorld.spawnGlyph(text.charAt(i), (Renderer.getTargetWidth() >> 1) + x, y, (Renderer.getTargetWidth() >> 1) + x, y, 1638);
                x += Renderer.charWidth(font, text.charAt(i));
            }
            // Clears the unused tail so stale ids from an earlier caption are not moved later.
            for (int i = text.length(); i < 15; i++) {
                countdownGlyphs[stage - 1][i] = 0;
            }
            lastStage = stage;
        }
        // checkpoint is never above stage, so whenever this runs stage is at least 1 and stage − 1
        // is a valid row.
        if (checkpoint > lastCheckpoint) {
            for (int i = 0; i < 15; i++) {
                int glyphId = countdownGlyphs[stage - 1][i];
                if (glyphId != 0) {
                    GameObject sprite = SpriteList.findSprite(glyphId);
                    if (sprite != null) {
                        // Five quarters of the width places the glyph just past the right edge,
                        // e.g. 240 gives 300.
                        sprite.spanX[0] = 5 * (Renderer.getTargetWidth() >> 2);
                        sprite.location[0] = 5 * (Renderer.getTargetWidth() >> 2);
                    }
                }
            }
            lastCheckpoint = checkpoint;
            // Checkpoint 4 is reached at timer 5500, halfway through the last caption.
            if (checkpoint == 4) {
                GameState.markAllRacing();
            }
        }
        if (timer > 6000) {
            BattleWorld.removeEffects();
            countingDown = false;
            showLabels = false;
        }
        // Recomputed on every update, so the cursor drawn by drawCursor bobs in step with the
        // countdown timer.
        floatOffset = Utils.toIntFixed(Utils.sinFixed(Utils.toFixed(timer) / 180) << 2);
    }

    // ── Result caption ─────────────────────────────────────────────────────

    /**
     * Starts the result display and builds its caption from the player's place
     * (racePlaces[0]) and a matching suffix string.
     */
    public static void startResultCaption() {
        elapsed = 0;
        resultShowing = true;
        // Ranks 1 to 3 get their own suffix strings 58 to 60. Every other rank shares string 61,
        // e.g. rank 2 gives "2" followed by string 59.
        byte rank = GameState.racePlaces[0];
        rankText = Integer.toString(rank);
        if (rank == 1) {
            rankText = new StringBuffer().append(rankText).append(ResourceTable.getString(58)).toString();
        } else if (rank == 2) {
            rankText = new StringBuffer().append(rankText).append(ResourceTable.getString(59)).toString();
        } else if (rank == 3) {
            rankText = new StringBuffer().append(rankText).append(ResourceTable.getString(60)).toString();
        } else {
            rankText = new StringBuffer().append(rankText).append(ResourceTable.getString(61)).toString();
        }
    }

    public static void endResultCaption() {
        BattleWorld.removeEffects();
        resultShowing = false;
    }

    /**
     * Spawns the result caption glyphs, sends them off screen after 5 seconds
     * and ends the display after 6 seconds.
     */
    public static void updateResultCaption() {
        int tier = 0;
        // Past 5000 the caption is moved off screen. Past 6000 the display ends.
        if (elapsed > 5000) {
            tier = 1;
        }
        // Spawns the caption once; initScreen resets lastCaptionStep to 0.
        if (1 > lastCaptionStep) {
            String prompt = ResourceTable.getString(57);
            int font = resolveFont(5);
            int x = -(Renderer.stringWidth(font, prompt) >> 1);
            // The prompt sits one font height above the middle, and the rank text goes one font
            // height below it, giving two lines.
            int y = (Renderer.getTargetHeight() >> 1) - Renderer.getFontHeight(font);
            for (int i = 0; i < prompt.length(); i++) {
                captionGlyphs[0][i] = BattleWorld.spawnGlyph(prompt.charAt(i), (Renderer.getTargetWidth() >> 1) + x, y, (Renderer.getTargetWidth() >> 1) + x, y, 1638);
                x += Renderer.charWidth(font, prompt.charAt(i));
            }
            int nameX = -(Renderer.stringWidth(font, rankText) >> 1);
            int nameY = y + Renderer.getFontHeight(font);
            int nameLength = rankText.length();
            for (int i = 0; i < nameLength; i++) {
                int glyphX = (Renderer.getTargetWidth() >> 1) + nameX;
                char ch = rankText.charAt(i);
                // Rank glyphs are stored after the prompt's glyphs in the same row.
                captionGlyphs[0][i + prompt.length()] = BattleWorld.spawnGlyph(ch, glyphX, nameY, (Renderer.getTargetWidth() >> 1) + nameX, nameY, 1638);
                nameX += Renderer.charWidth(font, ch);
            }
            // Zeroes the remaining entries up to 15, so the off-screen move skips them.
            for (int i = nameLength; i + prompt.length() < 15; i++) {
                captionGlyphs[0][i + prompt.length()] = 0;
            }
            lastCaptionStep = 1;
        }
        if (tier > lastCaptionTier) {
            for (int i = 0; i < 15; i++) {
                int glyphId = captionGlyphs[0][i];
                if (glyphId > 0) {
                    GameObject sprite = SpriteList.findSprite(glyphId);
                    sprite.spanX[0] = 5 * (Renderer.getTargetWidth() >> 2);
                    sprite.location[0] = 5 * (Renderer.getTargetWidth() >> 2);
                }
            }
            lastCaptionTier = tier;
        }
        if (elapsed > 6000) {
            BattleWorld.removeEffects();
            resultShowing = false;
        }
    }

    // ── Slot blinking ──────────────────────────────────────────────────────

    public static void activateSlot(int idx) {
        // Restarts the blink clock, so reactivating a slot blinks it for the full period again.
        slotActive[idx] = true;
        slotTimers[idx] = 0;
    }

    public static void deactivateSlot(int idx) {
        slotActive[idx] = false;
        // Leaves the slot visible, so it does not stay hidden if blinking stopped mid-cycle.
        slotVisible[idx] = true;
    }

    public static void updateSlots() {
        for (int idx = 0; idx < slotActive.length; idx++) {
            if (slotActive[idx]) {
                // The slot is hidden while clock mod 400 is below 200 and shown otherwise. With a
                // step of 20, that is ten calls per half. The slot stops on the 151st call, when
                // 3020 exceeds 3000.
                slotVisible[idx] = slotTimers[idx] % 400 >= 200;
                slotTimers[idx] += 20;
                if (slotTimers[idx] > 3000) {
                    deactivateSlot(idx);
                }
            }
        }
    }

    // ── Animation phases ───────────────────────────────────────────────────

    public static void updateSlotStates() {
        for (int idx = 0; idx < 4; idx++) {
            // Slot 0 runs on a 2050 cycle: phase 0 below 1600, 1 from 1600 to 1749, 2 from 1750 to
            // 1899, then 1 again. Each later slot's cycle is 100 longer, so the slots drift apart.
            int delay = 1600 + idx * 100;
            int t = BattleWorld.tick % (delay + 300 + 150);
            if (t < delay) {
                slotPhase[idx] = 0;
            } else {
                if (t >= delay + 150 && t < delay + 150 + 150) {
                    slotPhase[idx] = 2;
                    continue;
                }
                slotPhase[idx] = 1;
            }
        }
    }

    public static void updatePhase() {
        // Over a period of 800: 0 to 199 gives 0, 200 to 399 gives 1, 400 to 599 gives 2, and 600
        // to 799 gives 1.
        int t = BattleWorld.tick % 800;
        if (t < 200) {
            phase = 0;
            return;
        }
        if (t >= 400 && t < 600) {
            phase = 2;
        } else {
            phase = 1;
        }
    }

    // ── Overlays ───────────────────────────────────────────────────────────

    /**
     * Draws image 116 above the given node, bobbing by the float offset.
     */
    public static void drawCursor(int cx, int cy, GameObject node) {
        if (showLabels) {
            // The node's icon offset goes into rect[0..1], and cx and cy then add the screen
            // origin.
            MapIconRenderer.computeIconOffset(HudRenderer.rect, node.location);
            int x = HudRenderer.rect[0] + cx;
            int y = HudRenderer.rect[1] + cy;
            // Image 116's width serves as its height here. The image sits 34 above the anchor,
            // plus that amount, plus the bob.
            Renderer.drawImage(116, x - (Renderer.getImageWidth(116) >> 1), y - 34 - Renderer.getImageWidth(116) + floatOffset);
        }
    }

    /**
     * Draws the direction images around the rect with no extra gap.
     */
    public static void drawEdgeArrows(int[] dst, int mask, int[] flags) {
        drawArrows(dst, mask, 0, 117, flags);
    }

    /**
     * Draws the lines of a text block in font 2 and the given color, each
     * aligned within the rect, until the bottom of the screen is reached.
     */
    public static void drawText(int font, Object[] lines, int[] dst, int idx, int color, int cols) {
        String line = null;
        int lineH = Utils.getLineHeight(lines);
        int y = dst[1];
        // Stops at the first null line or once y reaches the bottom of the target. y advances by
        // one line height per line.
        for (int i = 0; (line = Utils.getLine(lines, i++)) != null && y < Renderer.getTargetHeight(); y += lineH) {
            int x = dst[0] + Utils.measureScaled(line, 2, dst[2], 4096);
            Renderer.setColor(color);
            Renderer.drawString(2, line, x, y);
        }
    }

    /**
     * Maps font indices 5 and 6 to font 1; other indices pass through.
     */
    public static int resolveFont(int font) {
        // The check for 5 comes before the check for 6, so 5 passes through 6 and ends at 1.
        if (font == 5) {
            font = 6;
        }
        if (font == 6) {
            font = 1;
        }
        return font;
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    public static char[] getLabelChars(int score) {
        // Scores of 1 use the singular template. Others use the two-digit one, e.g. 12 fills "12 "
        // followed by string 52.
        if (score == 1) {
            Utils.fillDigits(onePointChars, onePointLabel, '_', score, ' ');
            return onePointChars;
        }
        Utils.fillDigits(pointsChars, pointsLabel, '_', score, ' ');
        return pointsChars;
    }

    public static void drawSelected(int[] bounds, boolean highlighted) {
        // The fill colour reflects the highlight state. drawPanel then frames the same bounds
        // using a pooled copy.
        Renderer.setColor(highlighted ? 0x3ACBF1 : 0x03449B);
        Utils.fillArea(bounds);
        drawPanel(bounds);
    }

}
