/*
 * Wraps the fixed-function OpenGL ES 1.1 pipeline behind a cache of the last state sent, so
 * repeated calls for the same blend mode, scissor flag, texture, color or vertex buffer skip the
 * GL call. The matrix setters turn 16.16 fixed-point values into float matrices and load them into
 * the modelview or projection stack through one shared float array. Buffer binds only record the
 * new buffer and raise a dirty flag, and the vertex pointers and index buffer are applied at the
 * next draw. The constructor publishes the instance in current, and init must run once a GL
 * context exists, before any drawing.
 */
package mojo;

import static android.opengl.GLES11.*;

import android.opengl.GLES11;
import android.os.Build;
import net.brinevio.everlands.FixedMatrix4;
import net.brinevio.everlands.Matrix4;

public final class GlState
{
    /**
     * Set to the most recently constructed instance.
     */
    public static GlState current;

    /**
     * One-slot array shared by the static texture helpers to pass ids to and from glGenTextures
     * and glDeleteTextures.
     */
    final static int[] scratchInt = new int[1];

    private String glRenderer;
    private int clearColorValue;

    // [ Blending ]

    private static int[] blendFactors = {
        GL_ONE, GL_ZERO,
        GL_ONE, GL_ONE,
        GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
        GL_ONE, GL_ONE_MINUS_SRC_ALPHA,
        GL_ZERO, GL_SRC_COLOR
    };
    /**
     * Pair index into blendFactors; setBlendFunc stores 3, which selects entries 6 and 7. It
     * starts at 0 so the first setBlendFunc call always reaches GL.
     */
    private int blendMode;

    // [ Scissor state ]

    private boolean scissorEnabled;
    private Rect scissorRect;

    // [ Texture ]
    
    private static int[] bitDepths = { 8, 8, 16, 24, 32 };
    /**
     * The texture tables are indexed by the format code given to createTexture, 0 to 4, so one
     * index picks the pixel type, data format and internal format together; code 4 gives GL_RGBA
     * with unsigned bytes.
     */
    private static int[] pixelTypes = { GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE };
    static int[] formats = { GL_ALPHA, GL_LUMINANCE, GL_LUMINANCE_ALPHA, GL_RGB, GL_RGBA };
    private static int[] internalFormats = { GL_ALPHA, GL_LUMINANCE, GL_LUMINANCE_ALPHA, GL_RGB, GL_RGBA };
    /**
     * Texture bound on unit 0. Because GL_TEXTURE_2D starts disabled and bindTexture toggles it
     * only on null transitions, texturing is enabled exactly while this is non-null.
     */
    private Texture boundTexture;

    // [ Vertex transform ]

    private final Matrix4 offsetMatrix;
    private final Matrix4 modelMatrix;
    private final Matrix4 transformMatrix;
    private final Matrix4 orthoMatrix;
    private final float[] matrixBuffer;
    /**
     * Matrix most recently loaded into the modelview stack; each setter points it at its own
     * matrix before calling uploadMatrix.
     */
    private Matrix4 currentMatrix;

    // [ Current color ]

    private int cachedColor;
    /**
     * While nonzero, the next setColor reaches GL even for an unchanged color; draws make it
     * nonzero when the bound layout has a color channel.
     */
    private int colorDirty;

    // [ Current vertex format ]
    
    private static int[] vertexTypes = { GL_BYTE, GL_UNSIGNED_BYTE, GL_SHORT, GL_UNSIGNED_SHORT, GL_FIXED, GL_FLOAT };
    private GlBuffer vertexBuffer;
    private int vertexOffset;
    private GlBuffer indexBuffer;
    private int indexOffset;
    private int indexType;
    private ChannelLayout vertexFormat;
    /**
     * Bit mask of the channel numbers found by the last applyVertexAttribs; bit 2 (value 4) marks
     * a color channel.
     */
    private int enabledAttribs;
    /**
     * Set in init only when the SDK is below 8 and the renderer string matches; it makes clear()
     * issue glClear.
     */
    private static boolean powerVrFlag;
    private boolean indexDirty;
    private boolean vertexDirty;
    
    /**
     * Raised by every draw and by a clear-color change, and cleared whenever glClear is issued, so
     * setClearColor clears only when there is something to clear.
     */
    private boolean dirty;

    public GlState()
    {
        // -1 is 0xFFFFFFFF, opaque white, so without colorDirty = 1 a first setColor(0xFFFFFFFF)
        // would XOR to zero and never be sent.
        cachedColor = -1;
        colorDirty = 1;
        
        current = this;

        // Transform
        offsetMatrix = new Matrix4();
        modelMatrix = new Matrix4();
        transformMatrix = new Matrix4();
        orthoMatrix = new Matrix4();
        matrixBuffer = new float[16];
        
        // Blending
        blendMode = 0;

        // Scissor state
        scissorEnabled = false;
        scissorRect = new Rect();

        // The modelview starts out meant to hold the offset matrix.
        currentMatrix = offsetMatrix;
    }

