public final class GameObject {
    public int slotIndex;
    public int objectType;
    public int subtype;
    public int radiusDiv32;
    public int[] location;
    public int[] velocity;
    public int[] facing;
    public int heightRange;
    public int mass;
    public int spin;
    public int flags;
    public GameObject prev;
    public GameObject next;
    public int sortKey;
    public int[] spanX;
    public int[] spanY;

    public GameObject() {
        location = new int[3];
        velocity = new int[3];
        facing = new int[3];
        slotIndex = -1;
        // The no-argument node links to itself with slotIndex -1 and the lowest sortKey, so it can act
        // as a list head.
        next = prev = this;
        sortKey = Integer.MIN_VALUE;
    }

    public GameObject(int slotIndex) {
        location = new int[3];
        velocity = new int[3];
        facing = new int[3];
        // Nodes built with a slotIndex leave prev and next null until linked.
        this.slotIndex = slotIndex;
    }

    public final boolean isFlagSet(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void setSpanX(int first, int second) {
        if (spanX == null) {
            // Allocated on first use; element 0 holds first and element 1 holds second.
            spanX = new int[2];
        }

        spanX[0] = first;
        spanX[1] = second;
    }

    public final void setSpanY(int first, int second) {
        if (spanY == null) {
            spanY = new int[2];
        }

        spanY[0] = first;
        spanY[1] = second;
    }
}
