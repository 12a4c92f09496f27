import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu's song, and the sound switched off in the options. */
public class MusicTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
    }

    @Test
    public void theMenuPlaysSong0UntilSoundIsSwitchedOff() throws Exception {
        assertEquals(6, MusicPlayer.songData.length);
        assertTrue(MidiTables.soundEnabled);
        assertEquals(0, MusicPlayer.currentIndex);
        // Options, the sound line.
        for (int i = 0; i < 4; i++) Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertFalse(MidiTables.soundEnabled);
        assertNull(MusicPlayer.currentPlayer);
        // The menu entered again, from More games, starts nothing.
        Host.key(Host.RIGHT_SOFT);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitForState(8);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        assertEquals(-1, MusicPlayer.currentIndex);
        assertNull(MusicPlayer.currentPlayer);
    }
}
