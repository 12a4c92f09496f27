import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** More games with one ad: the ad screen, its index, then its link, which ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("Ad0: http://localhost/ad0\n");
        Host.key(Host.DOWN);
    }

    @Test
    public void a_theKeyThatChoseMoreGamesDoesNotCloseTheAdScreen() throws Exception {
        // Held as a person holds it: released only after the ad screen has run a tick.
        MainCanvas.instance.keyPressed(Host.FIRE);
        Host.waitForState(8);
        MainCanvas.instance.keyReleased(Host.FIRE);
        Host.nextTick();
        assertEquals(8, MainCanvas.state);
    }

    @Test
    public void b_theAdIndexWrapsBothWays() throws Exception {
        Host.key(Host.LEFT);
        assertEquals(0, MainCanvas.adIndex);
        Host.key(Host.RIGHT);
        assertEquals(0, MainCanvas.adIndex);
    }

    @Test
    public void c_selectHandsTheAdsLinkToTheHost() throws Exception {
        assertEquals(1, MainCanvas.adCount);
        Host.key(Host.FIRE);
        Host.waitForPlatformRequest("http://localhost/ad0");
    }
}
