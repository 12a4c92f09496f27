/*
 * Runs a row of up to six plates as small state machines, each holding a sprite and a phase from 0
 * to 8. Each call to the static update may put a random idle plate into phase 1 or 2, then ticks
 * every plate, and in mode 1 spawns a new plate every BENTIMR ticks. Input reaches one plate
 * through dispatchNext, and handleInput on that plate mostly writes targetPhase, which the plate's
 * next tick applies. initSprites must run before reset or addPlate, because both read the shared
 * sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class Plate extends BaseCanvas
{
	/**
	 * Six slots. A plate's slot index also fixes its column at 5 + 27 × index, both in addPlate
	 * and in paintAll.
	 */
	public static Plate plates[] = new Plate[6];
	public static final short slideStrat1[] = { 10, 40, 90, 160, 256, 208, 256, 240, 256 };
	public static final short slideStrat2[] = { 0, 0, 0, 10, 40, 90, 160, 256, 240, 256 };
	public static final short slideStrat3[] = { 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
	public static final short slideStrat4[] = { 0, 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
	public static final short slideStrat5[] = { 0, 0, 0, 0, 10, 40, 90, 160, 256, 208, 256, 240, 256 };
	public static final short slideStrat6[] = { 0, 25, 50, 75, 100, 125, 150, 175, 200, 225, 256 };
	private static int frameCounter;
	private static int elapsedTime;
	private static int currentItem;
	/**
	 * Raised when a plate finishes sliding in and lowered as soon as one is set to leave.
	 * handleInput's phase 3, 4 and 6 branches score only when it is 6.
	 */
	public static int maxItems;
	private static boolean iPause = false;
	private Sprite sprite;
	private long lastTimestamp;
	private int spriteStartFrame;
	private int spriteEndFrame;
	private Tween tweenSlot1;
	private Tween tweenSlot2;
	private Tween tweenSlot3;
	public static Sprite typeSprites[];
	public static Sprite dish;
	public static Sprite espSpriteSheet;
	public static Sprite steam;
	public static Sprite eatSpriteSheet;
	private Tween tweenSlot4;
	private Tween tweenSlot5;
	private Tween tweenSlot6;
	/**
	 * A phase change is requested by writing targetPhase. tick applies it on its next call and
	 * records the old phase in prevPhase, so phases 1, 2, 4 and 6 can return to it.
	 */
	private int prevPhase;
	private int targetPhase;
	private int phase;
	private int elapsedAnimTime;
	private int totalAnimTime;
	private int waitTicks;
	private int processingTimer;
	private int totalWaitTime;
	private int idCode;
	private int ordertype;
	private int idx;
	private boolean showSteam = false;
	/**
	 * Durations in ticks and input weights: EATFPS, GOTSCR and PDOTSCR time phases 4, 5 and 6.
	 * MAXWAIT limits how long an ordertype-1 plate sits in phases 0 to 2, BENTIMR spaces mode-1
	 * spawns, and MAXTPS with DFPS make handleInput's delta.
	 */
	public static int EATFPS = 80;
	public static int PDOTSCR = 100;
	public static int MAXWAIT = 80;
	public static int GOTSCR = 90;
	public static int BENTIMR = 350;
	public static int MAXTPS = 150;
	public static int DFPS = 100;
	
	public static final void setPaused(boolean flag)
	{
		iPause = flag;
	}
	private static final int randomInt(int i)
	{
		return Math.abs(Clock.nextRandom() % i);
	}
	public static void initSprites() throws Exception 
	{
		// The Plate constructor and addPlate read typeSprites and dish, so this must run first.
		typeSprites = new Sprite[3];
		for (int i = 0; i < 3; i++)
			typeSprites[i] = Sprite.create(null, 11+i, deco2[i], 35, 40);
	    steam = Sprite.create(null, 5, steamSpr, -1, -1);
	    dish = Sprite.create(null, 5, dishSpr, -1, -1);
	    espSpriteSheet = Sprite.create(null, 5, espSpr, -1, -1);
	    eatSpriteSheet = Sprite.create(esp1, 8, esatSpr, 35, 40);
	}
	
	private Plate() { }
	
	public static void update()
	{
		boolean plateAvail;
		frameCounter++;
		if(frameCounter > 2147483644)
			frameCounter = 0;
		if(frameCounter % 40 == 0)
		{
			plateAvail = false;
			for(int i = 0; i < plates.length; i++)
			{
				if(plates[i] == null || plates[i].phase != 0)
					continue;
				plateAvail = true;
				break;
			}
			
			if(plateAvail)
			{
				int x = randomInt(2);
				int y = x != 0 ? 2 : 1;
				x = 0;
				int t;
				// search from a random slot, wrapping around at most twice
				for(t = randomInt(plates.length); ; )
				{
					if(plates[t] != null && plates[t].phase == 0)
					{
						plates[t].targetPhase = y;
						break;
					}
					t++;
					if(t < plates.length)
						continue;
					x++;
					t = 0;
					if(x > 1)
						break;
				}
			}
		}
		for(int j = 0; j < plates.length; j++)
		{
			if(plates[j] != null)
				plates[j].tick();			
		}
		// Mode-1 spawning: every BENTIMR + 1 unpaused ticks, a plate of a chosen type slides in if
		// a slot is free.
		if(!iPause && Settings.mode == 1)
		{
			elapsedTime++;
			if(elapsedTime > BENTIMR)
			{
				elapsedTime = 0;
				boolean flag = false;
				int y = randomInt(3);
				// Tries the types after y in turn and stops on the first one that has no plate
				// apart from leaving ones; y itself is never tested here. Example: y = 1 checks 2,
				// then 0, and if both are present the loop ends at 1 with flag false.
				currentItem = y + 1;
				currentItem %= 3;
				while(!flag && currentItem != y)
				{
					flag = true;
					for(int k = 0; k < plates.length; k++)
					{
						if(plates[k] != null && plates[k].idCode == currentItem && plates[k].phase != 8)
						{
							currentItem++;
							currentItem %= 3;
							flag = false;
							break;
						}
					}
	
				}
				if(!flag)
				{
					// Fallback: the lowest type with at most one plate not in phase 8. If none
					// qualifies, currentItem stays at y.
					for(int l = 0; l < 3; l++)
					{
						int i1 = 0;
						for(int k1 = 0; k1 < plates.length; k1++)
						{
							if(plates[k1] != null && plates[k1].idCode == l && plates[k1].phase != 8)
							{
								i1++;
							}
							if(i1 > 1)
								break;
						}
	
						if(i1 <= 1)
						{
							currentItem = l;
							break;
						}
					}
	
				}
				addPlate(currentItem, Settings.mode, false);
			}
		}
	}
		
	public static void paintAll(Graphics g, int i, int j)
	{
		// Two passes, so every eating overlay is drawn over all the plates. k advances over empty
		// slots as well, which keeps the columns fixed.
		int k = i + 5;
		for(int l = 0; l < plates.length; l++)
		{
			if(plates[l] != null)
				plates[l].paintPlate(g, k, j);
						k += 27;
		}
	
		k = i + 5;
		for(int i1 = 0; i1 < plates.length; i1++)
		{
			if(plates[i1] != null)
				plates[i1].paintEating(g, k, j);
			k += 27;
		}
	}
	
	private static void clearPlates()
	{
		for(int i = 0; i < plates.length; i++)
		{
			plates[i] = null;
		}
	
	}
	
	public static void reset(int i)
	{
		frameCounter = 0;
		elapsedTime = 0;
		Settings.mode = i;
		// Mode 0 fills all six slots with types 0, 1, 2 twice, already idle. Other modes start
		// three plates and leave the other slots for spawning.
		if(i == 0)
		{
			clearPlates();
			addPlate(0, i, true);
			addPlate(1, i, true);
			addPlate(2, i, true);
			addPlate(0, i, true);
			addPlate(1, i, true);
			addPlate(2, i, true);
			maxItems = 6;
		} else
		{
			clearPlates();
			addPlate(0, i, true);
			addPlate(1, i, true);
			addPlate(2, i, true);
			maxItems = 3;
			currentItem = 3;
			currentItem %= 3;
		}
	}
	
	public static void dispatchNext(int i, int j)
	{
		int k = 0;
		int l = -1;
		try
		{
			// First choice: the active plate with the largest positive processingTimer, taking the
			// first one on ties.
			for(int i1 = 0; i1 < plates.length; i1++)
				if(plates[i1] != null && plates[i1].isActive())
				{
					int j1 = plates[i1].processingTimer;
					if(j1 > k)
					{
						k = j1;
						l = i1;
					}
				}
			// Otherwise the active plate with the smallest totalWaitTime is chosen. With no active
			// plate, l stays -1 and the array access throws, which the catch turns into a no-op.
			if(l <= -1)
			{
				k = 0x7fffffff;
				for(int k1 = 0; k1 < plates.length; k1++)
					if(plates[k1] != null && plates[k1].isActive())
					{
						int l1 = plates[k1].totalWaitTime;
						if(l1 < k)
						{
							k = l1;
							l = k1;
						}
					}
	
			}
			plates[l].handleInput(i, j);
			return;
		}
		catch(Exception exception) { }
		return;
	}

	private static boolean addPlate(int i, int j, boolean flag)
	{
		boolean flag1 = false;
		try
		{
			for(int k = 0; k < plates.length; k++)
				if(plates[k] == null)
				{
					Plate plate = new Plate(i, j, k);
					// Spawned plates start in phase 7 and slide in on tweenSlot6; reset's plates
					// start idle in phase 0.
					if(!flag)
					{
						plate.phase = 7;
						plate.targetPhase = 7;
					}
					// Column x for slot k; for example, slot 2 gives 59. tweenSlot6 starts at
					// Clock.screenWidth and ends at this column.
					int l = 5 + k * 27;
					plate.tweenSlot1 = new Tween(null, l, -dish.getOffsetY(0), l, Settings.getScreenWidth(), slideStrat1, 0);
					plate.tweenSlot2 = new Tween(null, l, -dish.getOffsetY(1), l, Settings.getScreenWidth(), slideStrat2, 0);
					plate.tweenSlot3 = new Tween(null, l, -dish.getOffsetY(2), l, Settings.getScreenWidth(), slideStrat3, 0);
					plate.tweenSlot4 = new Tween(null, l, -dish.getOffsetY(3), l, Settings.getScreenWidth(), slideStrat4, 0);
					plate.tweenSlot5 = new Tween(null, l, -dish.getOffsetY(4), l, Settings.getScreenWidth(), slideStrat5, 0);
					plate.tweenSlot6 = new Tween(null, Clock.screenWidth, Settings.getScreenWidth() - 40, l, Settings.getScreenWidth() - 40, slideStrat6, 0);
					plates[k] = plate;
					return true;
				}
		}
		catch(Exception exception) { }
		return flag1;
	}

	private Plate(int i, int j, int k) throws Exception
	{
		if(typeSprites[i] == null)
			throw new NullPointerException();
		sprite = new Sprite(typeSprites[i]);
		// The last two frames of the type sprite are drawn as fixed layers under the animated
		// frame in paintPlate.
		spriteStartFrame = sprite.frameCount - 2;
		spriteEndFrame = sprite.frameCount - 1;
		idCode = i;
		elapsedAnimTime = 0;
		ordertype = j;
		showSteam = false;
		sprite.frame = IMQT[idCode][0];
		idx = k;
		waitTicks = 0;
		processingTimer = 0;
		totalAnimTime = 0;
		phase = 0;
		targetPhase = 0;
	}
	
	private boolean isActive()
	{
		return phase != 7 && phase != 8;
	}
	
	private void paintEating(Graphics g, int i, int j)
	{
		int k = j - sprite.getOffsetY(0);
		int l = i;
		if(phase != 6)
		{
			return;
		} else
		{
			eatSpriteSheet.paintFrame(g, elapsedAnimTime, l, k);
			return;
		}
	}
	
	private void paintPlate(Graphics g, int i, int j)
	{
		int k = j - sprite.getOffsetY(0);
		int l = i;
		if(phase == 7 || phase == 8)
		{
			k = tweenSlot6.y;
			l = tweenSlot6.x;
		}
		if(phase != 7 && phase != 8)
		{
			dish.paintFrame(g, 0, tweenSlot1.x, tweenSlot1.y);
			dish.paintFrame(g, 1, tweenSlot2.x, tweenSlot2.y);
		}
		if(showSteam)
		{
			// Steam scrolls up 4 pixels per animation step inside a 35-pixel column. For example,
			// j = 100 and elapsedAnimTime = 30 give i1 = 20, so the tiles shift up 20 and the
			// second loop fills the bottom 20 pixels.
			g.setClip(i, 0, 35, j);
			int i1 = elapsedAnimTime * 4 % j;
			for(int j1 = j - steam.getOffsetY(0); j1 + steam.getOffsetY(0) > 0; j1 -= steam.getOffsetY(0))
				steam.paintFrame(g, 0, i, j1 - i1);

			if(i1 != 0)
			{
				for(int l1 = j - i1; l1 < j; l1 += steam.getOffsetY(0))
					steam.paintFrame(g, 0, i, l1);

			}
		}
		g.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
		if(phase != 3)
			sprite.drawFrame(g, spriteEndFrame, l, k);
		sprite.drawFrame(g, spriteStartFrame, l, k);
		sprite.paintFrame(g, elapsedAnimTime, l, k);
		// Phases 3, 4 and 6 show dish frames 2 to 4 on tweens 3 to 5, which tick only in those
		// phases.
		if(phase == 5)		
			espSpriteSheet.paintFrame(g, elapsedAnimTime, tweenSlot1.x, tweenSlot1.y);		
		else
		if(phase == 6 || phase == 3 || phase == 4)
		{		
			dish.paintFrame(g, 2, i, tweenSlot3.y);
			dish.paintFrame(g, 3, i, tweenSlot4.y);
			dish.paintFrame(g, 4, i, tweenSlot5.y);
		}
	}
	
	private void tick()
	{
		if(!iPause)
			waitTicks++;
		if(phase != targetPhase)
		{
			elapsedAnimTime = 0;
			if(targetPhase == 8)
			{
				sprite.frame = IMQT[idCode][5];
				maxItems--;
			}else if(targetPhase == 7)
				sprite.frame = IMQT[idCode][0];
			else
				sprite.frame = IMQT[idCode][targetPhase];
			lastTimestamp = Clock.currentTime;
			switch(targetPhase)
			{
			case 1:
			case 2:
				totalAnimTime = sprite.getAnimLength() * 4;				
				break;
			case 3:
				processingTimer = 0;				
				break;
			case 4:
				totalAnimTime = EATFPS;
				break;
			case 5:
				totalAnimTime = GOTSCR;
				break;
			// Phase 6 sets phase to 3 first, so prevPhase becomes 3 and the plate returns to phase
			// 3 when PDOTSCR runs out.
			case 6:
				totalAnimTime = PDOTSCR;
				phase = 3;
				break;
			case 0:
			case 7:
			default:
				break;
			case 8:
				tweenSlot6.reverse();
				break;
			}
			prevPhase = phase;
			phase = targetPhase;
		}

		// elapsedAnimTime, the frame index the animations use, steps once Clock.currentTime has
		// moved more than 100 past the last step, whatever the tick rate.
		if(Clock.currentTime - lastTimestamp > 100L)
		{
			elapsedAnimTime++;
			lastTimestamp = Clock.currentTime;
		}		
		switch(phase)
		{
		case 0:
			showSteam = false;
			if(!iPause)
				processingTimer++;
			// An ordertype-1 plate that stays in phases 0 to 2 for over MAXWAIT unpaused ticks
			// goes to phase 5, whose GOTSCR countdown ends in phase 8.
			if(ordertype == 1 && processingTimer > MAXWAIT)
	    	{
	    	targetPhase = 5;
	    	}
			break;
		case 1:
		case 2:
			showSteam = false;
			if(!iPause)
				processingTimer++;
			if(ordertype == 1 && processingTimer > MAXWAIT)
	    	{
	    	targetPhase = 5;
	    	}
			totalAnimTime--;
			if(totalAnimTime <= 0)
				targetPhase = prevPhase;
			break;
		case 3:
			showSteam = false;
			if(!iPause)
				totalWaitTime--;
			// Phase 3 counts down the wait that handleInput built up, then returns the plate to
			// idle.
			if(totalWaitTime <= 0)
				targetPhase = 0;
			break;
		case 4:
			if(!iPause)
				totalAnimTime--;
			if(totalAnimTime <= 0)
			{
				showSteam = false;
				targetPhase = prevPhase;
			}
			break;
		case 5:
			showSteam = false;
			if(!iPause)
			{
				processingTimer++;
				totalAnimTime--;
			}
			if(totalAnimTime <= 0)
			    	targetPhase = 8;
			break;
		case 6:
			if(!iPause)
				totalAnimTime--;
			if(totalAnimTime <= 0)
			{
				showSteam = false;
				targetPhase = prevPhase;
			}
			break;
		case 7:
			// Sliding in waits while paused, but sliding out in phase 8 does not. The end of the
			// slide-out frees the slot, so update sees null there from then on.
			if(!iPause && tweenSlot6.update())
			{
				maxItems++;
				targetPhase = 0;
			}
			break;
		case 8:
			if(tweenSlot6.update())
				plates[idx] = null;
			break;
		}
		if(phase != 7 && phase != 8)
		{
			tweenSlot1.update();
			tweenSlot2.update();
			if(phase == 6 || phase == 3 || phase == 4)
			{
				tweenSlot3.update();
				tweenSlot4.update();
				tweenSlot5.update();
			}
		}
	}
	
	private void handleInput(int clicks, int modifiers)
	{
		// Example: clicks = 5 gives 150 + 2 × 100 = 350, doubled to 700 with bit 0x80000. clicks =
		// 1 gives -50.
		int delta = MAXTPS + (clicks - 3) * DFPS;
		if((modifiers & 0x80000) != 0)
			delta += delta;
		// Bit 0x40000 clears the wait without adding delta: ordertype-1 plates leave, and
		// ordertype-0 plates go idle.
		if((modifiers & 0x40000) != 0 && ordertype == 1)
		{
			totalWaitTime = 0;
			targetPhase = 8;
			return;
		}
		if((modifiers & 0x40000) != 0 && ordertype == 0)
		{
			totalWaitTime = 0;
			targetPhase = 0;
			return;
		}
		totalWaitTime += delta;
		tweenSlot3.reset();
		tweenSlot4.reset();
		tweenSlot5.reset();
		// Bit 0x20000 forces phase 3, so the phase-4 animation returns to 3 when it ends.
		if((modifiers & 0x20000) != 0)
	    	{
	    	phase = 3;
	    	targetPhase = 4;
	    	return;
	    	}                	
		// Bit 0x100000 starts phase 6 for 200 points. In mode 1, a higher score also replaces
		// highScores[3].
		if((modifiers & 0x100000) != 0)
		{
			targetPhase = 6;			    	
			showSteam = true;
			Settings.score += 200;
			if(Settings.mode == 1 && Settings.score > ProgressTracker.highScores[3])
				ProgressTracker.highScores[3] = Settings.score;
			return;
		}
		if(phase == 3)
		{
			if(maxItems != 6)
			{
				// makes the next update add a plate
				elapsedTime = BENTIMR + 1;
				return;
			}
			targetPhase = 4;     	
			showSteam = true;
			Settings.score += 100;
			if(Settings.mode == 1 && Settings.score > ProgressTracker.highScores[3])
				ProgressTracker.highScores[3] = Settings.score;
		} else
		if(phase == 6 || phase == 4)
		{
			// If phase is already 4, targetPhase matches it and tick does not restart the EATFPS
			// countdown.
			targetPhase = 4;
			if(maxItems != 6)
			{
				elapsedTime = BENTIMR + 1;
			} else
			{
				showSteam = true;
				Settings.score += 100;
				if(Settings.mode == 1 && Settings.score > ProgressTracker.highScores[3])
					ProgressTracker.highScores[3] = Settings.score;
			}
		} else
		{
			targetPhase = 3;
		}
	}	
}
