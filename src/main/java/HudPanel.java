/*
 * Manages up to six trays along the top of the screen, each a small state machine that waits,
 * plays short idle animations, takes food, chews, gets angry, slides in and slides out. The static
 * side owns the shared trays array: updateAll advances a global tick, pokes a random idle tray
 * every 40 ticks, updates every tray and, in mode 1, spawns new trays on a timer. The serve method
 * picks one tray and passes it the served item, and feed turns that item into food, score and a
 * new state. Each tray's update then applies the change on its next call, and paintTray draws it
 * at its slot. Call load before reset or addTray, since both read the sprite sets it builds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Controls the appearance of the trays on the top of screen
 */
public final class  HudPanel extends GameCanvas2
{
    /**
     * Fixed slots indexed by position; a null entry is an empty slot. Slot k is drawn 20 pixels
     * right of slot k-1.
     */
    public static HudPanel trays[] = new HudPanel[6];
    /**
     * The five drop tables share one curve, delayed by leading zeros (A none, C one, D two, B
     * three, E four), so the parts using them start one after another; each table ends at 256.
     */
    public final static short stepsA[] = {10, 40,  90, 160, 256, 208, 256, 240, 256};  //Button spring back
    public final static short stepsB[] = {0,   0,   0,  10,  40,  90, 160, 256, 208, 256, 240, 256};  //Button spring back
    public final static short stepsC[] = {0,  10,  40,  90, 160, 256, 208, 256, 240, 256};  //Button spring back
    public final static short stepsD[] = {0,   0,  10,  40,  90, 160, 256, 208, 256, 240, 256};  //Button spring back
    public final static short stepsE[] = {0,   0,   0,   0,  10,  40,  90, 160, 256, 208, 256, 240, 256};  //Button spring back
    public final static short stepsF[] = {0,  25,  50,  75,  100, 125, 150, 175, 200, 225, 256};  //Button slide in and out

    /**
     * Global tick counter; every 40th tick triggers a random idle animation.
     */
    private static int tickCount = 0;
    /**
     * Counts unpaused mode 1 ticks; a tray is spawned once it passes spawnInterval. feed may push
     * it past the limit to force an early spawn.
     */
    private static int spawnTimer = 0;
    public static int activeTrays;
    public static SpriteSet traySprites[] = null;
    public static SpriteSet trayParts = null;
    public static SpriteSet streamSprite = null;
    public static SpriteSet angryImage = null;
    private static boolean paused = false;
    public static final void setPaused(boolean flag) { paused = flag; }

    /** Random number in the range 0 to i - 1 */
    private static final int rnd(int i) { return Math.abs(MainCanvas.nextRandom() % i); }

    /**
     * Type chosen for the next spawned tray; updateAll rotates through types looking for one not
     * already on screen.
     */
    private static int nextTrayType;
    private SpriteSet sprite;
    private long lastFrameTime;
    private int backFrame;
    private int frontFrame;
    private Button dropAnim;
    private Button liftAnim;
    private Button pushAnim;
    private Button stackAnim;
    private Button squashAnim;
    private Button fadeAnim;
    /**
     * A state change is requested by writing nextState; update applies it on its next call and
     * records the old state in previousState, which states 1, 2, 4 and 6 return to when their
     * timers end.
     */
    private int nextState;
    private int currentState;
    private int previousState;
    private int animFrame;
    private int timer;
    private int age;
    private int idleTicks;
    private int foodLeft;
    private int mode;
    private int trayType;
    private int slot;
    private boolean eating = false;
    /** Timing and food tuning values */
    public static int chewTime = 80;
    public static int finishTime = 100;
    public static int patience = 80;
    public static int angryTime = 90;
    public static int spawnInterval = 350; // Time between starts
    public static int foodBase = 150;
    public static int foodStep = 100;

    public static void load() throws Exception
    {
        // One sprite set per tray type, indexed by trayType 0 to 3; the constructor copies from
        // these.
        traySprites = new SpriteSet[4];
        for(int i = 0; i < 4; i++)
            traySprites[i] = SpriteSet.create(null, 11 + i, trayFrames[i], 32, 32);

        streamSprite = SpriteSet.create(null, 5, streamFrames, -1, -1);
        trayParts = SpriteSet.create(null, 5, platterFrames, -1, -1);
        angryImage = SpriteSet.create(null, 5, angryFrames, -1, -1);
        SpriteSet.create(spareFrameIndices, -1, spareFrames, 32, 32);
    }

