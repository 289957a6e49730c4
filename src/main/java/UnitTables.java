public final class UnitTables {

    /**
     * Three rows of 16 columns each.
     */
    public static final int[][] frictionTable = {
        {12288, 8192, 12288, 24576, 8192, 0, 0, 0, 0, 0, 0, 0, 8192, 8192, 8192, 8192},
        {12288, 5734, 12288, 24576, 5734, 0, 0, 0, 0, 0, 0, 0, 5734, 5734, 5734, 5734},
        {12288, 8192, 9500, 12288, 8192, 0, 0, 0, 0, 0, 0, 0, 8192, 8192, 8192, 8192}
    };
    public static final short[][] speedCapTable = {
        {2048, 1000, 1638, 4096, 1000, 0, 0, 0, 0, 0, 0, 0, 1000, 1000, 1000, 1000},
        {1638, 819, 1638, 4096, 819, 0, 0, 0, 0, 0, 0, 0, 819, 819, 819, 819},
        {1638, 1000, 1638, 3276, 1000, 0, 0, 0, 0, 0, 0, 0, 1000, 1000, 1000, 1000}
    };

    public static final int[][] terrainData = {
        {560, 652, 658, 296, 596, 655, 661, 287458175, 632, 652, 669, 273, 392, 652, 400,
            273, 396, 655, 403, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            636, 655, 672, 0, 640, 655, 673, 0, 644, 655, 674, 0, 648, 655, 675, 0},
        {852, 940, 943, 273, 888, 940, 946, 287458175, 852, 940, 943, 273, 392, 940, 400, 273, 396, 940, 403, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 924, 940, 954, 0, 928, 940,
            955, 0, 932, 940, 956, 0, 936, 940, 957, 0},
        {1120, 1216, 1222, 273, 1164, 1219, 1231, 287458175, 1160, 1216, 1228, 273, 1156, 1216, 1225, 273, 396,
            1216, 403, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1200,
            1219, 1239, 0, 1204, 1219, 1240, 0, 1208, 1219, 1241, 0, 1212, 1219, 1242, 0}
    };
    private static short[][] objectData = {
        {540, 1, 1, 1, 0, 541, 3, 1, 1, 0, 544, 1, 1, 1, 0, 545, 1, 1, 1, 0, 538, 2, 1, 2, 37, 546, 1, 2, 1, 122, 547, 1, 3, 1, 149, 548, 1, 2, 1, 101, 258, 4, 1, 1, 80, 552, 4, 1, 0, 0, 549, 2, 2, 1, 181, 257, 1, 1, 1, 64, 551, 1, 5, 1, 394, 556, 4, 1, 0, 0, 262, 1, 1, 1, 0},
        {257, 1, 1, 1, 64, 851, 1, 1, 1, 160, 258, 4, 1, 1, 80, 825, 1, 1, 1, 213, 826, 1, 2, 1, 181, 832, 1, 1, 1, 80, 833, 4, 1, 1, 168, 837, 1, 2, 1, 176, 831, 1, 1, 1, 0, 844, 1, 3, 1, 456, 827, 4, 1, 0, 0, 845, 2, 1, 1, 66, 847, 4, 1, 0, 0, 840, 3, 1, 0, 0, 262, 1, 1, 1, 0},
        {1099, 2, 2, 1, 112, 1101, 4, 1, 1, 0, 1105, 2, 2, 1, 122, 1107, 1, 1, 0, 0, 1108, 1, 4, 1, 325, 258, 4, 1, 1, 80, 1109, 1, 1, 0, 0, 1116, 4, 1, 0, 0, 1110, 1, 1, 0, 0, 257, 1, 1, 1, 64, 1111, 1, 2, 1, 208, 540, 1, 1, 1, 0, 1112, 4, 1, 0, 0, 1098, 1, 3, 1, 229, 262, 1, 1, 1, 0}
    };
    private static int[] groupValues = {27, 7372, 676, 27, 7000, 958, 15, 8900, 1243};

    /**
     * Each entry is four ints and the third is returned; col is not used. For example, code 1
     * reads index 6, which is 661 for group 0.
     */
    public static int getTerrain(int trackGroup, int code, int col) { return terrainData[trackGroup][(code << 2) + 2]; }
    /**
     * Each entry is five shorts and objectType starts at 1. For example, objectType 2 with field 0 reads
     * index 5, which is 541 for group 0. objectType 0 gives a negative index.
     */
    public static int getObjectData(int trackGroup, int objectType, int field) { return objectData[trackGroup][(objectType - 1) * 5 + field]; }
    /**
     * Three values per group, so both arguments must be 0 to 2. For example, group 1 with
     * index 2 reads index 5, giving 958.
     */
    public static int getGroupValue(int trackGroup, int index) { return groupValues[trackGroup * 3 + index]; }
}
