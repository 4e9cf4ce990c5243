package mojo;

import android.opengl.GLES11;

/**
 * Holds the id of a GL buffer object and deletes it on disposal.
 */
final class BufferHandle
		extends Disposable {

	int glId;

	@Override
	public final void dispose() {
		// Zero means no GL object, which makes repeated dispose calls harmless.
		if (glId != 0) {
			// Uses the shared scratch array, so this must run on the GL thread.
			GlState.scratchInt[0] = glId;
			GLES11.glDeleteBuffers(1, GlState.scratchInt, 0);
			glId = 0;
		}
	}
}
