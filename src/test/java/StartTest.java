import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started from Sushi in its host: boot, the string file, the menu. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
    }

    @Test
    public void bootReachesTheMenuWithTheStringsLoaded() {
        assertEquals(3, MainCanvas.state);
        assertTrue(StringTable.isLoaded());
        assertEquals("Play", StringTable.text(3));
    }
}
