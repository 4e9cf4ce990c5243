/*
 * Mutable 4x4 matrix in 16.16 fixed point, where 0x00010000 is 1.0 and field mRC holds row R,
 * column C; a new instance starts as the identity. Every operation overwrites this matrix in
 * place. multiply stores the product of two other matrices; the set methods rebuild an identity,
 * rotation, translation or perspective block; and translate, scale and scaleRows fold another
 * transform into the current one. All arithmetic goes through FixedMath.mul and FixedMath.div, and
 * Matrix4.setFromFixed converts the result to floats.
 */
package net.brinevio.everlands;

import mojo.FixedMath;
import mojo.Localized;

public final class FixedMatrix4 extends Localized {
    // a 4x4 matrix represented by individual int variables
    public int m00 = 0x00010000;
    public int m11 = 0x00010000;
    public int m22 = 0x00010000;
    public int m33 = 0x00010000;
    public int m01, m02, m03;
    public int m10, m12, m13;
    public int m20, m21, m23;
    public int m30, m31, m32;

    static {
        new FixedMatrix4();
        new FixedVector3();
        new FixedVector3();
        new FixedVector3();
    }

    // ============
    // OBJECT UTILS
    // ============

    @Override
    public final boolean equals(Object obj) {
        // Any other type throws ClassCastException from this cast; null gives false.
        FixedMatrix4 other = ((FixedMatrix4)obj);
        return (other != null && this.m00 == other.m00 && this.m01 == other.m01 && this.m02 == other.m02 && this.m03 == other.m03
                && this.m10 == other.m10 && this.m11 == other.m11 && this.m12 == other.m12 && this.m13 == other.m13
                && this.m20 == other.m20 && this.m21 == other.m21 && this.m22 == other.m22 && this.m23 == other.m23
                && this.m30 == other.m30 && this.m31 == other.m31 && this.m32 == other.m32 && this.m33 == other.m33);
    }

    @Override
    public final int hashCode() {
        // Widening an int to long and shifting it right by 32 gives 0 for a non-negative value and
        // -1 for a negative one, so each term is the field or its bitwise complement, and all
        // sixteen terms are XORed. The identity matrix hashes to 0, because its four 0x00010000
        // diagonal terms cancel in pairs and every other term is 0.
        return (int)(this.m00 ^ ((long) this.m00 >> 32))
                ^ (int)(this.m01 ^ ((long) this.m01 >> 32))
                ^ (int)(this.m02 ^ ((long) this.m02 >> 32))
                ^ (int)(this.m03 ^ ((long) this.m03 >> 32))
                ^ (int)(this.m10 ^ ((long) this.m10 >> 32))
                ^ (int)(this.m11 ^ ((long) this.m11 >> 32))
                ^ (int)(this.m12 ^ ((long) this.m12 >> 32))
                ^ (int)(this.m13 ^ ((long) this.m13 >> 32))
                ^ (int)(this.m20 ^ ((long) this.m20 >> 32))
                ^ (int)(this.m21 ^ ((long) this.m21 >> 32))
                ^ (int)(this.m22 ^ ((long) this.m22 >> 32))
                ^ (int)(this.m23 ^ ((long) this.m23 >> 32))
                ^ (int)(this.m30 ^ ((long) this.m30 >> 32))
                ^ (int)(this.m31 ^ ((long) this.m31 >> 32))
                ^ (int)(this.m32 ^ ((long) this.m32 >> 32))
                ^ (int)(this.m33 ^ ((long) this.m33 >> 32));
    }

    // ==================
    // MATRIX OPERATIONS
    // ==================

