import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** BoardGame's and HudPanel's rules, stepped tick by tick as the game loop steps them. */
public class BoardRulesTest {

    /** Every row a shift of the last by two colours: no rotation of a row or column makes a run. */
    private static final int[][] STUCK = {
        {0, 1, 2, 3, 4, 5},
        {2, 3, 4, 5, 0, 1},
        {4, 5, 0, 1, 2, 3},
        {0, 1, 2, 3, 4, 5},
        {2, 3, 4, 5, 0, 1},
        {4, 5, 0, 1, 2, 3},
    };

    @Before
    public void newGame() throws Exception {
        MainCanvas.random = new Random(3);
        MainCanvas.screenWidth = 128;
        MainCanvas.screenHeight = 150;
        BoardGame.initFonts();
        BoardGame.loadSprites();
        HudPanel.load();
        BoardGame.initBoardSprites();
        BoardGame.initGame(0, 0, 128, 150);
        // No one-time tips.
        Progress.records[5] = 0xFFFF;
        BoardGame.saveSlot = 0;
        BoardGame.startLevel(1, 0);
        runUntil(0);
    }

    private static void tick() {
        MainCanvas.lastTickTime += 100;
        KeyInput.poll();
        BoardGame.updateGame();
    }

    private static void runUntil(int state) {
        for (int i = 0; i < 1000 && !(BoardGame.state == state && BoardGame.nextState == state); i++) {
            tick();
        }
        assertEquals(state, BoardGame.state);
    }

    private static int[][] copy(int[][] board) {
        int[][] copy = new int[6][];
        for (int r = 0; r < 6; r++) {
            copy[r] = new int[6];
            System.arraycopy(board[r], 0, copy[r], 0, 6);
        }
        return copy;
    }

    /** Puts the board in and runs one match scan. */
    private static void scan(int[][] board) {
        BoardGame.board = copy(board);
        BoardGame.nextState = 2;
        tick();
    }

    @Test
    public void crossingRunsAreOneGroupAndSeparateRunsTwo() {
        int[][] board = copy(STUCK);
        // A row run of 0s across row 3 and a column run of 0s down column 0 meet at (3, 0).
        board[3] = new int[] {0, 0, 0, 3, 4, 5};
        board[1][0] = 0;
        board[2][0] = 0;
        scan(board);
        assertEquals(1, BoardGame.matchesFound);
        assertEquals(-1, BoardGame.board[1][0]);
        assertEquals(-1, BoardGame.board[3][2]);
        assertEquals(5, BoardGame.board[3][5]);

        board = copy(STUCK);
        board[0] = new int[] {0, 0, 0, 3, 4, 5};
        board[3][5] = 1;
        board[4][5] = 1;
        board[2][5] = 1;
        scan(board);
        assertEquals(2, BoardGame.matchesFound);
    }

    @Test
    public void gapsRefillFromTheNearerEdge() {
        int[][] board = copy(STUCK);
        board[0][1] = -1;
        board[0][4] = -1;
        BoardGame.board = board;
        BoardGame.nextState = 3;
        // The refill shifts on the third tick of its path.
        for (int i = 0; i < 4; i++) tick();
        assertEquals(STUCK[0][0], BoardGame.board[0][1]);
        assertEquals(STUCK[0][5], BoardGame.board[0][4]);
        assertTrue(BoardGame.board[0][0] >= 0 && BoardGame.board[0][5] >= 0);
    }

    @Test
    public void aSlideThatMakesNoRunSlidesBack() {
        BoardGame.board = copy(STUCK);
        BoardGame.moveAxis = 1;
        BoardGame.selCol = 2;
        KeyInput.onKeyDown(-2);
        tick();
        KeyInput.release(-2);
        runUntil(6);
        runUntil(0);
        assertArrayEquals(STUCK, BoardGame.board);
    }

    @Test
    public void aTimedTileCountsDownAndTurnsIntoType11() {
        BoardGame.board = copy(STUCK);
        BoardGame.board[0][0] = 9 | 2 << 16;
        tick();
        assertEquals(9 | 1 << 16, BoardGame.board[0][0]);
        tick();
        assertEquals(11, BoardGame.board[0][0]);
    }

    @Test
    public void aBoardWithNoPossibleMoveEndsWithTheNoMovesScreen() {
        scan(STUCK);
        runUntil(8);
        assertEquals(3, BoardGame.subState);
    }

    @Test
    public void eachLevelNeedsOneGroupMoreAndAddsAColourEveryThirdLevel() throws Exception {
        BoardGame.startLevel(7, 0);
        assertEquals(27, BoardGame.levelTarget);
        assertEquals(6, BoardGame.colorCount);
        BoardGame.startLevel(15, 0);
        assertEquals(8, BoardGame.colorCount);

        // The level-cleared screen's select starts the next level.
        BoardGame.startLevel(2, 0);
        runUntil(0);
        BoardGame.subState = 1;
        BoardGame.nextState = 8;
        tick();
        KeyInput.onKeyDown(-5);
        tick();
        KeyInput.release(-5);
        assertEquals(3, BoardGame.level);
        assertEquals(23, BoardGame.levelTarget);
        assertEquals(5, BoardGame.colorCount);
    }

    @Test
    public void aServedGroupFeedsTheTrayThatWaitedLongestOrHasLeast() throws Exception {
        HudPanel.reset(0);
        // A group of five gives 150 + 2 * 100 food.
        HudPanel.serve(5, 0);
        assertEquals(350, Trays.field(0, "foodLeft"));
        // Sake doubles it; the next tray has the least food.
        HudPanel.serve(3, 0x80000);
        assertEquals(300, Trays.field(1, "foodLeft"));
        // A golden plate scores 200 at once.
        int score = BoardGame.score;
        HudPanel.serve(3, 0x100000);
        assertEquals(score + 200, BoardGame.score);
        // A stale tile empties the tray.
        HudPanel.serve(3, 0x40000);
        assertEquals(0, Trays.field(3, "foodLeft"));
    }

    @Test
    public void inMode1TraysLeaveAfterTheirPatienceAndTheGameEnds() throws Exception {
        BoardGame.saveSlot = 1;
        BoardGame.startLevel(1, 0);
        runUntil(0);
        assertEquals(3, HudPanel.activeTrays);
        HudPanel.patience = 5;
        BoardGame.board = copy(STUCK);
        BoardGame.board[0][0] = 0;
        for (int i = 0; i < 300 && BoardGame.nextState != 8; i++) tick();
        assertEquals(0, HudPanel.activeTrays);
        assertEquals(2, BoardGame.subState);
    }
}
