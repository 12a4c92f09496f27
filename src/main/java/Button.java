/*
 * Moves a point from a start position to an end position one tick at a time, either along an
 * easing table or linearly over a fixed number of ticks, and draws the owner sprite set there.
 * Callers run tick once per frame and then read or draw x and y; they can also restart, reverse,
 * finish or retarget the motion. When bit 0 of loop is set, the motion starts over instead of
 * stopping at the end.
 */
import javax.microedition.lcdui.Graphics;

public final class Button
{
  private SpriteSet owner;
  public int x, y, flags;
  private int startX, startY, endX, endY, step, loop, duration=0;
  public boolean finished;
  /**
   * Easing values are fixed point where 256 means the end point, so a value of 128 puts the point
   * halfway: start 0 and end 100 give 50.
   */
  private short[] easing;

  public Button(SpriteSet owner, int startX, int startY, int endX, int endY,
                    short[] easing, int loop)
  {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.easing = easing;
    this.owner = owner;
    this.loop = loop;

    step = 0;
    finished = false;
    duration = 0;
    x = this.startX + (((this.endX - this.startX) * easing[step]) >> 8);
    y = this.startY + (((this.endY - this.startY) * easing[step]) >> 8);
    flags = 0;
  }

  public Button(SpriteSet owner, int startX,int startY, int endX, int endY,
                    short[] easing, int loop, int flags)
  {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.easing = easing;
    this.owner = owner;
    this.loop = loop;

    step = 0;
    finished = false;
    duration = 0;

    x = this.startX + (((this.endX - this.startX) * easing[step]) >> 8);
    y = this.startY + (((this.endY - this.startY) * easing[step]) >> 8);
    this.flags = flags;
  }

  /**
   * In this linear form, duration is the number of ticks and step 0 gives the start point.
   * duration must not be 0, since both this constructor and stepLinear divide by it.
   */
  public Button(SpriteSet owner, int startX, int startY,
                    int endX, int endY, int duration, int loop)
  {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    this.easing = null;
    this.owner = owner;
    this.loop = loop;
    this.duration = duration;

    finished = false;
    step = 0;

    x = this.startX + ((this.endX - this.startX) * step) / this.duration;
    y = this.startY + ((this.endY - this.startY) * step) / this.duration;
    flags = 0;
  }

  public final void draw(Graphics g, int frame)
  {
    if(owner != null)
      owner.draw(g, frame, x, y);
  }

  /**
   * Returns true once the motion has ended; after that, each call keeps x and y on the end point.
   */
  public final boolean tick()
  {
    if(!finished)
    {
      if(this.easing != null)
        finished = stepEased();
      else
        finished = stepLinear();
    } else
    {
      x = endX; y = endY;
    }

    return finished;

  }

  public final void moveTo(int x, int y)
  {
    this.x = x; this.y = y;
    // Marks the tween finished, so the next tick snaps it to the end point.
    finished = true;
  }

  private final boolean stepEased()
  {
    step++;

    // Once past the last table entry, a looped tween jumps back to the start point and does not
    // report finishing; otherwise it stays on the end point.
    if(step >= easing.length || step < 0)
    {
      // flag bit 1 loops the tween
      if((loop & 1) == 1)
      {
        step = 0; x = startX; y = startY; return false;
      } else
      {
        step = easing.length - 1; x = endX; y = endY; return true;
      }
    }

    x = startX + (((endX - startX) * easing[step]) >> 8);
    y = startY + (((endY - startY) * easing[step]) >> 8);

    return false;
  }

  private final boolean stepLinear()
  {
    step++;

    // With duration 4 from x 0 to 100, the ticks give 25, 50 and 75, then the end point at step 4.
    if(step < duration)
    {
      x = startX + ((endX - startX) * step) / duration;
      y = startY + ((endY - startY) * step) / duration;
    } else
    {
      if((loop & 1) == 1)
      {
        step = 0;
        x = startX;
        y = startY;
        return false;
      }

      step = duration;
      x = endX;
      y = endY;
      return true;
    }

    return false;
  }

  public final void restart()
  {
    x = startX;
    y = startY;
    step = 0;
    finished = false;
  }

  public final void finish()
  {
    finished = true;
  }

  /**
   * Swaps start and end and restarts from the new start, so the following ticks run the motion
   * backwards.
   */
  public final void reverse()
  {
    x = startX;
    y = startY;
    startX = endX;
    startY = endY;
    endX = x;
    endY = y;
    x = startX;
    y = startY;
    step = 0;
    finished = false;
  }

  /**
   * Retargets the motion and restarts it at the new start point, leaving the easing table and
   * duration unchanged.
   */
  public final void setRange(int startX, int startY, int endX, int endY)
  {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
    x = this.startX;
    y = this.startY;
    step = 0;
    finished = false;
  }
}