    private HudPanel()
    {
    }

    public static void updateAll()
    {
        tickCount++;
        // Reset just before overflow so tickCount % 40 never sees a negative value.
        if(tickCount > 0x7fffffff - 3)
            tickCount = 0;
        if(tickCount % 40 == 0)
        {
            // Pick a random tray only if at least one tray is in state 0.
            boolean anyIdle = false;
            for(int i = 0; i < trays.length; i++)
            {
                if(trays[i] == null || trays[i].currentState != 0)
                    continue;
                anyIdle = true;
                break;
            }

            if(anyIdle)
            {
                // The search starts at a random slot and wraps, for at most two passes; anyIdle
                // above guarantees an idle tray is found.
                int k = rnd(2) != 0 ? 2 : 1;
                int i = rnd(trays.length);
                int passes = 0;
                do
                {
                    HudPanel tray = trays[i];
                    if(tray != null && tray.currentState == 0)
                    {
                        tray.nextState = k;
                        break;
                    }
                    if(++i >= trays.length)
                    {
                        passes++;
                        i = 0;
                    }
                } while(passes <= 1);
            }
        }
        for(int j = 0; j < trays.length; j++)
            if(trays[j] != null)
                trays[j].update();

        // Spawning runs only while unpaused and in mode 1; mode 0 keeps the six trays from reset.
        if(!paused && BoardGame.saveSlot == 1)
        {
            spawnTimer++;
            if(spawnTimer > spawnInterval)
            {
                spawnTimer = 0;
                // Tries types first+1, first+2, first+3 in turn, wrapping mod 4, and stops on
                // reaching first, so first itself is never tested here. Example: first=2 tries 3,
                // 0, then 1. A type counts as taken when any tray not in state 8 has it.
                int first = rnd(4);
                nextTrayType = first + 1;
                nextTrayType %= 4;
                boolean typeFree = false;
                while(!typeFree && nextTrayType != first) 
                {
                    typeFree = true;
                    for(int l = 0; l < trays.length; l++)
                    {
                        if(trays[l] != null && trays[l].trayType == nextTrayType && trays[l].currentState != 8)
                        {
                            nextTrayType++;
                            nextTrayType %= 4;
                            typeFree = false;
                            break;
                        }
                    }

                }
                // No free type: take the lowest type held by at most one non-leaving tray. If
                // every type has two or more, nextTrayType keeps the value the loop above ended
                // on.
                if(!typeFree)
                {
                    for(int type = 0; type < 4; type++)
                    {
                        int holders = 0;
                        for(int k = 0; k < trays.length; k++)
                        {
                            if(trays[k] != null && trays[k].trayType == type && trays[k].currentState != 8)
                                holders++;
                            if(holders > 1)
                                break;
                        }

                        if(holders <= 1)
                        {
                            nextTrayType = type;
                            break;
                        }
                    }

                }
                // addTray returns false when all six slots are full, so the spawn is skipped but
                // spawnTimer is still reset.
                addTray(nextTrayType, BoardGame.saveSlot, false);
            }
        }
    }

    public static void draw(Graphics g, int i, int j)
    {
        // Starts 5 pixels left and advances 20 per slot even for empty slots, so each tray keeps
        // its position.
        i -= 5;
        for(int k = 0; k < trays.length; k++)
        {
            if(trays[k] != null)
                trays[k].paintTray(g, i, j);
            i += 20;
        }

    }

    private static void clearAll()
    {
        for(int i = 0; i < trays.length; i++)
            trays[i] = null;

    }

    /** Called each time a new level is started */
    public static void reset(int i)
    {
        tickCount = 0;
        spawnTimer = 0;
        BoardGame.saveSlot = i;
        // Mode 0 fills all six slots at once (types 0, 1, 2, 3, 0, 1); other modes start with
        // three trays and let updateAll spawn the rest, beginning with type 3. clearAll comes
        // first so addTray fills slots from 0 upward.
        if(i == 0)
        {
            clearAll();
            addTray(0, i, true);
            addTray(1, i, true);
            addTray(2, i, true);
            addTray(3, i, true);
            addTray(0, i, true);
            addTray(1, i, true);
            activeTrays = 6;
        } else
        {
            clearAll();
            addTray(0, i, true);
            addTray(1, i, true);
            addTray(2, i, true);
            activeTrays = 3;
            nextTrayType = 3 % 4;
        }
    }

