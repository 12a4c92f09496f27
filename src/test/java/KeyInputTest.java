/*
 * Checks KeyInput's edge detection, key repeat, disabling and code-to-bit mapping by feeding key
 * events and calling poll by hand instead of running the game loop. KeyInput's state is static and
 * shared by the cases, so clear switches input on and empties it before each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** KeyInput's rules, polled by hand as the game loop polls them once a tick. */
public class KeyInputTest {

    @Before
    public void clear() {
        KeyInput.setActive(true);
        KeyInput.reset();
        // 100 ms between ticks.
        MainCanvas.stateTimer = 100L;
    }

    @Test
    public void aKeyCountsAsPressedOnlyOnTheTickItGoesDown() {
        KeyInput.onKeyDown(-5);
        KeyInput.poll();
        assertTrue(KeyInput.pressed(4144));
        KeyInput.poll();
        assertFalse(KeyInput.pressed(4144));
        assertTrue(KeyInput.isHeld(4144));
    }

    @Test
    public void aHeldArrowRepeatsAfterTheDelay() {
        KeyInput.onKeyDown(-1);
        boolean[] presses = new boolean[5];
        for (int i = 0; i < presses.length; i++) {
            KeyInput.poll();
            presses[i] = KeyInput.pressed(516);
        }
        // Pressed at once, again once 240 ms have passed, then every 120 ms.
        assertArrayEquals(new boolean[] {true, false, true, false, true}, presses);
    }

    @Test
    public void aDisabledInputReportsNothing() {
        KeyInput.setActive(false);
        KeyInput.onKeyDown(-5);
        KeyInput.poll();
        // A mask of -1 has every bit set, so these checks cover every key.
        assertFalse(KeyInput.pressed(-1));
        assertFalse(KeyInput.isHeld(-1));
    }

    @Test
    public void eachCodeSetsTheBitsOfItsPlacesInKeyMap() {
        for (int i = 0; i < KeyInput.keyMap.length; i++) {
            int code = KeyInput.keyMap[i];
            KeyInput.onKeyDown(code);
            KeyInput.poll();
            assertTrue("code " + code, KeyInput.isHeld(1 << i));
            // Releasing and polling again leaves no key held, so the final assertion sees only the
            // bits that code 35 sets.
            KeyInput.release(code);
            KeyInput.poll();
        }
        // A code that appears at two places of keyMap sets both bits from one press.
        KeyInput.onKeyDown(35);
        KeyInput.poll();
        assertEquals(1 << 18 | 1 << 19, KeyInput.heldKeys);
    }
}