    final void init()
    {
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        GlBuffer.useVbo = true;
        // GlBuffer.useVbo is decided here; on the device models listed it stays false.
        if ("MB200".equals(model) || "Behold II".equals(model) || "SGH-T939".equals(product) || "X10i".equals(model)) {
            GlBuffer.useVbo = false;
        }
        
        glRenderer = GLES11.glGetString(GLES11.GL_RENDERER);
        boolean oldSdk = PlatformSupport.sdkVersion < 8;

        // glGetString can return null, so the renderer string is checked before the search.
        if (oldSdk && glRenderer != null && glRenderer.indexOf("PowerVR") != -1) {
            powerVrFlag = true;
        }
        dirty = true;

        // Blending stays on for the whole session. Only the vertex array is enabled here, as
        // applyVertexAttribs toggles just the color and texture-coordinate arrays.
        GLES11.glEnable(GL_BLEND);
        GLES11.glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_FASTEST);
        GLES11.glShadeModel(GL_FLAT);
        GLES11.glDisable(GL_LIGHTING);
        GLES11.glEnableClientState(GL_VERTEX_ARRAY);
        GLES11.glViewport(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        // Modelview is left as the current matrix mode; uploadMatrix loads into whatever mode is
        // current and relies on this.
        GLES11.glMatrixMode(GL_MODELVIEW);
    }

    public final void clear()
    {
        // Clears only when powerVrFlag is set; otherwise clearing is done by setClearColor.
        if (powerVrFlag) {
            dirty = false;
            GLES11.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }
    }

    public final void setClearColor(final int color)
    {
        // A new color is sent to GL only when it changed. The buffers are then cleared if the
        // color changed or anything was drawn since the last clear, so a frame with no draws and
        // the same color skips glClear.
        if (clearColorValue != color) {
            dirty = true;
            clearColorValue = color;
            GLES11.glClearColorx((color >> 0 & 0xff0000) / 255, (color << 8 & 0xff0000) / 255, (color << 16 & 0xff0000) / 255, (color >> 8 & 0xff0000) / 255);
        }
        if (dirty) {
            dirty = false;
            GLES11.glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }
    }

    // Always selects premultiplied alpha blending; the argument is not used
    public final void setBlendFunc(final int blendMode)
    {
        // After the first call blendMode is always 3, so later calls make no GL call.
        if (this.blendMode != 3)
        {
            this.blendMode = 3;
            GLES11.glBlendFunc(blendFactors[6], blendFactors[7]);
        }
        
    }

    public final void setScissorEnabled(boolean enabled)
    {
        // GL_SCISSOR_TEST is toggled only on a real change of the cached flag.
        if (scissorEnabled != enabled) {
            scissorEnabled = enabled;
            if (enabled) {
                GLES11.glEnable(GLES11.GL_SCISSOR_TEST);
            }
            else {
                GLES11.glDisable(GLES11.GL_SCISSOR_TEST);
            }
        }
    }

    public final void setScissor(int x, int y, int width, int height)
    {
        // Stores the rectangle and sets the GL scissor box, but does not enable the test; the
        // caller uses setScissorEnabled for that.
        this.scissorRect.set(x, y, width, height);
        GLES11.glScissor(x, y, width, height);
    }

    public final void resetOffset() {
        setOffset(0, 0);
    }

    public final void setOffset(int x, int y)
    {
        Matrix4 matrix = this.offsetMatrix;
        // Offsets are 16.16 fixed point: x = 655360 gives a translation of 10.0. Only the
        // translation entries are written.
        matrix.m03 = (x / 65536.0f);
        matrix.m13 = (y / 65536.0f);
        currentMatrix = matrix;
        uploadMatrix();
    }

    public final void setModelMatrix(final AffineMatrix matrix)
    {
        Matrix4 modelMatrix = this.modelMatrix;
        // Fills only the 2D entries of rows 0 and 1 from the affine matrix; row 2, column 2 and
        // row 3 keep what they held. Example: scaleX 131072 becomes 2.0.
        modelMatrix.m00 = (matrix.scaleX / 65536.0f);
        modelMatrix.m01 = (matrix.skewX / 65536.0f);

        modelMatrix.m03 = (matrix.translateX  / 65536.0f);

        modelMatrix.m10 = (matrix.skewY / 65536.0f);
        modelMatrix.m11 = (matrix.scaleY / 65536.0f);

        modelMatrix.m13 = (matrix.translateY / 65536.0f);

        currentMatrix = modelMatrix;
        uploadMatrix();
    }

