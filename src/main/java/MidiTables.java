/**
 * Holds lookup data as public static arrays plus a few mutable settings, each assigned in its own
 * static initializer; these run once, in textual order, when the class is first initialized.
 * MusicPlayer reads midiMimeType and midiExtension to name song resources and to create its
 * Player. Most short arrays are flat lists whose lengths are multiples of six, so record k starts
 * at index 6 * k and many records end in two zeros. The A/B arrays come in pairs where every B
 * entry is the negation of the A entry at the same index. The int tables hold values above the
 * short range, which is why they are not short[].
 */
public class MidiTables {
    /**
     * Public and not final, so the 18 assigned below is only a starting value that any other code
     * may overwrite.
     */
    public static int baseTempo;

    static {
        baseTempo = 18;
    }

    /**
     * Symmetric: entry i equals entry 5 - i, so indices 1 and 4 both hold 7 and indices 2 and 3
     * both hold 10.
     */
    public static final short[] toneSteps;

    static {
        toneSteps = new short[] { 0, 7, 10, 10, 7, 0 };
    }

    /**
     * Antisymmetric: entry i is the negation of entry 5 - i (index 0 is -3, index 5 is 3), so the
     * six values sum to zero.
     */
    public static final short[] stepOffsets;

    static {
        stepOffsets = new short[] { -3, -1, 0, 0, 1, 3 };
    }

    /**
     * MusicPlayer.playSong passes this to Manager.createPlayer as the content type of every song
     * stream, so changing it changes what the platform is asked to decode.
     */
    public static String midiMimeType;

    static {
        MidiTables.midiMimeType = "audio/midi";
    }

    /**
     * MusicPlayer.loadSongs appends this to "/s" plus a number, so song 3 is looked up as /s3.mid;
     * a different extension would make every existing song resource unfindable.
     */
    public static String midiExtension;

    static {
        MidiTables.midiExtension = ".mid";
    }

    /**
     * Starts true, but it is public and non-final, so its current value depends on whatever other
     * code has assigned.
     */
    public static boolean soundEnabled;

    static {
        MidiTables.soundEnabled = true;
    }

    /**
     * Twenty ints: seven negative values first, twelve positive values in the middle, and one more
     * negative at the end. Only the position identifies an entry, so reordering changes meaning.
     */
    public static final int[] noteCodes;

    static {
        noteCodes = new int[] { -3, -4, -1, -2, -5, -6, -7, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -11 };
    }

    /**
     * Twenty-six entries, nonzero only at indices 3, 5, 7 and 9; pitchDeltaB holds the negated
     * value at each index, so applying an A entry and then the matching B entry returns to zero.
     */
    public static final short[] pitchDeltaA;

