/*
 * Draws simple 2D primitives (lines, filled rectangles and clipped sprites) through GlState in a
 * 16.16 fixed-point space. A unit line, a unit quad and a unit circle are uploaded once to static
 * vertex buffers, and each draw scales and translates one of them through the model matrix. Sloped
 * lines instead write their endpoints into a small dynamic buffer. Offsets added by translate
 * shift every later draw, and clipping maps logical coordinates to screen pixels for the GL
 * scissor test.
 */
package mojo;

import android.opengl.GLES11;

public final class Renderer
{
    public static Renderer instance;
    private GlState gl;
    private int offsetX;
    private int offsetY;
    private int color;
    private final AffineMatrix matrix = new AffineMatrix();
    private final Rect clipRect = new Rect();
    private final Rect screenRect = new Rect();
    /**
     * Scratch array for dynamic vertices; drawLine uses only the first four ints.
     */
    private int[] vertexData;
    
    private GlBuffer positionBuffer;
    private GlBuffer lineBuffer;
    private GlBuffer quadBuffer;
    private GlBuffer circleBuffer;
    
    protected Renderer(GlState gl)
    {
        instance = this;
        this.gl = gl;
        vertexData = new int[32];
        positionBuffer = GlState.createVertexBuffer(ChannelLayout.SINGLE, vertexData.length * 4, true);
        // Unit line from (0,0) to (1,0) in 16.16, scaled and moved for horizontal lines.
        final int[] lineData = {
              0, 0,
              65536, 0,
        };
        lineBuffer = GlState.createVertexBuffer(ChannelLayout.SINGLE, lineData.length * 4, false);
        lineBuffer.writeInts(lineData, 0, 0, lineData.length);
        
        // Corners of the unit square, ordered so that a four-vertex triangle strip covers it.
        final int[] quadData = {
                0, 0,
                65536, 0,
                0, 65536,
                65536, 65536,
          };
          quadBuffer = GlState.createVertexBuffer(ChannelLayout.SINGLE, quadData.length * 4, false);
          quadBuffer.writeInts(quadData, 0, 0, quadData.length);
        
          // 33 points of the unit circle, 66 ints in all.
          final int[] circleData = buildCircleVertices(32);
            circleBuffer = GlState.createVertexBuffer(ChannelLayout.SINGLE, circleData.length * 4, false);
            circleBuffer.writeInts(circleData, 0, 0, circleData.length);
        

        screenRect.set(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    public final void clipTo(final int x, final int y, final int width, final int height) {
        // GL scissor boxes start at the bottom edge, so y is flipped. Example: with logicalHeight
        // 480, y = 100 and height = 50 give 330.
        int offset = SceneManager.logicalHeight - (y + height);

        // The inverse-scale products are 16.16, so they are rounded and shifted right by 16 to get
        // whole screen pixels.
        clipRect.set(FixedMath.round(SceneManager.inverseScaleX * x) >> 16,
            FixedMath.round(SceneManager.inverseScaleY * offset) >> 16,
            FixedMath.round(SceneManager.inverseScaleX * width) >> 16,
            FixedMath.round(SceneManager.inverseScaleY * height) >> 16);

        // Intersect with the screen; both rects hold an origin and a size
        int left = Math.max(clipRect.left, screenRect.left);
        int top = Math.max(clipRect.top, screenRect.top);
        int right = Math.min(clipRect.left + clipRect.right, screenRect.left + screenRect.right);
        int bottom = Math.min(clipRect.top + clipRect.bottom, screenRect.top + screenRect.bottom);
        clipRect.left = left;
        clipRect.top = top;
        clipRect.right = right - left;
        clipRect.bottom = bottom - top;

        // Only a non-empty intersection is sent to glScissor; otherwise the scissor test is
        // switched off.
        boolean clipEnabled = clipRect.right > 0 && clipRect.bottom > 0;
        if (clipEnabled) {
            gl.setScissor(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        }
        gl.setScissorEnabled(clipEnabled);
    }

    public final void disableClip() {
        gl.setScissorEnabled(false);
    }

    public final void drawSprite(final PooledQuad model, final int left, final int top, final int width, final int height, final int destX, final int destY) {
        // The clip is the destination rectangle; left and top play no part here.
        clipTo(destX, destY, width, height);

        model.drawAligned(destX, destY, 0);
        
        disableClip();
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    public final void translate(final int offsetX, final int offsetY) {
        // Offsets add up across calls and are never reset inside this class.
        this.offsetX = this.offsetX + offsetX;
        this.offsetY = this.offsetY + offsetY;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }
    
    private static int[] buildCircleVertices(final int points)
    {
        // 32 points around the circle plus one closing point: 33 × 2 = 66 ints.
        int[] v = new int[66];
        
        int ix = 0;
        int rx = 0;
        for(int i=0; i<32; i++) {
            int x = FixedMath.cos(rx);
            int y = FixedMath.sin(rx);
            v[ix++] = x;
            v[ix++] = y;
            // Step of about 2*PI/32 in 16.16 fixed point
            rx += 12868;
        }
        // The closing point repeats the first point, (1,0), so the outline ends where it began.
        v[ix++] = 65536;
        v[ix++] = 0;
        
        return v;
    }
    
    public final void drawLine(
            final int x1, final int y1, 
            final int x2, final int y2)
    {
        final int fixedX1 = (offsetX+x1)<<16;
        // Adding 32768 (0.5) puts the point at the pixel center: x1 = 3 with no offset gives
        // 196608 + 32768 = 229376, which is 3.5.
        final int centerX1 = (32768+fixedX1);
        final int fixedY1 = (offsetY+y1)<<16;
        final int centerY1 = (32768+fixedY1);
        final int fixedX2 = (offsetX+x2)<<16;
        final int centerX2 = (32768+fixedX2);
        final int fixedY2 = (offsetY+y2)<<16;
        final int centerY2 = (32768+fixedY2);

        if (y1 == y2)
        {
            final AffineMatrix matrix = this.matrix;
            // Scales the unit line by its signed length and moves it to the first endpoint. Since
            // the line has y = 0, the vertical scale has no effect, and x2 < x1 turns the line the
            // other way.
            matrix.setUniformScale(centerX2 - centerX1);
            matrix.setTranslation(centerX1, centerY1);
            gl.setColor(color);
            gl.bindTexture(null);
            gl.setModelMatrix(matrix);
            gl.bindVertexBuffer(lineBuffer, 0);
            gl.drawArrays(GLES11.GL_LINES, 0, 2);
        }
        else
        {
            vertexData[0] = centerX1;
            vertexData[1] = centerY1;
            vertexData[2] = centerX2;
            vertexData[3] = centerY2;
            positionBuffer.writeInts(vertexData, 0, 0, 4);
            gl.setColor(color);
            gl.bindTexture(null);
            // The endpoints already include the offsets, so the modelview gets the offset matrix
            // with zero translation.
            gl.resetOffset();
            gl.bindVertexBuffer(positionBuffer, 0);
            gl.drawArrays(GLES11.GL_LINES, 0, 2);
        }
        
    }

    public final void drawRect(
            final int x, final int y, 
            final int width, final int height)
    {
        // Pixel values are shifted into 16.16, so offset plus coordinate must stay within ±32767.
        // Width 10 becomes a scale of 655360.
        final int fixedX = (offsetX + x)<<16;
        final int fixedY = (offsetY + y)<<16;
        
        final AffineMatrix matrix = this.matrix;
        matrix.setScale(width << 16, height << 16);
        matrix.setTranslation(fixedX, fixedY);
        gl.setColor(color);
        gl.bindTexture(null);
        gl.setModelMatrix(matrix);
        gl.bindVertexBuffer(quadBuffer, 0);
        gl.drawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }
}
