import javax.microedition.lcdui.Graphics;

/**
 * The menu, MainCanvas state 3. It shows the layout rows of GameCanvas2: a row is
 * [g0, g1, g2, g3, flags, title, message, entries...], where title and message are string ids or
 * -1 and an entry is a string id or 0x8000 | n, a line written here (n 1 the sound toggle, 3 the
 * version, 4 a blank line, 7 to 10 the tile pages, 12 to 19 the awards). Flag 0x001 marks a text
 * page and 0x200 a page that left and right turn. Choosing an entry whose id is another row's
 * title opens that row; the right soft key goes back.
 */
public final class GameBoard extends GameCanvas2 {

    /** Frame 0 the select key, frame 1 the back key. */
    public static SpriteSet softKeys = null;
    /** The layout row on screen, -1 outside the menu. */
    public static int currentRow     = -1;

    private static final int[] HELP_PAGES  = {6, 7, 3};
    private static final int[] AWARD_PAGES = {10, 11, 12, 13, 14, 15, 16, 17, 18};

    private static int[] layout;
    private static int cursor;
    private static int[] pages;
    private static int[] rowStack = new int[8];
    private static int depth;
    /** The mode chosen in row 4. */
    private static int mode;

    public static void load() {
        softKeys = SpriteSet.create(null, 1, softKeyFrames, -1, -1);
    }

    public static void enter() {
        depth = 0;
        open(MainCanvas.gameInProgress ? 9 : 0);
        if (MidiTables.soundEnabled) {
            MusicPlayer.queue(0, true, true);
        }
    }

    /** Shows row n; rows 0 and 9 stand for the main menu and the in-game menu. */
    static void open(int n) {
        currentRow = n;
        layout = menuRows[n];
        if (n == 0 && MainCanvas.adCount == 0 && BoardGame.upSellMode != 2) {
            layout = menuLayout;
        } else if (n == 9 && BoardGame.demoMode == 2) {
            layout = menuLayoutAlt;
        }
        cursor = 0;
    }

    private static void go(int n) {
        rowStack[depth++] = currentRow;
        open(n);
    }

    private static void back() {
        open(rowStack[--depth]);
    }

    private static void leave(int state) {
        currentRow = -1;
        // The next screen must not act on the key that chose it, still held.
        KeyInput.reset();
        MainCanvas.setNextState(state);
    }

    static int entryCount() {
        // Mode 1, the second entry of row 4, is offered only in a full session.
        if (currentRow == 4 && BoardGame.demoMode != 0) return 1;
        return layout.length - 7;
    }

    public static void update() {
        int count = entryCount();
        if (KeyInput.pressed(64)) {
            if (depth > 0) {
                back();
            } else if (currentRow == 9) {
                choose(55);
            } else {
                go(2);
            }
        } else if ((layout[4] & 0x200) != 0 && KeyInput.pressed(8194 | 2049)) {
            int i = 0;
            while (pages[i] != currentRow) i++;
            i += KeyInput.pressed(8194) ? 1 : pages.length - 1;
            open(pages[i % pages.length]);
        } else if ((layout[4] & 0x001) != 0) {
            return;
        } else if (KeyInput.pressed(32776)) {
            cursor = (cursor + 1) % count;
        } else if (KeyInput.pressed(516)) {
            cursor = (cursor + count - 1) % count;
        } else if (KeyInput.pressed(4144)) {
            choose(layout[7 + cursor]);
        }
    }

    private static void choose(int id) {
        switch (id) {
            case 3: // Play
                if (BoardGame.demoMode == 2) {
                    leave(10);
                } else {
                    go(4);
                }
                break;
            case 138: // More games
                leave(MainCanvas.adCount > 0 ? 8 : 9);
                break;
            case 5:
                go(10);
                pages = AWARD_PAGES;
                break;
            case 6:
                go(currentRow == 9 ? 26 : 1);
                break;
            case 7:
                go(6);
                pages = HELP_PAGES;
                break;
            case 8:
                go(2);
                break;
            case 9: // the two modes
            case 20:
                mode = id == 9 ? 0 : 1;
                try {
                    Progress.loadSlot(mode);
                } catch (Exception ex) {
                    // ignore: the slot keeps what it held
                }
                if (Progress.slotData[mode][0] == 1) {
                    go(8);
                } else {
                    startGame(BoardGame.initialLevel, 0);
                }
                break;
            case 53: // Continue
                startGame(Progress.slotData[mode][1], Progress.slotData[mode][2]);
                break;
            case 54: // New game, asks first
                go(27 + mode);
                break;
            case 55: // Resume
                BoardGame.resetTimers();
                leave(4);
                break;
            case 56:
                go(19);
                break;
            case 145:
                leave(10);
                break;
            case 0xC001: // the sound toggle
                MidiTables.soundEnabled = !MidiTables.soundEnabled;
                if (MidiTables.soundEnabled) {
                    MusicPlayer.queue(0, true, true);
                } else {
                    MusicPlayer.releasePlayer();
                }
                Progress.save();
                break;
            case 105:
                go(25);
                break;
            case 12: // No
                back();
                break;
            case 11: // Yes
                answerYes();
                break;
            default:
                for (int k = 0; k < menuRows.length; k++) {
                    if (menuRows[k][5] == id) {
                        go(k);
                        break;
                    }
                }
                break;
        }
    }

