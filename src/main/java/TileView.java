/**
 * Keeps a screen-sized offscreen image of the map, aligned to 32x16 cells, and redraws only the
 * strips of cells that scrolling exposes, then copies that image repeatedly across the render
 * target until it covers it. resize sizes the window and image and forces a full redraw, so it
 * must run before scroll. scroll must run before renderSprites or markTiles, because both read the
 * cell origin and pixel offset it stores. During renderSprites, cells flagged by markTiles are
 * scanned row by row, so redrawRow repaints the cell sprites in the columns around them,
 * interleaved in row order with the sorted nodes.
 */
public final class TileView {

    /**
     * Grid column and row of the window's top-left cell as of the last scroll; coverMarks index
     * 0,0 maps to this cell.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Window size in cells; zero means no image, which makes the next resize allocate one.
     */
    private static int cols;
    private static int rows;
    /**
     * Image size in pixels, cols*32 by rows*16, and the step at which scroll repeats the image.
     */
    private static int pixelWidth;
    private static int pixelHeight;
    /**
     * Half-open cell ranges still to redraw; scroll zeroes all four at its end, so an unmoved
     * window redraws nothing.
     */
    private static int dirtyTop;
    private static int dirtyBottom;
    private static int dirtyLeft;
    private static int dirtyRight;
    private static boolean needsReset;
    /**
     * Renderer image handle; release treats values at or below zero as no image.
     */
    private static int bufferHandle;
    /**
     * One flag per window cell, rows+1 by cols+1, set to 1 by markTiles and zeroed at the start of
     * renderSprites.
     */
    private static byte[][] coverMarks;
    /**
     * Screen pixel position of the window's top-left cell: the scroll offset plus its
     * floor-divided tile part, which always falls between -31 and 0.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Scratch box filled by redrawRow: minimum column, minimum row, maximum column and maximum row
     * of the marked cells.
     */
    private static int[] bounds = new int[4];

    public static void resize() {
        // Enough cells to cover the target plus a spare on each axis for partial tiles: a 240 by
        // 320 target gives 239/32+2 = 9 columns and 319/16+2 = 21 rows, a 288 by 336 image.
        int newCols = (Renderer.getTargetWidth() - 1) / 32 + 2;
        int newRows = (Renderer.getTargetHeight() - 1) / 16 + 2;
        // The image is rebuilt only when the cell count changes, but needsReset is set either way,
        // so the next scroll repaints the whole window.
        if (newCols != cols || newRows != rows) {
            release();
            cols = newCols;
            rows = newRows;
            pixelWidth = cols << 5;
            pixelHeight = rows << 4;
            bufferHandle = Renderer.createImage(pixelWidth, pixelHeight);
            coverMarks = new byte[rows + 1][cols + 1];
        }
        needsReset = true;
    }

    public static void release() {
        // Zeroing cols and rows as well makes the next resize see a size change and allocate a new
        // image.
        if (bufferHandle > 0) {
            Renderer.releaseImage(bufferHandle);
            bufferHandle = 0;
            cols = 0;
            rows = 0;
        }
    }

    /**
     * Paints cells [left,right) by [top,bottom) into the current target at world pixel positions.
     * It first draws the sprites of up to seven rows above and two columns on either side, and it
     * runs 13 rows past bottom, while the clip set by the caller limits what actually changes.
     */
    private static void redrawRegion(int top, int bottom, int left, int right) {
        int clampLeft = Utils.maxValue(0, left - 2);
        int clampRight = Utils.minValue(TileGrid.width, right + 2);
        int clampTop = Utils.maxValue(0, top - 7);
        int clampBottom = Utils.minValue(TileGrid.height, top);
        for (int row = clampTop; row < clampBottom; row++) {
            for (int col = clampLeft; col < clampRight; col++) {
                TileMap.drawCellSprites(0, 0, col, row, false);
            }
        }
        // Each row's cells (grid cells, or decoration for positions outside the grid) are drawn
        // before that row's sprites, so sprites cover the cells of their own row.
        for (int row = top; row < bottom + 13; row++) {
            for (int col = left; col < right; col++) {
                if (TileGrid.isInside(col, row)) {
                    TileMap.drawCell(0, 0, col, row);
                } else {
                    TileMap.drawDecoration(0, 0, col, row);
                }
            }
            if (row >= 0 && row < TileGrid.height) {
                for (int col = clampLeft; col < clampRight; col++) {
                    TileMap.drawCellSprites(0, 0, col, row, false);
                }
            }
        }
        // Sprites still queued after the last row are flushed one row further down at a time, with
        // baseY at that row's bottom edge, until hasSprites reports none.
        int row = bottom + 13;
        while (TileMap.hasSprites()) {
            int baseY = (row << 4) + 16;
            for (int c = clampLeft; c < clampRight; c++) {
                TileMap.flushSprites(baseY, c);
            }
            row++;
        }
    }

