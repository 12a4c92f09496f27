/*
 * Starts a mode 0 game in the host once, then checks that key codes move the board's column and
 * that the host's pause brings up state 7, from which select returns to the game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The host's key codes in the game, and the host's pause. */
public class KeysTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
        Host.playMode0();
    }

    @Test
    public void keyCodesMoveTheBoardSelection() throws Exception {
        int column = BoardGame.selCol;
        Host.key(Host.RIGHT);
        // The column wraps after the sixth.
        assertEquals((column + 1) % 6, BoardGame.selCol);
        Host.key('4');
        assertEquals(column, BoardGame.selCol);
    }

    @Test
    public void theHostsPauseShowsThePauseBoxAndSelectResumesTheGame() throws Exception {
        Sushi.instance.pauseApp();
        Host.waitForState(7);
        assertEquals(4, MainCanvas.previousState);
        Host.key(Host.FIRE);
        Host.waitForState(4);
    }
}
