/*
 * Draws text with a proportional bitmap font whose glyphs sit side by side in one PNG, with glyph
 * widths read from a matching .bin resource. The constructor lays the glyphs out in rows to find
 * each glyph's cell in the image. Measuring and drawing map each char to a slot with mapChar, and
 * drawing clips to one cell and blits the whole image shifted so only that glyph shows. Colors are
 * applied by rewriting the PNG palette. Up to four recolored images are cached, keyed on the color
 * pair set by setColors, and a color change takes effect at the next draw call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  /**
   * Added to lineHeight at construction, and only for fonts whose stored line height is 20 or
   * more, so it must be set before such a font is created.
   */
  public static int lineAdjust = 0;

  /**
   * Number of filled cache slots; pageImages, imageColors and imageOutlines share this index.
   */
  public int imageCount;
  public Image[] pageImages;
  /**
   * glyphX, glyphY and glyphWidths are indexed by mapped slot. Slots outside firstChar to lastChar
   * keep width 0, so drawing skips them.
   */
  public int[] glyphX;
  public int[] glyphY;
  public int[] glyphWidths;
  public int[] imageColors;
  public int[] imageOutlines;
  /**
   * currentOutline, currentKey and currentImage hold the color pair and image of the last lookup,
   * which is the fast path of getColoredImage.
   */
  public int currentOutline;
  public int firstChar, lastChar, currentKey, spacing, outlineColor = 0, color = 0xFFFFFF, lineHeight;
  public String baseName;
  public Image currentImage;

  public final void setColors(int color, int outlineColor)
  {
    this.outlineColor = outlineColor;
    this.color = color;
  }

  public BitmapFont(String fontName, int spacing)
  {
    baseName = fontName; this.spacing = spacing;
    // currentKey starts at 1 so the first lookup misses unless the colors are exactly 1 and 0.
    imageCount = 0; currentKey = 1;
    pageImages = new Image[4];  imageColors = new int[4];  imageOutlines = new int[4];

    glyphWidths = new int[256];   glyphX = new int[256];
    glyphY = new int[256]; outlineColor = 0; color = 0xFFFFFF;

    // The .bin holds the first slot, the last slot and the line height in its first three bytes,
    // then one width byte per slot in order.
    byte[] fontData = readResource(fontName + ".bin");

    firstChar = fontData[0] & 0xFF;   lastChar = fontData[1] & 0xFF;
    lineHeight = fontData[2] & 0xFF;
    if(lineHeight >= 20)
      lineHeight += lineAdjust;
    // If loading the PNG throws, the width stays 10000, which keeps all glyphs on one row.
    int fw = 10000;
    try {
      // The image is loaded here only to read its width; the image that is drawn comes later from
      // getColoredImage.
      Image glyphImage = Image.createImage("/" + fontName + ".png");
      fw = glyphImage.getWidth();
    } catch (Throwable t){}

    int fx = 0, fy = 0;

    // Glyphs are placed left to right in slot order, each at the running x.
    for(int i = firstChar; i <= lastChar; i++)
    {
      glyphWidths[i] = fontData[3 + i - firstChar];

      // wrap to the next row of the font image
      if((fx + glyphWidths[i]) > fw)
      {
        fx = 0;
        fy += lineHeight;
      }

      glyphX[i] = fx;
      glyphY[i] = fy;
      fx += glyphWidths[i];
    }
  }

  /**
   * Reads a classpath resource fully, adding a leading slash if it is missing; any exception
   * yields null.
   */
  private byte[] readResource(String name)
  {
    if(name.charAt(0) != '/')
      name = '/'+name;
    try {
      InputStream is = getClass().getResourceAsStream(name);
      byte[] tmpBuffer = new byte[1024];
      int readSize = 1;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // read returns -1 at the end of the stream, which ends the loop; readSize starts at 1 only
      // so the loop is entered.
      while (readSize > 0) {
        readSize = is.read(tmpBuffer);
        if (readSize > 0) {
          bos.write(tmpBuffer, 0, readSize);
        }
      }
      is.close();
      return bos.toByteArray();
    } catch (Exception ex) {}

    return null;
  }

  /**
   * Images are cached by font and outline color in four slots; a fifth pair of colors takes the
   * last slot.
   */
  private Image getColoredImage(int fontColor, int outlineColor)
  {
    // Fast path: the pair matches the image returned last time.
    if(currentKey == fontColor && currentOutline == outlineColor)
      return currentImage;

    for(int i = 0; i < imageCount; i++)
    {
      if(imageColors[i] == fontColor && imageOutlines[i] == outlineColor)
      {
        currentKey = imageColors[i];
        currentOutline = outlineColor;
        currentImage = pageImages[i];
        return currentImage;
      }
    }

    // When all four slots are full, the decrement makes the new image overwrite slot 3, and the
    // increment below brings the count back to 4.
    if(imageCount == pageImages.length)
      imageCount--;
    currentImage = pageImages[imageCount] = createColoredImage(baseName + ".png", fontColor, outlineColor);
    imageColors[imageCount] = fontColor;
    imageOutlines[imageCount] = outlineColor;
    currentKey = fontColor;
    currentOutline = outlineColor;
    imageCount++;

    return currentImage;
  }
  /**
   * Stores val big-endian, the byte order PNG uses for lengths and CRCs.
   */
  private static void writeInt(int val, byte[] buffer, int offset)
  {
    buffer[offset] = (byte)(val >> 24);
    buffer[offset + 1] = (byte)(val >> 16);
    buffer[offset + 2] = (byte)(val >> 8);
    buffer[offset + 3] = (byte) val;
  }
  /**
   * Masks each byte to avoid sign extension, so bytes 0x00 0x00 0x01 0x0D give 269.
   */
  private static int readInt(byte[] buffer, int offset)
  {
    return (buffer[offset] & 0xFF) << 24 | (buffer[offset + 1] & 0xFF) << 16 |
           (buffer[offset + 2] & 0xFF) << 8 | (buffer[offset + 3] & 0xFF);
  }
  /**
   * Builds the font image in the given colors; returns null if loading or decoding throws.
   */
  private Image createColoredImage(String resourceName, int fontColor, int outlineColor)
  {
    try
    {
      // Recoloring works from a white and black palette, so this pair loads the resource
      // unchanged.
      if(fontColor == 0xFFFFFF && outlineColor == 0x000000)
      {
        return Image.createImage("/" + resourceName);
      }

      // The font image is recolored by swapping its palette entries:
      //  white becomes the font color, black becomes the outline color

      byte[] pngData = readResource(resourceName);
      //Search the PNG chunks for the palette (indexed color)
      int len, palOffset = -1, palLen = -1;

      // Chunks start after the 8-byte PNG signature. Each is a 4-byte length, a 4-byte type, then
      // len data bytes and a 4-byte CRC, so after the header the index skips len + 4.
      for(int i = 8; i < pngData.length; )
      {
        len = readInt(pngData, i); i += 4;
        String chunkID = new String(pngData, i, 4); i += 4;

        // PLTE is the palette chunk.
        if(chunkID.compareTo("PLTE") == 0)
        {
          // palOffset points at the palette data and palLen is its byte count.
          palOffset = i; palLen = len;
        }
        if(chunkID.compareTo("tRNS") == 0)
        {
          //ignore this field?
        }
        i += len + 4;
      }

      // Without a PLTE chunk the bytes are decoded unchanged.
      if(palOffset > 0)
      {
        // Each palette entry is 3 bytes, R then G then B. Only exact white and exact black entries
        // are replaced, so a font color of 0xFF8800 writes FF, 88, 00 over a white entry.
        for(int i = 0; i < palLen / 3; i++)
        {
          if((pngData[palOffset + i*3] & 0xFF) == 0xFF &&
             (pngData[palOffset + i*3 + 1] & 0xFF) == 0xFF &&
             (pngData[palOffset + i*3 + 2] & 0xFF) == 0xFF)
          {
            int off = palOffset + i * 3;
            pngData[off++] = (byte) (fontColor >> 16);
            pngData[off++] = (byte) (fontColor >> 8);
            pngData[off  ] = (byte) (fontColor);
          }else
          if((pngData[palOffset + i*3] & 0xFF) == 0x00 &&
             (pngData[palOffset + i*3 + 1] & 0xFF) == 0x00 &&
             (pngData[palOffset + i*3 + 2] & 0xFF) == 0x00)
          {
            int off = palOffset + i * 3;
            pngData[off++] = (byte) (outlineColor >> 16);
            pngData[off++] = (byte) (outlineColor >> 8);
            pngData[off  ] = (byte) (outlineColor);
          }
        }
        // rewrite the CRC of the modified palette chunk
        PngChunkCrc pccrc;
        (pccrc = new PngChunkCrc()).update(pngData, palOffset - 4, palLen + 4);
        // A PNG CRC covers the chunk type and data, hence the start 4 bytes before palOffset and
        // the length palLen + 4. It is written right after the data, over the old CRC; a stale CRC
        // can make decoding fail.
        writeInt(pccrc.getValue(), pngData, palOffset+palLen);
      }

      return Image.createImage(pngData, 0, pngData.length);

    } catch(Exception ex) { }
    return null;
  }

  /**
   * Chars that mapChar can't map give 0: -1 cast to char becomes 0xFFFF, which is above lastChar.
   */
  private int glyphWidth(char glyph)
  {
    glyph = (char) mapChar(glyph);
    if(glyph < firstChar || glyph > lastChar)
      return 0;

    return glyphWidths[glyph];
  }

  /**
   * Sums the glyph widths, plus spacing between each pair of visible glyphs; widths 5, 6 and 7
   * with spacing 1 give 18 + 2 = 20.
   */
  public final int measureWidth(String string)
  {
    int result = 0, count = 0;

    if(string != null)
    {
      for(int i = 0; i < string.length(); i++)
      {
        // As in drawText, unmapped and zero-width chars add no spacing.
        int w = glyphWidth(string.charAt(i));
        result += w;
        if(w != 0)
          count++;
      }
    }

    return result + spacing * (count - 1);

  }

  /**
   * A negative start is clamped to 0 for reading, but the end stays at start + length, so start -2
   * with length 5 covers indices 0 to 2. No visible glyphs gives 0.
   */
  public final int measureSubstring(String string, int start, int length)
  {
    int result = 0, count = 0;
    int first = start;
    if(start < 0)
      first = 0;
    if(string == null)
      return result;

    for(int i = first; i < string.length() && i < start + length; i++)
    {
      int w = glyphWidth(string.charAt(i));
      result += w;
      if(w != 0)
        count++;
    }

    return result + spacing * ((count == 0) ? count : count - 1);
  }

  // Maps a character to its glyph slot; characters above 127 use slots 128 and up, -1 if there is none
  private static int mapChar(int ch)
  {
    // Codes below 128 map to themselves, so the .bin's first and last slots decide which of them
    // have glyphs.
    if(ch < 128)
      return ch;
    if(ch == 8482) return 128;
    if(ch == 169) return 129;
    if(ch == 174) return 130;
    if(ch == 193) return 131;
    if(ch == 192) return 132;
    if(ch == 194) return 133;
    if(ch == 196) return 134;
    if(ch == 195) return 135;
    if(ch == 201) return 136;
    if(ch == 200) return 137;
    if(ch == 202) return 138;
    if(ch == 203) return 139;
    if(ch == 205) return 140;
    if(ch == 204) return 141;
    if(ch == 206) return 142;
    if(ch == 207) return 143;
    if(ch == 211) return 144;
    if(ch == 210) return 145;
    if(ch == 212) return 146;
    if(ch == 214) return 147;
    if(ch == 213) return 148;
    if(ch == 218) return 149;
    if(ch == 217) return 150;
    if(ch == 219) return 151;
    if(ch == 220) return 152;
    if(ch == 199) return 153;
    if(ch == 209) return 154;
    if(ch == 225) return 155;
    if(ch == 224) return 156;
    if(ch == 226) return 157;
    if(ch == 228) return 158;
    if(ch == 227) return 159;
    if(ch == 233) return 160;
    if(ch == 232) return 161;
    if(ch == 234) return 162;
    if(ch == 235) return 163;
    if(ch == 237) return 164;
    if(ch == 236) return 165;
    if(ch == 238) return 166;
    if(ch == 239) return 167;
    if(ch == 243) return 168;
    if(ch == 242) return 169;
    if(ch == 244) return 170;
    if(ch == 246) return 171;
    if(ch == 245) return 172;
    if(ch == 250) return 173;
    if(ch == 249) return 174;
    if(ch == 251) return 175;
    if(ch == 252) return 176;
    if(ch == 231) return 177;
    if(ch == 241) return 178;
    if(ch == 161) return 179;
    if(ch == 191) return 180;
    if(ch == 223) return 181;

    // Any other code above 127 has no glyph and is dropped from both drawing and measuring.
    return -1;
  }

  /**
   * The anchor moves the point: HCENTER shifts it left by half the measured width and RIGHT by all
   * of it; VCENTER shifts it up by half of lineHeight and BOTTOM by all of it. Other bits leave
   * the point as the top-left corner.
   */
  public final void drawText(Graphics graphics, String string, int x, int y, int anchor)
  {
    if(string == null)
      return;

    Image font = getColoredImage(color, outlineColor);

    if((anchor & Graphics.HCENTER) != 0) {
      x -= measureWidth(string) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= measureWidth(string);
    }

    if((anchor & Graphics.VCENTER) != 0) {
      y -= lineHeight / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    }

    // The caller's clip is saved so each glyph's clip can be intersected with it, and it is
    // restored after the loop.
    int clipX = graphics.getClipX(), clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();

    for(int i = 0; i < string.length(); i++)
    {
      int c = mapChar(string.charAt(i));

      if(c < 0)
        continue;

      int cw = glyphWidths[c];
      if(cw == 0)
        continue;
      // Clipping to the glyph's cell, then offsetting the whole image by the cell's position,
      // draws only that glyph at x, y.
      graphics.setClip(x, y, cw, lineHeight);
      graphics.clipRect(clipX, clipY, clipW, clipH);
      graphics.drawImage(font, x - glyphX[c], y - glyphY[c], Graphics.LEFT | Graphics.TOP);
      // Spacing follows every drawn glyph, which matches measureWidth for all glyphs but the last.
      x += cw + spacing;
    }
    graphics.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Works like drawText for the chars from start up to start + length. A negative start is clamped
   * as in measureSubstring, and the anchor is measured on that range only.
   */
  public final void drawSubstring(Graphics graphics, String string,
                                  int start, int length, int x, int y, int anchor)
  {
    if(string == null)
      return;

    Image font = getColoredImage(color, outlineColor);

    if((anchor & Graphics.HCENTER) != 0) {
      x -= measureSubstring(string, start, length) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= measureSubstring(string, start, length);
    }

    if((anchor & Graphics.VCENTER) != 0) {
      y -= lineHeight / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lineHeight;
    }

    int clipX = graphics.getClipX(), clipY = graphics.getClipY();
    int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();

    for(int i = start < 0 ? 0 : start; i < string.length() && i < start + length; i++)
    {
      int c = mapChar(string.charAt(i));

      if(c < 0)
        continue;

      int cw = glyphWidths[c];
      if(cw == 0)
        continue;
      graphics.setClip(x, y, cw, lineHeight);
      graphics.clipRect(clipX, clipY, clipW, clipH);
      graphics.drawImage(font, x - glyphX[c], y - glyphY[c], Graphics.LEFT | Graphics.TOP);
      x += cw + spacing;
    }

    graphics.setClip(clipX, clipY, clipW, clipH);
  }
}
