/*
 * Runs a sliding-row puzzle on a 6x6 board: the player rotates a whole row left or right, or a
 * whole column up or down, and runs of three or more like pieces are cleared, scored and refilled
 * from the board edges toward the centre. All state is static and is driven by two entry points:
 * update() advances a state machine one tick, and paint() draws whatever the current state implies
 * from the same fields. setState only records nextState; the switch happens at the top of the next
 * update(), which first runs the old state's exit actions and then the new state's entry actions.
 * The expected call order is createSprites and loadPieceSprites, then startLevel, then newGame.
 * After that, each level runs INTRO or FILL, then loops through SELECT, SWAP, CHECK, MATCH and
 * RESCORE until the goal is met, the timer ends or no move is left.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard extends BaseScreen
{
	/**
	 * Tuning values. typeCount is recomputed for every level by newGame and nextLevel. The odds
	 * fields are percentages that randomTile turns into a one-in-(100 / odds) roll using integer
	 * division.
	 */
	public static int typeCount = 3;
	/**
	 * Starting countdown stored in the upper bits of a type 9 piece; decayBonuses takes one off
	 * per tick in SELECT, SWAP and SLIDE.
	 */
	public static int timeLimit = 180;
	public static int minCombo = 1;
	public static int bonusOdds = 5;
	public static int starOdds = 75;
	public static int fishOdds = 75;
	public static int rareOdds = 5;
	/**
	 * The level timer is baseTime minus one and a half times the level, and never below minTime.
	 */
	public static int baseTime = 100;
	public static int minTime = 20;
	/**
	 * Number of scored groups needed to clear a level; reset to 20 + level at the start of each
	 * level.
	 */
	public static int goalCount = 20;
	public static int mode;
	/**
	 * state is what update and paint act on now; nextState is written by setState and copied into
	 * state at the start of the next update.
	 */
	public static int state;
	public static int nextState;
	/**
	 * State ids. The switches in update and some checks in paint use these same numbers as raw
	 * literals (0, 1, 2, 3, 4, 6, 8, 10, 11, 12, 13), so renumbering a constant means changing
	 * those literals too.
	 */
	private static final int SELECT = 0;
	private static final int SWAP = 1;
	private static final int CHECK = 2;
	private static final int MATCH = 3;
	private static final int RESCORE = 4;
	private static final int SLIDE = 6;
	private static final int NEXT = 8;
	private static final int MESSAGE = 10;
	private static final int EXPAND = 11;
	private static final int FILL = 12;
	private static final int INTRO = 13;
	public static final short[] slotOrder = {0, 4, 6, 1, 5, 3, 2, 7, 8, 9, 10};
	public static final short[] shadowWidths = {128, 179, 230, 256};
	public static final short[] trayOffsets = {48, 83, 108, 123, 128, 128, 128, 133, 148, 173, 208};
	public static final short[] cursorOffsets = {83, 108, 133, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173};
	public static final short[] dialogOffsets = {48, 83, 108, 123, 128, 130, 128, 130, 128, 130, 133, 148, 173, 208};
	/**
	 * Flying-piece widgets for the group currently being scored: filled by removeMatches, drawn in
	 * paint's RESCORE branch, and cut to slotOrder.length once the first one has landed.
	 */
	public static final Vector matchWidgets = new Vector();
	/**
	 * Widget that carries the hudBar sprite across the HUD during RESCORE; each time it arrives,
	 * the next match group is scored. Created only once, in newGame.
	 */
	public static Widget cursorPiece = null;
	/**
	 * Which hudBar frame the carrier draws: the number of distinct match groups minus one, capped
	 * at hudBar.frameCount.
	 */
	private static int chainLength;
	/**
	 * Offset path for the moving row or column, stored as x,y pairs: frame f reads animPath[2f]
	 * and animPath[2f+1], so the animation lasts animPath.length / 2 frames.
	 */
	public static short[] animPath;
	/**
	 * 0 means the cursor picks a row (cursorRow, shifted left or right); 1 means it picks a column
	 * (cursorCol, shifted up or down). The confirm mask toggles between them.
	 */
	public static int focusArea = 0;
	public static int boardX;
	public static int boardY;
	public static int screenWidth;
	public static int screenHeight;
	public static int cursorCol = 2;
	public static int cursorRow = 2;
	public static boolean canSkip = false;
	public static byte difficulty = (byte)0;
	public static String scoreText;
	public static byte gameKind = (byte)0;
	public static boolean needsRefresh = true;
	public static String shareUrl;
	public static int[] levelsPlayed = {0, 0};
	/**
	 * Queue of award texts. CHECK shows them one at a time through showMessage(65536), and leaving
	 * MESSAGE removes the head.
	 */
	public static Vector messages = new Vector(10);
	/**
	 * Piece encoding: the low 16 bits are the type (0-7 plain, 8-11 special), bit 0x100000 marks a
	 * big piece, a type 9 piece keeps a countdown from bit 16 up, and -1 marks an empty cell.
	 */
	public static int[][] board;
	/**
	 * Scratch copy of one row or column, so findMove can rotate the board in place and then
	 * restore it.
	 */
	private static int[] rowBuffer;
	/**
	 * During the CHECK scan, holds the run's type for matched cells and -1 elsewhere. After the
	 * scan, matched cells hold the actual piece (specials masked to their type) until
	 * removeMatches clears them.
	 */
	public static int[][] matchGroups;
	/**
	 * Group id per matched cell, Integer.MAX_VALUE when unmatched. Crossing runs share the lower
	 * id, so they are scored as one group.
	 */
	public static int[][] matchOrder;
	/**
	 * Per-cell refill motion in MATCH: 0 is still, 1 follows rightHalfPath, 2 follows
	 * leftHalfPath. Written by markShifts.
	 */
	public static int[][] animKind;
	/**
	 * Cell positions relative to boardOffX and boardOffY, stored as x,y pairs per column: column c
	 * is at [2c] and [2c+1].
	 */
	public static int[][] cellPos;
	/**
	 * Column markers, as x,y pairs, drawn above the top row when focusArea is 1.
	 */
	public static int[] trayPos;
	/**
	 * Which results NEXT shows: 1 level cleared, 2 time ran out, 3 no moves left.
	 */
	public static int subState = 0;
	/**
	 * Net shift of the current move, kept in -3..3 because six shifts return a row or column to
	 * its start. SLIDE uses it to roll the move back when no match formed.
	 */
	private static int rowShift;
	private static int colShift;
	/**
	 * Wait before each SLIDE frame; entering SLIDE sets it to 50 ms.
	 */
	private static long pauseDelay = 1000;
	public static int[] slotPos;
	/**
	 * Time of the last match or resume; the hint wiggle starts 20 s after it.
	 */
	private static long lastMoveTime;
	private static long stateTime;
	/**
	 * Time of the last key input; tip 62 appears once after 20 s without input.
	 */
	private static long lastInputTime;
	/**
	 * Time of the last focus toggle; tip 59 appears once after 60 s without one.
	 */
	private static long lastHintTime;
	private static int frame;
	public static int stars = 0;
	public static int powerups = 0;
	/**
	 * Tick counter for the lift and the results and message animations. Reset on leaving CHECK, in
	 * showMessage, and on entering NEXT or INTRO.
	 */
	public static int idleTicks;
	/**
	 * True from entering SELECT until entering MATCH. While it is set, a move that forms no match
	 * is rolled back by SLIDE.
	 */
	private static boolean slideEnabled = false;
	public static int level = 0;
	public static int levelScore = 0;
	/**
	 * Number of distinct match groups found by the last CHECK.
	 */
	public static int matchedTypes = 0;
	/**
	 * Groups scored this level: counted once per removeMatches call that removed something, not
	 * once per piece. Compared against goalCount and drawn as the HUD progress bar.
	 */
	public static int piecesCleared = 0;
	public static int score = 0;
	/**
	 * Set by a multi-group match at level 6 or above (bonusPending) or by a group of more than
	 * three at level 9 or above (specialPending). randomTile spends the flag on its next call,
	 * trying for a type 9 or type 8 piece.
	 */
	private static boolean bonusPending = false;
	private static boolean specialPending = false;
	private static int comboCount = 0;
	/**
	 * True when the previous CHECK found a match, so a further match found right after the refill
	 * counts toward comboCount.
	 */
	private static boolean inCombo = false;
	/**
	 * Type of the last scored group ORed with one flag bit per kind of special it held; read by
	 * paint and passed to Effects.addBonus.
	 */
	private static int lastBonus = 0xFFFFFFFF;
	private static int lastMatchCount = 0;
	private static Widget scoreBox;
	private static final short[] bubbleShape = {
		0x0080, 0x00c8, 0x00f0, 0x0100, 
		0x0100, 0x0100, 0x0100, 0x0100, 
		0x0100};
	public static int maxMatch;
	public static int bestCombo;
	public static int bestTypes;
	/**
	 * hintRow or hintCol is set by findMove to the row or column whose rotation makes a match.
	 * hintShift flips between -1 and 1 every SELECT tick to wiggle it.
	 */
	private static int hintRow;
	private static int hintCol;
	private static int hintShift;
	/**
	 * Row currently sliding away in EXPAND (bottomRowAnim) or dropping in during FILL
	 * (topRowAnim). Each starts at 6 and counts down to 0.
	 */
	private static int bottomRowAnim;
	private static int topRowAnim;
	private static Widget bottomPanel;
	private static Widget topPanel;
	/**
	 * Set the first time randomTile produces each kind of special; CHECK then shows that kind's
	 * one-time explanation.
	 */
	public static boolean bonusUnlocked;
	public static boolean specialUnlocked;
	public static boolean starUnlocked;
	public static boolean bigUnlocked;
	/**
	 * Label widgets that slide across below the board when stars or powerups rise; they are drawn
	 * only while not done.
	 */
	private static Widget leftButton = null;
	private static Widget rightButton = null;
	/**
	 * Wrapped lines of the current message, built by layoutMessage and drawn by drawMessageBox.
	 */
	public static int[] textLines = null;
	/**
	 * Message id: a Strings index, or 65536 for the head of the messages queue.
	 */
	public static int msgId;
	public static int textCenter;
	public static int textHeight;
	/**
	 * Piece sprites indexed by type; index 12 is the overlay drawn on top of big pieces.
	 */
	public static Sprite[] sprites;
	public static Sprite footer;
	public static Sprite shadowSprite;
	public static Sprite backSprite;
	public static Sprite hudBar;
	public static Sprite bgSprite;
	public static Sprite popupSprite;
	/**
	 * Board origin on screen. The HUD bar fills the 33 pixels above boardOffY.
	 */
	public static int boardOffX = 0;
	public static int boardOffY = 0;
	public static Widget introLeft;
	public static Widget introMid;
	public static Widget introRight;
	/**
	 * Intro frame index and phase: 0 slide in, 1 play, 2 slide out, 3 and above finished.
	 */
	public static int introFrame;
	public static int introPhase;
	public static Sprite[] introSprites;
	public static int introX = 0;
	public static int introY = 0;
	public static int introEndX = 0;
	public static int introEndY = 0;

	static
	{
		int[][] layout = {
			{3, 0, 2, 3, 0, 3}, 
			{3, 4, 0, 1, 2, 3}, 
			{0, 2, 2, 0, 3, 4}, 
			{10, 0, 1, 0, 2, 1}, 
			{10, 2, 2, 2, 3, 2}, 
			{1, 4, 1, 0, 2, 0}
		};
	}

	/**
	 * Top of the HUD bar: the bar is 33 pixels tall and ends at boardOffY.
	 */
	public static final int getHudTop()
	{
		return boardOffY - 33;
	}

	/**
	 * Picks the next tile for a refilled or wrapped-in cell. At most one special branch is tried
	 * per call, in the order type 8, type 9, type 10. A pending flag is used up even when its roll
	 * fails, and then no other special is tried on that call. The roll random % (100 / odds) == 0
	 * uses integer division: with starOdds 75 the divisor is 1, so the piece is always given;
	 * bonusOdds 5 gives a one-in-20 chance.
	 */
	private static final int randomTile(int count)
	{
		if (level > 8 && specialPending)
		{
			specialPending = false;
			if (Math.abs(Device.random() % (100 / starOdds)) == 0) {
				if (!starUnlocked) {
					starUnlocked = true;
				}
				return 8;
			}
		}
		else if (level > 5 && bonusPending)
		{
			bonusPending = false;
			if (Math.abs(Device.random() % (100 / fishOdds)) == 0) {
				if (!bonusUnlocked) {
					bonusUnlocked = true;
				}
				// The type 9 piece carries its countdown in the upper bits, here 9 | 180 << 16.
				return 9 | timeLimit << 16;
			}
		}
		else if (level > 2 && Math.abs(Device.random() % (100 / bonusOdds)) == 0)
		{
			if (!specialUnlocked) {
				specialUnlocked = true;
			}
			return 10;
		}
		// Plain types run from 0 to min(count, 8) - 1. A big piece keeps its type and only adds
		// bit 0x100000.
		int range = count > 8 ? 8 : count;
		int tile = Math.abs(Device.random() % range);
		if (level > 11 && Math.abs(Device.random() % (100 / rareOdds)) == 0) {
			if (!bigUnlocked) {
				bigUnlocked = true;
			}
			tile |= 0x100000;
		}
		return tile;
	}

	/**
	 * Marks every cell empty (-1) and unmatched. It runs before the intro and before each refill
	 * so that old pieces are not drawn.
	 */
	private static final void clearBoard()
	{
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				board[row][col] = 0xFFFFFFFF;
				matchGroups[row][col] = 0xFFFFFFFF;
				matchOrder[row][col] = 2147483647;
			}
		}
	}

	/**
	 * Computes cell positions. Rows step 21 pixels down and columns 33 across, with a per-column
	 * vertical offset from columnOffsets, so the 33-pixel sprites overlap between rows. Row icons
	 * sit 17 pixels left of each row. Column markers are placed from the first row only, 14 pixels
	 * above it.
	 */
	private static final void layoutBoard()
	{
		boolean traysPlaced = false;
		for (int row = 0; row < cellPos.length; row++) {
			int rowY = row * 21;
			slotPos[row * 2] = -17;
			slotPos[row * 2 + 1] = rowY + 4;
			for (int col = 0; col < (cellPos[row]).length >> 1; col++) {
				int x = col * 33;
				int y = rowY + columnOffsets[col];
				cellPos[row][col << 1] = x;
				cellPos[row][(col << 1) + 1] = y;
				if (!traysPlaced) {
					x = x + (33 - shadowSprite.frameWidth(col) >> 1);
					y = y - 14;
					trayPos[col * 2] = x + buttonOffsets[col];
					trayPos[col * 2 + 1] = y;
				}
			}
			// Set after the first row, so trayPos stays anchored to row 0.
			traysPlaced = true;
		}
	}

	/**
	 * Scores exactly one match group per call. It takes the first matchOrder id met in row-major
	 * order and removes all of that group's cells from matchGroups and matchOrder. Each removed
	 * piece becomes a widget that flies from its lifted spot to a stack offset beside the HUD
	 * target. Returns false when no group is left, which is how RESCORE knows scoring is over.
	 */
	private static final boolean removeMatches()
	{
		int groupId = -1;
		int matched = 0;
		int bonusFlags = 0;
		int pieceType = 0xFFFFFFFF;
		matchWidgets.removeAllElements();
		// '+' binds tighter than '>>', so this is (screenWidth - bar width) / 2, which centres the
		// target on the bar.
		int targetX = -hudBar.frameWidth(0) + Device.screenWidth >> 1;
		int targetY = boardOffY - (hudBar.frameWidth(0) >> 1);
		for (int row = 0; row < matchOrder.length; row++)
		{
			for (int col = 0; col < matchOrder[row].length; col++)
			{
				if (matchOrder[row][col] != 2147483647)
				{
					if (groupId < 0) {
						groupId = matchOrder[row][col];
					}
					if (matchOrder[row][col] == groupId)
					{
						if (matchGroups[row][col] != 0xFFFFFFFF)
						{
							matched++;
							// Any big piece in the group sets the big flag for the whole group.
							if ((matchGroups[row][col] & 0x100000) != 0) {
								bonusFlags = 0x100000;
							}
							// Specials add one flag bit per kind instead of a type; the last plain
							// piece seen sets pieceType.
							if (isSpecial(matchGroups[row][col])) {
								switch (typeOf(matchGroups[row][col])) {
								case 8:
									bonusFlags = bonusFlags | 131072;
									break;
								case 9:
									bonusFlags = bonusFlags | 65536;
									break;
								case 10:
									bonusFlags = bonusFlags | 524288;
									break;
								case 11:
									bonusFlags = bonusFlags | 262144;
									break;
								}
							} else {
								pieceType = typeOf(matchGroups[row][col]);
							}
							int type = typeOf(matchGroups[row][col]);
							int startX = cellPos[row][col << 1] + boardOffX;
							// Starts 66 pixels up, the spot where paint's RESCORE branch draws
							// lifted pieces, so the widget appears where the piece already was.
							int startY = cellPos[row][(col << 1) + 1] - 66 + boardOffY;
							// Pieces beyond the end of stackOffsets all share its last offset.
							int slot = matched - 1 < stackOffsets.length >> 1 ? matched - 1 : (stackOffsets.length >> 1) - 1;
							short offsetX = stackOffsets[slot * 2];
							short offsetY = stackOffsets[slot * 2 + 1];
							int bigFlag = matchGroups[row][col] & 0x100000;
							matchWidgets.addElement(new Widget(sprites[type], startX, startY, targetX + offsetX, targetY + offsetY, shadowWidths, 0, bigFlag));
							matchGroups[row][col] = 0xFFFFFFFF;
							matchOrder[row][col] = 2147483647;
						}
					}
				}
			}
		}
		if (!matchWidgets.isEmpty())
		{
			lastMatchCount = matched;
			lastBonus = pieceType | bonusFlags;
			scoreBox.start();
			if (matched > maxMatch) {
				maxMatch = matched;
			}
			if (matched > 3 && level > 8) {
				specialPending = true;
			}
			// Worked: a group of 4 scores 50 + 200 = 250, doubled to 500 if it held a type 9
			// piece.
			levelScore = 50 + 50 * matched;
			levelScore = levelScore + ((bonusFlags & 65536) != 0 ? levelScore : 0);
			// A single-group score counts as a record only when it is above 500 and beats the
			// stored best.
			if (levelScore > 500 && levelScore > SaveData.records[2]) {
				SaveData.records[2] = levelScore;
				if (SaveData.checkAward(2)) {
					addMessage(new StringBuffer().append(Strings.get(99)).append(SaveData.records[2]).append(".").toString());
					SaveData.save();
				}
			}
			score = score + levelScore;
			if (mode == 1 && score > SaveData.records[3]) {
				SaveData.records[3] = score;
			}
			piecesCleared++;
		}
		if (!matchWidgets.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Allocates the board arrays and places the board in the given area. createSprites must run
	 * first, because layoutBoard reads shadowSprite and this method reads footer. newGame relies
	 * on the boardOffY computed here.
	 */
	public static void startLevel(int boardX, int boardY, int screenWidth, int screenHeight) throws Exception
	{
		GameBoard.boardX = boardX;
		GameBoard.boardY = boardY;
		GameBoard.screenWidth = screenWidth;
		GameBoard.screenHeight = screenHeight;
		board = new int[6][6];
		matchGroups = new int[6][6];
		matchOrder = new int[6][6];
		rowBuffer = new int[6];
		animKind = new int[6][6];
		cellPos = new int[6][12];
		trayPos = new int[12];
		slotPos = new int[12];
		focusArea = 1;
		layoutBoard();
		Device.lastTick = System.currentTimeMillis();
		// '+' binds before '>>', so the whole sum is halved: with boardX 0, a width of 240 and a
		// board width of 199, this gives 20.
		boardOffX = GameBoard.boardX + (GameBoard.screenWidth - boardWidth()) >> 1;
		// The board sits just above the footer, with a 4-pixel gap.
		boardOffY = GameBoard.boardY + GameBoard.screenHeight - footer.frameHeight(0) - 4;
		frame = 0;
		// Leaves both state and nextState at CHECK; newGame then points nextState at the intro.
		state = 2;
		nextState = 2;
		TextRenderer.setFont(128);
		// The score box animates from above the screen down to (2, 2).
		scoreBox = new Widget(null, 2, -TextRenderer.fontHeight(), 2, 2, bubbleShape, 0);
		Device.lastTick = System.currentTimeMillis();
	}

	/**
	 * Width from column 0 to column 5 plus one piece: with 33-pixel columns, 165 - 0 + 1 + 33 =
	 * 199.
	 */
	private static int boardWidth()
	{
		return cellPos[0][10] - cellPos[0][0] + 1 + 33;
	}

	/**
	 * Draws one frame from the current state without changing the board. Its only state change is
	 * on the NEXT screen with gameKind above 0, where it forces subState 2. Any exception ends the
	 * frame without drawing the rest.
	 */
	public static void paint(Graphics graphics)
	{
		try
		{
			int tileX = 0;
			// The sky fills down to where the background strip begins above the HUD bar.
			int skyBottom = boardOffY - 33 - (bgSprite == null ? 0 : bgSprite.frameHeight(0));
			graphics.setColor(526393);
			graphics.fillRect(0, 0, Device.screenWidth, skyBottom);
			if (bgSprite != null) {
				for (; tileX < Device.screenWidth; tileX += bgSprite.frameWidth(0)) {
					bgSprite.drawFrame(graphics, 0, tileX, skyBottom);
				}
			}
			graphics.setColor(0);
			graphics.fillRect(0, boardOffY - 33, Device.screenWidth, 33);
			graphics.setColor(4076407);
			// Progress bar: for example, 240 pixels wide with 10 of 30 groups cleared gives 80.
			graphics.fillRect(0, boardOffY - 33, Device.screenWidth * piecesCleared / goalCount, 33);
			int stripX = 0;
			if (bgSprite != null) {
				for (; stripX < Device.screenWidth; stripX += bgSprite.frameWidth(1)) {
					bgSprite.drawFrame(graphics, 1, stripX, boardOffY);
				}
			}
			int floorY = boardOffY + (bgSprite == null ? 0 : bgSprite.frameHeight(1));
			graphics.setColor(4076407);
			graphics.fillRect(0, floorY, Device.screenWidth, Device.screenHeight - floorY);
			Effects.draw(graphics, 0, boardOffY - 33);
			TextRenderer.setFont(128);
			TextRenderer.setColors(16777215, 0);
			graphics.setColor(16777215);
			// Anchor 24 is Graphics RIGHT | TOP, so the score is right-aligned at the top edge.
			TextRenderer.drawString(graphics, screenWidth - 1, 1, new StringBuffer().append("$").append(score).toString(), 24);
			footer.drawFrame(graphics, 0, screenWidth - footer.frameWidth(0) >> 1, boardOffY + 4);
			// The board and cursor are not drawn on the results screen.
			if (state != NEXT) {
				// The cursor is hidden while rows animate in or out and during the intro.
				if (state != FILL && state != EXPAND && state != INTRO) {
					if (focusArea == 1) {
						drawPlayButton(graphics, cursorCol, trayPos[cursorCol * 2] + boardOffX, trayPos[cursorCol * 2 + 1] + boardOffY);
					} else if (focusArea == 0) {
						drawIcon(graphics, cursorRow, slotPos[cursorRow * 2] + boardOffX, slotPos[cursorRow * 2 + 1] + boardOffY);
					}
				}
				for (int row = 0; row < 6; row++) {
					for (int col = 0; col < 6; col++) {
						int x = cellPos[row][col * 2] + boardOffX;
						int y = cellPos[row][col * 2 + 1] + boardOffY;
						// Negative values, meaning empty cells, draw nothing.
						if (board[row][col] >= 0) {
							// Specials are excluded because a type 9 countdown shares bit
							// 0x100000; for example, 180 << 16 has that bit set.
							boolean big = ((board[row][col] & 0x100000) != 0) && !isSpecial(board[row][col]);
							// In SWAP and SLIDE, only the selected row or column follows animPath.
							if (state != SWAP && state != SLIDE) {
								if (state != MATCH && state != CHECK)
								{
									// FILL: rows below topRowAnim are settled, the row at
									// topRowAnim drops in by topPanel.y, and rows above it are not
									// drawn yet.
									if (state == FILL) {
										if (row > topRowAnim) {
											sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y);
										} else if (row == topRowAnim) {
											sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y + topPanel.y);
										}
									}
									else if (state == EXPAND) {
										// EXPAND: rows above bottomRowAnim stay put, the row at
										// bottomRowAnim slides down by bottomPanel.y, and rows
										// below it are already gone.
										if (row < bottomRowAnim) {
											sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y);
											if (big) {
												sprites[12].drawFrame(graphics, col, x, y);
											}
										} else if (row == bottomRowAnim) {
											sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y + bottomPanel.y);
											if (big) {
												sprites[12].drawFrame(graphics, col, x, y + bottomPanel.y);
											}
										}
									}
									else {
										// The hinted column wiggles vertically and the hinted row
										// horizontally, by hintShift.
										if (col == hintCol) {
											y = y + hintShift;
										}
										if (row == hintRow) {
											x = x + hintShift;
										}
										sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y);
										if (big) {
											sprites[12].drawFrame(graphics, col, x, y);
										}
									}
								}
								else
								{
									// MATCH and CHECK: cells being refilled move along a half path
									// chosen by animKind.
									switch (animKind[row][col])
									{
									case 0:
										sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y);
										if (big) {
											sprites[12].drawFrame(graphics, col, x, y);
										}
										break;
									case 1:
										sprites[typeOf(board[row][col])].drawFrame(graphics, col, x + rightHalfPath[frame * 2], y + rightHalfPath[frame * 2 + 1]);
										if (big) {
											sprites[12].drawFrame(graphics, col, x + rightHalfPath[frame * 2], y + rightHalfPath[frame * 2 + 1]);
										}
										break;
									case 2:
										sprites[typeOf(board[row][col])].drawFrame(graphics, col, x + leftHalfPath[frame * 2], y + leftHalfPath[frame * 2 + 1]);
										if (big) {
											sprites[12].drawFrame(graphics, col, x + leftHalfPath[frame * 2], y + leftHalfPath[frame * 2 + 1]);
										}
										break;
									}
								}
							}
							else if ((focusArea == 0) && row == cursorRow) {
								sprites[typeOf(board[row][col])].drawFrame(graphics, col, x + animPath[frame * 2], y + animPath[frame * 2 + 1]);
								if (big) {
									sprites[12].drawFrame(graphics, col, x + animPath[frame * 2], y + animPath[frame * 2 + 1]);
								}
							} else if ((focusArea == 1) && col == cursorCol) {
								sprites[typeOf(board[row][col])].drawFrame(graphics, col, x + animPath[frame * 2], y + animPath[frame * 2 + 1]);
								if (big) {
									sprites[12].drawFrame(graphics, col, x + animPath[frame * 2], y + animPath[frame * 2 + 1]);
								}
							} else {
								sprites[typeOf(board[row][col])].drawFrame(graphics, col, x, y);
								if (big) {
									sprites[12].drawFrame(graphics, col, x, y);
								}
							}
						}
					}
				}
				switch (state)
				{
				case 3:
					for (int row = 0; row < 6; row++) {
						for (int col = 0; col < 6; col++) {
							if (matchGroups[row][col] >= 0) {
								boolean big = ((matchGroups[row][col] & 0x100000) != 0) && !isSpecial(matchGroups[row][col]);
								int x = cellPos[row][col * 2] + boardOffX;
								int y = cellPos[row][col * 2 + 1] + boardOffY;
								// matched pieces rise above the board over four ticks
								int liftedY = y - 33 - 33 * (idleTicks > 4 ? 4 : idleTicks) / 4;
								// Worked: idleTicks 2 gives y - 33 - 16 = y - 49. From tick 4 on
								// the piece stays at y - 66, where RESCORE draws it.
								sprites[typeOf(matchGroups[row][col])].drawFrame(graphics, col, x, liftedY);
								if (big) {
									sprites[12].drawFrame(graphics, col, x, liftedY);
								}
							}
						}
					}
					break;
				case 4:
					TextRenderer.setFont(128);
					TextRenderer.setColors(16777215, 0);
					graphics.setColor(16777215);
					// The score text shows while scoreBox is still moving. A group that held a
					// type 11 piece shows Strings 50 instead of a score.
					if (!scoreBox.done) {
						if ((lastBonus & 0x40000) != 0) {
							TextRenderer.drawString(graphics, scoreBox.x, scoreBox.y, Strings.get(50), 20);
						} else {
							// String id 39 plus the type names the group's piece type.
							TextRenderer.drawString(graphics, scoreBox.x, scoreBox.y, new StringBuffer().append(Strings.get(39 + typeOf(lastBonus))).append(" $").append(levelScore).toString(), 20);
						}
					}
					for (int row = 0; row < 6; row++) {
						for (int col = 0; col < 6; col++) {
							if (matchGroups[row][col] >= 0) {
								boolean big = ((matchGroups[row][col] & 0x100000) != 0) && !isSpecial(matchGroups[row][col]);
								int x = cellPos[row][col * 2] + boardOffX;
								int y = cellPos[row][col * 2 + 1] + boardOffY;
								int liftedY = y - 66;
								sprites[typeOf(matchGroups[row][col])].drawFrame(graphics, col, x, liftedY);
								if (big) {
									sprites[12].drawFrame(graphics, col, x, liftedY);
								}
							}
						}
					}
					cursorPiece.draw(graphics, chainLength);
					// Stacked widgets are drawn in slotOrder order first, then any beyond that
					// table in list order.
					for (int slot = 0; slot < slotOrder.length; slot++)
					{
						short index;
						if ((index = slotOrder[slot]) < matchWidgets.size())
						{
							Widget piece = (Widget)matchWidgets.elementAt(index);
							piece.draw(graphics, 2);
							if ((piece.flags & 0x100000) != 0) {
								sprites[12].drawFrame(graphics, 2, piece.x, piece.y);
							}
						}
					}
					for (int index = slotOrder.length; index < matchWidgets.size(); index++)
					{
						Widget piece = (Widget)matchWidgets.elementAt(index);
						piece.draw(graphics, 2);
						if ((piece.flags & 0x100000) != 0) {
							sprites[12].drawFrame(graphics, 2, piece.x, piece.y);
						}
					}
					break;
				}
			}
			// Each label is drawn as a rounded pill padded half a line on each side.
			if (!leftButton.done) {
				TextRenderer.setFont(128);
				int lineHeight = TextRenderer.fontHeight();
				String label = Strings.get(125);
				graphics.setColor(4220134);
				graphics.fillRoundRect(leftButton.x - lineHeight / 2, leftButton.y, TextRenderer.stringWidth(label) + lineHeight, TextRenderer.fontHeight(), lineHeight, lineHeight);
				graphics.setColor(16777215);
				TextRenderer.drawString(graphics, leftButton.x, leftButton.y + 0, label, 20);
			}
			if (!rightButton.done) {
				TextRenderer.setFont(128);
				int lineHeight = TextRenderer.fontHeight();
				String label = Strings.get(124);
				graphics.setColor(4220134);
				graphics.fillRoundRect(rightButton.x - lineHeight / 2, rightButton.y, TextRenderer.stringWidth(label) + lineHeight, TextRenderer.fontHeight(), lineHeight, lineHeight);
				graphics.setColor(16777215);
				TextRenderer.drawString(graphics, rightButton.x, rightButton.y + 0, label, 20);
			}
			// Results, intro or message overlays are drawn on top of everything above.
			if (state == NEXT) {
				if (gameKind > 0) {
					subState = 2;
					setState(NEXT);
				}
				drawResults(graphics, subState, level, maxMatch, bestCombo, bestTypes, score);
			} else if (state == INTRO) {
				drawIntro(graphics);
			} else if (state == MESSAGE) {
				drawMessageBox(graphics);
			}
			int keyWidth = StatusBar.softKeys.frameWidth(0);
			int keyHeight = StatusBar.softKeys.frameHeight(0);
			// Soft key frame 0 goes on the right when keys are swapped and on the left otherwise.
			// It is hidden on the timed-out results when gameKind is above 0.
			if (Keys.softKeysSwapped) {
				if (subState != 2 && gameKind > 0 || gameKind == 0) {
					StatusBar.softKeys.drawFrame(graphics, 0, Device.screenWidth - keyWidth - 1 - 0, Device.screenHeight - keyHeight - 1);
				}
			} else if (subState != 2 && gameKind > 0 || gameKind == 0) {
				StatusBar.softKeys.drawFrame(graphics, 0, 0, Device.screenHeight - keyHeight - 1);
			}
			// Soft key frame 1 is hidden on screen 7 and on the game-over results (subState 2 or
			// 3).
			if (Device.screen != 7 && ((state != NEXT) || (state == NEXT && subState != 2 && subState != 3)))
			{
				if (Keys.softKeysSwapped) {
					StatusBar.softKeys.drawFrame(graphics, 1, 0, Device.screenHeight - keyHeight - 1);
				} else {
					StatusBar.softKeys.drawFrame(graphics, 1, Device.screenWidth - keyWidth - 1 - 0, Device.screenHeight - keyHeight - 1);
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Advances one tick, in this order. The back mask saves and leaves. The skip mask saves the
	 * next level and shows results. A pending nextState is applied with exit then entry actions.
	 * The current state's logic runs. In MATCH and RESCORE the cursor can still move. Countdowns
	 * decay in SELECT, SWAP and SLIDE. Finally the timer updates, and a timeout forces results
	 * subState 2 over whatever was set earlier in the tick.
	 */
	public static void update()
	{
		// The back mask is ignored on the game-over results, so only the results screen's own
		// handling applies there.
		if (Keys.pressed(64) && ((state != NEXT) || (state == NEXT && subState != 2 && subState != 3))) {
			if (SaveData.needsSave()) {
				SaveData.save();
			}
			SaveData.saveSlot(mode);
			Device.setScreen(3);
			return;
		}
		// Skipping writes the next level and the current score to the save slot, as if the level
		// had been cleared.
		if (canSkip && Keys.pressed(16384)) {
			SaveData.slots[mode][0] = 1;
			SaveData.slots[mode][1] = level + 1;
			SaveData.slots[mode][2] = score;
			if (mode == 1) {
				// skipping a level unlocks every checkpoint up to it
				switch (level) {
				case 3:
					SaveData.records[4] = SaveData.records[4] | 1;
					break;
				// These cases fall through downward: for example, level 12 ORs 8, 4, 2 and 1,
				// giving 15. Level 3 sets only bit 1, and other levels set nothing.
				case 24:
					SaveData.records[4] = SaveData.records[4] | 128;
				case 21:
					SaveData.records[4] = SaveData.records[4] | 64;
				case 18:
					SaveData.records[4] = SaveData.records[4] | 32;
				case 15:
					SaveData.records[4] = SaveData.records[4] | 16;
				case 12:
					SaveData.records[4] = SaveData.records[4] | 8;
				case 9:
					SaveData.records[4] = SaveData.records[4] | 4;
				case 6:
					SaveData.records[4] = SaveData.records[4] | 2;
					SaveData.records[4] = SaveData.records[4] | 1;
					break;
				}
			}
			if (SaveData.needsSave()) {
				SaveData.save();
			}
			SaveData.saveSlot(mode);
			subState = 1;
			setState(NEXT);
			return;
		}
		// Exit actions of the old state.
		if (state != nextState) {
			switch (state) {
			case 0:
				hintShift = 0;
				break;
			case 2:
				idleTicks = 0;
				break;
			case 8:
				hintShift = 0;
				lastMoveTime = Device.time;
				break;
			case 10:
				// Only queued messages are removed, and only on leaving MESSAGE, so CHECK shows
				// the next queued text on its next pass.
				if ((msgId & 65536) != 0) {
					messages.removeElementAt(0);
				}
				textLines = null;
				Sound.stop();
				Effects.setPaused(false);
				// Resetting lastMoveTime keeps the time spent reading from triggering the hint
				// wiggle.
				lastMoveTime = Device.time;
				break;
			case 12:
				lastMoveTime = Device.time;
				break;
			case 13:
				disposeIntro();
				break;
			}
			// Entry actions of the new state.
			state = nextState;
			switch (state)
			{
			case 0:
				// A new move starts here: shifts are counted from zero and can still be rolled
				// back.
				slideEnabled = true;
				lastHintTime = Device.time;
				lastInputTime = Device.time;
				rowShift = 0;
				colShift = 0;
				break;
			case 1:
				frame = 0;
				stateTime = Device.time;
				break;
			case 3:
				// Once a match has formed, the move is kept and is no longer rolled back.
				slideEnabled = false;
				frame = 0;
				stateTime = Device.time;
				break;
			case 4:
				// Starts the HUD carrier and scores the first group immediately.
				scoreBox.start();
				cursorPiece.start();
				removeMatches();
				stateTime = Device.time;
				break;
			case 6:
				pauseDelay = 50;
				// Undo direction: net upward column shifts (rowShift > 0) are undone downward, and
				// net right row shifts (colShift > 0) leftward.
				if (rowShift > 0)
					animPath = returnDownPath;
				else if (rowShift < 0)
					animPath = returnUpPath;
				else if (colShift > 0)
					animPath = returnLeftPath;
				else
					animPath = returnRightPath;
				frame = 0;
				stateTime = Device.time;
				break;
			case 8:
				leftButton.finish();
				rightButton.finish();
				Effects.setPaused(true);
				idleTicks = 0;
				stateTime = Device.time;
				break;
			case 10:
				Sound.play(-1, false, true);
				break;
			case 11:
				leftButton.finish();
				rightButton.finish();
				// bottomRowAnim 6 keeps every row drawn until the first tick starts row 5 sliding
				// away.
				bottomRowAnim = 6;
				stateTime = 0;
				break;
			case 12:
				fillBoard();
				leftButton.finish();
				rightButton.finish();
				// topRowAnim 6 hides every row until the first tick starts row 5 dropping in;
				// fillBoard has already filled the board.
				topRowAnim = 6;
				stateTime = 0;
				break;
			case 13:
				// The board is cleared so nothing shows behind the intro; it is filled on entry to
				// FILL.
				clearBoard();
				Effects.setPaused(true);
				initIntro(Device.screenWidth / 2, boardOffY + footer.frameHeight(0) / 2);
				stateTime = 0;
				idleTicks = 0;
				break;
			}
		}
		// The intro advances every 50 ms and hands over to FILL when updateIntro reports it is
		// finished.
		if (state == INTRO) {
			if (Device.time - stateTime > 50) {
				if (updateIntro()) {
					setState(FILL);
				}
				stateTime = Device.time;
			}
		}
		else if (state == FILL) {
			// Confirm skips the drop-in. On the very first game, tip 57 is shown (followed by 58)
			// before play starts.
			if (Keys.pressed(4144)) {
				if (topPanel != null) {
					topPanel.finish();
				}
				topRowAnim = 0;
				Effects.setPaused(false);
				if ((SaveData.records[5] & 1) == 0) {
					SaveData.records[5] = SaveData.records[5] | 1;
					SaveData.save();
					showMessage(57);
				} else {
					setState(CHECK);
				}
			} else {
				Effects.setPaused(true);
				// Created once and finished at once, so its first update reports arrival and
				// starts row 5.
				if (topPanel == null) {
					int startY = cellPos[5][1] + boardOffY + 33;
					topPanel = new Widget(null, 0, -startY, 0, 0, 7, 0);
					topPanel.finish();
				}
				if (Device.time - stateTime < 50) {
					return;
				}
				stateTime = Device.time;
				// Each arrival moves to the next row up and starts it fully above the screen, at
				// offset -(row y + boardOffY + 33).
				if (topPanel.update() && topRowAnim > 0) {
					topRowAnim--;
					int startY = cellPos[topRowAnim][1] + boardOffY + 33;
					topPanel.setPath(0, -startY, 0, 0);
				}
				if (topRowAnim == 0 && topPanel.done) {
					Effects.setPaused(false);
					if ((SaveData.records[5] & 1) == 0) {
						SaveData.records[5] = SaveData.records[5] | 1;
						SaveData.save();
						showMessage(57);
					} else {
						setState(CHECK);
					}
				}
			}
		}
		else if (state == EXPAND) {
			// Confirm skips the slide-out and goes straight to the level-cleared results.
			if (Keys.pressed(4144)) {
				if (bottomPanel != null) {
					bottomPanel.finish();
				}
				bottomRowAnim = 0;
				clearBoard();
				subState = 1;
				setState(NEXT);
			} else {
				Effects.setPaused(true);
				if (bottomPanel == null) {
					int rowY = cellPos[5][1] + boardOffY;
					bottomPanel = new Widget(null, 0, 0, 0, Device.screenHeight - rowY, 7, 0);
					bottomPanel.finish();
				}
				if (Device.time - stateTime < 50) {
					return;
				}
				stateTime = Device.time;
				// Each arrival starts the next row up, sliding it down by its distance to the
				// bottom of the screen.
				if (bottomPanel.update() && bottomRowAnim > 0) {
					bottomRowAnim--;
					int rowY = cellPos[bottomRowAnim][1] + boardOffY;
					bottomPanel.setPath(0, 0, 0, Device.screenHeight - rowY);
				}
				if (bottomRowAnim == 0 && bottomPanel.done) {
					clearBoard();
					subState = 1;
					setState(NEXT);
				}
			}
		}
		else if (state == SELECT)
		{
			// Level cleared: save the next level and score, set EXPAND, and in mode 1 mark the
			// milestone bit for levels 3, 6, and so on up to 24, queuing that milestone's award
			// text. setState only records EXPAND, so the rest of this block still runs this tick.
			if (piecesCleared >= goalCount) {
				Sound.play(1, false, true);
				SaveData.slots[mode][0] = 1;
				SaveData.slots[mode][1] = level + 1;
				SaveData.slots[mode][2] = score;
				setState(EXPAND);
				if (mode == 1) {
					switch (level) {
					case 3:
						SaveData.records[4] = SaveData.records[4] | 1;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(81)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 6:
						SaveData.records[4] = SaveData.records[4] | 2;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(82)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 9:
						SaveData.records[4] = SaveData.records[4] | 4;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(83)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 12:
						SaveData.records[4] = SaveData.records[4] | 8;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(84)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 15:
						SaveData.records[4] = SaveData.records[4] | 16;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(85)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 18:
						SaveData.records[4] = SaveData.records[4] | 32;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(86)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 21:
						SaveData.records[4] = SaveData.records[4] | 64;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(87)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					case 24:
						SaveData.records[4] = SaveData.records[4] | 128;
						if (SaveData.checkAward(4)) {
							addMessage(new StringBuffer().append(Strings.get(101)).append("\n").append(Strings.get(88)).append("\n").append(Strings.get(102)).toString());
						}
						break;
					}
				}
				if (SaveData.needsSave()) {
					SaveData.save();
				}
				SaveData.saveSlot(mode);
				return;
			}
			// One-time tips; the bits in records[5] stop them repeating, even across games.
			if ((SaveData.records[5] & 4) == 0 && Device.time - lastHintTime > 60000) {
				SaveData.records[5] = SaveData.records[5] | 4;
				SaveData.save();
				showMessage(59);
				return;
			}
			if ((SaveData.records[5] & 32) == 0 && Device.time - lastInputTime > 20000) {
				SaveData.records[5] = SaveData.records[5] | 32;
				SaveData.save();
				showMessage(62);
				return;
			}
			leftButton.update();
			rightButton.update();
			// wiggle the hinted row or column after a long pause
			if (Device.time - lastMoveTime > 20000 && (hintRow != -1 || hintCol != -1)) {
				hintShift = hintShift > 0 ? -1 : 1;
			} else {
				hintShift = 0;
			}
			switch (focusArea)
			{
			case 0:
				// Focus 0: two masks move cursorRow with wrap (5 to 0 and 0 to 5), two choose
				// rightPath or leftPath and start SWAP, and confirm switches to columns.
				if (Keys.pressed(32776)) {
					lastInputTime = Device.time;
					cursorRow++;
					cursorRow %= 6;
				} else if (Keys.pressed(516)) {
					lastInputTime = Device.time;
					cursorRow = --cursorRow < 0 ? 5 : cursorRow;
				} else if (Keys.pressed(8194)) {
					lastInputTime = Device.time;
					animPath = rightPath;
					// Writes nextState directly, which has the same effect as setState.
					nextState = SWAP;
				} else if (Keys.pressed(2049)) {
					lastInputTime = Device.time;
					animPath = leftPath;
					nextState = SWAP;
				} else if (Keys.pressed(4144)) {
					lastInputTime = Device.time;
					focusArea = 1;
					lastHintTime = Device.time;
					if ((SaveData.records[5] & 8) == 0) {
						SaveData.records[5] = SaveData.records[5] | 8;
						SaveData.save();
						showMessage(60);
					}
				}
				break;
			case 1:
				// Focus 1 works the same way, with cursorCol and upPath or downPath.
				if (Keys.pressed(8194)) {
					lastInputTime = Device.time;
					cursorCol++;
					cursorCol %= 6;
				} else if (Keys.pressed(2049)) {
					lastInputTime = Device.time;
					cursorCol = --cursorCol < 0 ? 5 : cursorCol;
				} else if (Keys.pressed(516)) {
					lastInputTime = Device.time;
					animPath = upPath;
					nextState = SWAP;
				} else if (Keys.pressed(32776)) {
					lastInputTime = Device.time;
					animPath = downPath;
					nextState = SWAP;
				} else if (Keys.pressed(4144)) {
					lastInputTime = Device.time;
					focusArea = 0;
					lastHintTime = Device.time;
					if ((SaveData.records[5] & 0x10) == 0) {
						SaveData.records[5] = SaveData.records[5] | 0x10;
						SaveData.save();
						showMessage(61);
					}
				}
				break;
			}
		}
		else if (state == NEXT)
		{
			// With gameKind 2, the only way out is the back mask on the timed-out results.
			if (gameKind == 2) {
				if (Keys.pressed(64)) {
					switch (subState) {
					case 2:
						Device.inGame = false;
						Device.setScreen(3);
						break;
					}
				}
			}
			else if (Keys.pressed(4144)) {
				switch (subState) {
				case 1:
					nextLevel();
					break;
				case 2:
				case 3:
					Device.inGame = false;
					Device.setScreen(3);
					break;
				}
			}
			// Any error from opening shareUrl is ignored.
			if (gameKind == 2 && Keys.pressed(32)) {
				try {
					Sushi.openUrl(shareUrl);
				} catch (Exception e) {
				}
			}
			if (Device.time - stateTime > 50) {
				idleTicks++;
			}
		}
		else if (state == MESSAGE)
		{
			// Keys are ignored for 500 ms after showMessage, so a press at that moment does not
			// dismiss the box at once.
			if (Device.time - stateTime > 500 && Keys.pressed(4144)) {
				if ((msgId & 65536) != 0) {
					setState(CHECK);
				} else {
					switch (msgId) {
					// Tip 57 chains to 58. Tips 64 and 65 were shown at the end of MATCH, so they
					// continue to RESCORE. The rest return to CHECK, which shows any further
					// pending tip.
					case 57:
						showMessage(58);
						break;
					case 58:
					case 62:
						setState(CHECK);
						break;
					case 59:
					case 60:
					case 61:
						setState(CHECK);
						break;
					case 63:
						setState(CHECK);
						break;
					case 64:
					case 65:
						setState(RESCORE);
						break;
					case 66:
					case 67:
					case 68:
					case 69:
						setState(CHECK);
						break;
					}
				}
			}
			if (Device.time - stateTime > 50) {
				idleTicks++;
			}
		}
		else if (state == SLIDE && Device.time - stateTime > pauseDelay) {
			pauseDelay = 50;
			frame++;
			stateTime = Device.time;
			leftButton.update();
			rightButton.update();
			advanceSlide();
		}
		else if (state == SWAP && Device.time - stateTime > 50) {
			frame++;
			leftButton.update();
			rightButton.update();
			stateTime = Device.time;
			if (frame < 6) {
				if (frame == 3) {
					if (focusArea == 0) {
						// Only one axis is tracked at a time; shifting a row clears any column
						// offset.
						rowShift = 0;
						if (animPath == leftPath) {
							shiftRowLeft(cursorRow);
							// colShift and rowShift wrap into -3..3. For example, a fourth right
							// shift takes 3 to 4, which is stored as -2, the same as two left
							// shifts.
							colShift--;
							if (colShift < -3) {
								colShift += 6;
							}
						} else if (animPath == rightPath) {
							shiftRowRight(cursorRow);
							colShift++;
							if (colShift > 3) {
								colShift -= 6;
							}
						}
					} else if (focusArea == 1) {
						colShift = 0;
						if (animPath == upPath) {
							shiftColumnUp(cursorCol);
							rowShift++;
							if (rowShift > 3) {
								rowShift -= 6;
							}
						} else if (animPath == downPath) {
							shiftColumnDown(cursorCol);
							rowShift--;
							if (rowShift < -3) {
								rowShift += 6;
							}
						}
					}
				}
			}
			else if (frame > 5 && frame < animPath.length >> 1)
			{
				// a held key chains another shift in the same direction
				if (Keys.held(8194) && focusArea == 0) {
					// Restarting at frame 1 reaches frame 3 again two ticks later, which shifts
					// the board once more.
					frame = 1;
					animPath = rightPath;
				} else if (Keys.held(2049) && focusArea == 0) {
					frame = 1;
					animPath = leftPath;
				} else if (Keys.held(516) && focusArea == 1) {
					frame = 1;
					animPath = upPath;
				} else if (Keys.held(32776) && focusArea == 1) {
					frame = 1;
					animPath = downPath;
				}
			} else {
				// At the end of the path, the frame is held at the last valid index and the result
				// is checked.
				frame--;
				setState(CHECK);
			}
		}
		else if (state == MATCH && Device.time - stateTime > 50) {
			frame++;
			leftButton.update();
			rightButton.update();
			idleTicks++;
			stateTime = Device.time;
			if (frame < rightHalfPath.length >> 1) {
				if (frame == (rightHalfPath.length >> 1) - 3) {
					spinRows();
				}
			} else if (markShifts()) {
				frame = 0;
			} else {
				frame = 0;
				// The tips for three stars and five powerups are shown once each before scoring
				// continues.
				if ((SaveData.records[5] & 128) == 0 && stars == 3) {
					SaveData.records[5] = SaveData.records[5] | 128;
					SaveData.save();
					showMessage(64);
				} else if ((SaveData.records[5] & 256) == 0 && powerups == 5) {
					SaveData.records[5] = SaveData.records[5] | 256;
					SaveData.save();
					showMessage(65);
				} else {
					setState(RESCORE);
				}
			}
		} else if (state == CHECK) {
			// Queued award texts come first, then the first-time explanation of each special,
			// before the board is examined.
			if (!messages.isEmpty()) {
				showMessage(65536);
				return;
			}
			if (bonusUnlocked && (SaveData.records[5] & 512) == 0) {
				SaveData.records[5] = SaveData.records[5] | 512;
				SaveData.save();
				showMessage(66);
				return;
			}
			if (specialUnlocked && (SaveData.records[5] & 2048) == 0) {
				SaveData.records[5] = SaveData.records[5] | 2048;
				SaveData.save();
				showMessage(68);
				return;
			}
			if (bigUnlocked && (SaveData.records[5] & 4096) == 0) {
				SaveData.records[5] = SaveData.records[5] | 4096;
				SaveData.save();
				showMessage(69);
				return;
			}
			if (starUnlocked && (SaveData.records[5] & 1024) == 0) {
				SaveData.records[5] = SaveData.records[5] | 1024;
				SaveData.save();
				showMessage(67);
				return;
			}
			leftButton.update();
			rightButton.update();
			// Match detection: rebuild matchGroups and matchOrder from scratch.
			boolean found = false;
			for (int row = 0; row < matchGroups.length; row++) {
				for (int col = 0; col < matchGroups[row].length; col++) {
					matchGroups[row][col] = -1;
					matchOrder[row][col] = 2147483647;
				}
			}
			int nextGroup = 0;
			// horizontal runs; special pieces join any run
			for (int row = 0; row < 6; row++)
			{
				int runType = -1;
				int runLength = 0;
				int runStart = 0;
				int firstSpecial = -1;
				int lastPlain = 0;
				int col = 0;
				while (col < 6)
				{
					// Until a plain piece sets the run type, specials only add to the length, and
					// an empty cell restarts the run just after it.
					if (runType == -1)
					{
						if (isSpecial(typeOf(board[row][col])))
						{
							runLength++;
							if (firstSpecial == -1) {
								firstSpecial = col;
							}
						}
						else if (board[row][col] == -1)
						{
							runLength = 0;
							runStart = col + 1;
							firstSpecial = -1;
						}
						else
						{
							runType = typeOf(board[row][col]);
							runLength++;
							lastPlain = col;
						}
					}
					else if (isSpecial(typeOf(board[row][col])))
					{
						runLength++;
						if (firstSpecial == -1) {
							firstSpecial = col;
						}
					}
					else if (runType == typeOf(board[row][col]))
					{
						runLength++;
						lastPlain = col;
					}
					else
					{
						// A different type ends the run; if it has three or more cells, specials
						// included, it is recorded.
						if (runLength >= 3)
						{
							int minGroup = 2147483647;
							for (int k = runStart; k < runStart + runLength; k++)
							{
								matchGroups[row][k] = runType;
								// If a cell already has a group, its id spreads to the whole run,
								// so crossing runs share one group.
								minGroup = Math.min(matchOrder[row][k], minGroup);
							}
							if (minGroup < 2147483647)
							{
								for (int k = runStart; k < runStart + runLength; k++) {
									matchOrder[row][k] = minGroup;
								}
							} else {
								for (int k = runStart; k < runStart + runLength; k++) {
									matchOrder[row][k] = nextGroup;
								}
								nextGroup++;
							}
							// After a run is recorded, its trailing specials are not reused by the
							// next run.
							firstSpecial = -1;
							found = true;
						}
						// A short run that ends in specials restarts at them so they can join the
						// next type. For example, A * B B first counts A * (two), then restarts at
						// * and finds * B B.
						if (firstSpecial != -1 && lastPlain < firstSpecial)
						{
							// restart the run at the trailing special pieces
							runStart = firstSpecial;
							runType = -1;
							runLength = 0;
							col = firstSpecial;
							continue;
						}
						runType = typeOf(board[row][col]);
						runStart = col;
						runLength = 1;
						lastPlain = col;
					}
					col++;
				}
				// Close any run that reaches the end of the row.
				if (runType != -1 && runLength >= 3)
				{
					int minGroup = 2147483647;
					int k = runStart;
					while (k < runStart + runLength) {
						try
						{
							matchGroups[row][k] = runType;
							minGroup = Math.min(matchOrder[row][k], minGroup);
							k++;
						}
						catch (Exception e)
						{
							return;
						}
					}
					if (minGroup < 2147483647)
					{
						for (int m = runStart; m < runStart + runLength; m++) {
							matchOrder[row][m] = minGroup;
						}
					} else {
						for (int m = runStart; m < runStart + runLength; m++) {
							matchOrder[row][m] = nextGroup;
						}
						nextGroup++;
					}
					found = true;
				}
			}
			// vertical runs; a special piece already in a row run keeps that run's type
			for (int col = 0; col < 6; col++)
			{
				int runType = -1;
				int runLength = 0;
				int runStart = 0;
				int firstSpecial = -1;
				int lastPlain = 0;
				int row = 0;
				while (row < 6)
				{
					if (runType == -1)
					{
						if (isSpecial(typeOf(board[row][col])))
						{
							// matchGroups here is the row scan's type for this special, or -1 if
							// it joined no row run.
							runType = matchGroups[row][col];
							runLength++;
							if (firstSpecial == -1) {
								firstSpecial = row;
							}
						}
						else if (board[row][col] == -1)
						{
							runLength = 0;
							runStart = row + 1;
							firstSpecial = -1;
						}
						else
						{
							runType = typeOf(board[row][col]);
							runLength++;
							lastPlain = row;
						}
					}
					else if (isSpecial(typeOf(board[row][col])))
					{
						// A special already counted in a row run of the same type acts as that
						// type. An unclaimed special is a wildcard. One claimed by a different
						// type ends this run.
						if (runType == matchGroups[row][col]) {
							runLength++;
							lastPlain = row;
						} else if (matchGroups[row][col] == -1) {
							runLength++;
							if (firstSpecial == -1) {
								firstSpecial = row;
							}
						} else {
							if (runLength >= 3) {
								int minGroup = 2147483647;
								for (int k = runStart; k < runStart + runLength; k++) {
									matchGroups[k][col] = runType;
									minGroup = Math.min(matchOrder[k][col], minGroup);
								}
								if (minGroup < 2147483647) {
									for (int k = runStart; k < runStart + runLength; k++) {
										matchOrder[k][col] = minGroup;
									}
								} else {
									for (int k = runStart; k < runStart + runLength; k++) {
										matchOrder[k][col] = nextGroup;
									}
									nextGroup++;
								}
								found = true;
							}
							firstSpecial = -1;
							runType = -1;
							runLength = 0;
						}
					}
					else if (runType == typeOf(board[row][col]))
					{
						runLength++;
						lastPlain = row;
					}
					else
					{
						if (runLength >= 3) {
							int minGroup = 2147483647;
							for (int k = runStart; k < runStart + runLength; k++) {
								matchGroups[k][col] = runType;
								minGroup = Math.min(matchOrder[k][col], minGroup);
							}
							if (minGroup < 2147483647) {
								for (int k = runStart; k < runStart + runLength; k++) {
									matchOrder[k][col] = minGroup;
								}
							} else {
								for (int k = runStart; k < runStart + runLength; k++) {
									matchOrder[k][col] = nextGroup;
								}
								nextGroup++;
							}
							firstSpecial = -1;
							found = true;
						}
						if (firstSpecial != -1 && lastPlain < firstSpecial) {
							runStart = firstSpecial;
							runType = -1;
							runLength = 0;
							row = firstSpecial;
							continue;
						}
						runType = typeOf(board[row][col]);
						runStart = row;
						runLength = 1;
						lastPlain = row;
					}
					row++;
				}
				if (runLength >= 3) {
					int minGroup = 2147483647;
					int k = runStart;
					while (k < runStart + runLength) {
						try
						{
							matchGroups[k][col] = runType;
							minGroup = Math.min(matchOrder[k][col], minGroup);
							k++;
						}
						catch (Exception e)
						{
							return;
						}
					}
					if (minGroup < 2147483647) {
						for (int m = runStart; m < runStart + runLength; m++) {
							matchOrder[m][col] = minGroup;
						}
					} else {
						for (int m = runStart; m < runStart + runLength; m++) {
							matchOrder[m][col] = nextGroup;
						}
						nextGroup++;
					}
					found = true;
				}
			}
			// Replace the run types with the actual pieces. Specials drop their upper bits, so a
			// type 9 countdown cannot be read as the big flag in removeMatches.
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 6; col++) {
					if (matchGroups[row][col] != -1) {
						matchGroups[row][col] = board[row][col];
						if (isSpecial(matchGroups[row][col])) {
							matchGroups[row][col] = matchGroups[row][col] & 65535;
						}
					}
				}
			}
			// The very first match shows tip 63 and returns; matching resumes when MESSAGE hands
			// back to CHECK.
			if (found && (SaveData.records[5] & 64) == 0) {
				SaveData.records[5] = SaveData.records[5] | 64;
				SaveData.save();
				showMessage(63);
				return;
			}
			if (found) {
				lastMoveTime = Device.time;
				// A match found right after the previous one is a combo; more than four in a row
				// grants award 1.
				if (inCombo) {
					comboCount++;
					powerups = powerups > 5 ? 5 : powerups + 1;
					rightButton.start();
					if (comboCount > bestCombo) {
						bestCombo = comboCount;
					}
					if (comboCount > 4) {
						SaveData.records[1] = 1;
						if (SaveData.checkAward(1)) {
							addMessage(Strings.get(97));
							SaveData.save();
						}
					}
				} else {
					comboCount = 0;
				}
				// More than one distinct group earns a star, and more than four grants award 0.
				matchedTypes = countMatchGroups();
				if (matchedTypes > 1) {
					stars = stars > 3 ? 3 : stars + 1;
					leftButton.start();
				}
				Sound.play(2, false, true);
				if (matchedTypes > 1 && level > 5) {
					bonusPending = true;
				}
				if (matchedTypes > 4) {
					SaveData.records[0] = 1;
					if (SaveData.checkAward(0)) {
						addMessage(Strings.get(95));
						SaveData.save();
					}
				}
				if (matchedTypes > bestTypes) {
					bestTypes = matchedTypes;
				}
				// Chooses which hudBar frame the carrier shows.
				chainLength = matchedTypes - 1;
				if (chainLength >= hudBar.frameCount) {
					chainLength = hudBar.frameCount;
				}
				// Matched cells are emptied on the board; their pieces live on in matchGroups for
				// drawing and scoring.
				for (int row = 0; row < 6; row++) {
					for (int col = 0; col < 6; col++) {
						if (matchGroups[row][col] != -1) {
							board[row][col] = -1;
						}
					}
				}
				setState(MATCH);
				inCombo = true;
			} else {
				inCombo = false;
				// No match: roll back an unmatched move if there is one; otherwise end the game if
				// no rotation can make a match; otherwise wait for input.
				if (slideEnabled && (rowShift != 0 || colShift != 0)) {
					setState(SLIDE);
				} else if (!findMove()) {
					SaveData.slots[mode][0] = 0;
					SaveData.saveSlot(mode);
					subState = 3;
					setState(NEXT);
				} else {
					setState(SELECT);
				}
			}
		} else if (state == RESCORE && Device.time - stateTime > 50) {
			stateTime = Device.time;
			boolean arrived = cursorPiece.update();
			scoreBox.update();
			leftButton.update();
			rightButton.update();
			if (arrived) {
				Effects.addBonus(lastMatchCount, lastBonus);
				if (!removeMatches()) {
					setState(CHECK);
				} else {
					cursorPiece.start();
				}
			} else {
				for (int index = 0; index < matchWidgets.size(); index++) {
					Widget piece = (Widget) matchWidgets.elementAt(index);
					piece.update();
					if (piece.done && index < slotOrder.length) {
						// Landed pieces follow the carrier at their stack offset.
						piece.moveTo(cursorPiece.x + stackOffsets[index * 2], cursorPiece.y + stackOffsets[index * 2 + 1]);
					}
				}
				// Once the first piece lands, pieces beyond the drawn slots are dropped.
				if (((Widget) matchWidgets.elementAt(0)).done && matchWidgets.size() > slotOrder.length) {
					matchWidgets.setSize(slotOrder.length);
				}
			}
		}
		// The cursor can move during the refill and scoring animations, but no shift can start.
		if (state == MATCH || state == RESCORE) {
			switch (focusArea) {
			case 0:
				if (Keys.pressed(32776)) {
					cursorRow++;
					cursorRow %= 6;
				} else if (Keys.pressed(516)) {
					cursorRow = --cursorRow < 0 ? 5 : cursorRow;
				} else if (Keys.pressed(4144)) {
					focusArea = 1;
				}
				break;
			case 1:
				if (Keys.pressed(8194)) {
					cursorCol++;
					cursorCol %= 6;
				} else if (Keys.pressed(2049)) {
					cursorCol = --cursorCol < 0 ? 5 : cursorCol;
				} else if (Keys.pressed(4144)) {
					focusArea = 0;
				}
				break;
			}
		}
		if (state == SELECT || state == SWAP || state == SLIDE) {
			// Type 9 countdowns run only while the player can act.
			decayBonuses();
		}
		Effects.update();
		// A timeout overrides any nextState set earlier this tick.
		if (Effects.timeLeft <= 0) {
			SaveData.slots[mode][0] = 0;
			SaveData.saveSlot(mode);
			subState = 2;
			setState(NEXT);
		}
	}

	/**
	 * Rotates a row one cell left. The piece leaving column 0 re-enters at column 5, unless it is
	 * an expired type 11, which is replaced by a new random tile.
	 */
	private static final void shiftRowLeft(int row)
	{
		int temp;
		if (typeOf(temp = board[row][0]) == 11) {
			temp = randomTile(typeCount);
		}
		for (int idx = 0; idx < 5; idx = idx + 1) {
			board[row][idx] = board[row][idx + 1];
		}
		board[row][5] = temp;
	}

	/**
	 * The same rotation to the right: column 5 wraps to column 0, with the same type 11
	 * replacement.
	 */
	private static final void shiftRowRight(int row)
	{
		int temp;
		if (typeOf(temp = board[row][5]) == 11) {
			temp = randomTile(typeCount);
		}
		for (int idx = 5; idx > 0; idx = idx - 1) {
			board[row][idx] = board[row][idx - 1];
		}
		board[row][0] = temp;
	}

	/**
	 * Column rotation up: row 0 wraps to row 5, with the same type 11 replacement.
	 */
	private static final void shiftColumnUp(int col)
	{
		int temp;
		if (typeOf(temp = board[0][col]) == 11) {
			temp = randomTile(typeCount);
		}
		for (int idx = 0; idx < 5; idx = idx + 1) {
			board[idx][col] = board[idx + 1][col];
		}
		board[5][col] = temp;
	}

	/**
	 * Column rotation down: row 5 wraps to row 0, with the same type 11 replacement.
	 */
	private static final void shiftColumnDown(int col)
	{
		int temp;
		if (typeOf(temp = board[5][col]) == 11) {
			temp = randomTile(typeCount);
		}
		for (int idx = 5; idx > 0; idx = idx - 1) {
			board[idx][col] = board[idx - 1][col];
		}
		board[0][col] = temp;
	}

	/**
	 * The change is deferred: update applies it on its next call, running exit and entry actions.
	 */
	private static void setState(int newState)
	{
		nextState = newState;
	}

	/**
	 * One refill step for every row, with each half filled toward the centre. In columns 2 down to
	 * 0, every cell from the innermost empty one outward takes its left neighbour, and column 0
	 * gets a new tile; columns 3 to 5 mirror this from the right. Worked: a left half [A, B, -1]
	 * becomes [new, A, B].
	 */
	private static final void spinRows()
	{
		for (int row = 0; row < 6; row++)
		{
			boolean spinning = false;
			for (int col = 2; col >= 0; col--)
			{
				if (spinning || board[row][col] == -1)
				{
					spinning = true;
					if (col > 0)
						board[row][col] = board[row][col - 1];
					else
						board[row][0] = randomTile(typeCount);
				}
			}
			spinning = false;
			for (int col = 3; col < 6; col++)
			{
				if (spinning || board[row][col] == -1)
				{
					spinning = true;
					if (col < 5)
						board[row][col] = board[row][col + 1];
					else
						board[row][5] = randomTile(typeCount);
				}
			}
		}
	}

	/**
	 * The type is the low 16 bits, which drops the big flag and any countdown.
	 */
	private static final int typeOf(int piece)
	{
		return piece & 65535;
	}

	/**
	 * Marks which cells move in the next refill step, using the same rule as spinRows: everything
	 * from the innermost empty cell of each half outward. Returns true while any row still has an
	 * empty cell, so MATCH keeps animating and refilling.
	 */
	private static final boolean markShifts()
	{
		boolean any = false;
		for (int row = 0; row < 6; row++)
		{
			boolean spinning = false;
			for (int col = 2; col >= 0; col--)
			{
				if (!spinning && board[row][col] != -1)
				{
					animKind[row][col] = 0;
				}
				else
				{
					spinning = true;
					animKind[row][col] = 2;
					any = true;
				}
			}
			spinning = false;
			for (int col = 3; col < 6; col++)
			{
				if (!spinning && board[row][col] != -1)
				{
					animKind[row][col] = 0;
				}
				else
				{
					spinning = true;
					animKind[row][col] = 1;
					any = true;
				}
			}
		}
		return any;
	}

	/**
	 * At frame length - 2 of animPath, undoes one net shift of the cursor row or column. When a
	 * pass ends with shifts still left, it replays the path; otherwise it holds the last frame and
	 * returns to SELECT.
	 */
	private static final void advanceSlide()
	{
		if (frame < animPath.length >> 1)
		{
			if (frame == (animPath.length >> 1) - 2)
			{
				if (colShift != 0)
				{
					if (colShift > 0)
					{
						shiftRowLeft(cursorRow);
						colShift--;
					}
					else if (colShift < 0)
					{
						shiftRowRight(cursorRow);
						colShift++;
					}
				}
				else if (rowShift != 0)
				{
					if (rowShift < 0)
					{
						shiftColumnUp(cursorCol);
						rowShift++;
					}
					else if (rowShift > 0)
					{
						shiftColumnDown(cursorCol);
						rowShift--;
					}
				}
			}
		}
		else
		{
			if (rowShift != 0 || colShift != 0)
				frame = 0;
			else
			{
				frame--;
				setState(SELECT);
			}
		}
	}

	/**
	 * Counts distinct group ids in matchOrder, using the ids as indexes into a 12-slot table.
	 */
	private static int countMatchGroups()
	{
		int total = 0;
		int[] counts = new int[12];
		for (int i = 0; i < counts.length; i++)
		{
			counts[i] = 0;
		}
		for (int r = 0; r < 6; r++)
		{
			for (int c = 0; c < 6; c++)
			{
				if (matchOrder[r][c] != 2147483647)
				{
					counts[matchOrder[r][c]]++;
				}
			}
		}
		for (int i = 0; i < counts.length; i++)
		{
			if (counts[i] > 0)
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * Starts a game at startLevel with startScore. It clears the special-unlock flags and
	 * per-level counters, builds the slide-in labels and the HUD carrier on first use, and points
	 * nextState at INTRO. state is set to CHECK, so the first update runs CHECK's exit (idleTicks
	 * reset) before INTRO's entry clears the board.
	 */
	public static final void newGame(int startLevel, int startScore) throws Exception
	{
		bonusUnlocked = false;
		specialUnlocked = false;
		starUnlocked = false;
		bigUnlocked = false;
		stars = 0;
		powerups = 0;
		hintRow = -1;
		hintCol = -1;
		hintShift = 0;
		if (rightButton == null || leftButton == null) {
			TextRenderer.setFont(128);
			int pad = 2 * TextRenderer.fontHeight();
			int rightY = boardOffY - 33 + (Device.screenHeight - 33 - boardOffY - pad) / 2;
			int leftY = rightY + TextRenderer.fontHeight();
			int rightWidth = TextRenderer.stringWidth(Strings.get(124));
			int leftWidth = TextRenderer.stringWidth(Strings.get(125));
			// Each label slides fully across the screen: the right one from off the left edge to
			// off the right edge, the left one the other way. finish() leaves them hidden until
			// start() is called.
			rightButton = new Widget(null, -rightWidth - pad / 4, rightY, Device.screenWidth + pad / 4, rightY, dialogOffsets, 0);
			rightButton.finish();
			leftButton = new Widget(null, Device.screenWidth + pad / 4, leftY, -leftWidth - pad / 4, leftY, cursorOffsets, 0);
			leftButton.finish();
		}
		needsRefresh = true;
		levelsPlayed[mode]++;
		if (gameKind == 2) {
			SaveData.slots[mode][2]++;
		}
		if (levelsPlayed[mode] > SaveData.slots[mode][2]) {
			SaveData.slots[mode][2] = levelsPlayed[mode];
		}
		SaveData.saveSlot(0);
		level = startLevel;
		score = startScore;
		piecesCleared = 0;
		// Worked: level 10 gives 100 - 15 = 85 for the timer.
		Effects.duration = baseTime - (level + (level >> 1));
		if (Effects.duration < minTime) {
			Effects.duration = minTime;
		}
		goalCount = 20 + level;
		inCombo = false;
		matchedTypes = 0;
		comboCount = 0;
		Device.lastTick = System.currentTimeMillis();
		bestTypes = 0;
		maxMatch = 0;
		bestCombo = 0;
		bonusPending = false;
		specialPending = false;
		// Level 0 uses 4 types, with one more every third level, reaching 8 at level 12.
		GameBoard.typeCount = 4 + level / 3;
		if (GameBoard.typeCount > 8) {
			GameBoard.typeCount = 8;
		}
		Device.inGame = true;
		if (messages != null) {
			messages.removeAllElements();
		}
		Device.lastTick = System.currentTimeMillis();
		frame = 0;
		state = 2;
		nextState = 13;
		Effects.reset(mode);
		Device.lastTick = System.currentTimeMillis();
		if (cursorPiece == null) {
			cursorPiece = new Widget(hudBar, -hudBar.frameWidth(0), boardOffY - hudBar.frameHeight(0), Device.screenWidth, boardOffY - hudBar.frameHeight(0), trayOffsets, 0);
		}
		Effects.setPaused(false);
		Device.lastTick = System.currentTimeMillis();
	}

	/**
	 * The same per-level reset as newGame, but the score is kept and play goes straight to FILL,
	 * skipping the intro.
	 */
	private static void nextLevel()
	{
		level++;
		piecesCleared = 0;
		typeCount = 4 + level / 3;
		if (typeCount > 8) {
			typeCount = 8;
		}
		Effects.duration = baseTime - (level + (level >> 1));
		if (Effects.duration < minTime) {
			Effects.duration = minTime;
		}
		goalCount = 20 + level;
		Device.lastTick = System.currentTimeMillis();
		frame = 0;
		inCombo = false;
		matchedTypes = 0;
		leftButton.finish();
		comboCount = 0;
		rightButton.finish();
		Device.lastTick = System.currentTimeMillis();
		bonusPending = false;
		specialPending = false;
		nextState = FILL;
		clearBoard();
		Effects.setPaused(false);
		Device.lastTick = System.currentTimeMillis();
	}

	/**
	 * Pauses the timer, lays out the text before the box is first drawn, and switches to MESSAGE
	 * on the next update.
	 */
	private static void showMessage(int id)
	{
		msgId = id;
		Effects.setPaused(true);
		idleTicks = 0;
		stateTime = Device.time;
		Device.lastTick = System.currentTimeMillis();
		layoutMessage();
		setState(MESSAGE);
	}

	private static void addMessage(String text)
	{
		messages.addElement(text);
	}

	/**
	 * Types 8 to 11 act as wildcards in matching; only the low 16 bits are tested.
	 */
	private static boolean isSpecial(int piece)
	{
		switch (piece & 0xffff) {
		case 8:
		case 9:
		case 10:
		case 11:
			return true;
		default:
			return false;
		}
	}

	// timed pieces count down and turn into type 11 when they expire
	private static void decayBonuses()
	{
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				if (typeOf(board[row][col]) == 9) {
					// Worked: 9 | 180 << 16 lasts 180 ticks. At zero it becomes a bare type 11,
					// with no countdown and no big flag.
					int remaining = (board[row][col] & ~0xffff) >> 16;
					if (--remaining <= 0) {
						board[row][col] = 11;
					} else {
						board[row][col] = 9 | remaining << 16;
					}
				}
			}
		}
	}

	/**
	 * Applies the same run rules as CHECK but records nothing, returning true at the first run of
	 * three or more. Used by findMove on trial rotations.
	 */
	private static boolean hasMatch()
	{
		for (int row = 0; row < 6; row++) {
			int runType = -1;
			int runLength = 0;
			int firstSpecial = -1;
			int lastPlain = 0;
			int col = 0;
			while (col < 6) {
				if (runType == -1) {
					if (isSpecial(typeOf(board[row][col]))) {
						runLength++;
						if (firstSpecial == -1) {
							firstSpecial = col;
						}
					} else if (board[row][col] == -1) {
						runLength = 0;
						firstSpecial = -1;
					} else {
						runType = typeOf(board[row][col]);
						runLength++;
						lastPlain = col;
					}
				} else if (isSpecial(typeOf(board[row][col]))) {
					runLength++;
					if (firstSpecial == -1) {
						firstSpecial = col;
					}
				} else if (runType == typeOf(board[row][col])) {
					runLength++;
					lastPlain = col;
					if (runLength >= 3) {
						return true;
					}
				} else {
					if (runLength >= 3) {
						return true;
					}
					if (firstSpecial != -1 && lastPlain < firstSpecial) {
						runType = -1;
						runLength = 0;
						col = firstSpecial;
						continue;
					}
					runType = typeOf(board[row][col]);
					runLength = 1;
					lastPlain = col;
				}
				col++;
			}
			if (runType != -1 && runLength >= 3) {
				return true;
			}
		}
		for (int col = 0; col < 6; col++) {
			int runType = -1;
			int runLength = 0;
			int firstSpecial = -1;
			int lastPlain = 0;
			int row = 0;
			while (row < 6) {
				if (runType == -1) {
					if (isSpecial(typeOf(board[row][col]))) {
						runLength++;
						if (firstSpecial == -1) {
							firstSpecial = row;
						}
					} else if (board[row][col] == -1) {
						runLength = 0;
						firstSpecial = -1;
					} else {
						runType = typeOf(board[row][col]);
						runLength++;
						lastPlain = row;
					}
				} else if (isSpecial(typeOf(board[row][col]))) {
					runLength++;
					if (firstSpecial == -1) {
						firstSpecial = row;
					}
				} else if (runType == typeOf(board[row][col])) {
					runLength++;
					lastPlain = row;
					if (runLength >= 3) {
						return true;
					}
				} else {
					if (runLength >= 3) {
						return true;
					}
					if (firstSpecial != -1 && lastPlain < firstSpecial) {
						runType = -1;
						runLength = 0;
						row = firstSpecial;
						continue;
					}
					runType = typeOf(board[row][col]);
					runLength = 1;
					lastPlain = row;
				}
				row++;
			}
			if (runLength >= 3) {
				return true;
			}
		}
		return false;
	}

	// tries every rotation of each column, then each row, and remembers the first that gives a match
	private static boolean findMove()
	{
		// Columns are tried before rows. Each trial rotates the live board up or left one step at
		// a time and restores it from rowBuffer, so the board is unchanged on return. A type 9 or
		// 11 piece at the leading edge counts as a move straight away.
		boolean found = false;
		hintCol = -1;
		hintRow = -1;
		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 6; row++) {
				rowBuffer[row] = board[row][col];
			}
			for (int step = 1; step < 6; step++) {
				int top;
				if (typeOf(top = board[0][col]) == 11 || typeOf(top) == 9) {
					found = true;
					hintCol = col;
					break;
				}
				for (int row = 0; row < 5; row++) {
					board[row][col] = board[row + 1][col];
				}
				board[5][col] = top;
				if (found = hasMatch()) {
					hintCol = col;
					break;
				}
			}
			for (int row = 0; row < 6; row++) {
				board[row][col] = rowBuffer[row];
			}
			if (found) {
				return true;
			}
		}
		if (!found) {
			for (int row = 0; row < 6; row++) {
				for (int col = 0; col < 6; col++) {
					rowBuffer[col] = board[row][col];
				}
				for (int step = 1; step < 6; step++) {
					int first;
					if (typeOf(first = board[row][0]) == 11 || typeOf(first) == 9) {
						found = true;
						hintRow = row;
						break;
					}
					for (int col = 0; col < 5; col++) {
						board[row][col] = board[row][col + 1];
					}
					board[row][5] = first;
					if (found = hasMatch()) {
						hintRow = row;
						break;
					}
				}
				for (int col = 0; col < 6; col++) {
					board[row][col] = rowBuffer[col];
				}
				if (found) {
					return true;
				}
			}
		}
		return found;
	}

	// fills the board so no piece equals its left or upper neighbour
	private static final void fillBoard()
	{
		for (int row = 0; row < 6; row++) {
			int col = 0;
			while (col < 6) {
				board[row][col] = randomPlainTile(typeCount);
				while (true) {
					// Worked with 4 types: left neighbour 2, upper neighbour 3, drawn 2, bumped to
					// 3 (equal to the upper one), then to 0. At most two values are forbidden, so
					// with three or more types the loop always ends, and no two neighbours match,
					// leaving no runs.
					if (col > 0 && board[row][col] == board[row][col - 1]) {
						board[row][col] = (board[row][col] + 1) % typeCount;
						continue;
					}
					if (row <= 0 || board[row][col] != board[row - 1][col]) {
						col++;
						break;
					}
					board[row][col] = (board[row][col] + 1) % typeCount;
				}
			}
		}
	}

	/**
	 * Plain tiles only, for fillBoard: no specials and no big flag.
	 */
	private static int randomPlainTile(int count)
	{
		int range = count > 8 ? 8 : count;
		return Math.abs(Device.random() % range);
	}

	/**
	 * Piece sprites use 33x33 frames from image slot 3, which loadPieceImages loads.
	 */
	public static final void loadPieceSprites()
	{
		sprites = new Sprite[13];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = Sprite.create(null, 3, pieceFrames[i], 33, 33);
		}
	}

	public static void initFonts()
	{
		TextRenderer.fonts = new FontResource[2];
		TextRenderer.fonts[0] = new FontResource("mand", 0);
		TextRenderer.fonts[1] = new FontResource("a8s", 1);
	}

	/**
	 * Builds the HUD, popup, marker, row icon, footer and background sprites; only shadowSprite
	 * takes gamePalette here.
	 */
	public static final void createSprites()
	{
		hudBar = Sprite.create(null, 5, hudFrames, -1, -1);
		popupSprite = Sprite.create(null, 5, popupFrames, 33, 33);
		shadowSprite = Sprite.create(gamePalette, 5, shadowFrames, -1, -1);
		backSprite = Sprite.create(null, 5, backFrames, -1, -1);
		footer = Sprite.create(null, 6, footerFrames, -1, -1);
		bgSprite = Sprite.create(null, 7, backgroundFrames, -1, -1);
	}

	private static void drawIcon(Graphics graphics, int index, int x, int y)
	{
		if (backSprite != null) {
			backSprite.drawFrame(graphics, index, x, y);
		}
	}

	private static void drawPlayButton(Graphics graphics, int index, int x, int y)
	{
		if (shadowSprite != null) {
			shadowSprite.drawFrame(graphics, index, x, y);
		}
	}

	/**
	 * Results screen. result 2 is a timeout, 3 means no moves, and anything else is a cleared
	 * level with reachedLevel shown. gameKind 0 shows the stats and total in a panel; other kinds
	 * show a logo image, text split on "/n", and soft key labels.
	 */
	private static void drawResults(Graphics graphics, int result, int reachedLevel, int bestMatch, int combo, int types, int total)
	{
		int panelTop = boardOffY - 33 - 40;
		if (gameKind > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
		} else {
			TextRenderer.drawPanel(graphics, 5, panelTop, Device.screenWidth - 10, Device.screenHeight - panelTop - StatusBar.softKeys.frameHeight(0) - 5, 16777215, 4220134);
		}
		TextRenderer.setFont(129);
		TextRenderer.setColors(16777215, 0);
		if (gameKind == 0) {
			Effects.icon.drawFrame(graphics, 0, 10, panelTop + 5);
			int mascotOffset = (Effects.icon.frameWidth(0) - StatusBar.mascot[1].frameWidth(0)) / 2;
			if (StatusBar.mascot != null) {
				StatusBar.mascot[0].drawFrame(graphics, idleTicks, 10 + mascotOffset, panelTop - 15);
				StatusBar.mascot[1].drawFrame(graphics, 0, 10 + mascotOffset, panelTop - 15);
				StatusBar.mascot[2].drawFrame(graphics, 0, 10 + mascotOffset, panelTop - 15);
			}
		}
		int textLeft = 20 + Effects.icon.frameWidth(0);
		int textRight = Device.screenWidth - 10;
		if (result == 2) {
			if (gameKind == 0) {
				TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, panelTop + 5, Strings.get(32), 17);
			}
		} else if (result == 3) {
			TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, panelTop + 5, Strings.get(104), 17);
		} else {
			TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, panelTop + 5,
					new StringBuffer().append(Strings.get(34)).append(reachedLevel).append(Strings.get(35)).toString(), 17);
		}
		int lineY = panelTop + (2 * TextRenderer.fontHeight() + 5);
		if (gameKind < 1) {
			TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, lineY, Strings.get(30), 17);
			int rowY = lineY + (TextRenderer.fontHeight() + 5);
			TextRenderer.setFont(129);
			TextRenderer.setColors(16777215, 0);
			int lineStep = TextRenderer.fontHeight() - 2;
			// Labels are right-aligned at a column wide enough for four digits, and values start 3
			// pixels to its right.
			int labelRight = textRight - 5 - TextRenderer.stringWidth("0000");
			// The level line is left out of the level-cleared results.
			if (result != 1) {
				TextRenderer.drawString(graphics, labelRight, rowY, Strings.get(33), 24);
				TextRenderer.drawString(graphics, labelRight + 3, rowY, Integer.toString(reachedLevel), 20);
				rowY += lineStep;
			}
			TextRenderer.drawString(graphics, labelRight, rowY, Strings.get(26), 24);
			TextRenderer.drawString(graphics, labelRight + 3, rowY, Integer.toString(bestMatch), 20);
			rowY += lineStep;
			TextRenderer.drawString(graphics, labelRight, rowY, Strings.get(27), 24);
			TextRenderer.drawString(graphics, labelRight + 3, rowY, Integer.toString(combo), 20);
			rowY += lineStep;
			TextRenderer.drawString(graphics, labelRight, rowY, Strings.get(28), 24);
			TextRenderer.drawString(graphics, labelRight + 3, rowY, Integer.toString(types), 20);
			int totalY = rowY + 2 * lineStep;
			TextRenderer.setFont(128);
			TextRenderer.setColors(16776960, 0);
			TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, totalY,
					new StringBuffer().append("$").append(Integer.toString(total)).toString(), idleTicks, 17);
			int captionY = totalY + (TextRenderer.fontHeight() - 2);
			TextRenderer.setFont(129);
			TextRenderer.drawString(graphics, textLeft + (textRight - textLeft) / 2, captionY, Strings.get(29), 17);
			TextRenderer.setColors(16777215, 0);
			TextRenderer.drawString(graphics, Device.screenWidth >> 1, Device.screenHeight - 45, Strings.get(31), idleTicks, 17);
			return;
		}
		try {
			if (Device.logo == null) {
				Device.logo = Image.createImage("/glu.png");
			}
			graphics.drawImage(Device.logo, Device.screenWidth >> 1, 0, 17);
			String text = Strings.get(144);
			int line = 0;
			int lineStart = 0;
			int textTop = 80;
			// The text starts lower on short screens (under 230) and on tall ones (over 290).
			if (Device.screenHeight < 230) {
				textTop = 120;
			} else if (Device.screenHeight > 290) {
				textTop = 160;
			}
			// "/n" in the text marks a line break
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '/' && text.charAt(i + 1) == 'n') {
					TextRenderer.setColors(13546859, 0);
					if (Device.screenHeight < 230) {
						TextRenderer.setFont(129);
					}
					TextRenderer.drawSubstring(graphics, text, lineStart, i - lineStart, Device.screenWidth / 2, textTop + line * TextRenderer.fontHeight(), 17);
					i += 2;
					line++;
					lineStart = i;
				}
			}
			TextRenderer.drawString(graphics, 3 + Device.screenWidth / 2, textTop - 2 * TextRenderer.fontHeight(), Strings.get(0), 17);
		} catch (Exception e) {
			System.out.println(e);
		}
		// The labels follow the soft key sides.
		if (Keys.softKeysSwapped) {
			if (gameKind == 2) {
				TextRenderer.drawString(graphics, Device.screenWidth - 0, Device.screenHeight - TextRenderer.fontHeight(), Strings.get(149), 24);
			}
			TextRenderer.drawString(graphics, 0, Device.screenHeight - TextRenderer.fontHeight(), Strings.get(150), 20);
			return;
		}
		if (gameKind == 2) {
			TextRenderer.drawString(graphics, 2, Device.screenHeight - TextRenderer.fontHeight(), Strings.get(149), 20);
		}
		TextRenderer.drawString(graphics, Device.screenWidth - 0 - 2, Device.screenHeight - TextRenderer.fontHeight(), Strings.get(150), 24);
	}

	/**
	 * Draws the current message: an icon chosen by msgId (the matching special piece for each
	 * explanation), the mascot, and the text wrapped by layoutMessage. It draws nothing for a
	 * queued message once the queue is empty.
	 */
	private static void drawMessageBox(Graphics graphics)
	{
		if ((msgId & 0x10000) != 0 && messages.isEmpty()) {
			return;
		}
		int boxTop = boardOffY - 33 - 40;
		TextRenderer.drawPanel(graphics, 10, boxTop, Device.screenWidth - 20, textHeight + 20, 16777215, 4220134);
		Sprite icon = popupSprite;
		int iconFrame = 0;
		if ((msgId & 0x10000) != 0) {
			iconFrame = 1;
			icon = popupSprite;
		} else if (msgId == 66) {
			iconFrame = 0;
			icon = sprites[9];
		} else if (msgId == 68) {
			iconFrame = 0;
			icon = sprites[10];
		} else if (msgId == 67) {
			iconFrame = 0;
			icon = sprites[8];
		} else if (msgId == 69) {
			iconFrame = 0;
			icon = sprites[12];
		}
		int textLeft = 5 + icon.frameWidth(0) + 10;
		int textRight = Device.screenWidth - 20;
		icon.drawFrame(graphics, iconFrame, 5, boxTop - 5);
		if (StatusBar.mascot != null) {
			StatusBar.mascot[0].drawFrame(graphics, idleTicks, 5, boxTop + popupSprite.frameHeight(iconFrame));
			StatusBar.mascot[1].drawFrame(graphics, 0, 5, boxTop + popupSprite.frameHeight(0));
			StatusBar.mascot[2].drawFrame(graphics, 2, 5, boxTop + popupSprite.frameHeight(0));
		}
		TextRenderer.setFont(129);
		TextRenderer.setColors(16777215, 0);
		graphics.setColor(16777215);
		String text;
		if ((msgId & 0x10000) == 0) {
			text = Strings.get(msgId);
		} else {
			text = (String) messages.elementAt(0);
		}
		// This string must be built exactly as in layoutMessage, because textLines was wrapped
		// from that string.
		TextRenderer.drawWrapped(graphics, new StringBuffer().append(text).append("\n\n").append(Strings.get(31)).toString(), textLines, textLeft, boxTop + 10, textRight - textLeft,
				textHeight, 0, 0, true, Integer.MAX_VALUE);
	}

	/**
	 * Wraps the message plus the continue prompt to half the screen width and measures its height
	 * for the panel.
	 */
	private static void layoutMessage()
	{
		TextRenderer.setFont(129);
		textCenter = Device.screenWidth / 2;
		String text;
		if ((msgId & 0x10000) == 0) {
			text = Strings.get(msgId);
		} else {
			text = (String) messages.elementAt(0);
		}
		textLines = TextRenderer.wrapText(new StringBuffer().append(text).append("\n\n").append(Strings.get(31)).toString(), textCenter);
		textHeight = TextRenderer.linesHeight(textLines, 0);
	}

	public static void loadPieceImages()
	{
		Sprite.loadImage(3, "sushi");
		Sprite.loadImage(1, "ic");
		Sprite.loadImage(4, "dr");
	}

	/**
	 * The menu and the game use different palettes on the shared piece sprites; enterMenu and
	 * loadGameResources switch between them.
	 */
	public static void enterMenu()
	{
		Sprite.loadImage(2, "menu");
		Sprite.loadImage(9, "awards");
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].palette = menuPalette;
		}
	}

	public static void exitMenu()
	{
		Sprite.unloadImage(2);
		Sprite.unloadImage(9);
	}

	/**
	 * Loads the game images behind a progress bar declared as eight steps; seven are stepped here
	 * before the progress is set directly.
	 */
	public static void loadGameResources()
	{
		SaveData.beginLoading(1, true, true, true);
		SaveData.setLoadingSteps(8);
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].palette = gamePalette;
		}
		Sprite.loadImage(5, "game");
		SaveData.stepLoading();
		Device.lastTick = System.currentTimeMillis();
		Sprite.loadImage(11, "dude0");
		SaveData.stepLoading();
		Sprite.loadImage(12, "dude1");
		SaveData.stepLoading();
		Sprite.loadImage(13, "dude2");
		SaveData.stepLoading();
		Device.lastTick = System.currentTimeMillis();
		Sprite.loadImage(6, "tbl");
		SaveData.stepLoading();
		Sprite.loadImage(7, "back");
		SaveData.stepLoading();
		Sprite.loadImage(8, "steam");
		SaveData.stepLoading();
		Device.lastTick = System.currentTimeMillis();
		SaveData.setLoadingProgress(256);
		SaveData.endLoading();
		needsRefresh = false;
	}

	public static void unloadGameResources()
	{
		Sprite.unloadImage(5);
		Sprite.unloadImage(11);
		Sprite.unloadImage(12);
		Sprite.unloadImage(13);
		Sprite.unloadImage(-1);
		Sprite.unloadImage(-1);
		Sprite.unloadImage(-1);
		Sprite.unloadImage(6);
		Sprite.unloadImage(7);
		Sprite.unloadImage(8);
	}

	/**
	 * Places the 86x96 intro parts so they centre on (centerX, centerY); 43 and 48 are half the
	 * frame size. The mascot slides in from the left to 7 pixels left and 3 above that spot, the
	 * middle part drops from above the screen, and the right part slides in from the right edge.
	 */
	private static void initIntro(int centerX, int centerY)
	{
		introX = centerX - 43;
		introY = centerY - 48;
		introEndX = introX - 7;
		introEndY = introY - 3;
		introFrame = 0;
		introPhase = 0;
		introSprites = new Sprite[introSpriteCount];
		for (int i = 0; i < introSpriteCount; i++) {
			introSprites[i] = Sprite.create(introPalettes[i], 10, introFrames, 86, 96);
		}
		Sprite.loadImage(10, "intro");
		introLeft = new Widget(null, -StatusBar.mascot[1].frameWidth(0), introEndY, introEndX, introEndY, 6, 0);
		introMid = new Widget(null, introX, -96, introX, introY, 6, 0);
		introRight = new Widget(null, Device.screenWidth + introX, introY, introX, introY, 6, 0);
	}

	/**
	 * Frees the intro sprites and image; called when leaving INTRO.
	 */
	private static void disposeIntro()
	{
		introFrame = 0;
		introPhase = 0;
		if (introSprites != null) {
			introSprites = new Sprite[introSpriteCount];
			for (int i = 0; i < introSpriteCount; i++) {
				introSprites[i] = null;
			}
			introSprites = null;
		}
		Sprite.unloadImage(10);
		introLeft = null;
		introMid = null;
		introRight = null;
	}

	// phase 0 slides the parts in, phase 1 plays the animation, phase 2 slides them back out
	private static boolean updateIntro()
	{
		animating:
		{
			// Returns true when the parts have slid back out, and on every later call. Only
			// introRight's arrival decides when each slide ends.
			switch (introPhase) {
			case 0:
				introLeft.update();
				introMid.update();
				if (introRight.update()) {
					introPhase++;
					introFrame = 0;
					break;
				}
				return false;
			case 1:
				break;
			case 2:
				break animating;
			default:
				return true;
			}
			// Phase 1 shows one animation frame per call. After the last frame it reverses the
			// widgets and starts phase 2 within the same call.
			if (introFrame < introFrameCount - 1) {
				introFrame++;
				return false;
			}
			introLeft.reverse();
			introMid.reverse();
			introRight.reverse();
			introPhase++;
		}
		introLeft.update();
		introMid.update();
		if (!introRight.update()) {
			return false;
		}
		introPhase++;
		return true;
	}

	/**
	 * Phases 0 and 2 draw the parts at their moving widget positions; phase 1 draws every layered
	 * intro sprite at rest.
	 */
	private static void drawIntro(Graphics graphics)
	{
		switch (introPhase) {
		case 0:
			if (StatusBar.mascot != null) {
				StatusBar.mascot[0].drawFrame(graphics, introFrame, introLeft.x, introLeft.y);
				StatusBar.mascot[1].drawFrame(graphics, 0, introLeft.x, introLeft.y);
				StatusBar.mascot[2].drawFrame(graphics, 2, introLeft.x, introLeft.y);
			}
			introSprites[0].drawFrame(graphics, 0, introRight.x, introRight.y);
			introSprites[0].drawPart(graphics, 6, introMid.x, introMid.y);
			return;
		case 1:
			if (StatusBar.mascot != null) {
				StatusBar.mascot[0].drawFrame(graphics, introFrame, introLeft.x, introLeft.y);
				StatusBar.mascot[1].drawFrame(graphics, 0, introLeft.x, introLeft.y);
				StatusBar.mascot[2].drawFrame(graphics, introFrame, introLeft.x, introLeft.y);
			}
			for (int i = 0; i < introSpriteCount; i++) {
				introSprites[i].drawFrame(graphics, introFrame, introX, introY);
			}
			return;
		case 2:
			if (StatusBar.mascot != null) {
				StatusBar.mascot[0].drawFrame(graphics, idleTicks, introLeft.x, introLeft.y);
				StatusBar.mascot[1].drawFrame(graphics, 0, introLeft.x, introLeft.y);
				StatusBar.mascot[2].drawFrame(graphics, 2, introLeft.x, introLeft.y);
			}
			introSprites[0].drawFrame(graphics, 0, introRight.x, introRight.y);
			introSprites[0].drawPart(graphics, 11, introMid.x, introMid.y);
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the idle clocks so that time before the call does not count toward the 20 s and 60
	 * s hint and tip thresholds.
	 */
	public static void resetTimers()
	{
		lastHintTime = Device.time;
		lastInputTime = Device.time;
		lastMoveTime = Device.time;
	}
}