    public final void multiply(FixedMatrix4 a, FixedMatrix4 b) {
        // All sixteen entries of a times b are computed into locals before any field is written,
        // so this matrix may also be a or b. Writing fields earlier would feed half-updated values
        // into the later sums.
        int v00 = FixedMath.mul(a.m00, b.m00) + FixedMath.mul(a.m01, b.m10) + FixedMath.mul(a.m02, b.m20) + FixedMath.mul(a.m03, b.m30);
        int v01 = FixedMath.mul(a.m00, b.m01) + FixedMath.mul(a.m01, b.m11) + FixedMath.mul(a.m02, b.m21) + FixedMath.mul(a.m03, b.m31);
        int v02 = FixedMath.mul(a.m00, b.m02) + FixedMath.mul(a.m01, b.m12) + FixedMath.mul(a.m02, b.m22) + FixedMath.mul(a.m03, b.m32);
        int v03 = FixedMath.mul(a.m00, b.m03) + FixedMath.mul(a.m01, b.m13) + FixedMath.mul(a.m02, b.m23) + FixedMath.mul(a.m03, b.m33);
        int v10 = FixedMath.mul(a.m10, b.m00) + FixedMath.mul(a.m11, b.m10) + FixedMath.mul(a.m12, b.m20) + FixedMath.mul(a.m13, b.m30);
        int v11 = FixedMath.mul(a.m10, b.m01) + FixedMath.mul(a.m11, b.m11) + FixedMath.mul(a.m12, b.m21) + FixedMath.mul(a.m13, b.m31);
        int v12 = FixedMath.mul(a.m10, b.m02) + FixedMath.mul(a.m11, b.m12) + FixedMath.mul(a.m12, b.m22) + FixedMath.mul(a.m13, b.m32);
        int v13 = FixedMath.mul(a.m10, b.m03) + FixedMath.mul(a.m11, b.m13) + FixedMath.mul(a.m12, b.m23) + FixedMath.mul(a.m13, b.m33);
        int v20 = FixedMath.mul(a.m20, b.m00) + FixedMath.mul(a.m21, b.m10) + FixedMath.mul(a.m22, b.m20) + FixedMath.mul(a.m23, b.m30);
        int v21 = FixedMath.mul(a.m20, b.m01) + FixedMath.mul(a.m21, b.m11) + FixedMath.mul(a.m22, b.m21) + FixedMath.mul(a.m23, b.m31);
        int v22 = FixedMath.mul(a.m20, b.m02) + FixedMath.mul(a.m21, b.m12) + FixedMath.mul(a.m22, b.m22) + FixedMath.mul(a.m23, b.m32);
        int v23 = FixedMath.mul(a.m20, b.m03) + FixedMath.mul(a.m21, b.m13) + FixedMath.mul(a.m22, b.m23) + FixedMath.mul(a.m23, b.m33);
        int v30 = FixedMath.mul(a.m30, b.m00) + FixedMath.mul(a.m31, b.m10) + FixedMath.mul(a.m32, b.m20) + FixedMath.mul(a.m33, b.m30);
        int v31 = FixedMath.mul(a.m30, b.m01) + FixedMath.mul(a.m31, b.m11) + FixedMath.mul(a.m32, b.m21) + FixedMath.mul(a.m33, b.m31);
        int v32 = FixedMath.mul(a.m30, b.m02) + FixedMath.mul(a.m31, b.m12) + FixedMath.mul(a.m32, b.m22) + FixedMath.mul(a.m33, b.m32);
        int v33 = FixedMath.mul(a.m30, b.m03) + FixedMath.mul(a.m31, b.m13) + FixedMath.mul(a.m32, b.m23) + FixedMath.mul(a.m33, b.m33);
        this.m00 = v00;
        this.m01 = v01;
        this.m02 = v02;
        this.m03 = v03;
        this.m10 = v10;
        this.m11 = v11;
        this.m12 = v12;
        this.m13 = v13;
        this.m20 = v20;
        this.m21 = v21;
        this.m22 = v22;
        this.m23 = v23;
        this.m30 = v30;
        this.m31 = v31;
        this.m32 = v32;
        this.m33 = v33;
    }

    public final void setIdentity() {
        m00 = 0x00010000;
        m01 = 0x00000000;
        m02 = 0x00000000;
        m03 = 0x00000000;
        m10 = 0x00000000;
        m11 = 0x00010000;
        m12 = 0x00000000;
        m13 = 0x00000000;
        m20 = 0x00000000;
        m21 = 0x00000000;
        m22 = 0x00010000;
        m23 = 0x00000000;
        m30 = 0x00000000;
        m31 = 0x00000000;
        m32 = 0x00000000;
        m33 = 0x00010000;
    }

    /**
     * Only the upper 3x3 block is written; translation and the bottom row are kept. angle is in
     * 16.16 radians and is passed straight to FixedMath.
     */
    public final void setRotationY(int angle) {
        int cos = FixedMath.cos(angle);
        int sin = FixedMath.sin(angle);
        m00 = cos;
        m01 = 0x00000000;
        // The positive sin at m02 and the negative sin at m20 make a rotation about Y that, for a
        // positive angle, carries +Z toward +X.
        m02 = +sin;
        m10 = 0x00000000;
        m11 = 0x00010000;
        m12 = 0x00000000;
        m20 = -sin;
        m21 = 0x00000000;
        m22 = +cos;
    }

