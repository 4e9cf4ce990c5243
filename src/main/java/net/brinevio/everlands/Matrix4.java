/*
 * Float 4x4 matrix with fields named mRC for row R and column C, starting as the identity. It is
 * filled either from a FixedMatrix4, by converting each 16.16 entry, or by setOrtho. copyToArray
 * exports it in column-major order, and toString, equals and hashCode all cover the same sixteen
 * fields.
 */
package net.brinevio.everlands;

public final class Matrix4 {
    // a 4x4 matrix represented by individual float variables
    public float m00 = 1.0f;
    public float m11 = 1.0f;
    public float m22 = 1.0f;
    private float m33 = 1.0f;
    public float m01, m02, m03;
    public float m10, m12, m13;
    public float m20, m21, m23;
    private float m30, m31, m32;

    static {
        new Matrix4();
    }

    @Override
    public final String toString() {
        // Prints one bracketed, tab-separated row per line inside an outer pair of brackets.
        return new StringBuilder().append("[\n")
                .append("[").append(m00).append("\t").append(m01).append("\t").append(m02).append("\t").append(m03).append("]\n")
                .append("[").append(m10).append("\t").append(m11).append("\t").append(m12).append("\t").append(m13).append("]\n")
                .append("[").append(m20).append("\t").append(m21).append("\t").append(m22).append("\t").append(m23).append("]\n")
                .append("[").append(m30).append("\t").append(m31).append("\t").append(m32).append("\t").append(m33).append("]\n")
                .append("]\n")
                .toString();
    }

    @Override
    public final int hashCode() {
        int hashCode = 0;
        // floatToIntBits returns an int that is widened to long. Shifting it right by 32 gives 0
        // or -1, so each term is the bit pattern or its complement, and all sixteen terms are
        // XORed together.
        long longHash = Float.floatToIntBits(m00);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m01);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m02);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m03);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m10);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m11);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m12);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m13);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m20);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m21);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m22);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m23);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m30);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m31);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m32);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        longHash = Float.floatToIntBits(m33);
        hashCode ^= (int)(longHash ^ (longHash >> 32));
        return hashCode;
    }

    @Override
    public final boolean equals(Object other) {
        // null and any non-Matrix4 compare unequal; otherwise all sixteen entries must match by
        // float comparison.
        if (other == null || !(other instanceof Matrix4)) return false;
        Matrix4 bOther = (Matrix4)other;
        if ((bOther == null || m00 != bOther.m00 || m01 != bOther.m01 || m02 != bOther.m02
             || m03 != bOther.m03 || m10 != bOther.m10 || m11 != bOther.m11
             || m12 != bOther.m12 || m13 != bOther.m13 || m20 != bOther.m20
             || m21 != bOther.m21 || m22 != bOther.m22 || m23 != bOther.m23
             || m30 != bOther.m30 || m31 != bOther.m31 || m32 != bOther.m32)
                || m33 != bOther.m33) {
            return false;
        }
        return true;
    }

    public final void setFromFixed(FixedMatrix4 source) {
        // Each 16.16 value is divided by 65536: 0x00010000 becomes 1.0f and -0x8000 becomes -0.5f.
        m00 = source.m00 / 65536f;
        m01 = source.m01 / 65536f;
        m02 = source.m02 / 65536f;
        m03 = source.m03 / 65536f;
        m10 = source.m10 / 65536f;
        m11 = source.m11 / 65536f;
        m12 = source.m12 / 65536f;
        m13 = source.m13 / 65536f;
        m20 = source.m20 / 65536f;
        m21 = source.m21 / 65536f;
        m22 = source.m22 / 65536f;
        m23 = source.m23 / 65536f;
        m30 = source.m30 / 65536f;
        m31 = source.m31 / 65536f;
        m32 = source.m32 / 65536f;
        m33 = source.m33 / 65536f;
    }

    public final void copyToArray(float[] dest) {
        // Column-major order: dest[0..3] is column 0 and dest[12..14] holds the translation m03,
        // m13, m23. dest needs at least 16 elements.
        dest[0] = m00;
        dest[1] = m10;
        dest[2] = m20;
        dest[3] = m30;
        dest[4] = m01;
        dest[5] = m11;
        dest[6] = m21;
        dest[7] = m31;
        dest[8] = m02;
        dest[9] = m12;
        dest[10] = m22;
        dest[11] = m32;
        dest[12] = m03;
        dest[13] = m13;
        dest[14] = m23;
        dest[15] = m33;
    }

    public final void setOrtho(float left, float right, float bottom, float top, float near, float far) {
        float dr = right - left;
        float du = top - bottom;
        float df = far - near;
        // throw exception on division by 0
        if (dr == 0.0f || du == 0.0f || df == 0.0f) {
            throw new IllegalArgumentException();
        }
        // Maps x in [left, right], y in [bottom, top] and -z in [near, far] onto [-1, 1]. With
        // left = 0, right = 2, bottom = 0, top = 2, near = -1 and far = 1, this gives m00 = m11 =
        // 1, m03 = m13 = -1, m22 = -1 and m23 = 0.
        m00 = 2f / dr;
        m10 = m20 = m30 = 0f;
        m01 = 0f;
        m11 = 2f / du;
        m21 = m31 = 0f;
        m02 = 0f;
        m12 = 0f;
        m22 = -2f / df;
        m32 = 0f;
        m03 = -(right + left) / dr;
        m13 = -(top + bottom) / du;
        m23 = -(far + near) / df;
        m33 = 1f;
    }
}
