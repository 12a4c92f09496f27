/*
 * Starts the MIDlet once and walks its menus with Host.key, checking GameBoard.currentRow after
 * each select to see where the key led. Host.key waits until the loop has polled both the press
 * and the release, so an assertion made right after it sees the row that key opened. Case a leaves
 * a game running, and b and c reach the in-game menu from it. Case d ends back in the main menu at
 * row 0, which e and f start from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu's routes, driven with keys in the host. The cases run in name order, each going on
 * from where the last one left the game. The main menu lists Play, More games, Tile guide,
 * Awards, Options, Help and Exit; the in-game menu Resume, Options, Help and Main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
    }

    private static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) Host.key(code);
    }

    @Test
    public void a_playThenAModeStartsTheGameAtTheInitialLevel() throws Exception {
        Host.playMode0();
        assertEquals(4, MainCanvas.state);
        // playMode0 sets all tip bits first, so no one-time tip stops the start.
        assertEquals(BoardGame.initialLevel, BoardGame.level);
        assertEquals(0, BoardGame.saveSlot);
    }

    @Test
    public void b_theRightSoftKeyThenResumeReturnsToTheSameBoard() throws Exception {
        int[][] board = new int[6][];
        // Each row is cloned so the expected board cannot change along with BoardGame.board.
        for (int r = 0; r < 6; r++) board[r] = (int[]) BoardGame.board[r].clone();
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        assertEquals(9, GameBoard.currentRow);
        Host.key(Host.FIRE);
        Host.waitForState(4);
        assertArrayEquals(board, BoardGame.board);
    }

    @Test
    public void c_aNewGameOverASavedOneAsksFirstAndClearsTheSlot() throws Exception {
        // Continue flag 1, level 5 and score 300 make slot 0 look like a game in progress, so
        // starting mode 0 has to ask first.
        Progress.slotData[0] = new int[] {1, 5, 300};
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        keys(Host.DOWN, 3);
        Host.key(Host.FIRE);
        assertEquals(19, GameBoard.currentRow);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(0, GameBoard.currentRow);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals(8, GameBoard.currentRow);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(27, GameBoard.currentRow);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitForState(4);
        assertEquals(BoardGame.initialLevel, BoardGame.level);
        assertEquals(0, BoardGame.score);
        assertEquals(0, Progress.slotData[0][0]);
    }

    @Test
    public void d_resetProgressZeroesTheRecordsAndTheSlots() throws Exception {
        Progress.records[2] = 700;
        Progress.slotData[1] = new int[] {1, 9, 4000};
        // Writing slot 1 to the store means the reset must clear the stored copy as well, which
        // loadSlot reads back below.
        Progress.store(1);
        Host.key(Host.RIGHT_SOFT);
        Host.waitForState(3);
        keys(Host.DOWN, 3);
        Host.key(Host.FIRE);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        keys(Host.DOWN, 4);
        Host.key(Host.FIRE);
        assertEquals(1, GameBoard.currentRow);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(25, GameBoard.currentRow);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(1, GameBoard.currentRow);
        // All six records must be zero, the 700 set above among them.
        assertArrayEquals(new int[6], Progress.records);
        Progress.loadSlot(1);
        assertArrayEquals(new int[3], Progress.slotData[1]);
        // Leaves row 1 so the next case begins at the main menu's row 0.
        Host.key(Host.RIGHT_SOFT);
    }

    @Test
    public void e_theRightSoftKeyInTheMainMenuAsksBeforeExit() throws Exception {
        assertEquals(0, GameBoard.currentRow);
        Host.key(Host.RIGHT_SOFT);
        // Instead of ending the MIDlet, the key opens row 2 and the canvas stays in menu state 3.
        assertEquals(2, GameBoard.currentRow);
        assertEquals(3, MainCanvas.state);
        // No.
        Host.key(Host.FIRE);
        assertEquals(0, GameBoard.currentRow);
    }

    @Test
    public void f_helpAndAwardPagesTurnWithLeftAndRight() throws Exception {
        keys(Host.DOWN, 5);
        Host.key(Host.FIRE);
        assertEquals(6, GameBoard.currentRow);
        Host.key(Host.RIGHT);
        assertEquals(7, GameBoard.currentRow);
        Host.key(Host.RIGHT);
        // Three pages turn in the cycle 6, 7, 3 and wrap back to 6; left turns the other way.
        assertEquals(3, GameBoard.currentRow);
        Host.key(Host.RIGHT);
        assertEquals(6, GameBoard.currentRow);
        Host.key(Host.LEFT);
        assertEquals(3, GameBoard.currentRow);
        Host.key(Host.RIGHT_SOFT);
        keys(Host.DOWN, 3);
        Host.key(Host.FIRE);
        assertEquals(10, GameBoard.currentRow);
        Host.key(Host.LEFT);
        assertEquals(18, GameBoard.currentRow);
    }
}
