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
        // More games.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitForState(8);
    }

    @Test
    public void a_theAdIndexWrapsBothWays() throws Exception {
        Host.key(Host.LEFT);
        assertEquals(0, MainCanvas.adIndex);
        Host.key(Host.RIGHT);
        assertEquals(0, MainCanvas.adIndex);
    }

    @Test
    public void b_selectHandsTheAdsLinkToTheHost() throws Exception {
        assertEquals(1, MainCanvas.adCount);
        Host.key(Host.FIRE);
        Host.waitForPlatformRequest("http://localhost/ad0");
    }
}
