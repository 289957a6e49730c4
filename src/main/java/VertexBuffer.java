/**
 * Keeps up to four entries, each a position and a unit direction, as four ints each in one static
 * array. add normalizes the direction with Utils fixed-point helpers. A fifth add runs past the
 * array.
 */
public final class VertexBuffer {
	private static final int[] coords = new int[16];
	private static int coordCount;

	public static void reset() {
		coordCount = 0;
	}

	public static void add(int x, int y, int dx, int dy) {
		// the direction is stored normalized to unit length
		int length = Utils.sqrtFixed(Utils.mulFixed(dx, dx) + Utils.mulFixed(dy, dy));
		int unitX = Utils.divFixed(dx, length);
		int unitY = Utils.divFixed(dy, length);
		coords[coordCount++] = x;
		coords[coordCount++] = y;
		coords[coordCount++] = unitX;
		coords[coordCount++] = unitY;
	}

	public static int size() {
		return coordCount >> 2;
	}

	public static void get(int index, int[] position, int[] direction) {
		// Entry 1 reads coords 4 to 7.
		index <<= 2;
		position[0] = coords[index++];
		position[1] = coords[index++];
		direction[0] = coords[index++];
		direction[1] = coords[index];
	}
}
