/*
 * Runs the game's main loop on a full-screen canvas. start() repeatedly polls keys, advances a
 * numeric state machine through update(), draws the current state into the off-screen buffer with
 * render(), and then sleeps to pace frames. States are plain ints held in static fields. Any code
 * can request a change via setNextState; update() applies it at the start of its next tick,
 * running leave-actions for the old state and enter-actions for the new one before that state's
 * per-tick work. pause() and resume() switch between the pausable states and state 7 through
 * previousState. Boot (1) loads saves and fonts, init (5) loads boards and sprites and moves to
 * the menu (3), and state 6 ends the loop.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {

    /**
     * Set by the constructor and cleared by cleanup(); flush() does nothing while it is null.
     */
    public static MainCanvas instance    = null;
    /**
     * Off-screen buffer Graphics, taken once in start(); render() draws into it and
     * flushGraphics() copies it to the display.
     */
    private static Graphics   canvasGraphics;
    private static SpriteSet  splashSprites;
    public static long lastTickTime      = 0L;
    /**
     * Each loop pass first sets this to the milliseconds since the previous pass, which update()
     * compares against its auto-pause limits. State code also overwrites it with the absolute
     * clock, but the loop recomputes it before the next auto-pause check.
     */
    public static long stateTimer        = 0L;
    public static long frameTime         = 0L;
    /**
     * Target length in milliseconds of one loop pass, not counting the fixed 30 ms extra sleep.
     */
    private static int frameDelay        = 50;
    public static int screenWidth        = 0;
    public static int screenHeight       = 0;
    /**
     * render() and update() switch on state. nextState is the requested state, which update()
     * applies at the start of a tick; previousState is the state pause() left, so resume() can
     * restore it.
     */
    public static int state              = 0;
    public static int nextState          = 0;
    public static int previousState      = 0;
    public static boolean initialized    = false;
    public static Random random          = null;
    /**
     * Counts update() calls that got past the auto-pause check; init() resets it.
     */
    private static int tickCount         = 0;
    public static boolean ready          = true;
    /**
     * Progress-bar colours: textColor outlines the bar, fillColor paints its empty track and
     * barColor its filled part.
     */
    private int textColor                = 0;
    private int fillColor                = 0;
    private int barColor                 = 0xFFFFFF;
    /**
     * Ticks left before the splash animation moves to its next frame. It is reset to 50 after each
     * step, so each frame lasts 51 ticks.
     */
    private static int frameCounter      = 0;
    private static int spriteFrame       = 0;
    /**
     * While true, the menu state (3) draws nothing and leaves the buffer as it was.
     */
    public static boolean showMap        = false;
    /**
     * Image shared by the ad screen (8) and the screens in states 9 and 10. Null means it must be
     * loaded again, and leaving any of those states clears it.
     */
    public static Image backgroundImage  = null;
    public static String adUrl           = null;
    /**
     * adIndex selects /ad<n>.png and the Ad<n> property; adCount is the number of consecutive ad
     * images found by init().
     */
    public static int adIndex            = 0;
    public static int adCount            = 0;
    public static boolean gameInProgress = false;
    public static Image logoImage        = null;

    /**
     * Passing false to GameCanvas keeps normal key events flowing to keyPressed and keyReleased,
     * which feed KeyInput.
     */
    public MainCanvas() {
        super(false);
        instance = this;
        setFullScreenMode(true);
    }

    public static final int getTickCount() {
        return tickCount;
    }

    /**
     * Resets the state machine and seeds the random generator from the clock, then probes
     * /ad0.png, /ad1.png and so on to count ads. Exceptions in the first block are swallowed, so
     * random can stay null if setup throws.
     */
    public static void init() {
        try {
            initialized = false;
            tickCount   = 0;
            state       = 0;
            nextState   = 0;
            Display.getDisplay(Sushi.instance);
            random = new Random(System.currentTimeMillis());
        } catch (Exception ex) {
            // ignore
        }

        // getResourceAsStream yields null for a missing resource, so close() throws and ends the
        // loop at the first gap. With /ad0.png and /ad1.png present and /ad2.png missing, adCount
        // grows by 2.
        for (adIndex = 0; ; ) {
            try {
                String path = new StringBuffer().append("/ad").append(adIndex).append(".png").toString();
                InputStream is = (path).getClass().getResourceAsStream(path);
                is.close();
                adCount++;
                adIndex++;
            } catch (Exception ex) {
                break;
            }
        }
        // The loop used adIndex as its counter, so it is rewound to show the first ad.
        adIndex = 0;
    }

    /**
     * Needs init() to have created the generator.
     */
    public static final int nextRandom() {
        return random.nextInt();
    }

    public final void paint(Graphics g) {
        // The host's flushGraphics repaints through paint, which draws the off-screen buffer.
        super.paint(g);
    }

    public final void keyPressed(int keycode) {
        KeyInput.onKeyDown(keycode);
    }

    public final void keyReleased(int keycode) {
        KeyInput.release(keycode);
    }

    /**
     * Called when the canvas leaves the screen: keys are disabled and the game moves into the
     * pause state. showNotify only re-enables keys, so play resumes through the pause screen's key
     * handling.
     */
    public final void hideNotify() {
        KeyInput.setActive(false);
        pause();
    }

    public final void showNotify() {
        KeyInput.setActive(true);
    }

    /**
     * Renders the current state into the off-screen buffer and pushes it to the display. Does
     * nothing before start() takes the graphics or after cleanup().
     */
    public static void flush() {
        if (instance == null || canvasGraphics == null || canvasGraphics == null) return;
        instance.render(canvasGraphics);
        instance.flushGraphics();
    }

    /**
     * Draws one frame for the current state. States with no case here, such as 5 and 6, leave the
     * buffer untouched. The progress screen (2) repaints its background and message only when
     * Progress flags ask, so earlier pixels persist.
     */
    private void render(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int barW;
        int barH;
        int barX;
        int barY;
        int barFill;
        String unlockMsg;
        String initMsg;
        switch (state) {
            case 0:
                break;
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                // The background is cleared once per request, so later frames draw the bar over
                // what is already there.
                if (Progress.needsBackground) {
                    Progress.needsBackground = false;
                    g.setColor(0x4064E6);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                // The message needs both its string and the bitmap fonts. pendingText stays set
                // until both exist, so the message is retried on later frames.
                if (Progress.pendingText && (unlockMsg = StringTable.text(1)) != null && TextRenderer.bitmapFonts != null) {
                    Progress.pendingText = false;
                    TextRenderer.setFontMode(128);
                    g.setColor(0xFFFFFF);
                    TextRenderer.setColors(0xFFFFFF, 0);
                    int msgWidth = TextRenderer.stringWidth(unlockMsg);
                    // Places the text at 144/256 of the screen height (84 on the 150-pixel screen)
                    // minus 1.5 line heights. That puts it above the bar, which starts at the same
                    // 144/256 height in the default style.
                    int textY = (screenHeight * 144 >> 8)
                              - (TextRenderer.getLineHeight() * 384 >> 8);
                    TextRenderer.drawText(g, screenWidth - msgWidth >> 1, textY, unlockMsg, 20);
                    g.setColor(textColor);
                }
                if (Progress.showBar) {
                    barW    = 100;
                    barH    = 6;
                    barX    = screenWidth - 100 >> 1;
                    // Style 3 moves the bar to 240/256 of the height: 140 instead of 84 when the
                    // height is 150.
                    barY    = Progress.barStyle == 3
                              ? screenHeight * 240 >> 8
                              : screenHeight * 144 >> 8;
                    // barProgress is shifted right by 8 and clamped to 256. For example,
                    // barProgress 32768 gives barFill 128, and 128 * 100 >> 8 = 50 filled pixels
                    // of the 100-pixel bar.
                    barFill = Progress.barProgress >> 8;
                    if (barFill > 256) {
                        barFill = 256;
                    }
                    // Draws the track first, then the fill, then the outline on top, so the border
                    // stays visible over both.
                    g.setColor(fillColor);
                    g.fillRect(barX, barY, barW, barH);
                    g.setColor(barColor);
                    g.fillRect(barX, barY, barFill * 100 >> 8, barH);
                    g.setColor(textColor);
                    g.drawRect(barX, barY, barW, barH);
                }
                break;
            case 3:
                if (!showMap) {
                    GameBoard.draw(g);
                }
                break;
            case 4:
                BoardGame.drawGame(g);
                break;
            // Pause overlay: the interrupted screen is redrawn underneath a centred rounded box
            // that holds the pause text on two lines.
            case 7:
                // draw previous screen behind pause overlay
                if (previousState == 3) {
                    GameBoard.draw(g);
                } else if (previousState == 4) {
                    BoardGame.drawGame(g);
                }
                TextRenderer.setFontMode(128);
                String pauseMsg = StringTable.text(103);
                // The pause string must have at least 11 characters. The first 10 form line one,
                // index 10 is skipped as the separator, and the rest forms line two.
                String pauseLine1 = pauseMsg.substring(0, 10);
                String pauseLine2 = pauseMsg.substring(11);
                int line1W = TextRenderer.stringWidth(pauseLine1);
                int line2W = TextRenderer.stringWidth(pauseLine2);
                int lineH = TextRenderer.getLineHeight();
                // The box is half the screen wide (64 pixels on a 128-pixel screen) but is widened
                // to the second line plus 10 pixels of margin. Its height fits three lines plus
                // 10.
                int boxW = screenWidth * 128 >> 8;
                if (boxW <= line2W + 10) boxW = line2W + 10;
                int boxH = lineH * 3 + 10;
                TextRenderer.drawRoundedBox(g, screenWidth - boxW >> 1, screenHeight - boxH >> 1,
                                     boxW, boxH, 0xFFFFFF, 0xFF0000);
                TextRenderer.setColors(0xFFFFFF, 0);
                g.setColor(0xFFFFFF);
                // Line one is centred horizontally and drawn one line height above the vertical
                // centre; line two starts a quarter line height below the centre.
                TextRenderer.drawText(g, screenWidth - line1W >> 1, screenHeight - lineH * 2 >> 1, pauseLine1, 20);
                TextRenderer.drawText(g, screenWidth - line2W >> 1, screenHeight + (lineH / 2) >> 1, pauseLine2, 20);
                break;
            case 8:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The ad image is drawn at the top-left over white once update() has loaded it.
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, 20);
                }
                break;
            // Image centred at the top (anchor 17 is HCENTER|TOP), a softkey graphic in a bottom
            // corner, and a multi-line message below.
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                try {
                    // Loaded lazily on the first frame; a failed load is swallowed and retried on
                    // the next frame.
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/glu.png");
                    }
                    g.drawImage(backgroundImage, getWidth() / 2, 0, 17);
                } catch (Exception ex) {
                    // ignore
                }
                int sprH = GameBoard.softKeys.getFrameHeight(0);
                // With reversed softkeys, frame 1 of the softkey sprite goes in the bottom-left
                // corner; otherwise it is right-aligned. Either way it sits one pixel above the
                // bottom edge.
                if (GameCanvas2.softkeysReversed) {
                    GameBoard.softKeys.drawChecked(g, 1, 0, screenHeight - sprH - 1);
                } else {
                    GameBoard.softKeys.drawChecked(g, 1,
                        screenWidth - GameBoard.softKeys.getFrameWidth(0) - 0,
                        screenHeight - sprH - 1);
                }
                try {
                    initMsg = StringTable.text(139);
                    int lineNum = 0;
                    int segStart = 0;
                    int segEnd = 0;
                    // Lines are separated by the two characters '/' and 'n'. Each segment ending
                    // in that marker is drawn centred, starting 80 pixels down and one line height
                    // apart. Only text followed by a marker is drawn, so every line, including the
                    // last, ends with one.
                    for (int ci = 0; ci < initMsg.length(); ci++) {
                        TextRenderer.setFontMode(128);
                        if (initMsg.charAt(ci) == '/' && initMsg.charAt(ci + 1) == 'n') {
                            segEnd = ci;
                            TextRenderer.drawSubstring(g, initMsg, segStart, segEnd - segStart,
                                screenWidth / 2, 80 + lineNum * TextRenderer.getLineHeight(), 17);
                            // Moves past the marker so the next segment starts right after the
                            // 'n'.
                            ci += 2;
                            lineNum++;
                            segStart = ci;
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                break;
            // Image at top centre, softkey labels in both bottom corners, and a multi-line message
            // under the image whose text depends on the saved value in column 2 of the current
            // slot.
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                TextRenderer.setFontMode(128);
                try {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage("/glu.png");
                    }
                    g.drawImage(backgroundImage, screenWidth >> 1, 0, 17);
                } catch (Exception ex) {
                    // ignore
                }
                // With reversed softkeys, string 147 goes in the left corner; otherwise it is
                // right-aligned (anchor 24) in the right corner. The second label below mirrors
                // it.
                if (GameCanvas2.softkeysReversed) {
                    TextRenderer.drawText(g, 0, screenHeight - TextRenderer.getLineHeight(),
                        StringTable.text(147), 20);
                } else {
                    TextRenderer.drawText(g, screenWidth - 1 - 0, screenHeight - TextRenderer.getLineHeight(),
                        StringTable.text(147), 24);
                }
                int startIdx = 0;
                int endIdx = 0;
                // Raises the saved value to the live play count, so the stored figure never drops
                // below it. For example, saved 2 and played 3 leaves 3.
                if (BoardGame.playCounts[BoardGame.saveSlot] > Progress.slotData[BoardGame.saveSlot][2]) {
                    Progress.slotData[BoardGame.saveSlot][2] = BoardGame.playCounts[BoardGame.saveSlot];
                }
                // A saved value below 1 picks strings 148 and 143. Otherwise 149 and 144 are used
                // only when needsReload is false, and both strings stay empty when it is true.
                String continueMsg = "";
                if (Progress.slotData[BoardGame.saveSlot][2] < 1) {
                    continueMsg = StringTable.text(148);
                } else if (!BoardGame.needsReload) {
                    continueMsg = StringTable.text(149);
                }
                if (GameCanvas2.softkeysReversed) {
                    TextRenderer.drawText(g, screenWidth - 0, screenHeight - TextRenderer.getLineHeight(),
                        continueMsg, 24);
                } else {
                    TextRenderer.drawText(g, 2, screenHeight - TextRenderer.getLineHeight(),
                        continueMsg, 20);
                }
                try {
                    String creditsMsg = "";
                    if (Progress.slotData[BoardGame.saveSlot][2] < 1) {
                        creditsMsg = StringTable.text(143);
                    } else if (!BoardGame.needsReload) {
                        creditsMsg = StringTable.text(144);
                    }
                    int lineStart = 0;
                    int lineNum = 0;
                    // Despite its name this is a y coordinate. The first message line starts two
                    // line heights below the image's bottom, and the heading (string 0) is drawn
                    // directly under the image.
                    int textX = backgroundImage.getHeight() + (TextRenderer.getLineHeight() << 1);
                    for (int ci = 0; ci < creditsMsg.length(); ci++) {
                        if (creditsMsg.charAt(ci) == '/' && creditsMsg.charAt(ci + 1) == 'n') {
                            endIdx = ci;
                            TextRenderer.setColors(0xCEB56B, 0);
                            // The smaller font mode is only chosen for screens shorter than 230
                            // pixels.
                            if (screenHeight < 230) TextRenderer.setFontMode(128);
                            TextRenderer.drawSubstring(g, creditsMsg, lineStart, endIdx - lineStart,
                                screenWidth / 2, textX + lineNum * TextRenderer.getLineHeight(), 17);
                            ci += 2;
                            lineNum++;
                            lineStart = ci;
                        }
                    }
                    TextRenderer.drawText(g, 3 + screenWidth / 2, textX - 2 * TextRenderer.getLineHeight(),
                        StringTable.text(0), 17);
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                break;
            // Splash animation: draws the current frame centred on white until every frame has
            // been shown.
            case 12:
                // Once spriteFrame passes the last frame, nothing is drawn; update() then frees
                // the sprites and moves to the menu.
                if (splashSprites == null || spriteFrame >= splashSprites.frameCount) break;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                splashSprites.drawChecked(g, spriteFrame,
                    (screenWidth - splashSprites.getFrameWidth(spriteFrame)) >> 1,
                    (screenHeight - splashSprites.getFrameHeight(spriteFrame)) >> 1);
                break;
        }
    }

    /**
     * Only records the request; update() performs the switch, with its load and unload work, at
     * the start of its next call.
     */
    public static void setNextState(int newState) {
        MainCanvas.nextState = newState;
    }

    /**
     * Runs one logic tick: the auto-pause check, then any pending state change with its leave and
     * enter actions, then the per-state work. A return from the pause check skips tickCount and
     * all later work for that tick.
     */
    private static void update() throws Exception {
        if (state != 7) {
            // While the game is not paused, a gap of over 5 s or 3 s since the last tick
            // (stateTimer), such as a suspend, pauses it when settings bit 1 or 8 is set; nothing
            // sets them.
            if (BitTest.hasBits(GameCanvas2.settingsFlags, 1) && stateTimer > 5000L) {
                pause();
                return;
            }
            if (BitTest.hasBits(GameCanvas2.settingsFlags, 8) && stateTimer > 3000L) {
                pause();
                return;
            }
        }

        tickCount++;

        // ---- State transition cleanup ----
        if (state != nextState) {
            // Leave-actions for the old state. Game and menu sprites are unloaded and music is
            // reset; the ad and info screens drop their image and URL so the next visit reloads
            // them.
            switch (state) {
                case 3: // menu → cleanup menu sprites
                    BoardGame.unloadMenuSprites();
                    MusicPlayer.reset();
                    break;
                case 4: // game → cleanup game sprites
                    BoardGame.unloadGameSprites();
                    MusicPlayer.reset();
                    break;
                case 8: // ad screen → cleanup
                    backgroundImage = null;
                    adUrl = null;
                    adIndex = 0;
                    break;
                case 9:
                case 10:
                    backgroundImage = null;
                    adUrl = null;
                    adIndex = 0;
                    break;
            }

            // The new state takes effect here, before the per-state work below, so a state's first
            // tick already runs with its enter-actions done.
            state = nextState;
            switch (state) {
                case 3: // → menu, load menu sprites + music
                    BoardGame.loadMenuSprites();
                    MusicPlayer.loadSongs(0);
                    GameBoard.enter();
                    break;
                case 4: // → game, load game sprites
                    BoardGame.loadGameSprites();
                    MusicPlayer.loadSongs(1);
                    MusicPlayer.queue(-1, true, true);
                    stateTimer = System.currentTimeMillis();
                    break;
                case 7: // → pause
                    // Entering pause releases the music player; resume() calls MusicPlayer.resume
                    // to bring it back.
                    MusicPlayer.releasePlayer();
                    break;
                case 8: // → ad screen
                    adIndex = 0;
                    break;
                case 9:
                case 10:
                    adIndex = 0;
                    break;
            }
        }

        switch (state) {
            case 0:
                break;
            case 1: // Boot
                // Draws the white boot screen before the loading that follows.
                flush();
                // A non-zero app property flips which bottom corner each softkey label uses.
                GameCanvas2.softkeysReversed = Sushi.instance.getIntProperty("Glu-Softkey-Reverse", 0) != 0;
                Progress.begin();
                Progress.loadSlot(0);
                // needsReload is set when the saved value for the current slot is below 1; state
                // 10 reads it to choose its text.
                if (Progress.slotData[BoardGame.saveSlot][2] < 1) {
                    BoardGame.needsReload = true;
                } else {
                    BoardGame.needsReload = false;
                }
                // When demoMode is 0, slot 1 is loaded too, followed by slot 0 again, so slot 0 is
                // the last one loaded.
                if (BoardGame.demoMode == 0) {
                    Progress.loadSlot(1);
                    Progress.loadSlot(0);
                }
                Progress.tick();
                Progress.tick();
                stateTimer = System.currentTimeMillis();
                Progress.tick();
                // The splash sprite set uses image slot 0, which is filled by loading /splash.png.
                splashSprites = SpriteSet.create(null, 0, GameCanvas2.spriteRegions, -1, -1);
                SpriteSet.loadImage(0, "splash");
                frameCounter = 50;
                Progress.tick();
                BoardGame.initFonts();
                // Boot always continues to the init state (5).
                setNextState(5);
                break;
            case 2:
                break;
            case 3: // Menu
                GameBoard.update();
                break;
            case 4: // Game
                BoardGame.updateGame();
                break;
            // Loads everything in one tick while the progress value advances through 0, 50, 100,
            // 150, 200 and 256; 256 is the same full scale that render() clamps the bar to.
            case 5: // InitGame
                Progress.start(1, true, true, false);
                Progress.setSteps(1);
                Progress.setProgress(0);
                System.gc();
                Progress.setProgress(50);
                GameBoard.load();
                Progress.setProgress(100);
                BoardGame.loadSprites();
                stateTimer = System.currentTimeMillis();
                HudPanel.load();
                Progress.setProgress(150);
                BoardGame.initBoardSprites();
                Progress.setProgress(200);
                BoardGame.initGame(0, 0, screenWidth, screenHeight);
                BoardGame.loadSpriteSet();
                BoardGame.loadMenuSprites();
                Progress.setProgress(256);
                Progress.finish();
                stateTimer = System.currentTimeMillis();
                // The splash set is recreated only if it was freed, and frameCounter restarts at
                // 50.
                if (splashSprites == null) {
                    splashSprites = SpriteSet.create(null, 0, GameCanvas2.spriteRegions, -1, -1);
                }
                frameCounter = 50;
                setNextState(3);
                break;
            case 7: // Pause
                // Key mask 4144 resumes. On any other tick the player stays released and the key
                // state is cleared.
                if (KeyInput.isHeld(4144)) {
                    resume();
                } else {
                    MusicPlayer.releasePlayer();
                    KeyInput.reset();
                }
                break;
            case 8: // Ad screen
                // Ad controls: mask 48 opens the ad's URL, or returns to the menu when it has
                // none. 8194 and 2049 step forward and back through the ads with wraparound, and
                // 524352 returns to the menu.
                if (KeyInput.isHeld(48)) {
                    if (adUrl != null) {
                        Sushi.launchUrl(adUrl);
                    } else {
                        setNextState(3);
                    }
                } else if (KeyInput.isHeld(8194)) {
                    backgroundImage = null;
                    // For example, with 3 ads, index 2 wraps to 0.
                    adIndex = (adIndex + 1) % adCount;
                } else if (KeyInput.isHeld(2049)) {
                    backgroundImage = null;
                    adIndex--;
                    // Stepping back from 0 wraps to adCount - 1.
                    adIndex = adIndex < 0 ? adCount - 1 : adIndex;
                } else if (KeyInput.isHeld(524352)) {
                    setNextState(3);
                }
                // Clearing backgroundImage above triggers this reload of /ad<n>.png and its Ad<n>
                // URL property behind a two-step progress display. A failed load leaves the image
                // null, so it is attempted again on the next tick.
                if (backgroundImage == null) {
                    Progress.start(1, true, true, false);
                    Progress.setSteps(2);
                    try {
                        String adPath = new StringBuffer().append("/ad").append(adIndex).append(".png").toString();
                        backgroundImage = Image.createImage(adPath);
                        Progress.tick();
                        adUrl = Sushi.getPropertyOrDefault(new StringBuffer().append("Ad").append(adIndex).toString(), null);
                        Progress.tick();
                    } catch (Exception ex) {
                        // ignore
                    }
                    Progress.setProgress(256);
                    Progress.finish();
                }
                break;
            case 9:
                if (KeyInput.isHeld(524352)) {
                    setNextState(3);
                }
                break;
            case 10:
                // Mask 524352 goes to state 6, which ends the main loop. Mask 524320 reloads slot
                // 0, then either starts the initial level in the game state or, when the saved
                // value is at least 1, opens the demo URL.
                if (KeyInput.isHeld(524352)) {
                    setNextState(6);
                } else if (KeyInput.isHeld(524320)) {
                    Progress.loadSlot(0);
                    if (Progress.slotData[BoardGame.saveSlot][2] < 1) {
                        BoardGame.startLevel(BoardGame.initialLevel, 0);
                        setNextState(4);
                    } else {
                        Sushi.launchUrl(BoardGame.demoUrl);
                    }
                }
                break;
            case 12: // Splash animation
                // frameCounter counts down from 50 and advances spriteFrame once it goes negative.
                // Past the last frame, the splash image slot is freed and the menu follows.
                if (splashSprites != null && spriteFrame < splashSprites.frameCount) {
                    frameCounter--;
                    if (frameCounter < 0) {
                        spriteFrame++;
                        frameCounter = 50;
                    }
                } else {
                    splashSprites = null;
                    SpriteSet.unloadImage(0);
                    setNextState(3);
                }
                break;
        }
    }

    /**
     * Runs the main loop on the caller's thread until the state becomes 6, then calls cleanup().
     * An exception thrown out of a pass leaves the loop through the outer catch, which skips
     * cleanup().
     */
    public final void start() {
        boolean isFirstTick = true;
        boolean isPaused = false;
        try {
            try {
                Thread.sleep(200L);
            } catch (Exception ex) {
                // ignore
            }
            canvasGraphics = getGraphics();
            // Screen size is fixed at 128 x 150 rather than read from the canvas; render() and all
            // layout use these fields.
            screenWidth = 128;
            screenHeight = 150;
            state = 1;
            nextState = 1;
            isPaused = false;
            stateTimer = 0L;
            while (true) {
                // Computes the time since the previous pass as -previous + now, so previous 1000
                // and now 1050 gives 50. A gap between 60000 and 63000 ms is reduced by 60000, so
                // 61000 counts as 1000; the first pass reports 0.
                stateTimer = -lastTickTime;
                lastTickTime = System.currentTimeMillis();
                if (!isFirstTick) {
                    stateTimer += lastTickTime;
                    if (stateTimer > 60000L && stateTimer < 63000L) {
                        stateTimer -= 60000L;
                    }
                } else {
                    stateTimer = 0L;
                    isFirstTick = false;
                }
                // isPaused tracks whether the canvas is shown. On each pass where the canvas
                // becomes shown, pause() is called, and update() and flush() run only while the
                // flag is true.
                if (!isShown() && isPaused) {
                    isPaused = false;
                } else if (isShown() && !isPaused) {
                    isPaused = true;
                    pause();
                }
                long loopStart = System.currentTimeMillis();
                KeyInput.poll();
                System.currentTimeMillis();
                if (isPaused) {
                    update();
                    MusicPlayer.playPending();
                }
                System.currentTimeMillis();
                if (isPaused) {
                    flush();
                }
                long loopEnd = System.currentTimeMillis();
                frameTime = loopEnd - loopStart;
                try {
                    // Pads the pass to frameDelay: a 20 ms pass sleeps 30 ms, while any pass of 45
                    // ms or more sleeps only 5 ms.
                    long sleepTime = frameTime < (frameDelay - 5)
                        ? frameDelay - frameTime
                        : 5L;
                    Thread.sleep(sleepTime);
                } catch (Exception ex) {
                    // ignore
                }
                if (state == 6) break;
                // An extra 30 ms sleep and a yield follow every pass, so a quick pass lasts about
                // 80 ms in total.
                Thread.sleep(30L);
                Thread.yield();
            }
            cleanup();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * After this, flush() does nothing.
     */
    private static void cleanup() {
        instance     = null;
        canvasGraphics = null;
    }

    public static void pause() {
        // Music keeps playing only when settings bit 2 is set; the state only changes from states
        // that can be restored by resume.
        if (!BitTest.hasBits(GameCanvas2.settingsFlags, 2)) {
            MusicPlayer.releasePlayer();
        }
        // Pausing is skipped when already paused or while the menu shows row 29.
        if (state == 7 || GameBoard.currentRow == 29) return;
        if (state == 3 || state == 4 || state == 8 || state == 9 || state == 10) {
            previousState = state;
            // Setting state and nextState together means update() sees no pending change, so the
            // enter-action for state 7 does not run here.
            state = 7;
            nextState = 7;
        }
    }

    /**
     * Restores the state saved by pause() by setting state and nextState together, so no leave or
     * enter actions run and the resources loaded before the pause stay in use.
     */
    private static void resume() {
        MusicPlayer.resume();
        if (previousState == 3 || previousState == 4 || previousState == 8 || previousState == 9 || previousState == 10) {
            state = previousState;
            nextState = previousState;
        }
        KeyInput.setActive(true);
    }
}
