/*
 * Loads every sprite from one asset and draws any quad of a sprite from a single shared GL vertex
 * buffer. loadAll reads the sprite count, skips a block sized from that count and loads each
 * sprite's quads, outlines and frame records. It then builds position and texture coordinates for
 * every quad from the sheet's frame data into one int array, uploads it, and records where each
 * sprite's vertices start. draw binds the texture of the chosen quad's tile and draws its four
 * vertices as a triangle strip with the sprite's tint and the given matrix.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.everlands.UrlUtil;
import net.brinevio.everlands.Util;

/**
 * Sprites share one static sheet, one sprite array and one vertex buffer built by loadAll.
 */
public final class Sprite extends ResourceList {

    public static Sprite get(int index) {
        return sprites[index];
    }

    public static void loadAll(String name) {
        DataReader reader = Platform.loadAsset(name);
        if (reader != null) {
            // The sheet must be assigned before any Sprite.load runs, because load reads the
            // sheet's frame offsets for its bounds pass.
            sheet = SpriteSheet.get("sprite");
            int numSprites = reader.readShort();
            sprites = new Sprite[numSprites];
            reader.skip(numSprites * 2 + 2);
            for (int i = 0; i < numSprites; ++i) {
                Sprite sprite = new Sprite();
                sprite.load(reader);
                sprites[i] = sprite;
            }
            int numQuads = 0, maxQuads = 0;
            for (Sprite sprite : sprites) {
                // Each quad takes 6 shorts in vertices, so a sprite with 18 shorts has 3 quads.
                int n = sprite.vertices.length / 6;
                numQuads += n;
                maxQuads = Math.max(maxQuads, n);
            }
            // Each quad takes 16 ints: fillQuad writes positions from offset 0 and fillUvQuad
            // texture coordinates from offset 2, both with a stride of 4, giving 4 vertices of 4
            // interleaved ints; times 4 bytes per int gives the buffer size.
            vertexBuffer = GlState.createVertexBuffer(ChannelLayout.PAIR, numQuads * 16 * 4, false);
            int[] vertices = new int[numQuads * 16];
            int bufferOffset = 0;
            for (Sprite sprite : sprites) {
                final short[] quadVertices = sprite.vertices;
                final short[] imageSizes = sheet.getImageSizes();
                final short[] frameIndices = sheet.getFrameIndices();
                final short[] frameOffsets = sheet.getFrameOffsets();
                int frameBufferOffset = bufferOffset;
                int length = quadVertices.length / 6;
                for (int group = 0; group < length; group++) {
                    int quadOffset = group * 6;
                    int spritePlaceX = quadVertices[quadOffset + 0];
                    int spritePlaceY = quadVertices[quadOffset + 1];
                    int tile = quadVertices[quadOffset + 2];
                    int spriteAnchorX = quadVertices[quadOffset + 3];
                    int spriteAnchorY = quadVertices[quadOffset + 4];
                    // tile selects a sheet frame; its frame offsets take 4 shorts per frame, and
                    // the image sizes take 2 shorts per image.
                    int imageIndex = frameIndices[tile];
                    int frameOffsetX = frameOffsets[tile * 4 + 0];
                    int frameOffsetY = frameOffsets[tile * 4 + 1];
                    int frameWidth = frameOffsets[tile * 4 + 2];
                    int frameHeight = frameOffsets[tile * 4 + 3];
                    int imageWidth = imageSizes[imageIndex * 2 + 0];
                    int imageHeight = imageSizes[imageIndex * 2 + 1];
                    int vertexOffset = frameBufferOffset;
                    // Corner positions are placement minus anchor, shifted into 16.16 fixed point:
                    // place 10, anchor 4 and frame width 8 give x from 6 << 16 to 14 << 16.
                    Util.fillQuad(vertices, vertexOffset + 0, 4, (spritePlaceX - spriteAnchorX) << 16, (spritePlaceY - spriteAnchorY) << 16, (((spritePlaceX - spriteAnchorX) + frameWidth) << 16), (((spritePlaceY - spriteAnchorY) + frameHeight) << 16));
                    Util.fillUvQuad(vertices, vertexOffset + 2, 4, imageWidth, imageHeight, frameOffsetX, frameOffsetY, frameWidth, frameHeight);
                    frameBufferOffset += 8 * 2;
                }
                // bufferOffset counts ints; dividing by 4 ints per vertex gives the sprite's first
                // vertex, to which draw adds currentFrame * 4. A sprite after 5 earlier quads
                // starts at int 80, which is vertex 20.
                sprite.bufferOffset = bufferOffset / 4;
                sprite.currentFrame = 0;
                // Advances by 16 ints per quad, ending where frameBufferOffset stopped.
                bufferOffset += sprite.vertices.length / 6 * 8 * 2;
            }
            vertexBuffer.writeInts(vertices, 0, 0, vertices.length);
            reader.release();
        }
    }

    private static SpriteSheet sheet;
    private static Sprite[] sprites;
    private static GlBuffer vertexBuffer;

