/*
 * Runs a 6x6 board on which the player rotates one whole row or column by a cell, and runs of
 * three or more tiles of one type are cleared, scored and refilled. updateGame drives a state
 * machine in which setNextState, or a direct write to nextState, only records the wanted state.
 * The switch happens at the start of the next call, which runs a leave step for the old state and
 * an enter step for the new one. The main cycle goes from input (0) to slide (1), match scan (2),
 * refill (3) and collection (4), then back to the scan, with a slide-back (6) when a move gives no
 * match. drawGame reads the same static fields every frame to draw the board, HUD, labels and
 * result or message panels. The sprite sets must be created before initGame, and initGame must run
 * before startLevel, because layout and drawing read their frame sizes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
//  BoardGame.java
//
//  Core loop of the 6x6 sliding match-three board: game-state machine,
//  match detection, row/column sliding, HUD drawing, the message queue and
//  sprite-set loading.
// ============================================================================

public final class BoardGame extends GameCanvas2
{

    // =========================================================================
    // TUNING VALUES
    // =========================================================================

    /** Number of base tile colours in play; grows with the level, capped at 8. */
    public static int colorCount = 3;

    /** Initial countdown stored in the upper 16 bits of a new timed (type 9) tile. */
    public static int bonusValue = 180;

    public static int initialLevel = 1;

    /** Chance divisor for the type-10 tile: a roll of 0 modulo (100 / rareEventDivisor). */
    public static int rareEventDivisor = 5;

    /** Chance divisor for the type-8 tile. */
    public static int freezeChanceDivisor = 75;

    /** Chance divisor for the timed type-9 tile. */
    public static int flashChanceDivisor = 75;

    /** Chance divisor for the 0x100000 overlay flag on a base tile. */
    public static int wildChanceDivisor = 5;

    /** Tray patience at level 0; reduced as the level rises. */
    public static int basePatience = 100;

    /** Lower bound for the tray patience. */
    public static int minPatience = 20;

    /** Moves needed to complete the current level. */
    public static int levelTarget = 20;

    // ── Save slot and state machine ──────────────────────────────────────────

    /** Index of the active save slot. */
    public static int saveSlot;

    /** Current state of the board state machine. */
    public static int state;

    /** State to switch to on the next update. */
    public static int nextState;

    // ── Animation tables ─────────────────────────────────────────────────────

    /** Drawing order of the collected tiles around the selector. */
    public static final short[] slotOrder = {0, 4, 6, 1, 5, 3, 2, 7, 8, 9, 10};

    /** Motion steps of a collected tile flying to the selector. */
    public static final short[] barFrames = {128, 179, 230, 256};

    /** Motion steps of the selector sliding across the screen. */
    public static final short[] rowFrames = {48, 83, 108, 123, 128, 128, 128, 133, 148, 173, 208};

    /** Motion steps of the "ok" label. */
    public static final short[] cursorFrames = {83, 108, 133, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173};

    /** Motion steps of the "back" label. */
    public static final short[] buttonFrames = {
        48, 83, 108, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173, 208
    };

    // ── Collected tiles ──────────────────────────────────────────────────────

    public static final Vector placedTiles = new Vector();

    /** Sprite that collects the matched tiles. */
    public static Button selector  = null;

    /** Frame of the selector sprite, chosen from the number of match groups. */
    private static int comboFrame;

    // =========================================================================
    // STATIC FIELDS
    // =========================================================================

    /** Offset path used while the selected row or column slides. */
    public static short[] stepPath;

    /** Selection axis: 0 = row, 1 = column. */
    public static int moveAxis = 0;

    /**
     * Board area handed to initGame; offsetX and offsetY are derived from it, and screenWidth here
     * is the area width, not MainCanvas.screenWidth.
     */
    public static int boardX;
    public static int boardY;
    public static int screenWidth;
    public static int screenHeight;

    /** Selected column when moveAxis == 1. */
    public static int selCol = 2;

    /** Selected row when moveAxis == 0. */
    public static int selRow = 2;

    /**
     * When true, key mask 16384 in updateGame ends the level at once: it writes the same save data
     * as a normal completion and opens result kind 1 without the level-end drop.
     */
    public static boolean cheatEnabled = false;

    public static byte upSellMode = 0;

    public static String upSellUrl;

    /** 0 = normal session; 2 = session whose result screen offers the link. */
    public static byte demoMode = 0;

    /**
     * Set by startLevel and cleared by loadGameSprites once every game image has loaded, so it
     * tells whether the game images still need loading.
     */
    public static boolean needsReload = true;

    /** Address opened from the result screen. */
    public static String demoUrl;

    /** Per-slot play counters. */
    public static int[] playCounts = {0, 0};

    /** Queued award messages; shown one at a time. */
    public static Vector messages = new Vector(10);

    /** 6x6 board: low 16 bits hold the tile type, upper bits flags or a countdown; -1 = empty. */
    public static int[][] board;

    /** Saved row or column while possible moves are probed. */
    private static int[] rowBuffer;

    /** Tiles marked by the current match scan (-1 = not matched). */
    public static int[][] matchMarks;

    /** Match-group id per cell (Integer.MAX_VALUE = none). */
    public static int[][] matchGroups;

    /** Refill direction per cell: 0 = stays, 1 = fills from the right, 2 = fills from the left. */
    public static int[][] fallDirs;

    /** Pixel x,y of every board cell relative to the board origin. */
    public static int[][] cellPos;

    /** Pixel x,y of the column marker for each column. */
    public static int[] labelPos;

    /** Result screen kind: 1 = level cleared, 2 = time over, 3 = no moves left. */
    public static int subState = 0;

    /** Net column / row shift of the current move; undone when no match results. */
    private static int shiftX;
    /**
     * shiftX grows by one for each upward column rotation and shrinks for each downward one;
     * shiftY grows for each rightward row rotation and shrinks for each leftward one.
     */
    private static int shiftY;

    /** Delay before the next frame of the undo slide. */
    private static long settleDelay = 1000L;

    /** Pixel x,y of the row marker for each row. */
    public static int[] arrowPos;

    /**
     * Tick timestamps taken from MainCanvas.lastTickTime: lastMatchTime drives the 20 s hint
     * shake, lastInputTime the 20 s idle hint, lastAxisSwitchTime the 60 s hint, and stepTime
     * paces each animated state in 50 ms steps.
     */
    private static long lastMatchTime;
    private static long stepTime;
    private static long lastInputTime;
    private static long lastAxisSwitchTime;
    /**
     * Index into the current offset path; the path arrays hold x,y pairs, so frame n reads
     * elements 2n and 2n+1, and a path of length L has L/2 frames.
     */
    private static int  animFrame;

    /**
     * Grows by one when a scan finds more than one group, and is set back to 3 once it is above 3;
     * state 3 opens its one-time hint when it equals exactly 3.
     */
    public static int cascadeLevel = 0;
    /**
     * Grows on each matching scan that directly follows another, and is set back to 5 once it is
     * above 5; state 3 checks it for exactly 5.
     */
    public static int chainCount = 0;
    /**
     * Counts 50 ms steps in states 3, 8 and 10; it lifts the matched tiles in state 3 and animates
     * the score on the result screen. Leaving state 2 and opening a message reset it.
     */
    public static int idleTicks;

    /** True while an unmatched move may still be slid back. */
    private static boolean canRevert = false;

    // ── Gameplay accumulators ────────────────────────────────────────────────

    public static int level             = 0;
    /**
     * roundScore is the value of the last collected group, matchesFound the group count of the
     * last scan, movesMade the number of collected groups this level (it fills the progress bar),
     * and score the running total of every roundScore.
     */
    public static int roundScore        = 0;
    public static int matchesFound      = 0;
    public static int movesMade         = 0;
    public static int score             = 0;

    /**
     * One-shot permissions for randomTile. timedTilePending is set when a scan above level 5 finds
     * more than one group, and specialPending when a group of four or more is collected above
     * level 8. randomTile clears each one on the next draw that reaches its branch, whether or not
     * its roll succeeds.
     */
    private static boolean timedTilePending = false;
    private static boolean specialPending = false;

    /**
     * streak counts matching scans that directly follow a matching scan; lastHadMatch records
     * whether the previous scan matched.
     */
    private static int  streak           = 0;
    private static boolean lastHadMatch      = false;

    /**
     * Tile type of a base tile in the last collected group, ORed with the special-tile bits
     * 0x10000 to 0x100000; the group's pendingResFlags is -1 when it had no base tile. It is read
     * by the score label and passed to HudPanel.serve.
     */
    private static int resultFlags = -1;

    /** Count of tiles in the most recent collected group. */
    private static int matchCount = 0;

    /** Floating score text shown while tiles are collected. */
    private static Button scoreBox;

    /**
     * Motion steps for the floating score text created in initGame.
     */
    private static final short[] arcSteps = {128, 200, 240, 256, 256, 256, 256, 256, 256};

    /**
     * Session records shown on the result screen: largest group, longest streak and most groups in
     * one scan. startLevel resets them and nextLevel keeps them.
     */
    public static int maxMatches;
    public static int maxStreak;
    public static int maxCombo;

    // ── Animation helpers ────────────────────────────────────────────────────

    /** Row / column that holds a possible move; shaken as a hint. */
    private static int leftFallRow;
    /**
     * Column found by hasPossibleMove for the hint shake, or -1; leftFallRow above holds the row
     * in the same way.
     */
    private static int rightFallCol;

    /** Alternating +1 / -1 offset of the hint shake. */
    private static int shakeOffset;

    /** Row reached by the level-end drop animation. */
    private static int bottomPos;

    /** Row reached by the level-start drop animation. */
    private static int topPos;

    /**
     * Helpers without sprites whose y offset moves the row that is dropping in states 11 and 12.
     * Each is created on first use and reused for later levels.
     */
    private static Button bottomSprite;
    private static Button topSprite;

    // ── Special-tile flags (explained once per save) ─────────────────────────

    public static boolean bonusAwarded  = false;
    /**
     * Set by randomTile when the matching special tile is first drawn in a session. State 2 then
     * opens its explanation once per save, guarded by a bit of Progress.records[5]; startLevel
     * clears all four.
     */
    public static boolean specialAwarded = false;
    public static boolean freezeAwarded = false;
    public static boolean wildAwarded   = false;

    /**
     * Sliding text labels. okButton (string 125) restarts when a scan finds more than one group,
     * and backButton (string 124) on a match that follows a match. Both are ticked in the animated
     * states and finished when a level ends or begins.
     */
    private static Button okButton  = null;
    private static Button backButton = null;

    /**
     * Wrapped layout of the current message, built by layoutMessage and cleared when state 10 is
     * left.
     */
    public static int[] messageLines = null;

    // ── Message display ──────────────────────────────────────────────────────

    /** Id of the displayed message; with bit 0x10000 set the first queued message is shown. */
    public static int messageId;

    /**
     * Screen width minus 10 pixels, the width that layoutMessage wraps the text to.
     */
    public static int messageWidth;

    /**
     * Height of the wrapped text block; drawMessage sizes its panel from it.
     */
    public static int messageHeight;

    // ── Sprite sets ──────────────────────────────────────────────────────────

    /** Tile sprite sets; index 12 is the overlay for flagged tiles. */
    public static SpriteSet[] tileSprites;

    /**
     * Board table drawn under the tiles; its frame height places the board origin in initGame.
     */
    public static SpriteSet tableSprite;

    /** Column marker sprite. */
    public static SpriteSet leftPanelSprite;

    /** Row marker sprite. */
    public static SpriteSet dividerSprite;

    /** Selector sprite. */
    public static SpriteSet selectionSprite;

    /**
     * Optional strip tiled across the screen above and below the progress bar; every draw step
     * skips it when it is null.
     */
    public static SpriteSet backgroundSprite;

    // ── Board origin ─────────────────────────────────────────────────────────

    public static int offsetX = 0;
    /**
     * Board origin on screen, added to every cellPos, labelPos and arrowPos entry before drawing.
     */
    public static int offsetY = 0;

    // =========================================================================
    // STATIC INITIALIZER
    // =========================================================================

    static {
        int[][] counts = {
            {3, 0, 2, 3, 0, 3},
            {3, 4, 0, 1, 2, 3},
            {0, 2, 2, 0, 3, 4},
            {10,0, 1, 0, 2, 1},
            {10,2, 2, 2, 3, 2},
            {1, 4, 1, 0, 2, 0}
        };
    }

    // =========================================================================
    // PUBLIC STATIC QUERIES
    // =========================================================================

    /** Returns the Y coordinate of the level-progress bar. */
    public static final int getHudY() {
        // The progress bar is a 16-pixel strip directly above the board origin, so its top edge is
        // offsetY - 16.
        return offsetY - 16;
    }

    // =========================================================================
    // BOARD-FILL HELPERS
    // =========================================================================

    /**
     * Draws a new tile. Depending on the level and pending flags this may be
     * one of the special types 8, 9 (with its countdown) or 10; otherwise a
     * base colour, optionally flagged with 0x100000.
     *
     * @param maxTypes number of base colours, capped at 8
     */
    private static final int randomTile(int maxTypes) {
        // At most one special branch is tried per call, in the order type 8, type 9, type 10. A
        // branch whose roll fails falls through to a base colour, and so does a call that meets
        // none of the level conditions.
        int randomNum;

        // With specialPending set above level 8, only the type-8 roll is made, even if
        // timedTilePending is also set. The pending flag is consumed whatever the roll gives.
        if (level > 8 && specialPending) {
            specialPending = false;
            // 100 / divisor sets the modulus of the roll. With freezeChanceDivisor 75 it is 1, so
            // the remainder is always 0 and the type-8 tile appears whenever this branch runs;
            // with a divisor of 5 it is 20, a 1-in-20 chance. Math.abs folds negative remainders
            // onto the positive range.
            randomNum = Math.abs(MainCanvas.nextRandom() % (100 / freezeChanceDivisor));

            if (randomNum == 0) {
                if (!freezeAwarded) {
                    freezeAwarded = true;
                }
                return 8;
            }

        } else if (level > 5 && timedTilePending) {
            timedTilePending = false;
            randomNum = Math.abs(MainCanvas.nextRandom() % (100 / flashChanceDivisor));

            if (randomNum == 0) {
                if (!bonusAwarded) {
                    bonusAwarded = true;
                }
                // The countdown is packed above bit 16: with bonusValue 180 the tile is 9 | (180
                // << 16) = 11796489. tileType still reads 9, and tickTimers reads the countdown
                // back with >> 16.
                return 9 | (bonusValue << 16);
            }

        } else if (level > 2
                   && (randomNum = Math.abs(MainCanvas.nextRandom() % (100 / rareEventDivisor))) == 0) {
            if (!specialAwarded) {
                specialAwarded = true;
            }
            return 10;
        }

        // Base colour type pick
        int typeCap  = maxTypes > 8 ? 8 : maxTypes;
        int baseType = Math.abs(MainCanvas.nextRandom() % typeCap);

        // From level 12 the overlay bit may be added. It sits above the 16 type bits, so tileType
        // still returns the base colour and runs still match by colour; drawing adds sprite 12 on
        // top.
        if (level > 11
            && (randomNum = Math.abs(MainCanvas.nextRandom() % (100 / wildChanceDivisor))) == 0) {
            if (!wildAwarded) {
                wildAwarded = true;
            }
            baseType |= 0x100000;
        }

        return baseType;
    }

    // =========================================================================
    // BOARD RESET
    // =========================================================================

    /** Empties the board and clears all match marks and group ids. */
    private static final void resetMatchArrays() {
        // Every cell is reset to the sentinels that the scan, collection and drawing test for: -1
        // (empty) in board and matchMarks, and Integer.MAX_VALUE (no group) in matchGroups.
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                board[r][c] = -1;
                matchMarks[r][c]  = -1;
                matchGroups[r][c] = Integer.MAX_VALUE;
            }
        }
    }

    // =========================================================================
    // BOARD LAYOUT CALCULATOR
    // =========================================================================

    /**
     * Computes the pixel position of every cell in {@link #cellPos}, of every
     * row marker in {@link #arrowPos} and of every column marker in
     * {@link #labelPos}.
     */
    private static final void layoutBoard() {
        // prevMaxX works as a first-row flag: 0 while row 0 is laid out and 1 afterwards, so the
        // column markers are computed from row 0 only.
        int prevMaxX = 0;
        int row = 0;

        while (row < cellPos.length) {
            // Rows are 10 pixels apart; columnYOffsets then shifts each column vertically within
            // that band, so cell y depends on both row and column.
            int bandY = row * 10;

            // Each row marker sits 11 pixels left of the board and 3 pixels below the top of its
            // row band.
            arrowPos[row << 1] = -11;
            arrowPos[(row << 1) + 1] = bandY + 3;

            int i = 0;
            // cellPos rows hold x,y pairs, so 12 entries give 6 columns. Columns are 16 pixels
            // apart, so column 3 starts at x 48.
            while (i < (cellPos[row].length >> 1)) {
                int cellX = i * 16;
                int cellY = bandY + columnYOffsets[i];

                cellPos[row][i << 1]       = cellX;
                cellPos[row][(i << 1) + 1] = cellY;

                // Column markers are placed from the first row only
                if (prevMaxX == 0) {
                    // Centres the marker frame over the 16-pixel cell: a frame 10 wide is shifted
                    // by (16 - 10) >> 1 = 3, and columnMarkerOffsets then adds a per-column
                    // correction. The marker sits 5 pixels above the cell.
                    int lx = cellX + (16 - leftPanelSprite.getFrameWidth(i) >> 1);
                    int ly = cellY - 5;

                    labelPos[i << 1]       = lx + columnMarkerOffsets[i];
                    labelPos[(i << 1) + 1] = ly;
                }

                i++;
            }

            prevMaxX = 1;
            row++;
        }
    }

    // =========================================================================
    // MATCH COLLECTION
    // =========================================================================

    /**
     * Takes the first remaining match group out of {@link #matchGroups} and
     * {@link #matchMarks}, turns its tiles into flying sprites in
     * {@link #placedTiles} and updates score, statistics and records.
     *
     * @return {@code true} if a group was collected
     */
    private static final boolean collectMatches() {
        // groupId stays -1 until the first grouped cell in row-major order is met. Only cells with
        // that id are taken, so each call collects one group and leaves the others for later calls
        // from state 4.
        int  groupId  = -1;
        int  groupSize   = 0;
        int  specialFlags  = 0;
        int  pendingResFlags = -1;

        // Cleared first so the vector holds only this group's sprites; if it is still empty at the
        // end, no group was left.
        placedTiles.removeAllElements();

        // Centre x for the selector: + binds tighter than >>, so this is (screenWidth - frame
        // width) >> 1. A 176-pixel screen and a 40-pixel frame give 68.
        int baseX = -selectionSprite.getFrameWidth(0) + MainCanvas.screenWidth >> 1;
        // offsetY minus half of frame 0's width: a width of 40 with offsetY 200 gives 180. The
        // scatter offsets are added to this point.
        int baseY = offsetY - (selectionSprite.getFrameWidth(0) >> 1);

        for (int r = 0; r < matchGroups.length; r++) {
            for (int c = 0; c < matchGroups[r].length; c++) {

                if (matchGroups[r][c] == Integer.MAX_VALUE) continue;

                // The first group id met is the one collected this time
                if (groupId < 0) {
                    groupId = matchGroups[r][c];
                }

                // Only cells that belong to the chosen group and still carry a mark are taken.
                if (matchGroups[r][c] == groupId && matchMarks[r][c] != -1) {

                    groupSize++;

                    // specialFlags collects what kinds of tile the group held; 0x100000 is the
                    // overlay bit, which is still present in the mark.
                    if ((matchMarks[r][c] & 0x100000) != 0) {
                        specialFlags |= 0x100000;
                    }
                    // Each special type adds its own bit. For a base tile its type is kept
                    // instead, so the last base tile met in row-major order decides
                    // pendingResFlags.
                    if (isSpecialTile(matchMarks[r][c])) {
                        switch (tileType(matchMarks[r][c])) {
                            case 10: specialFlags |= 0x80000;  break;
                            case 11: specialFlags |= 0x40000;  break;
                            case 9:  specialFlags |= 0x10000;  break;
                            case 8:  specialFlags |= 0x20000;  break;
                            default:                                   break;
                        }
                    } else {
                        pendingResFlags = tileType(matchMarks[r][c]);
                    }

                    int sx = cellPos[r][c << 1] + offsetX;
                    // Flying sprites start 32 pixels above their cell, the same height at which
                    // state 4 draws the tiles still waiting.
                    int sy = cellPos[r][(c << 1) + 1] - 32 + offsetY;

                    // Target offset around the selector, clamped to the last entry
                    int arcIdx;
                    // The nth tile of the group (counting from 1) flies to scatterOffsets pair
                    // n-1. Once the group is larger than the table, every further tile shares the
                    // last pair.
                    int ii = groupSize - 1;
                    if (ii < (scatterOffsets.length >> 1)) {
                        arcIdx = ii;
                    } else {
                        arcIdx = (scatterOffsets.length >> 1) - 1;
                    }
                    short arcOx = scatterOffsets[arcIdx << 1];
                    short arcOy = scatterOffsets[(arcIdx << 1) + 1];

                    // Only the overlay bit is handed to the sprite, so drawing knows to add sprite
                    // 12 over it.
                    int flags = matchMarks[r][c] & 0x100000;

                    placedTiles.addElement(
                        new Button(tileSprites[tileType(matchMarks[r][c])],
                                   sx, sy,
                                   baseX + arcOx, baseY + arcOy,
                                   barFrames, 0, flags)
                    );

                    // Clearing both arrays stops this cell from being drawn as waiting in state 4
                    // and from being taken again by a later call.
                    matchMarks[r][c] = -1;
                    matchGroups[r][c] = Integer.MAX_VALUE;
                }
            }
        }

        if (!placedTiles.isEmpty()) {
            // These two values are kept until the selector finishes; state 4 then passes them to
            // HudPanel.serve.
            matchCount = groupSize;
            resultFlags  = pendingResFlags | specialFlags;

            scoreBox.restart();

            // Statistics
            if (groupSize > maxMatches) maxMatches = groupSize;
            // A group of four or more above level 8 arms the type-8 draw in randomTile.
            if (groupSize > 3 && level > 8) specialPending = true;

            // Score calculation; a timed tile in the group doubles it
            roundScore = 50 + 50 * groupSize;
            // Score grows by 50 per tile: a group of 3 gives 200 and a group of 5 gives 300, and a
            // timed tile in the group doubles 300 to 600.
            roundScore += (specialFlags & 0x10000) != 0 ? roundScore : 0;

            // Only a round worth more than 500 can set record 2, so a plain group needs at least
            // 10 tiles (550), or 5 tiles with a timed one (600). The award text is queued, and
            // state 2 shows it before the next scan.
            if (roundScore > 500 && roundScore > Progress.records[2]) {
                Progress.records[2] = roundScore;
                if (Progress.award(2)) {
                    addMessage(StringTable.text(99) + Progress.records[2] + ".");
                    Progress.save();
                }
            }

            score += roundScore;
            // Record 3 holds the best running score and is updated only in save slot 1.
            if (saveSlot == 1 && score > Progress.records[3]) {
                Progress.records[3] = score;
            }
            // Each collected group counts as one move towards levelTarget, so a scan with two
            // groups moves the bar forward by two.
            movesMade++;
        }

        if (!placedTiles.isEmpty()) {
            return true;
        }
        return false;
    }

    // =========================================================================
    // GAME INITIALIZATION
    // =========================================================================

    /**
     * Allocates the board arrays, computes the layout and creates the floating
     * score text.
     *
     * @param bx board area X
     * @param by board area Y
     * @param sw board area width
     * @param sh board area height
     */
    public static void initGame(int bx, int by, int sw, int sh) throws Exception {
        boardX       = bx;
        boardY       = by;
        screenWidth  = sw;
        screenHeight = sh;

        // All board arrays are fixed at 6x6. cellPos holds x,y pairs per row, and labelPos and
        // arrowPos hold x,y per column or row, so later loops index 2n and 2n+1.
        board           = new int[6][6];
        matchMarks      = new int[6][6];
        matchGroups     = new int[6][6];
        rowBuffer       = new int[6];
        fallDirs        = new int[6][6];
        cellPos         = new int[6][12];
        labelPos        = new int[12];
        arrowPos        = new int[12];

        // Play starts in column mode; startLevel does not change the axis, so later sessions keep
        // the last one used.
        moveAxis = 1;

        // The layout must exist before the offsets below, because getBoardWidth reads cellPos.
        layoutBoard();

        // Centre horizontally, bottom-align vertically
        MainCanvas.stateTimer = System.currentTimeMillis();
        // Precedence makes this (boardX + screenWidth - board width) >> 1, so boardX is halved as
        // well. With boardX 0, an area 176 wide and a board 97 wide, offsetX is 39.
        offsetX = boardX + (screenWidth - getBoardWidth()) >> 1;
        // Places the board so the table, drawn at offsetY + 4, ends at the bottom of the area.
        offsetY = boardY + screenHeight
                - tableSprite.getFrameHeight(0) - 4;
        animFrame = 0;

        // state and nextState are both 2, so no leave or enter step runs until startLevel asks for
        // state 13.
        state  = 2;
        nextState = 2;
        TextRenderer.setFontMode(128);

        // The floating score text has no sprite; it is built at x 2, one line height above the top
        // edge, with (2, 2) as its other point and arcSteps as its motion.
        scoreBox = new Button(null,
                                    2,
                                    -TextRenderer.getLineHeight(),
                                    2, 2,
                                    arcSteps, 0);

        MainCanvas.stateTimer = System.currentTimeMillis();
    }

    /** Returns the pixel width of the board. */
    private static int getBoardWidth() {
        // Span from the first column's left edge to the last one's, plus one, plus a 16-pixel
        // cell: 80 - 0 + 1 + 16 = 97.
        return cellPos[0][10] - cellPos[0][0] + 1 + 16;
    }

    // =========================================================================
    // RENDER
    // =========================================================================

    /**
     * Draws the complete game frame for the current state. Any exception
     * during drawing ends the frame silently.
     */
    public static void drawGame(Graphics g) {
        // The whole frame is drawn inside one try block, so an exception skips everything after it
        // in that frame, soft keys included.
        try {

        // ── Background ───────────────────────────────────────────────────────
        int bgTop  = offsetY - 16 - (backgroundSprite == null ? 0 : backgroundSprite.getFrameHeight(0));

        // Fills the dark area above the background strip, whose bottom edge meets the progress bar
        // at offsetY - 16.
        g.setColor(0x00080839);
        g.fillRect(0, 0, MainCanvas.screenWidth, bgTop);

        if (backgroundSprite != null) {
            int cx = 0;
            // Repeats frame 0 of the strip side by side until the screen width is covered.
            while (cx < MainCanvas.screenWidth) {
                backgroundSprite.drawChecked(g, 0, cx, bgTop);
                cx += backgroundSprite.getFrameWidth(0);
            }
        }

        // ── Progress bar ─────────────────────────────────────────────────────
        g.setColor(0);
        g.fillRect(0, offsetY - 16, MainCanvas.screenWidth, 16);

        // Fill ratio: movesMade / levelTarget
        g.setColor(0x003e3377);
        // Bar width is screenWidth * movesMade / levelTarget, multiplied first to keep integer
        // precision: 176 * 10 / 21 gives 83 pixels.
        g.fillRect(0, offsetY - 16, MainCanvas.screenWidth * movesMade / levelTarget, 16);

        if (backgroundSprite != null) {
            int cx = 0;
            while (cx < MainCanvas.screenWidth) {
                // Frame 1 of the strip is laid along offsetY, just under the bar; hudBot below
                // marks where it ends.
                backgroundSprite.drawChecked(g, 1, cx, offsetY);
                cx += backgroundSprite.getFrameWidth(1);
            }
        }

        int hudBot = offsetY + (backgroundSprite == null ? 0 : backgroundSprite.getFrameHeight(1));

        // Fills everything from the bottom of that strip to the screen bottom.
        g.setColor(0x003e3377);
        g.fillRect(0, hudBot, MainCanvas.screenWidth,
                   MainCanvas.screenHeight - hudBot);

        HudPanel.draw(g, 0, offsetY - 16);

        // Score display
        TextRenderer.setFontMode(128);
        TextRenderer.setColors(0x00ffffff, 0);
        g.setColor(0x00ffffff);
        TextRenderer.drawText(g,
            screenWidth - 1, 1,
            "$" + score, 24);

        // The table is centred on the board-area width and drawn 4 pixels below the board origin.
        tableSprite.drawChecked(g, 0,
                   screenWidth - tableSprite.getFrameWidth(0) >> 1, offsetY + 4);

        // The result panel covers the whole screen, so in state 8 the board, marker and tiles are
        // not drawn.
        if (state != 8) {

            // ── Selection marker ─────────────────────────────────────────────
            if (state != 12 && state != 11 && state != 13) {
                // Column mode draws the column marker at selCol's position; row mode draws the row
                // marker beside selRow.
                if (moveAxis == 1) {
                    drawLeftPanel(g, labelPos[selCol << 1] + offsetX, labelPos[(selCol << 1) + 1] + offsetY);
                } else if (moveAxis == 0) {
                    drawDivider(g, arrowPos[selRow << 1] + offsetX, arrowPos[(selRow << 1) + 1] + offsetY);
                }
            }

            // ── Board cells ──────────────────────────────────────────────────
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    int colX = cellPos[r][c << 1] + offsetX;
                    int colY = cellPos[r][(c << 1) + 1] + offsetY;

                    // Empty cells are skipped. This also hides matched cells, which the scan sets
                    // to -1 while states 3 and 4 draw them from matchMarks.
                    if (board[r][c] < 0) continue;

                    // Sprite 12 is drawn only over a base colour that carries the 0x100000 bit; a
                    // special type with that bit gets no overlay.
                    boolean isClock = (board[r][c] & 0x100000) != 0
                                      && !isSpecialTile(board[r][c]);

                    // States 1 and 6 move the selected line along stepPath, and states 2 and 3
                    // move refilling cells along the fill paths. States 12 and 11 move the
                    // dropping row; every other state draws tiles at rest with the hint shake.
                    if (state != 1 && state != 6) {
                        if (state != 3 && state != 2) {
                            if (state == 12) {
                                // level-start drop: rows above topPos are not drawn yet
                                if (r > topPos) {
                                    tileSprites[tileType(board[r][c])].drawChecked(g, c, colX, colY);
                                } else if (r == topPos) {
                                    tileSprites[tileType(board[r][c])].drawChecked(g, c,
                                        colX, colY + topSprite.y);
                                }
                            } else if (state == 11) {
                                // level-end drop: rows below bottomPos are gone
                                if (r < bottomPos) {
                                    tileSprites[tileType(board[r][c])].drawChecked(g, c, colX, colY);
                                    if (isClock)
                                        tileSprites[12].drawChecked(g, c, colX, colY);
                                } else if (r == bottomPos) {
                                    tileSprites[tileType(board[r][c])].drawChecked(g, c,
                                        colX, colY + bottomSprite.y);
                                    if (isClock)
                                        tileSprites[12].drawChecked(g, c,
                                            colX, colY + bottomSprite.y);
                                }
                            } else {
                                // hint shake on the row / column holding a move
                                if (c == rightFallCol) {
                                    colY += shakeOffset;
                                }
                                if (r == leftFallRow) {
                                    colX += shakeOffset;
                                }
                                tileSprites[tileType(board[r][c])].drawChecked(g, c, colX, colY);
                                if (isClock)
                                    tileSprites[12].drawChecked(g, c, colX, colY);
                            }
                        } else {
                            // fallDirs comes from markGaps: 0 draws the cell at rest, while 1 and
                            // 2 shift it by the matching fill path at animFrame, so only cells
                            // that the next refill pass moves are animated.
                            switch (fallDirs[r][c]) {
                            case 0: {
                                tileSprites[tileType(board[r][c])].drawChecked(g, c, colX, colY);
                                if (isClock)
                                    tileSprites[12].drawChecked(g, c, colX, colY);
                                break;
                            }
                            case 1: {
                                int dx = colX + fillFromRightPath[animFrame << 1];
                                int dy = colY + fillFromRightPath[(animFrame << 1) + 1];
                                tileSprites[tileType(board[r][c])].drawChecked(g, c, dx, dy);
                                if (isClock)
                                    tileSprites[12].drawChecked(g, c, dx, dy);
                                break;
                            }
                            case 2: {
                                int dx = colX + fillFromLeftPath[animFrame << 1];
                                int dy = colY + fillFromLeftPath[(animFrame << 1) + 1];
                                tileSprites[tileType(board[r][c])].drawChecked(g, c, dx, dy);
                                if (isClock)
                                    tileSprites[12].drawChecked(g, c, dx, dy);
                                break;
                            }
                            default:
                                break;
                            }
                        }
                    } else if (moveAxis == 0 && r == selRow) {
                        // Only the selected row or column is shifted along stepPath; every other
                        // cell stays at rest.
                        int dx = colX + stepPath[animFrame << 1];
                        int dy = colY + stepPath[(animFrame << 1) + 1];
                        tileSprites[tileType(board[r][c])].drawChecked(g, c, dx, dy);
                        if (isClock)
                            tileSprites[12].drawChecked(g, c, dx, dy);
                    } else if (moveAxis == 1 && c == selCol) {
                        int dx = colX + stepPath[animFrame << 1];
                        int dy = colY + stepPath[(animFrame << 1) + 1];
                        tileSprites[tileType(board[r][c])].drawChecked(g, c, dx, dy);
                        if (isClock)
                            tileSprites[12].drawChecked(g, c, dx, dy);
                    } else {
                        tileSprites[tileType(board[r][c])].drawChecked(g, c, colX, colY);
                        if (isClock)
                            tileSprites[12].drawChecked(g, c, colX, colY);
                    }
                }
            }

            // ── Matched tiles ────────────────────────────────────────────────
            switch (state) {

            // State 3 lifts each matched tile from 16 to 32 pixels above its cell over four steps.
            // idleTicks is clamped at 4, so at step 2 the tile is cellY - 16 - 8 = 24 pixels up.
            case 3: {
                // Matched tiles rise out of the board
                for (int r = 0; r < 6; r++) {
                    for (int c = 0; c < 6; c++) {
                        if (matchMarks[r][c] < 0) continue;

                        boolean isClock = (matchMarks[r][c] & 0x100000) != 0
                                          && !isSpecialTile(matchMarks[r][c]);

                        int cellX = cellPos[r][c << 1] + offsetX;
                        int cellY = cellPos[r][(c << 1) + 1] + offsetY;
                        int progressPct = idleTicks > 4 ? 4 : idleTicks;

                        int sy = cellY - 16 - 16 * progressPct / 4;
                        tileSprites[tileType(matchMarks[r][c])].drawChecked(g, c, cellX, sy);
                        if (isClock)
                            tileSprites[12].drawChecked(g, c, cellX, sy);
                    }
                }
                break;
            }

            case 4: {
                TextRenderer.setFontMode(128);
                TextRenderer.setColors(0x00ffffff, 0);
                g.setColor(0x00ffffff);

                // The label shows only while scoreBox is moving. Bit 0x40000 (a type-11 tile in
                // the group) replaces it with string 50; otherwise it reads string 39 + type, so a
                // type-2 group shows string 41 and the value.
                if (!scoreBox.finished) {
                    if ((resultFlags & 0x40000) != 0) {
                        TextRenderer.drawText(g, scoreBox.x, scoreBox.y,
                            StringTable.text(50), 20);
                    } else {
                        // Score label with tile name
                        String line = StringTable.text(
                            39 + tileType(resultFlags))
                            + " $" + roundScore;
                        TextRenderer.drawText(g,
                            scoreBox.x, scoreBox.y, line, 20);
                    }
                }

                // Tiles of groups not yet collected stay 32 pixels above their cells, where their
                // flying sprites will start.
                for (int r = 0; r < 6; r++) {
                    for (int c = 0; c < 6; c++) {
                        if (matchMarks[r][c] < 0) continue;

                        boolean isClock = (matchMarks[r][c] & 0x100000) != 0
                                          && !isSpecialTile(matchMarks[r][c]);

                        int cellX = cellPos[r][c << 1] + offsetX;
                        int cellY = cellPos[r][(c << 1) + 1] + offsetY;
                        int lifted = cellY - 32;

                        tileSprites[tileType(matchMarks[r][c])].drawChecked(g, c, cellX, lifted);
                        if (isClock)
                            tileSprites[12].drawChecked(g, c, cellX, lifted);
                    }
                }

                // comboFrame was chosen by the scan from the number of groups.
                selector.draw(g, comboFrame);

                // The first 11 flying tiles are drawn in slotOrder, so index 0 is drawn first and
                // lies under the others. Any further tiles are drawn afterwards in list order.
                for (int i = 0; i < slotOrder.length; i++) {
                    short idx = slotOrder[i];
                    if (idx < placedTiles.size()) {
                        Button tile = (Button) placedTiles.elementAt(idx);
                        tile.draw(g, 2);
                        if ((tile.flags & 0x100000) != 0) {
                            tileSprites[12].drawChecked(g, 2, tile.x, tile.y);
                        }
                    }
                }
                for (int i = slotOrder.length; i < placedTiles.size(); i++) {
                    Button tile = (Button) placedTiles.elementAt(i);
                    tile.draw(g, 2);
                    if ((tile.flags & 0x100000) != 0) {
                        tileSprites[12].drawChecked(g, 2, tile.x, tile.y);
                    }
                }
                break;
            }

            default:
                break;
            }
        }

        // ── Sliding labels ───────────────────────────────────────────────────
        if (!okButton.finished) {
            TextRenderer.setFontMode(128);
            int lh  = TextRenderer.getLineHeight();
            String s = StringTable.text(125);
            g.setColor(0x004064e6);
            // Pill-shaped rounded rectangle
            g.fillRoundRect(okButton.x - lh / 2,
                            okButton.y,
                            TextRenderer.stringWidth(s) + lh,
                            TextRenderer.getLineHeight(),
                            lh, lh);
            g.setColor(0x00ffffff);
            TextRenderer.drawText(g, okButton.x,
                                  okButton.y + 0, s, 20);
        }

        // The same pill style for the other label, with string 124.
        if (!backButton.finished) {
            TextRenderer.setFontMode(128);
            int lh  = TextRenderer.getLineHeight();
            String s = StringTable.text(124);
            g.setColor(0x004064e6);
            g.fillRoundRect(backButton.x - lh / 2,
                            backButton.y,
                            TextRenderer.stringWidth(s) + lh,
                            TextRenderer.getLineHeight(),
                            lh, lh);
            g.setColor(0x00ffffff);
            TextRenderer.drawText(g, backButton.x,
                                  backButton.y + 0, s, 20);
        }

        // ── Result and message panels ────────────────────────────────────────
        if (state == 8) {
            // With demoMode above 0 the result view is switched to kind 2 on every frame,
            // whatever kind was set before.
            if (demoMode > 0) {
                subState = 2;
                setNextState(8);
            }
            // The session records are always passed in; drawResultScreen shows them only when
            // demoMode is 0.
            drawResultScreen(g, subState, level,
                             maxMatches, maxStreak, maxCombo, score);
        } else if (state != 13 && state == 10) {
            // The message panel is drawn only in state 10, over the board.
            drawMessage(g);
        }

        // ── Soft keys ────────────────────────────────────────────────────────
        int skw = GameBoard.softKeys.getFrameWidth(0);
        int skh = GameBoard.softKeys.getFrameHeight(0);

        if (GameCanvas2.softkeysReversed) {
            // The left soft key is hidden only on a kind-2 result of a session with demoMode
            // above 0. GameCanvas2.softkeysReversed swaps the corners.
            if ((subState != 2 && demoMode > 0)
                || demoMode == 0) {
                GameBoard.softKeys.drawChecked(g, 0,
                    MainCanvas.screenWidth - skw - 1,
                    MainCanvas.screenHeight - skh - 1);
            }
        } else {
            if ((subState != 2 && demoMode > 0)
                || demoMode == 0) {
                GameBoard.softKeys.drawChecked(g, 0,
                    0,
                    MainCanvas.screenHeight - skh - 1);
            }
        }

        // Frame 1 is hidden while MainCanvas is in state 7 and on result kinds 2 and 3. Those are
        // the same result kinds for which updateGame blocks leaving with key mask 64.
        if (MainCanvas.state != 7
            && (state != 8 || (state == 8
                && subState != 2 && subState != 3))) {
            if (GameCanvas2.softkeysReversed) {
                GameBoard.softKeys.drawChecked(g, 1,
                    0, MainCanvas.screenHeight - skh - 1);
            } else {
                GameBoard.softKeys.drawChecked(g, 1,
                    MainCanvas.screenWidth - skw - 1,
                    MainCanvas.screenHeight - skh - 1);
            }
        }

        } catch (Exception e) {
        }
    }

    // =========================================================================
    // MAIN UPDATE TICK
    // =========================================================================

    /**
     * Runs one tick of the board state machine: 0 = waiting for input,
     * 1 = sliding, 2 = match scan, 3 = refill, 4 = collecting matched tiles,
     * 6 = sliding back an unmatched move, 8 = result screen, 10 = message,
     * 11 = level-end drop, 12 = level-start drop, 13 = preparing.
     */
    public static void updateGame() {

        // Leave the game
        if (KeyInput.pressed(64)
            && (state != 8 || (state == 8
                && subState != 2 && subState != 3))) {
            // Records that changed are saved and the slot is stored before MainCanvas moves to
            // state 3. On result kinds 2 and 3 this path is blocked, because those screens handle
            // their own keys.
            if (Progress.isDirty()) Progress.save();
            Progress.store(saveSlot);
            MainCanvas.setNextState(3);
            return;
        }

        // Finish the level at once
        if (cheatEnabled && KeyInput.pressed(16384)) {
            // slotData layout: [0] is set to 1, [1] to the next level number and [2] to the score,
            // as on a normal completion.
            Progress.slotData[saveSlot][0] = 1;
            Progress.slotData[saveSlot][1] = level + 1;
            Progress.slotData[saveSlot][2] = score;

            if (saveSlot == 1) {
                // Reaching a milestone also unlocks all earlier ones (cases fall through)
                switch (level) {
                case 3:
                    Progress.records[4] = Progress.records[4] | 1;
                    break;
                case 24:
                    Progress.records[4] = Progress.records[4] | 0x80;
                case 21:
                    Progress.records[4] = Progress.records[4] | 0x40;
                case 18:
                    Progress.records[4] = Progress.records[4] | 0x20;
                case 15:
                    Progress.records[4] = Progress.records[4] | 0x10;
                case 12:
                    Progress.records[4] = Progress.records[4] | 8;
                case 9:
                    Progress.records[4] = Progress.records[4] | 4;
                case 6:
                    Progress.records[4] = Progress.records[4] | 2;
                    Progress.records[4] = Progress.records[4] | 1;
                    break;
                default:
                    break;
                }
            }

            // Goes straight to result kind 1, skipping the level-end drop.
            if (Progress.isDirty()) Progress.save();
            Progress.store(saveSlot);
            subState = 1;
            setNextState(8);
            return;
        }

        // The leave step of the old state runs before state changes and the enter step after, so
        // a state set by setNextState only takes effect on the next update.
        if (state != nextState) {

            // --- Leave old state ---
            switch (state) {
            // Leaving input stops the hint shake, so tiles are not drawn offset during the
            // animations that follow.
            case 0: {
                shakeOffset = 0;
                break;
            }
            // Leaving the scan resets idleTicks, which state 3 counts up to lift the matched
            // tiles.
            case 2: {
                idleTicks = 0;
                break;
            }
            // Leaving the result screen, a message or the level-start drop restarts the 20 s
            // hint-shake timer, so that time does not count as idle play.
            case 8: {
                shakeOffset = 0;
                lastMatchTime = MainCanvas.lastTickTime;
                break;
            }
            case 10: {
                // A queued message is removed only when it is dismissed, because drawMessage and
                // layoutMessage read element 0 until then.
                if ((messageId & 0x10000) != 0) {
                    messages.removeElementAt(0);
                }
                messageLines = null;
                MusicPlayer.releasePlayer();
                HudPanel.setPaused(false);
                lastMatchTime = MainCanvas.lastTickTime;
                break;
            }
            case 12: {
                lastMatchTime = MainCanvas.lastTickTime;
                break;
            }
            default:
                break;
            }

            state = nextState;

            // --- Enter new state ---
            switch (state) {
            // Entering input allows a slide-back again and clears the recorded shift, so the next
            // move can be undone if it gives no match; the idle and axis timers restart.
            case 0: {
                canRevert = true;
                lastAxisSwitchTime = MainCanvas.lastTickTime;
                lastInputTime = MainCanvas.lastTickTime;
                shiftX = 0;
                shiftY = 0;
                break;
            }
            // The slide starts at frame 0 and is paced from this tick.
            case 1: {
                animFrame = 0;
                stepTime = MainCanvas.lastTickTime;
                break;
            }
            // Refilling turns off the slide-back: once tiles have been cleared, the board is no
            // longer the rotated original.
            case 3: {
                canRevert = false;
                animFrame = 0;
                stepTime = MainCanvas.lastTickTime;
                break;
            }
            // Collection starts: the first group is taken out at once and its tiles begin flying
            // to the selector.
            case 4: {
                scoreBox.restart();
                selector.restart();
                collectMatches();
                stepTime = MainCanvas.lastTickTime;
                break;
            }
            // The path follows the sign of the recorded shift: a positive or negative shiftX picks
            // one of the column paths, a positive shiftY the down path, and the last branch covers
            // a negative shiftY.
            case 6: {
                settleDelay = 50L;
                if (shiftX > 0) {
                    stepPath = arcOffsetsRight;
                } else if (shiftX < 0) {
                    stepPath = arcOffsetsLeft;
                } else if (shiftY > 0) {
                    stepPath = arcOffsetsDown;
                } else {
                    stepPath = arcOffsetsUp;
                }
                animFrame = 0;
                stepTime = MainCanvas.lastTickTime;
                break;
            }
            // The result screen hides both labels, pauses HudPanel and restarts idleTicks, which
            // animates the score text.
            case 8: {
                okButton.finish();
                backButton.finish();
                HudPanel.setPaused(true);
                idleTicks = 0;
                stepTime = MainCanvas.lastTickTime;
                break;
            }
            case 10: {
                MusicPlayer.queue(4, false, true);
                break;
            }
            // The drop starts one past the last row; stepTime 0 lets the first step run on the
            // next call.
            case 11: {
                okButton.finish();
                backButton.finish();
                bottomPos = 6;
                stepTime = 0L;
                break;
            }
            // Each level-start drop generates a fresh board before any row is shown.
            case 12: {
                fillBoard();
                okButton.finish();
                backButton.finish();
                topPos = 6;
                stepTime = 0L;
                break;
            }
            // Preparing empties the board, so nothing is drawn until state 12 fills it.
            case 13: {
                resetMatchArrays();
                HudPanel.setPaused(true);
                stepTime = 0L;
                idleTicks = 0;
                break;
            }
            default:
                break;
            }
        }

        // ── Per-state update ─────────────────────────────────────────────────
        if (state == 13) {
            // Since isReady returns true, preparing lasts a single step of just over 50 ms before
            // the level-start drop.
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                if (isReady()) {
                    setNextState(12);
                }
                stepTime = MainCanvas.lastTickTime;
            }

        } else if (state == 12) {
            // Key mask 4144 skips the drop: every row shows at once. The first-play message opens
            // if bit 1 of records[5] is still clear; otherwise play goes to the scan.
            if (KeyInput.pressed(4144)) {
                if (topSprite != null) topSprite.finish();
                topPos = 0;
                HudPanel.setPaused(false);
                if ((Progress.records[5] & 1) == 0) {
                    Progress.records[5] |= 1;
                    Progress.save();
                    openMessage(57);
                } else {
                    setNextState(2);
                }
            } else {
                HudPanel.setPaused(true);
                // The helper is created on first use, with its range set from the bottom row's
                // position, and is finished at once so that the first step sets it up for row 5.
                if (topSprite == null) {
                    int entryY = cellPos[5][1] + offsetY + 16;
                    topSprite = new Button(null,
                                                 0, -entryY, 0, 0,
                                                 7, 0);
                    topSprite.finish();
                }

                // Steps run at most every 50 ms. Returning here also skips HudPanel.updateAll and
                // the time-over check for this call.
                if (MainCanvas.lastTickTime - stepTime < 50L) return;

                stepTime = MainCanvas.lastTickTime;

                // Each time the helper's tick reports true, topPos moves up one row and the range
                // is reset from that row's y plus 16, so the next row starts dropping.
                if (topSprite.tick() && topPos > 0) {
                    topPos--;
                    int nextY = cellPos[topPos][1] + offsetY + 16;
                    topSprite.setRange(0, -nextY, 0, 0);
                }

                // The drop ends once row 0 has landed; the same first-play check as the skip path
                // follows.
                if (topPos == 0 && topSprite.finished) {
                    HudPanel.setPaused(false);
                    if ((Progress.records[5] & 1) == 0) {
                        Progress.records[5] |= 1;
                        Progress.save();
                        openMessage(57);
                    } else {
                        setNextState(2);
                    }
                }
            }

        } else if (state == 11) {
            // Skipping the level-end drop empties the board and goes straight to result kind 1.
            if (KeyInput.pressed(4144)) {
                if (bottomSprite != null) bottomSprite.finish();
                bottomPos = 0;
                resetMatchArrays();
                subState = 1;
                setNextState(8);
            } else {
                HudPanel.setPaused(true);
                // The helper's range runs from 0 to the distance between a row and the screen
                // bottom, so the dropping row falls off the screen.
                if (bottomSprite == null) {
                    int entryY = cellPos[5][1] + offsetY;
                    bottomSprite = new Button(null,
                                                0, 0, 0, MainCanvas.screenHeight - entryY,
                                                7, 0);
                    bottomSprite.finish();
                }

                if (MainCanvas.lastTickTime - stepTime < 50L) return;

                stepTime = MainCanvas.lastTickTime;

                // Each landing moves bottomPos up one row, so the rows leave from the bottom up.
                if (bottomSprite.tick() && bottomPos > 0) {
                    bottomPos--;
                    int nextY = cellPos[bottomPos][1] + offsetY;
                    bottomSprite.setRange(0, 0, 0, MainCanvas.screenHeight - nextY);
                }

                if (bottomPos == 0 && bottomSprite.finished) {
                    resetMatchArrays();
                    subState = 1;
                    setNextState(8);
                }
            }

        } else if (state == 0) {

            // ── Level complete ───────────────────────────────────────────────
            if (movesMade >= levelTarget) {
                // Music track 1 plays, and the slot is marked to resume at the next level with the
                // current score.
                MusicPlayer.queue(1, false, true);

                Progress.slotData[saveSlot][0] = 1;
                Progress.slotData[saveSlot][1] = level + 1;
                Progress.slotData[saveSlot][2] = score;

                setNextState(11);

                // In save slot 1, each milestone level (3, 6, ... 24) sets its own bit of
                // records[4]. The award text is queued only when Progress.award(4) returns true.
                if (saveSlot == 1) {
                    switch (level) {
                    case 3:
                        Progress.records[4] |= 1;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(81) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 6:
                        Progress.records[4] |= 2;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(82) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 9:
                        Progress.records[4] |= 4;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(83) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 12:
                        Progress.records[4] |= 8;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(84) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 15:
                        Progress.records[4] |= 0x10;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(85) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 18:
                        Progress.records[4] |= 0x20;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(86) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 21:
                        Progress.records[4] |= 0x40;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(87) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    case 24:
                        Progress.records[4] |= 0x80;
                        if (Progress.award(4)) {
                            addMessage(StringTable.text(101) + "\n"
                                + StringTable.text(88) + "\n"
                                + StringTable.text(102));
                        }
                        break;
                    default:
                        break;
                    }
                }

                // The slot is saved before the level-end drop starts; the return skips hints and
                // input for this call.
                if (Progress.isDirty()) Progress.save();
                Progress.store(saveSlot);
                return;
            }

            // ── One-time hints after long idle periods ───────────────────────
            if ((Progress.records[5] & 4) == 0
                && MainCanvas.lastTickTime - lastAxisSwitchTime > 60000L) {
                Progress.records[5] |= 4;
                Progress.save();
                openMessage(59);
                return;
            }
            if ((Progress.records[5] & 0x20) == 0
                && MainCanvas.lastTickTime - lastInputTime > 20000L) {
                Progress.records[5] |= 0x20;
                Progress.save();
                openMessage(62);
                return;
            }

            // The labels keep moving while the game waits for input.
            okButton.tick();
            backButton.tick();

            // ── Hint shake after 20 s without a match ────────────────────────
            if (MainCanvas.lastTickTime - lastMatchTime > 20000L
                && (leftFallRow != -1 || rightFallCol != -1)) {
                shakeOffset = shakeOffset > 0 ? -1 : 1;
            } else {
                shakeOffset = 0;
            }

            // ── Input ────────────────────────────────────────────────────────
            switch (moveAxis) {
            // Row mode: masks 32776 and 516 move the row selection with wrap-around, 8194 and 2049
            // start a slide along the matching row path, and 4144 switches to column mode.
            case 0: {
                if (KeyInput.pressed(32776)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    selRow++;
                    selRow %= 6;
                } else if (KeyInput.pressed(516)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    // Decrement, then wrap: from row 0 it becomes -1 and is replaced by 5.
                    selRow    = --selRow < 0 ? 5 : selRow;
                } else if (KeyInput.pressed(8194)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    stepPath  = rowRightPath;
                    // Written directly to nextState; the slide starts on the next call, just as
                    // with setNextState.
                    nextState    = 1;
                } else if (KeyInput.pressed(2049)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    stepPath  = rowLeftPath;
                    nextState    = 1;
                } else if (KeyInput.pressed(4144)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    moveAxis   = 1;
                    lastAxisSwitchTime = MainCanvas.lastTickTime;
                    // The first switch to column mode explains it once per save.
                    if ((Progress.records[5] & 8) == 0) {
                        Progress.records[5] |= 8;
                        Progress.save();
                        openMessage(60);
                    }
                }
                break;
            }
            case 1: {
                // Column mode mirrors row mode: 8194 and 2049 move the column selection with
                // wrap-around, 516 and 32776 slide the column up or down, and 4144 goes back to
                // rows.
                if (KeyInput.pressed(8194)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    selCol++;
                    selCol %= 6;
                } else if (KeyInput.pressed(2049)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    selCol    = --selCol < 0 ? 5 : selCol;
                } else if (KeyInput.pressed(516)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    stepPath  = columnUpPath;
                    nextState    = 1;
                } else if (KeyInput.pressed(32776)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    stepPath  = columnDownPath;
                    nextState    = 1;
                } else if (KeyInput.pressed(4144)) {
                    lastInputTime = MainCanvas.lastTickTime;
                    moveAxis      = 0;
                    lastAxisSwitchTime = MainCanvas.lastTickTime;
                    if ((Progress.records[5] & 0x10) == 0) {
                        Progress.records[5] |= 0x10;
                        Progress.save();
                        openMessage(61);
                    }
                }
                break;
            }
            default:
                break;
            }

        } else if (state == 8) {
            // ── Result screen ────────────────────────────────────────────────
            if (demoMode == 2) {
                // In a demoMode-2 session only this key acts on the result screen, and only for
                // kind 2.
                if (KeyInput.pressed(64)) {
                    switch (subState) {
                    case 2: {
                        MainCanvas.gameInProgress = false;
                        MainCanvas.setNextState(3);
                        break;
                    }
                    default:
                        break;
                    }
                }
            } else {
                // Outside a demoMode-2 session, mask 4144 acts on the result: kind 1 moves to the
                // next level, and kinds 2 and 3 end the game and return MainCanvas to state 3.
                if (KeyInput.pressed(4144)) {
                    switch (subState) {
                    case 1: {
                        nextLevel();
                        break;
                    }
                    case 2:
                    case 3: {
                        MainCanvas.gameInProgress = false;
                        MainCanvas.setNextState(3);
                        break;
                    }
                    default:
                        break;
                    }
                }
            }

            // In a demoMode-2 session, mask 32 opens demoUrl; any exception from the call is
            // ignored.
            if (demoMode == 2 && KeyInput.pressed(32)) {
                try {
                    Sushi.launchUrl(demoUrl);
                } catch (Exception e) {
                }
            }

            // stepTime is not renewed here, so once 50 ms have passed since the result screen
            // opened, idleTicks grows on every call.
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                idleTicks++;
            }

        } else if (state == 10) {
            // ── Message ──────────────────────────────────────────────────────
            if (MainCanvas.lastTickTime - stepTime > 500L) {
                if (KeyInput.pressed(4144)) {
                    if ((messageId & 0x10000) != 0) {
                        setNextState(2);
                    } else {
                        switch (messageId) {
                        case 57:
                            openMessage(58);
                            break;
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                            setNextState(2);
                            break;
                        case 64:
                        case 65:
                            setNextState(4);
                            break;
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                            setNextState(2);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                idleTicks++;
            }

        } else if (state == 6) {

            // Frames advance at settleDelay, which entering state 6 sets to 50 ms. Each frame also
            // ticks the labels and lets shiftPieces advance the reverse slide.
            if (MainCanvas.lastTickTime - stepTime > settleDelay) {
                settleDelay = 50L;
                animFrame++;
                stepTime = MainCanvas.lastTickTime;
                okButton.tick();
                backButton.tick();
                shiftPieces();
            }

        } else if (state == 1) {

            // Slide timing: frames 1 to 5 play the first part and the board is rotated at frame 3.
            // The frames from 6 to the end of the path allow chaining, and reaching the end hands
            // over to the scan.
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                animFrame++;
                okButton.tick();
                backButton.tick();

                stepTime = MainCanvas.lastTickTime;

                if (animFrame < 6) {
                    if (animFrame == 3) {
                        // Mid-slide: apply the shift to the board
                        if (moveAxis == 0) {
                            // The shift records the net movement of one line only: moving a row
                            // clears the column shift and the other way round. It wraps into
                            // -3..3, so four left moves count as two right (-4 + 6 = 2), and the
                            // slide-back then needs just two rotations.
                            shiftX = 0;

                            if (stepPath == rowLeftPath) {
                                rotateRowLeft(selRow);
                                shiftY--;
                                if (shiftY < -3) shiftY += 6;
                            } else if (stepPath == rowRightPath) {
                                rotateRowRight(selRow);
                                shiftY++;
                                if (shiftY > 3) shiftY -= 6;
                            }

                        } else if (moveAxis == 1) {
                            shiftY = 0;

                            if (stepPath == columnUpPath) {
                                rotateColumnUp(selCol);
                                shiftX++;
                                if (shiftX > 3) shiftX -= 6;
                            } else if (stepPath == columnDownPath) {
                                rotateColumnDown(selCol);
                                shiftX--;
                                if (shiftX < -3) shiftX += 6;
                            }
                        }
                    }

                } else if (animFrame > 5
                            && animFrame < (stepPath.length >> 1)) {

                    // A held direction key starts the next slide at once
                    if (KeyInput.isHeld(8194) && moveAxis == 0) {
                        // Frame 1 restarts the new path just after its first frame, and the
                        // rotation at frame 3 runs again for each chained slide.
                        animFrame = 1;
                        stepPath = rowRightPath;
                    } else if (KeyInput.isHeld(2049) && moveAxis == 0) {
                        animFrame = 1;
                        stepPath = rowLeftPath;
                    } else if (KeyInput.isHeld(516) && moveAxis == 1) {
                        animFrame = 1;
                        stepPath = columnUpPath;
                    } else if (KeyInput.isHeld(32776) && moveAxis == 1) {
                        animFrame = 1;
                        stepPath = columnDownPath;
                    }

                } else {
                    // Steps back onto the last x,y pair of the path before the scan takes over.
                    animFrame--;
                    setNextState(2);
                }
            }

        } else if (state == 3) {

            // Refill: each 50 ms step advances the fill path, and three frames before its end
            // slideRowsAnimated moves every gap one cell. At the end, markGaps decides whether
            // another pass is needed (animFrame back to 0) or the refill is done.
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                animFrame++;
                okButton.tick();
                backButton.tick();
                idleTicks++;
                stepTime = MainCanvas.lastTickTime;

                if (animFrame < (fillFromRightPath.length >> 1)) {
                    if (animFrame == (fillFromRightPath.length >> 1) - 3) {
                        slideRowsAnimated();
                    }
                } else if (markGaps()) {
                    animFrame = 0;
                } else {
                    animFrame = 0;
                    // Before collection, the cascade and chain hints each open once when
                    // cascadeLevel is exactly 3 or chainCount exactly 5. Their messages, 64 and
                    // 65, lead on to state 4 when dismissed.
                    if ((Progress.records[5] & 0x80) == 0
                        && cascadeLevel == 3) {
                        Progress.records[5] |= 0x80;
                        Progress.save();
                        openMessage(64);
                    } else if ((Progress.records[5] & 0x100) == 0
                                && chainCount == 5) {
                        Progress.records[5] |= 0x100;
                        Progress.save();
                        openMessage(65);
                    } else {
                        setNextState(4);
                    }
                }
            }

        } else if (state == 2) {

            // ── Queued messages first ────────────────────────────────────────
            if (!messages.isEmpty()) {
                openMessage(65536);
                return;
            }

            // ── Explain each special tile once ────────────────────────────────
            if (bonusAwarded
                && (Progress.records[5] & 0x200) == 0) {
                Progress.records[5] |= 0x200;
                Progress.save();
                openMessage(66);
                return;
            }
            if (specialAwarded
                && (Progress.records[5] & 0x800) == 0) {
                Progress.records[5] |= 0x800;
                Progress.save();
                openMessage(68);
                return;
            }
            if (wildAwarded
                && (Progress.records[5] & 0x1000) == 0) {
                Progress.records[5] |= 0x1000;
                Progress.save();
                openMessage(69);
                return;
            }
            if (freezeAwarded
                && (Progress.records[5] & 0x400) == 0) {
                Progress.records[5] |= 0x400;
                Progress.save();
                openMessage(67);
                return;
            }

            okButton.tick();
            backButton.tick();

            boolean hasMatch = false;

            // Marks and group ids are rebuilt from scratch on every scan.
            for (int r = 0; r < matchMarks.length; r++) {
                for (int c = 0; c < matchMarks[r].length; c++) {
                    matchMarks[r][c]  = -1;
                    matchGroups[r][c] = Integer.MAX_VALUE;
                }
            }

            // Group ids are given out in order of discovery. A run that touches an already grouped
            // cell takes the lowest id among its cells instead of a new one, so crossing row and
            // column runs form one group.
            int nextGroup = 0;

            // ── 1. Horizontal sweep ──────────────────────────────────────────
            for (int r = 0; r < 6; r++) {
                int     runType  = -1;
                int     match  = 0;
                int     runStart = 0;
                int     firstWild = -1;
                int     lastSolidIdx    = 0;

                int c = 0;
                while (c < 6) {
                    if (runType == -1) {
                        // While no type is fixed yet, a special tile extends the run, and the
                        // position of the first one is remembered.
                        if (isSpecialTile(tileType(board[r][c]))) {
                            match++;
                            if (firstWild == -1) firstWild = c;
                        } else if (board[r][c] == -1) {
                            match    = 0;
                            runStart = c + 1;
                            firstWild = -1;
                        } else {
                            runType    = tileType(board[r][c]);
                            match++;
                            lastSolidIdx = c;
                        }
                    } else if (isSpecialTile(tileType(board[r][c]))) {
                        match++;
                        if (firstWild == -1) firstWild = c;
                    } else if (runType == tileType(board[r][c])) {
                        match++;
                        lastSolidIdx = c;
                    } else {
                        // ── Flush the previous run ───────────────────────────
                        if (match >= 3) {
                            int rowMin = Integer.MAX_VALUE;
                            for (int cc = runStart; cc < runStart + match; cc++) {
                                matchMarks[r][cc] = runType;
                                rowMin = Math.min(matchGroups[r][cc], rowMin);
                            }
                            if (rowMin < Integer.MAX_VALUE) {
                                for (int cc = runStart; cc < runStart + match; cc++)
                                    matchGroups[r][cc] = rowMin;
                            } else {
                                for (int cc = runStart; cc < runStart + match; cc++)
                                    matchGroups[r][cc] = nextGroup;
                                nextGroup++;
                            }
                            firstWild = -1;
                            hasMatch = true;
                        }
                        // Re-scan from the first special tile after the last solid one
                        if (firstWild != -1 && lastSolidIdx < firstWild) {
                            runStart = firstWild;
                            runType  = -1;
                            match  = 0;
                            c        = firstWild;
                            continue;
                        }
                        // A new run starts at the tile that broke the old one.
                        runType    = tileType(board[r][c]);
                        runStart = c;
                        match    = 1;
                        lastSolidIdx = c;
                    }
                    c++;
                }

                // ── Run reaching the right edge ──────────────────────────────
                if (runType != -1 && match >= 3) {
                    int rowMin = Integer.MAX_VALUE;
                    int cc = runStart;
                    while (cc < runStart + match) {
                        try {
                            matchMarks[r][cc] = runType;
                            rowMin = Math.min(matchGroups[r][cc], rowMin);
                            cc++;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    if (rowMin < Integer.MAX_VALUE) {
                        for (int k2 = runStart; k2 < runStart + match; k2++)
                            matchGroups[r][k2] = rowMin;
                    } else {
                        for (int k2 = runStart; k2 < runStart + match; k2++)
                            matchGroups[r][k2] = nextGroup;
                        nextGroup++;
                    }
                    hasMatch = true;
                }
            }

            // ── 2. Vertical sweep ────────────────────────────────────────────
            for (int c = 0; c < 6; c++) {
                int     runType  = -1;
                int     match  = 0;
                int     runStart = 0;
                int     firstWild = -1;
                int     lastSolidIdx    = 0;

                int r = 0;
                while (r < 6) {
                    if (runType == -1) {
                        if (isSpecialTile(tileType(board[r][c]))) {
                            // A leading special takes its row-sweep mark as the run type; an
                            // unmarked special leaves it at -1, so the run stays untyped.
                            runType = matchMarks[r][c];
                            match++;
                            if (firstWild == -1) firstWild = r;
                        } else if (board[r][c] == -1) {
                            match    = 0;
                            runStart = r + 1;
                            firstWild = -1;
                        } else {
                            runType    = tileType(board[r][c]);
                            match++;
                            lastSolidIdx = r;
                        }
                    } else if (isSpecialTile(tileType(board[r][c]))) {
                        if (runType == matchMarks[r][c]) {
                            match++;
                            lastSolidIdx = r;
                        } else if (matchMarks[r][c] == -1) {
                            match++;
                            if (firstWild == -1) firstWild = r;
                        } else {
                            // A special already claimed by a row run of another type ends this
                            // column run, flushing it if it reached three, and the sweep starts
                            // again untyped.
                            if (match >= 3) {
                                int rowMin = Integer.MAX_VALUE;
                                for (int rr = runStart; rr < runStart + match; rr++) {
                                    matchMarks[rr][c] = runType;
                                    rowMin = Math.min(matchGroups[rr][c], rowMin);
                                }
                                if (rowMin < Integer.MAX_VALUE) {
                                    for (int rr = runStart; rr < runStart + match; rr++)
                                        matchGroups[rr][c] = rowMin;
                                } else {
                                    for (int rr = runStart; rr < runStart + match; rr++)
                                        matchGroups[rr][c] = nextGroup;
                                    nextGroup++;
                                }
                                hasMatch = true;
                            }
                            firstWild = -1;
                            runType = -1;
                            match = 0;
                        }
                    } else if (runType == tileType(board[r][c])) {
                        match++;
                        lastSolidIdx = r;
                    } else {
                        // ── Flush the previous run ───────────────────────────
                        if (match >= 3) {
                            int rowMin = Integer.MAX_VALUE;
                            for (int rr = runStart; rr < runStart + match; rr++) {
                                matchMarks[rr][c] = runType;
                                rowMin = Math.min(matchGroups[rr][c], rowMin);
                            }
                            if (rowMin < Integer.MAX_VALUE) {
                                for (int rr = runStart; rr < runStart + match; rr++)
                                    matchGroups[rr][c] = rowMin;
                            } else {
                                for (int rr = runStart; rr < runStart + match; rr++)
                                    matchGroups[rr][c] = nextGroup;
                                nextGroup++;
                            }
                            firstWild = -1;
                            hasMatch = true;
                        }
                        // The same jump back to the first trailing special as in the row sweep.
                        if (firstWild != -1 && lastSolidIdx < firstWild) {
                            runStart = firstWild;
                            runType  = -1;
                            match  = 0;
                            r        = firstWild;
                            continue;
                        }
                        runType    = tileType(board[r][c]);
                        runStart = r;
                        match    = 1;
                        lastSolidIdx = r;
                    }
                    r++;
                }

                // ── Run reaching the bottom edge ─────────────────────────────
                if (match >= 3) {
                    int rowMin = Integer.MAX_VALUE;
                    int rr = runStart;
                    while (rr < runStart + match) {
                        try {
                            matchMarks[rr][c] = runType;
                            rowMin = Math.min(matchGroups[rr][c], rowMin);
                            rr++;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    if (rowMin < Integer.MAX_VALUE) {
                        for (int k2 = runStart; k2 < runStart + match; k2++)
                            matchGroups[k2][c] = rowMin;
                    } else {
                        for (int k2 = runStart; k2 < runStart + match; k2++)
                            matchGroups[k2][c] = nextGroup;
                        nextGroup++;
                    }
                    hasMatch = true;
                }
            }

            // ── 3. Store the real tile values of marked cells ────────────────
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) {
                    if (matchMarks[r][c] != -1) {
                        matchMarks[r][c] = board[r][c];
                        if (isSpecialTile(matchMarks[r][c])) {
                            matchMarks[r][c] &= 0xffff;
                        }
                    }
                }
            }

            // First match ever: explain it
            if (hasMatch && (Progress.records[5] & 0x40) == 0) {
                Progress.records[5] |= 0x40;
                Progress.save();
                openMessage(63);
                return;
            }

            if (hasMatch) {
                lastMatchTime = MainCanvas.lastTickTime;

                // ── Streak counter ───────────────────────────────────────────
                if (lastHadMatch) {
                    // Matching scans that directly follow a matching scan, as after a refill,
                    // build the streak. A streak above 4 sets record 1, and the award text is
                    // queued when Progress.award(1) returns true.
                    streak++;
                    chainCount = chainCount > 5 ? 5 : chainCount + 1;
                    backButton.restart();
                    if (streak > maxStreak) maxStreak = streak;
                    if (streak > 4) {
                        Progress.records[1] = 1;
                        if (Progress.award(1)) {
                            addMessage(StringTable.text(97));
                            Progress.save();
                        }
                    }
                } else {
                    streak = 0;
                }

                // ── Number of separate match groups ──────────────────────────
                matchesFound = countGroups();
                if (matchesFound > 1) {
                    cascadeLevel = cascadeLevel > 3 ? 3 : cascadeLevel + 1;
                    okButton.restart();
                }

                // Music: track 3 plays for a streak, track 2 for several groups, and track 5 for a
                // single group.
                if (streak > 0) {
                    MusicPlayer.queue(3, false, true);
                } else if (matchesFound > 1) {
                    MusicPlayer.queue(2, false, true);
                } else {
                    MusicPlayer.queue(5, false, true);
                }

                if (matchesFound > 1 && level > 5) {
                    timedTilePending = true;
                }

                // Five or more groups in one scan set record 0 and queue its award.
                if (matchesFound > 4) {
                    Progress.records[0] = 1;
                    if (Progress.award(0)) {
                        addMessage(StringTable.text(95));
                        Progress.save();
                    }
                }

                if (matchesFound > maxCombo) maxCombo = matchesFound;

                // The frame index is groups - 1, capped at the sprite's last frame: 3 groups give
                // frame 2.
                comboFrame = matchesFound - 1;
                if (comboFrame >= selectionSprite.frameCount) {
                    comboFrame = selectionSprite.frameCount - 1;
                }

                // ── Remove matched tiles from the board ──────────────────────
                for (int r = 0; r < 6; r++) {
                    for (int c = 0; c < 6; c++) {
                        if (matchMarks[r][c] != -1) {
                            board[r][c] = -1;
                        }
                    }
                }

                setNextState(3);
                lastHadMatch = true;

            } else {
                // ── No match: slide the move back, end the game or wait ──────
                lastHadMatch = false;

                // With no match, a move made from input that left a net shift is slid back.
                // Otherwise, if no rotation of any line can make a match, the game ends with
                // result kind 3 and slotData[0] set to 0; failing both, play waits for input.
                if (canRevert && (shiftX != 0 || shiftY != 0)) {
                    setNextState(6);
                } else if (!hasPossibleMove()) {
                    Progress.slotData[saveSlot][0] = 0;
                    Progress.store(saveSlot);
                    subState = 3;
                    setNextState(8);
                } else {
                    setNextState(0);
                }
            }

        } else if (state == 4) {

            // Collection: every 50 ms the selector, score text and labels advance. When the
            // selector's tick reports true, the group's count and flags go to HudPanel.serve and
            // the next group is taken, or the scan runs again if none is left.
            if (MainCanvas.lastTickTime - stepTime > 50L) {
                stepTime = MainCanvas.lastTickTime;

                boolean result = selector.tick();
                scoreBox.tick();
                okButton.tick();
                backButton.tick();

                if (result) {
                    HudPanel.serve(matchCount, resultFlags);
                    boolean moreMatches = collectMatches();
                    if (!moreMatches) {
                        setNextState(2);
                    } else {
                        selector.restart();
                    }

                } else {
                    // Tiles that have landed follow the selector
                    for (int i = 0; i < placedTiles.size(); i++) {
                        Button tile = (Button) placedTiles
                            .elementAt(i);
                        tile.tick();
                        // Tiles that have landed, among the first 11, are aimed again at the
                        // selector's current position plus their scatter offset, so they travel
                        // with it.
                        if (tile.finished && i < slotOrder.length) {
                            tile.moveTo(selector.x + scatterOffsets[(i << 1)],
                                       selector.y + scatterOffsets[(i << 1) + 1]);
                        }
                    }

                    // Once the first tile has landed, drop the extras
                    if (((Button) placedTiles.elementAt(0)).finished
                        && placedTiles.size() > slotOrder.length) {
                        placedTiles.setSize(slotOrder.length);
                    }
                }
            }
        }

        // ── Selection may move while tiles refill or are collected ──────────
        if (state == 3 || state == 4) {
            // Only selection moves and axis switches are handled here, not slides, and unlike
            // state 0 they do not restart the idle timers.
            switch (moveAxis) {
            case 0: {
                if (KeyInput.pressed(32776)) {
                    selRow++;
                    selRow %= 6;
                } else if (KeyInput.pressed(516)) {
                    selRow = --selRow < 0 ? 5 : selRow;
                } else if (KeyInput.pressed(4144)) {
                    moveAxis = 1;
                }
                break;
            }
            case 1: {
                if (KeyInput.pressed(8194)) {
                    selCol++;
                    selCol %= 6;
                } else if (KeyInput.pressed(2049)) {
                    selCol = --selCol < 0 ? 5 : selCol;
                } else if (KeyInput.pressed(4144)) {
                    moveAxis = 0;
                }
                break;
            }
            default:
                break;
            }
        }

        // Timed tiles count down once per call in the input, slide and slide-back states only, so
        // refills, collection, messages and results pause them. With bonusValue 180, a timed tile
        // lasts 180 such calls.
        if (state == 0 || state == 1
            || state == 6) {
            tickTimers();
        }

        // ── Time over ────────────────────────────────────────────────────────
        HudPanel.updateAll();
        // HudPanel.updateAll runs on every call that gets this far. When no active trays are left,
        // result kind 2 follows and slotData[0] is set to 0.
        if (HudPanel.activeTrays <= 0) {
            Progress.slotData[saveSlot][0] = 0;
            Progress.store(saveSlot);
            subState = 2;
            setNextState(8);
        }
    }

    // =========================================================================
    // LOW-LEVEL BOARD OPERATIONS
    // =========================================================================

    /** Rotates row {@code r} one cell to the left; an empty-type (11) tile leaving is replaced. */
    private static final void rotateRowLeft(int r) {
        // The tile leaving column 0 comes back in at column 5. A type-11 tile is exchanged for a
        // fresh randomTile draw on its way round, which may use up a pending special roll.
        int tile = board[r][0];
        if (tileType(tile) == 11) tile = randomTile(colorCount);
        for (int c = 0; c < 5; c++) board[r][c] = board[r][c + 1];
        board[r][5] = tile;
    }

    /** Rotates row {@code r} one cell to the right; an empty-type (11) tile leaving is replaced. */
    private static final void rotateRowRight(int r) {
        // Mirror of the left rotation: column 5 wraps round to column 0, with the same type-11
        // exchange.
        int tile = board[r][5];
        if (tileType(tile) == 11) tile = randomTile(colorCount);
        for (int c = 5; c > 0; c--) board[r][c] = board[r][c - 1];
        board[r][0] = tile;
    }

    /** Rotates column {@code c} one cell up; an empty-type (11) tile leaving is replaced. */
    private static final void rotateColumnUp(int c) {
        // Row 0 wraps round to row 5, with the same type-11 exchange.
        int tile = board[0][c];
        if (tileType(tile) == 11) tile = randomTile(colorCount);
        for (int r = 0; r < 5; r++) board[r][c] = board[r + 1][c];
        board[5][c] = tile;
    }

    /** Rotates column {@code c} one cell down; an empty-type (11) tile leaving is replaced. */
    private static final void rotateColumnDown(int c) {
        // Row 5 wraps round to row 0, with the same type-11 exchange.
        int tile = board[5][c];
        if (tileType(tile) == 11) tile = randomTile(colorCount);
        for (int r = 5; r > 0; r--) board[r][c] = board[r - 1][c];
        board[0][c] = tile;
    }

    /** Convenience setter for the state machine. */
    private static void setNextState(int state) {
        nextState = state;
    }

    /**
     * Refills gaps one step: the left half of each row moves towards the
     * centre from the left edge, the right half from the right edge, and a
     * new tile enters at the edge.
     */
    private static final void slideRowsAnimated() {
        // Each row is handled as two halves that meet in the middle: columns 2 down to 0 and
        // columns 3 up to 5.
        for (int r = 0; r < 6; r++) {

            // From the centre outwards, once the first gap is met every cell from there to the
            // edge takes its outer neighbour, and the edge cell gets a new tile. Example: the left
            // half [A, B, -1] becomes [new, A, B]. One call closes one gap per half, so state 3
            // repeats it while markGaps finds more.
            int anchor = 0;
            int c = 2;
            while (c >= 0) {
                if (anchor != 0 || board[r][c] == -1) {
                    anchor = 1;
                    if (c > 0) {
                        board[r][c] = board[r][c - 1];
                    } else {
                        board[r][0] = randomTile(colorCount);
                    }
                }
                c--;
            }

            // Right half, the same way: [-1, C, D] on columns 3 to 5 becomes [C, D, new].
            int anchor2 = 0;
            c = 3;
            while (c < 6) {
                if (anchor2 != 0 || board[r][c] == -1) {
                    anchor2 = 1;
                    if (c < 5) {
                        board[r][c] = board[r][c + 1];
                    } else {
                        board[r][5] = randomTile(colorCount);
                    }
                }
                c++;
            }
        }
    }

    /** Extracts the tile type from a packed tile value (bits 0–15). */
    private static final int tileType(int tile) {
        // Strips the flag and countdown bits; an empty cell (-1) gives 0xffff, which isSpecialTile
        // rejects.
        return tile & 0xffff;
    }

    /**
     * Marks in {@link #fallDirs} every cell that still has to move to fill a
     * gap.
     *
     * @return true if any gap was found
     */
    private static final boolean markGaps() {
        // Uses the same halves as slideRowsAnimated: from the centre outwards, every cell from the
        // first gap to the edge is marked to move, 2 on the left and 1 on the right. A true result
        // makes state 3 run another pass.
        boolean found = false;

        for (int r = 0; r < 6; r++) {

            // Left half: from the centre outwards
            int firstGap = 0;
            int c = 2;
            while (c >= 0) {
                if (firstGap == 0 && board[r][c] != -1) {
                    fallDirs[r][c] = 0;
                } else {
                    firstGap = 1;
                    fallDirs[r][c] = 2;
                    found = true;
                }
                c--;
            }

            // Right half: from the centre outwards
            int leftGap = 0;
            c = 3;
            while (c < 6) {
                if (leftGap == 0 && board[r][c] != -1) {
                    fallDirs[r][c] = 0;
                } else {
                    leftGap = 1;
                    fallDirs[r][c] = 1;
                    found = true;
                }
                c++;
            }
        }

        return found;
    }

    /**
     * Advances the slide-back of an unmatched move by one frame, undoing one
     * cell of the recorded shift near the end of each slide.
     */
    private static final void shiftPieces() {
        // Plays one frame of the reverse slide. Two frames before the path end, one line is
        // rotated back one cell and its shift moves one step towards 0. At the path end the frames
        // restart while any shift remains, so a net shift of 2 takes two passes; once both shifts
        // are 0, play returns to input.
        if (animFrame < stepPath.length >> 1) {

            if (animFrame == (stepPath.length >> 1) - 2) {
                if (shiftY != 0) {
                    if (shiftY > 0) {
                        rotateRowLeft(selRow);
                        shiftY--;
                        return;
                    }
                    if (shiftY < 0) {
                        rotateRowRight(selRow);
                        shiftY++;
                        return;
                    }
                } else if (shiftX != 0) {
                    if (shiftX < 0) {
                        rotateColumnUp(selCol);
                        shiftX++;
                        return;
                    }
                    if (shiftX > 0) {
                        rotateColumnDown(selCol);
                        shiftX--;
                        return;
                    }
                }
            }

        } else {
            if (shiftX != 0 || shiftY != 0) {
                animFrame = 0;
                return;
            }
            animFrame--;
            setNextState(0);
        }
    }

    // =========================================================================
    // SCORING HELPERS
    // =========================================================================

    /** Returns the number of distinct match-group ids in {@link #matchGroups}. */
    private static int countGroups() {
        // Counts distinct group ids by tallying them in a 12-slot table; ids come from the scan's
        // nextGroup counter, which starts at 0.
        int count = 0;
        int[] seen = new int[12];

        for (int i = 0; i < seen.length; i++) seen[i] = 0;

        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (matchGroups[r][c] != Integer.MAX_VALUE) {
                    seen[matchGroups[r][c]]++;
                }
            }
        }

        for (int i = 0; i < seen.length; i++) {
            if (seen[i] > 0) count++;
        }

        return count;
    }

    // =========================================================================
    // GAME SESSION CONTROL
    // =========================================================================

    /**
     * Starts a session at the given level and score.
     *
     * @param startingLevel level number to start
     * @param startingScore initial score for this session
     */
    public static final void startLevel(int startingLevel, int startingScore)
            throws Exception {

        // Per-session reset; the hinted line is cleared, so no shake shows until hasPossibleMove
        // runs again.
        freezeAwarded   = false;
        bonusAwarded  = false;
        specialAwarded = false;
        wildAwarded  = false;
        cascadeLevel    = 0;
        chainCount   = 0;
        leftFallRow = -1;
        rightFallCol = -1;
        shakeOffset = 0;

        // ── Create the sliding labels once ───────────────────────────────────
        if (backButton == null || okButton == null) {
            TextRenderer.setFontMode(128);
            int panelH = 2 * TextRenderer.getLineHeight();
            // Example: offsetY 150, screen height 208 and panelH 20 give 134 + (208 - 16 - 150 -
            // 20) / 2 = 145.
            int y1 = offsetY - 16 + (MainCanvas.screenHeight - 16 - offsetY - panelH) / 2;
            int y2 = y1 + TextRenderer.getLineHeight();

            int w1 = TextRenderer.stringWidth(StringTable.text(124));
            int w2 = TextRenderer.stringWidth(StringTable.text(125));

            backButton = new Button(null,
                    -w1 - panelH / 4, y1,
                    MainCanvas.screenWidth + panelH / 4, y1,
                    buttonFrames, 0);
            // Finished at once, so the label stays hidden until something restarts it.
            backButton.finish();

            okButton = new Button(null,
                    MainCanvas.screenWidth + panelH / 4, y2,
                    -w2 - panelH / 4, y2,
                    cursorFrames, 0);
            okButton.finish();
        }

        needsReload = true;

        // The per-slot play count rises, and slotData[slot][2] is raised to at least that count,
        // after one extra increment in a demoMode-2 session. Progress.store(0) then writes slot 0
        // whatever the active slot is.
        playCounts[saveSlot]++;
        if (demoMode == 2) Progress.slotData[saveSlot][2]++;

        if (playCounts[saveSlot]
            > Progress.slotData[saveSlot][2]) {
            Progress.slotData[saveSlot][2]
                = playCounts[saveSlot];
        }
        Progress.store(0);

        level   = startingLevel;
        score   = startingScore;

        movesMade = 0;
        // Patience shrinks by one and a half per level, rounded down: level 10 gives 100 - 15 =
        // 85, and from level 54 the floor of 20 applies.
        HudPanel.patience = basePatience
                       - (level + (level >> 1));
        if (HudPanel.patience < minPatience) {
            HudPanel.patience = minPatience;
        }
        // The target grows by one move per level, so level 5 needs 25 collected groups.
        levelTarget = 20 + level;
        lastHadMatch = false;
        matchesFound = 0;
        streak = 0;

        MainCanvas.stateTimer = System.currentTimeMillis();

        maxCombo = 0;
        maxMatches = 0;
        maxStreak = 0;
        timedTilePending = false;
        specialPending = false;

        // Colour count: 4 at levels 0 to 2, 5 at levels 3 to 5, and so on, up to 8 from level 12.
        colorCount = 4 + level / 3;
        if (colorCount > 8) {
            colorCount = 8;
        }

        MainCanvas.gameInProgress = true;
        if (messages != null) {
            messages.removeAllElements();
        }

        MainCanvas.stateTimer = System.currentTimeMillis();

        animFrame = 0;
        // state 2 with nextState 13: the first update leaves state 2 and enters 13 to empty the
        // board, then state 12 fills it and drops it in.
        state = 2;
        nextState = 13;

        HudPanel.reset(saveSlot);
        MainCanvas.stateTimer = System.currentTimeMillis();

        // The selector is created once and reused; it runs from one frame width off the left edge
        // to the right edge, one frame height above the board origin.
        if (selector == null) {
            selector = new Button(selectionSprite,
                -selectionSprite.getFrameWidth(0),
                offsetY - selectionSprite.getFrameHeight(0),
                MainCanvas.screenWidth,
                offsetY - selectionSprite.getFrameHeight(0),
                rowFrames, 0);
        }

        HudPanel.setPaused(false);
        MainCanvas.stateTimer = System.currentTimeMillis();
    }

    /** Advances to the next level and resets per-level state. */
    private static void nextLevel() {

        // Repeats the per-level part of startLevel but keeps the score, the session records and
        // the generated labels. nextState 12 fills a new board and drops it in without passing
        // through state 13.
        level++;
        movesMade      = 0;
        colorCount = 4 + level / 3;
        if (colorCount > 8) {
            colorCount = 8;
        }
        HudPanel.patience = basePatience
                       - (level + (level >> 1));
        if (HudPanel.patience < minPatience) {
            HudPanel.patience = minPatience;
        }
        levelTarget  = 20 + level;
        MainCanvas.stateTimer = System.currentTimeMillis();
        animFrame      = 0;
        lastHadMatch    = false;
        matchesFound = 0;
        okButton.finish();
        streak       = 0;
        backButton.finish();
        MainCanvas.stateTimer = System.currentTimeMillis();
        timedTilePending    = false;
        specialPending = false;
        nextState = 12;
        resetMatchArrays();
        HudPanel.setPaused(false);
        MainCanvas.stateTimer = System.currentTimeMillis();
    }

    // =========================================================================
    // MESSAGES
    // =========================================================================

    /** Opens the message with the given id. */
    private static void openMessage(int id) {
        // Pauses HudPanel, wraps the text now so drawing can use messageLines, and stamps stepTime
        // for the 500 ms dismiss delay. Id 65536 (bit 0x10000) means the head of the message
        // queue.
        messageId = id;
        HudPanel.setPaused(true);
        idleTicks   = 0;
        stepTime = MainCanvas.lastTickTime;
        MainCanvas.stateTimer = System.currentTimeMillis();
        layoutMessage();
        setNextState(10);
    }

    /** Queues a message text. */
    private static void addMessage(String text) {
        // Queued texts wait until the next scan, which shows them one by one before it looks for
        // matches.
        messages.addElement(text);
    }

    // =========================================================================
    // SPECIAL TILES
    // =========================================================================

    /** Returns true for the special tile types 8 to 11. */
    private static boolean isSpecialTile(int tile) {
        // Masks to the type first, so flag or countdown bits do not matter: 9 | (180 << 16) still
        // counts as special.
        switch (tile &= 0xffff) {
        case 8:
        case 9:
        case 10:
        case 11:
            return true;
        default:
            return false;
        }
    }

    /** Counts down timed (type 9) tiles; an expired one becomes type 11. */
    private static void tickTimers() {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (tileType(board[r][c]) == 9) {
                    // ~0xffff keeps the countdown bits and >> 16 brings them down. When the count
                    // reaches 0 the tile becomes type 11 with no flags; otherwise it is repacked
                    // one lower.
                    int remaining = (board[r][c] & ~0xffff) >> 16;
                    if (--remaining <= 0) {
                        board[r][c] = 11;
                    } else {
                        board[r][c] = 9 | (remaining << 16);
                    }
                }
            }
        }
    }

    // =========================================================================
    // MOVE SEARCH
    // =========================================================================

    /** Returns true if any horizontal or vertical run of three or more exists on the board. */
    private static boolean hasMatchOnBoard() {
        // Applies the same run rules as the scan's row sweep, with specials as wildcards in both
        // directions, but returns at the first run of three without marking anything. It reads
        // only board, so it works on the trial positions hasPossibleMove sets up.
        for (int r = 0; r < 6; r++) {
            int runType  = -1;
            int match  = 0;
            int     firstWild = -1;
            int     lastSolidIdx    = 0;
            int c = 0;
            while (c < 6) {
                if (runType == -1) {
                    if (isSpecialTile(tileType(board[r][c]))) {
                        match++;
                        if (firstWild == -1) firstWild = c;
                    } else if (board[r][c] == -1) {
                        match = 0; firstWild = -1;
                    } else {
                        runType = tileType(board[r][c]);
                        match++; lastSolidIdx = c;
                    }
                } else if (isSpecialTile(tileType(board[r][c]))) {
                    match++;
                    if (firstWild == -1) firstWild = c;
                } else if (runType == tileType(board[r][c])) {
                    match++;
                    lastSolidIdx = c;
                    if (match >= 3) return true;
                } else {
                    if (match >= 3) return true;
                    if (firstWild != -1 && lastSolidIdx < firstWild) {
                        runType = -1; match = 0; c = firstWild; continue;
                    }
                    runType = tileType(board[r][c]);
                    match = 1; lastSolidIdx = c;
                }
                c++;
            }
            if (runType != -1 && match >= 3) return true;
        }
        for (int c = 0; c < 6; c++) {
            int runType  = -1;
            int match  = 0;
            int     firstWild = -1;
            int     lastSolidIdx    = 0;
            int r = 0;
            while (r < 6) {
                if (runType == -1) {
                    if (isSpecialTile(tileType(board[r][c]))) {
                        match++;
                        if (firstWild == -1) firstWild = r;
                    } else if (board[r][c] == -1) {
                        match = 0; firstWild = -1;
                    } else {
                        runType = tileType(board[r][c]);
                        match++; lastSolidIdx = r;
                    }
                } else if (isSpecialTile(tileType(board[r][c]))) {
                    match++;
                    if (firstWild == -1) firstWild = r;
                } else if (runType == tileType(board[r][c])) {
                    match++;
                    lastSolidIdx = r;
                    if (match >= 3) return true;
                } else {
                    if (match >= 3) return true;
                    if (firstWild != -1 && lastSolidIdx < firstWild) {
                        runType = -1; match = 0; r = firstWild; continue;
                    }
                    runType = tileType(board[r][c]);
                    match = 1; lastSolidIdx = r;
                }
                r++;
            }
            if (match >= 3) return true;
        }
        return false;
    }

    /**
     * Tries every rotation of every column, then of every row, and reports
     * whether one of them produces a match. The row or column found is kept
     * in {@link #leftFallRow} / {@link #rightFallCol} for the hint shake.
     * The board is restored after each trial.
     */
    private static boolean hasPossibleMove() {
        boolean hasMove = false;
        rightFallCol = -1; leftFallRow  = -1;
        for (int c = 0; c < 6; c++) {
            // The column is saved in rowBuffer, rotated up one cell at a time for shifts 1 to 5,
            // and then restored whatever the outcome.
            for (int r = 0; r < 6; r++) rowBuffer[r] = board[r][c];
            for (int shift = 1; shift < 6; shift++) {
                int tile = board[0][c];
                // A type-11 or type-9 tile at the top edge counts as a move without a trial. The
                // check runs before each of the five rotations, so it sees the tiles that started
                // in rows 0 to 4.
                if (tileType(tile) == 11 || tileType(tile) == 9) {
                    hasMove = true; rightFallCol = c; break;
                }
                for (int r = 0; r < 5; r++) board[r][c] = board[r + 1][c];
                board[5][c] = tile;
                // hasMove is assigned inside the condition, so a failed trial leaves it false for
                // the next shift.
                if (hasMove = hasMatchOnBoard()) { rightFallCol = c; break; }
            }
            // restore
            for (int r = 0; r < 6; r++) board[r][c] = rowBuffer[r];
            if (hasMove) return true;
        }
        // Rows are tried only when no column works, each rotated left, with the same checks at
        // column 0 and the same restore.
        if (!hasMove) {
            for (int r = 0; r < 6; r++) {
                for (int c = 0; c < 6; c++) rowBuffer[c] = board[r][c];
                for (int shift = 1; shift < 6; shift++) {
                    int tile = board[r][0];
                    if (tileType(tile) == 11 || tileType(tile) == 9) {
                        hasMove = true; leftFallRow = r; break;
                    }
                    for (int c = 0; c < 5; c++) board[r][c] = board[r][c + 1];
                    board[r][5] = tile;
                    if (hasMove = hasMatchOnBoard()) { leftFallRow = r; break; }
                }
                // restore
                for (int c = 0; c < 6; c++) board[r][c] = rowBuffer[c];
                if (hasMove) return true;
            }
        }
        return hasMove;
    }

    // =========================================================================
    // BOARD FILL
    // =========================================================================

    /**
     * Fills the board with random base colours so that no tile equals its
     * left or upper neighbour.
     */
    private static final void fillBoard() {
        // Each cell is drawn with randomBelow, then stepped through the colours (+1 mod
        // colorCount) until it differs from both its left and upper neighbours. With colorCount 4,
        // left 2 and up 3, a draw of 2 becomes 3 and then 0. The new board has no equal neighbours
        // and no specials, so no run exists at the start.
        for (int r = 0; r < 6; r++) {
            int c = 0;
            while (c < 6) {
                board[r][c] = randomBelow(colorCount);
                while (true) {
                    if (c > 0 && board[r][c] == board[r][c - 1]) {
                        board[r][c] = (board[r][c] + 1) % colorCount;
                        continue;
                    }
                    if (r <= 0 || board[r][c] != board[r - 1][c]) {
                        c++;
                        break;
                    }
                    board[r][c] = (board[r][c] + 1) % colorCount;
                }
            }
        }
    }

    /** Returns a random integer in [0, maxTypes), capped at 8 types. */
    private static int randomBelow(int maxTypes) {
        // Math.abs folds negative remainders, so the result lies in 0 to cap - 1.
        int cap = maxTypes > 8 ? 8 : maxTypes;
        return Math.abs(MainCanvas.nextRandom() % cap);
    }

    // =========================================================================
    // SPRITE SET LOADING
    // =========================================================================

    /** Creates the 13 tile sprite sets. */
    public static final void loadSprites() {
        // Thirteen tile sets with 16x16 frames; index 12 is the overlay drawn over flagged base
        // tiles.
        tileSprites = new SpriteSet[13];
        for (int i = 0; i < tileSprites.length; i++) {
            tileSprites[i] = SpriteSet.create(
                                        null, 3,
                                        tileSpriteData[i],
                                        16, 16);
        }
    }

    /** Loads the game's one bitmap font. */
    public static void initFonts() {
        TextRenderer.bitmapFonts
            = new BitmapFont[1];
        TextRenderer.bitmapFonts[0] = new BitmapFont("micro", 0);
    }

    /** Creates the selector, marker and table sprite sets. */
    public static final void initBoardSprites() {
        // The frame sizes given here feed the layout: the column marker's width centres it over a
        // cell and the table's height places the board, so this must run before initGame.
        selectionSprite  = SpriteSet.create(null, 5, comboSpriteData, 40, 28);
        leftPanelSprite = SpriteSet.create(null, 5, columnMarkerData, 17, 80);
        dividerSprite       = SpriteSet.create(null, 5, rowMarkerData, 128, 15);
        tableSprite          = SpriteSet.create(null, 6, tableSpriteData, -1, -1);
    }

    /** Draws the row marker at the given position. */
    private static void drawDivider(Graphics g, int x, int y) {
        // Frame 1 is drawn over frame 0 at the same point; a sprite set that is still null draws
        // nothing.
        if (dividerSprite != null) {
            dividerSprite.drawChecked(g, 0, x, y);
            dividerSprite.drawChecked(g, 1, x, y);
        }
    }

    /** Draws the column marker at the given position. */
    private static void drawLeftPanel(Graphics g, int x, int y) {
        if (leftPanelSprite != null) {
            leftPanelSprite.drawChecked(g, 0, x, y);
            leftPanelSprite.drawChecked(g, 1, x, y);
        }
    }

    // =========================================================================
    // RESULT SCREEN RENDERING
    // =========================================================================

    /**
     * Draws the end-of-level / end-of-game panel.
     *
     * @param state result kind (see {@link #subState})
     * @param level current level
     * @param maxMatches largest collected group
     * @param maxStreak longest chain of consecutive matches
     * @param maxCombo most match groups at once
     * @param score session score
     */
    private static void drawResultScreen(Graphics g,
                                         int state, int level,
                                         int maxMatches, int maxStreak,
                                         int maxCombo, int score) {

        // With demoMode above 0 the framed panel is replaced by a black screen, a logo image and
        // text lines. Otherwise the header and statistics are drawn and the method returns before
        // the logo part.
        if (demoMode > 0) {
            g.setColor(0x00000000);
            g.fillRect(0, 0,
                                MainCanvas.screenWidth, MainCanvas.screenHeight);
        } else {
            TextRenderer.drawRoundedBox(g, 0, 0,
                                  MainCanvas.screenWidth, MainCanvas.screenHeight,
                                  0x00ffffff, 0x004064e6);
        }

        int headerY = 3;
        TextRenderer.setFontMode(128);
        g.setColor(0x00ffffff);

        // Header by kind: kind 2 shows string 32, but only when demoMode is 0; kind 3 shows string
        // 104; any other kind shows string 30.
        if (state == 2) {
            if (demoMode == 0) {
                TextRenderer.drawText(g, 15, headerY,
                    StringTable.text(32), 20);
            }
        } else if (state == 3) {
            TextRenderer.drawText(g, 15, headerY,
                    StringTable.text(104), 20);
        } else {
            TextRenderer.drawText(g, 15, headerY,
                    StringTable.text(30), 20);
        }

        int statY = headerY
                        + (TextRenderer.getLineHeight() + 5);

        TextRenderer.setFontMode(128);
        g.setColor(0x00ffffff);
        int rowH  = TextRenderer.getLineHeight();

        // Labels end at this column and values start 3 pixels to its right; it leaves room for
        // four digit widths at the right edge.
        int colX = MainCanvas.screenWidth - TextRenderer
                           .stringWidth("0000");

        if (demoMode < 1) {

            TextRenderer.drawText(g, colX, statY,
                StringTable.text(33), 24);
            TextRenderer.drawText(g, colX + 3, statY,
                Integer.toString(level), 20);
            statY += rowH;

            TextRenderer.drawText(g, colX, statY,
                StringTable.text(26), 24);
            TextRenderer.drawText(g, colX + 3, statY,
                Integer.toString(maxMatches), 20);
            statY += rowH;

            TextRenderer.drawText(g, colX, statY,
                StringTable.text(27), 24);
            TextRenderer.drawText(g, colX + 3, statY,
                Integer.toString(maxStreak), 20);
            statY += rowH;

            TextRenderer.drawText(g, colX, statY,
                StringTable.text(28), 24);
            TextRenderer.drawText(g, colX + 3, statY,
                Integer.toString(maxCombo), 20);
            // Leaves a blank line before the score, whose text animates with idleTicks.
            statY += rowH * 2;

            TextRenderer.setColors(0x00ffffff, 0);
            g.setColor(0x00ffffff);
            TextRenderer.drawTextAnimated(g, colX,
                statY, "$" + Integer.toString(score),
                idleTicks, 24);
            return;
        }

        try {
            // The logo is loaded once and cached in MainCanvas.logoImage; anchor 17 (HCENTER |
            // TOP) centres it at the top.
            if (MainCanvas.logoImage == null) {
                MainCanvas.logoImage
                    = Image.createImage("/glu.png");
            }
            g.drawImage(MainCanvas.logoImage,
                        MainCanvas.screenWidth >> 1, 0, 17);
            String text = StringTable.text(144);

            int     lineIdx = 0;
            int     startIdx    = 0;
            int txtY  = MainCanvas.logoImage.getHeight()
                            + (TextRenderer.getLineHeight() << 1);

            // "/n" in the text marks a line break
            for (int i = 0; i < text.length(); i++) {
                // Each marker ends a line, which is drawn centred, one line height below the
                // previous one. Text after the last marker is not drawn.
                if (text.charAt(i) == '/'
                    && text.charAt(i + 1) == 'n') {
                    TextRenderer.setColors(0x00ceb56b, 0);
                    if (MainCanvas.screenHeight < 230) {
                        TextRenderer.setFontMode(128);
                    }
                    TextRenderer.drawSubstring(g, text, startIdx, i - startIdx,
                        MainCanvas.screenWidth / 2, txtY + lineIdx
                        * TextRenderer.getLineHeight(), 17);

                    // Moves past the two marker characters, so the next line starts right after
                    // them.
                    i += 2;
                    lineIdx++;
                    startIdx  = i;
                }
            }

            // String 0 is drawn two line heights above the text block, which puts it at the logo's
            // bottom edge.
            TextRenderer.drawText(g,
                3 + MainCanvas.screenWidth / 2, txtY
                - 2 * TextRenderer.getLineHeight(), StringTable.text(0), 17);

        } catch (Exception ex) {
            System.out.println(ex);
        }

        // ── Soft-key labels ──────────────────────────────────────────────────
        if (GameCanvas2.softkeysReversed) {
            // The label corners swap with softkeysReversed; string 149 appears only for demoMode
            // 2, and string 150 appears in both layouts.
            if (demoMode == 2) {
                TextRenderer.drawText(g, MainCanvas.screenWidth, MainCanvas.screenHeight
                                              - TextRenderer.getLineHeight(), StringTable.text(149), 24);
            }
            TextRenderer.drawText(g, 0, MainCanvas.screenHeight
                                      - TextRenderer.getLineHeight(), StringTable.text(150), 20);
            return;
        }
        if (demoMode == 2) {
            TextRenderer.drawText(g, 2, MainCanvas.screenHeight
                                        - TextRenderer.getLineHeight(), StringTable.text(149), 20);
        }
        TextRenderer.drawText(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight
                                      - TextRenderer.getLineHeight(), StringTable.text(150), 24);
    }

    // =========================================================================
    // MESSAGE PANEL
    // =========================================================================

    /**
     * Draws the current message; with bit 0x10000 set the first queued
     * message is shown instead of a string-table entry.
     */
    private static void drawMessage(Graphics g) {

        // A queue message with an empty queue draws nothing.
        if ((messageId & 0x10000) != 0 && messages.isEmpty()) {
            return;
        }

        // The panel height fits the wrapped text plus 10 pixels, and the text starts 5 pixels in
        // from its edges.
        TextRenderer.drawRoundedBox(g, 0, 0,
                               MainCanvas.screenWidth - 1, messageHeight + 10,
                               0x00ffffff, 0x004064e6);

        TextRenderer.setFontMode(128);
        TextRenderer.setColors(0x00ffffff, 0);
        g.setColor(0x00ffffff);

        if ((messageId & 0x10000) == 0) {
            TextRenderer.drawWrapped(g,
                StringTable.text(messageId),
                messageLines, 5, 5, messageWidth,
                messageHeight, 0, 0, true,
                Integer.MAX_VALUE);
            return;
        }
        TextRenderer.drawWrapped(g, (String) messages.elementAt(0),
            messageLines, 5, 5, messageWidth,
            messageHeight, 0, 0, true,
            Integer.MAX_VALUE);
    }

    /** Wraps the current message to the panel width. */
    private static void layoutMessage() {
        TextRenderer.setFontMode(128);
        messageWidth = MainCanvas.screenWidth - 10;   // 5px margin each side

        // Wraps either the string-table entry or the queue head. messageId must be set first, and
        // this must run before state 10 draws.
        if ((messageId & 0x10000) == 0) {
            messageLines = TextRenderer
                .wrap(StringTable.text(messageId),
                      messageWidth);
        } else {
            messageLines = TextRenderer.wrap((String) messages.elementAt(0),
                                             messageWidth);
        }

        messageHeight = TextRenderer.blockHeight(
            messageLines, 0);
    }

    // =========================================================================
    // RESOURCE LOADING
    // =========================================================================

    public static void loadSpriteSet() {
        SpriteSet.loadImage(3, "sushi");
        SpriteSet.loadImage(1, "ic");
        SpriteSet.loadImage(-1, "dr");
    }

    /** Loads the menu images and switches the tiles to their menu frames. */
    public static void loadMenuSprites() {
        SpriteSet.loadImage(2, "menu");
        SpriteSet.loadImage(-1, "awards");
        // The tile sets keep their image but switch to the menu frame table; loadGameSprites
        // switches them back.
        for (int i = 0; i < tileSprites.length; i++) {
            tileSprites[i].frameIndices = menuTileFrames;
        }
    }

    /** Releases the menu images. */
    public static void unloadMenuSprites() {
        SpriteSet.unloadImage(2);
        SpriteSet.unloadImage(-1);
    }

    /** Loads all game images and switches the tiles to their game frames. */
    public static void loadGameSprites() {
        // Each image load is followed by a Progress.tick; the bar is filled and closed at the
        // end.
        Progress.start(1, true, true, true);
        Progress.setSteps(8);

        for (int i = 0; i < tileSprites.length; i++) {
            // Tiles switch to the game frame table before the game images load.
            tileSprites[i].frameIndices = gameTileFrames;
        }

        SpriteSet.loadImage(5, "game");
        Progress.tick();

        MainCanvas.stateTimer = System.currentTimeMillis();

        SpriteSet.loadImage(11, "dude0");
        Progress.tick();
        SpriteSet.loadImage(12, "dude1");
        Progress.tick();
        SpriteSet.loadImage(13, "dude2");
        Progress.tick();
        SpriteSet.loadImage(14, "dude3");
        Progress.tick();

        MainCanvas.stateTimer = System.currentTimeMillis();

        SpriteSet.loadImage(-1, "dude4");
        Progress.tick();
        SpriteSet.loadImage(-1, "dude5");
        Progress.tick();
        SpriteSet.loadImage(6, "tbl");
        Progress.tick();
        SpriteSet.loadImage(-1, "back");
        Progress.tick();
        SpriteSet.loadImage(-1, "steam");
        Progress.tick();

        MainCanvas.stateTimer = System.currentTimeMillis();

        Progress.setProgress(256);
        Progress.finish();

        // Cleared only after every image has loaded; startLevel sets it again for the next
        // session.
        needsReload   = false;
    }

    /** Releases the game images. */
    public static void unloadGameSprites() {
        // Releases the slots that loadGameSprites filled, with one unloadImage(-1) call for each
        // image loaded with -1.
        SpriteSet.unloadImage(5);
        SpriteSet.unloadImage(11);
        SpriteSet.unloadImage(12);
        SpriteSet.unloadImage(13);
        SpriteSet.unloadImage(14);
        SpriteSet.unloadImage(-1);
        SpriteSet.unloadImage(-1);
        SpriteSet.unloadImage(6);
        SpriteSet.unloadImage(-1);
        SpriteSet.unloadImage(-1);
    }

    /**
     * Always true, so state 13 moves on to state 12 after its first 50 ms step.
     */
    private static boolean isReady() {
        return true;
    }

    /** Restarts the idle and hint timers. */
    public static void resetTimers() {
        // Restarting all three timers makes the 20 s and 60 s hints and the hint shake count
        // afresh from this tick.
        lastAxisSwitchTime = MainCanvas.lastTickTime;
        lastInputTime      = MainCanvas.lastTickTime;
        lastMatchTime      = MainCanvas.lastTickTime;
    }

}
