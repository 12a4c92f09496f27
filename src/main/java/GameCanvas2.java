/**
 * Holds constant tables in static fields shared by every subclass, such as BoardGame and
 * HudPanel, all filled once by the static initializer when the class is first used. Most are
 * short arrays whose lengths are multiples of six; others are mirrored pairs of step tables, key
 * codes and int layout rows. The final fields always point at the same arrays, but the array
 * contents and the non-final layout fields can still change at runtime, and every reader sees such
 * changes.
 */
public class GameCanvas2 {

    /**
     * Starts at zero; being static, it is one value for the whole program.
     */
    public static int settingsFlags = 0;
    public static final short[] columnYOffsets;
    public static final short[] columnMarkerOffsets;
    /**
     * Set to true by the static initializer and not final, so it can be switched at runtime.
     */
    public static boolean softkeysReversed;
    public static final int[] keyCodes;
    public static final short[] columnUpPath;
    public static final short[] columnDownPath;
    public static final short[] rowRightPath;
    public static final short[] rowLeftPath;
    public static final short[] fillFromLeftPath;
    public static final short[] fillFromRightPath;
    public static final short[] arcOffsetsLeft;
    public static final short[] arcOffsetsRight;
    public static final short[] arcOffsetsUp;
    public static final short[] arcOffsetsDown;
    public static final short[] scatterOffsets;
    public static final short[] trailPoints;
    public static final short[] comboSpriteData;
    public static final short[] columnMarkerData;
    public static final short[] rowMarkerData;
    public static final short[] streamFrames;
    public static final short[] tableSpriteData;
    public static final short[] softKeyFrames;
    public static final short[] spriteRegions;
    public static final short[] ballShapes;

    public static final short[] spriteFrames;

    public static final short[] angryFrames;

    public static final int[][][] trayAnimations;

    public static final int[] spareFrameIndices;

    public static final short[] spareFrames;

    public static final short[][] trayFrames;

    public static final int[] menuTileFrames;

    public static final int[] gameTileFrames;

    public static final short[][] tileSpriteData;

    public static final short[] platterFrames;

    /**
     * Unlike the tables above these layout references are not final, so the arrays themselves may
     * be replaced.
     */
    public static int[] menuLayout;

    public static int[] menuLayoutAlt;

    public static int[] hudLayout;

    public static int[][] menuRows;

