/*
 * Holds a node's own 16.16 affine transform, built from scale, rotation and offset, along with
 * tint, alpha, visibility and blend mode. load reads these values from resource data in a fixed
 * order, and each setter rebuilds the affected part of the matrix. draw combines a parent matrix
 * with the local one into baseTransform and then calls render, which subclasses override to draw.
 */
package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.FixedMath;
import mojo.ResourceList;

// A base class for objects that draw themselves in their own transformation,
// without parent-child relationships
public class TransformNode extends ResourceList
{
    protected int blendMode;
    private int offsetX;
    private int offsetY;
    protected boolean visible = true;

    // Tint color
    protected int color = 0xffffffff;

    // Alpha, 0-255
    protected int alpha = 255;
    protected AffineMatrix transform = new AffineMatrix();
    protected AffineMatrix baseTransform = new AffineMatrix();
    private int scaleX = 65536;
    private int scaleY = 65536;
    private int cosValue = 65536;
    private int sinValue = 0;

    @Override
    public void load (DataReader in)
    {
        scaleX = in.readInt();
        scaleY = in.readInt();

        // An angle of 0 keeps the current cos and sin, which start at the identity values 65536
        // and 0.
        int a = FixedMath.toRadians (in.readInt());

        if (a != 0)
        {
            cosValue = FixedMath.cos (a);
            sinValue = FixedMath.sin (a);
        }

        // The read order is scaleX, scaleY, angle, offsetX, offsetY, colour, blend mode;
        // subclasses read their own data after calling super.load.
        offsetX = in.readInt();
        offsetY = in.readInt();
        color = in.readInt();
        blendMode = in.readByte();

        transform.setTranslation (offsetX, offsetY);
        transform.setRotation (cosValue, sinValue, scaleX, scaleY);
    }

    public final void setColor (int value)
    {
        color = value;
    }

    public final void setScale (int x, int y)
    {
        scaleX = x;
        scaleY = y;
        transform.setRotation (cosValue, sinValue, scaleX, scaleY);
    }

    public final void setRotation (int value)
    {
        cosValue = FixedMath.cos (value);
        sinValue = FixedMath.sin (value);
        transform.setRotation (cosValue, sinValue, scaleX, scaleY);
    }

    public final void setOffset (int x, int y)
    {
        offsetX = x;
        offsetY = y;
        transform.setTranslation (offsetX, offsetY);
    }

    public final void setAlpha (int value)
    {
        // value is 16.16 fixed point: 65536 gives 255 and 32768 gives 127.
        alpha = value * 255 >> 16;
    }

    public final void setAdditive (int value)
    {
        blendMode = 1;
    }

    public void draw (AffineMatrix parent)
    {
        // baseTransform receives the combined parent and local matrix before render reads it.
        baseTransform.concat (parent, transform);
        render();
    }

    public void render()
    {
    }
}