    static {
        pitchDeltaA = new short[] { 0, 0, 0, -3, 0, -6, 0, 6, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    public static final short[] pitchDeltaB;

    static {
        pitchDeltaB = new short[] { 0, 0, 0, 3, 0, 6, 0, -6, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Nonzero only at indices 2, 4, 6 and 8 (5, 11, -5, -2); vibratoDeltaB negates each one, as
     * with the pitch pair.
     */
    public static final short[] vibratoDeltaA;

    static {
        vibratoDeltaA = new short[] { 0, 0, 5, 0, 11, 0, -5, 0, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    public static final short[] vibratoDeltaB;

    static {
        vibratoDeltaB = new short[] { 0, 0, -5, 0, -11, 0, 5, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Equals vibratoDeltaA[i + 2] for i from 0 to 9, i.e. the vibrato table without its two
     * leading zeros; tremoloDeltaB is its negation.
     */
    public static final short[] tremoloDeltaA;

    static {
        tremoloDeltaA = new short[] { 5, 0, 11, 0, -5, 0, -2, 0, 0, 0 };
    }

    public static final short[] tremoloDeltaB;

    static {
        tremoloDeltaB = new short[] { -5, 0, -11, 0, 5, 0, 2, 0, 0, 0 };
    }

    /**
     * Equals pitchDeltaA[i + 2] for i from 0 to 7, so pitchDeltaA[3] = -3 lands here at index 1;
     * bendDeltaB negates it.
     */
    public static final short[] bendDeltaA;

    static {
        bendDeltaA = new short[] { 0, -3, 0, -6, 0, 6, 0, 1 };
    }

    public static final short[] bendDeltaB;

    static {
        bendDeltaB = new short[] { 0, 3, 0, 6, 0, -6, 0, -1 };
    }

    /**
     * Equals vibratoDeltaA[i + 2] for i from 0 to 7, which is also the first eight entries of
     * tremoloDeltaA; panDeltaB negates it.
     */
    public static final short[] panDeltaA;

    static {
        panDeltaA = new short[] { 5, 0, 11, 0, -5, 0, -2, 0 };
    }

    public static final short[] panDeltaB;

    static {
        panDeltaB = new short[] { -5, 0, -11, 0, 5, 0, 2, 0 };
    }

    /**
     * Twenty-two values, an even count, so the table splits into eleven pairs with nothing left
     * over.
     */
    public static final short[] drumPitchTable;

    static {
        drumPitchTable = new short[] { 15, -7, 26, 5, 39, 18, 15, 18, 39, -7, 49, 5, 3, 5, 25, -10, 16, 1, 37, 1, 26, -14 };
    }

    /**
     * Thirty-six values form six records of six, and every record ends in two zeros.
     */
    public static final short[] drumVelocityTable;

    static {
        drumVelocityTable = new short[] { 0, 0, 26, 20, 0, 0, 0, 20, 26, 20, 0, 0, 14, 40, 7, 4, 0, 0, 21, 40, 7, 4, 0, 0, 0, 40, 7, 9, 0, 0, 7, 40,
                7, 9, 0, 0 };
    }

    /**
     * Two six-value records, each ending in 0, 0.
     */
    public static final short[] sustainTable;

    static {
        sustainTable = new short[] { 76, 189, 75, 33, 0, 0, 206, 222, 18, 22, 0, 0 };
    }

    /**
     * Six records that all end in 74, 51, 0, 0 and differ only in their first two values, which
     * together cover every pairing of 76 or 150 with 36, 87 or 138.
     */
    public static final short[] reverbTable;

    static {
        reverbTable = new short[] { 76, 36, 74, 51, 0, 0, 76, 87, 74, 51, 0, 0, 150, 36, 74, 51, 0, 0, 76, 138, 74, 51, 0, 0, 150, 138, 74, 51, 0, 0,
                150, 87, 74, 51, 0, 0 };
    }

    /**
     * Thirty values, five six-value records, each ending in 0, 0.
     */
    public static final short[] chorusTable;

    static {
        chorusTable = new short[] { 24, 123, 24, 120, 0, 0, 0, 0, 28, 123, 0, 0, 28, 0, 28, 123, 0, 0, 48, 121, 28, 123, 0, 0, 0, 123, 24, 120, 0, 0 };
    }

    /**
     * A single six-value record in the same layout as the multi-record tables; the expression and
     * pitch-bend tables below follow the same shape.
     */
    public static final short[] modulationTable;

    static {
        modulationTable = new short[] { 56, 0, 168, 36, 0, 0 };
    }

    public static final short[] expressionTable;

    static {
        expressionTable = new short[] { 151, 189, 35, 38, 0, 0 };
    }

    public static final short[] pitchBendTable;

    static {
        pitchBendTable = new short[] { 0, 0, 158, 124, 0, 0 };
    }

    /**
     * Two six-value records.
     */
    public static final short[] buttonFrames;

    static {
        buttonFrames = new short[] { 0, 58, 24, 28, 0, 0, 24, 58, 28, 28, 0, 0 };
    }

    static {
        short[] spareFrame = { 0, 0, 45, 58, 0, 0 };
    }

    /**
     * Two six-value records.
     */
    public static final short[] panelFrames;

    static {
        panelFrames = new short[] { 68, 0, 115, 87, 0, 0, 0, 0, 68, 87, 0, 0 };
    }

    /**
     * One record whose third and fourth values are equal (36 and 36).
     */
    public static final short[] squareFrame;

    static {
        squareFrame = new short[] { 0, 0, 36, 36, 0, 0 };
    }

    /**
     * Four six-value records; in each one the last two values are negative.
     */
    public static final short[] effectFrames;

    static {
        effectFrames = new short[] { 61, 0, 32, 26, -2, -5, 93, 0, 29, 26, -3, -5, 122, 0, 17, 25, -10, -3, 36, 0, 25, 29, -4, -4 };
    }

    /**
     * Two records that are identical except for their last value, 7 in the first and 11 in the
     * second.
     */
    public static final short[] sparkFrames;

    static {
        sparkFrames = new short[] { 217, 206, 7, 16, -14, 7, 217, 206, 7, 16, -14, 11 };
    }

    /**
     * Four groups of seven int sequences of varying length, and each group's first sequence is
     * {0}. patchTable also has four rows. Every value in group g stays below patchTable[g].length
     * / 6: the largest values are 17, 19, 20 and 19, against row record counts of 20, 22, 23 and
     * 22. Groups 1 and 3 differ only in their fourth sequence.
     */
    public static final int[][][] instrumentGroups;

    static {
        instrumentGroups = new int[][][] { { { 0 }, { 1, 2, 1 }, { 3, 0, 3 }, { 4, 5, 6, 7, 6, 7, 6, 7 }, { 8, 9, 8, 9, 8, 9 }, { 10, 11, 12, 11, 10 },
                { 13, 14, 15, 16, 17, 13 } }, { { 0 }, { 1, 2 }, { 3, 0, 3 }, { 4, 5, 6, 7, 7, 4, 4 }, { 8, 8, 8, 9, 10, 9, 10, 9, 10 },
                { 11, 11, 11, 12, 13, 13, 13 }, { 14, 15, 16, 17, 18, 19 } },
                { { 0 }, { 0, 1, 0, 2 }, { 3, 4, 5, 6, 3, 4, 5, 3, 6, 4, 5, 6 }, { 7, 8, 9, 10, 9, 10, 9, 10 }, { 11, 11, 11, 12, 13, 12, 13, 12, 13 },
                { 14, 15, 16, 17 }, { 18, 18, 19, 20, 20, 18 } },
                { { 0 }, { 1, 2 }, { 3, 0, 3 }, { 4, 5, 6, 7, 6, 7, 6, 7 }, { 8, 8, 8, 9, 10, 9, 10, 9, 10 }, { 11, 11, 11, 12, 13, 13, 13 },
                { 14, 15, 16, 17, 18, 19 } } };
    }

    /**
     * Identity ramp, so indexRamp[i] == i for i from 0 to 5.
     */
    public static final int[] indexRamp;

    static {
        indexRamp = new int[] { 0, 1, 2, 3, 4, 5 };
    }

    /**
     * Six records; records 0, 1 and 5 are identical, all zero except for 1, 1 in their third and
     * fourth positions.
     */
    public static final short[] shadowFrames;

    static {
        shadowFrames = new short[] { 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 16, 31, 5, -2, -17, 0, 9, 33, 7, -1, -16, 0, 0, 34, 9, -1, -15, 0, 0, 1, 1, 0, 0 };
    }

    /**
     * Four rows of six-value records, with 20, 22, 23 and 22 records respectively; entry k of a
     * row starts at index 6 * k.
     */
    public static final short[][] patchTable;

    static {
        patchTable = new short[][] { { 45, 68, 15, 23, -10, -2, 60, 68, 15, 23, -10, -2, 0, 92, 15, 23, -10, -2, 15, 92, 15, 23, -10, -2, 34, 0, 17, 36,
                -8, -4, 51, 0, 19, 30, -7, -5, 0, 0, 17, 38, -8, -2, 17, 0, 17, 37, -8, -3, 56, 38, 15, 24, -10, -2, 56, 38, 15, 24, -10, -3, 30,
                68, 15, 23, -10, -3, 0, 68, 15, 24, -10, -4, 0, 68, 15, 24, -11, -5, 30, 92, 15, 23, -8, -1, 15, 68, 15, 23, -10, -3, 38, 38, 18,
                28, -11, -4, 19, 38, 19, 30, -12, -7, 0, 38, 19, 30, -12, -7, 45, 92, 10, 19, -12, -21, 55, 92, 3, 14, -10, -26 }, { 0, 62,
                30, 20, -2, -7, 0, 122, 27, 20, -3, -7, 0, 122, 27, 20, -3, -8, 0, 82, 30, 20, -2, -7, 0, 0, 30, 32, -2, -8, 30, 32, 30, 27,
                -2, -10, 0, 32, 30, 30, -2, -9, 30, 0, 30, 31, -2, -8, 30, 142, 30, 18, -2, -8, 0, 142, 30, 19, -2, -8, 0, 142, 30, 19, -2,
                -9, 30, 102, 30, 20, -2, -7, 30, 82, 30, 20, -2, -8, 27, 122, 27, 20, -3, -8, 30, 62, 30, 20, -2, -7, 30, 62, 30, 20, -2, -6,
                30, 82, 30, 20, -2, -7, 0, 102, 30, 20, -2, -8, 0, 102, 30, 20, -2, -9, 0, 161, 30, 18, -2, -8, 30, 161, 8, 14, -15, -26,
                38, 161, 3, 11, -13, -29 }, { 0, 63, 25, 24, -5, -7, 0, 111, 25, 24, -5, -7, 25, 63, 25, 24, -5, -7, 0, 111, 25, 24, -5, -7,
                50, 63, 25, 24, -5, -7, 25, 111, 25, 23, -5, -8, 0, 87, 25, 24, -5, -7, 26, 0, 26, 33, -4, -7, 0, 34, 27, 29, -3, -8, 52, 0,
                26, 33, -4, -7, 0, 0, 26, 34, -4, -6, 50, 111, 25, 23, -5, -8, 25, 87, 25, 24, -5, -7, 27, 34, 25, 25, -5, -6, 50, 87, 25, 24,
                -5, -7, 50, 87, 25, 24, -6, -7, 50, 87, 25, 24, -5, -8, 0, 135, 25, 23, -6, -8, 52, 34, 25, 25, -5, -6, 52, 34, 25, 25, -5,
                -7, 25, 135, 25, 22, -5, -9, 50, 135, 18, 13, -11, -27, 68, 135, 4, 13, -7, -27 }, { 20, 94, 20, 21, -8, -3, 0, 72, 19, 22, -9, -3,
                0, 72, 19, 22, -9, -4, 0, 115, 20, 21, -8, -3, 20, 0, 20, 36, -8, -3, 20, 37, 22, 28, -6, -6, 0, 0, 20, 37, -8, -2, 0, 37, 20, 35,
                -8, -4, 0, 94, 20, 21, -8, -3, 20, 115, 20, 21, -8, -2, 20, 115, 20, 21, -8, -4, 0, 157, 20, 21, -8, -3, 0, 157, 20, 21, -8, -5, 19,
                72, 19, 22, -9, -4, 0, 136, 20, 21, -8, -3, 20, 136, 20, 21, -8, -3, 0, 136, 20, 21, -8, -4, 0, 136, 20, 21, -8, -5, 0, 136, 20, 21,
                -8, -6, 0, 136, 20, 21, -8, -2, 20, 157, 12, 18, -13, -22, 32, 157, 3, 15, -12, -25 } };
    }

    /**
     * Rises from 0 to 3 and falls back without repeating either end point, so reading it
     * cyclically gives 0, 1, 2, 3, 2, 1, 0, 1, and so on, with no doubled value at either turn.
     */
    public static final int[] bounceSequence;

    static {
        bounceSequence = new int[] { 0, 1, 2, 3, 2, 1 };
    }

    /**
     * Four six-value records; the fifth value is -10 or -11 and the sixth is -63 or -64 in every
     * record.
     */
    public static final short[] largeFrames;

    static {
        largeFrames = new short[] { 47, 66, 31, 46, -10, -64, 0, 63, 43, 39, -11, -64, 0, 27, 46, 36, -10, -63, 0, 0, 47, 27, -10, -63 };
    }

    /**
     * Four six-value records whose fifth value is always -34 or -33.
     */
    public static final short[] sideFrames;

    static {
        sideFrames = new short[] { 103, 0, 11, 29, -34, 0, 84, 53, 16, 27, -34, -1, 84, 25, 17, 28, -34, 0, 84, 0, 19, 25, -33, -1 };
    }

    /**
     * One six-value record.
     */
    public static final short[] bannerFrame;

    static {
        bannerFrame = new short[] { 47, 0, 37, 66, 0, -1 };
    }

    /**
     * The same rise-and-fall shape as bounceSequence but peaking at 4, giving eight steps per
     * cycle.
     */
    public static final int[] swingSequence;

    static {
        swingSequence = new int[] { 0, 1, 2, 3, 4, 3, 2, 1 };
    }

    /**
     * Like indexRamp, but 2 appears twice and the ramp tops out at 4 instead of 5.
     */
    public static final int[] rampIndex;

    static {
        rampIndex = new int[] { 0, 1, 2, 2, 3, 4 };
    }

    /**
     * Thirteen rows, each exactly thirty values long, so every row holds five six-value records.
     */
    public static final short[][] eventTable;

    static {
        eventTable = new short[][] { { 58, 109, 22, 20, 0, -6, 84, 150, 20, 20, -1, -6, 21, 190, 20, 19, -1, -7, 22, 130, 21, 20, 0, -6,
                80, 109, 22, 20, 0, -6 }, { 21, 22, 20, 22, -1, -4, 41, 22, 20, 22, -1, -4, 41, 190, 20, 19, -1, -7, 61, 22, 20, 22, -1, -4,
                0, 0, 21, 22, 0, -4 }, { 21, 0, 21, 22, -1, -4, 80, 66, 20, 21, -2, -5, 0, 88, 20, 21, -1, -5, 42, 0, 21, 22, 0, -4, 63, 0,
                21, 22, 0, -4 }, { 0, 170, 20, 20, -1, -6, 20, 170, 20, 20, -1, -6, 0, 130, 22, 20, 0, -6, 43, 130, 21, 20, 0, -6, 64, 130,
                21, 20, 0, -6 }, { 84, 0, 21, 22, -1, -4, 20, 109, 19, 21, -2, -5, 20, 88, 20, 21, -1, -5, 40, 88, 20, 21, -1, -5, 80, 44,
                19, 22, -1, -4 }, { 0, 150, 21, 20, -1, -6, 40, 170, 20, 20, -1, -6, 80, 170, 19, 20, -1, -6, 21, 150, 21, 20, 0, -6, 38,
                66, 21, 21, 0, -5 }, { 39, 109, 19, 21, -1, -5, 61, 190, 20, 19, -1, -7, 81, 190, 20, 19, -1, -7, 0, 190, 21, 19, -1, -7,
                42, 150, 21, 20, -1, -6 }, { 59, 66, 21, 21, -1, -5, 60, 88, 20, 21, -1, -5, 80, 88, 20, 21, -1, -5, 63, 150, 21, 20, 0,
                -6, 0, 22, 21, 22, 0, -4 }, { 81, 22, 20, 22, -1, -4, 0, 66, 19, 22, -1, -4, 0, 44, 20, 22, -1, -4, 19, 66, 19, 22, -2, -4,
                20, 44, 20, 22, -1, -4 }, { 0, 209, 21, 18, 0, -8, 0, 227, 21, 15, 0, -11, 48, 242, 21, 12, 0, -14, 42, 227, 21, 14, 0, -12,
                62, 209, 21, 17, -1, -9 }, { 40, 44, 20, 22, -1, -4, 0, 109, 20, 21, -1, -5, 42, 209, 20, 18, -1, -9, 60, 170, 20, 20, -1, -6,
                60, 44, 20, 22, -1, -4 }, { 21, 209, 21, 18, 0, -8, 21, 227, 21, 15, 0, -11, 69, 242, 21, 12, 0, -14, 63, 227, 21, 14, 0,
                -12, 83, 209, 21, 17, -1, -9 }, { 13, 242, 12, 13, -6, -6, 25, 242, 12, 13, -6, -6, 84, 227, 13, 13, -5, -7, 0, 242, 13, 13,
                -4, -6, 37, 242, 11, 13, -6, -6 } };
    }

    /**
     * Thirty values, five six-value records.
     */
    public static final short[] particleFrames;

    static {
        particleFrames = new short[] { 186, 189, 17, 9, -9, -4, 203, 189, 9, 4, -25, -13, 186, 198, 7, 4, -14, -3, 193, 198, 7, 4, -11, -5, 200, 198, 7, 4, -16,
                -7 };
    }

    /**
     * Matches channelConfigs[0] with its ninth value (138) removed.
     */
    public static int[] controllerDefaults;

    static {
        MidiTables.controllerDefaults = new int[] { 64, 256, 80, 15, 84, -1, -1, 3, 4, 5, 6, 7, 8 };
    }

    /**
     * Starts with the same 64, 256, 80, 15 prefix as most channelConfigs rows; 49153 is above
     * Short.MAX_VALUE (32767), so this table cannot be a short[].
     */
    public static int[] controllerLimits;

    static {
        MidiTables.controllerLimits = new int[] { 64, 256, 80, 15, 100, -1, -1, 55, 49153, 7, 56, 145 };
    }

    /**
     * Identical to channelConfigs[26], and to channelConfigs[1] without its trailing 105.
     */
    public static int[] controllerFlags;

    static {
        MidiTables.controllerFlags = new int[] { 64, 256, 80, 15, 70, 6, -1, 49153 };
    }

    /**
     * Thirty rows of differing lengths. Most rows begin with one of a few repeated prefixes: 64 or
     * 160 followed by 256, 80, 15, or 179 followed by 144 or 102, 51, 15. Rows 27 and 28 are
     * identical. Entries such as 32771 to 32787 and 49153 exceed the short range.
     */
    public static int[][] channelConfigs;

    static {
        MidiTables.channelConfigs = new int[][] { { 64, 256, 80, 15, 84, -1, -1, 3, 138, 4, 5, 6, 7, 8 }, { 64, 256, 80, 15, 70, 6, -1,
                49153, 105 }, { 160, 256, 80, 15, 84, 13, -1, 12, 11 }, { 188, 144, 51, 15, 517, 16, -1, 0, 32772, 32771, 32772, 32772, 2 },
                { 64, 256, 80, 15, 84, 3, -1, 9, 20 }, { 160, 256, 80, 15, 76, 19, -1, 11, 12 }, { 179, 144, 51, 15, 517, 21, -1, 22 },
                { 179, 144, 51, 15, 517, 23, -1, 24 }, { 160, 256, 80, 15, 84, -1, 107, 53, 54 },
                { 64, 256, 80, 15, 100, -1, -1, 55, 6, 7, 56 }, { 179, 144, 51, 15, 517, 80, -1, 71 },
                { 179, 144, 51, 15, 517, 81, -1, 32780 }, { 179, 144, 51, 15, 517, 82, -1, 32781 },
                { 179, 144, 51, 15, 517, 83, -1, 32782 }, { 179, 144, 51, 15, 517, 84, -1, 32783 },
                { 179, 144, 51, 15, 517, 85, -1, 32784 }, { 179, 144, 51, 15, 517, 86, -1, 32785 },
                { 179, 144, 51, 15, 517, 87, -1, 32786 }, { 179, 144, 51, 15, 517, 88, -1, 32787 },
                { 160, 256, 80, 15, 68, -1, 89, 12, 11 }, { 64, 256, 32, 2, 64, 4, -1, 90, 91, 92, 93 },
                { 179, 102, 51, 15, 5, 90, -1, 32775 }, { 179, 102, 51, 15, 5, 91, -1, 32776 }, { 179, 102, 51, 15, 5, 92, -1, 32777 },
                { 179, 102, 51, 15, 5, 93, -1, 32778 }, { 160, 256, 80, 15, 68, -1, 106, 12, 11 }, { 64, 256, 80, 15, 70, 6, -1, 49153 },
                { 160, 256, 80, 15, 68, -1, 134, 12, 11 }, { 160, 256, 80, 15, 68, -1, 134, 12, 11 },
                { 160, 256, 80, 15, 68, -1, -1, 11, 12, 13, 14, 15 } };
    }
}