    /**
     * Only the translation column is overwritten; the rotation and scale in the upper 3x3 are left
     * as they are.
     */
    public final void setTranslation(int x, int y, int z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }
    
    public final void translate(int x, int y, int z) {
       // The offset is post-multiplied, so the upper 3x3 rotates and scales it before it is added
       // to the existing translation. Starting from identity, translate(0x20000, 0, 0) gives m03 =
       // 0x20000 (2.0); after scale(0x20000, 0x10000, 0x10000), the same call gives m03 = 0x40000.
       int v03 = FixedMath.mul(m00, x) + FixedMath.mul(m01, y) + FixedMath.mul(m02, z) + m03;
       int v13 = FixedMath.mul(m10, x) + FixedMath.mul(m11, y) + FixedMath.mul(m12, z) + m13;
       int v23 = FixedMath.mul(m20, x) + FixedMath.mul(m21, y) + FixedMath.mul(m22, z) + m23;
       m03 = v03;
       m13 = v13;
       m23 = v23;
    }

    public final void scaleRows(int sx, int sy, int sz) {
        // the arguments are ignored: rows 0-2 are always scaled by (1, -1, 1)
        m00 = FixedMath.mul(m00, 0x00010000);
        m01 = FixedMath.mul(m01, 0x00010000);
        m02 = FixedMath.mul(m02, 0x00010000);
        m03 = FixedMath.mul(m03, 0x00010000);
        // Negating the whole of row 1, m13 included, flips the output Y of both the linear part
        // and the translation; row 3 is left untouched.
        m10 = FixedMath.mul(m10, -0x00010000);
        m11 = FixedMath.mul(m11, -0x00010000);
        m12 = FixedMath.mul(m12, -0x00010000);
        m13 = FixedMath.mul(m13, -0x00010000);
        m20 = FixedMath.mul(m20, 0x00010000);
        m21 = FixedMath.mul(m21, 0x00010000);
        m22 = FixedMath.mul(m22, 0x00010000);
        m23 = FixedMath.mul(m23, 0x00010000);
    }

    /**
     * Scales columns 0 to 2, which post-multiplies by diag(sx, sy, sz, 1), so the scale acts on
     * local coordinates before the existing rotation. The translation column and row 3 are not
     * changed. From identity, scale(0x20000, 0x10000, 0x10000) sets m00 to 2.0 and nothing else.
     */
    public final void scale(int sx, int sy, int sz) {
        m00 = FixedMath.mul(m00, sx);
        m01 = FixedMath.mul(m01, sy);
        m02 = FixedMath.mul(m02, sz);
        m10 = FixedMath.mul(m10, sx);
        m11 = FixedMath.mul(m11, sy);
        m12 = FixedMath.mul(m12, sz);
        m20 = FixedMath.mul(m20, sx);
        m21 = FixedMath.mul(m21, sy);
        m22 = FixedMath.mul(m22, sz);
    }

    /**
     * Builds a perspective projection for a frustum that is symmetric about the view axis (m02 and
     * m12 stay 0), with m32 = -1 so that w becomes -z. With near = 1.0 and far = 3.0, df is 2.0,
     * m22 = -(4.0 / 2.0) = -2.0, and m23 = -(1.0 * 1.5) * 2 = -3.0.
     */
    public final void setFrustum(int halfWidth, int halfHeight, int near, int far) {
        int df = far - near;
        m00 = FixedMath.div(near, halfWidth);
        m01 = 0x00000000;
        m02 = 0x00000000;
        m03 = 0x00000000;
        m10 = 0x00000000;
        m11 = FixedMath.div(near, halfHeight);
        m12 = 0x00000000;
        m13 = 0x00000000;
        m20 = 0x00000000;
        m21 = 0x00000000;
        m22 = -FixedMath.div(far + near, df);
        m23 = -FixedMath.mul(near, FixedMath.div(far, df)) * 2;
        m30 = 0x00000000;
        m31 = 0x00000000;
        m32 = -0x00010000;
        m33 = 0x00000000;
    }
}
