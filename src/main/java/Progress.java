import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The loading display (MainCanvas state 2) and the player's saved progress. start switches the
 * canvas to the loading screen and finish switches it back; in between, setSteps, tick and
 * setProgress move the bar and flush the canvas, so the bar is seen while loading runs inside one
 * tick. Calls made while no display is open change nothing on screen. The progress lives in one
 * record store: record 1 holds the records and the sound flag, records 2 and 3 the two modes'
 * slots.
 */
public final class Progress {

    private static final String STORE_NAME = "sushi";

    public static int barStyle          = 0;
    public static boolean needsBackground = false;
    public static boolean pendingText   = false;
    public static boolean showBar       = false;
    /** Bar fill in 1/65536 of the bar; MainCanvas draws 65536 as full. */
    public static int barProgress       = 0;
    private static int step             = 0;
    private static boolean active       = false;
    private static int savedState       = 0;

    /**
     * [0] five-groups award, [1] chain award, [2] best group score, [3] best total in mode 1,
     * [4] milestone bits (levels 3 to 24), [5] one-time tip bits.
     */
    public static int[] records         = new int[6];
    /** Per mode: [0] continue flag, [1] level to continue at, [2] score or demo play count. */
    public static int[][] slotData      = new int[2][3];
    /** The records as last saved. */
    private static int[] savedRecords   = new int[6];

    public static void start(int style, boolean clearBg, boolean text, boolean bar) {
        barStyle = style;
        needsBackground = clearBg;
        pendingText = text;
        showBar = bar;
        barProgress = 0;
        // nextState is left alone, so the state that was entering goes on after finish.
        savedState = MainCanvas.state;
        MainCanvas.state = 2;
        active = true;
    }

    public static void setSteps(int steps) {
        step = 65536 / steps;
    }

    public static void tick() {
        if (!active) return;
        barProgress += step;
        MainCanvas.flush();
    }

    /** n runs from 0 to 256, a full bar. */
    public static void setProgress(int n) {
        if (!active) return;
        barProgress = n << 8;
        MainCanvas.flush();
    }

    public static void finish() {
        if (!active) return;
        active = false;
        MainCanvas.state = savedState;
    }

    /** True while records[i] differs from its last saved value. */
    public static boolean award(int i) {
        return records[i] != savedRecords[i];
    }

    public static boolean isDirty() {
        for (int i = 0; i < records.length; i++) {
            if (award(i)) return true;
        }
        return false;
    }

    /** Writes the records and the sound flag. */
    public static void save() {
        write(1, records);
        for (int i = 0; i < records.length; i++) {
            savedRecords[i] = records[i];
        }
    }

    /** Writes the slot of mode 0 or 1. */
    public static void store(int slot) {
        write(2 + slot, slotData[slot]);
    }

    /** Reads the slot of mode n and makes it the current one. */
    public static void loadSlot(int n) throws Exception {
        DataInputStream in = read(2 + n);
        for (int i = 0; i < slotData[n].length; i++) {
            slotData[n][i] = in.readInt();
        }
        BoardGame.saveSlot = n;
    }

    /** Opens or creates the store and reads the records, then loads the strings. */
    public static void begin() throws Exception {
        DataInputStream in = read(1);
        if (in == null) {
            // A new store gets its three records from the starting values.
            save();
            store(0);
            store(1);
            in = read(1);
        }
        for (int i = 0; i < records.length; i++) {
            records[i] = in.readInt();
            savedRecords[i] = records[i];
        }
        MidiTables.soundEnabled = in.readBoolean();
        ResourceLoader.init();
        StringTable.load();
    }

    /** Returns record id, or null when the store does not hold it yet. */
    private static DataInputStream read(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            if (id >= store.getNextRecordID()) return null;
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** Record 1 also carries the sound flag. Ids are written in order 1, 2, 3 on a new store. */
    private static void write(int id, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            if (id == 1) out.writeBoolean(MidiTables.soundEnabled);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (id < store.getNextRecordID()) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // ignore: the progress of this session stays in memory
        }
    }
}