    private static void answerYes() {
        switch (currentRow) {
            case 2: // exit
                leave(6);
                break;
            case 19: // quit the game in progress
                MainCanvas.gameInProgress = false;
                depth = 0;
                open(0);
                break;
            case 25: // reset progress
                for (int i = 0; i < Progress.records.length; i++) {
                    Progress.records[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    Progress.slotData[0][i] = 0;
                    Progress.slotData[1][i] = 0;
                }
                Progress.save();
                Progress.store(0);
                Progress.store(1);
                back();
                break;
            case 27: // a new game replaces the saved one
            case 28:
                for (int i = 0; i < 3; i++) {
                    Progress.slotData[mode][i] = 0;
                }
                Progress.store(mode);
                startGame(BoardGame.initialLevel, 0);
                break;
        }
    }

    private static void startGame(int level, int score) {
        try {
            BoardGame.saveSlot = mode;
            BoardGame.startLevel(level, score);
            leave(4);
        } catch (Exception ex) {
            // ignore: the menu stays
        }
    }

    private static String label(int entry) {
        if ((entry & 0x8000) == 0) return StringTable.text(entry);
        int n = entry & 0x3FFF;
        if (n == 1) return StringTable.text(MidiTables.soundEnabled ? 151 : 152);
        if (n == 3) return "" + Sushi.version;
        if (n >= 12) return StringTable.text((Progress.records[4] & 1 << n - 12) != 0 ? 153 : 154);
        return "";
    }

    /** Draws text wrapped to the screen below y and returns the y under it. */
    private static int drawLines(Graphics g, String text, int y) {
        int width = MainCanvas.screenWidth - 10;
        int[] lines = TextRenderer.wrap(text, width);
        TextRenderer.drawWrapped(g, text, lines, 5, y, width, MainCanvas.screenHeight - y, 0, 0,
                                 true, Integer.MAX_VALUE);
        return y + TextRenderer.blockHeight(lines, 0) + 2;
    }

    /** Tile page p shows tiles 3p to 3p + 2 with their names. */
    private static int drawTiles(Graphics g, int p, int y) {
        for (int t = 3 * p; t < 3 * p + 3; t++) {
            BoardGame.tileSprites[t].drawChecked(g, 0, 10, y);
            TextRenderer.drawText(g, 32, y + 3, StringTable.text(39 + t), 20);
            y += 20;
        }
        return y;
    }

    public static void draw(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setColor(0x4064E6);
        g.fillRect(0, 0, w, h);
        if (SpriteSet.images[2] != null) {
            g.drawImage(SpriteSet.images[2], 0, 0, 20);
        }
        TextRenderer.setFontMode(128);
        TextRenderer.setColors(0xFFFFFF, 0);
        int lh = TextRenderer.getLineHeight();
        int y = 4;
        if (layout[5] >= 0) {
            TextRenderer.drawText(g, w >> 1, y, StringTable.text(layout[5]), 17);
            y += lh + 6;
        }
        if (layout[6] >= 0) {
            y = drawLines(g, StringTable.text(layout[6]), y) + 4;
        }
        for (int i = 0; i < entryCount(); i++) {
            int entry = layout[7 + i];
            if ((layout[4] & 0x001) == 0) {
                String s = label(entry);
                if (i == cursor) {
                    int boxW = TextRenderer.stringWidth(s) + lh;
                    TextRenderer.drawRoundedBox(g, w - boxW >> 1, y - 2, boxW, lh + 4,
                                                0xFFFFFF, 0x3E3377);
                    TextRenderer.setColors(0xCEB56B, 0);
                }
                TextRenderer.drawText(g, w >> 1, y, s, 17);
                TextRenderer.setColors(0xFFFFFF, 0);
                y += lh + 4;
            } else if (entry >= 0x8007 && entry <= 0x800A) {
                y = drawTiles(g, entry - 0x8007, y);
            } else {
                y = drawLines(g, label(entry), y);
            }
        }
        // The select key sits on the left and back on the right, swapped by the soft key flag.
        int skw = softKeys.getFrameWidth(0);
        int skh = softKeys.getFrameHeight(0);
        int selectX = softkeysReversed ? w - skw - 1 : 0;
        softKeys.drawChecked(g, 0, selectX, h - skh - 1);
        softKeys.drawChecked(g, 1, w - skw - 1 - selectX, h - skh - 1);
    }
}
