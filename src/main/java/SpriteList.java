/**
 * The pool of world objects and screen glyphs. A node's slotIndex is its slot index, and other arrays
 * keep those indices, so slots never move: remove frees a slot in place (slotIndex -1) and spawn
 * reuses the lowest free one. Type-48 glyphs are linked into glyphList, every other object into
 * rowList, which sortRows keeps sorted by world y for the row-by-row drawing.
 */
public final class SpriteList {

    public static int count;
    public static GameObject glyphList = new GameObject();
    public static GameObject rowList = new GameObject();
    public static GameObject unitList = new GameObject();
    private static GameObject[] nodes = new GameObject[64];

    public static GameObject spawn(int type, int param) {
        int index = 0;
        while (index < count && nodes[index].slotIndex != -1) {
            index++;
        }
        if (index == count) {
            if (count == nodes.length) {
                GameObject[] grown = new GameObject[count << 1];
                System.arraycopy(nodes, 0, grown, 0, count);
                nodes = grown;
            }
            if (nodes[index] == null) {
                nodes[index] = new GameObject(index);
            }
            count++;
        }
        GameObject node = nodes[index];
        node.slotIndex = index;
        node.objectType = type;
        node.subtype = param;
        node.radiusDiv32 = 0;
        node.heightRange = 0;
        node.mass = 0;
        node.spin = 0;
        node.flags = 0;
        node.sortKey = 0;
        for (int i = 0; i < 3; i++) {
            node.location[i] = 0;
            node.velocity[i] = 0;
            node.facing[i] = 0;
        }
        if (node.spanX != null) {
            node.spanX[0] = 0;
            node.spanX[1] = 0;
        }
        if (node.spanY != null) {
            node.spanY[0] = 0;
            node.spanY[1] = 0;
        }
        // New nodes go to the tail; sortRows sorts rowList before it is drawn.
        GameObject list = type == 48 ? glyphList : rowList;
        node.prev = list.prev;
        node.next = list;
        list.prev.next = node;
        list.prev = node;
        return node;
    }

    public static GameObject get(int index) {
        return nodes[index];
    }

    public static void remove(int index) {
        GameObject node = nodes[index];
        if (node.slotIndex == -1) {
            return;
        }
        node.slotIndex = -1;
        node.objectType = 0;
        node.prev.next = node.next;
        node.next.prev = node.prev;
        node.prev = null;
        node.next = null;
    }

    public static void clear() {
        for (int i = 0; i < count; i++) {
            nodes[i].slotIndex = -1;
            nodes[i].objectType = 0;
            nodes[i].prev = null;
            nodes[i].next = null;
        }
        count = 0;
        glyphList.next = glyphList.prev = glyphList;
        rowList.next = rowList.prev = rowList;
        unitList.next = unitList.prev = unitList;
    }

    /**
     * Insertion sort of rowList by world y; the sentinel's lowest sortKey stops every backward walk.
     */
    public static void sortRows() {
        GameObject node = rowList.next;
        while (node != rowList) {
            GameObject next = node.next;
            node.sortKey = node.location[1];
            GameObject before = node.prev;
            if (before.sortKey > node.sortKey) {
                before.next = next;
                next.prev = before;
                while (before.sortKey > node.sortKey) {
                    before = before.prev;
                }
                node.prev = before;
                node.next = before.next;
                before.next.prev = node;
                before.next = node;
            }
            node = next;
        }
    }

    public static GameObject findSprite(int id) {
        if (id >= 0 && id < count && nodes[id].slotIndex == id) {
            return nodes[id];
        }
        return null;
    }
}
