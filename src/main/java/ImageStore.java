import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Images of the frame sequences, addressed by their position in images. A position is never
 * removed, so the handles written into loaded sequences stay valid; an image whose count drops
 * to 0 only has its slot set to null, and the next retain loads it again.
 *
 * An entry read by loadFrames is big-endian shorts: M, then M packed image ids as (high, low)
 * pairs, then the sequence. After the frame table the command blocks follow one another up to
 * the end of the sequence, and the image field of a type 1 command is an index 0..M-1 into the
 * entry's ids, which loadFrames turns into a handle.
 */
public final class ImageStore {
    public static Vector images;
    private static int[] imageIds;
    private static int[] counts;

    public static void init() {
        images = new Vector();
        imageIds = new int[8];
        counts = new int[8];
    }

    public static short[][] loadFrames(int[] ids) {
        short[][] sequences = new short[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            byte[] data = GameScreen.loadResource(ids[i]);
            int[] handles = new int[readShort(data, 0)];
            for (int k = 0; k < handles.length; k++) {
                handles[k] = handleOf(readShort(data, 2 + k * 4) << 16 | readShort(data, 4 + k * 4) & 0xffff);
            }
            int start = 2 + handles.length * 4;
            short[] sequence = new short[(data.length - start) >> 1];
            for (int j = 0; j < sequence.length; j++) {
                sequence[j] = (short) readShort(data, start + j * 2);
            }
            walk(sequence, handles, 0);
            sequences[i] = sequence;
        }
        return sequences;
    }

    private static int readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xff);
    }

    /**
     * The handle of a packed image id, appending an empty slot for an id not seen before.
     */
    private static int handleOf(int id) {
        int handle = images.size();
        for (int h = 0; h < handle; h++) {
            if (imageIds[h] == id) {
                return h;
            }
        }
        if (handle == imageIds.length) {
            int[] ids = new int[handle * 2];
            System.arraycopy(imageIds, 0, ids, 0, handle);
            imageIds = ids;
            int[] newCounts = new int[handle * 2];
            System.arraycopy(counts, 0, newCounts, 0, handle);
            counts = newCounts;
        }
        imageIds[handle] = id;
        counts[handle] = 0;
        images.addElement(null);
        return handle;
    }

    /**
     * Visits every type 1 command of the sequence. With handles set, its image index is replaced
     * by the handle; otherwise delta is added to the image's count, and a counted image whose slot
     * is empty is loaded.
     */
    private static void walk(short[] sequence, int[] handles, int delta) {
        int pos = 5 + sequence[4] * 3;
        while (pos < sequence.length) {
            pos += sequence[pos] * 5 + 1;
            int commandCount = sequence[pos++];
            while (--commandCount >= 0) {
                int command = sequence[pos++];
                if (command == 1) {
                    int field = pos + 2;
                    if (handles != null) {
                        sequence[field] = (short) handles[sequence[field]];
                    } else {
                        int handle = sequence[field];
                        counts[handle] += delta;
                        if (counts[handle] > 0 && images.elementAt(handle) == null) {
                            images.setElementAt(GameScreen.loadImage(imageIds[handle]), handle);
                        }
                    }
                    pos += 4;
                } else if (command >= 2 && command <= 5) {
                    pos += 6;
                } else {
                    pos += 3 + sequence[pos + 2] * 2;
                }
            }
        }
    }

    public static void retain(short[] sequence, int delta) {
        walk(sequence, null, delta);
    }

    /**
     * Empties the slot of every image that no sequence holds.
     */
    public static void releaseAll() {
        for (int h = images.size(); --h >= 0;) {
            if (counts[h] <= 0) {
                images.setElementAt(null, h);
            }
        }
    }

    public static int size() {
        return images.size();
    }

    /**
     * Empties the lowest loaded slot that no sequence holds.
     */
    public static void releaseFirst() {
        for (int h = 0; h < images.size(); h++) {
            if (counts[h] <= 0 && images.elementAt(h) != null) {
                images.setElementAt(null, h);
                return;
            }
        }
    }

    /**
     * Angles are those of Utils.sinFixed (a full turn is 51470); the result has 32768 = 1.0.
     */
    public static int sin(int angle) {
        return Utils.sinFixed(angle) << 2;
    }

    public static int cos(int angle) {
        return Utils.sinFixed(12867 - angle) << 2;
    }

    /**
     * The outline of exactly w by h pixels.
     */
    public static void drawRectBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * An open line through the count points at seq[pos..], each relative to (x, y).
     */
    public static void drawPath(Graphics g, int x, int y, short[] seq, int pos, int count) {
        for (int i = 1; i < count; i++) {
            g.drawLine(x + seq[pos], y + seq[pos + 1], x + seq[pos + 2], y + seq[pos + 3]);
            pos += 2;
        }
    }
}
