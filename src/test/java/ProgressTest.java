import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved progress in the host's record store, across a restart of the MIDlet. */
public class ProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("Enable-Cheat: 1\n");
    }

    @Test
    public void aClearedLevelIsOfferedToContinueAfterARestart() throws Exception {
        Host.playMode0();
        BoardGame.score = 1234;
        // Key 7 finishes the level: the slot keeps the next level and the score.
        Host.key('7');
        Host.waitForBoard(8);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        Host.quitToMainMenuAndExit();
        Progress.slotData[0] = new int[3];
        Host.restart();
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals(8, GameBoard.currentRow);
        Host.key(Host.FIRE);
        Host.waitForState(4);
        assertEquals(BoardGame.initialLevel + 1, BoardGame.level);
        assertEquals(1234, BoardGame.score);
    }
}
