/*
 * Wraps a GL texture whose id lives in a TextureHandle, which is registered through
 * Platform.registerCleanup at construction. Width, height and filter are package fields, and
 * filter starts as linear.
 */
package mojo;

import android.opengl.GLES11;

public final class Texture {

    int width, height, filter;
    final TextureHandle handle = new TextureHandle();

    Texture() {
        Platform.registerCleanup(this, handle);
        filter = GLES11.GL_LINEAR;
    }

    @Override
    public final int hashCode() {
        // The hash is the GL id, which becomes 0 once the handle is disposed.
        return handle.glId;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    final void bind() {
        // bind leaves texture unit 1 active, so unbind has to follow to return to unit 0;
        // Font.render calls the two in that order around its upload.
        GLES11.glActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, handle.glId);
    }

    static void unbind() {
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
    }

}