    // vertices: 6 shorts per quad; frames: 3 shorts per frame (tile, offset, flags)
    private short[] vertices, frames;
    private String[] names;
    private short[] outlines;
    private int[] outlineOffsets;
    private int maxOutline;
    private int bufferOffset, currentFrame, tint = -1;

    @Override
    public final void load(DataReader reader) {
        // The sprite's name string is read and discarded.
        reader.readUtf();
        int outlinePointCount = reader.readShort();
        int quadCount = reader.readShort();
        vertices = new short[quadCount * 6];
        reader.readShorts(vertices, 0, quadCount * 6);
        int numOutlines = reader.readShort();
        if (numOutlines > 0) {
            int maxOutlineSize = 0;
            // The outline array is sized from outlinePointCount, not from the outline lengths,
            // so the summed lengths must fit in outlinePointCount * 2 shorts.
            outlines = new short[outlinePointCount * 2];
            outlineOffsets = new int[numOutlines + 1];
            int offset = 0;
            for (int i = 0; i < numOutlines; ++i) {
                int outlineLength = reader.readShort();
                reader.readShorts(outlines, offset, outlineLength);
                // Offsets are stored in points, half the short offset because each point is two
                // shorts. The extra last entry marks the end, so outline i spans entries i to i +
                // 1.
                outlineOffsets[i] = offset / 2;
                offset += outlineLength;
                maxOutlineSize = Math.max(maxOutlineSize, outlineLength);
            }
            // maxOutline is the length of the longest outline in points.
            maxOutline = maxOutlineSize / 2;
            outlineOffsets[numOutlines] = offset / 2;
        }
        int numFrames = reader.readShort();
        // Each record holds 3 shorts read after its name; getClipFirstFrame, getClipLastFrame and
        // getClipRepeat read shorts 0, 1 and 2 of record clip.
        frames = new short[numFrames * 3];
        names = new String[numFrames];
        for (int i = 0; i < numFrames; ++i) {
            names[i] = reader.readUtf();
            reader.readShorts(frames, i * 3, 3);
        }
        int numQuads = vertices.length / 6;
        final short[] frameOffsets = sheet.getFrameOffsets();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Takes the bounding box of all quads using each tile's width and height from the sheet; w
        // and h are then half the box's width and height.
        for (int i = 0; i < numQuads; i += 1) {
            int qo = i * 6;
            int x0 = vertices[qo + 0];
            int y0 = vertices[qo + 1];
            int tile = vertices[qo + 2];
            int frameWidth = frameOffsets[tile * 4 + 2];
            int frameHeight = frameOffsets[tile * 4 + 3];
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x0 + frameWidth);
            maxY = Math.max(maxY, y0 + frameHeight);
        }
        int w = (maxX - minX) / 2;
        int h = (maxY - minY) / 2;
        FixedMath.sqrt(w * w + h * h);
        if (maxOutline > 0) {
            int numVertices = outlines.length / 2;
            minX = Integer.MAX_VALUE;
            minY = Integer.MAX_VALUE;
            maxX = Integer.MIN_VALUE;
            maxY = Integer.MIN_VALUE;
            int cursor = 0, coordinate = 0;
            // Visits outlines.length / 2 points, reading x then y for each, to take the outline's
            // bounding box.
            while (coordinate < numVertices) {
                int x = outlines[cursor++];
                int y = outlines[cursor++];
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                ++coordinate;
            }
            w = (maxX - minX) / 2;
            h = (maxY - minY) / 2;
            FixedMath.sqrt(w * w + h * h);
        }
    }

    public final void setColor(int color) {
        tint = color;
    }

    public final void setColor(int color, int mode) {
        // Stores the premultiplied color in tint, the field setColor(int) sets directly.
        tint = UrlUtil.premultiplyAlpha(color, mode);
    }

    /**
     * The index selects a quad, not a clip: draw reads that quad's tile at index * 6 and draws
     * vertices from index * 4 of this sprite.
     */
    public final void setFrame(int index) {
        currentFrame = index;
    }

    public final int getClipFirstFrame(int clip) {
        return frames[clip * 3 + 0];
    }

    public final int getClipLastFrame(int clip) {
        return frames[clip * 3 + 1];
    }

    public final int getClipRepeat(int clip) {
        return frames[clip * 3 + 2];
    }

    /**
     * One matrix shared by every sprite and overwritten on each drawAt call.
     */
    private static final AffineMatrix scratch = new AffineMatrix();

    public final void drawAt(int x, int y) {
        // Pixel coordinates are shifted into 16.16 fixed point to match the vertex positions.
        scratch.setTranslation(x << 16, y << 16);
        draw(scratch);
    }

    public final void draw(AffineMatrix matrix) {
        int quad = currentFrame * 6;
        int tile = vertices[quad + 2];
        // Only the frame's texture is used here, because the positions and texture coordinates are
        // already in the buffer.
        PooledQuad frame = sheet.getFrame(tile);
        GlState glState = GlState.current;
        glState.setColor(tint);
        glState.setModelMatrix(matrix);
        glState.bindTexture(frame.texture);
        glState.bindVertexBuffer(vertexBuffer, 0);
        glState.drawArrays(GLES11.GL_TRIANGLE_STRIP, bufferOffset + currentFrame * 4, 4);
    }

}
