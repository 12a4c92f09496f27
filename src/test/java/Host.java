import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs Sushi in MicroEmulator's headless host, as org.microemu.app.Headless does, and feeds its
 * canvas the key codes the host sends.
 */
final class Host {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** A condition the game reaches on its own thread. */
    interface Condition {
        boolean holds();
    }

    /** What the host was asked to show, a platformRequest among it. */
    private static final StringBuffer messages = new StringBuffer();

    private Host() {
    }

    /** Starts the MIDlet with the given descriptor lines as its properties and waits for the menu. */
    static void start(String properties) throws Exception {
        File jad = File.createTempFile("sushi", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Sushi, , Sushi\nMIDlet-Name: Sushi\nMIDlet-Version: 1.0.0\n" + properties);
        out.close();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(text).append('\n');
            }
        });
        Headless.main(new String[] {"--appclassloader", "system", "Sushi", "--propertiesjad", jad.getPath()});
        waitForState(3);
    }

    /** From the in-game menu: Main menu, Yes, then Exit, Yes; waits until the MIDlet has ended. */
    static void quitToMainMenuAndExit() throws Exception {
        for (int i = 0; i < 3; i++) key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(RIGHT_SOFT);
        key(DOWN);
        key(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return MainCanvas.instance == null;
            }
        });
    }

    /** Starts the MIDlet again in the same host, with the same record stores, once it has ended. */
    static void restart() throws Exception {
        // A new process starts with no MIDlet; the host's record stores stay.
        Sushi.app = null;
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                return MainCanvas.instance != null;
            }
        });
        waitForState(3);
    }

    /**
     * Presses and releases a key, each once the game loop has polled the keys. A key that ends
     * the MIDlet is cleared in the tick that reads it: it counts as polled once it is no longer down.
     */
    static void key(int code) throws Exception {
        int bits = 0;
        for (int i = 0; i < KeyInput.keyMap.length; i++) {
            if (KeyInput.keyMap[i] == code) bits |= 1 << i;
        }
        final int mask = bits;
        MainCanvas.instance.keyPressed(code);
        waitFor(new Condition() {
            public boolean holds() {
                boolean down = false;
                for (int i = 0; i < KeyInput.keyDown.length; i++) {
                    down |= (mask & 1 << i) != 0 && KeyInput.keyDown[i];
                }
                return (KeyInput.heldKeys & mask) != 0 || !down;
            }
        });
        MainCanvas.instance.keyReleased(code);
        waitFor(new Condition() {
            public boolean holds() {
                return (KeyInput.heldKeys & mask) == 0;
            }
        });
    }

    static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return MainCanvas.state == state && MainCanvas.nextState == state;
            }
        });
        nextTick();
    }

    static void waitForBoard(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return BoardGame.state == state && BoardGame.nextState == state;
            }
        });
        nextTick();
    }

    /** Waits until the loop has finished the tick under way: a new state's entry actions run after it is set. */
    static void nextTick() throws Exception {
        final int tick = MainCanvas.getTickCount();
        waitFor(new Condition() {
            public boolean holds() {
                return MainCanvas.getTickCount() > tick;
            }
        });
    }

    /** Waits until the MIDlet has handed the link to the host. */
    static void waitForPlatformRequest(final String url) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return messages.toString().indexOf("handle the following URL: " + url) >= 0;
            }
        });
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** From the main menu with tips already seen: Play, mode 0, and waits for the board's input state. */
    static void playMode0() throws Exception {
        Progress.records[5] = 0xFFFF;
        key(FIRE);
        key(FIRE);
        waitForState(4);
        waitForBoard(12);
        key(FIRE);
        waitForBoard(0);
    }
}
