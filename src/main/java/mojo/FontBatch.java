package mojo;

import android.opengl.GLES11;

import net.brinevio.everlands.BlockPool;
import net.brinevio.everlands.MathUtil;
import net.brinevio.everlands.PoolHandle;
import net.brinevio.everlands.Util;

/**
 * Holds the glyph quads laid out by a {@link Font2} and draws them with a
 * single {@code drawElements} call. Vertex data lives in a block of a shared
 * buffer pool.
 */
public final class FontBatch extends
		TextBuilder {

	private static BlockPool sharedBuffers;

	boolean linearFilter = true;

	private GlBuffer indexBuffer;

	private GlBuffer vertexBuffer;

	private int vertexCount;

	private Font2 font;

	private int bufferOffset;

	private PoolHandle poolHandle;

	private int capacity;

	private int indexCount;

	private PooledQuad texture;

	/**
	 * Creates an empty batch for {@code font}.
	 */
	public FontBatch(Font2 font) {
		super(font);
		this.font = font;
		if (sharedBuffers == null) {
			// One pool is created lazily and shared by all batches. Each batch takes its own
			// handle.
			sharedBuffers = new BlockPool(ChannelLayout.PAIR);
		}
		poolHandle = sharedBuffers.createHandle();
	}

	/**
	 * Lays out {@code count} characters of {@code chars} in this batch.
	 *
	 * @return this batch, for chaining
	 */
	@Override
	public final TextBuilder layout(char[] chars, int offset, int count, int flags) {
		font.drawText(this, chars, offset, count, flags);
		return this;
	}

	/**
	 * Stores the text size and uploads {@code count} quads of vertex data,
	 * growing the pooled block if it is too small.
	 */
	final void upload(PooledQuad texture, int width, int height, int[] data, int count) {
		this.texture = texture;
		this.width = width;
		this.height = height;
		vertexCount = (count * 4);
		// Bytes to upload: 16 bytes per vertex, 64 per quad.
		int size = vertexCount * 4 * 4;
		if (size > capacity) {
			poolHandle.release();
			// Capacity is a power of two, at least 256 bytes. For example, 3 quads (192 bytes) get
			// 256, and 5 quads (320 bytes) get 512. The block is kept for smaller later texts.
			capacity = Math.max(MathUtil.ceilPowerOfTwo(size), 256);
			poolHandle.acquire(capacity);
			vertexBuffer = poolHandle.getBlock();
			bufferOffset = poolHandle.getIndex();
		}
		// Empty text uploads nothing, and render then draws nothing.
		if ((indexCount = (count * 6)) > 0) {
			indexBuffer = Util.quadMesh(count);
			// bufferOffset is in bytes and writeInts takes an int index, hence / 4.
			vertexBuffer.writeInts(data, 0, bufferOffset / 4, size / 4);
		}
	}

	@Override
	protected final void render(GlState state) {
		if (indexCount != 0) {
			Texture tex = texture.texture;
			int filter = linearFilter ? GLES11.GL_LINEAR : GLES11.GL_NEAREST;
			// The filter lives on the shared texture, so it is rewritten only when this batch
			// wants a different one.
			if (tex.filter != filter) {
				tex.filter = filter;
				tex.bind();
				GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
				GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
				Texture.unbind();
			}
			state.setColor(color);
			state.bindTexture(tex);
			state.bindIndexBuffer(indexBuffer, 0);
			state.bindVertexBuffer(vertexBuffer, bufferOffset);
			state.drawElements(GLES11.GL_TRIANGLES, 0, indexCount);
		}
	}
}
