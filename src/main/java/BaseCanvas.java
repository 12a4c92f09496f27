/**
 * Holds static data and no logic; Sprite extends this class and so shares these fields. Many
 * tables have lengths that are multiples of six, matching the six-value records Sprite.frameData
 * holds: source x, source y, width, height, then two offsets subtracted from the draw point.
 * Others are index sequences, step tables that come in pairs where one is the entrywise negation
 * of the other, and integer rows in flagsA through flagTables. Resources reads the MIDI type and
 * extension fields. Final arrays can still have their elements changed, and the fields without
 * final can be reassigned outright.
 */
public class BaseCanvas
{

    /**
     * The number of image slots; Sprite.images is sized from it when Sprite is first used.
     */
    public static int imageSlots = 17;
    public static int frameDelay = 2300;
    /**
     * A palindrome: position i equals position 5 - i, so both ends are 0 and the middle two are
     * 10.
     */
    public static final short[] wobbleOffsets = {
            0, 7, 10, 10, 7, 0
    };
    /**
     * Antisymmetric over the same six positions: position i is the negation of position 5 - i (-3
     * at 0, 3 at 5), so the entries sum to zero.
     */
    public static final short[] wobbleSteps = {
            -3, -1, 0, 0, 1, 3
    };
    /**
     * Resources.playSound passes this to Manager.createPlayer as the content type for each sound's
     * bytes.
     */
    public static String midiMimeType = "audio/midi";
    /**
     * Resources.loadSounds appends this to "/s" and a counter, so it looks for /s0.mid, /s1.mid
     * and so on.
     */
    public static String midiExtension = ".mid";
    public static boolean musicEnabled = true;
    /**
     * Twenty codes, with 35 at both index 18 and index 19, so a search from the front for 35 stops
     * at 18.
     */
    public static final int keyMap[] = {
            -3, -4, -1, -2, -5, -6, -7, 48, 49, 50,
            51, 52, 53, 54, 55, 56, 57, 42, 35, 35
    };
    /**
     * 26 entries whose only non-zero values sit at odd indices 3, 5, 7 and 9, and sum to -2.
     * rightMoves negates every entry, so matching entries of the two always add to zero.
     */
    public static final short leftMoves[] = {
            0, 0, 0, -3, 0, -6, 0, 6, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };
    public static final short rightMoves[] = {
            0, 0, 0, 3, 0, 6, 0, -6, 0, -1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };
    /**
     * Non-zero only at even indices 2, 4, 6 and 8, which leftMoves leaves at zero; they sum to 9
     * (5 + 11 - 5 - 2). downMoves is the entrywise negation.
     */
    public static final short upMoves[] = {
            0, 0, 5, 0, 11, 0, -5, 0, -2, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };
    public static final short downMoves[] = {
            0, 0, -5, 0, -11, 0, 5, 0, 2, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0
    };
    /**
     * Equals upMoves from index 2 through 11, and shortDown is its negation; tinyUp and tinyDown
     * are the same two runs without the last two zeros.
     */
    public static final short shortUp[] = {
            5, 0, 11, 0, -5, 0, -2, 0, 0, 0
    };
    public static final short shortDown[] = {
            -5, 0, -11, 0, 5, 0, 2, 0, 0, 0
    };
    /**
     * Equals leftMoves from index 2 through 9, and shortRight is its negation.
     */
    public static final short shortLeft[] = {
            0, -3, 0, -6, 0, 6, 0, 1
    };
    public static final short shortRight[] = {
            0, 3, 0, 6, 0, -6, 0, -1
    };
    public static final short tinyUp[] = {
            5, 0, 11, 0, -5, 0, -2, 0
    };
    public static final short tinyDown[] = {
            -5, 0, -11, 0, 5, 0, 2, 0
    };
    /**
     * 22 values, which is not a multiple of six; given to Sprite.create it would produce
     * frameCount 22 / 6 = 3 and leave the last four values unread.
     */
    public static final short spriteCoordsA[] = {
            15, -7, 26, 5, 39, 18, 15, 18, 39, -7,
            49, 5, 3, 5, 25, -10, 16, 1, 37, 1,
            26, -14
    };
    /**
     * Six records with zero offsets, so each is drawn with its top-left corner at the target
     * point. Records 0 and 1 are 26 by 20 regions stacked at source y 0 and 20; records 2 and 3
     * are 7 by 4 regions side by side at y 40.
     */
    public static final short spriteCoordsB[] = {
            0, 0, 26, 20, 0, 0, 0, 20, 26, 20,
            0, 0, 14, 40, 7, 4, 0, 0, 21, 40,
            7, 4, 0, 0, 0, 40, 7, 9, 0, 0,
            7, 40, 7, 9, 0, 0
    };
    public static final short spriteCoordsC[] = {
            76, 189, 75, 33, 0, 0, 206, 222, 18, 22,
            0, 0
    };
    /**
     * Six 74 by 51 records whose source origins form a two-column grid: x is 76 or 150, and y is
     * 36, 87 or 138, which are 51 apart, the record height.
     */
    public static final short spriteCoordsD[] = {
            76, 36, 74, 51, 0, 0, 76, 87, 74, 51,
            0, 0, 150, 36, 74, 51, 0, 0, 76, 138,
            74, 51, 0, 0, 150, 138, 74, 51, 0, 0,
            150, 87, 74, 51, 0, 0
    };
    public static final short spriteCoordsE[] = {
            24, 123, 24, 120, 0, 0, 0, 0, 28, 123,
            0, 0, 28, 0, 28, 123, 0, 0, 48, 121,
            28, 123, 0, 0, 0, 123, 24, 120, 0, 0
    };
    /**
     * A single record: Sprite.create gives frameCount 1, so every frame number maps to record 0
     * and reports the same size.
     */
    public static final short spriteCoordsF[] = {
            56, 0, 168, 36, 0, 0
    };
    public static final short spriteCoordsG[] = {
            151, 189, 35, 38, 0, 0
    };
    public static final short spriteCoordsH[] = {
            0, 0, 158, 124, 0, 0
    };
    public static final short spriteCoordsI[] = {
            0, 58, 24, 28, 0, 0, 24, 58, 28, 28,
            0, 0
    };
    public static final short spriteCoordsJ[] = {
            0, 0, 45, 58, 0, 0
    };
    public static final short spriteCoordsK[] = {
            68, 0, 115, 87, 0, 0, 0, 0, 68, 87,
            0, 0
    };
    public static final short spriteCoordsL[] = {
            0, 0, 36, 36, 0, 0
    };
    /**
     * Non-zero offsets: record 0 has offsets -2 and -5, so Sprite draws it with its top-left
     * corner at (x + 2, y + 5).
     */
    public static final short spriteCoordsM[] = {
            61, 0, 32, 26, -2, -5, 93, 0, 29, 26,
            -3, -5, 122, 0, 17, 25, -10, -3, 36, 0,
            25, 29, -4, -4
    };
    /**
     * Both records copy the same source region and differ only in the last value, 7 against 11, so
     * the second is drawn 4 pixels higher.
     */
    public static final short spriteCoordsN[] = {
            217, 206, 7, 16, -14, 7, 217, 206, 7, 16,
            -14, 11
    };
    /**
     * Four groups of seven index sequences, each group opening with the single-entry sequence {0}.
     * Groups 1 and 3 differ only in sequence 3. The largest index in the four groups is 17, 19, 20
     * and 19.
     */
    public static final int frameSequences[][][] = {
            {
                    {
                            0
                    }, {
                    1, 2, 1
            }, {
                    3, 0, 3
            }, {
                    4, 5, 6, 7, 6, 7, 6, 7
            }, {
                    8, 9, 8, 9, 8, 9
            }, {
                    10, 11, 12, 11, 10
            }, {
                    13, 14, 15, 16, 17, 13
            }
            }, {
            {
                    0
            }, {
                    1, 2
            }, {
                    3, 0, 3
            }, {
                    4, 5, 6, 7, 7, 4, 4
            }, {
                    8, 8, 8, 9, 10, 9, 10, 9, 10
            }, {
                    11, 11, 11, 12, 13, 13, 13
            }, {
                    14, 15, 16, 17, 18, 19
            }
            }, {
            {
                    0
            }, {
                    0, 1, 0, 2
            }, {
                    3, 4, 5, 6, 3, 4, 5, 3, 6, 4,
                    5, 6
            }, {
                    7, 8, 9, 10, 9, 10, 9, 10
            }, {
                    11, 11, 11, 12, 13, 12, 13, 12, 13
            }, {
                    14, 15, 16, 17
            }, {
                    18, 18, 19, 20, 20, 18
            }
            }, {
            {
                    0
            }, {
                    1, 2
            }, {
                    3, 0, 3
            }, {
                    4, 5, 6, 7, 6, 7, 6, 7
            }, {
                    8, 8, 8, 9, 10, 9, 10, 9, 10
            }, {
                    11, 11, 11, 12, 13, 13, 13
            }, {
                    14, 15, 16, 17, 18, 19
            }
            }
    };


