import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress's rules that need no record store: awards against the last save, and the display. */
public class ProgressRulesTest {

    @Test
    public void awardIsTrueOnlyWhileARecordDiffersFromItsLastSave() {
        Progress.save();
        assertFalse(Progress.award(1));
        Progress.records[1] = 1;
        assertTrue(Progress.award(1));
        // Asking does not count as saving.
        assertTrue(Progress.award(1));
        Progress.save();
        assertFalse(Progress.award(1));
    }

    @Test
    public void finishRestoresTheStateStartFoundAndLeavesNextState() {
        MainCanvas.state = 4;
        MainCanvas.nextState = 4;
        Progress.start(1, true, true, true);
        assertEquals(2, MainCanvas.state);
        Progress.setSteps(8);
        Progress.tick();
        assertEquals(8192, Progress.barProgress);
        Progress.finish();
        assertEquals(4, MainCanvas.state);
        assertEquals(4, MainCanvas.nextState);
        // With no display open, progress calls change nothing.
        Progress.setProgress(256);
        Progress.finish();
        assertEquals(8192, Progress.barProgress);
        assertEquals(4, MainCanvas.state);
    }
}
