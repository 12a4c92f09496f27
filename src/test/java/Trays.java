/*
 * Uses reflection to read private int fields from the trays in HudPanel.trays, looked up by name.
 * foodServed adds up foodLeft over every tray that is present.
 */
import java.lang.reflect.Field;

/** Reads the trays' private state. */
final class Trays {

    private Trays() {
    }

    static int field(int slot, String name) throws Exception {
        Field field = HudPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        // getInt fails if the named field is not an int.
        return field.getInt(HudPanel.trays[slot]);
    }

    /** The food left on all trays. */
    static int foodServed() throws Exception {
        int food = 0;
        for (int i = 0; i < HudPanel.trays.length; i++) {
            // Empty slots are null and are skipped.
            if (HudPanel.trays[i] != null) food += field(i, "foodLeft");
        }
        return food;
    }
}
