/*
 * Routes text drawing and measuring either to a device font or to one of the bitmapFonts, chosen
 * by the static mode that setFontMode sets. Bit 0x80 selects bitmapFonts[mode & 0x7F]; otherwise
 * modes 0 to 3 pick a small or medium, plain or bold proportional font. setFontMode must run
 * before any drawing or measuring, since both paths read the fields it sets. wrap splits text into
 * packed line entries, which drawWrapped, blockHeight and maxLineWidth read back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer extends BaseCanvas
{
  private static Font systemFont;
  public static BitmapFont[] bitmapFonts; //bitmap fonts, used when fontMode has 0x80 set
  public static int fontMode;
  private static int fontIndex;

  /**
   * Any style outside 0 to 3, including every bitmap mode, yields null.
   */
  private static Font styleFont(int style)
  {
    switch(style)
		{
			case 0:
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			case 1:
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			case 2:
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			case 3:
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		return null;
  }

  public static void setFontMode(int mode)
  {
    fontMode = mode;
    systemFont = styleFont(mode);
    // Mode 0x81 selects bitmapFonts[1] and leaves systemFont null; mode 2 gives a fontIndex of -1.
    fontIndex = (mode & 0x80) != 0 ? mode & 0x7F : -1;
  }

  // Splits text into lines that fit the width; each entry packs
  //  width << 20 | start << 8 | length, or is -1 for an empty line.
  public static int[] wrap(String text, int width)
  {
    int length = text.length();
    int breakLen = -1;
    // substrStart and substrEnd bound the current line's non-space chars and are -1 when there are
    // none. lastSpace is the first space after the latest word, which is where the line breaks if
    // it gets too wide.
    int substrStart = -1, substrEnd = -1, lastSpace = -1;
    Vector breaks = new Vector(20);

    char ch;

    int i = 0;
    while(i < length)
    {
      ch = text.charAt(i);

      // Spaces before a line's first word are skipped. A space after a word triggers a width check
      // of the line up to and including that space.
      if(ch == ' ')
      {
        if(substrStart < 0)
        {
          i++;
          continue;
        }

        breakLen = i - substrStart + 1;

        // When the line is too wide, it ends before lastSpace, or at the current word if that word
        // is the first on the line, and scanning restarts right after the emitted text.
        if(substringWidth(text, substrStart, breakLen) >= width)
        {
          if(lastSpace > 0)
            substrEnd = lastSpace - 1;

          breakLen = substrEnd - substrStart + 1;

          // Start 10, length 7 and width 42 pack to 42 << 20 | 10 << 8 | 7 = 44042759; start and
          // width keep 12 bits each and length keeps 8.
          breaks.addElement(new Integer(
            (breakLen & 255) | ((substrStart & 4095) << 8) |
            ((substringWidth(text, substrStart, breakLen) & 4095) << 20)));

          substrStart = -1;
          i = substrEnd + 1;
          substrEnd = lastSpace = -1;
          continue;

        } else if(substrEnd == i - 1) //first space after a word
        {
          lastSpace = i;
        }
      } else
      if(ch == '\n')
      {
        // A newline with no pending run adds an empty line. Otherwise the run is emitted, broken
        // first if it is too wide, in which case the newline is read again on the rescan.
        if(substrStart < 0)
        {
          breaks.addElement(new Integer(-1)); //empty string
        } else
        {
          breakLen = substrEnd - substrStart + 1;

          if(substringWidth(text, substrStart, breakLen) >= width)
          {
            if(lastSpace > 0)
              substrEnd = lastSpace - 1;

            breakLen = substrEnd - substrStart + 1;

            breaks.addElement(new Integer(
              (breakLen & 255) | ((substrStart & 4095) << 8) |
              ((substringWidth(text, substrStart, breakLen) & 4095) << 20)));

            substrStart = -1;
            i = substrEnd + 1;
            substrEnd = lastSpace = -1;
            continue;

          } else
          {
            breakLen = substrEnd - substrStart + 1;

            breaks.addElement(new Integer((breakLen & 255)
              | ((substrStart & 4095) << 8)
              | ((substringWidth(text, substrStart, breakLen) & 4095) << 20)));

            substrStart = -1; substrEnd = lastSpace = -1;
          }
        }
      } else
      {
        if(substrStart < 0)
          substrStart = i;

        substrEnd = i;
      }

      // At the last char the remaining run, if any, is checked once more and broken if too wide.
      if(++i < length) //otherwise, break the remainder, if any
        continue;

      if(substrStart > -1 && substringWidth(text, substrStart, substrEnd - substrStart + 1) >= width)
      {
        if(lastSpace >  0)
          substrEnd = lastSpace - 1;

        breakLen = substrEnd - substrStart + 1;

        breaks.addElement(new Integer(
          (breakLen & 255) | ((substrStart & 4095) << 8) |
          ((substringWidth(text, substrStart, breakLen) & 4095) << 20)));

        substrStart = -1;
        i = substrEnd + 1;
        substrEnd = lastSpace = -1;
        continue;
      }

      break;
    }

    if(substrStart > -1) //the remainder, if any
    {
      breakLen = substrEnd - substrStart + 1;

      breaks.addElement(new Integer(
        (breakLen & 255) | ((substrStart & 4095) << 8) |
        ((substringWidth(text, substrStart, breakLen) & 4095) << 20)));
    }

    // Empty or all-space text still gives one empty-line entry, so callers always get at least one
    // entry.
    if(breaks.isEmpty())
      breaks.addElement(new Integer(-1));

    int[] x = new int[breaks.size()];
    for(int j = 0; j < x.length; j++)
      x[j] = ((Integer) breaks.elementAt(j)).intValue();
    breaks.removeAllElements();
    return x;
  }

  public static void drawWrapped(Graphics g, String text, int[] breaks, int left, int top,
                                    int width, int height, int offset, int spacing, boolean center,
                                    int count)
  {
    int fh = getLineHeight();
    int first = offset < 0 ? -offset / (fh + spacing) : 0;
    int cy = offset + first * (fh + spacing);

    for(int i = first; i < breaks.length; i++)
    {
      if(breaks[i] == -1) //In-Stream \n found
      {
        cy += fh + spacing;

        if(cy > height)
          break;

        continue;
      }

      int skip = i;
      int length = breaks[i] & 255;

      if(cy + fh > 0 && cy < height)
      {
        int ix = (breaks[i] >> 8) & 4095;
        int wid = (breaks[i] >> 20) & 4095;

        // Each line's length is capped at count minus the line index, and a cap at or below zero
        // ends drawing.
        if(length > count - skip)
          length = count - skip;

        if(length <= 0)
          return;

        if(center)
        {
          // Centering uses the width stored in the entry rather than measuring the line again.
          drawSubstring(g, text, ix, length, left + ((width - wid) >> 1), top + cy, Graphics.TOP | Graphics.LEFT);
        } else
        {
          drawSubstring(g, text, ix, length, left, top + cy, Graphics.TOP | Graphics.LEFT);
        }
      }

      cy += fh + spacing;

      // Drawing stops once the next line would start below height.
      if(cy > height)
        return;
    }
  }

  /**
   * n lines take n line heights plus n - 1 gaps: 3 lines of height 12 with spacing 2 give 2 * 14 +
   * 12 = 40.
   */
  public static int blockHeight(int[] breaks, int lineSpacing)
  {
    if((fontMode & 0x80) == 0)
      return (breaks.length - 1) * (lineSpacing + systemFont.getHeight()) + systemFont.getHeight();
    else
      return (breaks.length - 1) * (lineSpacing + bitmapFonts[fontIndex].lineHeight) +
              bitmapFonts[fontIndex].lineHeight;
  }

  /**
   * Empty-line entries are skipped, so a list holding nothing else gives 0.
   */
  public static int maxLineWidth(int[] breaks)
  {
    int maxWidth = 0, wid;
    for(int i = 0; i < breaks.length; i++)
    {
      if(breaks[i] == -1)
        continue;

      wid = (breaks[i] >> 20) & 4095;

      if(wid > maxWidth)
        maxWidth = wid;
    }

    return maxWidth;

  }

  public static void drawText(Graphics g, int x, int y, String s, int anchor)
  {
    if((fontMode & 0x80) == 0)
    {
      g.setFont(systemFont);
      g.drawString(s, x, y, anchor);
    } else
    {
      bitmapFonts[fontIndex].drawText(g, s, x, y, anchor);
    }
  }

  /**
   * Draws only the first length chars, so raising length each frame reveals the text bit by bit;
   * any exception is swallowed.
   */
  public static void drawTextAnimated(Graphics g, int x, int y, String s, int length, int anchor) {
    try {
      if(s == null || s.length() == 0)
        return;
      if((fontMode & 0x80) == 0)
      {
        if(s.length() < length)
          length = s.length();
        s = s.substring(0, (length < 0) ? 0 : length);
        g.setFont(systemFont);
        g.drawString(s, x, y, anchor);
      } else
      {
        // The bitmap font's loop stops at the end of the string, so length needs no clamp here.
        bitmapFonts[fontIndex].drawSubstring(g, s, 0, length, x, y, anchor);
      }
    } catch (Exception ex){}
  }

  public static void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor)
  {
    if((fontMode & 0x80) == 0)
    {
      g.setFont(systemFont);
      g.drawSubstring(s, offset, length, x, y, anchor);
    } else
    {
      bitmapFonts[fontIndex].drawSubstring(g, s, offset, length, x, y, anchor);
    }
  }

  public static int stringWidth(String s)
  {
    int w = 0;
    if((fontMode & 0x80) == 0)
    {
      w = systemFont.stringWidth(s);
    } else
    {
      w = bitmapFonts[fontIndex].measureWidth(s);
    }
    return w;
  }

  /**
   * Whatever their names, len is the start index and width is the char count, which is how wrap
   * passes them.
   */
  private static int substringWidth(String s, int len, int width)
  {
    int w = 0;
    if((fontMode & 0x80) == 0)
    {
      w = systemFont.substringWidth(s, len, width);
    } else
    {
      w = bitmapFonts[fontIndex].measureSubstring(s, len, width);
    }
    return w;
  }

  public static final int getLineHeight()
  {
    return (fontMode & 0x80) == 0 ? systemFont.getHeight() : bitmapFonts[fontIndex].lineHeight;
  }

  /**
   * Only bitmap fonts take these colors; in device font mode this call does nothing.
   */
  public static final void setColors(int fgcolor, int bgcolor) {
    if ((fontMode & 0x80) != 0) {
      bitmapFonts[fontIndex].setColors(fgcolor, bgcolor);
    }
  }

  // draw a rounded box (border color independent of the fill color)
  public static final void drawRoundedBox(Graphics g, int x, int y, int width, int height, int color, int fill_color)
  {
    // fill the inside of the box
    g.setColor(fill_color);
    g.fillRoundRect(x, y, width, height, 20, 20);
    // outline with border color
    g.setColor(color);
    // MIDP outlines cover width + 1 by height + 1 pixels, so the -1 keeps the border on the edge
    // of the filled area.
    g.drawRoundRect(x, y, width-1, height-1, 20, 20);
  }
}