    public static void serve(int count, int flags)
    {
        int maxIdle = 0;
        int preferredTrayIndex = -1;
        try
        {
            // First choice is the active tray with the largest idleTicks; a tray with idleTicks of
            // 0 is never chosen here because the comparison is strict.
            for(int i = 0; i < trays.length; i++)
            {
                HudPanel tray = trays[i];
                if(tray != null && tray.isActive())
                {
                    int idle = trays[i].idleTicks;
                    if(idle > maxIdle)
                    {
                        maxIdle = idle;
                        preferredTrayIndex = i;
                    }
                }
            }

            // No tray has waited, so pick the one with the least food left
            if(preferredTrayIndex <= -1)
            {
                maxIdle = 0x7fffffff;
                for(int i = 0; i < trays.length; i++)
                {
                    HudPanel tray = trays[i];
                    if(tray != null && tray.isActive())
                    {
                        int food = trays[i].foodLeft;
                        if(food < maxIdle)
                        {
                            maxIdle = food;
                            preferredTrayIndex = i;
                        }
                    }
                }

            }
            // If no tray is active the index is still -1 and the resulting exception is caught
            // below, so the item goes to no tray.
            trays[preferredTrayIndex].feed(count, flags);
        }
        catch(Exception e) {}
    }

    /** Places a new tray of the given type in the first free slot; trays not
     *   placed immediately slide in first
    */
    private static boolean addTray(int type, int mode, boolean immediate)
    {
        boolean flag = false;
        try
        {
            for(int i = 0; i < trays.length; i++)
            {
                if(trays[i] != null)
                    continue;
                // The constructor throws if this type's sprite set is missing; the catch below
                // turns that into a false return.
                HudPanel tray = new HudPanel(type, mode, i);
                if(!immediate)
                {
                    // Trays that do not appear immediately start in state 7 and slide in from the
                    // right edge using fadeAnim.
                    tray.currentState = 7;
                    tray.nextState = 7;
                }
                // Slot x is -5 + 20*slot, the same spacing draw uses.
                int l = -5 + i * 20;
                // The five part animations drop from just above the screen, each starting one
                // frame height up, to the HUD line at the slot's x.
                tray.dropAnim = new Button(null, l, -trayParts.getFrameHeight(0), l, BoardGame.getHudY(), stepsA, 0);
                tray.liftAnim = new Button(null, l, -trayParts.getFrameHeight(1), l, BoardGame.getHudY(), stepsB, 0);
                tray.pushAnim = new Button(null, l, -trayParts.getFrameHeight(2), l, BoardGame.getHudY(), stepsC, 0);
                tray.stackAnim = new Button(null, l, -trayParts.getFrameHeight(3), l, BoardGame.getHudY(), stepsD, 0);
                tray.squashAnim = new Button(null, l, -trayParts.getFrameHeight(4), l, BoardGame.getHudY(), stepsE, 0);
                // Slides horizontally from the screen width to the slot's x, 32 pixels above the
                // HUD line.
                tray.fadeAnim = new Button(null, MainCanvas.screenWidth, BoardGame.getHudY() - 32, l, BoardGame.getHudY() - 32, stepsF, 0);
                trays[i] = tray;
                return true;
            }

        }
        catch(Exception e) { }
        return flag;
    }

    private HudPanel(int type, int mode, int slot)
        throws Exception 
    {
        if(traySprites[type] == null)
        {
            throw new NullPointerException();
        }
        sprite = new SpriteSet(traySprites[type]);
        // The last two frames of the tray sprite are the back and front layers; lower frames are
        // animation frames.
        backFrame = sprite.frameCount - 2;
        frontFrame = sprite.frameCount - 1;
        trayType = type;
        animFrame = 0;
        this.mode = mode;
        eating = false;
        sprite.frameIndices = trayAnimations[trayType][0];
        this.slot = slot;
        age = 0;
        idleTicks = 0;
        timer = 0;
        currentState = 0;
        nextState = 0;
    }

    private boolean isActive()
    {
        // States 7 and 8 are sliding in or out; those trays can't be served, don't count as active
        // and are drawn at fadeAnim's position.
        if(currentState != 7 && currentState != 8)
            return true;
        else
            return false;
    }