    /**
     * x and y are the screen offset of the map origin. Example: x = -70 gives tileX = floor(70/32)
     * = 2 and drawX = 64 - 70 = -6.
     */
    public static void scroll(int x, int y) {
        int tileX = Utils.divFloor(-x, 32);
        int tileY = Utils.divFloor(-y, 16);
        if (needsReset) {
            dirtyLeft = tileX;
            dirtyTop = tileY;
            dirtyRight = tileX + cols;
            dirtyBottom = tileY + rows;
            needsReset = false;
        } else {
            int dx;
            // A positive dx means the window moved left, exposing columns tileX..tileX+dx, and a
            // negative one exposes the right edge. Example: lastX 5, tileX 7, cols 9 marks columns
            // 14 and 15, the two outside the old window 5..13. With dx 0 the range stays empty
            // from the last clear.
            if ((dx = lastX - tileX) > 0) {
                dirtyLeft = tileX;
                dirtyRight = tileX + dx;
            } else if (dx < 0) {
                dirtyLeft = tileX + cols + dx;
                dirtyRight = tileX + cols;
            }
            int dy;
            if ((dy = lastY - tileY) > 0) {
                dirtyTop = tileY;
                dirtyBottom = tileY + dy;
            } else if (dy < 0) {
                dirtyTop = tileY + rows + dy;
                dirtyBottom = tileY + rows;
            }
        }
        lastX = tileX;
        lastY = tileY;
        drawX = (lastX << 5) + x;
        drawY = (lastY << 4) + y;
        // Redraws go into the offscreen image, and setTarget(0) below switches back before the
        // copy.
        Renderer.setTarget(bufferHandle);
        int changedX;
        if ((changedX = (dirtyLeft != dirtyRight) ? 1 : 0) != 0) {
            // The shift binds after the subtraction, so the width is (dirtyRight-dirtyLeft)*32;
            // the strip spans the full window height.
            Renderer.setClip(dirtyLeft << 5, lastY << 4, dirtyRight - dirtyLeft << 5, rows << 4);
            redrawRegion(lastY, lastY + rows, dirtyLeft, dirtyRight);
        }
        int changedY;
        if ((changedY = (dirtyTop != dirtyBottom) ? 1 : 0) != 0) {
            // skip the columns already redrawn above
            int x0 = lastX;
            int x1 = lastX + cols;
            // dirtyLeft equals lastX only when the column strip lies on the left edge, so the row
            // strip then starts after it; otherwise the column strip is on the right and the row
            // strip ends at dirtyLeft.
            if (changedX != 0) {
                if (dirtyLeft == x0) {
                    x0 = dirtyRight;
                } else {
                    x1 = dirtyLeft;
                }
            }
            Renderer.setClip(x0 << 5, dirtyTop << 4, x1 - x0 << 5, dirtyBottom - dirtyTop << 4);
            redrawRegion(dirtyTop, dirtyBottom, x0, x1);
        }
        Renderer.setClip(0, 0, Renderer.getTargetWidth(), Renderer.getTargetHeight());
        // Clearing the ranges makes a later scroll without movement skip both redraws.
        dirtyLeft = 0;
        dirtyTop = 0;
        dirtyRight = 0;
        dirtyBottom = 0;
        Renderer.setTarget(0);
        // Copies start at startX*pixelWidth + x and step by the image size. Example: pixelWidth
        // 288, x = -500, width 240 gives startX 1 and endX 2, so copies land at -212 and 76.
        int startX = Utils.divFloor(-x, pixelWidth);
        int startY = Utils.divFloor(-y, pixelHeight);
        int endX = Utils.divFloor(Renderer.getTargetWidth() - x, pixelWidth);
        int endY = Utils.divFloor(Renderer.getTargetHeight() - y, pixelHeight);
        int copyY = startY * pixelHeight + y;
        for (int tileRow = startY; tileRow <= endY; tileRow++) {
            int copyX = startX * pixelWidth + x;
            for (int tileCol = startX; tileCol <= endX; tileCol++) {
                Renderer.drawImage(bufferHandle, copyX, copyY);
                copyX += pixelWidth;
            }
            copyY += pixelHeight;
        }
    }

