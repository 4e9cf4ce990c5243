/*
 * Reads sprite sheet descriptions from a packed asset and hands out frames as regions of texture
 * images. loadAll fills a static table of sheets, load reads each sheet's sizes and frame records,
 * loadFrames loads the textures, and getCachedFrame cuts and caches each frame's region.
 * loadFrames must run before getFrame or getCachedFrame can return usable frames.
 */
package mojo;

import net.brinevio.everlands.MathUtil;

public final class SpriteSheet extends ResourceList {

    private static SpriteSheet[] sheets;
    private String name;
    private short[] imageSizes;
    private short[] frameIndices;
    private short[] frameOffsets;
    private PooledQuad[] images;
    private boolean[] loaded;
    private PooledQuad[] cache;

    @Override
    public final void load(DataReader data) {
        name = data.readUtf();
        // The count is of images, and each image has two shorts, so 3 images read 6 sizes.
        imageSizes = new short[data.readShort() * 2];
        data.readShorts(imageSizes, 0, imageSizes.length);
        for (int i = 0; i < imageSizes.length; ++i) {
            // Every image size is rounded up to a power of two as it is read.
            imageSizes[i] = (short) MathUtil.ceilPowerOfTwo(imageSizes[i]);
        }
        int frameCount = data.readShort();
        frameIndices = new short[frameCount];
        frameOffsets = new short[frameCount * 4];
        int maxIndex = 0;
        // Each frame record is an image index followed by four offset shorts, stored in
        // frameOffsets from i * 4.
        for (int i = 0; i < frameCount; ++i) {
            int index = data.readShort();
            data.readShorts(frameOffsets, i * 4, 4);
            frameIndices[i] = (short) index;
            maxIndex = Math.max(maxIndex, index);
        }
        // The image table is sized to the highest index used plus one, so indices 0, 2 and 1 give
        // three images; with no frames it still gets one slot.
        ++maxIndex;
        images = new PooledQuad[maxIndex];
        loaded = new boolean[images.length];
    }

    public final void loadFrames() {
        for (int i = 0; i < images.length; ++i) {
            if (!loaded[i]) {
                // Image i loads from the sheet name followed by i and ".png"; the loaded flags
                // keep a repeat call from loading an image twice.
                images[i] = Platform.loadTexture(name + i + ".png");
                loaded[i] = true;
            }
        }
    }

    public final short[] getImageSizes() {
        return imageSizes;
    }

    /**
     * Maps a frame number to its image, which is null until loadFrames has run.
     */
    public final PooledQuad getFrame(int index) {
        index = frameIndices[index];
        return images[index];
    }

    public final short[] getFrameIndices() {
        return frameIndices;
    }

    public final void cacheAll() {
        for (int i = 0, count = frameIndices.length; i < count; ++i) {
            getCachedFrame(i);
        }
    }

    /**
     * The cache is made on first use with one slot per frame. A miss cuts the region given by that
     * frame's four offsets from its image and stores it, so later calls return the same object.
     */
    public final PooledQuad getCachedFrame(int index) {
        if (cache == null) {
            cache = new PooledQuad[frameIndices.length];
        }
        PooledQuad frame = cache[index];
        if (frame == null) {
            frame = getFrame(index);
            int offsetIndex = index * 4;
            frame = frame.subRegion(
                frameOffsets[offsetIndex + 0],
                frameOffsets[offsetIndex + 1],
                frameOffsets[offsetIndex + 2],
                frameOffsets[offsetIndex + 3]
            );
            cache[index] = frame;
        }
        return frame;
    }

    public final short[] getFrameOffsets() {
        return frameOffsets;
    }

    public static SpriteSheet[] getAll() {
        return sheets;
    }

    /**
     * Linear search by name that returns null when no sheet matches; sheets is set only by
     * loadAll.
     */
    public static SpriteSheet get(String key) {
        for (int i = 0; i < sheets.length; i++) {
            SpriteSheet sheet = sheets[i];
            if (key.equals(sheet.name)) {
                return sheet;
            }
        }

        return null;
    }

    public static void loadAll(String path) {
        final DataReader data = Platform.loadAsset(path);
        sheets = new SpriteSheet[data.readShort()];
        // The bytes after the count are skipped unread: two bytes plus two per sheet.
        data.skip(2 + sheets.length * 2);
        for (int i = 0; i < sheets.length; ++i) {
            final SpriteSheet sheet = new SpriteSheet();
            sheet.load(data);
            sheets[i] = sheet;
        }
        data.release();
    }

}
