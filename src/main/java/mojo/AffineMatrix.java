/*
 * Holds a 2x3 affine transform in 16.16 fixed point and edits it in place. The set methods rewrite
 * the linear part (scale, skew or rotation) and leave the translation alone, while the translation
 * methods change only the translation, so the two can be set in either order. preTranslate, concat
 * and mapX push values through the matrix with FixedMath.mul. A new matrix is the identity, since
 * both scales start at 65536, which is 1.0 in 16.16.
 */
package mojo;

public final class AffineMatrix extends Localized {

    /**
     * Elements of a 16.16 fixed-point 2x3 affine matrix. The last row is
     * implicitly (0, 0, 1).
     */
    public int skewX, skewY, translateX, translateY, scaleX = 65536, scaleY = 65536;

    static {
        new AffineMatrix();
    }

    public AffineMatrix() {
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (obj instanceof AffineMatrix) {
            final AffineMatrix other = (AffineMatrix) obj;
            // Equal only when all six elements match exactly, with no tolerance for fixed-point
            // rounding.
            result = (other != null && scaleX == other.scaleX && skewX == other.skewX
                    && translateX == other.translateX && skewY == other.skewY
                    && scaleY == other.scaleY && translateY == other.translateY);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Copies elements of another matrix into this matrix.
     */
    public final void copyFrom(AffineMatrix other) {
        scaleX = other.scaleX;
        skewX = other.skewX;
        translateX = other.translateX;
        skewY = other.skewY;
        scaleY = other.scaleY;
        translateY = other.translateY;
    }

    /**
     * Clears both skews so the result is a pure scale, with translation kept; for example, 131072
     * is 2.0 and doubles both axes.
     */
    public final void setUniformScale(int factor) {
        this.scaleX = factor;
        skewX = 0;
        skewY = 0;
        scaleY = factor;
    }

    public final void setScale(int sx, int sy) {
        this.scaleX = sx;
        skewX = 0;
        skewY = 0;
        scaleY = sy;
    }

    /**
     * cos and sin form a rotation whose first column is then scaled by scaleX and second column by
     * scaleY. The parameters hide the fields, so the fields are written through this. Translation
     * is kept.
     */
    public final void setRotation(final int cos, final int sin, final int scaleX, final int scaleY) {
        this.scaleX = FixedMath.mul(cos, scaleX);
        skewX = FixedMath.mul(-sin, scaleY);
        skewY = FixedMath.mul(sin, scaleX);
        this.scaleY = FixedMath.mul(cos, scaleY);
    }

    public final void setTranslation(int tx, int ty) {
        translateX = tx;
        translateY = ty;
    }

    /**
     * Adds the offset straight onto the output translation, unlike preTranslate, which first
     * passes it through scale and skew.
     */
    public final void translate(int tx, int ty) {
        translateX += tx;
        translateY += ty;
    }

    /**
     * Maps (x, y) through the whole current matrix and makes the result the new translation, so
     * the shift takes place before the existing scale, skew and translation.
     */
    public final void preTranslate(int x, int y) {
        int newX = FixedMath.mul(scaleX, x) + FixedMath.mul(skewX, y) + translateX,
                newY = FixedMath.mul(skewY, x) + FixedMath.mul(scaleY, y) + translateY;
        translateX = newX;
        translateY = newY;
    }

    /**
     * Sets this matrix to a times b, so b's transform reaches a point first and a's second.
     */
    public final void concat(AffineMatrix a, AffineMatrix b) {
        int t0 = FixedMath.mul(a.scaleX, b.scaleX) + FixedMath.mul(a.skewX, b.skewY),
                t1 = FixedMath.mul(a.scaleX, b.skewX) + FixedMath.mul(a.skewX, b.scaleY),
                t2 = FixedMath.mul(a.scaleX, b.translateX) + FixedMath.mul(a.skewX, b.translateY) + a.translateX,
                t3 = FixedMath.mul(a.skewY, b.scaleX) + FixedMath.mul(a.scaleY, b.skewY),
                t4 = FixedMath.mul(a.skewY, b.skewX) + FixedMath.mul(a.scaleY, b.scaleY),
                t5 = FixedMath.mul(a.skewY, b.translateX) + FixedMath.mul(a.scaleY, b.translateY) + a.translateY;
        // All six results are held in locals before any field is written, so this matrix may be
        // passed as a or b without reading half-updated values.
        scaleX = t0;
        skewX = t1;
        translateX = t2;
        skewY = t3;
        scaleY = t4;
        translateY = t5;
    }

    /**
     * Same x formula as preTranslate, but returns the result without changing the matrix.
     */
    public final int mapX(final int x, final int y) {
        return FixedMath.mul(scaleX, x) + FixedMath.mul(skewX, y) + translateX;
    }

}
