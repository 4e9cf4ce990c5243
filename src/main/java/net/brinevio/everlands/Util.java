/*
 * Static helpers shared by rendering and game code. They fill four-vertex quads with positions and
 * 16.16 texture coordinates, keep a cached index buffer that draws those quads as triangle pairs,
 * and do URL-safe Base64 encoding and decoding over lazily built tables. They also play sounds by
 * resource id and open the help dialog. fillQuad writes vertices in the order quadMesh's indices
 * expect.
 */
package net.brinevio.everlands;

import java.math.BigInteger;

import mojo.DialogConfig;
import mojo.GlBuffer;
import mojo.GlState;
import mojo.Platform;
import mojo.PooledQuad;
import mojo.ResourceList;
import mojo.Texture;

public class Util {

	/**
	 * Scratch builder reused by callers, which clear it before each use.
	 */
	public static mojo.Utf8StringBuilder textBuilder;

	private static char[] encodeTable;
	private static char[] encodeTableUrl;
	private static byte[] decodeTable;

	private static int cachedQuadCount;

	private static GlBuffer quadMeshBuffer;

	public BigInteger emptyBigInteger() {
        return null;
    }

	public BigInteger emptyBigInteger2() {
        return null;
    }

	/**
	 * Writes the corners (x1,y1), (x2,y1), (x1,y2), (x2,y2), each stride ints apart; quadMesh's
	 * 0,1,2 and 2,1,3 indices rely on this order.
	 */
	public static void fillQuad(int[] ary, int off, int stride, int x1, int y1, int x2, int y2) {
		ary[off + 0] = x1;
		ary[off + 1] = y1;
		off += stride;
		ary[off + 0] = x2;
		ary[off + 1] = y1;
		off += stride;
		ary[off + 0] = x1;
		ary[off + 1] = y2;
		off += stride;
		ary[off + 0] = x2;
		ary[off + 1] = y2;
	}

	private static void initBase64Tables() {
		// Tables are built on first use; a non-null decodeTable marks them as ready.
		if (decodeTable == null) {
            encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            decodeTable = new byte[256];
            for (int i = 0; i < 255; ++i) {
                Util.decodeTable[i] = -1;
            }
            for (int i = 0; i < 64; ++i) {
                Util.decodeTable[Util.encodeTable[i]] = (byte)i;
            }
            // The URL alphabet swaps '+' and '/' for '-' and '_'. Decoding accepts both forms, and
            // space, newline, carriage return and tab map to -2.
            encodeTableUrl = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
            Util.encodeTableUrl[62] = '-';
            Util.encodeTableUrl[63] = '_';
            Util.decodeTable[45] = 62;
            Util.decodeTable[95] = 63;
            Util.decodeTable[32] = -2;
            Util.decodeTable[10] = -2;
            Util.decodeTable[13] = -2;
            Util.decodeTable[9] = -2;
        }
    }

    public static void fillScaledQuad(int[] ary, int off, int stride, int x1, int y1, int x2, int y2) {
		// Converts whole-unit corners to 16.16 fixed point.
		Util.fillQuad(ary, off, stride, x1 << 16, y1 << 16, x2 << 16, y2 << 16);
    }

    public static void fillSpriteQuad(int[] ary, int offset, int stride, PooledQuad sprite, int x, int y, int w, int h) {
        Texture texture = sprite.getTexture();
        // x and y are offsets inside the sprite's region of its texture.
        Util.fillUvQuad(ary, offset, stride, texture.getWidth(), texture.getHeight(), sprite.getTextureX() + x, sprite.getTextureY() + y, w, h);
    }

    public static void fillUvQuad(int[] ary, int off, int stride, int width, int height, int x, int y, int w, int h) {
        // Coordinates become 16.16 fractions of the texture size: x 64 on a 256-wide texture gives
        // 16384, a quarter. x + w is summed before shifting.
        int u1 = (x << 16) / width;
        int v1 = (y << 16) / height;
        int u2 = (x + w << 16) / width;
        int v2 = (y + h << 16) / height;
        ary[off + 0] = u1;
        ary[off + 1] = v1;
        off += stride;
        ary[off + 0] = u2;
        ary[off + 1] = v1;
        off += stride;
        ary[off + 0] = u1;
        ary[off + 1] = v2;
        off += stride;
        ary[off + 0] = u2;
        ary[off + 1] = v2;
    }

    public static String encodeBase64(byte[] data, int offset, int length) {
        Util.initBase64Tables();
        char[] ct = Util.encodeTableUrl;
        int end = offset + length;
        // The array is sized for whole groups, but no '=' padding is written, so only outIndex
        // characters are returned: 4 bytes give 6 characters, not 8.
        int outputLength = ((length + 2) / 3) * 4;
        char[] out = new char[outputLength];
        int index = offset;
        int outIndex = 0;
        for (int i = length / 3; i > 0; --i) {
            byte b0 = data[index++];
            byte b1 = data[index++];
            byte b2 = data[index++];
            // The masks after each shift remove sign extension from the signed bytes.
            out[outIndex++] = ct[b0 >> 2 & 0x3F];
            out[outIndex++] = ct[(b0 << 4 & 0x30) + (b1 >> 4 & 0xF)];
            out[outIndex++] = ct[(b1 << 2 & 0x3C) + (b2 >> 6 & 3)];
            out[outIndex++] = ct[b2 & 0x3F];
        }
        int remaining = end - index;
        if (remaining == 1) {
            byte b0 = data[index];
            out[outIndex++] = ct[b0 >> 2 & 0x3F];
            out[outIndex++] = ct[b0 << 4 & 0x30];
        } else if (remaining == 2) {
            byte b0 = data[index];
            byte b1 = data[index + 1];
            out[outIndex++] = ct[b0 >> 2 & 0x3F];
            out[outIndex++] = ct[(b0 << 4 & 0x30) + (b1 >> 4 & 0xF)];
            out[outIndex++] = ct[b1 << 2 & 0x3C];
        }
        return new String(out, 0, outIndex);
    }

