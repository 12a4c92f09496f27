/*
 * Opens menu rows directly, without the host, and counts their entries while the demo, upsell and
 * ad settings change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Which entries a row offers, from the session's properties. */
public class MenuRulesTest {

    @Test
    public void mode1IsNotOfferedInADemoSession() {
        BoardGame.demoMode = 2;
        GameBoard.open(4);
        assertEquals(1, GameBoard.entryCount());
        // These settings are static, so each case puts back the values the next cases expect.
        BoardGame.demoMode = 0;
        GameBoard.open(4);
        assertEquals(2, GameBoard.entryCount());
    }

    @Test
    public void moreGamesIsOfferedOnlyWithAdsOrUpsell() {
        MainCanvas.adCount = 0;
        BoardGame.upSellMode = 0;
        // Row 0 has six entries with neither ads nor upsell; either one adds the seventh.
        GameBoard.open(0);
        assertEquals(6, GameBoard.entryCount());
        BoardGame.upSellMode = 2;
        GameBoard.open(0);
        assertEquals(7, GameBoard.entryCount());
        BoardGame.upSellMode = 0;
        MainCanvas.adCount = 1;
        GameBoard.open(0);
        assertEquals(7, GameBoard.entryCount());
    }

    @Test
    public void theDemosOfferIsInTheInGameMenuOnlyInADemo() {
        BoardGame.demoMode = 0;
        GameBoard.open(9);
        // Row 9, the in-game menu, gains a fifth entry in a demo.
        assertEquals(4, GameBoard.entryCount());
        BoardGame.demoMode = 2;
        GameBoard.open(9);
        assertEquals(5, GameBoard.entryCount());
    }
}
