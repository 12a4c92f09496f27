import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A demo session: one game from the offer screen, then the offer opens the link. */
public class DemoTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("ms-demoMode: 2\nms-demoUrl: http://localhost/buy\n");
    }

    @Test
    public void theSecondPlayOpensTheLinkInsteadOfAGame() throws Exception {
        assertEquals(2, BoardGame.demoMode);
        Host.key(Host.FIRE);
        Host.waitForState(10);
        Host.key(Host.LEFT_SOFT);
        Host.waitForState(4);
        assertEquals(1, Progress.slotData[0][2]);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        // The in-game menu's last entry is the demo's offer.
        for (int i = 0; i < 4; i++) Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitForState(10);
        Host.key(Host.LEFT_SOFT);
        Host.waitForPlatformRequest("http://localhost/buy");
        // No second game was started.
        assertEquals(1, Progress.slotData[0][2]);
    }
}
