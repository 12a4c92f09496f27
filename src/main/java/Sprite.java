/*
 * Draws frames cut from shared images. Each Sprite points at a slot of the static images table,
 * which loadImage fills once from "/name.png" and clearImage empties, and reads six-value records
 * from frameData. A frame number becomes a record index through indexMap, wrapped by its length,
 * or else wrapped by frameCount; drawFrame skips this mapping. A non-negative fixedWidth or
 * fixedHeight overrides the sizes in the records.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends BaseCanvas
{

    /**
     * imageIndex, fixedWidth and fixedHeight stay at 0, so this sprite reports size 0 and points
     * at slot 0.
     */
    public Sprite()
    {
        frameCount = 0;
        frameData = null;
    }

    /**
     * Copies array references rather than contents, so both sprites share indexMap and frameData.
     */
    public Sprite(Sprite sprite)
    {
        indexMap = sprite.indexMap;
        frameCount = sprite.frameCount;
        fixedHeight = sprite.fixedHeight;
        fixedWidth = sprite.fixedWidth;
        frameData = sprite.frameData;
        imageIndex = sprite.imageIndex;
    }

    /**
     * Checks only that the slot is in range, not that it is loaded; frameCount rounds down, so 22
     * values give 3 records.
     */
    public static Sprite create(int[] indices, int image, short frameData[], int width, int height)
    {
        if(image >= 0 && image < images.length)
        {
            Sprite sprite;
            (sprite = new Sprite()).imageIndex = image;
            sprite.fixedWidth = width;
            sprite.fixedHeight = height;
            sprite.frameData = frameData;
            sprite.frameCount = frameData.length / 6;
            sprite.indexMap = indices;
            return sprite;
        }
        return null;
    }

    public static final void clearImage(int slot)
    {
        if(slot < 0 || slot >= images.length)
        {
            return;
        } else
        {
            images[slot] = null;
            return;
        }
    }

    public static final void loadImage(int slot, String base)
    {
        if(slot < 0 || slot >= images.length)
        {
            return;
        }
        try
        {
            // An occupied slot is kept, so loading another name has no effect until clearImage
            // runs; a failed load leaves the slot null and the draw methods skip it.
            if(images[slot] == null)
            {
                String path = "/" + base + ".png";
                images[slot] = Image.createImage(path);
            }
        }
        catch(Exception exception) { }
    }

    public final int getFrameWidth(int frame)
    {
        if(fixedWidth < 0)
        {
            // With frameCount 5 and no indexMap, frame 7 reads record 7 % 5 = 2, so the width
            // comes from frameData[14].
            int index = indexMap == null ? frame % frameCount : indexMap[frame % indexMap.length];
            return frameData[index * 6 + 2];
        } else
        {
            return fixedWidth;
        }
    }

    public final int getFrameHeight(int frame)
    {
        if(fixedHeight < 0)
        {
            int index = indexMap == null ? frame % frameCount : indexMap[frame % indexMap.length];
            return frameData[index * 6 + 3];
        } else
        {
            return fixedHeight;
        }
    }

    public final int getFrameCount()
    {
        if(indexMap != null)
        {
            return indexMap.length;
        } else
        {
            return frameCount;
        }
    }

    public final void drawFrame(Graphics g, int frame, int x, int y)
    {
        try
        {
            if(imageIndex > -1 && images[imageIndex] != null && frame > -1)
            {
                // frame is the record index as given, with no mapping or wrapping; an index past
                // the end throws inside the try and nothing is drawn. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT.
                int offset = frame * 6;
                g.drawRegion(images[imageIndex], frameData[offset + 0], frameData[offset + 1], frameData[offset + 2], frameData[offset + 3], 0, x - frameData[offset + 4], y - frameData[offset + 5], 20);
            }
        }
        catch(Exception exception) { }
    }

    public final void drawFrameClipped(Graphics g, int frame, int x, int y)
    {
        try
        {
            if(imageIndex > -1 && images[imageIndex] != null && frame > -1)
            {
                int index = indexMap == null ? frame % frameCount : indexMap[frame % indexMap.length];
                if(index >= 0)
                {
                    int offset = index * 6;
                    g.drawRegion(images[imageIndex], frameData[offset + 0], frameData[offset + 1], frameData[offset + 2], frameData[offset + 3], 0, x - frameData[offset + 4], y - frameData[offset + 5], 20);
                }
            }
        }
        catch(Exception exception) { }
    }

    public static Image images[] = new Image[imageSlots];
    public int indexMap[];
    public int frameCount;
    // six values per frame: source x, y, width, height, anchor x, anchor y
    public short frameData[];
    public int fixedWidth;
    public int fixedHeight;
    public int imageIndex;

}
