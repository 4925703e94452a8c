package unnamed;

/**
 * An integer rectangle registered as a handle of kind 5. Its edges are inclusive, so rectangles
 * that only touch count as intersecting. The static helpers write their results into a
 * caller-supplied destination Rect.
 */
public final class Rect extends Handle {
    public int height;
    public int width;
    public int x;
    public int y;

    public Rect(int x, int y, int width, int height) {
        super((byte) 5);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect other) {
        this(other.x, other.y, other.width, other.height);
    }

    public final void translate(int dx, int dy) {
        if (dx != 0) this.x += dx;
        if (dy != 0) this.y += dy;
    }

    public final void centerHorizontally(Rect container, boolean relative) {
        // For example, a width of 30 in a container of width 100 gives an offset of 35. When
        // relative is true, container.x is ignored. When this rectangle is wider, the offset is
        // negative.
        this.x = (relative ? 0 : container.x) + ((container.width - this.width) >> 1);
    }

    public final void centerVertically(Rect container, boolean relative) {
        this.y = (relative ? 0 : container.y) + ((container.height - this.height) >> 1);
    }

    public final boolean isEmpty() {
        // Zero or negative width or height counts as empty.
        return this.width <= 0 || this.height <= 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void copyFrom(Rect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public static boolean intersects(Rect a, Rect b) {
        // The comparisons are inclusive, so a rectangle at x 0 with width 10 meets one at x 10.
        return a.y + a.height >= b.y
                && a.y <= b.y + b.height
                && a.x + a.width >= b.x
                && a.x <= b.x + b.width;
    }

    // True when inner lies entirely within outer
    public static boolean contains(Rect inner, Rect outer) {
        return outer.x <= inner.x
                && outer.y <= inner.y
                && outer.x + outer.width >= inner.x + inner.width
                && outer.y + outer.height >= inner.y + inner.height;
    }

    public static boolean intersection(Rect dest, Rect a, Rect b) {
        // The overlap is the smallest of the two edge differences and both widths. For example, a
        // at (0,0,10,10) and b at (5,5,10,10) give min(5,15,10,10) = 5, so dest is (5,5,5,5).
        int maxWidth = a.x + a.width - b.x;
        int alt = b.x + b.width - a.x;
        int w = maxWidth < alt ? maxWidth : alt;
        w = w < a.width ? w : a.width;
        w = w < b.width ? w : b.width;
        dest.width = w > 0 ? w : 0;

        int maxHeight = a.y + a.height - b.y;
        int altH = b.y + b.height - a.y;
        int h = maxHeight < altH ? maxHeight : altH;
        h = h < a.height ? h : a.height;
        h = h < b.height ? h : b.height;
        dest.height = h > 0 ? h : 0;

        // Without overlap, dest is zeroed in size, its x and y are left untouched, and false is
        // returned. Rectangles that only touch give width 0 here, although intersects reports true
        // for them.
        if (dest.width == 0 || dest.height == 0) {
            dest.height = 0;
            dest.width = 0;
            return false;
        }

        dest.x = a.x > b.x ? a.x : b.x;
        dest.y = a.y > b.y ? a.y : b.y;
        return true;
    }

    public static void union(Rect dest, Rect a, Rect b) {
        // An empty operand is ignored, so the result is the other rectangle unchanged.
        if (a.isEmpty()) { dest.copyFrom(b); return; }
        else if (b.isEmpty()) { dest.copyFrom(a); return; }

        int right1 = a.x + a.width;
        int right2 = b.x + b.width;
        int right = right1 >= right2 ? right1 : right2;

        int bottom1 = a.y + a.height;
        int bottom2 = b.y + b.height;
        int bottom = bottom1 >= bottom2 ? bottom1 : bottom2;

        dest.x = a.x <= b.x ? a.x : b.x;
        dest.y = a.y <= b.y ? a.y : b.y;
        // The result is the bounding box from the smaller origin to the larger right and bottom
        // edges.
        dest.width = right - dest.x;
        dest.height = bottom - dest.y;
    }
}
