/**
 * Lends preallocated four-int arrays stack-wise: acquire and acquireCopy take the next of eight
 * slots, and release returns the latest, so calls must nest.
 */
public final class BufferPool {

    private static int[][] pool = new int[8][4];
    private static int poolIndex = 0;

    public static int[] acquire() {
        return pool[poolIndex++];
    }

    public static int[] acquireCopy(int[] src) {
        int[] dst = pool[poolIndex++];
        GameEngine.copyArray(src, 0, dst, 0, 4);
        return dst;
    }

    public static void release() {
        poolIndex--;
    }
}
