/*
 * Deletes the GL texture when disposed, and zeroing glId makes any later dispose call do nothing.
 */
package mojo;

final class TextureHandle extends Disposable {

    int glId;

    @Override
    public final void dispose() {
        if (glId != 0) {
            GlState.current.deleteTexture(glId);
            glId = 0;
        }
    }

}
