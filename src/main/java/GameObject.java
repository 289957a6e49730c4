public final class GameObject {
    public int value;
    public int minValue;
    public int maxValue;
    public int midValue;
    public int[] scratchA;
    public int[] scratchB;
    public int[] scratchC;
    public int depth;
    public int height;
    public int weight;
    public int flags;
    public GameObject prev;
    public GameObject next;
    public int maxKey;
    public int[] spanX;
    public int[] spanY;

    public GameObject() {
        scratchA = new int[3];
        scratchB = new int[3];
        scratchC = new int[3];
        value = -1;
        // The no-argument node links to itself with value -1 and the lowest maxKey, so it can act
        // as a list head.
        next = prev = this;
        maxKey = Integer.MIN_VALUE;
    }

    public GameObject(int value) {
        scratchA = new int[3];
        scratchB = new int[3];
        scratchC = new int[3];
        // Nodes built with a value leave prev and next null until linked.
        this.value = value;
    }

    public final boolean isFlagSet(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void setSpanX(int value, int addend) {
        int[] spanArray;
        if (spanX == null) {
            // Allocated on first use; element 0 holds value and element 1 holds addend.
            spanX = new int[2];
        }

        (spanArray = spanX)[0] = value;
        spanArray[1] = addend;
    }

    public final void setSpanY(int value, int addend) {
        int[] spanArray;
        if (spanY == null) {
            spanY = new int[2];
        }

        (spanArray = spanY)[0] = value;
        spanArray[1] = addend;
    }
}
