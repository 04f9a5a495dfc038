package unnamed;

/**
 * Two-dimensional vector in fixed point with 10 fractional bits, so 1024 is one unit.
 */
public final class Vec2 {

    public int x, y;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 other) {
        this(other.x, other.y);
    }

    public final void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    public final void subtract(Vec2 other) {
        x -= other.x;
        y -= other.y;
    }

    public final void divide(int divisor) {
        x /= divisor;
        y /= divisor;
    }

    public final Vec2 minus(Vec2 other) {
        return new Vec2(x - other.x, y - other.y);
    }

    // The square root of a fixed point square is again in fixed point, so no shift is needed.
    public final int length() {
        long rest = (long) x * x + (long) y * y;
        long root = 0;
        long bit = 1L << 62;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // Keeps the direction and makes the length 1024. Needs a vector that is not zero.
    public final void normalize() {
        final int length = length();
        x = (int) (((long) x << 10) / length);
        y = (int) (((long) y << 10) / length);
    }
}