    /**
     * Used as a Sprite indexMap, this maps each frame to itself, but getFrameCount then reports 6
     * whatever the length of frameData.
     */
    public static final int identityIndices[] = {
            0, 1, 2, 3, 4, 5
    };
    /**
     * Six records; records 0, 1 and 5 are 1 by 1 regions at source origin 0, 0 with no offset.
     */
    public static final short stepOffsets[] = {
            0, 0, 1, 1, 0, 0, 0, 0, 1, 1,
            0, 0, 0, 16, 31, 5, -2, -17, 0, 9,
            33, 7, -1, -16, 0, 0, 34, 9, -1, -15,
            0, 0, 1, 1, 0, 0
    };
    /**
     * One row per group, holding 20, 22, 23 and 22 six-value records (120, 132, 138 and 132
     * values), so record i of a row starts at value i * 6. Each count exceeds the largest index of
     * the matching frameSequences group.
     */
    public static final short frameTables[][] = {
            {
                    45, 68, 15, 23, -10, -2, 60, 68, 15, 23,
                    -10, -2, 0, 92, 15, 23, -10, -2, 15, 92,
                    15, 23, -10, -2, 34, 0, 17, 36, -8, -4,
                    51, 0, 19, 30, -7, -5, 0, 0, 17, 38,
                    -8, -2, 17, 0, 17, 37, -8, -3, 56, 38,
                    15, 24, -10, -2, 56, 38, 15, 24, -10, -3,
                    30, 68, 15, 23, -10, -3, 0, 68, 15, 24,
                    -10, -4, 0, 68, 15, 24, -11, -5, 30, 92,
                    15, 23, -8, -1, 15, 68, 15, 23, -10, -3,
                    38, 38, 18, 28, -11, -4, 19, 38, 19, 30,
                    -12, -7, 0, 38, 19, 30, -12, -7, 45, 92,
                    10, 19, -12, -21, 55, 92, 3, 14, -10, -26
            }, {
            0, 62, 30, 20, -2, -7, 0, 122, 27, 20,
            -3, -7, 0, 122, 27, 20, -3, -8, 0, 82,
            30, 20, -2, -7, 0, 0, 30, 32, -2, -8,
            30, 32, 30, 27, -2, -10, 0, 32, 30, 30,
            -2, -9, 30, 0, 30, 31, -2, -8, 30, 142,
            30, 18, -2, -8, 0, 142, 30, 19, -2, -8,
            0, 142, 30, 19, -2, -9, 30, 102, 30, 20,
            -2, -7, 30, 82, 30, 20, -2, -8, 27, 122,
            27, 20, -3, -8, 30, 62, 30, 20, -2, -7,
            30, 62, 30, 20, -2, -6, 30, 82, 30, 20,
            -2, -7, 0, 102, 30, 20, -2, -8, 0, 102,
            30, 20, -2, -9, 0, 161, 30, 18, -2, -8,
            30, 161, 8, 14, -15, -26, 38, 161, 3, 11,
            -13, -29
    }, {
            0, 63, 25, 24, -5, -7, 0, 111, 25, 24,
            -5, -7, 25, 63, 25, 24, -5, -7, 0, 111,
            25, 24, -5, -7, 50, 63, 25, 24, -5, -7,
            25, 111, 25, 23, -5, -8, 0, 87, 25, 24,
            -5, -7, 26, 0, 26, 33, -4, -7, 0, 34,
            27, 29, -3, -8, 52, 0, 26, 33, -4, -7,
            0, 0, 26, 34, -4, -6, 50, 111, 25, 23,
            -5, -8, 25, 87, 25, 24, -5, -7, 27, 34,
            25, 25, -5, -6, 50, 87, 25, 24, -5, -7,
            50, 87, 25, 24, -6, -7, 50, 87, 25, 24,
            -5, -8, 0, 135, 25, 23, -6, -8, 52, 34,
            25, 25, -5, -6, 52, 34, 25, 25, -5, -7,
            25, 135, 25, 22, -5, -9, 50, 135, 18, 13,
            -11, -27, 68, 135, 4, 13, -7, -27
    }, {
            20, 94, 20, 21, -8, -3, 0, 72, 19, 22,
            -9, -3, 0, 72, 19, 22, -9, -4, 0, 115,
            20, 21, -8, -3, 20, 0, 20, 36, -8, -3,
            20, 37, 22, 28, -6, -6, 0, 0, 20, 37,
            -8, -2, 0, 37, 20, 35, -8, -4, 0, 94,
            20, 21, -8, -3, 20, 115, 20, 21, -8, -2,
            20, 115, 20, 21, -8, -4, 0, 157, 20, 21,
            -8, -3, 0, 157, 20, 21, -8, -5, 19, 72,
            19, 22, -9, -4, 0, 136, 20, 21, -8, -3,
            20, 136, 20, 21, -8, -3, 0, 136, 20, 21,
            -8, -4, 0, 136, 20, 21, -8, -5, 0, 136,
            20, 21, -8, -6, 0, 136, 20, 21, -8, -2,
            20, 157, 12, 18, -13, -22, 32, 157, 3, 15,
            -12, -25
    }
    };
    /**
     * Rises from 0 to 3 and falls back without repeating either end, so cycling it with frame % 6
     * gives 0, 1, 2, 3, 2, 1, 0, 1 and so on, with no pause at the turns.
     */
    public static final int mirrorIndices[] = {
            0, 1, 2, 3, 2, 1
    };
    /**
     * Four records whose offsets all lie between -10 and -11 horizontally and between -63 and -64
     * vertically.
     */
    public static final short pixelOffsetsA[] = {
            47, 66, 31, 46, -10, -64, 0, 63, 43, 39,
            -11, -64, 0, 27, 46, 36, -10, -63, 0, 0,
            47, 27, -10, -63
    };
    public static final short pixelOffsetsB[] = {
            103, 0, 11, 29, -34, 0, 84, 53, 16, 27,
            -34, -1, 84, 25, 17, 28, -34, 0, 84, 0,
            19, 25, -33, -1
    };
    public static final short pixelOffsetsC[] = {
            47, 0, 37, 66, 0, -1
    };
    /**
     * The same rise and fall over 0 to 4 in eight entries; as an indexMap, getFrameCount would
     * return 8 and frame 5 would map to record 3.
     */
    public static final int bounceIndices[] = {
            0, 1, 2, 3, 4, 3, 2, 1
    };
    /**
     * Index 2 appears twice in a row, so as an indexMap record 2 stays shown for two consecutive
     * frames.
     */
    public static final int pathIndices[] = {
            0, 1, 2, 2, 3, 4
    };
    /**
     * Thirteen rows of exactly 30 values, five records each; a Sprite built on any row gets
     * frameCount 5.
     */
    public static final short animationTables[][] = {
            {
                    58, 109, 22, 20, 0, -6, 84, 150, 20, 20,
                    -1, -6, 21, 190, 20, 19, -1, -7, 22, 130,
                    21, 20, 0, -6, 80, 109, 22, 20, 0, -6
            }, {
            21, 22, 20, 22, -1, -4, 41, 22, 20, 22,
            -1, -4, 41, 190, 20, 19, -1, -7, 61, 22,
            20, 22, -1, -4, 0, 0, 21, 22, 0, -4
    }, {
            21, 0, 21, 22, -1, -4, 80, 66, 20, 21,
            -2, -5, 0, 88, 20, 21, -1, -5, 42, 0,
            21, 22, 0, -4, 63, 0, 21, 22, 0, -4
    }, {
            0, 170, 20, 20, -1, -6, 20, 170, 20, 20,
            -1, -6, 0, 130, 22, 20, 0, -6, 43, 130,
            21, 20, 0, -6, 64, 130, 21, 20, 0, -6
    }, {
            84, 0, 21, 22, -1, -4, 20, 109, 19, 21,
            -2, -5, 20, 88, 20, 21, -1, -5, 40, 88,
            20, 21, -1, -5, 80, 44, 19, 22, -1, -4
    }, {
            0, 150, 21, 20, -1, -6, 40, 170, 20, 20,
            -1, -6, 80, 170, 19, 20, -1, -6, 21, 150,
            21, 20, 0, -6, 38, 66, 21, 21, 0, -5
    }, {
            39, 109, 19, 21, -1, -5, 61, 190, 20, 19,
            -1, -7, 81, 190, 20, 19, -1, -7, 0, 190,
            21, 19, -1, -7, 42, 150, 21, 20, -1, -6
    }, {
            59, 66, 21, 21, -1, -5, 60, 88, 20, 21,
            -1, -5, 80, 88, 20, 21, -1, -5, 63, 150,
            21, 20, 0, -6, 0, 22, 21, 22, 0, -4
    }, {
            81, 22, 20, 22, -1, -4, 0, 66, 19, 22,
            -1, -4, 0, 44, 20, 22, -1, -4, 19, 66,
            19, 22, -2, -4, 20, 44, 20, 22, -1, -4
    }, {
            0, 209, 21, 18, 0, -8, 0, 227, 21, 15,
            0, -11, 48, 242, 21, 12, 0, -14, 42, 227,
            21, 14, 0, -12, 62, 209, 21, 17, -1, -9
    }, {
            40, 44, 20, 22, -1, -4, 0, 109, 20, 21,
            -1, -5, 42, 209, 20, 18, -1, -9, 60, 170,
            20, 20, -1, -6, 60, 44, 20, 22, -1, -4
    }, {
            21, 209, 21, 18, 0, -8, 21, 227, 21, 15,
            0, -11, 69, 242, 21, 12, 0, -14, 63, 227,
            21, 14, 0, -12, 83, 209, 21, 17, -1, -9
    }, {
            13, 242, 12, 13, -6, -6, 25, 242, 12, 13,
            -6, -6, 84, 227, 13, 13, -5, -7, 0, 242,
            13, 13, -4, -6, 37, 242, 11, 13, -6, -6
    }
    };
    public static final short pixelOffsetsD[] = {
            186, 189, 17, 9, -9, -4, 203, 189, 9, 4,
            -25, -13, 186, 198, 7, 4, -14, -3, 193, 198,
            7, 4, -11, -5, 200, 198, 7, 4, -16, -7
    };
    /**
     * flagsA equals flagTables[0] with its ninth value, 138, left out.
     */
    public static int flagsA[] = {
            64, 256, 80, 15, 84, -1, -1, 3, 4, 5,
            6, 7, 8
    };
    /**
     * Shares its first eight values with flagTables[9] and then differs.
     */
    public static int flagsB[] = {
            64, 256, 80, 15, 100, -1, -1, 55, 0xc001, 7,
            56, 145
    };
    /**
     * The same eight values as flagTables[26], and the first eight of flagTables[1].
     */
    public static int flagsC[] = {
            64, 256, 80, 15, 70, 6, -1, 0xc001
    };
    /**
     * Thirty rows of varying length; in every row at least one of positions 5 and 6 is -1. Decimal
     * and hex literals are mixed: 32781 equals 0x800d, so the last values of rows 11 to 18 climb
     * from 0x800c to 0x8013 in steps of one while position 5 climbs from 81 to 88. Row 20 ends
     * with 90 to 93, the values at position 5 of rows 21 to 24. Rows 27 and 28 are identical.
     */
    public static int flagTables[][] = {
            {
                    64, 256, 80, 15, 84, -1, -1, 3, 138, 4,
                    5, 6, 7, 8
            }, {
            64, 256, 80, 15, 70, 6, -1, 0xc001, 105
    }, {
            160, 256, 80, 15, 84, 13, -1, 12, 11
    }, {
            188, 144, 51, 15, 517, 16, -1, 0, 0x8004, 0x8003,
            32772, 32772, 2
    }, {
            64, 256, 80, 15, 84, 3, -1, 9, 20
    }, {
            160, 256, 80, 15, 76, 19, -1, 11, 12
    }, {
            179, 144, 51, 15, 517, 21, -1, 22
    }, {
            179, 144, 51, 15, 517, 23, -1, 24
    }, {
            160, 256, 80, 15, 84, -1, 107, 53, 54
    }, {
            64, 256, 80, 15, 100, -1, -1, 55, 6, 7,
            56
    }, {
            179, 144, 51, 15, 517, 80, -1, 71
    }, {
            179, 144, 51, 15, 517, 81, -1, 0x800c
    }, {
            179, 144, 51, 15, 517, 82, -1, 32781
    }, {
            179, 144, 51, 15, 517, 83, -1, 32782
    }, {
            179, 144, 51, 15, 517, 84, -1, 32783
    }, {
            179, 144, 51, 15, 517, 85, -1, 32784
    }, {
            179, 144, 51, 15, 517, 86, -1, 32785
    }, {
            179, 144, 51, 15, 517, 87, -1, 32786
    }, {
            179, 144, 51, 15, 517, 88, -1, 32787
    }, {
            160, 256, 80, 15, 68, -1, 89, 12, 11
    }, {
            64, 256, 32, 2, 64, 4, -1, 90, 91, 92,
            93
    }, {
            179, 102, 51, 15, 5, 90, -1, 0x8007
    }, {
            179, 102, 51, 15, 5, 91, -1, 32776
    }, {
            179, 102, 51, 15, 5, 92, -1, 0x8009
    }, {
            179, 102, 51, 15, 5, 93, -1, 0x800a
    }, {
            160, 256, 80, 15, 68, -1, 106, 12, 11
    }, {
            64, 256, 80, 15, 70, 6, -1, 0xc001
    }, {
            160, 256, 80, 15, 68, -1, 134, 12, 11
    }, {
            160, 256, 80, 15, 68, -1, 134, 12, 11
    }, {
            160, 256, 80, 15, 68, -1, -1, 11, 12, 13,
            14, 15
    }
    };
}
