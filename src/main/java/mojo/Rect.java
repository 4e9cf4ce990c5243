package mojo;

/**
 * An integer rectangle.
 */
public final class Rect extends Localized {
	
	public int left;
	public int top;
	public int right;
	public int bottom;
    
    /**
     * Sets a rect coordinates.
     */
    public final void set(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    
    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof Rect))
            return false;
        Rect other = (Rect) object;
        // Two Rects are equal when all four coordinates match; the reference check is only a
        // shortcut.
        return this == other
            || left == other.left
            && top == other.top
            && right == other.right
            && bottom == other.bottom;
    }

    @Override
    public final int hashCode() {
        // Built from the same four coordinates as equals, so equal rects hash alike.
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