    private void paintTray(Graphics g, int i, int j)
    {
        // On screen the tray's top sits one frame height above j; while sliding it follows
        // fadeAnim instead.
        int k = currentState != 7 && currentState != 8 ? j - sprite.getFrameHeight(0) : fadeAnim.y;
        int l = currentState != 7 && currentState != 8 ? i : fadeAnim.x;
        if(currentState != 7 && currentState != 8)
        {
            trayParts.drawChecked(g, 0, dropAnim.x, dropAnim.y);
            trayParts.drawChecked(g, 1, liftAnim.x, liftAnim.y);
        }
        if(eating)
        {
            // The stream is clipped to a 32-pixel column from the top down to j and tiled upward
            // from j. It scrolls by 4 pixels per animation frame wrapped by j, e.g. animFrame=5
            // and j=60 give an offset of 20; the second loop fills the gap that the offset leaves
            // at the bottom.
            g.setClip(i, 0, 32, j);
            int i1 = (animFrame * 4) % j;
            for(int k1 = j - streamSprite.getFrameHeight(0); k1 + streamSprite.getFrameHeight(0) > 0; k1 -= streamSprite.getFrameHeight(0))
                streamSprite.drawChecked(g, 0, i, k1 - i1);

            if(i1 != 0)
            {
                for(int l1 = j - i1; l1 < j; l1 += streamSprite.getFrameHeight(0))
                    streamSprite.drawChecked(g, 0, i, l1);

            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The front layer is left out in state 3.
        if(currentState != 3)
            sprite.draw(g, frontFrame, l, k);
        sprite.draw(g, backFrame, l, k);
        sprite.drawChecked(g, animFrame, l, k);
        if(currentState == 5)
        {
            angryImage.drawChecked(g, animFrame, dropAnim.x, dropAnim.y);
        } else
        if(currentState == 6 || currentState == 3 || currentState == 4)
        {
            // The three food parts are drawn at the tray's x but take their y from their own
            // animations.
            trayParts.drawChecked(g, 2, i, pushAnim.y);
            trayParts.drawChecked(g, 3, i, stackAnim.y);
            trayParts.drawChecked(g, 4, i, squashAnim.y);
        }
    }

    private void update()
    {
        if(!paused)
            age++;
        // Applies a pending state change: animation frames reset, the sequence for the new state
        // is chosen, and any timer for it is set. States 7 and 8 use sequences 0 and 5 instead of
        // their own index.
        if(currentState != nextState)
        {
            animFrame = 0;
            if(nextState == 8)
            {
                sprite.frameIndices = trayAnimations[trayType][5];
                // activeTrays counts trays that are not sliding in or leaving. It drops when state
                // 8 is entered and rises when a state 7 slide-in finishes, and HudPanel.reset sets
                // it directly for trays placed immediately.
                activeTrays--;
            } else
            if(nextState == 7)
                sprite.frameIndices = trayAnimations[trayType][0];
            else
                sprite.frameIndices = trayAnimations[trayType][nextState];
            lastFrameTime = MainCanvas.lastTickTime;
            switch(nextState)
            {
            case 1:
            case 2:
                // Idle animations last four ticks per frame of their sequence.
                timer = sprite.getFrameCount() * 4;
                break;

            default:
                break;

            case 3:
                idleTicks = 0;
                break;

            case 4:
                timer = chewTime;
                break;

            case 5:
                timer = angryTime;
                break;

            // currentState is forced to 3 before previousState is saved, so when the finish timer
            // runs out the tray returns to state 3, not to the state it came from.
            case 6:
                timer = finishTime;
                currentState = 3;
                break;

            case 8:
                fadeAnim.reverse();
                break;
            }
            previousState = currentState;
            currentState = nextState;
        }
        // Animation frames advance on wall-clock time, once per tick that comes more than 100 ms
        // after the last step, independent of the tick rate.
        if(MainCanvas.lastTickTime - lastFrameTime > 100L)
        {
            animFrame++;
            lastFrameTime = MainCanvas.lastTickTime;
        }
        switch(currentState)
        {
        case 0:
            eating = false;
            if(!paused)
                idleTicks++;
            // Only mode 1 trays lose patience; in mode 0 idleTicks just grows.
            if(mode == 1 && idleTicks > patience)
                nextState = 5;
            break;

        case 1:
        case 2:
            eating = false;
            if(!paused)
                idleTicks++;
            if(mode == 1 && idleTicks > patience)
                nextState = 5;
            timer--;
            if(timer <= 0)
                nextState = previousState;
            break;

        // Food drains by one per unpaused tick; at zero the tray goes back to state 0.
        case 3:
            eating = false;
            if(!paused)
                foodLeft--;
            if(foodLeft <= 0)
                nextState = 0;
            break;

        case 4:
            if(!paused)
                timer--;
            if(timer <= 0)
            {
                eating = false;
                nextState = previousState;
            }
            break;

        // Once angryTime runs out the tray leaves (state 8), which decrements activeTrays and
        // later frees its slot.
        case 5:
            eating = false;
            if(!paused)
            {
                idleTicks++;
                timer--;
            }
            if(timer <= 0)
                nextState = 8;
            break;

        case 6:
            if(!paused)
                timer--;
            if(timer <= 0)
            {
                eating = false;
                nextState = previousState;
            }
            break;

        // activeTrays rises only when the slide-in animation reports it has finished.
        case 7:
            if(!paused && fadeAnim.tick())
            {
                activeTrays++;
                nextState = 0;
            }
            break;

        case 8:
            // Clearing the slot here lets addTray reuse it; this tray receives no further updates.
            if(fadeAnim.tick())
                trays[slot] = null;
            break;
        }
        // Part animations advance only while the tray is on screen, and the three food parts only
        // in states 3, 4 and 6.
        if(currentState != 7 && currentState != 8)
        {
            dropAnim.tick();
            liftAnim.tick();
            if(currentState == 6 || currentState == 3 || currentState == 4)
            {
                pushAnim.tick();
                stackAnim.tick();
                squashAnim.tick();
            }
        }
    }

    /** Handles an item served to this tray */
    private void feed(int count, int flags)
    {
        // Food added depends on count. With the defaults, count=3 gives 150, count=5 gives 350 and
        // count=1 gives -50. Bit 0x80000 doubles it, so count=5 gives 700.
        int food = foodBase + (count - 3) * foodStep;
        // Bit 0x40000 empties the tray instead of adding food: mode 1 trays leave, mode 0 trays go
        // idle. These checks come before foodLeft is changed, so the doubled amount is discarded.
        if((flags & 0x80000) != 0)
            food += food;
        if((flags & 0x40000) != 0 && mode == 1)
        {
            foodLeft = 0;
            nextState = 8;
            return;
        }
        if((flags & 0x40000) != 0 && mode == 0)
        {
            foodLeft = 0;
            nextState = 0;
            return;
        }
        // The three food part animations restart from the top so the new food drops in again.
        foodLeft += food;
        pushAnim.restart();
        stackAnim.restart();
        squashAnim.restart();
        // Forcing currentState to 3 first makes update save 3 as previousState, so the chew timer
        // returns to eating.
        if((flags & 0x20000) != 0)
        {
            currentState = 3;
            nextState = 4;
            return;
        }
        // Bit 0x100000 scores 200 and starts the finish timer. records[3] follows the score
        // only in mode 1.
        if((flags & 0x100000) != 0)
        {
            nextState = 6;
            eating = true;
            BoardGame.score += 200;
            if(BoardGame.saveSlot == 1 && BoardGame.score > Progress.records[3])
                Progress.records[3] = BoardGame.score;
            return;
        }
        // A tray already eating chews and scores 100 only when all six trays are active. Otherwise
        // spawnTimer is set past its limit, so the next unpaused mode 1 updateAll spawns a tray.
        if(currentState == 3)
        {
            if(activeTrays != 6)
            {
                spawnTimer = spawnInterval + 1;
            } else
            {
                nextState = 4;
                eating = true;
                BoardGame.score += 100;
                if(BoardGame.saveSlot == 1 && BoardGame.score > Progress.records[3])
                    Progress.records[3] = BoardGame.score;
            }
        } else
        if(currentState == 6 || currentState == 4)
        {
            nextState = 4;
            if(activeTrays != 6)
            {
                spawnTimer = spawnInterval + 1;
            } else
            {
                eating = true;
                BoardGame.score += 100;
                if(BoardGame.saveSlot == 1 && BoardGame.score > Progress.records[3])
                    Progress.records[3] = BoardGame.score;
            }
        } else
        {
            // Trays in states 0, 1, 2 or 5 start eating.
            nextState = 3;
        }
    }

}