    public final void setTransform(final FixedMatrix4 matrix)
    {
        Matrix4 transformMatrix = this.transformMatrix;
        // Copies the top three rows of the fixed matrix, converting each entry from 16.16 to
        // float; row 3 is left as it was.
        transformMatrix.m00 = (matrix.m00 / 65536.0f);
        transformMatrix.m01 = (matrix.m01 / 65536.0f);
        transformMatrix.m02 = (matrix.m02 / 65536.0f);

        transformMatrix.m03 = (matrix.m03 / 65536.0f);

        transformMatrix.m10 = (matrix.m10 / 65536.0f);
        transformMatrix.m11 = (matrix.m11 / 65536.0f);
        transformMatrix.m12 = (matrix.m12 / 65536.0f);

        transformMatrix.m13 = (matrix.m13 / 65536.0f);

        transformMatrix.m20 = (matrix.m20 / 65536.0f);
        transformMatrix.m21 = (matrix.m21 / 65536.0f);
        transformMatrix.m22 = (matrix.m22 / 65536.0f);
        transformMatrix.m23 = (matrix.m23 / 65536.0f);

        currentMatrix = transformMatrix;
        uploadMatrix();
    }

    private void uploadMatrix()
    {
        // matrixBuffer is shared with uploadProjection; it is filled and consumed within the same
        // call, so the two never overlap.
        currentMatrix.copyToArray(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
    }

    public final void setProjectionMatrix(final FixedMatrix4 matrix)
    {
        orthoMatrix.setFromFixed(matrix);
        uploadProjection();
    }

    public final void setOrtho(int left, int right, int bottom, int top, int near, int far)
    {
        orthoMatrix.setOrtho(0, right / 65536.0f, bottom / 65536.0f, 0, -1, 1);
        uploadProjection();
    }

    private void uploadProjection()
    {
        // Switches to the projection stack only for the load and then back, because every other
        // matrix load assumes modelview is current.
        GLES11.glMatrixMode(GL_PROJECTION);
        orthoMatrix.copyToArray(matrixBuffer);
        GLES11.glLoadMatrixf(matrixBuffer, 0);
        GLES11.glMatrixMode(GL_MODELVIEW);
    }

    public final void setColor(final int color)
    {
        // The XOR is nonzero for any changed bit, and ORing colorDirty forces the upload. Example:
        // setting 0x80FF0000 twice sends it once unless a draw with a color array came in between.
        if (((color ^ cachedColor) | colorDirty) != 0) {
            cachedColor = color;
            colorDirty = 0;
            // Unpacks ARGB into RGBA bytes: 0x80FF0000 gives r = 0xFF, g = 0, b = 0, a = 0x80.
            GLES11.glColor4ub((byte)(color >> 16), (byte)(color >> 8), (byte)(color), (byte)(color >> 24));
        }
    }

    public final void bindTexture(final Texture texture)
    {
        Texture oldTexture = this.boundTexture;
        if (oldTexture != texture) {
            this.boundTexture = texture;
            if (texture != null) {
                GLES11.glBindTexture(GL_TEXTURE_2D, texture.handle.glId);
                // GL_TEXTURE_2D is enabled only on a switch from no texture to a texture, and
                // disabled only on a switch back to null.
                if (oldTexture == null) {
                    GLES11.glEnable(GL_TEXTURE_2D);
                }
            }
            else {
                GLES11.glDisable(GL_TEXTURE_2D);
            }
        }
    }

    public static Texture createTexture(final int width, final int height, final int format)
    {
        GLES11.glGenTextures(1, scratchInt, 0);

        int glId = scratchInt[0];
        // Binding on unit 1 leaves the unit 0 binding, which boundTexture tracks, untouched; unit
        // 0 is made active again before returning.
        GLES11.glActiveTexture(GL_TEXTURE1);
        GLES11.glBindTexture(GL_TEXTURE_2D, glId);
        // Linear filtering with no mipmaps and clamped edges in both directions.
        GLES11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        GLES11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        int pixelType = pixelTypes[format];
        int dataFormat = formats[format];
        int internalFormat = internalFormats[format];
        // The null pixel pointer only allocates storage of the given size; the contents are left
        // for a later upload.
        GLES11.glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, dataFormat, pixelType, null);

        Texture texture = new Texture();
        texture.handle.glId = glId;
        texture.width = width;
        texture.height = height;
        GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
        return texture;
    }

    static void deleteTexture(final int glId)
    {
        scratchInt[0] = glId;
        GLES11.glDeleteTextures(1, scratchInt, 0);
    }