	/**
	 * The resource is cast to FrameAnimator, so a resource of another type throws
	 * ClassCastException.
	 */
	public static void playSound(int soundId) {
		((FrameAnimator)ResourceList.retrieve(soundId)).play();
    }

	/**
	 * Plays sound firstSoundId or firstSoundId + 1 at random (MathUtil.nextUpTo(1) is 0 or 1);
	 * variantCount is unused.
	 */
	public static void playRandomSound(int firstSoundId, int variantCount) {
		((FrameAnimator)ResourceList.retrieve(MathUtil.nextUpTo(1) + firstSoundId)).play();
    }

	/**
	 * Opens the help page in a web dialog with a title bar and a close icon.
	 */
	public static void showHelp() {
		DialogConfig config = new DialogConfig();
		config.enableTitle(true);
		config.resetBackgroundColor(0);
		config.resetTitleColor(-1);
		config.setIconPath("ui/close.png");
		Platform.showWebDialog(config).loadUrl("help/index.html");
    }

	// Shared index buffer: two triangles per quad, at least 1024 quads.
	public static GlBuffer quadMesh(int quadCount) {
        short[] ix;
        // The cached buffer is reused whenever it already covers the request.
        if (quadCount <= Util.cachedQuadCount) {
            return Util.quadMeshBuffer;
        }
        int baseVertex = 0;
        // Requests grow to at least 1024 quads; 2000 quads build 12000 indices in a 24000-byte
        // buffer.
        quadCount = Math.max(quadCount, 1024);
        ix = new short[quadCount * 6];
        int i = 0;
        for (int q = 0; q < quadCount; ++q) {
            // Each quad's four vertices form the triangles 0,1,2 and 2,1,3.
            ix[i++] = (short)(baseVertex + 0);
            ix[i++] = (short)(baseVertex + 1);
            ix[i++] = (short)(baseVertex + 2);
            ix[i++] = (short)(baseVertex + 2);
            ix[i++] = (short)(baseVertex + 1);
            ix[i++] = (short)(baseVertex + 3);
            baseVertex += 4;
        }
        Util.quadMeshBuffer = GlState.createIndexBuffer(ix.length * 2, false);
        Util.quadMeshBuffer.writeShorts(ix, 0, 0, ix.length);
        Util.cachedQuadCount = quadCount;
        return Util.quadMeshBuffer;
    }

    public static byte[] decodeBase64(String data) {
        Util.initBase64Tables();
        byte[] ct = Util.decodeTable;
        int dataLength = data.length();
        // Trailing '=' padding is dropped before the output is sized.
        while (dataLength > 0 && data.charAt(dataLength - 1) == '=') {
            --dataLength;
        }
        // Output size comes from the remaining length: 8 characters give 6 bytes, 6 give 4 and 3
        // give 2. missingBytes is capped at 3 for exact multiples of 4.
        int missingBytes = 4 - (dataLength & 3);
        missingBytes = Math.min(3, missingBytes);
        byte[] out = new byte[(dataLength / 4) * 3 + (3 - missingBytes)];
        int index = 0;
        int outIndex = 0;
        for (int i = dataLength / 4; i > 0; --i) {
            // Only the low 8 bits of each character index the table.
            byte c0 = ct[data.charAt(index++) & 0xFF];
            byte c1 = ct[data.charAt(index++) & 0xFF];
            byte c2 = ct[data.charAt(index++) & 0xFF];
            byte c3 = ct[data.charAt(index++) & 0xFF];
            out[outIndex++] = (byte)(c0 << 2 & 0xFC | c1 >> 4 & 3);
            out[outIndex++] = (byte)(c1 << 4 & 0xF0 | c2 >> 2 & 0xF);
            out[outIndex++] = (byte)(c2 << 6 & 0xC0 | c3 & 0x3F);
        }
        if (missingBytes == 1) {
            byte c0 = ct[data.charAt(index) & 0xFF];
            byte c1 = ct[data.charAt(index + 1) & 0xFF];
            byte c2 = ct[data.charAt(index + 2) & 0xFF];
            out[outIndex] = (byte)(c0 << 2 & 0xFC | c1 >> 4 & 3);
            out[outIndex + 1] = (byte)(c1 << 4 & 0xF0 | c2 >> 2 & 0xF);
        } else if (missingBytes == 2) {
            out[outIndex] = (byte)(ct[data.charAt(index) & 0xFF] << 2 & 0xFC | ct[data.charAt(index + 1) & 0xFF] >> 4 & 3);
        }
        return out;
    }
}