    static {
        // Six offsets paired by index with columnMarkerOffsets, whose entries are all zero.
        columnYOffsets = new short[]{0, 4, 6, 6, 4, 0};
        columnMarkerOffsets = new short[]{0, 0, 0, 0, 0, 0};
        softkeysReversed = true;

        // Twenty codes: 48–57, 42 and 35 are the MIDP Canvas values for keys 0–9, * and #; the
        // negative entries are used as they stand.
        keyCodes = new int[]{-2, -5, -1, -6, -20, -21, -22, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11};

        // Twenty-six entries, nonzero only at odd indices 3–9; columnDownPath is the same table
        // with every sign flipped.
        columnUpPath = new short[]{0, 0, 0, -2, 0, -4, 0, 4, 0, 2, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        columnDownPath = new short[]{0, 0, 0, 2, 0, 4, 0, -4, 0, -2, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Nonzero only at even indices 2–8, where columnUpPath is zero; rowLeftPath again flips
        // every sign.
        rowRightPath = new short[]{0, 0, 3, 0, 6, 0, -6, 0, -3, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        rowLeftPath = new short[]{0, 0, -3, 0, -6, 0, 6, 0, 3, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Nonzero only at indices 0, 2, 4 and 6; fillFromRightPath is its negation.
        fillFromLeftPath = new short[]{5, 0, 11, 0, -5, 0, -2, 0, 0, 0};
        fillFromRightPath = new short[]{-5, 0, -11, 0, 5, 0, 2, 0, 0, 0};

        // arcOffsetsRight negates arcOffsetsLeft, and both are nonzero at odd indices;
        // arcOffsetsDown negates arcOffsetsUp, and both are nonzero at even indices.
        arcOffsetsLeft = new short[]{0, -2, 0, -4, 0, 4, 0, 2};
        arcOffsetsRight = new short[]{0, 2, 0, 4, 0, -4, 0, -2};
        arcOffsetsUp = new short[]{3, 0, 6, 0, -6, 0, -3, 0};
        arcOffsetsDown = new short[]{-3, 0, -6, 0, 6, 0, 3, 0};

        // Twenty-two values, the one table here whose length is not a multiple of six.
        scatterOffsets = new short[]{5, -4, 12, 3, 20,
            11, 5, 11, 20, -4, 27, 3,
            -2, 3, 12, -6, 5, 3, 20,
            3, 12, -3};

        // Thirty-six values, six runs of six.
        trailPoints = new short[]{0, 0, 26, 10, 0, 0,
            0, 10, 26, 10, 0, 0, 33, 0,
            7, 4, 0, 0, 33, 4, 7, 4, 0,
            0, 26, 0, 7, 9, 0, 0, 26, 9,
            7, 9, 0, 0};

        // The run 24, 0, 40, 28, 0, 0 repeated six times.
        comboSpriteData = new short[]{24, 0, 40, 28, 0, 0, 24, 0, 40,
            28, 0, 0, 24, 0, 40, 28, 0,
            0, 24, 0, 40, 28, 0, 0,
            24, 0, 40, 28, 0, 0, 24,
            0, 40, 28, 0, 0};

        // columnMarkerData, rowMarkerData, softKeyFrames and spriteRegions hold two runs of six;
        // streamFrames, tableSpriteData and ballShapes hold one.
        columnMarkerData = new short[]{28, 39, 17, 12, 0, 0, 45, 39, 17, 12, 0, -66};
        rowMarkerData = new short[]{0, 39, 14, 15, 0, 0, 14, 39, 14, 15, -106, 0};
        streamFrames = new short[]{0, 0, 24, 39, -4, 0};
        tableSpriteData = new short[]{0, 0, 120, 78, 0, 0};
        softKeyFrames = new short[]{0, 0, 24, 28, 0, 0, 24, 0, 28, 28, 0, 0};

        spriteRegions = new short[]{46, 0, 79, 56, 0, 0, 0, 0, 46, 56, 0, 0};
        ballShapes = new short[]{0, 0, 24, 24, 0, 0};

        spriteFrames = new short[]{77, 0, 20, 17, -2, -4, 56, 0, 21,
            18, -2, -3, 43, 0, 13, 19, -6,
            -2, 24, 0, 19, 21, -3, -2};

        // Two runs that differ only in their last value, 4 and 8.
        angryFrames = new short[]{58, 28, 6, 11, -13, 4, 58,
            28, 6, 11, -13, 8};

        // Four identical rows of seven sequences, with lengths 1, 3, 3, 8, 6, 8 and 6 and values 0
        // to 10. Each row is its own array, so editing one leaves the others unchanged.
        trayAnimations = new int[][][]{{{0}, {1, 0, 1}, {1, 1, 1}, {8, 10,
                8, 9, 8, 9, 8, 9}, {2, 3, 2, 3, 2, 3}, {4, 5, 6, 7,
                6, 7, 6, 7}, {2, 3, 2, 3, 2, 3}},
            {{0}, {1, 0, 1}, {1, 1, 1}, {8, 10, 8, 9, 8, 9, 8, 9}, {2, 3, 2,
                3, 2, 3}, {4, 5, 6, 7, 6, 7, 6, 7}, {2, 3, 2, 3, 2, 3}},

            {{0}, {1, 0, 1}, {1, 1, 1}, {8, 10, 8, 9, 8, 9, 8, 9}, {2, 3, 2,
                3, 2, 3}, {4, 5, 6, 7, 6, 7, 6, 7}, {2, 3, 2, 3, 2, 3}},

            {{0}, {1, 0, 1}, {1, 1, 1}, {8, 10, 8, 9, 8, 9, 8, 9}, {2, 3, 2,
                3, 2, 3}, {4, 5, 6, 7, 6, 7, 6, 7}, {2, 3, 2, 3, 2, 3}}
        };

        // Identity order, so spareFrameIndices[i] equals i for all six entries.
        spareFrameIndices = new int[]{0, 1, 2, 3, 4, 5};

        // Six runs of six; the first two and the last are 0, 0, 1, 1, 0, 0.
        spareFrames = new short[]{0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 16, 31,
            5, -2, -17, 0, 9, 33, 7, -1, -16, 0, 0, 34, 9, -1,
            -15, 0, 0, 1, 1, 0, 0};

        // Four rows of 78 values, thirteen runs of six each.
        trayFrames = new short[][]{{18, 27, 13, 14, -9, -6, 18, 27, 13, 14, -9, -7, 0,
            47, 13, 14, -9, -6, 0, 47, 13, 14, -9, -7, 13, 47, 13,
            14, -9, -7, 13, 47, 13, 14, -9, -8, 13, 47, 13, 14,
            -10, -8, 13, 47, 13, 14, -8, -7, 15, 0, 15, 26, -7,
            -6, 0, 0, 15, 27, -7, -5, 0, 27, 18, 20, -4, -9, 0,
            61, 11, 14, -10, -18, 11, 61, 3, 9, -10, -23},
            {17, 21, 14, 12, -9, -11, 17, 21, 14, 12, -9, -12, 31, 0,
                14, 12, -9, -11, 31, 0, 14, 12, -9, -12, 31, 12, 14,
                12, -9, -12, 31, 12, 14, 12, -9, -13, 31, 12, 14, 12,
                -10, -13, 31, 12, 14, 12, -8, -12, 17, 0, 14, 21, -9,
                -11, 0, 16, 14, 22, -9, -10, 0, 0, 17, 16, -6, -14,
                31, 24, 7, 10, -13, -22, 45, 0, 2, 7, -12, -25},
            {16, 20, 12, 13, -10, -13, 16, 20, 12, 13, -10, -14, 0, 37, 12,
                13, -10, -13, 0, 37, 12, 13, -10, -14, 12, 37, 12, 13,
                -10, -14, 12, 37, 12, 13, -10, -15, 12, 37, 12, 13,
                -11, -15, 12, 37, 12, 13, -9, -14, 14, 0, 14, 19, -8,
                -13, 0, 0, 14, 20, -8, -12, 0, 20, 16, 17, -6,
                -13, 0, 50, 13, 9, -10, -23, 13, 50, 3, 7, -9, -25},
            {18, 25, 14, 13, -9, -7, 18, 25, 14, 13, -9, -8, 0,
                43, 14, 13, -9, -7, 0, 43, 14, 13, -9, -8, 14, 43,
                14, 13, -9, -8, 14, 43, 14, 13, -9, -9, 14, 43, 14,
                13, -10, -9, 14, 43, 14, 13, -8, -9, 15, 0, 15, 24,
                -8, -8, 0, 0, 15, 25, -8, -7, 0, 25, 18, 18, -5,
                -9, 0, 56, 10, 13, -12, -19, 10, 56, 3, 11, -10, -21}
        };

        // menuTileFrames holds 1 at positions 1 and 3; gameTileFrames lists each of 0, 1 and 2 twice
        // in order.
        menuTileFrames = new int[]{0, 1, 2, 1};
        gameTileFrames = new int[]{0, 0, 1, 1, 2, 2};
        // Thirteen rows of eighteen values, three runs of six per row.
        tileSpriteData = new short[][]{{31, 30,
                15, 14, -1, -2, 61, 16, 14, 15, -1, -1, 16, 80,
                15, 15, 0, -1},
            {46, 30, 14, 16, -1, 0, 75, 15, 14, 14, -1, -2, 0,
                27, 15, 16, 0, 0},
            {0, 43, 15, 16, -1, 0, 61, 31, 14,
                15, -1, -1, 0, 59, 15, 16, 0, 0},
            {75, 29, 14, 14, -1,
                -2, 0, 0, 16, 14, 0, -2, 31, 44, 15, 14, 0, -2},
            {0, 75, 15, 16, -1, 0, 61, 46, 14, 15, -1,
                -1, 46, 46, 14, 16, -1, 0},
            {31, 0, 15, 15, -1, -1, 61, 61,
                14, 15, -1, -1, 16, 0, 15, 16, 0, 0},
            {61, 76, 14, 15, -1, -1, 75, 43, 14, 14, -1, -2,
                31, 15, 15, 15, -1, -1},
            {16, 16, 15, 16, -1, 0, 75, 0, 14, 15, -1, -1, 16,
                32, 15, 16, 0, 0},
            {16, 48, 15, 16, 0, 0, 46, 62,
                14, 16, -1, 0, 16, 64, 15, 16, -1, 0},
            {31, 58, 15, 13, 0,
                -3, 46, 12, 15, 9, 0, -7, 31, 84, 15, 12, -1, -4},
            {46, 78, 14, 16, -1, 0, 0, 14, 16, 13, 0, -3, 61, 0, 14,
                16, -1, 0},
            {31, 71, 15, 13, 0, -3, 46, 21, 15, 9, 0, -7, 46, 0,
                15, 12, -1, -4},
            {75, 57, 9, 9, -4, -2, 75, 66, 9, 9, -4, -2, 75, 75, 8, 9,
                -4, -2}
        };

        // Five runs of six, each with 54 as its second value.
        platterFrames = new short[]{0, 54, 12, 6, -10, -2, 12, 54, 8, 3, -20,
            -9, 20, 54, 4, 3, -12, -3, 24, 54, 4, 3, -16, -2, 28,
            54, 4, 3, -15, -4};

        // Matches menuRows[0] except that the latter has 138 after the 3.
        menuLayout = new int[]{64, 256, 80, 15, 84, -1, -1, 3, 4, 5,
            6, 7, 8};

        // Same values as menuRows[9] plus a final 145.
        menuLayoutAlt = new int[]{64, 256, 80, 15, 100, -1, -1, 55, 6,
            7, 56, 145};

        // Same values as menuRows[26], and as menuRows[1] without its last 105; each is a
        // separate array, so changing one leaves the others unchanged.
        hudLayout = new int[]{64, 256, 80, 15, 70, 6, -1, 49153};

        // Thirty rows sharing leading runs such as 64, 256, 80, 15 or 179, 144, 51, 15, 517. Index
        // 6 is -1 except in rows 19, 25, 27 and 28, which hold 89, 106, 134 and 134, and rows 27
        // and 28 are identical. Rows 11–18 pair 81–88 at index 5 with 32780–32787 at index 7, and
        // rows 21–24 pair 90–93 with 32775–32778.
        menuRows = new int[][]{{64, 256,
                80, 15, 84, -1, -1, 3, 138, 4, 5, 6, 7, 8},
            {64, 256, 80, 15, 70, 6,
                -1, 49153, 105},
            {160, 256, 80, 15, 84, 13, -1, 12,
                11},
            {188, 144, 51, 15, 517, 16, -1, 0, 32772, 32771, 32772,
                32772, 2},
            {64, 256, 80, 15, 84, 3, -1, 9, 20},
            {160,
                256, 80, 15, 76, 19, -1, 11, 12},
            {179, 144, 51, 15,
                517, 21, -1, 22},
            {179, 144, 51, 15, 517, 23, -1,
                24},
            {160, 256, 80, 15, 84, 52, -1, 53, 54},
            {64, 256, 80, 15, 100, -1, -1, 55, 6, 7, 56},
            {179, 144, 51, 15,
                517, 80, -1, 71},
            {179, 144, 51, 15, 517, 81,
                -1, 32780},
            {179, 144, 51, 15, 517, 82, -1, 32781},
            {179, 144, 51, 15, 517, 83, -1, 32782},
            {179,
                144, 51, 15, 517, 84, -1, 32783},
            {179, 144, 51, 15, 517,
                85, -1, 32784},
            {179, 144, 51, 15, 517, 86,
                -1, 32785},
            {179, 144, 51, 15, 517, 87, -1,
                32786},
            {179, 144, 51, 15, 517, 88,
                -1, 32787},
            {160, 256, 80, 15, 68, -1, 89, 12, 11},
            {64, 256, 32, 2, 64, 4, -1, 90, 91, 92, 93},
            {179,
                102, 51, 15, 5, 90, -1, 32775},
            {179, 102, 51,
                15, 5, 91, -1, 32776},
            {179, 102, 51, 15, 5,
                92, -1, 32777},
            {179, 102, 51, 15, 5, 93,
                -1, 32778},
            {160, 256, 80, 15, 68, -1, 106, 12,
                11},
            {64, 256, 80, 15, 70, 6, -1, 49153},
            {160,
                256, 80, 15, 68, -1, 134, 12, 11},
            {160, 256, 80,
                15, 68, -1, 134, 12, 11},
            {160, 256, 80, 15,
                68, -1, -1, 11, 12, 13, 14, 15}
        };

    }

}
