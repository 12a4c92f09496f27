import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board in the host: a slide fed as keys lines up a run, which is collected and scored. */
public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start("");
        Host.playMode0();
    }

    @Test
    public void aSlideThatLinesUpThreeIsCollectedScoredAndFeedsATray() throws Exception {
        // Sliding column 2 down brings the 0 of row 2 between the two 0s of row 3.
        int[][] board = {
            {1, 2, 3, 1, 2, 3},
            {2, 3, 1, 2, 3, 1},
            {3, 1, 0, 3, 1, 2},
            {0, 0, 2, 1, 2, 3},
            {1, 2, 3, 0, 3, 1},
            {2, 0, 1, 3, 1, 2},
        };
        MainCanvas.random = new Random(7);
        BoardGame.board = board;
        BoardGame.moveAxis = 1;
        BoardGame.selCol = 2;
        int score = BoardGame.score;
        Host.key(Host.DOWN);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return BoardGame.movesMade > 0 && BoardGame.state == 0;
            }
        });
        assertTrue(BoardGame.maxMatches >= 3);
        assertTrue(BoardGame.score >= score + 200);
        assertTrue(Trays.foodServed() > 0);
    }
}