    public static GlBuffer createIndexBuffer(int length, boolean dynamic)
    {
        return GlBuffer.create(GL_ELEMENT_ARRAY_BUFFER, length, false);
    }

    public static GlBuffer createVertexBuffer(ChannelLayout format, int length, boolean dynamic)
    {
        GlBuffer buffer = GlBuffer.create(GL_ARRAY_BUFFER, length, dynamic);
        // The layout is attached to the buffer so that bindVertexBuffer can take it from there.
        buffer.vertexFormat = format;
        return buffer;
    }

    public final void bindIndexBuffer(final GlBuffer buffer, final int offset)
    {
        // Records the buffer with 16-bit indices and raises indexDirty; the GL bind waits until
        // the next drawElements.
        if (this.indexBuffer != buffer || this.indexOffset != 0) {
            indexType = GL_UNSIGNED_SHORT;
            indexBuffer = buffer;
            indexOffset = 0;
            indexDirty = true;
        }
    }

    public final void bindVertexBuffer(final GlBuffer buffer, final int offset)
    {
        // The layout comes from buffer.vertexFormat, which createVertexBuffer sets. A change of
        // buffer or offset rebuilds the pointers at the next draw.
        if (this.vertexBuffer != buffer || this.vertexOffset != offset) {
            this.vertexBuffer = buffer;
            this.vertexOffset = offset;
            this.vertexFormat = buffer.vertexFormat;
            vertexDirty = true;
        }
    }

    public final void drawArrays(final int primitiveType, final int firstVertex, final int vertexCount)
    {
        // Vertex pointers are rebuilt only when a bind changed something since the last draw.
        if (vertexDirty) {
            vertexDirty = false;
            applyVertexAttribs();
        }
        dirty = true;
        // If the layout had a color channel (mask value 4), the current GL color can't be relied
        // on after the draw, so colorDirty becomes nonzero and the next setColor re-sends its
        // color.
        colorDirty |= enabledAttribs & 4;
        GLES11.glDrawArrays(primitiveType, firstVertex, vertexCount);
    }

    public final void drawElements(final int primitiveType, final int firstIndex, final int indexCount)
    {
        if (indexDirty) {
            indexDirty = false;
            // The index buffer is bound lazily, only after bindIndexBuffer changed it.
            indexBuffer.bind();
        }
        if (vertexDirty) {
            vertexDirty = false;
            applyVertexAttribs();
        }
        dirty = true;
        colorDirty |= enabledAttribs & 4;
        final int indexFormat = indexType;
        final int indexOffset = (0 << ((indexFormat & 7) >> 1)) + this.indexOffset;
        indexBuffer.drawElements(GL_TRIANGLES, indexCount, indexFormat, indexOffset);
    }

    private void applyVertexAttribs()
    {
        vertexBuffer.bind();
        // Both optional arrays are switched off first, so a layout without colors or texture
        // coordinates does not keep arrays enabled by the previous layout.
        GLES11.glDisableClientState(GL_COLOR_ARRAY);
        GLES11.glDisableClientState(GL_TEXTURE_COORD_ARRAY);
        final int stride = vertexFormat.getStride();
        final int[] offsets = vertexFormat.getOffsets();
        final ChannelSpec[] channels = vertexFormat.getSpecs();
        final int channelCount = channels.length;
        int channelMask = 0;
        for (int i = 0; i < channelCount; i++) {
            final ChannelSpec channelSpec = channels[i];
            // bytesPerValue is the index into vertexTypes: 1 picks GL_UNSIGNED_BYTE, 2 GL_SHORT
            // and 4 GL_FIXED.
            final int type = vertexTypes[channelSpec.bytesPerValue];
            final int count = channelSpec.count;
            // Each channel's byte offset is the bind offset plus its place in the vertex; every
            // channel shares the layout's stride.
            final int offset = vertexOffset + offsets[i];
            final int channel = channelSpec.channel;
            channelMask |= (1 << channel);
            final GlBuffer buffer = vertexBuffer;
            // Channel 0 is positions, 2 colors and 3 texture coordinates. Positions need no enable
            // here because init enabled the vertex array, and any other channel number only sets
            // its bit in the mask.
            switch (channel) {
                case 0: {
                    buffer.setVertexPointer(count, type, stride, offset);
                    break;
                }
                case 2: {
                    buffer.setColorPointer(count, type, stride, offset);
                    GLES11.glEnableClientState(GL_COLOR_ARRAY);
                    break;
                }
                case 3: {
                    buffer.setTexCoordPointer(count, type, stride, offset);
                    GLES11.glEnableClientState(GL_TEXTURE_COORD_ARRAY);
                    break;
                }
            }
        }
        enabledAttribs = channelMask;
    }
}
