package mojo;

import android.opengl.GLES11;

/**
 * Base class for GL vertex and index buffers. {@link #create} returns a
 * VBO-backed buffer if {@link #useVbo} is set, and a client-side array
 * otherwise.
 */
public abstract class GlBuffer
		extends Localized {

	/**
	 * {@code true} if the GLES renderer can use VBOs.
	 */
	static boolean useVbo;

	/**
	 * The OpenGL buffer target of this object (GL_ARRAY_BUFFER or
	 * GL_ELEMENT_ARRAY_BUFFER).
	 */
	int target;

	ChannelLayout vertexFormat;

	/**
	 * Copies {@code count} ints from {@code src} into the buffer, starting at
	 * int position {@code index}.
	 */
	public void writeInts(int[] src, int offset, int index, int count) {
	}

	/**
	 * Copies {@code count} shorts from {@code src} into the buffer.
	 */
	public void writeShorts(short[] src, int offset, int index, int count) {
	}

	@Override
	public void dispose() {
	}

	/**
	 * Creates and allocates a buffer of {@code size} bytes.
	 */
	public static GlBuffer create(int target, int size, boolean isDynamic) {
		// The usage flag is only a hint to GL about how often the data changes.
		int usage = isDynamic ? GLES11.GL_DYNAMIC_DRAW : GLES11.GL_STATIC_DRAW;
		GlBuffer buffer = null;
		// useVbo must be set before buffers are created. Existing buffers keep their kind.
		if (useVbo) {
			buffer = new VboBuffer();
		} else {
			buffer = new ClientArrayBuffer();
		}
		buffer.allocate(target, size, usage);
		return buffer;
	}

	/**
	 * Binds this buffer to the context state.
	 */
	abstract void bind();

	/**
	 * Allocates this buffer.
	 */
	abstract void allocate(int type, int size, int usage);

	/**
	 * Sets the GL vertex pointer into this buffer.
	 */
	abstract void setVertexPointer(int comps, int type, int stride, int ptr);

	/**
	 * Sets the GL color pointer into this buffer.
	 */
	abstract void setColorPointer(int comps, int type, int stride, int ptr);

	/**
	 * Sets the GL texture coordinate pointer into this buffer.
	 */
	abstract void setTexCoordPointer(int comps, int type, int stride, int ptr);

	/**
	 * Draws elements using the indices in this buffer.
	 */
	abstract void drawElements(int mode, int count, int type, int ptr);
}
