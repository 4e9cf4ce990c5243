/*
 * Keeps buffer contents in a direct native-order ByteBuffer and passes it straight to the GL
 * client-array calls, so allocate must run before any write, pointer or draw call. Writes and
 * pointer calls all move the same buffer position, so each call sets the byte offset again first.
 */
package mojo;

import android.opengl.GLES11;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@code GlBuffer} kept in a direct client-side {@code ByteBuffer}, used when
 * VBOs are not available.
 */
final class ClientArrayBuffer
		extends GlBuffer {

	private ByteBuffer clientBuffer;

	@Override
	public final void writeInts(int[] src, int offset, int index, int count) {
		// Index counts ints, so index 3 starts writing at byte 12, and each putInt advances four
		// bytes.
		ByteBuffer buf = clientBuffer;
		((Buffer) buf).position(index * 4);
		for (int n = 0; n < count; n++) {
			buf.putInt(src[offset++]);
		}
	}

	@Override
	public final void writeShorts(short[] src, int offset, int index, int count) {
		// Index counts shorts, so index 3 starts writing at byte 6.
		ByteBuffer buf = clientBuffer;
		((Buffer) buf).position(index * 2);
		for (int n = 0; n < count; n++) {
			buf.putShort(src[offset++]);
		}
	}

	@Override
	final void allocate(int type, int size, int usage) {
		clientBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
		target = type;
	}

	@Override
	final void drawElements(int mode, int count, int type, int ptr) {
		// Setting the position to ptr makes GL read from that byte offset, just as a VBO offset
		// would.
		GLES11.glDrawElements(mode, count, type, ((Buffer) clientBuffer).position(ptr));
	}

	@Override
	final void bind() {
	}

	@Override
	final void setVertexPointer(int comps, int type, int stride, int ptr) {
		GLES11.glVertexPointer(comps, type, stride, ((Buffer) clientBuffer).position(ptr));
	}

	@Override
	final void setColorPointer(int comps, int type, int stride, int ptr) {
		GLES11.glColorPointer(comps, type, stride, ((Buffer) clientBuffer).position(ptr));
	}

	@Override
	final void setTexCoordPointer(int comps, int type, int stride, int ptr) {
		GLES11.glTexCoordPointer(comps, type, stride, ((Buffer) clientBuffer).position(ptr));
	}
}