    /**
     * Draws sprites after the map copy. It needs scroll to have set lastX, lastY, drawX and drawY,
     * and only marks made after the clear at its start reach redrawRow.
     */
    public static void renderSprites(int offsetX, int offsetY) {
        int length = coverMarks.length;
        while (--length >= 0) {
            Utils.fillZeroBytes(coverMarks[length], 0);
        }
        // Units in unitList are all drawn before any row is redrawn; rowList nodes are drawn
        // later, between redrawRow calls.
        for (GameObject node = SpriteList.unitList.next; node != SpriteList.unitList; node = node.next) {
            MapIconRenderer.drawUnitStatus(node, offsetX, offsetY);
        }
        SpriteList.sortRows();
        // row counts from the window top; starting at -lastY when lastY is negative keeps
        // lastY+row at or below grid row 0.
        int row = Utils.maxValue(0, -lastY);
        for (GameObject node = SpriteList.rowList.next; node != SpriteList.rowList; node = node.next) {
            // sortKey >> 13 gives the node's cell row; rows above it are redrawn first, so nodes
            // are drawn in row order between redrawn rows.
            int endRow = (node.sortKey >> 13) - lastY;
            for (; row < endRow; row++) {
                redrawRow(row);
            }
            MapIconRenderer.drawUnitStatus(node, offsetX, offsetY);
        }
        // The remaining rows run to rows+13, past the rows coverMarks holds, so the last rows take
        // redrawRow's flush branch.
        int last = rows + 1 + 13;
        for (; row < last; row++) {
            redrawRow(row);
        }
        TileMap.clearSprites();
    }

    /**
     * Repaints cell sprites around cells marked in window rows row-13 to row-1, limited to rows
     * coverMarks holds; nothing is drawn when none of them is marked.
     */
    private static void redrawRow(int row) {
        int rowLimit = rows + 1;
        int clampTop = Utils.maxValue(0, row - 13);
        int colCount = cols + 1;
        int rowEnd = Utils.minValue(rowLimit, row);
        int minCol = Integer.MAX_VALUE;
        int maxCol = Integer.MIN_VALUE;
        int minRow = Integer.MAX_VALUE;
        int maxRow = Integer.MIN_VALUE;
        // bounding box of the marked cells
        for (int r = clampTop; r < rowEnd; r++) {
            byte[] rowData = coverMarks[r];
            for (int c = 0; c < colCount; c++) {
                if (rowData[c] == 1) {
                    if (c < minCol) {
                        minCol = c;
                    }
                    if (c > maxCol) {
                        maxCol = c;
                    }
                    if (r < minRow) {
                        minRow = r;
                    }
                    if (r > maxRow) {
                        maxRow = r;
                    }
                }
            }
        }
        int hasTiles;
        if (minCol != Integer.MAX_VALUE) {
            bounds[0] = minCol;
            bounds[1] = minRow;
            bounds[2] = maxCol;
            bounds[3] = maxRow;
            hasTiles = 1;
        } else {
            hasTiles = 0;
        }
        if (hasTiles == 0) {
            return;
        }
        // The marked column box is widened by two cells on each side in grid columns and clipped
        // to the grid. Example: lastX 4 with marks in columns 3..5 gives startCol 5 and endCol 11.
        int startCol = Utils.maxValue(0, lastX + bounds[0] - 2);
        int endCol = Utils.minValue(TileGrid.width, lastX + bounds[2] + 2);
        // Rows up to rows+1 repaint the sprites of grid row lastY+row, and px and py reduce to the
        // x and y last passed to scroll. Rows below only flush queued sprites at baseY =
        // row*16+16, using the row's index from the window top.
        if (row <= rowLimit) {
            int px = drawX - (lastX << 5);
            int py = drawY - (lastY << 4);
            for (int col = startCol; col < endCol; col++) {
                TileMap.drawCellSprites(px, py, col, lastY + row, true);
            }
            return;
        }
        int baseY = (row << 4) + 16;
        for (int col = startCol; col < endCol; col++) {
            TileMap.flushSprites(baseY, col);
        }
    }

    /**
     * Flags each window cell an image covers when drawn with its top-left at screen x,y and
     * returns whether any was flagged; the end bounds round up through >> 5 and >> 4 after the
     * addition. Example: drawX -6, x 50, width 40 gives dx 56 and flags columns 1 and 2.
     */
    public static boolean markTiles(int image, int x, int y) {
        int imgW = Renderer.getImageWidth(image);
        int dx = x - drawX;
        int colStart = Utils.maxValue(0, dx / 32);
        int colEnd = Utils.minValue(cols, (dx + imgW - 1 >> 5) + 1);
        // An image wholly left or right of the window returns false before its height is read.
        if (colStart >= colEnd) {
            return false;
        }
        int imgH = Renderer.getImageHeight(image);
        int dy = y - drawY;
        int rowStart = Utils.maxValue(0, dy / 16);
        int rowEnd = Utils.minValue(rows, (dy + imgH - 1 >> 4) + 1);
        if (rowStart >= rowEnd) {
            return false;
        }
        for (int row = rowStart; row < rowEnd; row++) {
            byte[] rowData = coverMarks[row];
            for (int col = colStart; col < colEnd; col++) {
                rowData[col] = 1;
            }
        }
        return true;
    }
}
