/*
 * Describes animation frames cut from shared images. Each instance holds a table of six shorts per
 * frame and an index into the static images array, whose slots are loaded and freed by index. Size
 * queries and drawing resolve a frame number either directly or through an optional index table,
 * then blit that region with its offset subtracted from the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet extends GameCanvas2 {
    /**
     * Slots shared by all sets; a set draws nothing while its slot is null.
     */
    public static Image[] images = new Image[17];
    /**
     * Optional map from frame numbers to region rows. When it is null, the frame number modulo
     * frameCount selects the row.
     */
    public int[] frameIndices;
    public int frameCount;
    public short[] frameRegions; // {srcX, srcY, w, h, offsetX, offsetY} per frame
    public int fixedWidth;   // -1 if variable
    public int fixedHeight;  // -1 if variable
    public int imageIndex;   // index into images[]

    public SpriteSet() {
        frameCount = 0;
        frameRegions = null;
    }

    /**
     * Shares the other set's arrays rather than copying them, so a change to one table shows in
     * both.
     */
    public SpriteSet(SpriteSet other) {
        frameIndices = other.frameIndices;
        frameCount = other.frameCount;
        fixedHeight = other.fixedHeight;
        fixedWidth = other.fixedWidth;
        frameRegions = other.frameRegions;
        imageIndex = other.imageIndex;
    }

    /**
     * Returns null for an image index outside the 17 slots. frameCount is the number of whole
     * six-short rows, so 18 shorts give 3 frames. A width or height of -1 means sizes are read per
     * frame.
     */
    public static SpriteSet create(int[] indices, int imageIdx, short[] regions, int width, int height) {
        if (imageIdx < 0 || imageIdx >= images.length) return null;
        SpriteSet set = new SpriteSet();
        set.imageIndex = imageIdx;
        set.fixedWidth = width;
        set.fixedHeight = height;
        set.frameRegions = regions;
        set.frameCount = regions.length / 6;
        set.frameIndices = indices;
        return set;
    }

    public static final void unloadImage(int index) {
        if (index < 0 || index >= images.length) return;
        images[index] = null;
    }

    /**
     * Loads /<name>.png into the slot only when the slot is empty, so repeated calls reuse the
     * image; a failed load leaves it null.
     */
    public static final void loadImage(int index, String name) {
        if (index < 0 || index >= images.length) return;
        try {
            if (images[index] == null) {
                String path = new StringBuffer().append("/").append(name).append(".png").toString();
                images[index] = Image.createImage(path);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A negative fixedWidth means the width comes from the frame's region. For example, with
     * frameIndices {2, 5}, frame 3 maps to 3 % 2 = 1, so row 5 is read.
     */
    public final int getFrameWidth(int frame) {
        if (fixedWidth < 0) {
            int idx = (frameIndices == null) ? (frame % frameCount)
                                             : frameIndices[frame % frameIndices.length];
            return frameRegions[idx * 6 + 2]; // srcW
        }
        return fixedWidth;
    }

    public final int getFrameHeight(int frame) {
        if (fixedHeight < 0) {
            int idx = (frameIndices == null) ? (frame % frameCount)
                                             : frameIndices[frame % frameIndices.length];
            return frameRegions[idx * 6 + 3]; // srcH
        }
        return fixedHeight;
    }

    /**
     * With an index table, the count is the table's length, which can differ from the number of
     * region rows.
     */
    public final int getFrameCount() {
        if (frameIndices != null) return frameIndices.length;
        return frameCount;
    }

    /**
     * Unlike drawChecked, uses the frame number as a region row directly, with no index table or
     * wraparound. Exceptions such as an out-of-range row are swallowed.
     */
    public final void draw(Graphics g, int frame, int x, int y) {
        try {
            if (imageIndex <= -1 || images[imageIndex] == null || frame <= -1) return;
            int r = frame * 6;
            // The offsets are subtracted, so they mark the anchor inside the frame: offset (4, 8)
            // drawn at (10, 20) puts the frame's top-left at (6, 12).
            g.drawRegion(images[imageIndex], frameRegions[r + 0], frameRegions[r + 1],
                         frameRegions[r + 2], frameRegions[r + 3], 0,
                         x - frameRegions[r + 4], y - frameRegions[r + 5], 20);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Maps the frame through the index table or wraps it by frameCount; a negative table entry
     * skips drawing.
     */
    public final void drawChecked(Graphics g, int frame, int x, int y) {
        try {
            if (imageIndex <= -1 || images[imageIndex] == null || frame <= -1) return;
            int idx = (frameIndices == null) ? (frame % frameCount)
                                             : frameIndices[frame % frameIndices.length];
            if (idx < 0) return;
            int r = idx * 6;
            g.drawRegion(images[imageIndex], frameRegions[r + 0], frameRegions[r + 1],
                         frameRegions[r + 2], frameRegions[r + 3], 0,
                         x - frameRegions[r + 4], y - frameRegions[r + 5], 20);
        } catch (Exception e) {
            // ignore
        }
    }
}
