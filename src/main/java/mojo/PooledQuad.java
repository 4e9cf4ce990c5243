/*
 * Draws textured rectangles whose vertices all live in one shared vertex buffer. Each quad owns a
 * slot of 16 ints: four vertices, each holding a position pair and a texture-coordinate pair.
 * allocSlot assigns slots and uploadSlot rewrites them. render draws the four vertices as a
 * triangle strip starting at bufferIndex.
 */
package mojo;

import android.opengl.GLES11;

import net.brinevio.everlands.Util;

public final class PooledQuad extends Sprite2 {
	private int textureX;
	private int textureY;
	protected Texture texture;

	protected PooledQuad() {
		bufferIndex = -1;
	}

	/**
	 * First vertex of this quad's slot (slot times 4), or -1 before a slot is assigned.
	 */
	private int bufferIndex;

	@Override
	public final void dispose() {
		if (texture != null) {
			texture.handle.dispose();
			texture = null;
		}
	}

	public final boolean isFree() {
		return texture == null || texture.handle.glId == 0;
	}

	/**
	 * The copy shares this quad's slot and texture, so resetting either one rewrites the vertices
	 * both of them draw.
	 */
	public final PooledQuad copy() {
		PooledQuad pq = new PooledQuad();
		pq.textureX = textureX;
		pq.textureY = textureY;
		pq.width = width;
		pq.height = height;
		pq.texture = texture;
		pq.bufferIndex = bufferIndex;
		return pq;
	}

	public final int getTextureX() { return textureX; }
	public final int getTextureY() { return textureY; }
	public final Texture getTexture() { return texture; }

	final PooledQuad subRegion(int dx, int dy, int width, int height) {
		PooledQuad pq = new PooledQuad();
		pq.textureX = textureX + dx;
		pq.textureY = textureY + dy;
		pq.width = width;
		pq.height = height;
		pq.texture = texture;
		// Unlike copy, a sub-region gets its own slot because its texture coordinates differ.
		pq.bufferIndex = allocSlot(pq);
		return pq;
	}

	@Override
	protected final void render(GlState glState) {
		if (bufferIndex == -1) {
			Platform.hashOf(this);
			return;
		}
		glState.setColor(color);
		glState.bindTexture(texture);
		glState.bindVertexBuffer(buffer, 0);
		glState.drawArrays(GLES11.GL_TRIANGLE_STRIP, bufferIndex, 4);
	}

	@Override
	public final void run() {
		if (bufferIndex == -1) {
			bufferIndex = allocSlot(this);
		}
	}

	final void reset(int srcX, int srcY, int width, int height, Texture texture) {
		textureX = srcX;
		textureY = srcY;
		this.width = width;
		this.height = height;
		this.texture = texture;
		if (bufferIndex == -1) {
			bufferIndex = allocSlot(this);
		} else {
			// bufferIndex counts vertices, so dividing by 4 gives the slot; vertex 12, for
			// example, is slot 3 at int offset 48.
			uploadSlot(bufferIndex / 4, this);
		}
	}

	// Each quad takes 16 ints in the shared vertex array; the buffer doubles when full
	private static int allocSlot(PooledQuad quad) {
		if (buffer == null) {
			vertices = new int[1024];
			buffer = GlState.createVertexBuffer(ChannelLayout.PAIR, vertices.length * 4, false);
		} else if (allocated == vertices.length / 16) {
			int[] old = vertices;
			vertices = new int[(allocated * 2) * 16];
			Platform.copyArray(old, 0, vertices, 0, allocated * 16);

			buffer.dispose();
			buffer = GlState.createVertexBuffer(ChannelLayout.PAIR, vertices.length * 4, false);
			buffer.writeInts(vertices, 0, 0, allocated * 16);
		}

		int index = allocated;
		allocated++;

		uploadSlot(index, quad);
		return index * 4;
	}

	private static void uploadSlot(int index, PooledQuad quad) {
		int offset = index * 16;
		Util.fillQuad(vertices, offset, 4, 0, 0, quad.width << 16, quad.height << 16);
		Util.fillUvQuad(vertices, offset + 2, 4, quad.texture.width, quad.texture.height,
				quad.textureX, quad.textureY, quad.width, quad.height);
		buffer.writeInts(vertices, offset, offset, 16);
	}

	private static GlBuffer buffer;
	private static int allocated;
	private static int[] vertices;
}
