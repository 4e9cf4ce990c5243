/*
 * Keeps data in a GL buffer object whose id is held by a BufferHandle. Writes encode the values
 * into one static scratch ByteBuffer shared by all instances and upload it with glBufferSubData.
 * Uploading has to bind this buffer, so afterwards writeInts rebinds the recorded vertex id and
 * writeShorts the recorded index id. allocate creates the GL storage and must run before any
 * write. Pointer and draw calls take byte offsets into the buffer that is currently bound.
 */
package mojo;

import android.opengl.GLES11;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@code GlBuffer} backed by a VBO. Updates go through a shared direct
 * scratch buffer and {@code glBufferSubData}; the previously bound buffer of
 * the same target is restored afterwards.
 */
final class VboBuffer
		extends GlBuffer {

	/**
	 * Ids most recently bound through bind for the element and array targets. allocate and the
	 * write methods rebind them.
	 */
	private static int indexBufferId;

	private static int vertexBufferId;

	private BufferHandle handle;

	/**
	 * Size in bytes of scratchBuffer. It only grows.
	 */
	private static int scratchCapacity;

	private static ByteBuffer scratchBuffer;

	VboBuffer() {
		// The handle owns the GL id, and dispose and hashCode both read it through this field.
		handle = new BufferHandle();
		Platform.registerCleanup(this, handle);
	}

	@Override
	public final int hashCode() {
		// This is 0 before allocate and after dispose.
		return handle.glId;
	}

	@Override
	public final void dispose() {
		handle.dispose();
	}

	private void bufferSubData(int offset, int size, Buffer data) {
		GLES11.glBindBuffer(target, handle.glId);
		GLES11.glBufferSubData(target, offset, size, data);
	}

	@Override
	public final void writeInts(int[] src, int offset, int index, int count) {
		// The scratch position is 0 on entry, because each write resets it after filling. The byte
		// offset is index * 4.
		ByteBuffer buffer = ensureScratch(count * 4);
		for (int n = 0; n < count; n++) {
			buffer.putInt(src[offset++]);
		}
		((Buffer) buffer).position(0);
		bufferSubData(index * 4, count * 4, buffer);
		GLES11.glBindBuffer(target, vertexBufferId);
	}

	@Override
	public final void writeShorts(short[] src, int offset, int index, int count) {
		ByteBuffer buffer = ensureScratch(count * 2);
		for (int n = 0; n < count; n++) {
			buffer.putShort(src[offset++]);
		}
		((Buffer) buffer).position(0);
		bufferSubData(index * 2, count * 2, buffer);
		GLES11.glBindBuffer(target, indexBufferId);
	}

	private static ByteBuffer ensureScratch(int required) {
		if (scratchCapacity < required) {
			// Grows to at least 16384 bytes and at least doubles. For example, holding 16384 and
			// requesting 20000 allocates 32768.
			scratchCapacity = Math.max(16384, Math.max(required, scratchCapacity * 2));
			scratchBuffer = null;
			scratchBuffer = ByteBuffer.allocateDirect(scratchCapacity).order(ByteOrder.nativeOrder());
		}
		return scratchBuffer;
	}

	@Override
	final void allocate(int target, int size, int usage) {
		int[] o = GlState.scratchInt;
		GLES11.glGenBuffers(1, o, 0);
		int buffer = o[0];
		GLES11.glBindBuffer(target, buffer);
		// Null data reserves size bytes without filling them.
		GLES11.glBufferData(target, size, null, usage);
		handle.glId = buffer;
		// Restores the id recorded by bind, so creating a buffer leaves the earlier binding in
		// place.
		GLES11.glBindBuffer(target, (target == GLES11.GL_ARRAY_BUFFER) ? vertexBufferId : indexBufferId);
		this.target = target;
	}

	@Override
	final void bind() {
		int target = this.target;
		int buffer = handle.glId;
		GLES11.glBindBuffer(target, buffer);
		// Records the id so that allocate and later writes can rebind it.
		if (target == GLES11.GL_ARRAY_BUFFER) {
			vertexBufferId = buffer;
		} else {
			indexBufferId = buffer;
		}
	}

	@Override
	final void drawElements(int mode, int count, int type, int ptr) {
		// Here ptr is a byte offset into the bound element buffer.
		GLES11.glDrawElements(mode, count, type, ptr);
	}

	@Override
	final void setVertexPointer(int size, int type, int stride, int ptr) {
		GLES11.glVertexPointer(size, type, stride, ptr);
	}

	@Override
	final void setColorPointer(int size, int type, int stride, int ptr) {
		GLES11.glColorPointer(size, type, stride, ptr);
	}

	@Override
	final void setTexCoordPointer(int size, int type, int stride, int ptr) {
		GLES11.glTexCoordPointer(size, type, stride, ptr);
	}
}
