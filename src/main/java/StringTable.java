/**
 * Holds the game's text in a static array built from StreamUtil entries; load replaces any
 * earlier table, and text looks entries up by index. Building reports progress and then fills
 * the %L and %R markers in entry 22 from entries 136 and 137.
 */
public final class StringTable extends GameCanvas2 {

    private static String[] strings;

    public static void load() throws Exception {
        if (strings != null) {
            unload();
        }

        strings = buildStrings();
    }

    private static void unload() {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            strings = null;
        }
    }

    public static boolean isLoaded() {
        return strings != null;
    }

    public static String text(int index) {
        // Returns "langfault" before load or past the end; a negative index still throws
        // ArrayIndexOutOfBoundsException.
        if (strings != null && index < strings.length) {
            return strings[index];
        }
        return "langfault";
    }

    private static String[] buildStrings() throws Exception {
        // The first read loads the string block, which sets the count.
        StreamUtil.readString(0);
        int length = StreamUtil.count;
        String[] sa = new String[length];

        for (int i = 0; i < length; i++) {
            sa[i] = StreamUtil.readString(i);
            // Progress is scaled to 0..255: entry 50 of 200 reports (50 << 8) / 200 = 64.
            Progress.setProgress((i << 8) / length);
        }

        Progress.finish();

        int escapePos;
        do {
            // Each %L in entry 22 becomes entry 136, or 137 when GameCanvas2.softkeysReversed is
            // set, and %R takes the other one. The table therefore needs at least 138 entries.
            if ((escapePos = sa[22].indexOf("%L")) > 0) {
                sa[22] = new StringBuffer()
                        .append(sa[22].substring(0, escapePos))
                        .append(sa[GameCanvas2.softkeysReversed ? 137 : 136])
                        .append(sa[22].substring(escapePos + 2))
                        .toString();
            }
        } while (escapePos > 0);

        do {
            if ((escapePos = sa[22].indexOf("%R")) > 0) {
                sa[22] = new StringBuffer()
                        .append(sa[22].substring(0, escapePos))
                        .append(sa[GameCanvas2.softkeysReversed ? 136 : 137])
                        .append(sa[22].substring(escapePos + 2))
                        .toString();
            }
        } while (escapePos > 0);

        return sa;
    }
}
